package com.prisatro.sunmibridge;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int settings_host = 2131231097;
        public static int settings_port_http = 2131231100;
        public static int settings_port_https = 2131231101;
        public static int settings_use_https = 2131231105;
        public static int settings_token = 2131231104;
        public static int settings_use_printer_buffer = 2131231106;
        public static int settings_second_screen_enabled = 2131231102;
        public static int settings_second_screen_url = 2131231103;
        public static int settings_second_screen_idle_image_url = 2131231107;
        public static int settings_gateway_logs_enabled = 2131231095;
        public static int settings_gateway_logs_retention_days = 2131231096;
        public static int open_settings = 2131231038;
        public static int license_status_value = 2131230939;
        public static int license_device_fingerprint_value = 2131230936;
        public static int license_copy_fingerprint_button = 2131230935;
        public static int license_jwt = 2131230937;
        public static int license_public_key_pem = 2131230938;
        public static int license_clear_jwt_button = 2131230933;
        public static int license_clear_public_key_button = 2131230934;
        public static int open_license = 2131231023;
        public static int login_username = 2131230947;
        public static int login_password = 2131230946;
        public static int login_button = 2131230945;
        public static int change_password_current = 2131230820;
        public static int change_password_new = 2131230821;
        public static int change_password_confirm = 2131230819;
        public static int settings_open_test_button = 2131231099;
        public static int settings_logout_button = 2131231098;
        public static int settings_change_password_button = 2131231094;
        public static int test_print_button = 2131231154;
        public static int test_hint = 2131231153;
        public static int test_result = 2131231155;
        public static int bridge_status = 2131230808;
        public static int service_toggle = 2131231093;
        public static int restart_service = 2131231062;
        public static int cd_webview = 2131230811;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427357;
        public static int activity_login = 2131427356;
        public static int presentation_customer_display = 2131427437;
        public static int dialog_change_password = 2131427374;
        public static int dialog_settings = 2131427376;
        public static int dialog_license = 2131427375;
        public static int dialog_test = 2131427377;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
    }
}
