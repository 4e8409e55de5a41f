/*
 * Holds named int constants that identify drawable resources, one per field, so code can pass a
 * name to Android resource lookups instead of a literal number. The class keeps no state and has
 * no methods: callers read the fields statically, and the private constructor means no instance is
 * ever created. Every value starts with the same high bits, 0x7f07, and each value is larger than
 * the one listed above it, so no two constants share an id.
 */
package com.ixtafen.abstractadlib;

/**
 * Each field is a static final int set to a constant expression, so the Java compiler copies the
 * number into every class that reads it. A changed value here therefore reaches only the callers
 * that are compiled again; any class left as it was keeps the old number.
 */
public final class R$drawable {
  /**
   * In decimal this first value is 2131165190. 0x7f000000 is 2130706432, 0x070000 adds 458752, and
   * the low part adds 6. Log output and debuggers often show resource ids in that decimal form.
   * Because the top byte is 0x7f, below 0x80, every constant here stays positive as a Java int.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;

  /**
   * Android APIs such as Resources.getDrawable take one of these ints. If an id is not in the
   * app's compiled resource table, that lookup throws Resources.NotFoundException instead of
   * returning null, so a value here must match the resources the app was built with.
   */
  public static final int abc_action_bar_item_background_material = 0x7f070007;

  public static final int abc_btn_borderless_material = 0x7f070008;

  public static final int abc_btn_check_material = 0x7f070009;

  public static final int abc_btn_check_material_anim = 0x7f07000a;

  /**
   * Two names can differ only in a numeric suffix, as this one and the next do, yet they still
   * hold different ids (0x7f07000b and 0x7f07000c). Pick the exact name the calling code needs; a
   * similar-looking name is a different resource.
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

  /**
   * This is the highest value under the abc_ prefix, with a low part of 0x54. Later entries
   * continue from there in ascending order.
   */
  public static final int abc_vector_test = 0x7f070054;

  /**
   * The value jumps from 0x7f070054 on the line above to 0x7f07005a here, a step of 6 rather than
   * 1. Ids in this class are therefore not consecutive, and no code should work out one constant
   * by adding or subtracting from another.
   */
  public static final int anythink_browser_close_icon = 0x7f07005a;

  public static final int anythink_browser_left_icon = 0x7f07005b;

  public static final int anythink_browser_refresh_icon = 0x7f07005c;

  public static final int anythink_browser_right_icon = 0x7f07005d;

  public static final int anythink_browser_unleft_icon = 0x7f07005e;

  public static final int anythink_browser_unright_icon = 0x7f07005f;

  /**
   * The anythink_cm_ names repeat suffixes that also appear under mbridge_cm_ further down, such
   * as backward_nor. The two sets are separate fields with separate values, so changing the prefix
   * in a call site changes which drawable is loaded.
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

  /**
   * Another break in the sequence: the line above ends at 0x7f07006e, and this entry is
   * 0x7f070070.
   */
  public static final int anythink_core_icon_close = 0x7f070070;

  public static final int anythink_core_loading = 0x7f070071;

  public static final int anythink_expressad_alertview_bg = 0x7f070072;

  public static final int anythink_expressad_alertview_cancel_bg = 0x7f070073;

  public static final int anythink_expressad_alertview_cancel_bg_nor = 0x7f070074;

  public static final int anythink_expressad_alertview_cancel_bg_pressed = 0x7f070075;

  public static final int anythink_expressad_alertview_confirm_bg = 0x7f070076;

  public static final int anythink_expressad_alertview_confirm_bg_nor = 0x7f070077;

  /**
   * The _nor and _pressed variants, and the plain name above them, each have their own id. Code
   * that switches appearance by state has to refer to each variant by its own field.
   */
  public static final int anythink_expressad_alertview_confirm_bg_pressed = 0x7f070078;

  public static final int anythink_expressad_backward = 0x7f070079;

  public static final int anythink_expressad_exits = 0x7f07007a;

  public static final int anythink_expressad_forward = 0x7f07007b;

  public static final int anythink_expressad_progress_drawable = 0x7f07007c;

  public static final int anythink_expressad_refresh = 0x7f07007d;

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
   * The anythink_reward_ names here and the mbridge_reward_ names later use the same suffixes but
   * hold different values. For example, reward_close is 0x7f0700bd under one prefix and 0x7f0703d5
   * under the other.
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

  public static final int anythink_video_common_full_star = 0x7f0700cd;

  public static final int anythink_video_common_full_while_star = 0x7f0700ce;

  public static final int anythink_video_common_half_star = 0x7f0700cf;

  /**
   * These two entries sit between the anythink_ and btn_ groups, and the numbering continues with
   * them in ascending order.
   */
  public static final int avd_hide_password = 0x7f0700d0;

  public static final int avd_show_password = 0x7f0700d1;

  /**
   * The value jumps from 0x7f0700d1 to 0x7f0700e2, a gap of 17. Neighbouring fields are not one
   * apart.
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
   * Here the sequence moves from 0x7f0700e9 to 0x7f070103.
   */
  public static final int design_fab_background = 0x7f070103;

  public static final int design_ic_visibility = 0x7f070104;

  public static final int design_ic_visibility_off = 0x7f070105;

  public static final int design_password_eye = 0x7f070106;

  public static final int design_snackbar_background = 0x7f070107;

  /**
   * The step from 0x7f070107 on the line above to 0x7f0701aa is 163. This is one of the widest
   * jumps in the list, so position in the class says nothing about the distance between values.
   */
  public static final int ic_clock_black_24dp = 0x7f0701aa;

  public static final int ic_keyboard_black_24dp = 0x7f0701c7;

  public static final int ic_mtrl_checked_circle = 0x7f0701cf;

  public static final int ic_mtrl_chip_checked_black = 0x7f0701d0;

  public static final int ic_mtrl_chip_checked_circle = 0x7f0701d1;

  public static final int ic_mtrl_chip_close_circle = 0x7f0701d2;

  /**
   * The widest break in the listing comes here: 0x7f0701d2 to 0x7f07037b, a difference of 425.
   */
  public static final int material_cursor_drawable = 0x7f07037b;

  public static final int material_ic_calendar_black_24dp = 0x7f07037c;

  public static final int material_ic_clear_black_24dp = 0x7f07037d;

  public static final int material_ic_edit_black_24dp = 0x7f07037e;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f07037f;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f070380;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f070381;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f070382;

  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f070383;

  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f070384;

  /**
   * The mbridge_ group continues straight on from the last material_ entry: 0x7f070384 is followed
   * by 0x7f070385.
   */
  public static final int mbridge_banner_close = 0x7f070385;

  public static final int mbridge_cm_alertview_bg = 0x7f070386;

  public static final int mbridge_cm_alertview_cancel_bg = 0x7f070387;

  public static final int mbridge_cm_alertview_cancel_bg_nor = 0x7f070388;

  public static final int mbridge_cm_alertview_cancel_bg_pressed = 0x7f070389;

  public static final int mbridge_cm_alertview_confirm_bg = 0x7f07038a;

  public static final int mbridge_cm_alertview_confirm_bg_nor = 0x7f07038b;

  public static final int mbridge_cm_alertview_confirm_bg_pressed = 0x7f07038c;

  public static final int mbridge_cm_backward = 0x7f07038d;

  public static final int mbridge_cm_backward_disabled = 0x7f07038e;

  public static final int mbridge_cm_backward_nor = 0x7f07038f;

  public static final int mbridge_cm_backward_selected = 0x7f070390;

  /**
   * The value 0x7f070391 is skipped here. The line above holds 0x7f070390, and this entry is
   * 0x7f070392.
   */
  public static final int mbridge_cm_end_animation = 0x7f070392;

  public static final int mbridge_cm_exits = 0x7f070393;

  public static final int mbridge_cm_exits_nor = 0x7f070394;

  public static final int mbridge_cm_exits_selected = 0x7f070395;

  /**
   * The sequence moves from 0x7f070395 to 0x7f07039c.
   */
  public static final int mbridge_cm_forward = 0x7f07039c;

  public static final int mbridge_cm_forward_disabled = 0x7f07039d;

  public static final int mbridge_cm_forward_nor = 0x7f07039e;

  public static final int mbridge_cm_forward_selected = 0x7f07039f;

  public static final int mbridge_cm_head = 0x7f0703a0;

  public static final int mbridge_cm_highlight = 0x7f0703a1;

  public static final int mbridge_cm_progress = 0x7f0703a2;

  /**
   * Both progress_drawable and progress_icon sit beside mbridge_cm_progress as separate ids. Each
   * of the three names is a distinct lookup key, even though they share a stem.
   */
  public static final int mbridge_cm_progress_drawable = 0x7f0703a3;

  public static final int mbridge_cm_progress_icon = 0x7f0703a4;

  public static final int mbridge_cm_refresh = 0x7f0703a5;

  public static final int mbridge_cm_refresh_nor = 0x7f0703a6;

  public static final int mbridge_cm_refresh_selected = 0x7f0703a7;

  public static final int mbridge_cm_tail = 0x7f0703a8;

  /**
   * The sequence moves from 0x7f0703a8 to 0x7f0703b1.
   */
  public static final int mbridge_download_message_dialog_star_sel = 0x7f0703b1;

  /**
   * Use this field's name exactly as spelled here. Any other spelling would not compile against
   * this class.
   */
  public static final int mbridge_download_message_dilaog_star_nor = 0x7f0703b2;

  /**
   * The values jump from 0x7f0703b2 to 0x7f0703d4, a gap of 34.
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

  public static final int mbridge_shape_btn = 0x7f0703e7;

  /**
   * The value 0x7f0703e8 is not assigned here. This entry follows 0x7f0703e7 directly with
   * 0x7f0703e9.
   */
  public static final int mbridge_shape_line = 0x7f0703e9;

  public static final int mbridge_video_common_full_star = 0x7f0703ef;

  public static final int mbridge_video_common_full_while_star = 0x7f0703f0;

  public static final int mbridge_video_common_half_star = 0x7f0703f1;

  /**
   * The sequence moves from 0x7f0703f1 to 0x7f070402.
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

  public static final int nac_ad_bg = 0x7f07040c;

  public static final int nac_btn_green_drawable = 0x7f07040d;

  public static final int nac_ic_ad = 0x7f07040e;

  public static final int nac_ic_close = 0x7f07040f;

  public static final int navigation_empty_icon = 0x7f070410;

  /**
   * The value 0x7f070411 is skipped: the line above holds 0x7f070410.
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
   * The sequence moves from 0x7f07041d to 0x7f070491. The same ascending order still holds for the
   * remaining entries.
   */
  public static final int test_custom_background = 0x7f070491;

  public static final int tooltip_frame_dark = 0x7f070493;

  /**
   * This is the largest value in the class. 0x7f070494 is 2131166356 in decimal, which is 0x494
   * (1172) above the base 2131165184 used in the first entry.
   */
  public static final int tooltip_frame_light = 0x7f070494;

  /**
   * The private constructor, together with the final class modifier, stops callers from creating
   * or subclassing this type. The fields are read only through the class name.
   */
  private R$drawable() {
  }
}
