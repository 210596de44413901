package com.telvator.bfglib;

public final class R {

    public static final class array {
        public static final int androidcolors=0x7f090000;
    }

    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adSizes=0x7f010001;
        public static final int adUnitId=0x7f010002;
        public static final int badgeTextColor=0x7f010031;
        public static final int circleCrop=0x7f010005;
        public static final int cuDisplayOptions=0x7f010033;
        public static final int imageAspectRatio=0x7f010004;
        public static final int imageAspectRatioAdjust=0x7f010003;
        public static final int placementTag=0x7f010032;
    }

    public static final class bool {
        public static final int is_tablet=0x7f060000;
    }

    public static final class color {
        public static final int aqua=0x7f0a0000;
        public static final int bfgblue=0x7f0a0001;
        public static final int bfgbluegdn=0x7f0a0002;
        public static final int black=0x7f0a0003;
        public static final int blue=0x7f0a0004;
        public static final int common_action_bar_splitter=0x7f0a0012;
        public static final int common_signin_btn_dark_text_default=0x7f0a0013;
        public static final int common_signin_btn_dark_text_disabled=0x7f0a0014;
        public static final int common_signin_btn_dark_text_focused=0x7f0a0015;
        public static final int common_signin_btn_dark_text_pressed=0x7f0a0016;
        public static final int common_signin_btn_default_background=0x7f0a0017;
        public static final int common_signin_btn_light_text_default=0x7f0a0018;
        public static final int common_signin_btn_light_text_disabled=0x7f0a0019;
        public static final int common_signin_btn_light_text_focused=0x7f0a001a;
        public static final int common_signin_btn_light_text_pressed=0x7f0a001b;
        public static final int common_signin_btn_text_dark=0x7f0a003d;
        public static final int common_signin_btn_text_light=0x7f0a003e;
        public static final int darkblue=0x7f0a001c;
        public static final int darkgrey=0x7f0a001d;
        public static final int darkred=0x7f0a001e;
        public static final int fuchsia=0x7f0a001f;
        public static final int gray=0x7f0a0020;
        public static final int green=0x7f0a0021;
        public static final int lightblue=0x7f0a0022;
        public static final int lightgrey=0x7f0a0023;
        public static final int lime=0x7f0a0024;
        public static final int maroon=0x7f0a0025;
        public static final int mediumblue=0x7f0a0026;
        public static final int navy=0x7f0a0027;
        public static final int olive=0x7f0a0028;
        public static final int purple=0x7f0a0029;
        public static final int red=0x7f0a002a;
        public static final int silver=0x7f0a002b;
        public static final int teal=0x7f0a002c;
        public static final int transparent=0x7f0a002d;
        public static final int white=0x7f0a003b;
        public static final int yellow=0x7f0a003c;
    }

    public static final class dimen {
        public static final int margin_checkbox=0x7f07000d;
        public static final int padding_checkbox=0x7f07000e;
        public static final int text_size_ratings_prompt_button_negative=0x7f070000;
        public static final int text_size_ratings_prompt_button_neutral=0x7f070001;
        public static final int text_size_ratings_prompt_button_positive=0x7f070002;
        public static final int text_size_ratings_prompt_intro=0x7f070003;
        public static final int text_size_ratings_survey_button_submit=0x7f070004;
        public static final int text_size_ratings_survey_checkbox_confused=0x7f070005;
        public static final int text_size_ratings_survey_checkbox_no_reward=0x7f070006;
        public static final int text_size_ratings_survey_checkbox_tech_issue=0x7f070007;
        public static final int text_size_ratings_survey_detail_request=0x7f070008;
        public static final int text_size_ratings_survey_edittext_comments=0x7f070009;
        public static final int text_size_ratings_survey_sorry=0x7f07000a;
        public static final int text_size_ratings_thanks_button_ok=0x7f07000b;
        public static final int text_size_ratings_thanks_textview=0x7f07000c;
    }

    public static final class drawable {
        public static final int amazon=0x7f020000;
        public static final int androidsplash_black_down=0x7f020001;
        public static final int androidsplash_black_up=0x7f020002;
        public static final int androidsplash_down=0x7f020003;
        public static final int androidsplash_silver_down=0x7f020004;
        public static final int androidsplash_silver_up=0x7f020005;
        public static final int androidsplash_up=0x7f020006;
        public static final int bfg_logo=0x7f020009;
        public static final int checkbox_checked=0x7f02000a;
        public static final int checkbox_survey=0x7f02000b;
        public static final int checkbox_unchecked=0x7f02000c;
        public static final int close_button=0x7f02000d;
        public static final int common_full_open_on_phone=0x7f020020;
        public static final int common_ic_googleplayservices=0x7f020021;
        public static final int common_signin_btn_icon_dark=0x7f020022;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020023;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020024;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020025;
        public static final int common_signin_btn_icon_disabled_light=0x7f020026;
        public static final int common_signin_btn_icon_focus_dark=0x7f020027;
        public static final int common_signin_btn_icon_focus_light=0x7f020028;
        public static final int common_signin_btn_icon_light=0x7f020029;
        public static final int common_signin_btn_icon_normal_dark=0x7f02002a;
        public static final int common_signin_btn_icon_normal_light=0x7f02002b;
        public static final int common_signin_btn_icon_pressed_dark=0x7f02002c;
        public static final int common_signin_btn_icon_pressed_light=0x7f02002d;
        public static final int common_signin_btn_text_dark=0x7f02002e;
        public static final int common_signin_btn_text_disabled_dark=0x7f02002f;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020030;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020031;
        public static final int common_signin_btn_text_disabled_light=0x7f020032;
        public static final int common_signin_btn_text_focus_dark=0x7f020033;
        public static final int common_signin_btn_text_focus_light=0x7f020034;
        public static final int common_signin_btn_text_light=0x7f020035;
        public static final int common_signin_btn_text_normal_dark=0x7f020036;
        public static final int common_signin_btn_text_normal_light=0x7f020037;
        public static final int common_signin_btn_text_pressed_dark=0x7f020038;
        public static final int common_signin_btn_text_pressed_light=0x7f020039;
        public static final int empress=0x7f02003a;
        public static final int enigmatis=0x7f02003b;
        public static final int gdn_bg=0x7f02003d;
        public static final int ic_plusone_medium_off_client=0x7f02003f;
        public static final int ic_plusone_small_off_client=0x7f020040;
        public static final int ic_plusone_standard_off_client=0x7f020041;
        public static final int ic_plusone_tall_off_client=0x7f020042;
        public static final int playhaven=0x7f02004e;
        public static final int playhaven_badge=0x7f02004f;
        public static final int playhaven_overlay=0x7f020050;
        public static final int ratings_header=0x7f020053;
        public static final int ratings_header_stars=0x7f020054;
        public static final int rounded_background=0x7f020055;
        public static final int web_button_back=0x7f020056;
        public static final int web_button_back_down=0x7f020057;
    }

    public static final class id {
        public static final int adjust_height=0x7f0b0002;
        public static final int adjust_width=0x7f0b0003;
        public static final int animation=0x7f0b002a;
        public static final int auto=0x7f0b002b;
        public static final int banner=0x7f0b0054;
        public static final int btnSubmit=0x7f0b005a;
        public static final int checkbox_confused=0x7f0b0055;
        public static final int checkbox_no_reward=0x7f0b0056;
        public static final int checkbox_tech_issue=0x7f0b0057;
        public static final int close_button=0x7f0b004c;
        public static final int edittext_comments=0x7f0b0059;
        public static final int negative_button=0x7f0b0050;
        public static final int neutral_button=0x7f0b004f;
        public static final int none=0x7f0b0004;
        public static final int overlay=0x7f0b002c;
        public static final int playhaven_activity_view=0x7f0b0046;
        public static final int playhaven_dialog_view=0x7f0b0047;
        public static final int positive_button=0x7f0b004e;
        public static final int progressBar1=0x7f0b002d;
        public static final int ratings_alert_text=0x7f0b004d;
        public static final int ratings_scrollview=0x7f0b0051;
        public static final int ratings_survey=0x7f0b0053;
        public static final int survey_scrollview=0x7f0b0052;
        public static final int textview_detail_request=0x7f0b0058;
        public static final int com_playhaven_android_view_Exit=0x7f0b0048;
        public static final int com_playhaven_android_view_Exit_button=0x7f0b0049;
        public static final int com_playhaven_android_view_LoadingAnimation=0x7f0b004a;
        public static final int com_playhaven_android_view_Overlay=0x7f0b004b;
    }

    public static final class integer {
        public static final int google_play_services_version=0x7f0c0000;
    }

    public static final class layout {
        public static final int centered_progress_layout=0x7f030000;
        public static final int playhaven_activity=0x7f03000b;
        public static final int playhaven_dialog=0x7f03000c;
        public static final int playhaven_exit=0x7f03000d;
        public static final int playhaven_loadinganim=0x7f03000e;
        public static final int playhaven_overlay=0x7f03000f;
        public static final int ratings_prompt=0x7f030010;
        public static final int ratings_survey=0x7f030011;
        public static final int ratings_thanks=0x7f030012;
    }

    public static final class raw {
        public static final int ads_amazon=0x7f040000;
        public static final int ads_debug=0x7f040001;
        public static final int ads_google=0x7f040002;
        public static final int gtm_analytics=0x7f040005;
    }

    public static final class string {
        public static final int accept=0x7f050048;
        public static final int BFGCONST_GOOGLE_SUPPORT_ID=0x7f05002d;
        public static final int back=0x7f05002e;
        public static final int bfgratings_alert_text=0x7f05002f;
        public static final int bfgratings_alert_title=0x7f050030;
        public static final int bfgratings_button_title_cancel=0x7f050031;
        public static final int bfgratings_button_title_later=0x7f050032;
        public static final int bfgratings_button_title_rate=0x7f050033;
        public static final int cancel=0x7f050034;
        public static final int country_domain_suffix_codes=0x7f050035;
        public static final int create_calendar_message=0x7f050059;
        public static final int create_calendar_title=0x7f05005a;
        public static final int decline=0x7f05005c;
        public static final int download=0x7f050036;
        public static final int download_bfg_app_strategy_guide_message=0x7f050037;
        public static final int loading=0x7f050038;
        public static final int newsletter_emailaddress=0x7f050073;
        public static final int newsletter_emailtext=0x7f050074;
        public static final int newsletter_emailtitle=0x7f050075;
        public static final int no_connection=0x7f050039;
        public static final int no_connection_store_amazon=0x7f05003a;
        public static final int no_connection_store_google=0x7f05003b;
        public static final int no_connection_title=0x7f05003c;
        public static final int ok=0x7f050047;
        public static final int playhaven_public_api_server=0x7f050077;
        public static final int playhaven_request_content=0x7f050078;
        public static final int playhaven_request_event=0x7f050079;
        public static final int playhaven_request_iap_tracking=0x7f05007a;
        public static final int playhaven_request_install=0x7f05007b;
        public static final int playhaven_request_open_v3=0x7f05007c;
        public static final int playhaven_request_open_v4=0x7f05007d;
        public static final int playhaven_request_push=0x7f05007e;
        public static final int playhaven_request_subcontent=0x7f05007f;
        public static final int ratings_btn_okay=0x7f05003d;
        public static final int ratings_btn_txt_submit=0x7f05003e;
        public static final int ratings_chkbx_txt_confused=0x7f05003f;
        public static final int ratings_chkbx_txt_no_reward=0x7f050040;
        public static final int ratings_chkbx_txt_tech_issue=0x7f050041;
        public static final int ratings_edittext_hint_txt_detail=0x7f050042;
        public static final int ratings_thanks_text=0x7f050043;
        public static final int ratings_txtview_txt_detail_request_placeholder=0x7f050044;
        public static final int ratings_txtview_txt_sorry_intro=0x7f050045;
        public static final int store_picture_message=0x7f05008e;
        public static final int store_picture_title=0x7f05008f;
        public static final int common_android_wear_notification_needs_update_text=0x7f050010;
        public static final int common_android_wear_update_text=0x7f050011;
        public static final int common_android_wear_update_title=0x7f050012;
        public static final int common_google_play_services_enable_button=0x7f050013;
        public static final int common_google_play_services_enable_text=0x7f050014;
        public static final int common_google_play_services_enable_title=0x7f050015;
        public static final int common_google_play_services_error_notification_requested_by_msg=0x7f050016;
        public static final int common_google_play_services_install_button=0x7f050017;
        public static final int common_google_play_services_install_text_phone=0x7f050018;
        public static final int common_google_play_services_install_text_tablet=0x7f050019;
        public static final int common_google_play_services_install_title=0x7f05001a;
        public static final int common_google_play_services_invalid_account_text=0x7f05001b;
        public static final int common_google_play_services_invalid_account_title=0x7f05001c;
        public static final int common_google_play_services_needs_enabling_title=0x7f05001d;
        public static final int common_google_play_services_network_error_text=0x7f05001e;
        public static final int common_google_play_services_network_error_title=0x7f05001f;
        public static final int common_google_play_services_notification_needs_update_title=0x7f050021;
        public static final int common_google_play_services_notification_ticker=0x7f050022;
        public static final int common_google_play_services_unknown_issue=0x7f050023;
        public static final int common_google_play_services_unsupported_text=0x7f050024;
        public static final int common_google_play_services_unsupported_title=0x7f050025;
        public static final int common_google_play_services_update_button=0x7f050026;
        public static final int common_google_play_services_update_text=0x7f050027;
        public static final int common_google_play_services_update_title=0x7f050028;
        public static final int common_open_on_phone=0x7f050029;
        public static final int common_signin_button_text=0x7f05002a;
        public static final int common_signin_button_text_long=0x7f05002b;
    }

    public static final class style {
        public static final int com_playhaven_android_view_LoadingAnimation_indicator=0x7f08001c;
        public static final int com_playhaven_android_view_LoadingAnimation_layout=0x7f08001d;
        public static final int Theme_IAPTheme=0x7f080011;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        public static final int[] LoadingImageView = {
            0x7f010003, 0x7f010004, 0x7f010005
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

        public static final int[] com_playhaven_android_view_Badge = {
            0x7f010031, 0x7f010032
        };
        public static final int com_playhaven_android_view_Badge_placementTag = 1;
        public static final int com_playhaven_android_view_Badge_badgeTextColor = 0;

        public static final int[] com_playhaven_android_view_PlayHavenView = {
            0x7f010032, 0x7f010033
        };
        public static final int com_playhaven_android_view_PlayHavenView_cuDisplayOptions = 1;
        public static final int com_playhaven_android_view_PlayHavenView_placementTag = 0;
    }
}
