package com.renrorex.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int area_fill = 0x7f05001d;

        public static int area_outline = 0x7f05001e;

        public static int black = 0x7f050023;

        public static int ic_launcher_background = 0x7f050062;

        public static int mag_light = 0x7f050216;

        public static int mag_moderate = 0x7f050217;

        public static int mag_severe = 0x7f050218;

        public static int mag_strong = 0x7f050219;

        public static int purple_200 = 0x7f0502ff;

        public static int purple_500 = 0x7f050300;

        public static int purple_700 = 0x7f050301;

        public static int teal_200 = 0x7f05030e;

        public static int teal_700 = 0x7f05030f;

        public static int white = 0x7f050312;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_magnitude = 0x7f070079;

        public static int ic_quake = 0x7f07009f;

        public static int ic_refresh = 0x7f0700a0;

        public static int ic_search = 0x7f0700a1;

        public static int ic_settings = 0x7f0700a3;
    }

    public static final class id {
        private id() {
        }

        public static int action_refresh = 0x7f080040;

        public static int action_settings = 0x7f080041;

        public static int buttonSearch = 0x7f080060;

        public static int buttonTestAlarm = 0x7f080061;

        public static int buttonUseMapView = 0x7f080062;

        public static int groupAlertStyle = 0x7f0800bf;

        public static int inputSearch = 0x7f0800d0;

        public static int listQuakes = 0x7f0800e1;

        public static int map = 0x7f0800e4;

        public static int radioFull = 0x7f080152;

        public static int radioSilent = 0x7f080153;

        public static int radioSound = 0x7f080154;

        public static int radioVibrate = 0x7f080155;

        public static int root = 0x7f08015e;

        public static int sliderMagnitude = 0x7f08017f;

        public static int switchAlerts = 0x7f080199;

        public static int textArea = 0x7f0801aa;

        public static int textDetails = 0x7f0801ab;

        public static int textMagnitude = 0x7f0801ad;

        public static int textMagnitudeValue = 0x7f0801ae;

        public static int textPlace = 0x7f0801af;

        public static int textVersion = 0x7f0801b4;

        public static int toolbar = 0x7f0801c3;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;

        public static int activity_settings = 0x7f0b001d;

        public static int item_quake = 0x7f0b0031;
    }

    public static final class menu {
        private menu() {
        }

        public static int menu_main = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int title_with_count = 0x7f0f0001;
    }

    public static final class raw {
        private raw() {
        }

        public static int seismo_alarm = 0x7f100000;
    }

    public static final class string {
        private string() {
        }

        public static int about_coverage_body = 0x7f11001c;

        public static int about_coverage_title = 0x7f11001d;

        public static int about_how_body = 0x7f11001e;

        public static int about_how_title = 0x7f11001f;

        public static int about_intro = 0x7f110020;

        public static int action_refresh = 0x7f110022;

        public static int alert_style_full = 0x7f110023;

        public static int alert_style_silent = 0x7f110024;

        public static int alert_style_sound = 0x7f110025;

        public static int alert_style_vibrate = 0x7f110026;

        public static int alerts_enabled_hint = 0x7f110027;

        public static int alerts_switch = 0x7f110028;

        public static int app_name = 0x7f11002a;

        public static int area_not_found = 0x7f11002c;

        public static int channel_description = 0x7f110047;

        public static int channel_full = 0x7f110048;

        public static int channel_silent = 0x7f110049;

        public static int channel_sound = 0x7f11004a;

        public static int channel_vibrate = 0x7f11004b;

        public static int custom_map_area = 0x7f110051;

        public static int error_network = 0x7f110055;

        public static int marker_depth = 0x7f11007f;

        public static int min_magnitude = 0x7f110096;

        public static int monitoring_channel_name = 0x7f110097;

        public static int monitoring_title = 0x7f110098;

        public static int monitoring_watching = 0x7f110099;

        public static int notification_text = 0x7f1100d9;

        public static int notification_title = 0x7f1100da;

        public static int notifications_denied = 0x7f1100db;

        public static int quake_details = 0x7f1100e3;

        public static int recent_quakes_header = 0x7f1100e4;

        public static int search_button = 0x7f1100e7;

        public static int search_hint = 0x7f1100e8;

        public static int settings_alert_style = 0x7f1100f1;

        public static int settings_title = 0x7f1100f2;

        public static int status_connected = 0x7f1100f8;

        public static int status_connecting = 0x7f1100f9;

        public static int status_reconnecting = 0x7f1100fa;

        public static int test_alarm = 0x7f1100fb;

        public static int test_alarm_place = 0x7f1100fc;

        public static int use_map_view = 0x7f1100ff;

        public static int version_line = 0x7f110100;

        public static int watched_area = 0x7f110101;

        public static int welcome_title = 0x7f110102;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_RenroRex = 0x7f120274;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f140000;

        public static int data_extraction_rules = 0x7f140001;

        public static int locales_config = 0x7f140002;

        public static int network_security_config = 0x7f140003;
    }
}
