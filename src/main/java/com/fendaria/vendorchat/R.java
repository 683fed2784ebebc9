package com.fendaria.vendorchat;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f02000f;
  }


  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f04001c;

    public static int ic_launcher_logo = 0x7f04001d;

    public static int ic_stat_chat = 0x7f04001e;
  }


  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }


  public static final class raw {
    private raw() {}

    public static int chat_alert_10s = 0x7f090000;
  }


  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int gcm_defaultSenderId = 0x7f0a002a;

    public static int google_api_key = 0x7f0a002b;

    public static int google_app_id = 0x7f0a002c;

    public static int google_crash_reporting_api_key = 0x7f0a002d;

    public static int google_storage_bucket = 0x7f0a002e;

    public static int notification_channel_name = 0x7f0a006f;

    public static int notification_channel_description = 0x7f0a006e;

    public static int notification_alert_channel_name = 0x7f0a006d;

    public static int notification_alert_channel_description = 0x7f0a006c;

    public static int project_id = 0x7f0a0070;
  }


  public static final class style {
    private style() {}

    public static int Theme_VendorChat = 0x7f0b000a;
  }


  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0d0000;
  }
}
