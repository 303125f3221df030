package com.lantedor.app;

/** Application resource identifiers. */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131558436;
        public static int launch_url = 2131558473;
        public static int share_app_name = 2131558506;
        public static int share_target = 2131558507;
    }

    public static final class color {
        private color() {}

        public static int batta_black = 2131034145;
        public static int batta_white = 2131034146;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165298;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
    }
}
