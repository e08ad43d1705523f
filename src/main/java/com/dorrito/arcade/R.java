package com.dorrito.arcade;

public final class R {

    private R() {}

    public static final class color {
        public static int icon_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int site_app = 0x7f020000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class string {
        public static int back_to_lobby = 0x7f040000;
        public static int game_connection_help = 0x7f040001;
        public static int game_dns_help = 0x7f040002;
        public static int game_load_error = 0x7f040003;
        public static int game_unavailable_help = 0x7f040004;
        public static int opening_game = 0x7f040005;
        public static int try_again = 0x7f040006;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;

        private xml() {}
    }
}
