package online.belrovel.app;

/**
 * Config del cliente Android BelroVel.
 *
 * SERVER_URL es la URL fija con la que se carga la web.
 */
public final class BuildConfig {
    public static final String SERVER_URL = "https://server.example/";

    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "online.belrovel.app";

    public static final boolean DEBUG = false;
}
