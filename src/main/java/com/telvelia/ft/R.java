package com.telvelia.ft;

public final class R {
  private R() {}

  public static final class drawable {
    public static int background = 2131165270;

    public static int launch_background = 2131165287;

    public static int splash = 2131165302;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_splash = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131624098;

    public static int NormalTheme = 2131624099;

    public static int Theme_MyApp_Splash = 2131624240;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131755010;

    private xml() {}
  }
}
