/*
 * Holds int ids for boolean resources with type byte 0x04, as in 0x7f040000; entry 0x0002 is
 * skipped between the listed values.
 */
package com.ixtafen.ad;

public final class R$bool {
    public static final int abc_action_bar_embed_tabs = 0x7f040000;
    public static final int abc_config_actionMenuItemAllCaps = 0x7f040001;
    public static final int mtrl_btn_textappearance_all_caps = 0x7f040003;

    private R$bool() {
    }
}
