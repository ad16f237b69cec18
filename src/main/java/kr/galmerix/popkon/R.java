package kr.galmerix.popkon;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int ic_launcher_background = 2131099758;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int android12splash = 2131230803;
        public static int background = 2131230804;
        public static int launch_background = 2131230864;
        public static int notification_image_background = 2131230873;
        public static int splash = 2131230880;
    }

    public static final class id {

        private id() {
        }

        public static int notification_clock_icon = 2131296506;
        public static int notification_image = 2131296507;
        public static int notification_popkon_name = 2131296510;
        public static int notification_store_name = 2131296511;
        public static int notification_timer = 2131296512;
        public static int notification_title = 2131296513;
    }

    public static final class layout {

        private layout() {
        }

        public static int notification_preoccupy = 2131493499;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        public static int launcher_icon = 2131558403;
    }

    public static final class raw {

        private raw() {
        }

        public static int chat = 2131623936;
        public static int packaging_accepted = 2131623941;
        public static int packaging_order = 2131623942;
        public static int packaging_rejected = 2131623943;
        public static int pop = 2131623944;
        public static int preoccupancy = 2131623945;
        public static int preoccupancy_cancel = 2131623946;
        public static int reward = 2131623947;
    }

    public static final class string {

        private string() {
        }

        public static int gcm_defaultSenderId = 2131689550;
        public static int google_api_key = 2131689556;
        public static int google_app_id = 2131689557;
        public static int google_crash_reporting_api_key = 2131689558;
        public static int google_storage_bucket = 2131689559;
        public static int project_id = 2131689562;
    }

    public static final class style {

        private style() {
        }

        public static int LaunchTheme = 2131755202;
        public static int NormalTheme = 2131755203;
    }

    public static final class xml {

        private xml() {
        }

        public static int nfc_tech_filter = 2131886084;
    }
}
