package com.belmefen.phone;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099719;

        private color() {}
    }

    public static final class drawable {
        public static int ic_car_contacts = 2131230837;
        public static int ic_car_recents = 2131230838;
        public static int ic_launcher_background = 2131230839;
        public static int ic_launcher_foreground = 2131230840;
        public static int ic_pip_hang = 2131230841;
        public static int ic_pip_mic = 2131230842;
        public static int ic_pip_micoff = 2131230843;
        public static int ic_stat_fax = 2131230844;
        public static int ic_stat_msg = 2131230845;
        public static int ic_stat_ring = 2131230846;
        public static int ic_stat_vm = 2131230847;
        public static int sc_keypad = 2131230862;
        public static int sc_sms = 2131230863;
        public static int sc_team = 2131230864;
        public static int sc_vm = 2131230865;
        public static int splash = 2131230866;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class raw {
        public static int ring101 = 2131623937;
        public static int ring_aurora = 2131623938;
        public static int ring_breeze = 2131623939;
        public static int ring_glass = 2131623940;
        public static int ring_kalimba = 2131623941;
        public static int ring_orbit = 2131623942;
        public static int ring_pulse = 2131623943;
        public static int ring_ring101 = 2131623944;
        public static int ring_signal = 2131623945;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689527;
        public static int gcm_defaultSenderId = 2131689529;
        public static int google_api_key = 2131689530;
        public static int google_app_id = 2131689531;
        public static int google_crash_reporting_api_key = 2131689532;
        public static int google_storage_bucket = 2131689533;
        public static int package_name = 2131689535;
        public static int project_id = 2131689536;
        public static int sc_keypad = 2131689537;
        public static int sc_keypad_long = 2131689538;
        public static int sc_team = 2131689539;
        public static int sc_team_long = 2131689540;
        public static int sc_texts = 2131689541;
        public static int sc_texts_long = 2131689542;
        public static int sc_voicemail = 2131689543;
        public static int sc_voicemail_long = 2131689544;
        public static int title_activity_main = 2131689547;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }

    public static final class xml {
        public static int authenticator = 2131886080;
        public static int automotive_app_desc = 2131886081;
        public static int config = 2131886082;
        public static int contacts = 2131886083;
        public static int file_paths = 2131886084;
        public static int shortcuts = 2131886085;
        public static int syncadapter = 2131886086;

        private xml() {}
    }
}
