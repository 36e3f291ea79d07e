package my.altetia.roomietools;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "my.altetia.roomietools";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 10017;
  public static final String VERSION_NAME = "1.0.13";
  public static final String REPORT_URL = "https://api.sample.example/api/crashreport?report=this";
  public static final String SERVER_URL = "api.sample.example/api";
  public static final int SERVER = 1;
  public static final boolean IS_LOG = false;
  public static final boolean IS_LOG_BUG = false;
  public static final boolean IS_LOG_FLOW = false;
  public static final boolean IS_LOG_NET = false;
  public static final boolean IS_LOG_TEMPORARY = false;
  public static final boolean IS_LOG_VERBOSE = false;
}
