package xyz.garritro.rentgen;

public final class R {
    public static final class xml {
        public static final int price_watch_widget_info = 0x7f070000;
    }

    public static final class style {
        public static final int Theme_Rentgen = 0x7f060000;
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_amber = 0x7f050001;
        public static final int ic_launcher_cobalt = 0x7f050002;
        public static final int ic_launcher_coral = 0x7f050003;
        public static final int ic_launcher_cyan = 0x7f050004;
        public static final int ic_launcher_emerald = 0x7f050005;
        public static final int ic_launcher_foreground = 0x7f050006;
        public static final int ic_launcher_graphite = 0x7f050007;
        public static final int ic_launcher_indigo = 0x7f050008;
        public static final int ic_launcher_lime = 0x7f050009;
        public static final int ic_launcher_mint = 0x7f05000a;
        public static final int ic_launcher_monochrome = 0x7f05000b;
        public static final int ic_launcher_plum = 0x7f05000c;
        public static final int ic_launcher_ribs_fg = 0x7f05000d;
        public static final int ic_launcher_rose = 0x7f05000e;
        public static final int ic_launcher_ruby = 0x7f05000f;
        public static final int ic_launcher_sakura = 0x7f050010;
        public static final int ic_launcher_teal = 0x7f050011;
        public static final int ic_launcher_violet = 0x7f050012;
    }

    public static final class layout {
        public static final int widget_price_watch = 0x7f040000;
    }

    public static final class id {

        public static final int widget_brand = 0x7f030000;
        public static final int widget_empty = 0x7f030001;
        public static final int widget_item1_meta = 0x7f030002;
        public static final int widget_item1_title = 0x7f030003;
        public static final int widget_item2_meta = 0x7f030004;
        public static final int widget_item2_title = 0x7f030005;
        public static final int widget_item3_meta = 0x7f030006;
        public static final int widget_item3_title = 0x7f030007;
        public static final int widget_root = 0x7f030008;
        public static final int widget_row_1 = 0x7f030009;
        public static final int widget_row_2 = 0x7f03000a;
        public static final int widget_row_3 = 0x7f03000b;
        public static final int widget_title = 0x7f03000c;
    }

    public static final class drawable {
        public static final int easter_secret = 0x7f020000;
        public static final int ic_app_ribs = 0x7f020001;
        public static final int ic_nav_back = 0x7f020002;
        public static final int ic_nav_bell = 0x7f020003;
        public static final int ic_nav_chat = 0x7f020004;
        public static final int ic_nav_crown = 0x7f020005;
        public static final int ic_nav_exit = 0x7f020006;
        public static final int ic_nav_home = 0x7f020007;
        public static final int ic_nav_refresh = 0x7f020008;
        public static final int ic_nav_search = 0x7f020009;
        public static final int ic_nav_settings = 0x7f02000a;
        public static final int ic_nav_tarifs = 0x7f02000b;
        public static final int ic_xrof_ai = 0x7f02000c;
        public static final int ic_xrof_appearance = 0x7f02000d;
        public static final int ic_xrof_attach = 0x7f02000e;
        public static final int ic_xrof_back = 0x7f02000f;
        public static final int ic_xrof_browser = 0x7f020010;
        public static final int ic_xrof_bug = 0x7f020011;
        public static final int ic_xrof_camera = 0x7f020012;
        public static final int ic_xrof_duplicates = 0x7f020013;
        public static final int ic_xrof_edit_doc = 0x7f020014;
        public static final int ic_xrof_folder_ok = 0x7f020015;
        public static final int ic_xrof_guide = 0x7f020016;
        public static final int ic_xrof_info = 0x7f020017;
        public static final int ic_xrof_key = 0x7f020018;
        public static final int ic_xrof_lock = 0x7f020019;
        public static final int ic_xrof_logout = 0x7f02001a;
        public static final int ic_xrof_mail_ok = 0x7f02001b;
        public static final int ic_xrof_mail_send = 0x7f02001c;
        public static final int ic_xrof_phone = 0x7f02001d;
        public static final int ic_xrof_photo = 0x7f02001e;
        public static final int ic_xrof_policy = 0x7f02001f;
        public static final int ic_xrof_qr = 0x7f020020;
        public static final int ic_xrof_settings = 0x7f020021;
        public static final int ic_xrof_shield = 0x7f020022;
        public static final int ic_xrof_support = 0x7f020023;
        public static final int ic_xrof_telegram = 0x7f020024;
        public static final int ic_xrof_terms = 0x7f020025;
        public static final int ic_xrof_ticket = 0x7f020026;
        public static final int ic_xrof_verified = 0x7f020027;
        public static final int ic_xrof_warn = 0x7f020028;
        public static final int ic_xrof_xray = 0x7f020029;
        public static final int logo_ozon = 0x7f02002a;
        public static final int logo_wb = 0x7f02002b;
    }

    public static final class color {
        public static final int ic_bg_amber = 0x7f010000;
        public static final int ic_bg_cobalt = 0x7f010001;
        public static final int ic_bg_coral = 0x7f010002;
        public static final int ic_bg_cyan = 0x7f010003;
        public static final int ic_bg_emerald = 0x7f010004;
        public static final int ic_bg_graphite = 0x7f010005;
        public static final int ic_bg_indigo = 0x7f010006;
        public static final int ic_bg_lime = 0x7f010007;
        public static final int ic_bg_mint = 0x7f010008;
        public static final int ic_bg_monochrome = 0x7f010009;
        public static final int ic_bg_plum = 0x7f01000a;
        public static final int ic_bg_rose = 0x7f01000b;
        public static final int ic_bg_ruby = 0x7f01000c;
        public static final int ic_bg_sakura = 0x7f01000d;
        public static final int ic_bg_teal = 0x7f01000e;
        public static final int ic_bg_violet = 0x7f01000f;
        public static final int ic_launcher_background = 0x7f010010;
    }
}
