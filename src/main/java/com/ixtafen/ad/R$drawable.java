/*
 * Pairs each of 871 names with a fixed int value, held only as public static final int fields, so
 * a value is read as R$drawable.name and nothing is computed at run time. The names appear in
 * alphabetical order, and the hexadecimal values rise strictly with them from 0x7f070006 to
 * 0x7f0704a7, so every value is distinct. Each field is a constant variable in the Java sense.
 * Classes that use one copy its value into their own class files when they are compiled, and they
 * can use it as a switch case label. No state is shared and no call order applies.
 */
package com.ixtafen.ad;

/**
 * Declared final, so no subclass can add names under this type. Every value shares the upper half
 * 0x7f07 and differs only in the lower 16 bits, which span 0x0006 to 0x04a7. In decimal,
 * 0x7f070000 is 2131165184. The first value is therefore 2131165184 + 6 = 2131165190 and the last
 * is 2131165184 + 1191 = 2131166375. A value printed in decimal can be traced to its field by
 * subtracting 2131165184 and writing the remainder in hex.
 */
public final class R$drawable {
    /**
     * The 79 abc_ names, through abc_vector_test, hold the consecutive values 0x7f070006 to
     * 0x7f070054. Within this run a name's value is 0x7f070006 plus its position counted from
     * zero. For example, abc_ic_ab_back_material is 21 places down, and 0x06 + 21 = 0x1b gives its
     * value 0x7f07001b. The rule applies only inside this run: the next name,
     * anythink_browser_close_icon, jumps ahead by 6.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;
    public static final int abc_action_bar_item_background_material = 0x7f070007;
    public static final int abc_btn_borderless_material = 0x7f070008;
    public static final int abc_btn_check_material = 0x7f070009;
    public static final int abc_btn_check_material_anim = 0x7f07000a;
    /**
     * Digits at the end of a name are part of the identifier, not an offset.
     * abc_btn_check_to_on_mtrl_000 is 0x7f07000b and abc_btn_check_to_on_mtrl_015 is 0x7f07000c,
     * one apart rather than fifteen. The same holds for the _00001 and _00012 switch names below
     * (0x7f070013 and 0x7f070014) and for the scrubber _000 and _005 names (0x7f07003c and
     * 0x7f07003d).
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000b;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000c;
    public static final int abc_btn_colored_material = 0x7f07000d;
    public static final int abc_btn_default_mtrl_shape = 0x7f07000e;
    public static final int abc_btn_radio_material = 0x7f07000f;
    public static final int abc_btn_radio_material_anim = 0x7f070010;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070011;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070012;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070013;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070014;
    public static final int abc_cab_background_internal_bg = 0x7f070015;
    public static final int abc_cab_background_top_material = 0x7f070016;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f070017;
    public static final int abc_control_background_material = 0x7f070018;
    public static final int abc_dialog_material_background = 0x7f070019;
    public static final int abc_edit_text_material = 0x7f07001a;
    public static final int abc_ic_ab_back_material = 0x7f07001b;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001c;
    public static final int abc_ic_clear_material = 0x7f07001d;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f07001e;
    public static final int abc_ic_go_search_api_material = 0x7f07001f;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070020;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070021;
    public static final int abc_ic_menu_overflow_material = 0x7f070022;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070023;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070024;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070025;
    public static final int abc_ic_search_api_material = 0x7f070026;
    public static final int abc_ic_voice_search_api_material = 0x7f070027;
    /**
     * Each holo_dark name is followed by its holo_light twin at the next value, because dark sorts
     * before light. Here they are 0x7f070028 and 0x7f070029. The list_pressed,
     * list_selector_background_transition, list_selector_disabled and list_selector pairs below
     * keep the same +1 step, ending at 0x7f070034 and 0x7f070035. The two members of a pair are
     * different values.
     */
    public static final int abc_item_background_holo_dark = 0x7f070028;
    public static final int abc_item_background_holo_light = 0x7f070029;
    public static final int abc_list_divider_material = 0x7f07002a;
    public static final int abc_list_divider_mtrl_alpha = 0x7f07002b;
    public static final int abc_list_focused_holo = 0x7f07002c;
    public static final int abc_list_longpressed_holo = 0x7f07002d;
    public static final int abc_list_pressed_holo_dark = 0x7f07002e;
    public static final int abc_list_pressed_holo_light = 0x7f07002f;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f070030;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f070031;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f070032;
    public static final int abc_list_selector_disabled_holo_light = 0x7f070033;
    public static final int abc_list_selector_holo_dark = 0x7f070034;
    public static final int abc_list_selector_holo_light = 0x7f070035;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070036;
    public static final int abc_popup_background_mtrl_mult = 0x7f070037;
    public static final int abc_ratingbar_indicator_material = 0x7f070038;
    public static final int abc_ratingbar_material = 0x7f070039;
    public static final int abc_ratingbar_small_material = 0x7f07003a;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f07003b;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f07003c;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f07003d;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f07003e;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f07003f;
    public static final int abc_seekbar_thumb_material = 0x7f070040;
    public static final int abc_seekbar_tick_mark_material = 0x7f070041;
    public static final int abc_seekbar_track_material = 0x7f070042;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f070043;
    public static final int abc_spinner_textfield_background_material = 0x7f070044;
    public static final int abc_star_black_48dp = 0x7f070045;
    public static final int abc_star_half_black_48dp = 0x7f070046;
    public static final int abc_switch_thumb_material = 0x7f070047;
    public static final int abc_switch_track_mtrl_alpha = 0x7f070048;
    public static final int abc_tab_indicator_material = 0x7f070049;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f07004a;
    public static final int abc_text_cursor_material = 0x7f07004b;
    public static final int abc_text_select_handle_left_mtrl = 0x7f07004c;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f07004d;
    public static final int abc_text_select_handle_right_mtrl = 0x7f07004e;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f07004f;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f070050;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070051;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070052;
    public static final int abc_textfield_search_material = 0x7f070053;
    public static final int abc_vector_test = 0x7f070054;
    /**
     * The value steps from abc_vector_test at 0x7f070054 straight to 0x7f07005a, a jump of 6, so a
     * position counted from 0x7f070006 no longer gives the value. From here the 118 anythink_
     * names hold consecutive values up to 0x7f0700cf. Inside this run the value is 0x7f07005a plus
     * the position: anythink_core_loading sits 23 places in, and 0x5a + 23 = 0x71 matches its
     * 0x7f070071.
     */
    public static final int anythink_browser_close_icon = 0x7f07005a;
    public static final int anythink_browser_left_icon = 0x7f07005b;
    public static final int anythink_browser_refresh_icon = 0x7f07005c;
    public static final int anythink_browser_right_icon = 0x7f07005d;
    public static final int anythink_browser_unleft_icon = 0x7f07005e;
    public static final int anythink_browser_unright_icon = 0x7f07005f;
    /**
     * The anythink_cm_ backward and forward groups have suffixes that sort as disabled, nor,
     * selected, so each group takes three adjacent values: 0x7f070060 to 0x7f070062 and 0x7f070066
     * to 0x7f070068. The exits and refresh groups have only nor and selected. Stepping by three
     * from backward_disabled gives 0x60 + 3 = 0x63, which is anythink_cm_end_animation, not an
     * exits name.
     */
    public static final int anythink_cm_backward_disabled = 0x7f070060;
    public static final int anythink_cm_backward_nor = 0x7f070061;
    public static final int anythink_cm_backward_selected = 0x7f070062;
    public static final int anythink_cm_end_animation = 0x7f070063;
    public static final int anythink_cm_exits_nor = 0x7f070064;
    public static final int anythink_cm_exits_selected = 0x7f070065;
    public static final int anythink_cm_forward_disabled = 0x7f070066;
    public static final int anythink_cm_forward_nor = 0x7f070067;
    public static final int anythink_cm_forward_selected = 0x7f070068;
    public static final int anythink_cm_head = 0x7f070069;
    public static final int anythink_cm_highlight = 0x7f07006a;
    public static final int anythink_cm_progress = 0x7f07006b;
    public static final int anythink_cm_refresh_nor = 0x7f07006c;
    public static final int anythink_cm_refresh_selected = 0x7f07006d;
    public static final int anythink_cm_tail = 0x7f07006e;
    public static final int anythink_confirm_dialog_btn_cta = 0x7f07006f;
    public static final int anythink_core_icon_close = 0x7f070070;
    public static final int anythink_core_loading = 0x7f070071;
    /**
     * The seven anythink_expressad_alertview_ names take 0x7f070072 to 0x7f070078 and share their
     * suffixes with the mbridge_cm_alertview_ names at 0x7f070386 to 0x7f07038c. The two runs
     * differ by 0x314 throughout, for example 0x72 + 0x314 = 0x386. The reward names further down
     * differ by 0x318 instead, so no single offset converts one prefix's values into the other's.
     */
    public static final int anythink_expressad_alertview_bg = 0x7f070072;
    public static final int anythink_expressad_alertview_cancel_bg = 0x7f070073;
    public static final int anythink_expressad_alertview_cancel_bg_nor = 0x7f070074;
    public static final int anythink_expressad_alertview_cancel_bg_pressed = 0x7f070075;
    public static final int anythink_expressad_alertview_confirm_bg = 0x7f070076;
    public static final int anythink_expressad_alertview_confirm_bg_nor = 0x7f070077;
    public static final int anythink_expressad_alertview_confirm_bg_pressed = 0x7f070078;
    public static final int anythink_expressad_backward = 0x7f070079;
    public static final int anythink_expressad_exits = 0x7f07007a;
    public static final int anythink_expressad_forward = 0x7f07007b;
    public static final int anythink_expressad_progress_drawable = 0x7f07007c;
    public static final int anythink_expressad_refresh = 0x7f07007d;
    /**
     * The 51 anythink_myoffer_ names run without a break from 0x7f07007e to 0x7f0700b0. In a set
     * such as bg_feedback_button, the name without a state suffix sorts first because a string
     * sorts before any longer string it begins. So the base is 0x7f070084, then _normal 0x85,
     * _normal_half_screen 0x86 and _pressed 0x87, each a distinct value.
     */
    public static final int anythink_myoffer_banner_close = 0x7f07007e;
    public static final int anythink_myoffer_bg_banner = 0x7f07007f;
    public static final int anythink_myoffer_bg_banner_ad_choice = 0x7f070080;
    public static final int anythink_myoffer_bg_bottom_banner = 0x7f070081;
    public static final int anythink_myoffer_bg_btn_cta = 0x7f070082;
    public static final int anythink_myoffer_bg_btn_cta_banner = 0x7f070083;
    public static final int anythink_myoffer_bg_feedback_button = 0x7f070084;
    public static final int anythink_myoffer_bg_feedback_button_normal = 0x7f070085;
    public static final int anythink_myoffer_bg_feedback_button_normal_half_screen = 0x7f070086;
    public static final int anythink_myoffer_bg_feedback_button_pressed = 0x7f070087;
    public static final int anythink_myoffer_bg_feedback_dialog = 0x7f070088;
    public static final int anythink_myoffer_bg_feedback_submit = 0x7f070089;
    public static final int anythink_myoffer_bg_feedback_submit_normal = 0x7f07008a;
    public static final int anythink_myoffer_bg_feedback_submit_pressed = 0x7f07008b;
    public static final int anythink_myoffer_bg_feedback_textview = 0x7f07008c;
    public static final int anythink_myoffer_bg_feedback_textview_color = 0x7f07008d;
    public static final int anythink_myoffer_bg_feedback_textview_normal = 0x7f07008e;
    public static final int anythink_myoffer_bg_feedback_textview_pressed = 0x7f07008f;
    public static final int anythink_myoffer_bg_native = 0x7f070090;
    public static final int anythink_myoffer_btn_close = 0x7f070091;
    public static final int anythink_myoffer_btn_close_pressed = 0x7f070092;
    public static final int anythink_myoffer_feedback_dialog_close = 0x7f070093;
    /**
     * The full_screen and half_screen mute names are separate values, 0x7f070094 and 0x7f07009a.
     * They are six apart because the five half_screen_bg_feedback names sort between them at 0x95
     * to 0x99, and neither value can be reached from the other by a fixed step.
     */
    public static final int anythink_myoffer_full_screen_btn_video_mute = 0x7f070094;
    public static final int anythink_myoffer_half_screen_bg_feedback_button = 0x7f070095;
    public static final int anythink_myoffer_half_screen_bg_feedback_button_normal = 0x7f070096;
    public static final int anythink_myoffer_half_screen_bg_feedback_button_pressed = 0x7f070097;
    public static final int anythink_myoffer_half_screen_bg_feedback_normal = 0x7f070098;
    public static final int anythink_myoffer_half_screen_bg_feedback_pressed = 0x7f070099;
    public static final int anythink_myoffer_half_screen_btn_video_mute = 0x7f07009a;
    public static final int anythink_myoffer_half_screen_close = 0x7f07009b;
    public static final int anythink_myoffer_half_screen_close_normal = 0x7f07009c;
    public static final int anythink_myoffer_half_screen_close_pressed = 0x7f07009d;
    /**
     * Each mute name sits one below its no_mute partner, because m sorts before n.
     * half_screen_video_mute is 0x7f07009e and half_screen_video_no_mute is 0x7f07009f. Further
     * down, video_mute and video_no_mute are 0x7f0700af and 0x7f0700b0.
     */
    public static final int anythink_myoffer_half_screen_video_mute = 0x7f07009e;
    public static final int anythink_myoffer_half_screen_video_no_mute = 0x7f07009f;
    public static final int anythink_myoffer_loading = 0x7f0700a0;
    public static final int anythink_myoffer_panel_textview_1 = 0x7f0700a1;
    public static final int anythink_myoffer_panel_textview_2 = 0x7f0700a2;
    public static final int anythink_myoffer_panel_textview_banner = 0x7f0700a3;
    public static final int anythink_myoffer_splash_ad_bg = 0x7f0700a4;
    public static final int anythink_myoffer_splash_ad_bg_single = 0x7f0700a5;
    public static final int anythink_myoffer_splash_bg_btn_cta_asseblem = 0x7f0700a6;
    public static final int anythink_myoffer_splash_bg_btn_cta_single = 0x7f0700a7;
    public static final int anythink_myoffer_splash_bg_skip_single = 0x7f0700a8;
    public static final int anythink_myoffer_splash_btn = 0x7f0700a9;
    public static final int anythink_myoffer_splash_land_bottom_bg = 0x7f0700aa;
    public static final int anythink_myoffer_splash_skip_bg = 0x7f0700ab;
    public static final int anythink_myoffer_splash_star = 0x7f0700ac;
    public static final int anythink_myoffer_splash_star_gray = 0x7f0700ad;
    public static final int anythink_myoffer_video_close = 0x7f0700ae;
    public static final int anythink_myoffer_video_mute = 0x7f0700af;
    public static final int anythink_myoffer_video_no_mute = 0x7f0700b0;
    /**
     * The eleven anythink_plugin_ names hold 0x7f0700b1 to 0x7f0700bb. Their splash_star and
     * splash_star_gray pair, 0x7f0700ba and 0x7f0700bb, repeats the suffixes of the
     * myoffer_splash_star pair at 0x7f0700ac and 0x7f0700ad, but the two pairs are unrelated
     * values.
     */
    public static final int anythink_plugin_banner_ad_bg = 0x7f0700b1;
    public static final int anythink_plugin_banner_cta_bg = 0x7f0700b2;
    public static final int anythink_plugin_banner_icon_close = 0x7f0700b3;
    public static final int anythink_plugin_splash_ad_bg = 0x7f0700b4;
    public static final int anythink_plugin_splash_ad_logo = 0x7f0700b5;
    public static final int anythink_plugin_splash_btn = 0x7f0700b6;
    public static final int anythink_plugin_splash_btn_bg = 0x7f0700b7;
    public static final int anythink_plugin_splash_default_bg = 0x7f0700b8;
    public static final int anythink_plugin_splash_skip_bg = 0x7f0700b9;
    public static final int anythink_plugin_splash_star = 0x7f0700ba;
    public static final int anythink_plugin_splash_star_gray = 0x7f0700bb;
    /**
     * The 17 anythink_reward_ names span 0x7f0700bc to 0x7f0700cc and repeat, suffix for suffix,
     * the first 17 mbridge_reward_ names at 0x7f0703d4 to 0x7f0703e4. Here the distance is 0x318:
     * reward_close is 0x7f0700bd against 0x7f0703d5, not the 0x314 seen for the alertview names.
     * The mbridge run also has two more names, progressbar_bg and time_count_num_bg, with no
     * anythink_ counterpart.
     */
    public static final int anythink_reward_activity_ad_end_land_des_rl_hot = 0x7f0700bc;
    public static final int anythink_reward_close = 0x7f0700bd;
    public static final int anythink_reward_close_ec = 0x7f0700be;
    public static final int anythink_reward_end_close_shape_oval = 0x7f0700bf;
    public static final int anythink_reward_end_land_shape = 0x7f0700c0;
    public static final int anythink_reward_end_pager_logo = 0x7f0700c1;
    public static final int anythink_reward_end_shape_oval = 0x7f0700c2;
    public static final int anythink_reward_flag_cn = 0x7f0700c3;
    public static final int anythink_reward_flag_en = 0x7f0700c4;
    public static final int anythink_reward_notice = 0x7f0700c5;
    public static final int anythink_reward_shape_end_pager = 0x7f0700c6;
    public static final int anythink_reward_shape_progress = 0x7f0700c7;
    public static final int anythink_reward_sound_close = 0x7f0700c8;
    public static final int anythink_reward_sound_open = 0x7f0700c9;
    public static final int anythink_reward_user = 0x7f0700ca;
    public static final int anythink_reward_vast_end_close = 0x7f0700cb;
    public static final int anythink_reward_vast_end_ok = 0x7f0700cc;
    /**
     * Three star values close the anythink_ run: full_star 0x7f0700cd, full_while_star 0x7f0700ce
     * and half_star 0x7f0700cf. Their mbridge_video_common_ twins are 0x322 higher, a third
     * distinct distance between the two prefixes.
     */
    public static final int anythink_video_common_full_star = 0x7f0700cd;
    public static final int anythink_video_common_full_while_star = 0x7f0700ce;
    public static final int anythink_video_common_half_star = 0x7f0700cf;
    /**
     * The avd_ pair at 0x7f0700d0 and 0x7f0700d1 continues the anythink_ run without a gap.
     * Together they make 120 adjacent values from 0x7f07005a (0xd1 - 0x5a + 1 = 120).
     * hide_password sorts before show_password, so the hide value is the lower one.
     */
    public static final int avd_hide_password = 0x7f0700d0;
    public static final int avd_show_password = 0x7f0700d1;
    /**
     * Values jump from 0x7f0700d1 to 0x7f0700d7 here, so the bd_ names form a new run of two,
     * 0x7f0700d7 and 0x7f0700d8. Another jump, of ten, follows before the btn_ names.
     */
    public static final int bd_bg_square_round_corner_blue = 0x7f0700d7;
    public static final int bd_progress_bar_horizontal_blue = 0x7f0700d8;
    /**
     * The eight btn_ names fill 0x7f0700e2 to 0x7f0700e9. Alphabetical order places each animation
     * between its two end states: checkbox_checked 0xe2, checked_to_unchecked 0xe3, unchecked
     * 0xe4, unchecked_to_checked 0xe5. The radio names repeat the pattern with off, off_to_on, on
     * and on_to_off at 0xe6 to 0xe9.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f0700e2;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0700e3;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f0700e4;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0700e5;
    public static final int btn_radio_off_mtrl = 0x7f0700e6;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0700e7;
    public static final int btn_radio_on_mtrl = 0x7f0700e8;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0700e9;
    /**
     * After a jump of 26 from 0x7f0700e9, the five design_ names hold 0x7f070103 to 0x7f070107,
     * and dialog_bg follows at 0x7f070108 with no gap. A run of adjacent values can cross a change
     * of prefix, so a prefix does not mark where a run begins or ends.
     */
    public static final int design_fab_background = 0x7f070103;
    public static final int design_ic_visibility = 0x7f070104;
    public static final int design_ic_visibility_off = 0x7f070105;
    public static final int design_password_eye = 0x7f070106;
    public static final int design_snackbar_background = 0x7f070107;
    public static final int dialog_bg = 0x7f070108;
    /**
     * A jump of 23 from dialog_bg leads to the 28 gdt_ names at 0x7f07011f to 0x7f07013a. They run
     * straight on into the 96 hiad_ names, which end at 0x7f07019a, giving 124 adjacent values in
     * all. Each off and on pair keeps off below on: the express volume pair at 0x7f070129 and
     * 0x7f07012a, the native pair at 0x7f070130 and 0x7f070131, and the plain pair at 0x7f070139
     * and 0x7f07013a.
     */
    public static final int gdt_ic_back = 0x7f07011f;
    public static final int gdt_ic_browse = 0x7f070120;
    public static final int gdt_ic_download = 0x7f070121;
    public static final int gdt_ic_enter_fullscreen = 0x7f070122;
    public static final int gdt_ic_exit_fullscreen = 0x7f070123;
    public static final int gdt_ic_express_back_to_port = 0x7f070124;
    public static final int gdt_ic_express_close = 0x7f070125;
    public static final int gdt_ic_express_enter_fullscreen = 0x7f070126;
    public static final int gdt_ic_express_pause = 0x7f070127;
    public static final int gdt_ic_express_play = 0x7f070128;
    public static final int gdt_ic_express_volume_off = 0x7f070129;
    public static final int gdt_ic_express_volume_on = 0x7f07012a;
    public static final int gdt_ic_gesture_arrow_down = 0x7f07012b;
    public static final int gdt_ic_gesture_arrow_right = 0x7f07012c;
    public static final int gdt_ic_gesture_hand = 0x7f07012d;
    public static final int gdt_ic_native_back = 0x7f07012e;
    public static final int gdt_ic_native_download = 0x7f07012f;
    public static final int gdt_ic_native_volume_off = 0x7f070130;
    public static final int gdt_ic_native_volume_on = 0x7f070131;
    public static final int gdt_ic_pause = 0x7f070132;
    public static final int gdt_ic_play = 0x7f070133;
    public static final int gdt_ic_progress_thumb_normal = 0x7f070134;
    public static final int gdt_ic_replay = 0x7f070135;
    public static final int gdt_ic_seekbar_background = 0x7f070136;
    public static final int gdt_ic_seekbar_progress = 0x7f070137;
    public static final int gdt_ic_video_detail_close = 0x7f070138;
    public static final int gdt_ic_volume_off = 0x7f070139;
    public static final int gdt_ic_volume_on = 0x7f07013a;
    /**
     * The 96 hiad_ names occupy 0x7f07013b to 0x7f07019a. A name's value here is 0x7f07013b plus
     * its position in the run. hiad_close_btn is 37 places in, and 0x13b + 37 = 0x160 gives its
     * value 0x7f070160.
     */
    public static final int hiad_ad_adchoice = 0x7f07013b;
    public static final int hiad_ad_whythisad_i = 0x7f07013c;
    /**
     * Each _hm name in this group follows its base name at the next value. installing is
     * 0x7f07013d and installing_hm 0x7f07013e; normal is 0x7f07013f and normal_hm 0x7f070140;
     * processing is 0x7f070141 and processing_hm 0x7f070142. The same +1 pairing holds for
     * ar_detail_card_button and its _hm at 0x7f070148 and 0x7f070149.
     */
    public static final int hiad_app_down_btn_installing = 0x7f07013d;
    public static final int hiad_app_down_btn_installing_hm = 0x7f07013e;
    public static final int hiad_app_down_btn_normal = 0x7f07013f;
    public static final int hiad_app_down_btn_normal_hm = 0x7f070140;
    public static final int hiad_app_down_btn_processing = 0x7f070141;
    public static final int hiad_app_down_btn_processing_hm = 0x7f070142;
    public static final int hiad_ar_btn_3d_chosen = 0x7f070143;
    public static final int hiad_ar_btn_3d_unchosen = 0x7f070144;
    public static final int hiad_ar_btn_ar_chosen = 0x7f070145;
    public static final int hiad_ar_btn_ar_unchosen = 0x7f070146;
    public static final int hiad_ar_detail_card = 0x7f070147;
    public static final int hiad_ar_detail_card_button = 0x7f070148;
    public static final int hiad_ar_detail_card_button_hm = 0x7f070149;
    public static final int hiad_arrow_scan = 0x7f07014a;
    public static final int hiad_banner_close_btn = 0x7f07014b;
    public static final int hiad_banner_skip_whythisad = 0x7f07014c;
    public static final int hiad_bg_ad_label = 0x7f07014d;
    public static final int hiad_bg_ad_label_half = 0x7f07014e;
    public static final int hiad_bg_permission_circle = 0x7f07014f;
    public static final int hiad_bg_reward_mute_button = 0x7f070150;
    public static final int hiad_bg_skip_text = 0x7f070151;
    public static final int hiad_btn_bg_selector = 0x7f070152;
    public static final int hiad_btn_continue = 0x7f070153;
    public static final int hiad_btn_continue_pressed = 0x7f070154;
    public static final int hiad_btn_open_normal = 0x7f070155;
    public static final int hiad_btn_open_pressed = 0x7f070156;
    public static final int hiad_choices_adchoice = 0x7f070157;
    public static final int hiad_choices_feedback_background = 0x7f070158;
    public static final int hiad_choices_feedback_close = 0x7f070159;
    public static final int hiad_choices_feedback_focus = 0x7f07015a;
    public static final int hiad_choices_feedback_normal = 0x7f07015b;
    public static final int hiad_choices_feedback_press = 0x7f07015c;
    public static final int hiad_choices_feedback_special = 0x7f07015d;
    public static final int hiad_choices_feedback_x = 0x7f07015e;
    public static final int hiad_choices_whythisad_x = 0x7f07015f;
    public static final int hiad_close_btn = 0x7f070160;
    public static final int hiad_close_button = 0x7f070161;
    public static final int hiad_default_app_icon = 0x7f070162;
    public static final int hiad_default_endcard_bg = 0x7f070163;
    public static final int hiad_default_popup_bg = 0x7f070164;
    public static final int hiad_default_slogan = 0x7f070165;
    /**
     * The extand_ names come in sets of four, ordered base, _elderly, _hm, _hm_elderly. installing
     * spans 0x7f070166 to 0x7f070169, processing 0x7f07016a to 0x7f07016d, and landing normal
     * 0x7f07016e to 0x7f070171. The pattern stops at pre_scan, which has only base and _elderly at
     * 0x7f070172 and 0x7f070173. A step of four from the pre_scan base, 0x172 + 4 = 0x176, lands
     * on hiad_hm_close_btn.
     */
    public static final int hiad_extand_app_down_btn_installing = 0x7f070166;
    public static final int hiad_extand_app_down_btn_installing_elderly = 0x7f070167;
    public static final int hiad_extand_app_down_btn_installing_hm = 0x7f070168;
    public static final int hiad_extand_app_down_btn_installing_hm_elderly = 0x7f070169;
    public static final int hiad_extand_app_down_btn_processing = 0x7f07016a;
    public static final int hiad_extand_app_down_btn_processing_elderly = 0x7f07016b;
    public static final int hiad_extand_app_down_btn_processing_hm = 0x7f07016c;
    public static final int hiad_extand_app_down_btn_processing_hm_elderly = 0x7f07016d;
    public static final int hiad_extand_landing_app_down_btn_normal = 0x7f07016e;
    public static final int hiad_extand_landing_app_down_btn_normal_elderly = 0x7f07016f;
    public static final int hiad_extand_landing_app_down_btn_normal_hm = 0x7f070170;
    public static final int hiad_extand_landing_app_down_btn_normal_hm_elderly = 0x7f070171;
    public static final int hiad_extand_landing_app_down_btn_pre_scan = 0x7f070172;
    public static final int hiad_extand_landing_app_down_btn_pre_scan_elderly = 0x7f070173;
    /**
     * The hiad_hm_ names, 0x7f070174 to 0x7f070177, sort after hiad_extand_ because the first
     * letter after hiad_ decides the order. They therefore sit far from hiad_bg_ad_label at
     * 0x7f07014d, even though hiad_hm_bg_ad_label shares its suffix.
     */
    public static final int hiad_hm_bg_ad_label = 0x7f070174;
    public static final int hiad_hm_bg_skip_text = 0x7f070175;
    public static final int hiad_hm_close_btn = 0x7f070176;
    public static final int hiad_hm_info = 0x7f070177;
    public static final int hiad_ic_details_more_normal = 0x7f070178;
    public static final int hiad_ic_load_fail = 0x7f070179;
    public static final int hiad_ic_pro_icon = 0x7f07017a;
    public static final int hiad_installed_notify_close = 0x7f07017b;
    public static final int hiad_installed_notify_view_bg = 0x7f07017c;
    public static final int hiad_landing_app_down_btn_normal = 0x7f07017d;
    /**
     * The eight linked_ names fill 0x7f07017e to 0x7f070185. installing_elderly follows installing
     * at +1, as in the extand_ sets. The video and voice names take the next six values in
     * alphabetical order, with voice_off at 0x7f070184 before voice_on at 0x7f070185.
     */
    public static final int hiad_linked_app_down_btn_installing = 0x7f07017e;
    public static final int hiad_linked_app_down_btn_installing_elderly = 0x7f07017f;
    public static final int hiad_linked_video_fullscreen = 0x7f070180;
    public static final int hiad_linked_video_pause = 0x7f070181;
    public static final int hiad_linked_video_play = 0x7f070182;
    public static final int hiad_linked_video_refresh = 0x7f070183;
    public static final int hiad_linked_voice_off = 0x7f070184;
    public static final int hiad_linked_voice_on = 0x7f070185;
    public static final int hiad_loading_image = 0x7f070186;
    public static final int hiad_opendevice_arrow_hm = 0x7f070187;
    public static final int hiad_pause = 0x7f070188;
    public static final int hiad_play = 0x7f070189;
    public static final int hiad_scan = 0x7f07018a;
    /**
     * The four hiad_selector_ values, 0x7f07018b to 0x7f07018e, stand apart from the ar_btn 3d and
     * ar chosen and unchosen values at 0x7f070143 to 0x7f070146, although they share the 3d and ar
     * words.
     */
    public static final int hiad_selector_3d_btn = 0x7f07018b;
    public static final int hiad_selector_ar_btn = 0x7f07018c;
    public static final int hiad_selector_bg_btn_continue = 0x7f07018d;
    public static final int hiad_selector_ic_sound_check = 0x7f07018e;
    public static final int hiad_shake_phone = 0x7f07018f;
    public static final int hiad_splash_circle_bg = 0x7f070190;
    public static final int hiad_splash_pro_bg = 0x7f070191;
    public static final int hiad_splash_pro_bg_scan = 0x7f070192;
    public static final int hiad_swipe_arrow = 0x7f070193;
    public static final int hiad_switch_selector = 0x7f070194;
    public static final int hiad_video_buffer_progress = 0x7f070195;
    public static final int hiad_video_mute = 0x7f070196;
    public static final int hiad_video_progress_horizontal = 0x7f070197;
    public static final int hiad_video_progress_horizontal_hm = 0x7f070198;
    public static final int hiad_video_seekbar_thumb = 0x7f070199;
    public static final int hiad_video_unmute = 0x7f07019a;
    /**
     * The hw_ names start after a step of three from 0x7f07019a and take 0x7f07019d to 0x7f07019f.
     * hwbutton_text_normal_emui follows at 0x7f0701a0; hw_ sorts before hwbutton because
     * underscore, code 95, is lower than b, code 98.
     */
    public static final int hw_button_bg_abortdownload = 0x7f07019d;
    public static final int hw_button_bg_download = 0x7f07019e;
    public static final int hw_button_bg_emui10 = 0x7f07019f;
    public static final int hwbutton_text_normal_emui = 0x7f0701a0;
    /**
     * The nine ic_ names are spread thinly: 0x7f0701aa, 0x7f0701c2, 0x7f0701c7, four adjacent
     * ic_mtrl_ values from 0x7f0701cf to 0x7f0701d2, then 0x7f0701e7 and 0x7f070200. Steps between
     * neighbours range from 1 to 25, so neither position nor prefix predicts a value here, and
     * each value has to be read from its own field.
     */
    public static final int ic_clock_black_24dp = 0x7f0701aa;
    public static final int ic_icon_delete = 0x7f0701c2;
    public static final int ic_keyboard_black_24dp = 0x7f0701c7;
    public static final int ic_mtrl_checked_circle = 0x7f0701cf;
    public static final int ic_mtrl_chip_checked_black = 0x7f0701d0;
    public static final int ic_mtrl_chip_checked_circle = 0x7f0701d1;
    public static final int ic_mtrl_chip_close_circle = 0x7f0701d2;
    /**
     * ic_opendevice_ic_public_arrow_right_emui10 at 0x7f0701e7 and
     * opendevice_ic_public_arrow_right at 0x7f07041e share most of their name but are unrelated
     * values. The leading ic_ sorts them into different places in the list.
     */
    public static final int ic_opendevice_ic_public_arrow_right_emui10 = 0x7f0701e7;
    public static final int ic_stat_bd_notif_download = 0x7f070200;
    /**
     * A step of 24 from 0x7f070200 opens the twelve klevin_ names at 0x7f070218 to 0x7f070223. The
     * ksad_ names carry on at 0x7f070224 with no gap, giving 329 adjacent values through
     * 0x7f070360.
     */
    public static final int klevin_back = 0x7f070218;
    public static final int klevin_dialog_bg = 0x7f070219;
    public static final int klevin_dialog_bottom_bg = 0x7f07021a;
    public static final int klevin_dialog_negative = 0x7f07021b;
    public static final int klevin_dialog_positive = 0x7f07021c;
    public static final int klevin_download_bg = 0x7f07021d;
    public static final int klevin_interaction_top_bg = 0x7f07021e;
    public static final int klevin_notification_progress = 0x7f07021f;
    public static final int klevin_rewardad_skip_bg = 0x7f070220;
    public static final int klevin_skip_bg = 0x7f070221;
    public static final int klevin_splashad_close = 0x7f070222;
    public static final int klevin_splashad_compliance_button_bg = 0x7f070223;
    /**
     * The 317 ksad_ names fill 0x7f070224 to 0x7f070360, the longest run under one prefix in the
     * list. Within it a value is 0x7f070224 plus the position. ksad_refresh_gradient_000 is 80
     * places in, and 0x224 + 80 = 0x274 is its value.
     */
    public static final int ksad_ad_dislike_bottom = 0x7f070224;
    public static final int ksad_ad_dislike_gray = 0x7f070225;
    public static final int ksad_ad_dislike_white = 0x7f070226;
    public static final int ksad_app_score_gray = 0x7f070227;
    public static final int ksad_app_score_half = 0x7f070228;
    public static final int ksad_app_score_yellow = 0x7f070229;
    public static final int ksad_arrow_left = 0x7f07022a;
    public static final int ksad_author_icon_bg = 0x7f07022b;
    public static final int ksad_compliance_view_bg = 0x7f07022c;
    public static final int ksad_coupon_dialog_action_btn_bg = 0x7f07022d;
    public static final int ksad_coupon_dialog_bg = 0x7f07022e;
    public static final int ksad_default_app_icon = 0x7f07022f;
    public static final int ksad_download_progress_mask_bg = 0x7f070230;
    public static final int ksad_draw_bottom_bg = 0x7f070231;
    public static final int ksad_draw_card_close = 0x7f070232;
    public static final int ksad_draw_card_white_bg = 0x7f070233;
    public static final int ksad_draw_concert_light_bg = 0x7f070234;
    public static final int ksad_draw_convert_light_press = 0x7f070235;
    public static final int ksad_draw_convert_light_unpress = 0x7f070236;
    public static final int ksad_draw_convert_normal_bg = 0x7f070237;
    public static final int ksad_draw_download_progress = 0x7f070238;
    public static final int ksad_feed_app_download_before_bg = 0x7f070239;
    public static final int ksad_feed_download_progress = 0x7f07023a;
    public static final int ksad_feed_immerse_image_bg = 0x7f07023b;
    public static final int ksad_ic_arrow_right = 0x7f07023c;
    public static final int ksad_ic_fire = 0x7f07023d;
    public static final int ksad_ic_reflux_recommend = 0x7f07023e;
    public static final int ksad_ic_shake_hand = 0x7f07023f;
    public static final int ksad_ic_shake_phone = 0x7f070240;
    public static final int ksad_icon_auto_close = 0x7f070241;
    public static final int ksad_install_tips_bg = 0x7f070242;
    public static final int ksad_install_tips_btn_install_bg = 0x7f070243;
    public static final int ksad_install_tips_ic_close = 0x7f070244;
    public static final int ksad_interstitial_actionbar_app_progress = 0x7f070245;
    public static final int ksad_interstitial_btn_bg = 0x7f070246;
    public static final int ksad_interstitial_btn_voice = 0x7f070247;
    public static final int ksad_interstitial_close = 0x7f070248;
    public static final int ksad_interstitial_mute = 0x7f070249;
    public static final int ksad_interstitial_playable_timer_bg = 0x7f07024a;
    public static final int ksad_interstitial_toast_bg = 0x7f07024b;
    public static final int ksad_interstitial_toast_logo = 0x7f07024c;
    public static final int ksad_interstitial_unmute = 0x7f07024d;
    public static final int ksad_interstitial_video_play = 0x7f07024e;
    public static final int ksad_jinniu_light_sweep = 0x7f07024f;
    /**
     * The three ksad_ksad_reward_ names, with a doubled prefix, sit at 0x7f070250 to 0x7f070252,
     * between ksad_jinniu_light_sweep and the ksad_kwai_ names. They are far from the
     * single-prefix ksad_reward_ group that starts at 0x7f070314.
     */
    public static final int ksad_ksad_reward_btn_blue_bg = 0x7f070250;
    public static final int ksad_ksad_reward_follow_btn_follow_bg = 0x7f070251;
    public static final int ksad_ksad_reward_follow_btn_follow_unchecked_bg = 0x7f070252;
    public static final int ksad_kwai_loading_view_gradient = 0x7f070253;
    public static final int ksad_kwai_loading_view_gray = 0x7f070254;
    public static final int ksad_kwai_loading_view_live = 0x7f070255;
    public static final int ksad_kwai_loading_view_white = 0x7f070256;
    public static final int ksad_live_top_back = 0x7f070257;
    public static final int ksad_loading_entry = 0x7f070258;
    public static final int ksad_logo_gray = 0x7f070259;
    public static final int ksad_logo_white = 0x7f07025a;
    public static final int ksad_message_toast_2_bg = 0x7f07025b;
    public static final int ksad_message_toast_bg = 0x7f07025c;
    public static final int ksad_native_video_duration_bg = 0x7f07025d;
    public static final int ksad_navi_back_selector = 0x7f07025e;
    public static final int ksad_navi_close_selector = 0x7f07025f;
    public static final int ksad_navigation_back = 0x7f070260;
    public static final int ksad_navigation_back_pressed = 0x7f070261;
    public static final int ksad_navigation_close = 0x7f070262;
    public static final int ksad_navigation_close_pressed = 0x7f070263;
    public static final int ksad_notification_control_btn_bg_checked = 0x7f070264;
    public static final int ksad_notification_control_btn_bg_unchecked = 0x7f070265;
    public static final int ksad_notification_default_icon = 0x7f070266;
    public static final int ksad_notification_install_bg = 0x7f070267;
    public static final int ksad_notification_progress = 0x7f070268;
    public static final int ksad_notification_small_icon = 0x7f070269;
    public static final int ksad_page_close = 0x7f07026a;
    public static final int ksad_photo_default_author_icon = 0x7f07026b;
    public static final int ksad_reflux_actionbar_bg = 0x7f07026c;
    public static final int ksad_reflux_card_cover = 0x7f07026d;
    public static final int ksad_reflux_card_divider = 0x7f07026e;
    public static final int ksad_reflux_left_app_download_before_bg = 0x7f07026f;
    public static final int ksad_reflux_left_download_progress = 0x7f070270;
    public static final int ksad_reflux_title_bg = 0x7f070271;
    public static final int ksad_reflux_top_app_download_before_bg = 0x7f070272;
    public static final int ksad_reflux_top_download_progress = 0x7f070273;
    /**
     * The forty ksad_refresh_gradient_ frames take 0x7f070274 to 0x7f07029b. Frame k has the value
     * 0x7f070274 + k, because the three-digit zero-padded suffixes sort in the same order as their
     * numbers. For frame 10, 0x274 + 10 = 0x27e, which matches ksad_refresh_gradient_010. Without
     * the padding, 10 would sort between 1 and 2 and the rule would not hold.
     */
    public static final int ksad_refresh_gradient_000 = 0x7f070274;
    public static final int ksad_refresh_gradient_001 = 0x7f070275;
    public static final int ksad_refresh_gradient_002 = 0x7f070276;
    public static final int ksad_refresh_gradient_003 = 0x7f070277;
    public static final int ksad_refresh_gradient_004 = 0x7f070278;
    public static final int ksad_refresh_gradient_005 = 0x7f070279;
    public static final int ksad_refresh_gradient_006 = 0x7f07027a;
    public static final int ksad_refresh_gradient_007 = 0x7f07027b;
    public static final int ksad_refresh_gradient_008 = 0x7f07027c;
    public static final int ksad_refresh_gradient_009 = 0x7f07027d;
    public static final int ksad_refresh_gradient_010 = 0x7f07027e;
    public static final int ksad_refresh_gradient_011 = 0x7f07027f;
    public static final int ksad_refresh_gradient_012 = 0x7f070280;
    public static final int ksad_refresh_gradient_013 = 0x7f070281;
    public static final int ksad_refresh_gradient_014 = 0x7f070282;
    public static final int ksad_refresh_gradient_015 = 0x7f070283;
    public static final int ksad_refresh_gradient_016 = 0x7f070284;
    public static final int ksad_refresh_gradient_017 = 0x7f070285;
    public static final int ksad_refresh_gradient_018 = 0x7f070286;
    public static final int ksad_refresh_gradient_019 = 0x7f070287;
    public static final int ksad_refresh_gradient_020 = 0x7f070288;
    public static final int ksad_refresh_gradient_021 = 0x7f070289;
    public static final int ksad_refresh_gradient_022 = 0x7f07028a;
    public static final int ksad_refresh_gradient_023 = 0x7f07028b;
    public static final int ksad_refresh_gradient_024 = 0x7f07028c;
    public static final int ksad_refresh_gradient_025 = 0x7f07028d;
    public static final int ksad_refresh_gradient_026 = 0x7f07028e;
    public static final int ksad_refresh_gradient_027 = 0x7f07028f;
    public static final int ksad_refresh_gradient_028 = 0x7f070290;
    public static final int ksad_refresh_gradient_029 = 0x7f070291;
    public static final int ksad_refresh_gradient_030 = 0x7f070292;
    public static final int ksad_refresh_gradient_031 = 0x7f070293;
    public static final int ksad_refresh_gradient_032 = 0x7f070294;
    public static final int ksad_refresh_gradient_033 = 0x7f070295;
    public static final int ksad_refresh_gradient_034 = 0x7f070296;
    public static final int ksad_refresh_gradient_035 = 0x7f070297;
    public static final int ksad_refresh_gradient_036 = 0x7f070298;
    public static final int ksad_refresh_gradient_037 = 0x7f070299;
    public static final int ksad_refresh_gradient_038 = 0x7f07029a;
    public static final int ksad_refresh_gradient_039 = 0x7f07029b;
    /**
     * The grey frames start at 0x7f07029c, one past gradient_039, and follow the same rule with
     * that base. grey_025 is 0x29c + 25 = 0x2b5, which matches ksad_refresh_grey_025 at
     * 0x7f0702b5.
     */
    public static final int ksad_refresh_grey_000 = 0x7f07029c;
    public static final int ksad_refresh_grey_001 = 0x7f07029d;
    public static final int ksad_refresh_grey_002 = 0x7f07029e;
    public static final int ksad_refresh_grey_003 = 0x7f07029f;
    public static final int ksad_refresh_grey_004 = 0x7f0702a0;
    public static final int ksad_refresh_grey_005 = 0x7f0702a1;
    public static final int ksad_refresh_grey_006 = 0x7f0702a2;
    public static final int ksad_refresh_grey_007 = 0x7f0702a3;
    public static final int ksad_refresh_grey_008 = 0x7f0702a4;
    public static final int ksad_refresh_grey_009 = 0x7f0702a5;
    public static final int ksad_refresh_grey_010 = 0x7f0702a6;
    public static final int ksad_refresh_grey_011 = 0x7f0702a7;
    public static final int ksad_refresh_grey_012 = 0x7f0702a8;
    public static final int ksad_refresh_grey_013 = 0x7f0702a9;
    public static final int ksad_refresh_grey_014 = 0x7f0702aa;
    public static final int ksad_refresh_grey_015 = 0x7f0702ab;
    public static final int ksad_refresh_grey_016 = 0x7f0702ac;
    public static final int ksad_refresh_grey_017 = 0x7f0702ad;
    public static final int ksad_refresh_grey_018 = 0x7f0702ae;
    public static final int ksad_refresh_grey_019 = 0x7f0702af;
    public static final int ksad_refresh_grey_020 = 0x7f0702b0;
    public static final int ksad_refresh_grey_021 = 0x7f0702b1;
    public static final int ksad_refresh_grey_022 = 0x7f0702b2;
    public static final int ksad_refresh_grey_023 = 0x7f0702b3;
    public static final int ksad_refresh_grey_024 = 0x7f0702b4;
    public static final int ksad_refresh_grey_025 = 0x7f0702b5;
    public static final int ksad_refresh_grey_026 = 0x7f0702b6;
    public static final int ksad_refresh_grey_027 = 0x7f0702b7;
    public static final int ksad_refresh_grey_028 = 0x7f0702b8;
    public static final int ksad_refresh_grey_029 = 0x7f0702b9;
    public static final int ksad_refresh_grey_030 = 0x7f0702ba;
    public static final int ksad_refresh_grey_031 = 0x7f0702bb;
    public static final int ksad_refresh_grey_032 = 0x7f0702bc;
    public static final int ksad_refresh_grey_033 = 0x7f0702bd;
    public static final int ksad_refresh_grey_034 = 0x7f0702be;
    public static final int ksad_refresh_grey_035 = 0x7f0702bf;
    public static final int ksad_refresh_grey_036 = 0x7f0702c0;
    public static final int ksad_refresh_grey_037 = 0x7f0702c1;
    public static final int ksad_refresh_grey_038 = 0x7f0702c2;
    public static final int ksad_refresh_grey_039 = 0x7f0702c3;
    /**
     * The live frames cover 0x7f0702c4 to 0x7f0702eb. Each of the four frame sets has exactly
     * forty members and they follow one another, so the same frame number in the next set is 40
     * (0x28) higher. Frame 7 is 0x7f07027b in gradient, 0x7f0702a3 in grey, 0x7f0702cb in live and
     * 0x7f0702f3 in white.
     */
    public static final int ksad_refresh_live_000 = 0x7f0702c4;
    public static final int ksad_refresh_live_001 = 0x7f0702c5;
    public static final int ksad_refresh_live_002 = 0x7f0702c6;
    public static final int ksad_refresh_live_003 = 0x7f0702c7;
    public static final int ksad_refresh_live_004 = 0x7f0702c8;
    public static final int ksad_refresh_live_005 = 0x7f0702c9;
    public static final int ksad_refresh_live_006 = 0x7f0702ca;
    public static final int ksad_refresh_live_007 = 0x7f0702cb;
    public static final int ksad_refresh_live_008 = 0x7f0702cc;
    public static final int ksad_refresh_live_009 = 0x7f0702cd;
    public static final int ksad_refresh_live_010 = 0x7f0702ce;
    public static final int ksad_refresh_live_011 = 0x7f0702cf;
    public static final int ksad_refresh_live_012 = 0x7f0702d0;
    public static final int ksad_refresh_live_013 = 0x7f0702d1;
    public static final int ksad_refresh_live_014 = 0x7f0702d2;
    public static final int ksad_refresh_live_015 = 0x7f0702d3;
    public static final int ksad_refresh_live_016 = 0x7f0702d4;
    public static final int ksad_refresh_live_017 = 0x7f0702d5;
    public static final int ksad_refresh_live_018 = 0x7f0702d6;
    public static final int ksad_refresh_live_019 = 0x7f0702d7;
    public static final int ksad_refresh_live_020 = 0x7f0702d8;
    public static final int ksad_refresh_live_021 = 0x7f0702d9;
    public static final int ksad_refresh_live_022 = 0x7f0702da;
    public static final int ksad_refresh_live_023 = 0x7f0702db;
    public static final int ksad_refresh_live_024 = 0x7f0702dc;
    public static final int ksad_refresh_live_025 = 0x7f0702dd;
    public static final int ksad_refresh_live_026 = 0x7f0702de;
    public static final int ksad_refresh_live_027 = 0x7f0702df;
    public static final int ksad_refresh_live_028 = 0x7f0702e0;
    public static final int ksad_refresh_live_029 = 0x7f0702e1;
    public static final int ksad_refresh_live_030 = 0x7f0702e2;
    public static final int ksad_refresh_live_031 = 0x7f0702e3;
    public static final int ksad_refresh_live_032 = 0x7f0702e4;
    public static final int ksad_refresh_live_033 = 0x7f0702e5;
    public static final int ksad_refresh_live_034 = 0x7f0702e6;
    public static final int ksad_refresh_live_035 = 0x7f0702e7;
    public static final int ksad_refresh_live_036 = 0x7f0702e8;
    public static final int ksad_refresh_live_037 = 0x7f0702e9;
    public static final int ksad_refresh_live_038 = 0x7f0702ea;
    public static final int ksad_refresh_live_039 = 0x7f0702eb;
    /**
     * The white frames run from 0x7f0702ec to 0x7f070313. They end the four sets, which make 160
     * adjacent values from 0x7f070274 (0x313 - 0x274 + 1 = 160). The next name,
     * ksad_reward_apk_rating_bar, takes 0x7f070314, so adding 40 to white_000 leaves the frames
     * and reaches that reward name.
     */
    public static final int ksad_refresh_white_000 = 0x7f0702ec;
    public static final int ksad_refresh_white_001 = 0x7f0702ed;
    public static final int ksad_refresh_white_002 = 0x7f0702ee;
    public static final int ksad_refresh_white_003 = 0x7f0702ef;
    public static final int ksad_refresh_white_004 = 0x7f0702f0;
    public static final int ksad_refresh_white_005 = 0x7f0702f1;
    public static final int ksad_refresh_white_006 = 0x7f0702f2;
    public static final int ksad_refresh_white_007 = 0x7f0702f3;
    public static final int ksad_refresh_white_008 = 0x7f0702f4;
    public static final int ksad_refresh_white_009 = 0x7f0702f5;
    public static final int ksad_refresh_white_010 = 0x7f0702f6;
    public static final int ksad_refresh_white_011 = 0x7f0702f7;
    public static final int ksad_refresh_white_012 = 0x7f0702f8;
    public static final int ksad_refresh_white_013 = 0x7f0702f9;
    public static final int ksad_refresh_white_014 = 0x7f0702fa;
    public static final int ksad_refresh_white_015 = 0x7f0702fb;
    public static final int ksad_refresh_white_016 = 0x7f0702fc;
    public static final int ksad_refresh_white_017 = 0x7f0702fd;
    public static final int ksad_refresh_white_018 = 0x7f0702fe;
    public static final int ksad_refresh_white_019 = 0x7f0702ff;
    public static final int ksad_refresh_white_020 = 0x7f070300;
    public static final int ksad_refresh_white_021 = 0x7f070301;
    public static final int ksad_refresh_white_022 = 0x7f070302;
    public static final int ksad_refresh_white_023 = 0x7f070303;
    public static final int ksad_refresh_white_024 = 0x7f070304;
    public static final int ksad_refresh_white_025 = 0x7f070305;
    public static final int ksad_refresh_white_026 = 0x7f070306;
    public static final int ksad_refresh_white_027 = 0x7f070307;
    public static final int ksad_refresh_white_028 = 0x7f070308;
    public static final int ksad_refresh_white_029 = 0x7f070309;
    public static final int ksad_refresh_white_030 = 0x7f07030a;
    public static final int ksad_refresh_white_031 = 0x7f07030b;
    public static final int ksad_refresh_white_032 = 0x7f07030c;
    public static final int ksad_refresh_white_033 = 0x7f07030d;
    public static final int ksad_refresh_white_034 = 0x7f07030e;
    public static final int ksad_refresh_white_035 = 0x7f07030f;
    public static final int ksad_refresh_white_036 = 0x7f070310;
    public static final int ksad_refresh_white_037 = 0x7f070311;
    public static final int ksad_refresh_white_038 = 0x7f070312;
    public static final int ksad_refresh_white_039 = 0x7f070313;
    /**
     * The 23 ksad_reward_ names take 0x7f070314 to 0x7f07032a. Shorter names sort before their
     * extensions, so follow_add is 0x7f07031c, follow_arrow_down 0x7f07031d and
     * follow_arrow_down_orange 0x7f07031e.
     */
    public static final int ksad_reward_apk_rating_bar = 0x7f070314;
    public static final int ksad_reward_apk_stars_divider = 0x7f070315;
    public static final int ksad_reward_apk_tags_divider = 0x7f070316;
    public static final int ksad_reward_call_bg = 0x7f070317;
    public static final int ksad_reward_card_bg = 0x7f070318;
    public static final int ksad_reward_card_close = 0x7f070319;
    public static final int ksad_reward_card_tag_bg = 0x7f07031a;
    public static final int ksad_reward_end_replay = 0x7f07031b;
    public static final int ksad_reward_follow_add = 0x7f07031c;
    public static final int ksad_reward_follow_arrow_down = 0x7f07031d;
    public static final int ksad_reward_follow_arrow_down_orange = 0x7f07031e;
    public static final int ksad_reward_icon_detail = 0x7f07031f;
    public static final int ksad_reward_icon_end = 0x7f070320;
    public static final int ksad_reward_install_btn_bg = 0x7f070321;
    public static final int ksad_reward_jinniu_close = 0x7f070322;
    public static final int ksad_reward_open_land_page_time_bg = 0x7f070323;
    public static final int ksad_reward_order_card_coupon_divider = 0x7f070324;
    public static final int ksad_reward_reflux_recommand = 0x7f070325;
    public static final int ksad_reward_reflux_title_close = 0x7f070326;
    public static final int ksad_reward_step_big_icon_forground = 0x7f070327;
    public static final int ksad_reward_step_icon_bg_unchecked = 0x7f070328;
    public static final int ksad_reward_step_icon_checked = 0x7f070329;
    public static final int ksad_reward_task_dialog_bg = 0x7f07032a;
    public static final int ksad_sdk_logo = 0x7f07032b;
    public static final int ksad_seekbar_btn_slider = 0x7f07032c;
    public static final int ksad_seekbar_btn_slider_gray = 0x7f07032d;
    public static final int ksad_shake_bg = 0x7f07032e;
    public static final int ksad_shake_layout_bg = 0x7f07032f;
    public static final int ksad_skip_view_bg = 0x7f070330;
    public static final int ksad_splash_actionbar_bg = 0x7f070331;
    public static final int ksad_splash_float_white_bg = 0x7f070332;
    public static final int ksad_splash_logo = 0x7f070333;
    public static final int ksad_splash_logo_bg = 0x7f070334;
    /**
     * The splash sound values are not a simple pair. mute is 0x7f070335 and mute_pressed
     * 0x7f070336, then preload and sound_selector take 0x7f070337 and 0x7f070338, and unmute and
     * unmute_pressed follow at 0x7f070339 and 0x7f07033a. So unmute is four above mute, not one.
     */
    public static final int ksad_splash_mute = 0x7f070335;
    public static final int ksad_splash_mute_pressed = 0x7f070336;
    public static final int ksad_splash_preload = 0x7f070337;
    public static final int ksad_splash_sound_selector = 0x7f070338;
    public static final int ksad_splash_unmute = 0x7f070339;
    public static final int ksad_splash_unmute_pressed = 0x7f07033a;
    public static final int ksad_splash_vplus_close = 0x7f07033b;
    public static final int ksad_star_checked = 0x7f07033c;
    public static final int ksad_star_unchecked = 0x7f07033d;
    public static final int ksad_toast_text = 0x7f07033e;
    public static final int ksad_trend_panel_item_cover_bg = 0x7f07033f;
    public static final int ksad_tube_cover_bg = 0x7f070340;
    public static final int ksad_tube_episode_cover_bg = 0x7f070341;
    public static final int ksad_video_actionbar_app_progress = 0x7f070342;
    public static final int ksad_video_actionbar_cover_bg = 0x7f070343;
    public static final int ksad_video_actionbar_cover_normal = 0x7f070344;
    public static final int ksad_video_actionbar_cover_pressed = 0x7f070345;
    public static final int ksad_video_actionbar_h5_bg = 0x7f070346;
    /**
     * The numbers in video_app_12_bg, video_app_16_bg and video_app_20_bg do not appear in their
     * values, which are simply the adjacent 0x7f070347, 0x7f070348 and 0x7f070349.
     */
    public static final int ksad_video_app_12_bg = 0x7f070347;
    public static final int ksad_video_app_16_bg = 0x7f070348;
    public static final int ksad_video_app_20_bg = 0x7f070349;
    public static final int ksad_video_btn_bg = 0x7f07034a;
    public static final int ksad_video_closedialog_bg = 0x7f07034b;
    public static final int ksad_video_install_bg = 0x7f07034c;
    public static final int ksad_video_play = 0x7f07034d;
    public static final int ksad_video_player_back_btn = 0x7f07034e;
    public static final int ksad_video_player_exit_fullscreen_btn = 0x7f07034f;
    public static final int ksad_video_player_fullscreen_btn = 0x7f070350;
    public static final int ksad_video_player_pause_btn = 0x7f070351;
    public static final int ksad_video_player_pause_center = 0x7f070352;
    public static final int ksad_video_player_play_btn = 0x7f070353;
    public static final int ksad_video_player_play_center = 0x7f070354;
    public static final int ksad_video_progress = 0x7f070355;
    public static final int ksad_video_progress_normal = 0x7f070356;
    public static final int ksad_video_reward_icon = 0x7f070357;
    public static final int ksad_video_skip_icon = 0x7f070358;
    /**
     * video_sound_close is 0x7f070359 and video_sound_open 0x7f07035a, and video_sound_selector
     * follows at 0x7f07035b because close, open and selector sort in that order.
     */
    public static final int ksad_video_sound_close = 0x7f070359;
    public static final int ksad_video_sound_open = 0x7f07035a;
    public static final int ksad_video_sound_selector = 0x7f07035b;
    public static final int ksad_wallpaper_icon = 0x7f07035c;
    public static final int ksad_web_exit_intercept_dialog_bg = 0x7f07035d;
    public static final int ksad_web_exit_intercept_negative_btn_bg = 0x7f07035e;
    public static final int ksad_web_exit_intercept_positive_btn_bg = 0x7f07035f;
    public static final int ksad_web_tip_bar_close_button = 0x7f070360;
    /**
     * A jump of 27 from ksad_web_tip_bar_close_button at 0x7f070360 opens the ten material_ names,
     * 0x7f07037b to 0x7f070384. The mbridge_ names continue from there without a gap, giving 119
     * adjacent values through 0x7f0703f1.
     */
    public static final int material_cursor_drawable = 0x7f07037b;
    public static final int material_ic_calendar_black_24dp = 0x7f07037c;
    public static final int material_ic_clear_black_24dp = 0x7f07037d;
    public static final int material_ic_edit_black_24dp = 0x7f07037e;
    /**
     * The four keyboard arrow names take alphabetical rather than directional order: left
     * 0x7f07037f, next 0x7f070380, previous 0x7f070381, right 0x7f070382. Left and right are
     * therefore three apart, not adjacent.
     */
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f07037f;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f070380;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f070381;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f070382;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f070383;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f070384;
    /**
     * The 109 mbridge_ names hold 0x7f070385 to 0x7f0703f1. Within the run the value is 0x7f070385
     * plus the position. mbridge_cm_head is 27 places in, and 0x385 + 27 = 0x3a0 matches its
     * 0x7f0703a0.
     */
    public static final int mbridge_banner_close = 0x7f070385;
    public static final int mbridge_cm_alertview_bg = 0x7f070386;
    public static final int mbridge_cm_alertview_cancel_bg = 0x7f070387;
    public static final int mbridge_cm_alertview_cancel_bg_nor = 0x7f070388;
    public static final int mbridge_cm_alertview_cancel_bg_pressed = 0x7f070389;
    public static final int mbridge_cm_alertview_confirm_bg = 0x7f07038a;
    public static final int mbridge_cm_alertview_confirm_bg_nor = 0x7f07038b;
    public static final int mbridge_cm_alertview_confirm_bg_pressed = 0x7f07038c;
    /**
     * Unlike the anythink_cm_ groups, the mbridge_cm_ backward and forward groups also have a
     * plain name, so each takes four values. backward is 0x7f07038d to 0x7f070390 and forward
     * 0x7f07039c to 0x7f07039f, in the order plain, disabled, nor, selected. exits has three
     * values, at 0x7f070393 to 0x7f070395.
     */
    public static final int mbridge_cm_backward = 0x7f07038d;
    public static final int mbridge_cm_backward_disabled = 0x7f07038e;
    public static final int mbridge_cm_backward_nor = 0x7f07038f;
    public static final int mbridge_cm_backward_selected = 0x7f070390;
    public static final int mbridge_cm_circle_50black = 0x7f070391;
    public static final int mbridge_cm_end_animation = 0x7f070392;
    public static final int mbridge_cm_exits = 0x7f070393;
    public static final int mbridge_cm_exits_nor = 0x7f070394;
    public static final int mbridge_cm_exits_selected = 0x7f070395;
    public static final int mbridge_cm_feedback_btn_bg = 0x7f070396;
    public static final int mbridge_cm_feedback_choice_btn_bg = 0x7f070397;
    public static final int mbridge_cm_feedback_choice_btn_bg_nor = 0x7f070398;
    public static final int mbridge_cm_feedback_choice_btn_bg_pressed = 0x7f070399;
    public static final int mbridge_cm_feedback_dialog_view_bg = 0x7f07039a;
    public static final int mbridge_cm_feedback_dialog_view_btn_bg = 0x7f07039b;
    public static final int mbridge_cm_forward = 0x7f07039c;
    public static final int mbridge_cm_forward_disabled = 0x7f07039d;
    public static final int mbridge_cm_forward_nor = 0x7f07039e;
    public static final int mbridge_cm_forward_selected = 0x7f07039f;
    public static final int mbridge_cm_head = 0x7f0703a0;
    public static final int mbridge_cm_highlight = 0x7f0703a1;
    public static final int mbridge_cm_progress = 0x7f0703a2;
    public static final int mbridge_cm_progress_drawable = 0x7f0703a3;
    public static final int mbridge_cm_progress_icon = 0x7f0703a4;
    public static final int mbridge_cm_refresh = 0x7f0703a5;
    public static final int mbridge_cm_refresh_nor = 0x7f0703a6;
    public static final int mbridge_cm_refresh_selected = 0x7f0703a7;
    public static final int mbridge_cm_tail = 0x7f0703a8;
    public static final int mbridge_cpb_background = 0x7f0703a9;
    public static final int mbridge_demo_star_nor = 0x7f0703aa;
    public static final int mbridge_demo_star_sel = 0x7f0703ab;
    public static final int mbridge_download_message_dialog_button_shape = 0x7f0703ac;
    public static final int mbridge_download_message_dialog_close = 0x7f0703ad;
    public static final int mbridge_download_message_dialog_expand = 0x7f0703ae;
    public static final int mbridge_download_message_dialog_hide = 0x7f0703af;
    public static final int mbridge_download_message_dialog_line_shape = 0x7f0703b0;
    public static final int mbridge_download_message_dialog_star_sel = 0x7f0703b1;
    public static final int mbridge_download_message_dilaog_star_nor = 0x7f0703b2;
    public static final int mbridge_download_notice_content_icon_download = 0x7f0703b3;
    public static final int mbridge_download_progress_drawable = 0x7f0703b4;
    public static final int mbridge_downlod_diaolog_background = 0x7f0703b5;
    public static final int mbridge_ic_action_accept = 0x7f0703b6;
    public static final int mbridge_ic_action_cancel = 0x7f0703b7;
    public static final int mbridge_interstitial_close = 0x7f0703b8;
    public static final int mbridge_interstitial_over = 0x7f0703b9;
    public static final int mbridge_native_advanced_close_icon = 0x7f0703ba;
    public static final int mbridge_native_bg_loading_camera = 0x7f0703bb;
    public static final int mbridge_nativex_close = 0x7f0703bc;
    public static final int mbridge_nativex_cta_land_nor = 0x7f0703bd;
    public static final int mbridge_nativex_cta_land_pre = 0x7f0703be;
    public static final int mbridge_nativex_cta_por_nor = 0x7f0703bf;
    public static final int mbridge_nativex_cta_por_pre = 0x7f0703c0;
    public static final int mbridge_nativex_full_land_close = 0x7f0703c1;
    public static final int mbridge_nativex_full_protial_close = 0x7f0703c2;
    public static final int mbridge_nativex_fullview_background = 0x7f0703c3;
    public static final int mbridge_nativex_pause = 0x7f0703c4;
    public static final int mbridge_nativex_play = 0x7f0703c5;
    public static final int mbridge_nativex_play_bg = 0x7f0703c6;
    public static final int mbridge_nativex_play_progress = 0x7f0703c7;
    /**
     * The eight nativex_sound names are adjacent, and soundN is 0x7f0703c7 + N; sound5 gives 0x3c7
     * + 5 = 0x3cc. sound_animation follows at 0x7f0703d0 because underscore, code 95, sorts after
     * every digit, codes 48 to 57. The single-digit suffixes keep numeric order only up to 9.
     */
    public static final int mbridge_nativex_sound1 = 0x7f0703c8;
    public static final int mbridge_nativex_sound2 = 0x7f0703c9;
    public static final int mbridge_nativex_sound3 = 0x7f0703ca;
    public static final int mbridge_nativex_sound4 = 0x7f0703cb;
    public static final int mbridge_nativex_sound5 = 0x7f0703cc;
    public static final int mbridge_nativex_sound6 = 0x7f0703cd;
    public static final int mbridge_nativex_sound7 = 0x7f0703ce;
    public static final int mbridge_nativex_sound8 = 0x7f0703cf;
    public static final int mbridge_nativex_sound_animation = 0x7f0703d0;
    public static final int mbridge_nativex_sound_bg = 0x7f0703d1;
    public static final int mbridge_nativex_sound_close = 0x7f0703d2;
    public static final int mbridge_nativex_sound_open = 0x7f0703d3;
    /**
     * This mbridge_reward_ run has 19 names, 0x7f0703d4 to 0x7f0703e6. Its first 17 match the
     * anythink_reward_ suffixes at a distance of 0x318. progressbar_bg at 0x7f0703e5 and
     * time_count_num_bg at 0x7f0703e6 have no anythink_ twin.
     */
    public static final int mbridge_reward_activity_ad_end_land_des_rl_hot = 0x7f0703d4;
    public static final int mbridge_reward_close = 0x7f0703d5;
    public static final int mbridge_reward_close_ec = 0x7f0703d6;
    public static final int mbridge_reward_end_close_shape_oval = 0x7f0703d7;
    public static final int mbridge_reward_end_land_shape = 0x7f0703d8;
    public static final int mbridge_reward_end_pager_logo = 0x7f0703d9;
    public static final int mbridge_reward_end_shape_oval = 0x7f0703da;
    public static final int mbridge_reward_flag_cn = 0x7f0703db;
    public static final int mbridge_reward_flag_en = 0x7f0703dc;
    public static final int mbridge_reward_notice = 0x7f0703dd;
    public static final int mbridge_reward_shape_end_pager = 0x7f0703de;
    public static final int mbridge_reward_shape_progress = 0x7f0703df;
    public static final int mbridge_reward_sound_close = 0x7f0703e0;
    public static final int mbridge_reward_sound_open = 0x7f0703e1;
    public static final int mbridge_reward_user = 0x7f0703e2;
    public static final int mbridge_reward_vast_end_close = 0x7f0703e3;
    public static final int mbridge_reward_vast_end_ok = 0x7f0703e4;
    public static final int mbridge_reward_video_progressbar_bg = 0x7f0703e5;
    public static final int mbridge_reward_video_time_count_num_bg = 0x7f0703e6;
    public static final int mbridge_shape_btn = 0x7f0703e7;
    public static final int mbridge_shape_corners_bg = 0x7f0703e8;
    public static final int mbridge_shape_line = 0x7f0703e9;
    public static final int mbridge_splash_ad = 0x7f0703ea;
    public static final int mbridge_splash_ad_en = 0x7f0703eb;
    public static final int mbridge_splash_close_bg = 0x7f0703ec;
    public static final int mbridge_splash_popview_close = 0x7f0703ed;
    public static final int mbridge_splash_popview_default = 0x7f0703ee;
    public static final int mbridge_video_common_full_star = 0x7f0703ef;
    public static final int mbridge_video_common_full_while_star = 0x7f0703f0;
    public static final int mbridge_video_common_half_star = 0x7f0703f1;
    /**
     * A jump of 17 from the last mbridge_ value, 0x7f0703f1, opens the ten mtrl_ names at
     * 0x7f070402 to 0x7f07040b. popupmenu_background and popupmenu_background_dark are adjacent at
     * 0x7f070409 and 0x7f07040a, with the shorter name first.
     */
    public static final int mtrl_dialog_background = 0x7f070402;
    public static final int mtrl_dropdown_arrow = 0x7f070403;
    public static final int mtrl_ic_arrow_drop_down = 0x7f070404;
    public static final int mtrl_ic_arrow_drop_up = 0x7f070405;
    public static final int mtrl_ic_cancel = 0x7f070406;
    public static final int mtrl_ic_error = 0x7f070407;
    public static final int mtrl_navigation_bar_item_background = 0x7f070408;
    public static final int mtrl_popupmenu_background = 0x7f070409;
    public static final int mtrl_popupmenu_background_dark = 0x7f07040a;
    public static final int mtrl_tabs_default_indicator = 0x7f07040b;
    /**
     * The four nac_ names follow mtrl_ with no gap, at 0x7f07040c to 0x7f07040f, and
     * navigation_empty_icon takes 0x7f070410. A step of two then leads to the notification names.
     */
    public static final int nac_ad_bg = 0x7f07040c;
    public static final int nac_btn_green_drawable = 0x7f07040d;
    public static final int nac_ic_ad = 0x7f07040e;
    public static final int nac_ic_close = 0x7f07040f;
    public static final int navigation_empty_icon = 0x7f070410;
    /**
     * The eleven notification_ names fill 0x7f070412 to 0x7f07041c. Each base name comes before
     * its variants: bg 0x7f070413, bg_low 0x7f070414, bg_low_normal 0x7f070415, bg_low_pressed
     * 0x7f070416, bg_normal 0x7f070417 and bg_normal_pressed 0x7f070418.
     */
    public static final int notification_action_background = 0x7f070412;
    public static final int notification_bg = 0x7f070413;
    public static final int notification_bg_low = 0x7f070414;
    public static final int notification_bg_low_normal = 0x7f070415;
    public static final int notification_bg_low_pressed = 0x7f070416;
    public static final int notification_bg_normal = 0x7f070417;
    public static final int notification_bg_normal_pressed = 0x7f070418;
    public static final int notification_icon_background = 0x7f070419;
    public static final int notification_template_icon_bg = 0x7f07041a;
    public static final int notification_template_icon_low_bg = 0x7f07041b;
    public static final int notification_tile_bg = 0x7f07041c;
    public static final int notify_panel_notification_icon_bg = 0x7f07041d;
    /**
     * The four opendevice_ names take 0x7f07041e to 0x7f070421 right after
     * notify_panel_notification_icon_bg at 0x7f07041d. wlan and wlan_emui10 are adjacent at
     * 0x7f07041f and 0x7f070420.
     */
    public static final int opendevice_ic_public_arrow_right = 0x7f07041e;
    public static final int opendevice_ic_wlan = 0x7f07041f;
    public static final int opendevice_ic_wlan_emui10 = 0x7f070420;
    public static final int opendevice_item_normal_selector = 0x7f070421;
    /**
     * Values jump by 94 here, from 0x7f070421 to 0x7f07047f, the largest step between neighbours
     * in the list. The 17 sig_ names then hold 0x7f07047f to 0x7f07048f without a break.
     */
    public static final int sig_cta_bg = 0x7f07047f;
    public static final int sig_dislike_layout_background = 0x7f070480;
    public static final int sig_dislike_suggest_ev = 0x7f070481;
    public static final int sig_image_shake = 0x7f070482;
    /**
     * Among the sig_image_video_ names, back_left is 0x7f070483, back_left_black 0x7f070484 and
     * back_right 0x7f070485. mute is 0x7f070489 and unmute 0x7f07048d, four apart because play,
     * replay and small sort between them.
     */
    public static final int sig_image_video_back_left = 0x7f070483;
    public static final int sig_image_video_back_left_black = 0x7f070484;
    public static final int sig_image_video_back_right = 0x7f070485;
    public static final int sig_image_video_background_block = 0x7f070486;
    public static final int sig_image_video_background_white = 0x7f070487;
    public static final int sig_image_video_fullscreen = 0x7f070488;
    public static final int sig_image_video_mute = 0x7f070489;
    public static final int sig_image_video_play = 0x7f07048a;
    public static final int sig_image_video_replay = 0x7f07048b;
    public static final int sig_image_video_small = 0x7f07048c;
    public static final int sig_image_video_unmute = 0x7f07048d;
    public static final int sig_shake_layout_background = 0x7f07048e;
    public static final int sig_video_bottom_progress = 0x7f07048f;
    /**
     * After a step of two from 0x7f07048f, the last 23 names hold adjacent values from 0x7f070491
     * to 0x7f0704a7. They cover test_custom_background, text_underline, the two tooltip frames,
     * transparent_icon and both tt downloader groups, across several prefixes.
     */
    public static final int test_custom_background = 0x7f070491;
    public static final int text_underline = 0x7f070492;
    public static final int tooltip_frame_dark = 0x7f070493;
    public static final int tooltip_frame_light = 0x7f070494;
    public static final int transparent_icon = 0x7f070495;
    /**
     * The seven tt_appdownloader_ names take 0x7f070496 to 0x7f07049c. The three progress bar
     * names end the group as horizontal 0x7f07049a, horizontal_new 0x7f07049b and horizontal_night
     * 0x7f07049c.
     */
    public static final int tt_appdownloader_action_bg = 0x7f070496;
    public static final int tt_appdownloader_action_new_bg = 0x7f070497;
    public static final int tt_appdownloader_ad_detail_download_progress = 0x7f070498;
    public static final int tt_appdownloader_detail_download_success_bg = 0x7f070499;
    public static final int tt_appdownloader_download_progress_bar_horizontal = 0x7f07049a;
    public static final int tt_appdownloader_download_progress_bar_horizontal_new = 0x7f07049b;
    public static final int tt_appdownloader_download_progress_bar_horizontal_night = 0x7f07049c;
    /**
     * The eleven ttdownloader_ names, 0x7f07049d to 0x7f0704a7, sort after tt_appdownloader_
     * because underscore, code 95, is lower than d, code 100, at the third character.
     */
    public static final int ttdownloader_bg_appinfo_btn = 0x7f07049d;
    public static final int ttdownloader_bg_appinfo_dialog = 0x7f07049e;
    public static final int ttdownloader_bg_button_blue_corner = 0x7f07049f;
    public static final int ttdownloader_bg_kllk_btn1 = 0x7f0704a0;
    public static final int ttdownloader_bg_kllk_btn2 = 0x7f0704a1;
    public static final int ttdownloader_bg_transparent = 0x7f0704a2;
    public static final int ttdownloader_bg_white_corner = 0x7f0704a3;
    public static final int ttdownloader_dash_line = 0x7f0704a4;
    public static final int ttdownloader_icon_back_arrow = 0x7f0704a5;
    public static final int ttdownloader_icon_download = 0x7f0704a6;
    /**
     * ttdownloader_icon_yes holds the highest value, 0x7f0704a7, which is 2131166375 in decimal.
     */
    public static final int ttdownloader_icon_yes = 0x7f0704a7;

    /**
     * The private constructor with an empty body prevents instances, so every field is read
     * through the class name.
     */
    private R$drawable() {
    }
}
