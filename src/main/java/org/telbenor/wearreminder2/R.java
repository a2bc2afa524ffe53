package org.telbenor.wearreminder2;

public final class R {
    private R() {}

    /**
     * Since it is "final" we cannot extend it
     * However it can still be accessed via class-name
     * Only properties (public static int) it has are accessible
     */
    public static final class array {
        private array() {}
        public static int android_wear_capabilities = 0x7f030000;
    }

    /**
     * Since it is "final" we cannot extend it
     * However it can still be accessed via class-name
     * Only properties (public static int) it has are accessible
     */
    public static final class color {
        private color() {}
        public static int black = 0x7f060022;
        public static int purple_200 = 0x7f060081;
        public static int purple_500 = 0x7f060082;
        public static int purple_700 = 0x7f060083;
        public static int teal_200 = 0x7f060093;
        public static int teal_700 = 0x7f060094;
        public static int white = 0x7f060097;
    }

    /**
     * Since it is "final" we cannot extend it
     * However it can still be accessed via class-name
     * Only properties (public static int) it has are accessible
     */
    public static final class dimen {
        private dimen() {}
        public static int box_inset_layout_padding = 0x7f07005f;
        public static int inner_frame_layout_padding = 0x7f070098;
    }

    /**
     * Since it is "final" we cannot extend it
     * However it can still be accessed via class-name
     * Only properties (public static int) it has are accessible
     */
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0800c8;
        public static int ic_launcher_foreground = 0x7f0800c9;
        public static int splash_screen = 0x7f0800dd;
        public static int wearreminder_48x48 = 0x7f0800e0;
        public static int wearreminder_512x512 = 0x7f0800e1;
        public static int wearreminder_icon = 0x7f0800e2;
    }

    /**
     * Since it is "final" we cannot extend it
     * However it can still be accessed via class-name
     * Only properties (public static int) it has are accessible
     */
    public static final class id {
        private id() {}
        public static int gMailText = 0x7f0a006c;
        public static int layout_content = 0x7f0a007b;
        public static int linearLayout = 0x7f0a0080;
        public static int whatsAppText = 0x7f0a00f6;
    }

    /**
     * Since it is "final" we cannot extend it
     * However it can still be accessed via class-name
     * Only properties (public static int) it has are accessible
     */
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d0020;
        public static int notification_disclaimer = 0x7f0d002b;
        public static int show_gmail_layout = 0x7f0d004d;
        public static int show_whatsapp_layout = 0x7f0d004e;
    }

    /**
     * Since it is "final" we cannot extend it
     * However it can still be accessed via class-name
     * Only properties (public static int) it has are accessible
     */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    /**
     * Since it is "final" we cannot extend it
     * However it can still be accessed via class-name
     * Only properties (public static int) it has are accessible
     */
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001e;
        public static int hello_world = 0x7f100058;
    }

    /**
     * Since it is "final" we cannot extend it
     * However it can still be accessed via class-name
     * Only properties (public static int) it has are accessible
     */
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f110005;
        public static int Theme_App = 0x7f110137;
        public static int Theme_App_Starting = 0x7f110138;
    }
}
