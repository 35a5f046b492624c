package com.lorvolor;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int brand_blue = 0x7f050022;
    public static int button_modern = 0x7f05002b;
    public static int ep_logo_background = 0x7f05005c;
    public static int ic_launcher_background = 0x7f050063;
    public static int offline_background = 0x7f0502f4;
    public static int purple_200 = 0x7f0502fd;
    public static int purple_500 = 0x7f0502fe;
    public static int purple_700 = 0x7f0502ff;
    public static int splash_background = 0x7f050306;
    public static int teal_200 = 0x7f05030d;
    public static int teal_700 = 0x7f05030e;
    public static int white = 0x7f050313;
  }

  public static final class drawable {
    private drawable() {}

    public static int background = 0x7f070079;
    public static int ep_logo = 0x7f070089;
    public static int ep_logo_mono = 0x7f07008a;
    public static int ep_logo_splash = 0x7f07008b;
    public static int ic_launcher_background = 0x7f070096;
    public static int ic_launcher_foreground = 0x7f070097;
    public static int solarshift_login = 0x7f0700ea;
  }

  public static final class id {
    private id() {}

    public static int btnRetry = 0x7f08005f;
    public static int btnWelcomeEntendido = 0x7f080060;
    public static int layoutOffline = 0x7f0800df;
    public static int layoutWelcome = 0x7f0800e0;
    public static int webView = 0x7f0801de;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
    public static int layout_offline = 0x7f0b002f;
    public static int layout_welcome = 0x7f0b0030;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ep_logo = 0x7f0d0000;
    public static int ep_logo_background = 0x7f0d0001;
    public static int ep_logo_foreground = 0x7f0d0002;
    public static int ep_logo_monochrome = 0x7f0d0003;
    public static int ep_logo_round = 0x7f0d0004;
    public static int ep_logoforeground = 0x7f0d0005;
    public static int ic_launcher = 0x7f0d0006;
    public static int ic_launcher_round = 0x7f0d0007;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001e;
    public static int offline_message = 0x7f0f00e8;
    public static int retry_button = 0x7f0f00f0;
  }

  public static final class style {
    private style() {}

    public static int ShapeAppearance_SolarShift_Dialog_Rounded = 0x7f10018b;
    public static int Theme_App_Starting = 0x7f100217;
    public static int Theme_LorvoLor = 0x7f100234;
    public static int Theme_SolarShift_Dialog = 0x7f100282;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;
    public static int data_extraction_rules = 0x7f120001;
    public static int file_paths = 0x7f120002;
  }
}
