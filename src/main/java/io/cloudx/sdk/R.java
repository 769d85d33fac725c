package io.cloudx.sdk;

/** Resource identifiers of the CloudX SDK. */
public final class R {
  private R() {}

  public static final class color {
    public static int cloudx_debugger_background = 2131099740;
    public static int cloudx_debugger_primary = 2131099745;
    public static int cloudx_debugger_primary_dark = 2131099746;
    public static int cloudx_debugger_error = 2131099743;
    public static int cloudx_debugger_divider = 2131099742;
    public static int cloudx_debugger_chevron = 2131099741;
    public static int cloudx_debugger_row_background = 2131099747;
    public static int cloudx_debugger_row_text = 2131099748;
    public static int cloudx_debugger_section_text = 2131099749;
    public static int cloudx_debugger_ok = 2131099744;
    public static int cloudx_debugger_warning = 2131099750;

    private color() {}
  }

  public static final class drawable {
    public static int cloudx_ic_debugger_check = 2131230929;
    public static int cloudx_ic_debugger_chevron = 2131230930;
    public static int cloudx_ic_debugger_warning = 2131230931;
    public static int cloudx_ic_debugger_x = 2131230932;

    private drawable() {}
  }

  public static final class id {
    public static int cloudx_native_image_asset_uri = 2131361993;
    public static int cloudx_nib_body = 2131361994;
    public static int cloudx_nib_cta = 2131361995;
    public static int cloudx_nib_icon = 2131361996;
    public static int cloudx_nib_media = 2131361997;
    public static int cloudx_nib_options = 2131361998;
    public static int cloudx_nib_title = 2131361999;

    private id() {}
  }

  public static final class style {
    public static int CloudXMediationDebuggerTheme = 2132017451;

    private style() {}
  }

  public static final class bool {
    public static int isTablet = 2131034118;

    private bool() {}
  }

  public static final class layout {
    public static int cloudx_native_in_banner_compact = 2131558452;
    public static int cloudx_native_in_banner_compact_visible_media = 2131558453;
    public static int cloudx_native_in_banner_mrec = 2131558454;

    private layout() {}
  }
}
