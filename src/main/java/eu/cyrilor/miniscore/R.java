package eu.cyrilor.miniscore;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2130837506;
        public static int ic_launcher_background = 2130837509;
        public static int purple_200 = 2130837512;
        public static int purple_500 = 2130837513;
        public static int purple_700 = 2130837514;
        public static int teal_200 = 2130837515;
        public static int teal_700 = 2130837516;
        public static int white = 2130837519;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
    public static final class string {
        private string() {}
        public static int add_new_rule_set = 2131296256;
        public static int add_player = 2131296257;
        public static int app_name = 2131296259;
        public static int auto_backup = 2131296260;
        public static int backup = 2131296261;
        public static int cancel = 2131296269;
        public static int cannot_delete = 2131296270;
        public static int cannot_undo = 2131296271;
        public static int choose_backup_folder = 2131296272;
        public static int choose_backup_location = 2131296273;
        public static int close = 2131296274;
        public static int color_picker_title = 2131296277;
        public static int course_name = 2131296278;
        public static int csv_header_full = 2131296279;
        public static int custom_rule = 2131296280;
        public static int default_player_name = 2131296282;
        public static int delete = 2131296284;
        public static int delete_game_q = 2131296285;
        public static int delete_ruleset_q = 2131296286;
        public static int edit = 2131296288;
        public static int edit_game = 2131296289;
        public static int export_csv = 2131296290;
        public static int export_json = 2131296291;
        public static int export_pdf = 2131296292;
        public static int game_name_optional = 2131296293;
        public static int game_not_found = 2131296294;
        public static int games = 2131296295;
        public static int games_title = 2131296296;
        public static int hole = 2131296297;
        public static int import_json = 2131296298;
        public static int location = 2131296301;
        public static int max_strokes_optional = 2131296359;
        public static int menu = 2131296360;
        public static int name = 2131296361;
        public static int new_game_setup = 2131296363;
        public static int next = 2131296364;
        public static int no_games = 2131296365;
        public static int number_of_holes = 2131296367;
        public static int ok = 2131296368;
        public static int players = 2131296369;
        public static int remove = 2131296372;
        public static int restore = 2131296373;
        public static int rule_set = 2131296374;
        public static int rule_set_name = 2131296375;
        public static int rule_sets = 2131296376;
        public static int rule_sets_description = 2131296377;
        public static int ruleset_item_subtitle_holes_max = 2131296378;
        public static int ruleset_none = 2131296379;
        public static int ruleset_used = 2131296380;
        public static int save = 2131296381;
        public static int save_changes = 2131296382;
        public static int save_rule_set = 2131296383;
        public static int select_rule_set = 2131296384;
        public static int settings = 2131296386;
        public static int settings_title = 2131296387;
        public static int share_text = 2131296388;
        public static int start_game = 2131296389;
        public static int tap_plus_to_create = 2131296396;
        public static int total = 2131296400;
        public static int tries = 2131296401;
        public static int value_label = 2131296402;
    }
    public static final class style {
        private style() {}
        public static int Theme_MiniScore = 2131361802;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
    }
}
