package com.torsatra.k;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050035;

        public static int splash_night = 0x7f050052;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int splash_icon_empty = 0x7f07006a;
    }

    public static final class id {
        private id() {
        }

        public static int hr_container = 0x7f08005a;

        public static int hr_error = 0x7f08005b;

        public static int hr_loading = 0x7f08005c;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_hr = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0e0005;
    }

    public static final class xml {
        private xml() {
        }

        public static int upd_paths = 0x7f100000;
    }
}
