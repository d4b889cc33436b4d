package world.iskra.android.unity.plugin;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static final int BaseUIskraUnityTheme=0x7f10010d;
    public static final int IskraUnityThemeSelector=0x7f100118;
    public static final int IskraUnityThemeSelector_Translucent=0x7f100119;
  }
}
