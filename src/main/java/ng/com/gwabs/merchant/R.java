package ng.com.gwabs.merchant;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class drawable {
        public static int gwabs_brand_logo = 0x7f050000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
        public static int receipt_paths = 0x7f0d0002;
        private xml() {}
    }
}
