package com.melraren.SlimeRushHeroes;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int app_icon;
        public static int app_icon_round;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;

        private mipmap() {
        }

        static {
            app_icon = 2131492864;
            app_icon_round = 2131492865;
            ic_launcher_background = 2131492866;
            ic_launcher_foreground = 2131492867;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            app_name = 2131558433;
        }
    }
}
