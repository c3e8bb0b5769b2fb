package sk.obnevel.vr.game.periscope;

public final class R {
    private R() {}

    public static final class anim {
        public static int fadein = 0x7f010018;
        public static int fadeout = 0x7f010019;

        private anim() {}
    }
    public static final class drawable {
        public static int obnevel_btn2 = 0x7f070051;
        public static int back_button = 0x7f070052;
        public static int background_ic = 0x7f070053;
        public static int bw_ic = 0x7f07005c;
        public static int circle_normal = 0x7f07005d;
        public static int circle_selected = 0x7f07005e;
        public static int circlebuttonbcg = 0x7f07005f;
        public static int foreground_ic = 0x7f070073;
        public static int lock = 0x7f07007f;
        public static int logo = 0x7f070080;
        public static int medaila_torpedo = 0x7f070081;
        public static int menu_scr_bcg = 0x7f070082;
        public static int pause_button2 = 0x7f070090;
        public static int play_button = 0x7f070091;
        public static int play_button2 = 0x7f070092;
        public static int ponorka_pozadie = 0x7f070093;
        public static int scr_scenario01 = 0x7f070094;
        public static int scr_scenario02 = 0x7f070095;
        public static int scr_scenario03 = 0x7f070096;
        public static int scr_scenario04 = 0x7f070097;
        public static int scr_scenario05 = 0x7f070098;
        public static int scr_scenario06 = 0x7f070099;
        public static int scr_scenario07 = 0x7f07009a;
        public static int scr_scenario08 = 0x7f07009b;
        public static int scr_scenario09 = 0x7f07009c;
        public static int scr_scenario10 = 0x7f07009d;
        public static int setup_button = 0x7f07009e;
        public static int setupbutton = 0x7f07009f;
        public static int setupbutton_normal = 0x7f0700a0;
        public static int setupbutton_selected = 0x7f0700a1;

        private drawable() {}
    }
    public static final class id {
        public static int obnevelButton = 0x7f08003f;
        public static int backButton = 0x7f080042;
        public static int backButton2 = 0x7f080043;
        public static int creditsTextView = 0x7f080054;
        public static int exitButton = 0x7f08005f;
        public static int graphicsButton = 0x7f080064;
        public static int imageView = 0x7f08006e;
        public static int motionButton = 0x7f080079;
        public static int optionsScreenImage = 0x7f080083;
        public static int playButton = 0x7f080085;
        public static int r_layout = 0x7f080088;
        public static int rumbleButton = 0x7f08008d;
        public static int scrollView = 0x7f080091;
        public static int setupButton = 0x7f08009d;
        public static int setupTextImage = 0x7f08009e;
        public static int table = 0x7f0800ad;

        private id() {}
    }
    public static final class layout {
        public static int menu = 0x7f0b0022;
        public static int options_menu = 0x7f0b0029;
        public static int scenatio_select_menu = 0x7f0b002a;
        public static int splashscreen = 0x7f0b002e;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }
    public static final class string {
        public static int app_id = 0x7f0e001e;
        public static int app_name = 0x7f0e001f;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0027;
        public static int completed = 0x7f0e003a;
        public static int credits = 0x7f0e003c;
        public static int default_web_client_id = 0x7f0e003d;
        public static int failed = 0x7f0e003e;
        public static int gcm_defaultSenderId = 0x7f0e0042;
        public static int google_api_key = 0x7f0e0043;
        public static int google_app_id = 0x7f0e0044;
        public static int google_crash_reporting_api_key = 0x7f0e0045;
        public static int google_storage_bucket = 0x7f0e0046;
        public static int hint_scenario10a = 0x7f0e0047;
        public static int hint_scenario10b = 0x7f0e0048;
        public static int hint_scenario1a = 0x7f0e0049;
        public static int hint_scenario1b = 0x7f0e004a;
        public static int hint_scenario2a = 0x7f0e004b;
        public static int hint_scenario2b = 0x7f0e004c;
        public static int hint_scenario3a = 0x7f0e004d;
        public static int hint_scenario3b = 0x7f0e004e;
        public static int hint_scenario4a = 0x7f0e004f;
        public static int hint_scenario4b = 0x7f0e0050;
        public static int hint_scenario5a = 0x7f0e0051;
        public static int hint_scenario5b = 0x7f0e0052;
        public static int hint_scenario6a = 0x7f0e0053;
        public static int hint_scenario6b = 0x7f0e0054;
        public static int hint_scenario7a = 0x7f0e0055;
        public static int hint_scenario7b = 0x7f0e0056;
        public static int hint_scenario8a = 0x7f0e0057;
        public static int hint_scenario8b = 0x7f0e0058;
        public static int hint_scenario9a = 0x7f0e0059;
        public static int hint_scenario9b = 0x7f0e005a;
        public static int leaderboard_id = 0x7f0e005b;
        public static int loading = 0x7f0e005c;
        public static int message01 = 0x7f0e005d;
        public static int message02 = 0x7f0e005e;
        public static int message03 = 0x7f0e005f;
        public static int message04 = 0x7f0e0060;
        public static int no = 0x7f0e0064;
        public static int options01 = 0x7f0e006f;
        public static int options02 = 0x7f0e0070;
        public static int options03 = 0x7f0e0071;
        public static int options04 = 0x7f0e0072;
        public static int options05 = 0x7f0e0073;
        public static int options06 = 0x7f0e0074;
        public static int options07 = 0x7f0e0075;
        public static int pause = 0x7f0e0076;
        public static int project_id = 0x7f0e0078;
        public static int quit = 0x7f0e0079;
        public static int quit_dialog = 0x7f0e007a;
        public static int scenario = 0x7f0e0082;
        public static int subtit02a = 0x7f0e0085;
        public static int subtit02b = 0x7f0e0086;
        public static int subtit03 = 0x7f0e0087;
        public static int subtit04a = 0x7f0e0088;
        public static int subtit04b = 0x7f0e0089;
        public static int subtit04c = 0x7f0e008a;
        public static int tap = 0x7f0e008b;
        public static int yes = 0x7f0e008d;

        private string() {}
    }
    public static final class xml {
        public static int network_security_config = 0x7f110002;

        private xml() {}
    }
}
