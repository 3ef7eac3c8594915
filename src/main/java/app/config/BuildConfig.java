package app.config;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.clinicapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pro";
    public static final int VERSION_CODE = 20241204;
    public static final String VERSION_NAME = "2.9.11";

    public static final boolean ENABLE_TEST_MODE = false;
}
