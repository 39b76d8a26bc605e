package com.braronex.forge;

/**
 * Android resource IDs.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040013;
        public static int forge_launcher_foreground = 0x7f04000a;
        public static int forge_launcher_monochrome = 0x7f04000b;
        public static int forge_key_arrow_pad = 0x7f040000;
        public static int forge_key_backspace = 0x7f040001;
        public static int forge_key_letters = 0x7f040002;
        public static int forge_key_mic = 0x7f040003;
        public static int forge_key_numbers = 0x7f040004;
        public static int forge_key_paragraph = 0x7f040005;
        public static int forge_key_paste = 0x7f040006;
        public static int forge_key_send = 0x7f040007;
        public static int forge_key_shift = 0x7f040008;
        public static int forge_key_symbols = 0x7f040009;
        public static int forge_mark = 0x7f04000c;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class color {
        public static int forge_accent = 0x7f020004;
        public static int forge_background = 0x7f020005;
        public static int forge_panel = 0x7f020006;

        private color() {}
    }

    public static final class style {
        public static int Theme_GagliaForge = 0x7f0a000a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int forge_update_paths = 0x7f0c0002;
        public static int network_security_config = 0x7f0c0003;

        private xml() {}
    }
}
