package com.obbetor.pro;

public final class R {
    private R() {}

    public static final class drawable {
        public static int click_logo = 2131034112;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {}
    }

    public static final class color {
        public static int click_icon_background = 2130903044;

        private color() {}
    }
}
