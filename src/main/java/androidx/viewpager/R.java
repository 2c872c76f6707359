package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha = 2130968617;

    public static int font = 2130968714;

    public static int fontProviderAuthority = 2130968716;

    public static int fontProviderCerts = 2130968717;

    public static int fontProviderFetchStrategy = 2130968719;

    public static int fontProviderFetchTimeout = 2130968720;

    public static int fontProviderPackage = 2130968721;

    public static int fontProviderQuery = 2130968722;

    public static int fontStyle = 2130968724;

    public static int fontVariationSettings = 2130968725;

    public static int fontWeight = 2130968726;

    public static int ttcIndex = 2130968875;
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 2131099732;

    public static int notification_icon_bg_color = 2131099733;

    public static int ripple_material_light = 2131099744;

    public static int secondary_text_default_material_light = 2131099746;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 2131165265;

    public static int compat_button_inset_vertical_material = 2131165266;

    public static int compat_button_padding_horizontal_material = 2131165267;

    public static int compat_button_padding_vertical_material = 2131165268;

    public static int compat_control_corner_material = 2131165269;

    public static int compat_notification_large_icon_max_height = 2131165270;

    public static int compat_notification_large_icon_max_width = 2131165271;

    public static int notification_action_icon_size = 2131165281;

    public static int notification_action_text_size = 2131165282;

    public static int notification_big_circle_margin = 2131165283;

    public static int notification_content_margin_start = 2131165284;

    public static int notification_large_icon_height = 2131165285;

    public static int notification_large_icon_width = 2131165286;

    public static int notification_main_column_padding_top = 2131165287;

    public static int notification_media_narrow_margin = 2131165288;

    public static int notification_right_icon_size = 2131165289;

    public static int notification_right_side_padding_top = 2131165290;

    public static int notification_small_icon_background_padding = 2131165291;

    public static int notification_small_icon_size_as_large = 2131165292;

    public static int notification_subtext_size = 2131165293;

    public static int notification_top_pad = 2131165294;

    public static int notification_top_pad_large_text = 2131165295;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 2131230849;

    public static int notification_bg = 2131230850;

    public static int notification_bg_low = 2131230851;

    public static int notification_bg_low_normal = 2131230852;

    public static int notification_bg_low_pressed = 2131230853;

    public static int notification_bg_normal = 2131230854;

    public static int notification_bg_normal_pressed = 2131230855;

    public static int notification_icon_background = 2131230856;

    public static int notification_template_icon_bg = 2131230858;

    public static int notification_template_icon_low_bg = 2131230859;

    public static int notification_tile_bg = 2131230860;

    public static int notify_panel_notification_icon_bg = 2131230861;
  }

  public static final class id {
    private id() {}

    public static int action_container = 2131296303;

    public static int action_divider = 2131296305;

    public static int action_image = 2131296306;

    public static int action_text = 2131296312;

    public static int actions = 2131296313;

    public static int async = 2131296321;

    public static int blocking = 2131296324;

    public static int chronometer = 2131296333;

    public static int forever = 2131296355;

    public static int icon = 2131296361;

    public static int icon_group = 2131296362;

    public static int info = 2131296366;

    public static int italic = 2131296367;

    public static int line1 = 2131296370;

    public static int line3 = 2131296371;

    public static int normal = 2131296381;

    public static int notification_background = 2131296382;

    public static int notification_main_column = 2131296383;

    public static int notification_main_column_container = 2131296384;

    public static int right_icon = 2131296393;

    public static int right_side = 2131296394;

    public static int tag_transition_group = 2131296438;

    public static int tag_unhandled_key_event_manager = 2131296439;

    public static int tag_unhandled_key_listeners = 2131296440;

    public static int text = 2131296442;

    public static int text2 = 2131296443;

    public static int time = 2131296447;

    public static int title = 2131296448;
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 2131361803;
  }

  public static final class layout {
    private layout() {}

    public static int notification_action = 2131492898;

    public static int notification_action_tombstone = 2131492899;

    public static int notification_template_custom_big = 2131492906;

    public static int notification_template_icon_group = 2131492907;

    public static int notification_template_part_chronometer = 2131492911;

    public static int notification_template_part_time = 2131492912;
  }

  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow = 2131689546;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 2131755254;

    public static int TextAppearance_Compat_Notification_Info = 2131755255;

    public static int TextAppearance_Compat_Notification_Line2 = 2131755257;

    public static int TextAppearance_Compat_Notification_Time = 2131755260;

    public static int TextAppearance_Compat_Notification_Title = 2131755262;

    public static int Widget_Compat_NotificationActionContainer = 2131755374;

    public static int Widget_Compat_NotificationActionText = 2131755375;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968617, 2130968745 };

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = new int[] { 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723 };

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968714, 2130968724, 2130968725, 2130968726, 2130968875 };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int[] GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_type = 2;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int[] GradientColorItem = new int[] { 16843173, 16844052 };

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;
  }
}
