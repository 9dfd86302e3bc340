package com.tortelio.studio.tv;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_login = 2131492892;
        public static int activity_player = 2131492893;
        public static int activity_screen_selection = 2131492894;
        public static int dialog_qmenu_tv = 2131492896;
        public static int item_company_screens = 2131492899;
        public static int item_screen = 2131492900;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int connect = 2131623972;
        public static int email = 2131623973;
        public static int login_subtitle = 2131624021;
        public static int login_title = 2131624022;
        public static int password = 2131624024;
        public static int retry = 2131624025;
        public static int select_screen = 2131624027;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_QMenuTV = 2131689789;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131165263;
        public static int button_background = 2131165272;
        public static int carousel_dot_active = 2131165273;
        public static int carousel_dot_inactive = 2131165274;
        public static int dialog_qmenu_background = 2131165275;
        public static int dialog_secondary_button = 2131165276;
        public static int field_background = 2131165277;
        public static int header_action_background = 2131165278;
        public static int hero_overlay = 2131165279;
        public static int hero_point_of_sale = 2131165280;
        public static int hero_technology = 2131165281;
        public static int ic_notifications = 2131165288;
        public static int ic_profile = 2131165289;
        public static int ic_search = 2131165290;
        public static int ic_store = 2131165291;
        public static int ic_wifi_off = 2131165292;
        public static int offline_banner_background = 2131165356;
        public static int qmenu_isotipo = 2131165357;
        public static int qmenu_studio_logo = 2131165358;
        public static int qmenu_studio_logo_new = 2131165359;
        public static int screen_badge_background = 2131165360;
        public static int screen_bottom_scrim = 2131165361;
        public static int screen_focus_foreground = 2131165362;
        public static int screen_item_background = 2131165363;
        public static int screen_selection_background = 2131165364;
        public static int tv_banner = 2131165368;
        public static int update_badge = 2131165369;

        private drawable() {
        }
    }

    public static final class color {
        public static int coral = 2131034155;
        public static int coral_dark = 2131034156;
        public static int muted = 2131034231;
        public static int navy = 2131034232;
        public static int navy_light = 2131034233;
        public static int surface = 2131034251;
        public static int white = 2131034260;

        private color() {
        }
    }

    public static final class id {
        public static int companyCount = 2131296359;
        public static int companyLogo = 2131296360;
        public static int companyScreenList = 2131296361;
        public static int companyTitle = 2131296362;
        public static int connectionAlert = 2131296363;
        public static int connectionLoading = 2131296364;
        public static int connectionMessage = 2131296365;
        public static int connectionTitle = 2131296366;
        public static int dialogEyebrow = 2131296397;
        public static int dialogMessage = 2131296398;
        public static int dialogPrimary = 2131296399;
        public static int dialogSecondary = 2131296400;
        public static int dialogTitle = 2131296401;
        public static int email = 2131296407;
        public static int error = 2131296410;
        public static int headerQmenuLogo = 2131296447;
        public static int heroBody = 2131296448;
        public static int heroContainer = 2131296449;
        public static int heroDotOne = 2131296450;
        public static int heroDotTwo = 2131296451;
        public static int heroImage = 2131296452;
        public static int heroTitle = 2131296453;
        public static int loginButton = 2131296509;
        public static int message = 2131296526;
        public static int nativeVideoLayer = 2131296530;
        public static int orientationBadge = 2131296541;
        public static int password = 2131296545;
        public static int playerRoot = 2131296552;
        public static int previewPlaceholder = 2131296555;
        public static int profileButton = 2131296556;
        public static int progress = 2131296557;
        public static int refreshHint = 2131296561;
        public static int retryButton = 2131296563;
        public static int retryCountdown = 2131296564;
        public static int screenList = 2131296573;
        public static int screenName = 2131296574;
        public static int screenPreview = 2131296575;
        public static int searchButton = 2131296579;
        public static int status = 2131296607;
        public static int updateBadge = 2131296645;
        public static int updateButton = 2131296646;
        public static int updateNowButton = 2131296647;
        public static int updateProgress = 2131296648;
        public static int updateRequired = 2131296649;
        public static int updateRequiredMessage = 2131296650;
        public static int webView = 2131296659;

        private id() {
        }
    }
}
