package com.calrolia.crowwing;

public final class R {
    private R() {}

    public static final class color {
        public static int crowwing_launcher_background = 2131034164;
        private color() {}
    }

    public static final class drawable {
        public static int crowwing_calm_crow = 2131165290;
        public static int crowwing_red_hero = 2131165291;
        public static int crowwing_red_launcher = 2131165292;
        public static int ic_back = 2131165295;
        public static int ic_bookmark = 2131165296;
        public static int ic_close = 2131165297;
        public static int ic_forward = 2131165298;
        public static int ic_go = 2131165299;
        public static int ic_home = 2131165300;
        public static int ic_menu = 2131165301;
        public static int ic_news = 2131165302;
        public static int ic_reload = 2131165303;
        public static int ic_search = 2131165304;
        public static int ic_shield = 2131165305;
        public static int ic_voice = 2131165306;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class plurals {
        public static int bookmark_imported = 2131558400;
        public static int home_tab_count = 2131558401;
        public static int tab_count = 2131558402;
        private plurals() {}
    }

    public static final class string {
        public static int address_bottom = 2131689499;
        public static int address_hint = 2131689500;
        public static int address_position = 2131689501;
        public static int address_top = 2131689502;
        public static int ai_mode = 2131689503;
        public static int all_tabs = 2131689504;
        public static int app_name = 2131689506;
        public static int appearance = 2131689507;
        public static int appearance_classic = 2131689508;
        public static int appearance_dark = 2131689509;
        public static int appearance_light = 2131689510;
        public static int appearance_system = 2131689511;
        public static int back = 2131689512;
        public static int blocking_pause = 2131689513;
        public static int blocking_resume = 2131689514;
        public static int bookmark = 2131689515;
        public static int bookmark_export = 2131689516;
        public static int bookmark_exported = 2131689517;
        public static int bookmark_file_failed = 2131689518;
        public static int bookmark_import = 2131689519;
        public static int bookmark_limit = 2131689520;
        public static int bookmark_manage = 2131689521;
        public static int bookmark_no_imports = 2131689522;
        public static int bookmark_remove = 2131689523;
        public static int bookmark_saved = 2131689524;
        public static int bookmark_transfer = 2131689525;
        public static int bookmarks = 2131689526;
        public static int clear_history = 2131689527;
        public static int close_named_tab = 2131689528;
        public static int close_tab = 2131689529;
        public static int confirm_clear_history = 2131689548;
        public static int connection_failed = 2131689549;
        public static int crowsearch_description = 2131689550;
        public static int crowsearch_hint = 2131689551;
        public static int crowsearch_name = 2131689552;
        public static int done = 2131689553;
        public static int download = 2131689554;
        public static int download_details = 2131689555;
        public static int download_failed = 2131689556;
        public static int download_started = 2131689557;
        public static int download_title = 2131689558;
        public static int downloads = 2131689559;
        public static int favorite_add = 2131689560;
        public static int favorite_limit = 2131689561;
        public static int favorite_move_earlier = 2131689562;
        public static int favorite_move_later = 2131689563;
        public static int favorite_pin = 2131689564;
        public static int favorite_save = 2131689565;
        public static int favorite_title = 2131689566;
        public static int favorite_unpin = 2131689567;
        public static int favorite_url = 2131689568;
        public static int find_in_page = 2131689569;
        public static int find_match_count = 2131689570;
        public static int find_next = 2131689571;
        public static int find_no_matches = 2131689572;
        public static int find_previous = 2131689573;
        public static int forward = 2131689574;
        public static int history = 2131689575;
        public static int history_unavailable = 2131689576;
        public static int home = 2131689577;
        public static int http_connection = 2131689578;
        public static int image_search = 2131689579;
        public static int invalid_address = 2131689580;
        public static int menu = 2131689581;
        public static int menu_short = 2131689582;
        public static int new_tab = 2131689583;
        public static int news = 2131689584;
        public static int news_description = 2131689585;
        public static int no_bookmarks = 2131689586;
        public static int no_history = 2131689587;
        public static int no_history_matches = 2131689588;
        public static int no_matching_tabs = 2131689589;
        public static int open_address = 2131689590;
        public static int open_link = 2131689591;
        public static int open_page_first = 2131689592;
        public static int open_shield_page = 2131689593;
        public static int page_failed = 2131689594;
        public static int page_tools = 2131689595;
        public static int private_clear_failed = 2131689596;
        public static int private_clearing = 2131689597;
        public static int private_end = 2131689598;
        public static int private_preparing = 2131689599;
        public static int private_ready = 2131689600;
        public static int private_session = 2131689601;
        public static int private_unavailable = 2131689602;
        public static int recently_closed = 2131689603;
        public static int reload = 2131689604;
        public static int save_tab_group = 2131689605;
        public static int search_history = 2131689606;
        public static int search_provider_unavailable = 2131689608;
        public static int search_tabs = 2131689609;
        public static int shield = 2131689610;
        public static int shield_check = 2131689611;
        public static int shield_description = 2131689612;
        public static int shield_input = 2131689613;
        public static int shield_required = 2131689614;
        public static int tab_group = 2131689616;
        public static int tab_group_hint = 2131689617;
        public static int tab_limit = 2131689618;
        public static int tabs = 2131689619;
        public static int translate_page = 2131689620;
        public static int translation_credit = 2131689621;
        public static int translation_done = 2131689622;
        public static int translation_empty = 2131689623;
        public static int translation_failed = 2131689624;
        public static int translation_model_failed = 2131689625;
        public static int translation_original = 2131689626;
        public static int translation_original_short = 2131689627;
        public static int translation_partial = 2131689628;
        public static int translation_preparing = 2131689629;
        public static int translation_progress = 2131689630;
        public static int translation_to_english = 2131689631;
        public static int translation_to_spanish = 2131689632;
        public static int voice_search = 2131689633;
        public static int voice_unavailable = 2131689634;
        public static int webkit_unavailable = 2131689635;
        private string() {}
    }

    public static final class style {
        public static int CrowWing = 2131755169;
        public static int CrowWingDefault = 2131755170;
        public static int CrowWingLight = 2131755171;
        public static int CrowWingNight = 2131755172;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        private xml() {}
    }
}
