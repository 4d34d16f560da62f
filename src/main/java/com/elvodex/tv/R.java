package com.elvodex.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;
        public static int blue_focus = 0x7f060022;
        public static int blue_pressed = 0x7f060023;
        public static int dark_gray = 0x7f060032;
        public static int electric_blue = 0x7f06005d;
        public static int light_gray = 0x7f0600a1;
        public static int transparent_black = 0x7f060346;
        public static int white = 0x7f060349;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f0800e1;
        public static int splashscreen2 = 0x7f08016e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f13001c;
        public static int app_version = 0x7f13001d;
        public static int error = 0x7f130062;
        public static int loading = 0x7f1300c9;
        public static int login_button = 0x7f1300ca;
        public static int login_error = 0x7f1300cb;
        public static int login_loading = 0x7f1300cc;
        public static int login_title = 0x7f1300cd;
        public static int logout = 0x7f1300ce;
        public static int nav_live_tv = 0x7f13013a;
        public static int nav_movies = 0x7f13013b;
        public static int nav_series = 0x7f13013c;
        public static int nav_settings = 0x7f13013d;
        public static int no_data = 0x7f13013f;
        public static int password_hint = 0x7f130144;
        public static int player_channel_info = 0x7f13014a;
        public static int player_program_info = 0x7f13014b;
        public static int retry = 0x7f13014e;
        public static int settings_title = 0x7f130155;
        public static int username_hint = 0x7f130170;
    }

    public static final class style {
        private style() {}

        public static int Theme_ElvoDex = 0x7f1402c3;
        public static int Theme_ElvoDex_FullScreen = 0x7f1402c4;
        public static int Theme_ElvoDex_NoActionBar = 0x7f1402c5;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f170000;
        public static int data_extraction_rules = 0x7f170001;
        public static int file_paths = 0x7f170003;
        public static int network_security_config = 0x7f170002;
    }
}
