package androidx.core;

public final class R
{
    private R()
    {
    }

    public static final class style
    {
        public static final int TextAppearance_Compat_Notification = 2131689713;
        public static final int TextAppearance_Compat_Notification_Info = 2131689714;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689715;
        public static final int TextAppearance_Compat_Notification_Time = 2131689716;
        public static final int TextAppearance_Compat_Notification_Title = 2131689717;
        public static final int Widget_Compat_NotificationActionContainer = 2131689821;
        public static final int Widget_Compat_NotificationActionText = 2131689822;

        private style()
        {
        }
    }

    public static final class string
    {
        public static final int status_bar_notification_info_overflow;

        static
        {
            status_bar_notification_info_overflow = 2131624312;
        }

        private string()
        {
        }
    }

    public static final class styleable
    {
        // Indices added for androidx.core 1.9.0. The lStar and system font family attributes are not in
        // the arrays of this R, so they point at an entry that no XML here sets.
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 2;
        public static final int FontFamily_fontProviderSystemFontFamily = 5;
        public static final int[] Capability = {0x7f010001, 0x7f010002};
        public static final int Capability_queryPatterns = 0;
        public static final int Capability_shortcutMatchRequired = 1;
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] ColorStateListItem;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] GradientColor;

        static
        {
            ColorStateListItem = new int[] {16843173, 16843551, 2130903079};
            FontFamily = new int[] {2130903157, 2130903158, 2130903159, 2130903160, 2130903161, 2130903162};
            FontFamilyFont = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130903155, 2130903163, 2130903164, 2130903165, 2130903299};
            GradientColor = new int[] {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049,
                16844050, 16844051
            };
            GradientColorItem = new int[] {16843173, 16844052};
        }

        private styleable()
        {
        }
    }

    public static final class id
    {
        public static final int accessibility_action_clickable_span = 0x7f090006;
        public static final int accessibility_custom_action_0 = 0x7f090007;
        public static final int accessibility_custom_action_1 = 0x7f090008;
        public static final int accessibility_custom_action_2 = 0x7f090013;
        public static final int accessibility_custom_action_3 = 0x7f09001e;
        public static final int accessibility_custom_action_4 = 0x7f090021;
        public static final int accessibility_custom_action_5 = 0x7f090022;
        public static final int accessibility_custom_action_6 = 0x7f090023;
        public static final int accessibility_custom_action_7 = 0x7f090024;
        public static final int accessibility_custom_action_8 = 0x7f090025;
        public static final int accessibility_custom_action_9 = 0x7f090026;
        public static final int accessibility_custom_action_10 = 0x7f090009;
        public static final int accessibility_custom_action_11 = 0x7f09000a;
        public static final int accessibility_custom_action_12 = 0x7f09000b;
        public static final int accessibility_custom_action_13 = 0x7f09000c;
        public static final int accessibility_custom_action_14 = 0x7f09000d;
        public static final int accessibility_custom_action_15 = 0x7f09000e;
        public static final int accessibility_custom_action_16 = 0x7f09000f;
        public static final int accessibility_custom_action_17 = 0x7f090010;
        public static final int accessibility_custom_action_18 = 0x7f090011;
        public static final int accessibility_custom_action_19 = 0x7f090012;
        public static final int accessibility_custom_action_20 = 0x7f090014;
        public static final int accessibility_custom_action_21 = 0x7f090015;
        public static final int accessibility_custom_action_22 = 0x7f090016;
        public static final int accessibility_custom_action_23 = 0x7f090017;
        public static final int accessibility_custom_action_24 = 0x7f090018;
        public static final int accessibility_custom_action_25 = 0x7f090019;
        public static final int accessibility_custom_action_26 = 0x7f09001a;
        public static final int accessibility_custom_action_27 = 0x7f09001b;
        public static final int accessibility_custom_action_28 = 0x7f09001c;
        public static final int accessibility_custom_action_29 = 0x7f09001d;
        public static final int accessibility_custom_action_30 = 0x7f09001f;
        public static final int accessibility_custom_action_31 = 0x7f090020;
        public static final int tag_accessibility_actions = 0x7f090029;
        public static final int tag_accessibility_clickable_spans = 0x7f09002a;
        public static final int tag_accessibility_heading = 0x7f09002b;
        public static final int tag_accessibility_pane_title = 0x7f09002c;
        public static final int tag_on_apply_window_listener = 0x7f09002d;
        public static final int tag_on_receive_content_listener = 0x7f09002e;
        public static final int tag_on_receive_content_mime_types = 0x7f09002f;
        public static final int tag_screen_reader_focusable = 0x7f090030;
        public static final int tag_state_description = 0x7f090031;
        public static final int tag_window_insets_animation_callback = 0x7f090035;
        public static final int dialog_button = 0x7f090137;
        public static final int action_container;
        public static final int action_divider;
        public static final int action_image;
        public static final int action_text;
        public static final int actions;
        public static final int async = 2131230826;
        public static final int blocking = 2131230829;
        public static final int chronometer;
        public static final int forever = 2131230897;
        public static final int icon;
        public static final int icon_group = 2131230926;
        public static final int info;
        public static final int italic = 2131230937;
        public static final int line1;
        public static final int line3;
        public static final int normal = 2131230976;
        public static final int notification_background;
        public static final int notification_main_column;
        public static final int notification_main_column_container;
        public static final int right_icon;
        public static final int right_side;
        public static final int tag_transition_group;
        public static final int tag_unhandled_key_event_manager;
        public static final int tag_unhandled_key_listeners;
        public static final int text;
        public static final int text2;
        public static final int time;
        public static final int title;

        static
        {
            action_container = 2131230803;
            action_divider = 2131230805;
            action_image = 2131230806;
            action_text = 2131230814;
            actions = 2131230815;
            chronometer = 2131230858;
            icon = 2131230925;
            info = 2131230936;
            line1 = 2131230952;
            line3 = 2131230953;
            notification_background = 2131230977;
            notification_main_column = 2131230978;
            notification_main_column_container = 2131230979;
            right_icon = 2131231061;
            right_side = 2131231062;
            tag_transition_group = 2131231124;
            tag_unhandled_key_event_manager = 2131231126;
            tag_unhandled_key_listeners = 2131231127;
            text = 2131231128;
            text2 = 2131231131;
            time = 2131231150;
            title = 2131231152;
        }

        private id()
        {
        }
    }

    public static final class layout
    {
        public static final int custom_dialog = 0x7f030035;
        public static final int notification_action;
        public static final int notification_action_tombstone;
        public static final int notification_template_custom_big;
        public static final int notification_template_icon_group = 2131361901;
        public static final int notification_template_part_chronometer = 2131361902;
        public static final int notification_template_part_time = 2131361903;

        static
        {
            notification_action = 2131361898;
            notification_action_tombstone = 2131361899;
            notification_template_custom_big = 2131361900;
        }

        private layout()
        {
        }
    }

    public static final class integer
    {
        public static final int status_bar_notification_info_maxnum;

        static
        {
            status_bar_notification_info_maxnum = 2131296261;
        }

        private integer()
        {
        }
    }

    public static final class drawable
    {
        public static final int notification_action_background = 2131165378;
        public static final int notification_bg;
        public static final int notification_bg_low;
        public static final int notification_bg_low_normal = 2131165381;
        public static final int notification_bg_low_pressed = 2131165382;
        public static final int notification_bg_normal = 2131165383;
        public static final int notification_bg_normal_pressed = 2131165384;
        public static final int notification_icon_background;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;
        public static final int notification_tile_bg = 2131165388;
        public static final int notify_panel_notification_icon_bg = 2131165389;

        static
        {
            notification_bg = 2131165379;
            notification_bg_low = 2131165380;
            notification_icon_background = 2131165385;
            notification_template_icon_bg = 2131165386;
            notification_template_icon_low_bg = 2131165387;
        }

        private drawable()
        {
        }
    }

    public static final class dimen
    {
        public static final int compat_button_inset_horizontal_material = 2131099726;
        public static final int compat_button_inset_vertical_material = 2131099727;
        public static final int compat_button_padding_horizontal_material = 2131099728;
        public static final int compat_button_padding_vertical_material = 2131099729;
        public static final int compat_control_corner_material = 2131099730;
        public static final int compat_notification_large_icon_max_height;
        public static final int compat_notification_large_icon_max_width;
        public static final int notification_action_icon_size = 2131099750;
        public static final int notification_action_text_size = 2131099751;
        public static final int notification_big_circle_margin;
        public static final int notification_content_margin_start = 2131099753;
        public static final int notification_large_icon_height = 2131099754;
        public static final int notification_large_icon_width;
        public static final int notification_main_column_padding_top = 2131099756;
        public static final int notification_media_narrow_margin = 2131099757;
        public static final int notification_right_icon_size;
        public static final int notification_right_side_padding_top = 2131099759;
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_subtext_size;
        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;

        static
        {
            compat_notification_large_icon_max_height = 2131099731;
            compat_notification_large_icon_max_width = 2131099732;
            notification_big_circle_margin = 2131099752;
            notification_large_icon_width = 2131099755;
            notification_right_icon_size = 2131099758;
            notification_small_icon_background_padding = 2131099760;
            notification_small_icon_size_as_large = 2131099761;
            notification_subtext_size = 2131099762;
            notification_top_pad = 2131099763;
            notification_top_pad_large_text = 2131099764;
        }

        private dimen()
        {
        }
    }

    public static final class color
    {
        public static final int androidx_core_ripple_material_light = 0x7f0b0001;
        public static final int androidx_core_secondary_text_default_material_light = 0x7f0b0002;
        public static final int notification_action_color_filter;
        public static final int notification_icon_bg_color = 2131034193;
        public static final int ripple_material_light = 2131034203;
        public static final int secondary_text_default_material_light = 2131034207;

        static
        {
            notification_action_color_filter = 2131034192;
        }

        private color()
        {
        }
    }

    public static final class attr
    {
        public static final int lStar = 0x7f010004;
        public static final int fontProviderSystemFontFamily = 0x7f01000b;
        public static final int queryPatterns = 0x7f010001;
        public static final int shortcutMatchRequired = 0x7f010002;
        public static final int nestedScrollViewStyle = 0x7f010000;
        public static final int alpha;
        public static final int font = 2130903155;
        public static final int fontProviderAuthority = 2130903157;
        public static final int fontProviderCerts = 2130903158;
        public static final int fontProviderFetchStrategy = 2130903159;
        public static final int fontProviderFetchTimeout = 2130903160;
        public static final int fontProviderPackage = 2130903161;
        public static final int fontProviderQuery = 2130903162;
        public static final int fontStyle = 2130903163;
        public static final int fontVariationSettings = 2130903164;
        public static final int fontWeight = 2130903165;
        public static final int ttcIndex = 2130903299;

        static
        {
            alpha = 2130903079;
        }

        private attr()
        {
        }
    }

}
