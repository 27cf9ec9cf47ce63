package ng.com.gwabs.softpos.sdk;

public final class R {
    private R() {}

    public static final class string {
        public static int softpos_pin_prompt = 2131361871;
        public static int softpos_seconds_left = 2131361872;

        private string() {}
    }
}
