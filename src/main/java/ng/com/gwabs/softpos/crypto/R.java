package ng.com.gwabs.softpos.crypto;

/** R class without resources. */
public final class R {
    private R() {}
}
