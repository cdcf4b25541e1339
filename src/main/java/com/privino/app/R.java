package com.privino.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int error_loading = 2131755068;
        public static int error_no_internet = 2131755069;
        public static int gcm_defaultSenderId = 2131755074;
        public static int google_api_key = 2131755075;
        public static int google_app_id = 2131755076;
        public static int google_crash_reporting_api_key = 2131755077;
        public static int google_storage_bucket = 2131755078;
        public static int notification_channel_description = 2131755182;
        public static int notification_channel_id = 2131755183;
        public static int notification_channel_name = 2131755184;
        public static int project_id = 2131755190;
        public static int web_url = 2131755198;
    }

    public static final class id {
        private id() {}
        public static int webview = 2131231213;
        public static int loading_progress = 2131230963;
        public static int splash_progress = 2131231131;
        public static int splash_logo = 2131231130;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_background = 2131165423;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int purple_200 = 2131034851;
        public static int purple_500 = 2131034852;
        public static int purple_700 = 2131034853;
        public static int teal_200 = 2131034867;
        public static int teal_700 = 2131034868;
        public static int white = 2131034871;
        public static int splash_background = 2131034860;
    }

    public static final class style {
        private style() {}
        public static int Theme_PriviNo = 2131821095;
        public static int Theme_PriviNo_Splash = 2131821096;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
