package com.seldenor.chstvplay;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131230930;
        public static final int ic_launcher_foreground = 2131230931;
        public static final int logodalmartv = 2131230939;
        public static final int logotvplaych = 2131230940;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131558428;
        public static final int activity_player = 2131558429;

        private layout() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_CHSTVPlay = 2131886624;

        private style() {
        }
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int purple_200 = 2131100247;
        public static final int purple_500 = 2131100248;
        public static final int purple_700 = 2131100249;
        public static final int teal_200 = 2131100262;
        public static final int teal_700 = 2131100263;
        public static final int white = 2131100266;

        private color() {
        }
    }

    public static final class id {
        public static final int appwebview = 2131361873;
        public static final int button = 2131361892;
        public static final int camponumeroedit = 2131361896;
        public static final int imagencanal = 2131362068;
        public static final int panelnumero = 2131362174;
        public static final int playerView = 2131362186;
        public static final int textonumeronombrecanal = 2131362296;
        public static final int video_view = 2131362321;

        private id() {
        }
    }
}
