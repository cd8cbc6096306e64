package com.melralor.videoparty;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int banner = 2131034112;
        public static int brand_logo = 2131034113;
        public static int desktop_icon = 2131034133;
        public static int ic_back = 2131034217;
        public static int ic_rooms = 2131034224;
        public static int icon = 2131034225;
        public static int tv_launcher_icon = 2131034239;
    }

    public static final class string {

        private string() {}

        public static int default_web_client_id = 2131492890;
        public static int gcm_defaultSenderId = 2131492943;
        public static int google_api_key = 2131492944;
        public static int google_app_id = 2131492945;
        public static int google_crash_reporting_api_key = 2131492946;
        public static int google_storage_bucket = 2131492947;
        public static int project_id = 2131492948;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131558400;
    }

    public static final class xml {

        private xml() {}

        public static int update_paths = 2131689472;
    }
}
