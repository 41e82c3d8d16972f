package com.oblafen.streamforge;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int cinemize_icon = 2131230866;

    public static int cinemize_icon_login = 2131230867;

    public static int cinemize_tv_banner = 2131230868;

    public static int ic_stat_cinemize = 2131231072;
  }

  public static final class string {
    private string() {}

    public static int asset_statements = 2131623966;
  }

  public static final class style {
    private style() {}

    public static int Theme_StreamForge = 2131689771;

    public static int Widget_StreamForge_MediaRouteButton = 2131689860;
  }

  public static final class xml {
    private xml() {}

    public static int ota_file_paths = 2131820544;
  }
}
