package com.renvedor;

public final class R {
  private R() {}

  public static final class drawable {
    public static int node_modules_reactnativeapplovinmax_src_nativead_img_blank_icon = 2131231367;
    public static int rn_edit_text_material = 2131231388;
    public static int src_common_assets_img_logo = 2131231389;
    public static int src_pibrowser_localassets_img_arrowleft = 2131231390;
    public static int src_pibrowser_localassets_img_badgeunverified = 2131231391;
    public static int src_pibrowser_localassets_img_badgeverified = 2131231392;
    public static int src_pibrowser_localassets_img_chevrondown = 2131231393;
    public static int src_pibrowser_localassets_img_close = 2131231394;
    public static int src_pibrowser_localassets_img_errorcircle = 2131231395;
    public static int src_pibrowser_localassets_img_logosmall = 2131231396;
    public static int src_pibrowser_localassets_img_refresh = 2131231397;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427403;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;
    public static int ic_launcher_background = 2131755009;
    public static int ic_launcher_foreground = 2131755010;
    public static int ic_launcher_round = 2131755011;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131886084;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131951649;
    public static int build_config_package = 2131951669;
    public static int default_web_client_id = 2131951779;
    public static int facebook_app_id = 2131951860;
    public static int facebook_client_token = 2131951861;
    public static int firebase_database_url = 2131951873;
    public static int gcm_defaultSenderId = 2131951874;
    public static int google_api_key = 2131951878;
    public static int google_app_id = 2131951879;
    public static int google_crash_reporting_api_key = 2131951880;
    public static int google_storage_bucket = 2131951881;
    public static int project_id = 2131952098;
    public static int react_native_dev_server_ip = 2131952102;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017166;

    private style() {}
  }
}
