package kw.gov.dgca.met.kuwaitmet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kw.gov.dgca.met.kuwaitmet";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.4.9";
  public static final int VERSION_CODE = 249;
}
