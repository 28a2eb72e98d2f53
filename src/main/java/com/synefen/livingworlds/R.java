package com.synefen.livingworlds;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background_gradient_end = 2131099678;
        public static int background_gradient_start = 2131099679;
        public static int default_background = 2131099692;
        public static int fastlane_background = 2131099706;
        public static int search_opaque = 2131099788;
        public static int selected_background = 2131099793;
        public static int tv_button_text = 2131099802;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon_your_company = 2131230804;
        public static int avalon_player_banner = 2131230805;
        public static int avalon_player_icon = 2131230806;
        public static int bg_card_title_scrim = 2131230807;
        public static int bg_placeholder_celestial_garden = 2131230808;
        public static int bg_placeholder_storm_vault = 2131230809;
        public static int bg_refresh_button = 2131230810;
        public static int card_focus_border = 2131230811;
        public static int default_background = 2131230812;
        public static int movie = 2131230950;
        public static int thumb_celestial_garden = 2131230963;
        public static int thumb_storm_vault = 2131230964;
        public static int thumb_the_bridge_of_no_return = 2131230965;

        private drawable() {
        }
    }

    public static final class id {
        public static int activation_code = 2131427396;
        public static int activation_status = 2131427397;
        public static int artwork_container = 2131427403;
        public static int check_activation = 2131427432;
        public static int my_art_load_state = 2131427643;
        public static int my_art_refresh = 2131427644;
        public static int my_art_retry = 2131427645;
        public static int my_art_status = 2131427646;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_activation = 2131558428;
        public static int activity_my_art = 2131558429;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class string {
        public static int activation_check = 2131820583;
        public static int activation_check_error = 2131820584;
        public static int activation_checking = 2131820585;
        public static int activation_instructions = 2131820586;
        public static int activation_not_assigned = 2131820587;
        public static int activation_storage_error = 2131820588;
        public static int activation_title = 2131820589;
        public static int app_name = 2131820590;
        public static int image_error = 2131820650;
        public static int my_art_empty = 2131820689;
        public static int my_art_load_error = 2131820690;
        public static int my_art_loading = 2131820691;
        public static int my_art_refresh = 2131820692;
        public static int my_art_refresh_error = 2131820693;
        public static int my_art_refreshing = 2131820694;
        public static int my_art_retry = 2131820695;
        public static int my_art_unavailable = 2131820696;
        public static int video_error = 2131820700;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AvalonLivingWorlds = 2131886416;

        private style() {
        }
    }
}
