package ng.com.gwabs.softpos.pinpad;

public final class R {
    private R() { }
}
