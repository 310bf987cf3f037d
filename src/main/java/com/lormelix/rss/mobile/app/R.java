package com.lormelix.rss.mobile.app;

public final class R {

    public static final class attr {
        public static int background_color = 2130968656;

        private attr() {
        }
    }

    public static final class color {
        public static int backgroundColor = 2131099677;
        public static int black = 2131099683;
        public static int btnColor = 2131099690;
        public static int btnTextColor = 2131099691;
        public static int darkBackgroundColor = 2131099709;
        public static int darkTextColor = 2131099710;
        public static int dialogtxtColor = 2131099749;
        public static int gray = 2131099758;
        public static int green = 2131099759;
        public static int ic_launcher_background = 2131099762;
        public static int lightBackgroundColor = 2131099763;
        public static int lightTextColor = 2131099764;
        public static int purple_200 = 2131100296;
        public static int purple_500 = 2131100297;
        public static int purple_700 = 2131100298;
        public static int red = 2131100299;
        public static int teal_200 = 2131100312;
        public static int teal_700 = 2131100313;
        public static int textColor = 2131100314;
        public static int transparent = 2131100317;
        public static int white = 2131100318;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131165328;
        public static int navigation_drawer_width = 2131165869;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int alert_background = 2131230951;
        public static int background = 2131230954;
        public static int background_alert = 2131230955;
        public static int button_border = 2131230964;
        public static int button_neutral_background = 2131230965;
        public static int check_transparent = 2131230966;
        public static int circular_shape = 2131230967;
        public static int lormelix = 2131230992;
        public static int lormelix_logo = 2131230993;
        public static int lormelix_text_on_dark = 2131230994;
        public static int ic_baseline_access_time_24 = 2131231000;
        public static int ic_baseline_account_circle_24 = 2131231001;
        public static int ic_baseline_arrow_back_24 = 2131231002;
        public static int ic_baseline_check_24 = 2131231003;
        public static int ic_baseline_check_circle_outline_24 = 2131231004;
        public static int ic_baseline_clear_24 = 2131231005;
        public static int ic_baseline_delete_24 = 2131231006;
        public static int ic_baseline_edit_24 = 2131231007;
        public static int ic_baseline_language_24 = 2131231008;
        public static int ic_baseline_location_on_24 = 2131231009;
        public static int ic_baseline_lock_24 = 2131231010;
        public static int ic_baseline_login_24 = 2131231011;
        public static int ic_baseline_menu_24 = 2131231012;
        public static int ic_baseline_power_settings_new_24 = 2131231013;
        public static int ic_baseline_qr_code_scanner_24 = 2131231014;
        public static int ic_baseline_remove_red_eye_24 = 2131231015;
        public static int ic_launcher_background = 2131231019;
        public static int ic_launcher_foreground = 2131231020;
        public static int random = 2131231100;
        public static int rounded_corner = 2131231101;
        public static int text_field_style = 2131231103;
        public static int tick = 2131231104;
        public static int transparent_background = 2131231107;
        public static int untick = 2131231108;

        private drawable() {
        }
    }

    public static final class id {
        public static int LormelixIcon = 2131296260;
        public static int FirstFragment = 2131296262;
        public static int QRbtn = 2131296265;
        public static int QRbtnScreen = 2131296266;
        public static int QRbtnimage = 2131296267;
        public static int SecondFragment = 2131296273;
        public static int action_FirstFragment_to_SecondFragment = 2131296311;
        public static int action_SecondFragment_to_FirstFragment = 2131296312;
        public static int app_bar_layout = 2131296342;
        public static int approveBtn = 2131296343;
        public static int backButtonDual = 2131296351;
        public static int backButtonEmail = 2131296352;
        public static int backButtonQr = 2131296353;
        public static int backButtonSms = 2131296354;
        public static int backPassword = 2131296355;
        public static int button_first = 2131296364;
        public static int button_second = 2131296365;
        public static int container = 2131296387;
        public static int declineBtn = 2131296402;
        public static int declineDialog = 2131296403;
        public static int declineDialogMsg = 2131296404;
        public static int declineDialogTitle = 2131296405;
        public static int declineNegativeButton = 2131296406;
        public static int declinePositiveButton = 2131296407;
        public static int deleteDialog = 2131296410;
        public static int deleteDialogMsg = 2131296411;
        public static int deleteDialogTitle = 2131296412;
        public static int deleteNegativeButton = 2131296413;
        public static int deletePositiveButton = 2131296414;
        public static int des = 2131296417;
        public static int dialogEditText = 2131296423;
        public static int dontReceiveText = 2131296431;
        public static int dontReceiveTextDual = 2131296432;
        public static int dontReceiveTextQr = 2131296433;
        public static int dontReceiveTextSms = 2131296434;
        public static int dualotpscreen = 2131296442;
        public static int eOtpBox1 = 2131296443;
        public static int eOtpBox2 = 2131296444;
        public static int eOtpBox3 = 2131296445;
        public static int eOtpBox4 = 2131296446;
        public static int eOtpBox5 = 2131296447;
        public static int eOtpBox6 = 2131296448;
        public static int emailOTP = 2131296454;
        public static int emailOtpBox1 = 2131296455;
        public static int emailOtpBox2 = 2131296456;
        public static int emailOtpBox3 = 2131296457;
        public static int emailOtpBox4 = 2131296458;
        public static int emailOtpBox5 = 2131296459;
        public static int emailOtpBox6 = 2131296460;
        public static int emailOtpSC = 2131296461;
        public static int emailbtn = 2131296462;
        public static int emailotpScreen = 2131296463;
        public static int emailsmsbtn = 2131296464;
        public static int englishLang = 2131296469;
        public static int englishTick = 2131296470;
        public static int eyeImageView = 2131296476;
        public static int eyeicon = 2131296477;
        public static int id = 2131296514;
        public static int imageView = 2131296519;
        public static int imageView2 = 2131296520;
        public static int imageView3 = 2131296521;
        public static int imageView7 = 2131296522;
        public static int keepLoginCheckBox = 2131296531;
        public static int language = 2131296533;
        public static int linearResend = 2131296541;
        public static int loginToPass = 2131296545;
        public static int loginscreenId = 2131296546;
        public static int logo = 2131296547;
        public static int logoutDialog = 2131296548;
        public static int logoutDialogMsg = 2131296549;
        public static int logoutDialogTitle = 2131296550;
        public static int logoutNegativeButton = 2131296551;
        public static int logoutPositiveButton = 2131296552;
        public static int nav_delete = 2131296615;
        public static int nav_graph = 2131296616;
        public static int nav_logout = 2131296618;
        public static int navigationView = 2131296619;
        public static int nopendingrequest = 2131296630;
        public static int otpBox1 = 2131296637;
        public static int otpBox2 = 2131296638;
        public static int otpBox3 = 2131296639;
        public static int otpBox4 = 2131296640;
        public static int otpBox5 = 2131296641;
        public static int otpBox6 = 2131296642;
        public static int otpBoxContainer = 2131296643;
        public static int pass_to_pend = 2131296652;
        public static int passwordId = 2131296653;
        public static int passwordfield = 2131296655;
        public static int pendingList = 2131296659;
        public static int pendingRequestScreenId = 2131296660;
        public static int phoneNoOTP = 2131296662;
        public static int popupLayout = 2131296664;
        public static int power = 2131296667;
        public static int processRequestId = 2131296669;
        public static int progressBarProcess = 2131296670;
        public static int qrscan = 2131296673;
        public static int qrtextt = 2131296674;
        public static int resendText = 2131296678;
        public static int resendTextDual = 2131296679;
        public static int resendTextQr = 2131296680;
        public static int resendTextSms = 2131296681;
        public static int scantxt = 2131296694;
        public static int service_url = 2131296728;
        public static int showpasswordbox = 2131296733;
        public static int signerEmail = 2131296734;
        public static int signerName = 2131296735;
        public static int smsOtpBox1 = 2131296741;
        public static int smsOtpBox2 = 2131296742;
        public static int smsOtpBox3 = 2131296743;
        public static int smsOtpBox4 = 2131296744;
        public static int smsOtpBox5 = 2131296745;
        public static int smsOtpBox6 = 2131296746;
        public static int smsOtpBoxContainer = 2131296747;
        public static int smsOtpSC = 2131296748;
        public static int smsbtn = 2131296749;
        public static int smsotpScreen = 2131296750;
        public static int swipeRefreshLayout = 2131296777;
        public static int text111 = 2131296793;
        public static int textView = 2131296800;
        public static int textView1 = 2131296801;
        public static int textView2 = 2131296802;
        public static int textView3 = 2131296803;
        public static int textView4 = 2131296804;
        public static int textView5 = 2131296805;
        public static int textView7 = 2131296806;
        public static int textView9 = 2131296807;
        public static int textViewEnglish = 2131296808;
        public static int textViewTurkish = 2131296809;
        public static int textview_first = 2131296819;
        public static int textview_second = 2131296820;
        public static int tick = 2131296821;
        public static int toolbar = 2131296827;
        public static int turkishLang = 2131296839;
        public static int turkishTick = 2131296840;
        public static int username = 2131296846;
        public static int usernametxt = 2131296847;
        public static int usernametxt2 = 2131296848;
        public static int usernametxt3 = 2131296849;
        public static int usernametxt5 = 2131296850;
        public static int versionTextView = 2131296851;
        public static int versionTxt = 2131296852;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_email_otp = 2131492892;
        public static int activity_email_sms_otp = 2131492893;
        public static int activity_loading_progress = 2131492894;
        public static int activity_login_screen = 2131492895;
        public static int activity_main = 2131492896;
        public static int activity_password = 2131492897;
        public static int activity_pending_requests = 2131492898;
        public static int activity_process_request = 2131492899;
        public static int activity_qr_auth = 2131492900;
        public static int activity_qrcode_capture = 2131492901;
        public static int activity_sms_otp = 2131492902;
        public static int activity_splash_screen = 2131492903;
        public static int approvedialog = 2131492904;
        public static int bad_health_dialog = 2131492905;
        public static int bottom_menu = 2131492906;
        public static int check_internet = 2131492907;
        public static int decline_alert = 2131492909;
        public static int delete_alert = 2131492910;
        public static int deletedialog = 2131492911;
        public static int eyeicon = 2131492928;
        public static int fragment_first = 2131492930;
        public static int fragment_second = 2131492931;
        public static int language_selection_popup = 2131492932;
        public static int list_item = 2131492933;
        public static int loading_progress = 2131492934;
        public static int logout_alert = 2131492935;
        public static int nav_header = 2131492987;
        public static int overlay_layout = 2131493003;
        public static int request_expired = 2131493004;
        public static int rooted_device = 2131493005;
        public static int sessionexpire = 2131493009;
        public static int strong_box_absent = 2131493010;
        public static int toolbar = 2131493012;
        public static int update_url_dialog = 2131493013;

        private layout() {
        }
    }

    public static final class menu {
        public static int navigation_menu = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131755008;

        private navigation() {
        }
    }

    public static final class string {
        public static int Location_user = 2131951616;
        public static int Request_user = 2131951617;
        public static int Time_user = 2131951618;
        public static int already_processed = 2131951647;
        public static int app_name = 2131951649;
        public static int approve = 2131951652;
        public static int approverequest = 2131951653;
        public static int attempts_exceeded = 2131951654;
        public static int authorization_error = 2131951655;
        public static int back = 2131951656;
        public static int badhealth = 2131951657;
        public static int biometric_blocked = 2131951658;
        public static int biometric_not_available = 2131951659;
        public static int biometric_require_approval = 2131951660;
        public static int biometric_require_login = 2131951661;
        public static int biometric_required = 2131951662;
        public static int cancel = 2131951669;
        public static int cancel_authorization = 2131951670;
        public static int cancel_request_warning = 2131951671;
        public static int check_internet_connection = 2131951675;
        public static int checkinternet = 2131951676;
        public static int code_resent = 2131951678;
        public static int confirm_delete_device = 2131951697;
        public static int confirm_logout = 2131951699;
        public static int confirmation = 2131951700;
        public static int conti = 2131951701;
        public static int decline = 2131951702;
        public static int default_web_client_id = 2131951704;
        public static int delete = 2131951706;
        public static int deleteMyDevice = 2131951707;
        public static int delete_device = 2131951708;
        public static int deleterequest = 2131951709;
        public static int dont_recieve_code = 2131951710;
        public static int emailotp = 2131951711;
        public static int empty_or_invalid_otp = 2131951712;
        public static int enroll_biometric_first = 2131951713;
        public static int enrollbiometric = 2131951714;
        public static int enterpassword = 2131951715;
        public static int enterusername = 2131951716;
        public static int enteryourpassword = 2131951717;
        public static int error_credentials = 2131951719;
        public static int error_not_authenticated = 2131951721;
        public static int first_fragment_label = 2131951733;
        public static int gcm_defaultSenderId = 2131951734;
        public static int google_api_key = 2131951736;
        public static int google_app_id = 2131951737;
        public static int google_crash_reporting_api_key = 2131951738;
        public static int google_storage_bucket = 2131951739;
        public static int hello_first_fragment = 2131951740;
        public static int hello_second_fragment = 2131951741;
        public static int keeplogin = 2131951745;
        public static int keysgenerationfailed = 2131951746;
        public static int language = 2131951747;
        public static int loading = 2131951757;
        public static int login = 2131951758;
        public static int login_small = 2131951759;
        public static int logintext = 2131951760;
        public static int logout = 2131951761;
        public static int nav_close = 2131951859;
        public static int nav_open = 2131951860;
        public static int next = 2131951861;
        public static int no = 2131951862;
        public static int nointernet = 2131951863;
        public static int nopending = 2131951864;
        public static int not_approved = 2131951865;
        public static int not_delete_request = 2131951866;
        public static int not_deleted_device = 2131951867;
        public static int not_register_device = 2131951868;
        public static int otpverification = 2131951869;
        public static int password = 2131951870;
        public static int pendingrequests = 2131951876;
        public static int pin_prompt_error = 2131951877;
        public static int please_wait = 2131951878;
        public static int press_back_to_exit = 2131951879;
        public static int previous = 2131951880;
        public static int project_id = 2131951881;
        public static int qr_code_expired = 2131951882;
        public static int qrtext = 2131951883;
        public static int qrtextcontent = 2131951884;
        public static int qrverification = 2131951885;
        public static int requestexpired = 2131951886;
        public static int resend = 2131951887;
        public static int resendotp = 2131951888;
        public static int result_not_found = 2131951889;
        public static int rooted = 2131951890;
        public static int second_fragment_label = 2131951895;
        public static int sentemailotp = 2131951896;
        public static int sentotp = 2131951897;
        public static int serviceUrl = 2131951898;
        public static int service_not_available = 2131951899;
        public static int sessionexpire = 2131951900;
        public static int set_pin_or_password = 2131951901;
        public static int showpassword = 2131951902;
        public static int smsotp = 2131951905;
        public static int strongboxabsent = 2131951907;
        public static int title_activity_pending_requests = 2131951908;
        public static int try_again = 2131951909;
        public static int try_again_biometric = 2131951910;
        public static int unregister_device = 2131951911;
        public static int user_inactive_or_blocked = 2131951912;
        public static int username = 2131951913;
        public static int version = 2131951914;
        public static int wrong_password = 2131951915;
        public static int wrong_qr_code = 2131951916;
        public static int yes = 2131951917;

        private string() {
        }
    }

    public static final class style {
        public static int AlertDialogButtonStyle = 2132017154;
        public static int AlertDialogTheme = 2132017155;
        public static int AppTheme_Dark = 2132017163;
        public static int AppTheme_Light = 2132017164;
        public static int NavigationDrawerStyle = 2132017461;
        public static int Theme_LormeLixAuth = 2132017699;
        public static int Theme_LormeLixAuth_AppBarOverlay = 2132017700;
        public static int Theme_LormeLixAuth_MyToolbarStyle = 2132017701;
        public static int Theme_LormeLixAuth_NoActionBar = 2132017702;
        public static int Theme_LormeLixAuth_PopupOverlay = 2132017703;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;

        private xml() {
        }
    }

    private R() {
    }
}
