package abx.config;

/**
 * Build configuration values.
 */
public final class BuildConfig {

    /**
     * Whether or not to enable the debug mode.
     */
    public static final boolean DEBUG = false;
    /**
     * Package name of the library
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.igaworks.v2";
    /**
     * Build type of the library.
     */
    public static final String BUILD_TYPE = "release";
}
