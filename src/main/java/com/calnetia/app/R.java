package com.calnetia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int calnetia_dark = 0x7f05039b;
        public static int calnetia_dark_lighter = 0x7f05039c;
        public static int calnetia_orange = 0x7f05039d;
        public static int calnetia_orange_dark = 0x7f05039e;
        public static int calnetia_orange_light = 0x7f05039f;
        public static int purple_200 = 0x7f0503a8;
        public static int purple_500 = 0x7f0503a9;
        public static int purple_700 = 0x7f0503aa;
        public static int teal_200 = 0x7f0503b7;
        public static int teal_700 = 0x7f0503b8;
        public static int white = 0x7f0503bd;

        private color() {}
    }
    public static final class dimen {
        public static int autocomplete_item_height = 0x7f060052;
        public static int autocomplete_max_height = 0x7f060053;
        public static int bottom_bar_height = 0x7f060054;
        public static int bottom_bar_icon_padding = 0x7f060055;
        public static int bottom_bar_icon_size = 0x7f060056;
        public static int search_bar_height = 0x7f060404;
        public static int search_input_height = 0x7f060405;

        private dimen() {}
    }
    public static final class drawable {
        public static int cursor_white = 0x7f070082;
        public static int drawer_item_background = 0x7f070088;
        public static int ic_email = 0x7f070092;
        public static int ic_home_house = 0x7f070095;
        public static int ic_launcher_background = 0x7f070097;
        public static int ic_launcher_foreground = 0x7f070098;
        public static int ic_login_lock = 0x7f070099;
        public static int ic_menu_hamburger = 0x7f07009d;
        public static int ic_notification = 0x7f0700a3;
        public static int ic_refresh = 0x7f0700a4;
        public static int ic_settings_cog = 0x7f0700a6;
        public static int ripple_circle = 0x7f0700f0;
        public static int search_background = 0x7f0700f1;
        public static int splash_background = 0x7f0700f2;

        private drawable() {}
    }

    public static final class id {
        public static int action_contact = 0x7f08003a;
        public static int action_share = 0x7f080044;
        public static int autocomplete_count = 0x7f08005d;
        public static int autocomplete_date = 0x7f08005e;
        public static int autocomplete_icon = 0x7f08005f;
        public static int autocomplete_label = 0x7f080060;
        public static int autocomplete_list = 0x7f080061;
        public static int bottom_bar = 0x7f08006a;
        public static int btn_contact = 0x7f08006f;
        public static int btn_home = 0x7f080070;
        public static int btn_index = 0x7f080071;
        public static int btn_login = 0x7f080072;
        public static int btn_menu = 0x7f080073;
        public static int btn_refresh = 0x7f080074;
        public static int btn_search = 0x7f080075;
        public static int drawer_layout = 0x7f0800b9;
        public static int group_account = 0x7f0800e3;
        public static int group_account_items = 0x7f0800e4;
        public static int group_resources = 0x7f0800e6;
        public static int group_resources_items = 0x7f0800e7;
        public static int nav_account_header = 0x7f08014b;
        public static int nav_add_new_index = 0x7f08014c;
        public static int nav_billing = 0x7f08014d;
        public static int nav_change_password = 0x7f08014e;
        public static int nav_demo_ai_search = 0x7f08014f;
        public static int nav_enterprise = 0x7f080150;
        public static int nav_hybrid_search_doc = 0x7f080151;
        public static int nav_logout = 0x7f080152;
        public static int nav_resources_header = 0x7f080153;
        public static int nav_service_status = 0x7f080154;
        public static int nav_tfa = 0x7f080155;
        public static int nav_upgrade = 0x7f080156;
        public static int nav_view = 0x7f080157;
        public static int notification_content = 0x7f08016b;
        public static int notification_title = 0x7f08016e;
        public static int progress_bar = 0x7f080195;
        public static int search_bar_container = 0x7f0801b0;
        public static int search_input = 0x7f0801b5;
        public static int webview = 0x7f080227;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int autocomplete_item = 0x7f0b001d;
        public static int dialog_notification = 0x7f0b002e;
        public static int nav_header = 0x7f0b0066;

        private layout() {}
    }

    public static final class menu {
        public static int drawer_menu = 0x7f0d0000;
        public static int menu_main = 0x7f0d0001;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int contact_calnetia = 0x7f100031;
        public static int menu_account = 0x7f10009f;
        public static int menu_resources = 0x7f1000a0;
        public static int nav_add_new_index = 0x7f1000e3;
        public static int nav_change_password = 0x7f1000e4;
        public static int nav_demo_ai_search = 0x7f1000e5;
        public static int nav_enterprise = 0x7f1000e6;
        public static int nav_hybrid_search_doc = 0x7f1000e7;
        public static int nav_logout = 0x7f1000e8;
        public static int nav_service_status = 0x7f1000eb;
        public static int nav_tfa = 0x7f1000ec;
        public static int nav_upgrade = 0x7f1000ed;
        public static int calnetia_home = 0x7f1000f0;
        public static int search_hint = 0x7f1000f8;
        public static int share_calnetia = 0x7f1000fe;

        private string() {}
    }

    public static final class style {
        public static int LogoutDialogButton = 0x7f11012a;
        public static int LogoutDialogButtonCancel = 0x7f11012b;
        public static int LogoutDialogTheme = 0x7f11012c;
        public static int Theme_Calnetia = 0x7f1102c0;
        public static int Theme_Calnetia_Splash = 0x7f1102c1;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130006;

        private xml() {}
    }
}
