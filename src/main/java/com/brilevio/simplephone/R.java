package com.brilevio.simplephone;

public final class R {
    private R() {} // Should not be instantiated
    public static final class color {
        private color() {} // Should not be instantiated
        public static int ic_launcher_background = 0x7f020004;
        public static int window_background = 0x7f020009;
    }

    public static final class drawable {
        private drawable() {} // Should not be instantiated
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;
        public static int ic_notification = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {} // Should not be instantiated
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {} // Should not be instantiated
        public static int app_name = 0x7f090003;
    }

    public static final class style {
        private style() {} // Should not be instantiated
        public static int Theme_SimplePhone = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {} // Should not be instantiated
        public static int file_paths = 0x7f0c0000;
    }
}
