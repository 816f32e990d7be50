package com.zalvato.postterra;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130837523;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968603;
        public static int postterra = 2130968617;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int server_host = 2131361822;

        private string() {
        }
    }

    public static final class style {
        public static int PostterraTheme = 2131427328;

        private style() {
        }
    }

    public static final class xml {
        public static int camera_paths = 2131558400;

        private xml() {
        }
    }
}
