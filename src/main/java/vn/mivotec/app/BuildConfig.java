package vn.mivotec.app;

public final class BuildConfig {

    public static final String APPLICATION_ID = "vn.mivotec.app.ver2";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "ver2";

    public static final int VERSION_CODE = 1;

    public static final String VERSION_NAME = "1.0";

    public static final boolean DEBUG = false;

    public static final String TEN_BAN = "2";

    public static final String DUONG_DAN = "/play-ver-2/";

    public static final String HUONG_MAC_DINH = "landscape_sensor";

    public static final boolean KHOA_NGANG = true;
}
