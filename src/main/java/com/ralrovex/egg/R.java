package com.ralrovex.egg;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }

    public static final class drawable {
        public static final int thumbnail = 2130837504;
    }

    public static final class id {
        public static final int action_settings = 2131296260;
        public static final int imageView = 2131296256;
        public static final int progress = 2131296258;
        public static final int progress_text = 2131296259;
        public static final int webView = 2131296257;
    }

    public static final class layout {
        public static final int activity_main = 2130968576;
        public static final int activity_splash_screen = 2130968577;
        public static final int upgrade_app_progress = 2130968578;
    }

    public static final class menu {
        public static final int menu_main = 2131230720;
        public static final int menu_splash_screen = 2131230721;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int splash = 2130903041;
    }

    public static final class string {
        public static final int action_settings = 2131165184;
        public static final int app_name = 2131165185;
        public static final int hello_world = 2131165186;
    }

    public static final class style {
        public static final int AppTheme = 2131034112;
        public static final int ProgressHorizontal = 2131034113;
    }
}
