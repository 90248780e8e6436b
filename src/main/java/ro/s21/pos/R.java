package ro.s21.pos;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent_green = 2130837504;
        public static int background_dark = 2130837507;
        public static int black = 2130837508;
        public static int card_dark = 2130837511;
        public static int error_red = 2130837512;
        public static int ic_launcher_background = 2130837513;
        public static int warning_orange = 2130837518;
        public static int white = 2130837519;
    }

    public static final class drawable {
        private drawable() {}
        public static int channel_bolt = 2130968578;
        public static int channel_glovo = 2130968579;
        public static int channel_wolt = 2130968580;
        public static int ic_launcher_background = 2130968587;
        public static int ic_launcher_foreground = 2130968588;
        public static int role_display = 2130968602;
        public static int role_kds_exp = 2130968603;
        public static int role_kds_prod = 2130968604;
        public static int role_kiosk = 2130968605;
        public static int role_pos = 2130968606;
        public static int role_signage = 2130968607;
        public static int s21_all_in_one_brand = 2130968608;
        public static int s21_all_in_one_icon = 2130968609;
        public static int s21_pos_icon = 2130968610;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {
        private raw() {}
        public static int s21_add_to_cart = 2131296256;
        public static int s21_new_order = 2131296257;
        public static int s21_order_ready = 2131296258;
        public static int s21_pairing_success = 2131296259;
        public static int s21_startup = 2131296260;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int Theme_S21POS = 2131427338;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int device_filter = 2131558402;
    }
}
