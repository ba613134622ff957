package com.zenravio.weapongirl;

/**
 * public使得其他包的R也能访问到这里面的常量
 */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int black = 2130968606;

        public static final int purple_200 = 2130968696;

        public static final int purple_500 = 2130968697;

        public static final int purple_700 = 2130968698;

        public static final int teal_200 = 2130968724;

        public static final int teal_700 = 2130968725;

        public static final int white = 2130968734;

    }

    public static final class drawable {
        private drawable() {
        }

        public static final int clr_normal = 2131099767;

        public static final int clr_pressed = 2131099768;

        public static final int ic_launcher = 2131099786;

        public static final int ic_launcher_background = 2131099787;

        public static final int ic_launcher_foreground = 2131099788;

        public static final int splash_logo_l = 2131099864;
    }

    public static final class id {
        private id() {
        }

        public static final int iv_splash = 2131165481;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 2131296284;

        public static final int splash_layout_land = 2131296351;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 2131361801;
    }

    public static final class string {
        private string() {
        }

        public static final int DIR_data = 2131427328;

        public static final int FILE_data_acc = 2131427329;

        public static final int QQ_Appid = 2131427330;

        public static final int QQ_Type = 2131427331;

        public static final int URL_CA = 2131427332;

        public static final int URL_Pay = 2131427333;

        public static final int URL_PayToken = 2131427334;

        public static final int URL_Pay_wxh5 = 2131427335;

        public static final int URL_Pay_wxh5_Referer = 2131427336;

        public static final int URL_Realname = 2131427337;

        public static final int URL_Realname_gameId = 2131427338;

        public static final int URL_emailResetPwd = 2131427339;

        public static final int URL_getEmailCode = 2131427340;

        public static final int URL_getPhoneCode_register = 2131427341;

        public static final int URL_getPhoneCode_resetpwd = 2131427342;

        public static final int URL_listenCrash = 2131427343;

        public static final int URL_log_active = 2131427344;

        public static final int URL_log_common = 2131427345;

        public static final int URL_log_create_role = 2131427346;

        public static final int URL_log_levelup = 2131427347;

        public static final int URL_log_login = 2131427348;

        public static final int URL_log_recharge = 2131427349;

        public static final int URL_log_reglogin = 2131427350;

        public static final int URL_phoneResetPwd = 2131427351;

        public static final int URL_phone_register = 2131427352;

        public static final int URL_userCenter = 2131427353;

        public static final int URL_web_realName = 2131427354;

        public static final int WB_AppKey = 2131427355;

        public static final int WX_APP_ID = 2131427356;

        public static final int agent = 2131427396;

        public static final int apiKey = 2131427397;

        public static final int app_info_card = 2131427398;

        public static final int app_info_exit = 2131427399;

        public static final int app_info_n = 2131427400;

        public static final int app_info_y = 2131427401;

        public static final int app_name = 2131427402;

        public static final int app_name_cn = 2131427403;

        public static final int app_name_en = 2131427404;

        public static final int autologin_loading = 2131427405;

        public static final int bottom_hint = 2131427406;

        public static final int button_ok = 2131427407;

        public static final int cancel = 2131427408;

        public static final int channel = 2131427409;

        public static final int cpId = 2131427410;

        public static final int create = 2131427411;

        public static final int gameId = 2131427414;

        public static final int globalvar = 2131427415;

        public static final int msg_camera_framework_bug = 2131427416;

        public static final int package_app = 2131427417;

        public static final int package_name = 2131427418;

        public static final int panda0_net_errorX = 2131427419;

        public static final int panda0_web_loading = 2131427420;

        public static final int pay_bg_alpha = 2131427421;

        public static final int placeHolder = 2131427422;

        public static final int scan_failed = 2131427424;

        public static final int sdk_name = 2131427465;
// 滑动条
        public static final int seekbar_add = 2131427507;
        public static final int seekbar_minus = 2131427508;

        public static final int top_hint = 2131427510;
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_Dialog2 = 2131493135;

        public static final int Theme_Weapongirl = 2131493136;

        public static final int panda0_web_dialog = 2131493225;
    }

    public static final class xml {
        private xml() {
        }

        public static final int backup_rules = 2131623936;

        public static final int data_extraction_rules = 2131623937;

        public static final int network_security_config = 2131623938;
    }

}
