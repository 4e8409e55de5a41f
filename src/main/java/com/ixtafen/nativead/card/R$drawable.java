/*
 * Holds integer identifiers for drawable resources, one public static final int per drawable name,
 * for Android code that loads images, backgrounds, state lists and animated drawables by id.
 * Nothing here runs. The class has only constants and a private constructor, so it has no state,
 * no call order and no instances. Each field is a compile-time constant, so Java copies its value
 * into every class that reads it. A changed value therefore reaches those callers only once they
 * are compiled again.
 */
package com.ixtafen.nativead.card;

/**
 * Being final, with only a private constructor, makes this a namespace of constants. It can't be
 * subclassed or instantiated, and callers reach each id as a static field.
 */
public final class R$drawable {
  /**
   * Every value in this class shares the upper sixteen bits 0x7f07 and differs only in the low
   * sixteen bits. Callers should compare an id with a named field rather than compute it from
   * another field.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;

  public static final int abc_action_bar_item_background_material = 0x7f070007;

  public static final int abc_btn_borderless_material = 0x7f070008;

  /**
   * The plain and _anim names are two unrelated ints: 0x7f070009 here and 0x7f07000a on the next
   * field. They are adjacent only because the names sort next to each other, so code that picks
   * between them must name the field it wants instead of adding one.
   */
  public static final int abc_btn_check_material = 0x7f070009;

  public static final int abc_btn_check_material_anim = 0x7f07000a;

  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000b;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000c;

  public static final int abc_btn_colored_material = 0x7f07000d;

  public static final int abc_btn_default_mtrl_shape = 0x7f07000e;

  public static final int abc_btn_radio_material = 0x7f07000f;

  public static final int abc_btn_radio_material_anim = 0x7f070010;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070011;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070012;

  /**
   * A numeric suffix such as 00001 or 00012 belongs to the name only and has no link to the
   * field's value. This field is 0x7f070013 and the next is 0x7f070014.
   */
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

  /**
   * The _dark and _light pairs are separate ids. Code that switches theme must choose the field
   * itself, because nothing here maps one id to the other.
   */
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
   * Fields are listed in name order, and their values rise in that same order from 0x7f070006 to
   * 0x7f070494, but the values are not contiguous. This field is 0x7f070054 and the next is
   * 0x7f0700d0, a difference of 0xd0 - 0x54 = 208 - 84 = 124. A loop from the first id to the last
   * would pass through many ints that no field here names.
   */
  public static final int abc_vector_test = 0x7f070054;

  public static final int avd_hide_password = 0x7f0700d0;

  public static final int avd_show_password = 0x7f0700d1;

  public static final int btn_checkbox_checked_mtrl = 0x7f0700e2;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0700e3;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f0700e4;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0700e5;

  public static final int btn_radio_off_mtrl = 0x7f0700e6;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0700e7;

  public static final int btn_radio_on_mtrl = 0x7f0700e8;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0700e9;

  /**
   * design_password_eye and the two design_ic_visibility ids are three independent ints. Any
   * pairing of a visible and a hidden icon has to be made by the caller, since this class records
   * no relation between fields.
   */
  public static final int design_fab_background = 0x7f070103;

  public static final int design_ic_visibility = 0x7f070104;

  public static final int design_ic_visibility_off = 0x7f070105;

  public static final int design_password_eye = 0x7f070106;

  public static final int design_snackbar_background = 0x7f070107;

  /**
   * Another gap follows: this field is 0x7f0701aa and the next is 0x7f0701c7, which differ by 29.
   * Ordering by value and ordering by name agree here, but counting between ids gives no field
   * count.
   */
  public static final int ic_clock_black_24dp = 0x7f0701aa;

  public static final int ic_keyboard_black_24dp = 0x7f0701c7;

  public static final int ic_mtrl_checked_circle = 0x7f0701cf;

  public static final int ic_mtrl_chip_checked_black = 0x7f0701d0;

  public static final int ic_mtrl_chip_checked_circle = 0x7f0701d1;

  public static final int ic_mtrl_chip_close_circle = 0x7f0701d2;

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
   * The mtrl_ entries run from 0x7f070402 to 0x7f07040b without a break, ten consecutive values.
   * Even so, Java offers nothing that treats them as a range, so each must still be referenced by
   * name.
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
   * The four nac_ fields take the consecutive values 0x7f07040c through 0x7f07040f and are the
   * only names in this class with that prefix. They sit between the mtrl_ run and
   * navigation_empty_icon, so their values follow only from where the names sort.
   */
  public static final int nac_ad_bg = 0x7f07040c;

  public static final int nac_btn_green_drawable = 0x7f07040d;

  public static final int nac_ic_ad = 0x7f07040e;

  public static final int nac_ic_close = 0x7f07040f;

  public static final int navigation_empty_icon = 0x7f070410;

  /**
   * This field is 0x7f070412 while the one above is 0x7f070410, so 0x7f070411 lies between them
   * with no field here naming it. Code that steps through ids one at a time would reach that
   * value.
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
   * The jump from 0x7f07041d above to 0x7f070491 here is the widest among the last fields. The
   * value 0x7f070492 between this field and tooltip_frame_dark is likewise not named by any field.
   */
  public static final int test_custom_background = 0x7f070491;

  public static final int tooltip_frame_dark = 0x7f070493;

  public static final int tooltip_frame_light = 0x7f070494;

  /**
   * Empty and private, so only code inside this class could create an instance. Since the class
   * holds no instance fields, an instance would carry no data anyway.
   */
  private R$drawable() {
  }
}
