package com.ixvario.halqati;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int cream = 0x7f02000f;
        public static int emerald = 0x7f020010;
        public static int ic_launcher_background = 0x7f020011;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_stat_quran = 0x7f04001b;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_monochrome = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;
    }
    public static final class raw {
        private raw() {}
        public static int adhan = 0x7f090000;
        public static int adhan_fajr = 0x7f090001;
        public static int pre_asr = 0x7f090003;
        public static int pre_dhuhr = 0x7f090004;
        public static int pre_fajr = 0x7f090005;
        public static int pre_isha = 0x7f090006;
        public static int pre_maghrib = 0x7f090007;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a001b;
        public static int google_api_key = 0x7f0a001c;
        public static int google_app_id = 0x7f0a001d;
        public static int google_crash_reporting_api_key = 0x7f0a001e;
        public static int google_storage_bucket = 0x7f0a001f;
        public static int project_id = 0x7f0a0020;
        public static int web_url = 0x7f0a0021;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }
}
