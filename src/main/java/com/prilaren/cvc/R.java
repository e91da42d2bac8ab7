package com.prilaren.cvc;

public final class R {
    public static final class string {
        public static final int app_name = 2131034112;

        public static final int msg_trial = 2131034113;
    }

    public static final class raw {
        public static final int beep = 2130968576;
        public static final int idw_exit_beep = 2130968577;
        public static final int idw_train_beep = 2130968578;
    }

    public static final class layout {
        public static final int find_contact_row = 2130903040;

        public static final int main = 2130903041;

        public static final int page_accenttrain = 2130903042;

        public static final int page_advset = 2130903043;

        public static final int page_digitset = 2130903044;

        public static final int page_digittrain = 2130903045;

        public static final int page_langset = 2130903046;

        public static final int page_voicetag = 2130903047;

        public static final int phone_busy = 2130903048;

        public static final int photo_column = 2130903049;

        public static final int setting_main = 2130903050;

        public static final int title = 2130903051;
    }

    public static final class id {
        public static final int BTN_RESTART = 2131099654;

        public static final int BUSY_MESSAGE = 2131099698;

        public static final int COMMAND_SCROLL = 2131099655;

        public static final int CONTACT_IMAGE = 2131099649;

        public static final int CONTACT_NAME = 2131099650;

        public static final int CONTACT_ROOT = 2131099648;

        public static final int DIGIT_LIST = 2131099660;

        public static final int LIST = 2131099657;

        public static final int MAIN_VIEW = 2131099651;

        public static final int MPHONE_LIST = 2131099659;

        public static final int NBEST_LIST = 2131099658;

        public static final int PROGRESS = 2131099652;

        public static final int TEXT_COMMAND = 2131099656;

        public static final int TEXT_MESSAGE = 2131099653;

        public static final int accentTrain_trainNum = 2131099661;

        public static final int advset_temp01 = 2131099667;

        public static final int advset_temp04 = 2131099669;

        public static final int btnDelDigitModel = 2131099690;

        public static final int btnDelModel = 2131099665;

        public static final int btnDigitTrain = 2131099689;

        public static final int btnTrain = 2131099664;

        public static final int contact_layout = 2131099701;

        public static final int contact_name = 2131099702;

        public static final int contact_phone = 2131099703;

        public static final int digitSet_noConstraint = 2131099685;

        public static final int digitTrain_temp01 = 2131099687;

        public static final int digitTrain_trainNum = 2131099686;

        public static final int digitset_layout01 = 2131099673;

        public static final int digitset_layout02 = 2131099676;

        public static final int digitset_layout03 = 2131099679;

        public static final int digitset_layout04 = 2131099682;

        public static final int digitset_temp01 = 2131099672;

        public static final int digitset_temp02 = 2131099674;

        public static final int digitset_temp03 = 2131099677;

        public static final int digitset_temp04 = 2131099680;

        public static final int digitset_temp05 = 2131099683;

        public static final int emptyView = 2131099697;

        public static final int layoutDigitSettings = 2131099671;

        public static final int listAccSentence = 2131099663;

        public static final int listBkRes = 2131099670;

        public static final int listDigitTrain = 2131099688;

        public static final int listLangSet = 2131099693;

        public static final int listMusic = 2131099696;

        public static final int listVoiceTag = 2131099695;

        public static final int photo = 2131099704;

        public static final int screen = 2131099699;

        public static final int spinAccent = 2131099662;

        public static final int spinAdvSetSens = 2131099668;

        public static final int spinCategory = 2131099694;

        public static final int spinDigitSetLen01 = 2131099675;

        public static final int spinDigitSetLen02 = 2131099678;

        public static final int spinDigitSetLen03 = 2131099681;

        public static final int spinDigitSetLen04 = 2131099684;

        public static final int textCurLang = 2131099692;

        public static final int title_left = 2131099705;

        public static final int title_order = 2131099700;

        public static final int title_right = 2131099706;

        public static final int useAccModel = 2131099666;

        public static final int useDigitModel = 2131099691;
    }

    public static final class drawable {
        public static final int btn_check_off = 2130837504;
        public static final int btn_check_off_disable = 2130837505;
        public static final int btn_check_off_disable_focused = 2130837506;
        public static final int btn_check_off_pressed = 2130837507;
        public static final int btn_check_on = 2130837508;
        public static final int btn_check_on_disable = 2130837509;
        public static final int btn_check_on_disable_focused = 2130837510;
        public static final int btn_check_on_pressed = 2130837511;
        public static final int btn_stop_record = 2130837512;
        public static final int contact_no_photo = 2130837513;
        public static final int contact_picture_border_normal = 2130837514;
        public static final int current = 2130837515;
        public static final int cvc_background = 2130837516;
        public static final int delete = 2130837517;
        public static final int error = 2130837518;
        public static final int export_file = 2130837519;
        public static final int file_bk = 2130837520;
        public static final int file_folder = 2130837521;
        public static final int file_up2 = 2130837522;
        public static final int ic_menu_multiselect = 2130837523;
        public static final int icon = 2130837524;
        public static final int import_file = 2130837525;
        public static final int music_album = 2130837526;
        public static final int music_artist = 2130837527;
        public static final int music_music = 2130837528;
        public static final int music_playlist = 2130837529;
        public static final int null_icon2 = 2130837530;
        public static final int picture_busy = 2130837531;
        public static final int refresh = 2130837532;
        public static final int trained2 = 2130837533;
        public static final int voicetag = 2130837534;
    }

    public static final class attr {
    }
}
