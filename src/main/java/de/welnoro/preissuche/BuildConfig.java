package de.welnoro.preissuche;

/**
 * Automatisch generierte BuildConfig fuer de.welnoro.preissuche.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.welnoro.preissuche";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.4";
  public static final String DEFAULT_SERVER = "https://prices.example";
}
