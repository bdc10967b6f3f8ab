package com.syrazo.perfectprice.local;

public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary;
        public static int iconBackground;
        public static int splashscreen_background;

        static {
            colorPrimary = 2131034165;
            iconBackground = 2131034225;
            splashscreen_background = 2131035068;
        }

        private color() {}
    }

    public static final class drawable {
        public static int assets_icon;
        public static int ic_launcher_background;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon;
        public static int rn_edit_text_material;
        public static int splashscreen_logo;

        static {
            assets_icon = 2131165303;
            ic_launcher_background = 2131165354;
            node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165425;
            node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165426;
            node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165427;
            node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165428;
            node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165429;
            rn_edit_text_material = 2131165447;
            splashscreen_logo = 2131165450;
        }

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port;

        static {
            react_native_dev_server_port = 2131296326;
        }

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int ic_launcher_monochrome;
        public static int ic_launcher_round;

        static {
            ic_launcher = 2131558400;
            ic_launcher_background = 2131558401;
            ic_launcher_foreground = 2131558402;
            ic_launcher_monochrome = 2131558403;
            ic_launcher_round = 2131558404;
        }

        private mipmap() {}
    }

    public static final class raw {
        public static int keep;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons;
        public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial;

        static {
            keep = 2131689473;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131689474;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131689475;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131689476;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131689477;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131689478;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131689479;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131689480;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131689481;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131689482;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131689483;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131689484;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131689485;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131689486;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131689487;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131689488;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131689489;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131689490;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131689491;
            node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131689492;
        }

        private raw() {}
    }

    public static final class string {
        public static int app_name;
        public static int expo_splash_screen_resize_mode;
        public static int expo_system_ui_user_interface_style;
        public static int react_native_dev_server_ip;

        static {
            app_name = 2131755037;
            expo_splash_screen_resize_mode = 2131755114;
            expo_system_ui_user_interface_style = 2131755115;
            react_native_dev_server_ip = 2131755247;
        }

        private string() {}
    }

    public static final class style {
        public static int AppTheme;
        public static int Theme_App_SplashScreen;

        static {
            AppTheme = 2131820557;
            Theme_App_SplashScreen = 2131821151;
        }

        private style() {}
    }
}
