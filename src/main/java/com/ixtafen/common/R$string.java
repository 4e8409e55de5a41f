/*
 * Maps symbolic names to fixed int identifiers for string resources, so code can refer to text by
 * a constant such as abc_search_hint and pass it to an Android lookup like Context.getString
 * instead of embedding the text. It holds only static final fields and keeps no state, so no call
 * order applies.
 */
package com.ixtafen.common;

/**
 * Each field is a compile-time constant, so readers get the number inlined; if a value here
 * changes, callers must be rebuilt to see the new id.
 */
public final class R$string {
  /**
   * The abc_ ids run consecutively from 0x7f110000 to 0x7f11001a, one step per name, with names in
   * alphabetical order.
   */
  public static final int abc_action_bar_home_description = 0x7f110000;

  public static final int abc_action_bar_up_description = 0x7f110001;

  public static final int abc_action_menu_overflow_description = 0x7f110002;

  public static final int abc_action_mode_done = 0x7f110003;

  public static final int abc_activity_chooser_view_see_all = 0x7f110004;

  public static final int abc_activitychooserview_choose_application = 0x7f110005;

  public static final int abc_capital_off = 0x7f110006;

  public static final int abc_capital_on = 0x7f110007;

  public static final int abc_menu_alt_shortcut_label = 0x7f110008;

  public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;

  public static final int abc_menu_delete_shortcut_label = 0x7f11000a;

  public static final int abc_menu_enter_shortcut_label = 0x7f11000b;

  public static final int abc_menu_function_shortcut_label = 0x7f11000c;

  public static final int abc_menu_meta_shortcut_label = 0x7f11000d;

  public static final int abc_menu_shift_shortcut_label = 0x7f11000e;

  public static final int abc_menu_space_shortcut_label = 0x7f11000f;

  public static final int abc_menu_sym_shortcut_label = 0x7f110010;

  public static final int abc_prepend_shortcut_label = 0x7f110011;

  public static final int abc_search_hint = 0x7f110012;

  public static final int abc_searchview_description_clear = 0x7f110013;

  public static final int abc_searchview_description_query = 0x7f110014;

  public static final int abc_searchview_description_search = 0x7f110015;

  public static final int abc_searchview_description_submit = 0x7f110016;

  public static final int abc_searchview_description_voice = 0x7f110017;

  public static final int abc_shareactionprovider_share_with = 0x7f110018;

  public static final int abc_shareactionprovider_share_with_application = 0x7f110019;

  public static final int abc_toolbar_collapse_description = 0x7f11001a;

  /**
   * The ewc_ ids restart at 0x7f1100b5 and run consecutively again, so ids are not contiguous
   * across groups and one id must not be computed from another by offset.
   */
  public static final int ewc_age_body = 0x7f1100b5;

  public static final int ewc_continue = 0x7f1100b6;

  public static final int ewc_enter_birthday = 0x7f1100b7;

  public static final int ewc_exit = 0x7f1100b8;

  public static final int ewc_month = 0x7f1100b9;

  public static final int ewc_pp_accept = 0x7f1100ba;

  public static final int ewc_pp_body = 0x7f1100bb;

  public static final int ewc_pp_close = 0x7f1100bc;

  public static final int ewc_pp_footer = 0x7f1100bd;

  public static final int ewc_pp_option = 0x7f1100be;

  public static final int ewc_pp_see = 0x7f1100bf;

  public static final int ewc_pp_title = 0x7f1100c0;

  public static final int ewc_pp_welcome = 0x7f1100c1;

  public static final int ewc_select = 0x7f1100c2;

  public static final int ewc_tips = 0x7f1100c3;

  public static final int ewc_year = 0x7f1100c4;

  /**
   * These two stand alone, far past both groups, so they follow neither sequence.
   */
  public static final int search_menu_title = 0x7f1102a1;

  public static final int status_bar_notification_info_overflow = 0x7f1102da;

  /**
   * Blocks instantiation; the class is used only through its static fields.
   */
  private R$string() {
  }
}
