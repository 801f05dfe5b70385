package com.cyvonia.nativeplugins;

/**
 * Resource IDs for the CyvoNia natives plugin (layouts, drawables, ids, strings and dimens).
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static final int native_ad_open_01 = 2131361830;
        public static final int native_ad_open_11 = 2131361831;
        public static final int native_ad_open_land_01 = 2131361832;
        public static final int native_ad_open_land_11 = 2131361833;
        public static final int native_banner_01 = 2131361834;
        public static final int native_banner_11 = 2131361835;
        public static final int native_banner_collapse_01 = 2131361836;
        public static final int native_banner_collapse_11 = 2131361837;
        public static final int native_banner_land_01 = 2131361838;
        public static final int native_banner_land_11 = 2131361839;
        public static final int native_fullscreen_01 = 2131361840;
        public static final int native_fullscreen_02 = 2131361841;
        public static final int native_fullscreen_03 = 2131361842;
        public static final int native_fullscreen_04 = 2131361843;
        public static final int native_fullscreen_11 = 2131361844;
        public static final int native_fullscreen_12 = 2131361845;
        public static final int native_fullscreen_13 = 2131361846;
        public static final int native_fullscreen_14 = 2131361847;
        public static final int native_fullscreen_land_01 = 2131361848;
        public static final int native_fullscreen_land_02 = 2131361849;
        public static final int native_fullscreen_land_03 = 2131361850;
        public static final int native_fullscreen_land_04 = 2131361851;
        public static final int native_fullscreen_land_11 = 2131361852;
        public static final int native_fullscreen_land_12 = 2131361853;
        public static final int native_fullscreen_land_13 = 2131361854;
        public static final int native_fullscreen_land_14 = 2131361855;
        public static final int native_mrec_01 = 2131361856;
        public static final int native_mrec_11 = 2131361857;
        public static final int native_mrec_collapse_01 = 2131361858;
        public static final int native_mrec_collapse_11 = 2131361859;
        public static final int ad_close_progress = 2131361820;
    }

    public static final class id {
        private id() {}
        public static final int ad_icon = 2131165260;
        public static final int ad_main_image = 2131165262;
        public static final int ad_media = 2131165263;
        public static final int ad_body = 2131165254;
        public static final int ad_advertiser = 2131165250;
        public static final int ad_headline = 2131165259;
        public static final int ad_call_to_action = 2131165255;
        public static final int ad_rating_bar = 2131165269;
        public static final int ad_app_name = 2131165251;
        public static final int ad_time_group = 2131165270;
        public static final int ad_progress_group = 2131165268;
        public static final int ad_close_button = 2131165257;
        public static final int ad_close_icon = 2131165258;
        public static final int ad_click_overlay = 2131165256;
        public static final int app_icon = 2131165283;
        public static final int ad_badge = 2131165253;
        public static final int ad_time_remaining = 2131165271;
        public static final int ad_progress_fill_1 = 2131165266;
        public static final int ad_progress_fill_2 = 2131165267;
        public static final int native_ad_view = 2131165413;
        public static final int num_ad_shown = 2131165424;
        public static final int ad_layout = 2131165261;
        public static final int ad_media_content = 2131165264;
        public static final int bg_ad_content = 2131165295;
        public static final int frame_ad_body = 2131165365;
        public static final int frame_ad_icon = 2131165366;
        public static final int gradient_view_bottom = 2131165370;
        public static final int guideline_split = 2131165376;
        public static final int wrap_ad_icon = 2131165548;
        public static final int wrap_cta_button = 2131165551;
    }

    public static final class drawable {
        private drawable() {}
        public static final int bg_close_button_ads_open = 2131099742;
        public static final int bg_open_ad_content = 2131099753;
        public static final int bg_open_ad_header = 2131099754;
        public static final int bg_rounded_corners_shape = 2131099760;
        public static final int ic_chevron_right = 2131099803;
        public static final int ic_close_circle = 2131099805;
        public static final int ic_close = 2131099804;
        public static final int ic_chevron_down = 2131099801;
        public static final int ic_chevron_down_circle = 2131099802;
        public static final int bg_cta_button = 2131099745;
        public static final int bg_gradient_dark = 2131099748;
        public static final int bg_gradient_dark_fade = 2131099749;
        public static final int bg_gradient_white = 2131099750;
        public static final int bg_gradient_white_fade = 2131099751;
        public static final int bg_border_round_16dp = 2131099737;
        public static final int bg_outline_round_16dp = 2131099755;
        public static final int bg_round_16dp = 2131099756;
        public static final int bg_round_32dp = 2131099757;
        public static final int bg_round_4dp = 2131099758;
        public static final int bg_round_8dp = 2131099759;
        public static final int bg_close_progress_track = 2131099744;
        public static final int bg_close_progress_fill = 2131099743;
        public static final int bg_button_cta = 2131099738;
        public static final int bg_button_cta_extend = 2131099741;
        public static final int bg_button_cta_4 = 2131099739;
        public static final int bg_button_cta_4_extend = 2131099740;
        public static final int bg_native_cta = 2131099752;
        public static final int bg_gradient_cta_button_8 = 2131099747;
        public static final int bg_cta_light_blue = 2131099746;
        public static final int button_rounded_background = 2131099769;
        public static final int close_rounded_background = 2131099770;
        public static final int gradient_bottom = 2131099794;
    }

    public static final class string {
        private string() {}
        public static final int tap_to_continue = 2131558515;
        public static final int install = 2131558482;
        public static final int remaining_format = 2131558503;
        public static final int remaining = 2131558502;
        public static final int skip_in_format = 2131558513;
        public static final int skip_in = 2131558512;
        public static final int close = 2131558443;
        public static final int num_ad_format = 2131558492;
        public static final int num_ad = 2131558491;
        public static final int advertisement = 2131558433;
        public static final int ad = 2131558432;
        public static final int lorem1 = 2131558483;
        public static final int lorem2 = 2131558484;
        public static final int icon_desc = 2131558481;
    }

    public static final class dimen {
        private dimen() {}
        public static final int native_banner_height = 2131034226;
        public static final int native_banner_icon = 2131034227;
    }
}
