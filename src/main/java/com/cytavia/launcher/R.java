package com.cytavia.launcher;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int launcher_bg = 2131034166;
        private color() {
        }
    }

    public static final class drawable {
        
public static int bg_bar = 2131165263;
        
public static int bg_browser_row = 2131165264;
        
public static int bg_dock_item = 2131165265;
        
public static int bg_drawer_card = 2131165266;
        
public static int bg_icon_button = 2131165267;
        
public static int bg_pill_button = 2131165268;
        
public static int bg_search = 2131165269;
        
public static int donate_support = 2131165278;
        
public static int ic_app_fallback = 2131165279;
        
public static int ic_apps = 2131165280;
        
public static int ic_bluetooth = 2131165281;
        
public static int ic_close = 2131165288;
        
public static int ic_file_image = 2131165289;
        
public static int ic_float_button = 2131165290;
        
public static int ic_folder = 2131165291;
        
public static int ic_launcher_foreground = 2131165292;
        
public static int ic_media_next = 2131165293;
        
public static int ic_media_pause = 2131165294;
        
public static int ic_media_play = 2131165295;
        
public static int ic_media_prev = 2131165296;
        
public static int ic_nav = 2131165297;
        
public static int ic_restore = 2131165298;
        
public static int ic_settings = 2131165299;
        
public static int ic_voice = 2131165300;
        
public static int ic_wifi = 2131165301;
        
public static int scrim_gradient = 2131165315;
        
public static int wallpaper_dusk = 2131165319;
        
public static int wallpaper_forest = 2131165320;
        
public static int wallpaper_ocean = 2131165321;
        
public static int wechat_qr = 2131165322;
        private drawable() {
        }
    }

    public static final class id {
        
public static int app_icon = 2131230781;
        
public static int app_label = 2131230782;
        
public static int apps_page = 2131230783;
        
public static int apps_recycler = 2131230784;
        
public static int clock = 2131230794;
        
public static int dock_bg = 2131230804;
        
public static int dock_container = 2131230805;
        
public static int dock_icon = 2131230806;
        
public static int dock_inner = 2131230807;
        
public static int dock_label = 2131230808;
        
public static int dock_recycler = 2131230809;
        
public static int drawer_close = 2131230810;
        
public static int drawer_hint = 2131230811;
        
public static int drawer_panel = 2131230812;
        
public static int drawer_recycler = 2131230813;
        
public static int drawer_root = 2131230814;
        
public static int drawer_search = 2131230815;
        
public static int fb_done = 2131230821;
        
public static int fb_footer = 2131230822;
        
public static int fb_grant = 2131230823;
        
public static int fb_list = 2131230824;
        
public static int fb_path = 2131230825;
        
public static int fb_roots = 2131230826;
        
public static int fb_status = 2131230827;
        
public static int fb_system = 2131230828;
        
public static int fb_up = 2131230829;
        
public static int file_check = 2131230830;
        
public static int file_meta = 2131230831;
        
public static int file_name = 2131230832;
        
public static int file_thumb = 2131230833;
        
public static int home_page = 2131230840;
        
public static int overlay_next = 2131230864;
        
public static int overlay_plate = 2131230865;
        
public static int overlay_prev = 2131230866;
        
public static int overlay_root = 2131230867;
        
public static int overlay_title = 2131230868;
        
public static int overlay_toggle = 2131230869;
        
public static int root = 2131230878;
        
public static int swipe_host = 2131230906;
        
public static int video_wallpaper = 2131230935;
        
public static int wallpaper = 2131230941;
        private id() {
        }
    }

    public static final class layout {
        
public static int activity_file_browser = 2131427356;
        
public static int activity_main = 2131427357;
        
public static int item_app = 2131427361;
        
public static int item_dock = 2131427362;
        
public static int item_file = 2131427363;
        
public static int overlay_player = 2131427370;
        
public static int panel_app_drawer = 2131427371;
        
public static int screen_apps = 2131427372;
        private layout() {
        }
    }

    public static final class mipmap {
        
public static int ic_launcher = 2131492864;
        private mipmap() {
        }
    }

    public static final class string {
        
public static int about_license = 2131558427;
        
public static int about_note = 2131558428;
        
public static int about_note_text = 2131558429;
        
public static int about_version = 2131558430;
        
public static int accessibility_desc = 2131558431;
        
public static int action_all_apps = 2131558432;
        
public static int action_bluetooth = 2131558433;
        
public static int action_media_next = 2131558434;
        
public static int action_media_prev = 2131558435;
        
public static int action_media_toggle = 2131558436;
        
public static int action_nav = 2131558437;
        
public static int action_settings = 2131558438;
        
public static int action_voice = 2131558439;
        
public static int action_wifi = 2131558440;
        
public static int app_hidden = 2131558442;
        
public static int app_icon_auto_value = 2131558443;
        
public static int app_name = 2131558444;
        
public static int backup_export_download = 2131558445;
        
public static int backup_export_pick_dir = 2131558446;
        
public static int backup_export_system = 2131558447;
        
public static int backup_export_title = 2131558448;
        
public static int backup_exported = 2131558449;
        
public static int backup_exported_to = 2131558450;
        
public static int backup_failed = 2131558451;
        
public static int backup_hint = 2131558452;
        
public static int backup_imported = 2131558453;
        
public static int backup_need_permission_go = 2131558454;
        
public static int backup_need_permission_later = 2131558455;
        
public static int backup_need_permission_msg = 2131558456;
        
public static int backup_need_permission_title = 2131558457;
        
public static int desktop_menu_apps = 2131558465;
        
public static int desktop_menu_home = 2131558466;
        
public static int desktop_menu_settings = 2131558467;
        
public static int desktop_menu_title = 2131558468;
        
public static int desktop_menu_wallpaper = 2131558469;
        
public static int dock_add_app = 2131558470;
        
public static int dock_added = 2131558471;
        
public static int dock_change_icon = 2131558472;
        
public static int dock_drag = 2131558473;
        
public static int dock_gap_hint = 2131558474;
        
public static int dock_icon_hint = 2131558475;
        
public static int dock_menu_settings = 2131558476;
        
public static int dock_remove = 2131558477;
        
public static int dock_removed = 2131558478;
        
public static int dock_replace = 2131558479;
        
public static int dock_replaced = 2131558480;
        
public static int dock_reset_icon = 2131558481;
        
public static int dock_width_hint = 2131558482;
        
public static int donate_button = 2131558483;
        
public static int donate_close = 2131558484;
        
public static int donate_never = 2131558485;
        
public static int donate_title = 2131558486;
        
public static int drawer_add_to_dock = 2131558487;
        
public static int drawer_close = 2131558488;
        
public static int drawer_hint_add = 2131558489;
        
public static int drawer_hint_normal = 2131558490;
        
public static int drawer_hint_replace = 2131558491;
        
public static int drawer_launch = 2131558492;
        
public static int drawer_search_hint = 2131558493;
        
public static int drawer_title = 2131558494;
        
public static int file_browser_denied = 2131558495;
        
public static int file_browser_done = 2131558496;
        
public static int file_browser_empty = 2131558497;
        
public static int file_browser_folder = 2131558498;
        
public static int file_browser_grant = 2131558499;
        
public static int file_browser_internal = 2131558500;
        
public static int file_browser_loading = 2131558501;
        
public static int file_browser_no_permission = 2131558502;
        
public static int file_browser_pick_dir = 2131558503;
        
public static int file_browser_pick_dir_hint = 2131558504;
        
public static int file_browser_root = 2131558505;
        
public static int file_browser_roots = 2131558506;
        
public static int file_browser_selected = 2131558507;
        
public static int file_browser_system = 2131558508;
        
public static int file_browser_up = 2131558509;
        
public static int file_source_builtin = 2131558510;
        
public static int file_source_system = 2131558511;
        
public static int file_source_title = 2131558512;
        
public static int float_action_apps = 2131558513;
        
public static int float_action_back = 2131558514;
        
public static int float_action_home = 2131558515;
        
public static int float_action_none = 2131558516;
        
public static int float_action_play = 2131558517;
        
public static int float_action_recents = 2131558518;
        
public static int float_action_settings = 2131558519;
        
public static int grid_4x3 = 2131558520;
        
public static int grid_4x4 = 2131558521;
        
public static int grid_5x3 = 2131558522;
        
public static int grid_5x4 = 2131558523;
        
public static int grid_6x3 = 2131558524;
        
public static int grid_6x4 = 2131558525;
        
public static int grid_auto = 2131558526;
        
public static int group_about = 2131558527;
        
public static int group_backup = 2131558528;
        
public static int group_clock = 2131558529;
        
public static int group_dock = 2131558530;
        
public static int group_launcher = 2131558531;
        
public static int group_overlays = 2131558532;
        
public static int group_wallpaper = 2131558533;
        
public static int hidden_apps_all_shown = 2131558534;
        
public static int hidden_apps_count = 2131558535;
        
public static int hidden_apps_number = 2131558536;
        
public static int hidden_apps_restore_hint = 2131558537;
        
public static int hidden_apps_saved = 2131558538;
        
public static int hidden_apps_show_all = 2131558539;
        
public static int hide_app = 2131558540;
        
public static int home_already_default = 2131558541;
        
public static int home_is_cytavia = 2131558542;
        
public static int home_is_other = 2131558543;
        
public static int home_no_other = 2131558544;
        
public static int home_request_failed = 2131558545;
        
public static int home_set_ok = 2131558546;
        
public static int home_switched = 2131558547;
        
public static int icon_failed = 2131558548;
        
public static int icon_reset = 2131558549;
        
public static int icon_saved = 2131558550;
        
public static int label_hint = 2131558551;
        
public static int launch_failed = 2131558552;
        
public static int no_app_for_action = 2131558553;
        
public static int onboard_access_msg = 2131558554;
        
public static int onboard_all_done = 2131558555;
        
public static int onboard_grant = 2131558556;
        
public static int onboard_granted = 2131558557;
        
public static int onboard_home_msg = 2131558558;
        
public static int onboard_later = 2131558559;
        
public static int onboard_listener_msg = 2131558560;
        
public static int onboard_media_msg = 2131558561;
        
public static int onboard_no_page = 2131558562;
        
public static int onboard_not_granted = 2131558563;
        
public static int onboard_overlay_msg = 2131558564;
        
public static int onboard_partial = 2131558565;
        
public static int onboard_title = 2131558566;
        
public static int overlay_add_failed = 2131558567;
        
public static int overlay_channel_desc = 2131558568;
        
public static int overlay_channel_name = 2131558569;
        
public static int overlay_need_accessibility = 2131558570;
        
public static int overlay_need_listener = 2131558571;
        
public static int overlay_need_permission = 2131558572;
        
public static int overlay_no_music = 2131558573;
        
public static int permission_granted = 2131558574;
        
public static int permission_not_granted = 2131558575;
        
public static int pos_hidden = 2131558576;
        
public static int pos_top_center = 2131558577;
        
public static int pos_top_left = 2131558578;
        
public static int pos_top_right = 2131558579;
        
public static int setting_accessibility_permission = 2131558581;
        
public static int setting_alpha = 2131558582;
        
public static int setting_app_grid = 2131558583;
        
public static int setting_app_icon_auto = 2131558584;
        
public static int setting_app_icon_size = 2131558585;
        
public static int setting_app_name_size = 2131558586;
        
public static int setting_app_show_name = 2131558587;
        
public static int setting_backup_export = 2131558588;
        
public static int setting_backup_import = 2131558589;
        
public static int setting_blur = 2131558590;
        
public static int setting_clock_24h = 2131558591;
        
public static int setting_clock_date = 2131558592;
        
public static int setting_clock_gap = 2131558593;
        
public static int setting_clock_pos = 2131558594;
        
public static int setting_clock_show = 2131558595;
        
public static int setting_clock_size = 2131558596;
        
public static int setting_corner = 2131558597;
        
public static int setting_current_home = 2131558598;
        
public static int setting_default_home = 2131558599;
        
public static int setting_dim = 2131558600;
        
public static int setting_dock_gap = 2131558601;
        
public static int setting_dock_name_size = 2131558602;
        
public static int setting_dock_show_name = 2131558603;
        
public static int setting_dock_side = 2131558604;
        
public static int setting_dock_style = 2131558605;
        
public static int setting_dock_tone = 2131558606;
        
public static int setting_dock_width = 2131558607;
        
public static int setting_float_alpha = 2131558608;
        
public static int setting_float_icon = 2131558609;
        
public static int setting_float_long = 2131558610;
        
public static int setting_float_reset_icon = 2131558611;
        
public static int setting_float_short = 2131558612;
        
public static int setting_float_size = 2131558613;
        
public static int setting_floating_button = 2131558614;
        
public static int setting_floating_player = 2131558615;
        
public static int setting_hidden_apps = 2131558616;
        
public static int setting_icon_size = 2131558617;
        
public static int setting_keep_awake = 2131558618;
        
public static int setting_notification_permission = 2131558619;
        
public static int setting_overlay_permission = 2131558620;
        
public static int setting_player_alpha = 2131558621;
        
public static int setting_player_height = 2131558622;
        
public static int setting_player_width = 2131558623;
        
public static int setting_refresh_apps = 2131558624;
        
public static int setting_reset_all = 2131558625;
        
public static int setting_restore_home = 2131558626;
        
public static int setting_wallpaper = 2131558627;
        
public static int settings_auth = 2131558628;
        
public static int settings_back = 2131558629;
        
public static int settings_browse = 2131558630;
        
public static int settings_cancel = 2131558631;
        
public static int settings_choose = 2131558632;
        
public static int settings_open = 2131558633;
        
public static int settings_save = 2131558634;
        
public static int settings_saved = 2131558635;
        
public static int settings_subtitle = 2131558636;
        
public static int settings_title = 2131558637;
        
public static int side_bottom = 2131558638;
        
public static int side_left = 2131558639;
        
public static int side_right = 2131558640;
        
public static int slideshow_count = 2131558641;
        
public static int slideshow_empty = 2131558642;
        
public static int slideshow_interval = 2131558643;
        
public static int style_frosted = 2131558645;
        
public static int style_full = 2131558646;
        
public static int tile_restore_desktop = 2131558647;
        
public static int tone_black = 2131558648;
        
public static int tone_white = 2131558649;
        
public static int update_button = 2131558650;
        
public static int update_title = 2131558651;
        
public static int video_empty = 2131558652;
        
public static int video_selected = 2131558653;
        
public static int wallpaper_clear_list = 2131558654;
        
public static int wallpaper_clear_video = 2131558655;
        
public static int wallpaper_color = 2131558656;
        
public static int wallpaper_dusk = 2131558657;
        
public static int wallpaper_forest = 2131558658;
        
public static int wallpaper_local = 2131558659;
        
public static int wallpaper_ocean = 2131558660;
        
public static int wallpaper_saved = 2131558661;
        
public static int wallpaper_single = 2131558662;
        
public static int wallpaper_slideshow = 2131558663;
        
public static int wallpaper_system = 2131558664;
        
public static int wallpaper_title = 2131558665;
        
public static int wallpaper_video = 2131558666;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_CytaVia = 2131624180;
        private style() {
        }
    }

    public static final class xml {
        
public static int accessibility_config = 2131755008;
        
public static int backup_rules = 2131755009;
        
public static int data_extraction_rules = 2131755010;
        private xml() {
        }
    }

}
