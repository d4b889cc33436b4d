package world.iskra.android.unity.plugin;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "world.iskra.android.unity.plugin";
  public static final String BUILD_TYPE = "debug";
}
