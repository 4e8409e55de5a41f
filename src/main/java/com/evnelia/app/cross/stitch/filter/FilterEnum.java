/*
 * Lists the selectable photo filters. Each entry carries an icon drawable, a name string, a
 * numeric type code and an event id string. The type code is what FilterFactory switches on to
 * build a GPU filter.
 */
package com.evnelia.app.cross.stitch.filter;

import com.creative.cross.stitch.relaxing.game.cn.R;

public enum FilterEnum {
    Filter_None(R.drawable.ic_filter_none, R.string.filter_none, 1, "filter_none"),
    Filter_Dither(R.drawable.ic_filter_dither, R.string.filter_dither, 2, "filter_dither"),
    Filter_Amaro(R.drawable.ic_filter_amaro, R.string.filter_amaro, 4, "filter_amaro"),
    Filter_Brannan(R.drawable.ic_filter_brannan, R.string.filter_brannan, 5, "filter_brannan"),
    Filter_Hudson(R.drawable.ic_filter_hudson, R.string.filter_hudson, 8, "filter_hudson"),
    Filter_Inkwell(R.drawable.ic_filter_inkwell, R.string.filter_inkwell, 9, "filter_inkwell"),
    Filter_Lomofi(R.drawable.ic_filter_lomofi, R.string.filter_lomofi, 10, "filter_lomofi");

    private int imgId;
    private int nameId;
    private int type;
    private String umengId;

    FilterEnum(int resId, int nameId, int type, String event) {
        this.imgId = resId;
        this.nameId = nameId;
        this.type = type;
        this.umengId = event;
    }

    /**
     * Returns 1 only for the entry whose type code is 2 (Filter_Dither), and 0 for every other
     * entry.
     */
    public int getDither() {
        return type == 2 ? 1 : 0;
    }

    /**
     * FilterFactory has no case for codes 1 and 2, so for Filter_None and Filter_Dither it returns
     * null.
     */
    public int getFilterType() {
        return type;
    }

    public int getImgId() {
        return imgId;
    }

    public int getNameId() {
        return nameId;
    }

    public String getUmengId() {
        return this.umengId;
    }
}
