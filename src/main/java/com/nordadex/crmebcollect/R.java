package com.nordadex.crmebcollect;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;

    public static final int purple_200 = 0x7f0500be;

    public static final int purple_500 = 0x7f0500bf;

    public static final int purple_700 = 0x7f0500c0;

    public static final int teal_200 = 0x7f0500ce;

    public static final int teal_700 = 0x7f0500cf;

    public static final int white = 0x7f0500d4;

    private color() {}
  }

  public static final class dimen {
    public static final int fab_margin = 0x7f060091;

    private dimen() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f070067;

    public static final int ic_launcher_foreground = 0x7f070068;

    private drawable() {}
  }

  public static final class id {
    public static final int FirstFragment = 0x7f080005;

    public static final int SecondFragment = 0x7f08000d;

    public static final int action_FirstFragment_to_SecondFragment = 0x7f080032;

    public static final int action_SecondFragment_to_FirstFragment = 0x7f080033;

    public static final int button_first = 0x7f08005d;

    public static final int button_second = 0x7f08005e;

    public static final int nordadex_cashopen = 0x7f08007c;

    public static final int nordadex_money_collect = 0x7f08007d;

    public static final int nordadex_money_collect_local_test = 0x7f08007e;

    public static final int fab = 0x7f0800a8;

    public static final int nav_graph = 0x7f08010f;

    public static final int nav_graph2 = 0x7f080110;

    public static final int nav_host_fragment_content_nordadex_collect = 0x7f080112;

    public static final int textView = 0x7f08018d;

    public static final int textview_first = 0x7f080197;

    public static final int textview_second = 0x7f080198;

    public static final int toolbar = 0x7f08019e;

    private id() {}
  }

  public static final class layout {
    public static final int activity_nordadex_collect = 0x7f0b001c;

    public static final int activity_nordadex_collect2 = 0x7f0b001d;

    public static final int activity_main = 0x7f0b001e;

    public static final int activity_web_view = 0x7f0b001f;

    public static final int content_nordadex_collect = 0x7f0b0020;

    public static final int fragment_first = 0x7f0b0031;

    public static final int fragment_second = 0x7f0b0032;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0c0000;

    public static final int ic_launcher_foreground = 0x7f0c0001;

    public static final int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class navigation {
    public static final int nav_graph = 0x7f0d0000;

    public static final int nav_graph2 = 0x7f0d0001;

    private navigation() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0f001b;

    public static final int first_fragment_label = 0x7f0f0028;

    public static final int hello_first_fragment = 0x7f0f0029;

    public static final int hello_second_fragment = 0x7f0f002a;

    public static final int next = 0x7f0f0067;

    public static final int previous = 0x7f0f006d;

    public static final int second_fragment_label = 0x7f0f006f;

    public static final int title_activity_nordadex_collect = 0x7f0f0071;

    public static final int title_activity_web_view = 0x7f0f0072;

    private string() {}
  }

  public static final class style {
    public static final int Theme_NordadexCollect = 0x7f10019b;

    public static final int Theme_NordadexCollect_AppBarOverlay = 0x7f10019c;

    public static final int Theme_NordadexCollect_NoActionBar = 0x7f10019d;

    public static final int Theme_NordadexCollect_PopupOverlay = 0x7f10019e;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f120000;

    public static final int data_extraction_rules = 0x7f120001;

    public static final int network_security_config = 0x7f120002;

    private xml() {}
  }
}
