package ng.com.gwabs.softpos.transport;

public final class R {
    private R() { }
}
