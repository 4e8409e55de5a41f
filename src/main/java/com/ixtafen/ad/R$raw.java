/*
 * Holds int ids for raw resource files with type byte 0x10, as in 0x7f100000; entries 0 through 3
 * are numbered without gaps.
 */
package com.ixtafen.ad;

public final class R$raw {
    public static final int com_ixtafen_case_master = 0x7f100000;
    public static final int com_find_out_hidden_objects = 0x7f100001;
    public static final int com_mind_quiz_brain_find = 0x7f100002;
    public static final int com_mind_quiz_brain_out = 0x7f100003;

    private R$raw() {
    }
}
