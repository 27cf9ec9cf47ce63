package ng.com.gwabs.merchant;

public final class BuildConfig {
    public static final String FLAVOR = "sandbox";
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "ng.com.gwabs.merchant";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "0.2.11-sandbox";

    /** Sandbox HTTPS origin of the control plane. */
    public static final String SANDBOX_CONTROL_URL = "https://control.example";
    public static final String SANDBOX_GATEWAY_URL = "";
    public static final String SANDBOX_LICENSE_KEY = "<SANDBOX_LICENSE_KEY>";
    /** Base64 SPKI of the lease-signing public key. */
    public static final String SANDBOX_LEASE_PUBKEY_SPKI_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEeLdjKEWCXwggQf61Wdox6Vjbj/v14okJcqz4REqYhV/VPFZrkrousQLpSPDhO6LmnEbI51sycXX9AfPyvusN7A==";
    public static final String SANDBOX_TENANT_ID = "";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean ALLOW_SCREEN_CAPTURE = false;
    public static final boolean LAB_TOOLS = false;
}
