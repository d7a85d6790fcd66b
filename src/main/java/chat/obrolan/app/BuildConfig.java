package chat.obrolan.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "chat.obrolan.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "1.0.19";
    public static final String BASE_URL = "https://chat-host.example";
    /** SSO login page. */
    public static final String IDNGX_LOGIN_URL = "https://sso-host.example/chat-app";
    /** SSO product home. */
    public static final String IDNGX_HOME_URL = "https://sso-host.example/";
    public static final boolean PUSH_CONFIGURED = true;
}
