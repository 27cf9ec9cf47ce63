package ng.com.gwabs.softpos.security;

public final class R {
    private R() { }
}
