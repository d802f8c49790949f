package com.prirono.app;

public final class R {
    public static final class drawable {
        public static int launch_background = 0x7f06000d;

        private drawable() { }
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;

        private mipmap() { }
    }
    public static final class xml {
        public static int network_security_config = 0x7f0e0002;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int apk_file_paths = 0x7f0e0000;

        private xml() { }
    }
    public static final class style {
        public static int LaunchTheme = 0x7f0c0000;
        public static int NormalTheme = 0x7f0c0001;

        private style() { }
    }
    public static final class color {
        public static int ic_launcher_background = 0x7f040004;

        private color() { }
    }
    private R() { }
}
