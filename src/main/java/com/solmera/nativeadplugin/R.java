package com.solmera.nativeadplugin;

public final class R {
  private R() {}

  public static final class dimen {
    public static int fsn_ad_choice_size = 2131165552;
    public static int fsn_close_btn_size = 2131165553;

    private dimen() {}
  }

  public static final class drawable {
    public static int bg_circle = 2131230920;
    public static int bg_close_control_overlay = 2131230921;
    public static int bg_native_ad_cta = 2131230922;
    public static int bg_native_ad_icon = 2131230923;
    public static int bg_native_ad_info_card = 2131230924;
    public static int countdown_circle_progress = 2131231190;
    public static int fsn_ad_close_bg = 2131231336;
    public static int fsn_ad_close_ic = 2131231337;
    public static int fsn_ad_label_bg = 2131231338;
    public static int fsn_bottom_container_bg = 2131231339;
    public static int fsn_cta_background = 2131231340;
    public static int fsn_cta_background_2 = 2131231341;
    public static int fsn_ic_arrow = 2131231342;
    public static int ic_close = 2131231398;
    public static int ic_close_white = 2131231399;
    public static int rounded_corner = 2131231841;

    private drawable() {}
  }

  public static final class id {
    public static int ad_app_icon = 2131361882;
    public static int ad_badge = 2131361885;
    public static int ad_body = 2131361886;
    public static int ad_call_to_action = 2131361887;
    public static int ad_headline = 2131361892;
    public static int ad_info_card = 2131361894;
    public static int ad_label = 2131361895;
    public static int ad_media = 2131361896;
    public static int ad_safe_area = 2131361900;
    public static int ad_title_group = 2131361903;
    public static int btnClose = 2131362097;
    public static int btnCloseAd = 2131362098;
    public static int closeCountdownProgress = 2131362153;
    public static int native_ad_view = 2131363137;
    public static int txtCloseCountdown = 2131363509;

    private id() {}
  }

  public static final class layout {
    public static int layout_fsn = 2131558742;
    public static int layout_fsn_2 = 2131558743;
    public static int native_ad_layout = 2131558936;

    private layout() {}
  }

  public static final class raw {
    public static int native_ad_plugin_keep = 2131886096;

    private raw() {}
  }

  public static final class string {
    public static int ad_attribution = 2131951650;
    public static int app_name = 2131951664;
    public static int close_native_ad = 2131951785;
    public static int load_ad = 2131951993;
    public static int more_menu = 2131952186;
    public static int native_ad_call_to_action = 2131952250;
    public static int privacy_settings = 2131952293;
    public static int show_ad = 2131952315;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;
    public static int AppTheme_AdAttribution = 2132017166;

    private style() {}
  }
}
