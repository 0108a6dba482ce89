package android.support.transition;

public final class R
{
    private R() {}
    
    public static final class attr
    {
        public static final int font = 2130968722;
        public static final int fontProviderAuthority = 2130968724;
        public static final int fontProviderCerts = 2130968725;
        public static final int fontProviderFetchStrategy = 2130968726;
        public static final int fontProviderFetchTimeout = 2130968727;
        public static final int fontProviderPackage = 2130968728;
        public static final int fontProviderQuery = 2130968729;
        public static final int fontStyle = 2130968730;
        public static final int fontWeight = 2130968731;
        
        private attr() {}
    }
    
    public static final class bool
    {
        public static final int abc_action_bar_embed_tabs = 2131034112;
        
        private bool() {}
    }
    
    public static final class color
    {
        public static final int notification_action_color_filter = 2131099739;
        public static final int notification_icon_bg_color = 2131099740;
        public static final int ripple_material_light = 2131099751;
        public static final int secondary_text_default_material_light = 2131099753;
        
        private color() {}
    }
    
    public static final class dimen
    {
        public static final int compat_button_inset_horizontal_material = 2131165262;
        public static final int compat_button_inset_vertical_material = 2131165263;
        public static final int compat_button_padding_horizontal_material = 2131165264;
        public static final int compat_button_padding_vertical_material = 2131165265;
        public static final int compat_control_corner_material = 2131165266;
        public static final int notification_action_icon_size = 2131165336;
        public static final int notification_action_text_size = 2131165337;
        public static final int notification_big_circle_margin = 2131165338;
        public static final int notification_content_margin_start = 2131165339;
        public static final int notification_large_icon_height = 2131165340;
        public static final int notification_large_icon_width = 2131165341;
        public static final int notification_main_column_padding_top = 2131165342;
        public static final int notification_media_narrow_margin = 2131165343;
        public static final int notification_right_icon_size = 2131165344;
        public static final int notification_right_side_padding_top = 2131165345;
        public static final int notification_small_icon_background_padding = 2131165346;
        public static final int notification_small_icon_size_as_large = 2131165347;
        public static final int notification_subtext_size = 2131165348;
        public static final int notification_top_pad = 2131165349;
        public static final int notification_top_pad_large_text = 2131165350;
        
        private dimen() {}
    }
    
    public static final class drawable
    {
        public static final int notification_action_background = 2131230909;
        public static final int notification_bg = 2131230910;
        public static final int notification_bg_low = 2131230911;
        public static final int notification_bg_low_normal = 2131230912;
        public static final int notification_bg_low_pressed = 2131230913;
        public static final int notification_bg_normal = 2131230914;
        public static final int notification_bg_normal_pressed = 2131230915;
        public static final int notification_icon_background = 2131230916;
        public static final int notification_template_icon_bg = 2131230917;
        public static final int notification_template_icon_low_bg = 2131230918;
        public static final int notification_tile_bg = 2131230919;
        public static final int notify_panel_notification_icon_bg = 2131230920;
        
        private drawable() {}
    }
    
    public static final class id
    {
        public static final int action_container = 2131296270;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int actions = 2131296280;
        public static final int async = 2131296321;
        public static final int blocking = 2131296324;
        public static final int chronometer = 2131296333;
        public static final int forever = 2131296383;
        public static final int ghost_view = 2131296384;
        public static final int icon = 2131296395;
        public static final int icon_group = 2131296396;
        public static final int info = 2131296403;
        public static final int italic = 2131296404;
        public static final int line1 = 2131296447;
        public static final int line3 = 2131296448;
        public static final int normal = 2131296480;
        public static final int notification_background = 2131296481;
        public static final int notification_main_column = 2131296482;
        public static final int notification_main_column_container = 2131296483;
        public static final int parent_matrix = 2131296491;
        public static final int right_icon = 2131296522;
        public static final int right_side = 2131296523;
        public static final int save_image_matrix = 2131296548;
        public static final int save_non_transition_alpha = 2131296549;
        public static final int save_scale_type = 2131296550;
        public static final int tag_transition_group = 2131296592;
        public static final int text = 2131296593;
        public static final int text2 = 2131296594;
        public static final int time = 2131296601;
        public static final int title = 2131296602;
        public static final int transition_current_scene = 2131296609;
        public static final int transition_layout_save = 2131296610;
        public static final int transition_position = 2131296611;
        public static final int transition_scene_layoutid_cache = 2131296612;
        public static final int transition_transform = 2131296613;
        
        private id() {}
    }
    
    public static final class integer
    {
        public static final int status_bar_notification_info_maxnum = 2131361801;
        
        private integer() {}
    }
    
    public static final class layout
    {
        public static final int notification_action = 2131427399;
        public static final int notification_action_tombstone = 2131427400;
        public static final int notification_template_custom_big = 2131427407;
        public static final int notification_template_icon_group = 2131427408;
        public static final int notification_template_part_chronometer = 2131427412;
        public static final int notification_template_part_time = 2131427413;
        
        private layout() {}
    }
    
    public static final class string
    {
        public static final int status_bar_notification_info_overflow = 2131624139;
        
        private string() {}
    }
    
    public static final class style
    {
        public static final int TextAppearance_Compat_Notification = 2131689713;
        public static final int TextAppearance_Compat_Notification_Info = 2131689714;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689716;
        public static final int TextAppearance_Compat_Notification_Time = 2131689719;
        public static final int TextAppearance_Compat_Notification_Title = 2131689721;
        public static final int Widget_Compat_NotificationActionContainer = 2131689844;
        public static final int Widget_Compat_NotificationActionText = 2131689845;
        
        private style() {}
    }
    
    public static final class styleable
    {
        public static final int[] FontFamily = { 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130968722, 2130968730, 2130968731 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        
        private styleable() {}
    }
}
