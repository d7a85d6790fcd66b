package chat.obrolan.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int bg = 2130837506;
        public static int brand = 2130837507;
        public static int brand_dark = 2130837508;
        public static int card = 2130837511;
        public static int icon_bg = 2130837523;
        public static int muted = 2130837524;
        public static int ok = 2130837527;
        public static int text = 2130837528;
        public static int warn = 2130837529;
    }
    public static final class drawable {
        private drawable() {}
        public static int card_bg = 2130968576;
        public static int ic_notif = 2130968604;
        public static int ic_switch = 2130968605;
        public static int preview_bg = 2130968619;
    }
    public static final class id {
        private id() {}
        public static int boxLockOpts = 2131034155;
        public static int btnBack = 2131034156;
        public static int btnBattery = 2131034157;
        public static int btnChangePin = 2131034158;
        public static int btnPerm = 2131034159;
        public static int btnPlay = 2131034160;
        public static int btnRelogin = 2131034161;
        public static int btnResetText = 2131034162;
        public static int btnSave = 2131034163;
        public static int btnServerTest = 2131034164;
        public static int btnSystem = 2131034165;
        public static int btnTest = 2131034166;
        public static int btnUpdate = 2131034167;
        public static int btnVibe = 2131034168;
        public static int btnVolume = 2131034169;
        public static int etBody = 2131034174;
        public static int etTitle = 2131034175;
        public static int root = 2131034193;
        public static int spLockDelay = 2131034194;
        public static int spSound = 2131034195;
        public static int spVibe = 2131034196;
        public static int swAlarm = 2131034198;
        public static int swBio = 2131034199;
        public static int swEnabled = 2131034200;
        public static int swHide = 2131034201;
        public static int swInsistent = 2131034202;
        public static int swLock = 2131034203;
        public static int swSecure = 2131034204;
        public static int tvCustom = 2131034224;
        public static int tvPrevBody = 2131034225;
        public static int tvPrevTitle = 2131034226;
        public static int tvStatus = 2131034227;
        public static int tvVersion = 2131034228;
    }
    public static final class layout {
        private layout() {}
        public static int activity_settings = 2131165184;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_fg = 2131230721;
    }
    public static final class raw {
        private raw() {}
        public static int snd_alert = 2131296257;
        public static int snd_bell = 2131296258;
        public static int snd_bubble = 2131296259;
        public static int snd_chime = 2131296260;
        public static int snd_ding = 2131296261;
        public static int snd_pop = 2131296262;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
        public static int gcm_defaultSenderId = 2131361820;
        public static int google_api_key = 2131361821;
        public static int google_app_id = 2131361822;
        public static int google_crash_reporting_api_key = 2131361823;
        public static int google_storage_bucket = 2131361824;
        public static int project_id = 2131361825;
        public static int settings_title = 2131361826;
        public static int shortcut_settings = 2131361827;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131427328;
        public static int Btn = 2131427329;
        public static int BtnPrimary = 2131427330;
        public static int BtnSmall = 2131427331;
        public static int Card = 2131427332;
        public static int Field = 2131427333;
        public static int Hint = 2131427334;
        public static int Label = 2131427335;
        public static int Section = 2131427336;
        public static int Sw = 2131427337;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131558400;
        public static int shortcuts = 2131558401;
    }
}
