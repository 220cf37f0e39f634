package elletra.taxidriver.viewer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "elletra.economl.viewer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "economl";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "7.09";
}
