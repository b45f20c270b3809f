package ir.jaldenia.piva;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_call = 0x7f040000;
        public static int ic_mic = 0x7f04000a;
        public static int ic_mic_off = 0x7f04000b;
        public static int ic_speaker = 0x7f04000d;
        public static int ic_call_end = 0x7f040007;
        public static int ic_logout = 0x7f040009;
        public static int ic_refresh = 0x7f04000c;
        public static int ic_launcher_fg = 0x7f040008;
    }

    public static final class color {
        private color() {}
        public static int piva_primary = 0x7f020008;
        public static int piva_bg = 0x7f020007;
        public static int launcher_bg = 0x7f020004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Piva = 0x7f0a0008;
    }
}
