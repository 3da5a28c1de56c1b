package ru.fenrerix.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int brand_lockup = 2130837505;
    public static int brand_mark = 2130837506;
    public static int ic_launcher_background = 2130837507;
    public static int ic_launcher_foreground = 2130837508;
    public static int launcher_legacy = 2130837509;
    public static int launcher_mark = 2130837510;
    public static int launcher_source = 2130837511;
    public static int splash = 2130837512;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2130903040;
    public static int ic_launcher_foreground = 2130903041;
    public static int ic_launcher_round = 2130903042;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2130968576;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131034112;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131099648;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130771968;
  }
}
