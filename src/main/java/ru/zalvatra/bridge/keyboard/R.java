package ru.zalvatra.bridge.keyboard;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f020000;
        public static final int ic_launcher_foreground = 0x7f020001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int ime_name = 0x7f050001;
        public static final int subtype_ru = 0x7f050002;
        public static final int subtype_en = 0x7f050003;
    }

    public static final class style {
        public static final int Theme_BridgeKeyboard = 0x7f060000;
    }

    public static final class xml {
        public static final int method = 0x7f040000; // res/xml/method.xml
    }
}
