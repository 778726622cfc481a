package com.obterex.sdk.social.vk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R
{
    public static final class string
    {
        public final static int app_name = 2131165581;
        public final static int fp__error_0 = 2131165344;
        public final static int fp__error_0100 = 2131165345;
        public final static int fp__error_0101 = 2131165346;
        public final static int fp__error_0102 = 2131165572;
        public final static int fp__error_0103 = 2131165347;
        public final static int fp__error_0104 = 2131165348;
        public final static int fp__error_1101 = 2131165349;
        public final static int fp__error_1102 = 2131165350;
        public final static int fp__error_1103 = 2131165351;
        public final static int fp__error_1104 = 2131165352;
        public final static int fp__error_1105 = 2131165353;
        public final static int fp__error_1106 = 2131165354;
        public final static int fp__error_1107 = 2131165355;
        public final static int fp__error_1108 = 2131165356;
        public final static int fp__error_1109 = 2131165357;
        public final static int fp__error_1110 = 2131165358;
        public final static int fp__error_1111 = 2131165359;
        public final static int fp__error_1112 = 2131165360;
        public final static int fp__error_1113 = 2131165361;
        public final static int fp__error_1114 = 2131165362;
        public final static int fp__error_1115 = 2131165363;
        public final static int fp__error_1116 = 2131165364;
        public final static int fp__error_1117 = 2131165365;
        public final static int fp__error_1118 = 2131165366;
        public final static int fp__error_1119 = 2131165367;
        public final static int fp__error_1120 = 2131165368;
        public final static int fp__error_1121 = 2131165369;
        public final static int fp__error_1122 = 2131165370;
        public final static int fp__error_1123 = 2131165371;
        public final static int fp__error_1124 = 2131165372;
        public final static int fp__error_1125 = 2131165373;
        public final static int fp__error_1126 = 2131165374;
        public final static int fp__error_1127 = 2131165375;
        public final static int fp__error_1128 = 2131165376;
        public final static int fp__error_1129 = 2131165377;
        public final static int fp__error_1130 = 2131165378;
        public final static int fp__error_1131 = 2131165379;
        public final static int fp__error_1132 = 2131165380;
        public final static int fp__error_1133 = 2131165381;
        public final static int fp__error_1200 = 2131165382;
        public final static int fp__error_1201 = 2131165383;
        public final static int fp__error_1202 = 2131165384;
        public final static int fp__error_1203 = 2131165385;
        public final static int fp__error_1204 = 2131165386;
        public final static int fp__error_1205 = 2131165387;
        public final static int fp__error_1206 = 2131165388;
        public final static int fp__error_1207 = 2131165389;
        public final static int fp__error_1208 = 2131165390;
        public final static int fp__error_2000 = 2131165391;
        public final static int fp__error_2001 = 2131165392;
        public final static int fp__error_2002 = 2131165393;
        public final static int fp__error_2003 = 2131165394;
        public final static int fp__error_2004 = 2131165395;
        public final static int fp__error_2005 = 2131165396;
        public final static int fp__error_2006 = 2131165397;
        public final static int fp__error_2007 = 2131165398;
        public final static int fp__error_2008 = 2131165399;
        public final static int fp__error_2100 = 2131165400;
        public final static int fp__error_2101 = 2131165401;
        public final static int fp__error_2102 = 2131165402;
        public final static int fp__error_2103 = 2131165403;
        public final static int fp__error_2104 = 2131165404;
        public final static int fp__error_2105 = 2131165405;
        public final static int fp__error_2106 = 2131165406;
        public final static int fp__error_2107 = 2131165407;
        public final static int fp__error_2108 = 2131165408;
        public final static int fp__error_2200 = 2131165409;
        public final static int fp__error_2201 = 2131165410;
        public final static int fp__error_2202 = 2131165411;
        public final static int fp__error_2203 = 2131165412;
        public final static int fp__error_2204 = 2131165413;
        public final static int fp__error_2205 = 2131165414;
        public final static int fp__error_2206 = 2131165415;
        public final static int fp__error_2207 = 2131165416;
        public final static int fp__error_2208 = 2131165417;
        public final static int fp__error_2209 = 2131165418;
        public final static int fp__error_2210 = 2131165419;
        public final static int fp__error_2211 = 2131165420;
        public final static int fp__error_2300 = 2131165421;
        public final static int fp__error_2301 = 2131165422;
        public final static int fp__error_2302 = 2131165423;
        public final static int fp__error_2303 = 2131165424;
        public final static int fp__error_3000 = 2131165425;
        public final static int fp__error_3001 = 2131165426;
        public final static int fp__error_3002 = 2131165427;
        public final static int fp__error_3003 = 2131165428;
        public final static int fp__error_3100 = 2131165429;
        public final static int fp__error_3101 = 2131165430;
        public final static int fp__error_3102 = 2131165431;
        public final static int fp__error_3103 = 2131165432;
        public final static int fp__error_3200 = 2131165433;
        public final static int fp__error_3201 = 2131165434;
        public final static int fp__error_3202 = 2131165435;
        public final static int fp__error_3203 = 2131165436;
        public final static int fp__error_9999 = 2131165437;
        public final static int vk_enter_captcha_text = 2131165573;
        public final static int vk_name = 2131165574;
        public final static int vk_new_message_text = 2131165575;
        public final static int vk_new_post_settings = 2131165576;
        public final static int vk_retry = 2131165577;
        public final static int vk_send = 2131165578;
        public final static int vk_share = 2131165579;
    }
    public static final class layout
    {
        public final static int vk_captcha_dialog = 2130903168;
        public final static int vk_open_auth_dialog = 2130903169;
        public final static int vk_share_dialog = 2130903170;
    }
    public static final class id
    {
        public final static int attachmentLinkLayout = 2131689834;
        public final static int captchaAnswer = 2131689823;
        public final static int captcha_container = 2131689820;
        public final static int copyUrl = 2131689825;
        public final static int imageView = 2131689822;
        public final static int imagesContainer = 2131689833;
        public final static int imagesScrollView = 2131689832;
        public final static int linkHost = 2131689836;
        public final static int linkTitle = 2131689835;
        public final static int postContentLayout = 2131689830;
        public final static int postSettingsLayout = 2131689837;
        public final static int progress = 2131689824;
        public final static int progressBar = 2131689821;
        public final static int sendButton = 2131689829;
        public final static int sendButtonLayout = 2131689827;
        public final static int sendProgress = 2131689828;
        public final static int shareText = 2131689831;
        public final static int topBarLayout = 2131689826;
    }
    public static final class drawable
    {
        public final static int ic_ab_app = 2130837714;
        public final static int ic_ab_done = 2130837715;
        public final static int vk_clear_shape = 2130837727;
        public final static int vk_gray_transparent_shape = 2130837728;
        public final static int vk_share_send_button_background = 2130837729;
    }
    public static final class dimen
    {
        public final static int vk_share_dialog_padding = 2131427565;
        public final static int vk_share_dialog_padding_top = 2131427566;
        public final static int vk_share_dialog_view_padding = 2131427354;
        public final static int vk_share_link_top_margin = 2131427567;
        public final static int vk_share_send_text_size = 2131427568;
        public final static int vk_share_settings_button_min_height = 2131427569;
        public final static int vk_share_title_link_host_size = 2131427570;
        public final static int vk_share_title_link_title_size = 2131427571;
        public final static int vk_share_title_text_size = 2131427572;
        public final static int vk_share_top_button_padding_left = 2131427573;
        public final static int vk_share_top_button_padding_right = 2131427574;
        public final static int vk_share_top_image_margin = 2131427575;
        public final static int vk_share_top_line_margin = 2131427576;
        public final static int vk_share_top_panel_height = 2131427577;
        public final static int vk_share_top_title_margin = 2131427578;
    }
    public static final class color
    {
        public final static int vk_black = 2131624164;
        public final static int vk_black_pressed = 2131624165;
        public final static int vk_clear = 2131624166;
        public final static int vk_color = 2131624167;
        public final static int vk_grey_color = 2131624168;
        public final static int vk_light_color = 2131624169;
        public final static int vk_share_blue_color = 2131624170;
        public final static int vk_share_gray_line = 2131624171;
        public final static int vk_share_link_color = 2131624172;
        public final static int vk_share_link_title_color = 2131624173;
        public final static int vk_share_top_blue_color = 2131624174;
        public final static int vk_white = 2131624175;
    }
    public static final class array
    {
        public final static int helpshift_categories = 2131230720;
        public final static int helpshift_tags = 2131230721;
    }
    public static final class style
    {
        public final static int VKAlertDialog = 2131492902;
        public final static int VK_Transparent = 2131492901;
    }
}
