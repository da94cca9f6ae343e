package com.zendavex.br;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent_purple = 2131099675;
        public static int black = 2131099682;
        public static int btn_purple = 2131099689;
        public static int card_bg = 2131099694;
        public static int channel_selected = 2131099699;
        public static int epg_info_bg = 2131099742;
        public static int field_bg = 2131099752;
        public static int focus_stroke = 2131099753;
        public static int green_accent = 2131099756;
        public static int header_divider = 2131099757;
        public static int header_purple = 2131099758;
        public static int overlay_dark = 2131100418;
        public static int panel_channels = 2131100419;
        public static int panel_preview = 2131100420;
        public static int panel_sidebar = 2131100421;
        public static int purple_accent = 2131100430;
        public static int purple_dark = 2131100431;
        public static int row_focus = 2131100434;
        public static int row_selected = 2131100435;
        public static int text_muted = 2131100446;
        public static int text_primary = 2131100447;
        public static int text_secondary = 2131100448;
        public static int transparent = 2131100449;
        public static int white = 2131100451;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_button = 2131230841;
        public static int bg_dialog_btn = 2131230842;
        public static int bg_dialog_exit = 2131230843;
        public static int bg_field = 2131230844;
        public static int bg_header_bar = 2131230845;
        public static int bg_header_btn = 2131230846;
        public static int bg_list_item = 2131230847;
        public static int bg_login_card = 2131230848;
        public static int bg_scroll_tv_item = 2131230849;
        public static int bg_side_menu_field = 2131230850;
        public static int bg_side_menu_panel = 2131230851;
        public static int bg_side_menu_rail = 2131230852;
        public static int bg_splash = 2131230853;
        public static int ic_buffer_dots = 2131230949;
        public static int ic_channel_placeholder = 2131230956;
        public static int ic_football = 2131230959;
        public static int ic_history = 2131230960;
        public static int ic_launcher_foreground = 2131230962;
        public static int ic_menu = 2131230966;
        public static int ic_menu_account = 2131230967;
        public static int ic_menu_cache = 2131230968;
        public static int ic_menu_exit = 2131230969;
        public static int ic_menu_favorite = 2131230970;
        public static int ic_menu_info = 2131230971;
        public static int ic_menu_lock = 2131230972;
        public static int ic_menu_logout = 2131230973;
        public static int ic_menu_message = 2131230974;
        public static int ic_menu_pip = 2131230975;
        public static int ic_menu_search = 2131230976;
        public static int ic_menu_support = 2131230977;
        public static int ic_tv = 2131230983;
        public static int tv_banner = 2131231060;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAccount = 2131361891;
        public static int btnCanais = 2131361892;
        public static int btnFutebol = 2131361893;
        public static int btnMenu = 2131361894;
        public static int btnPinCancel = 2131361895;
        public static int btnPinOk = 2131361896;
        public static int btnReload = 2131361897;
        public static int btnSearchBackspace = 2131361898;
        public static int btnSearchClear = 2131361899;
        public static int btnSearchSpace = 2131361900;
        public static int btnSidePanelAction = 2131361901;
        public static int btn_refresh = 2131362445;
        public static int bufferSpinner = 2131361902;
        public static int bufferSpinnerCorner = 2131361903;
        public static int buttonLogin = 2131361904;
        public static int buttonNo = 2131361905;
        public static int buttonYes = 2131361907;
        public static int categoriesPanel = 2131361913;
        public static int categoryList = 2131361914;
        public static int channelContainer = 2131361923;
        public static int channelList = 2131361924;
        public static int channelsContent = 2131361925;
        public static int channelsPanel = 2131361926;
        public static int editCode = 2131362439;
        public static int editPassword = 2131361987;
        public static int editUsername = 2131361988;
        public static int edtPin = 2131361991;
        public static int epgPanel = 2131361999;
        public static int errorText = 2131362000;
        public static int exitDialogCancel = 2131362463;
        public static int exitDialogConfirm = 2131362462;
        public static int exitDialogMessage = 2131362461;
        public static int exitDialogTitle = 2131362460;
        public static int expiredActivate = 2131362477;
        public static int expiredCode = 2131362476;
        public static int expiredDate = 2131362456;
        public static int expiredError = 2131362478;
        public static int expiredLogout = 2131362459;
        public static int expiredMessage = 2131362457;
        public static int expiredReconnect = 2131362458;
        public static int expiredTitle = 2131362454;
        public static int expiredUser = 2131362455;
        public static int futebolContainer = 2131362075;
        public static int headerBar = 2131362084;
        public static int imgChannelLogo = 2131362098;
        public static int imgHistory = 2131362099;
        public static int imgSideMenuIcon = 2131362100;
        public static int imgSidePanelQr = 2131362101;
        public static int itemText = 2131362110;
        public static int iv_logo = 2131362446;
        public static int jogosRoot = 2131362112;
        public static int jogosWebView = 2131362113;
        public static int loading_container = 2131362447;
        public static int loginProgress = 2131362126;
        public static int logo = 2131362127;
        public static int logoview_team_key = 2131362479;
        public static int mainProgress = 2131362129;
        public static int playerView = 2131362242;
        public static int progress = 2131362247;
        public static int reconnectLoadingMessage = 2131362467;
        public static int reconnectLoadingTitle = 2131362466;
        public static int reconnectOverlayRoot = 2131362464;
        public static int reconnectSpinner = 2131362465;
        public static int rootLayout = 2131362259;
        public static int rootSideMenuItem = 2131362260;
        public static int searchAlphabet = 2131362273;
        public static int searchKeyboardPanel = 2131362274;
        public static int searchOverlay = 2131362275;
        public static int searchResultList = 2131362276;
        public static int sideAppMenu = 2131362296;
        public static int sideMenuList = 2131362297;
        public static int sideMenuPanel = 2131362298;
        public static int sideMenuPanelContent = 2131362299;
        public static int sideMenuRail = 2131362300;
        public static int sideMenuScrim = 2131362301;
        public static int statusText = 2131362330;
        public static int subtitle = 2131362336;
        public static int textViewDialog = 2131362360;
        public static int title = 2131362372;
        public static int tv_dias = 2131362452;
        public static int tv_error = 2131362448;
        public static int tv_mac = 2131362449;
        public static int tv_message = 2131362453;
        public static int tv_status = 2131362450;
        public static int tv_tipo = 2131362451;
        public static int txtCategory = 2131362390;
        public static int txtCategoryTitle = 2131362391;
        public static int txtChannelEpg = 2131362392;
        public static int txtChannelName = 2131362393;
        public static int txtChannelNumber = 2131362394;
        public static int txtEpgChannel = 2131362395;
        public static int txtEpgDesc = 2131362396;
        public static int txtEpgNext = 2131362397;
        public static int txtEpgNextTime = 2131362398;
        public static int txtEpgNow = 2131362399;
        public static int txtEpgNowTime = 2131362400;
        public static int txtPagination = 2131362401;
        public static int txtPinTitle = 2131362402;
        public static int txtSearchQuery = 2131362403;
        public static int txtSearchResultsTitle = 2131362404;
        public static int txtSideMenuTitle = 2131362405;
        public static int txtSideMenuVersion = 2131362406;
        public static int txtSidePanelBody = 2131362407;
        public static int txtSidePanelTitle = 2131362408;
        public static int xplay_side_app_menu = 2131362480;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_activation = 2131558538;
        public static int activity_loading = 2131558428;
        public static int activity_login = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_subscription_expired = 2131558539;
        public static int dialog_exit = 2131558447;
        public static int dialog_exit_app = 2131558540;
        public static int dialog_parental_pin = 2131558448;
        public static int dialog_reconnect_loading = 2131558541;
        public static int fragment_jogos = 2131558459;
        public static int item_category_row = 2131558462;
        public static int item_channel_row = 2131558463;
        public static int item_list_row = 2131558464;
        public static int item_side_menu = 2131558465;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 2131820571;
        public static int about_brand = 2131820572;
        public static int about_version = 2131820573;
        public static int account_device = 2131820574;
        public static int account_expire = 2131820575;
        public static int account_server = 2131820576;
        public static int account_title = 2131820577;
        public static int account_trial = 2131820578;
        public static int account_user = 2131820579;
        public static int activation_blocked = 2131820852;
        public static int activation_check_failed = 2131820847;
        public static int activation_checking = 2131820846;
        public static int activation_days_label = 2131820850;
        public static int activation_expired = 2131820853;
        public static int activation_mac_label = 2131820842;
        public static int activation_message = 2131820844;
        public static int activation_network_error = 2131820855;
        public static int activation_offline_invalid = 2131820854;
        public static int activation_refresh = 2131820845;
        public static int activation_status_inactive = 2131820843;
        public static int activation_status_label = 2131820848;
        public static int activation_title = 2131820841;
        public static int activation_trial_expired = 2131820851;
        public static int activation_type_label = 2131820849;
        public static int app_name = 2131820581;
        public static int btn_login = 2131820589;
        public static int cache_cleared = 2131820590;
        public static int canais = 2131820598;
        public static int cat_all = 2131820599;
        public static int cat_events = 2131820600;
        public static int cat_favorites = 2131820601;
        public static int cat_history = 2131820602;
        public static int cat_open = 2131820603;
        public static int categories = 2131820604;
        public static int channel_not_found = 2131820605;
        public static int channels = 2131820606;
        public static int clear_cache = 2131820610;
        public static int epg_duration = 2131820612;
        public static int epg_empty = 2131820613;
        public static int epg_loading = 2131820614;
        public static int epg_next = 2131820615;
        public static int epg_now = 2131820616;
        public static int epg_title = 2131820617;
        public static int error_dns_servers = 2131820856;
        public static int error_login = 2131820620;
        public static int error_network = 2131820621;
        public static int exit_app = 2131820622;
        public static int exit_app_cancel = 2131820862;
        public static int exit_app_confirm = 2131820861;
        public static int exit_app_message = 2131820860;
        public static int exit_app_title = 2131820859;
        public static int exit_cancel = 2131820623;
        public static int exit_confirm = 2131820624;
        public static int exit_yes = 2131820625;
        public static int favorites = 2131820681;
        public static int futebol = 2131820682;
        public static int hint_pass = 2131820684;
        public static int hint_user = 2131820685;
        public static int interface_size = 2131820835;
        public static int loading = 2131820688;
        public static int login_subtitle = 2131820689;
        public static int login_title = 2131820690;
        public static int logout = 2131820691;
        public static int menu = 2131820730;
        public static int messages = 2131820731;
        public static int messages_empty = 2131820732;
        public static int my_account = 2131820795;
        public static int no = 2131820796;
        public static int no_epg = 2131820797;
        public static int pagination = 2131820798;
        public static int parental_control = 2131820799;
        public static int parental_hint = 2131820800;
        public static int parental_lock = 2131820801;
        public static int parental_locked = 2131820802;
        public static int parental_ok = 2131820803;
        public static int parental_title = 2131820804;
        public static int parental_unlock = 2131820805;
        public static int parental_wrong = 2131820806;
        public static int picture_in_picture = 2131820812;
        public static int pip_need_playback = 2131820813;
        public static int pip_unavailable = 2131820814;
        public static int reconnect_failed = 2131820870;
        public static int reconnect_loading = 2131820871;
        public static int reconnect_ok = 2131820857;
        public static int reconnect_oom = 2131820858;
        public static int reload = 2131820815;
        public static int search = 2131820816;
        public static int search_empty = 2131820817;
        public static int search_hint = 2131820818;
        public static int search_results = 2131820820;
        public static int server_incomplete = 2131820824;
        public static int subscription = 2131820828;
        public static int subscription_expired_activate = 2131820886;
        public static int subscription_expired_code_hint = 2131820885;
        public static int subscription_expired_date = 2131820866;
        public static int subscription_expired_logout = 2131820869;
        public static int subscription_expired_message = 2131820864;
        public static int subscription_expired_reconnect = 2131820868;
        public static int subscription_expired_title = 2131820863;
        public static int subscription_expired_user = 2131820865;
        public static int subscription_still_expired = 2131820867;
        public static int support = 2131820829;
        public static int support_empty = 2131820830;
        public static int support_scan = 2131820831;
        public static int support_title = 2131820832;
        public static int syncing = 2131820833;
        public static int yes = 2131820834;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZendaVex = 2131886745;
        public static int Theme_ZendaVex_Fullscreen = 2131886746;

        private style() {
        }
    }
}
