/*
 * Mutable holder for a work: bitmap path strings, rating and share data, size, color count,
 * version, group id and one int type that packs bit flags with a small pattern-type field. The
 * flag helpers all read or change that single int. addFlag ORs bits in, clearFlag masks them out,
 * hasFlag checks for any of the given bits and hasAllFlags for every one. setImport and setMystery
 * go through these helpers, so the other bits and the pattern type survive.
 */
package com.evnelia.app.cross.stitch.model;

public class WorkRecord {
    public static int FLAG_IMPORT = 1;
    public static int FLAG_MYSTERY = 1 << 1;
    public static int FLAG_BIT_4 = 1 << 2;
    public static int FLAG_BIT_8 = 1 << 3;
    public static int FLAG_BIT_16 = 1 << 4;
    /**
     * ((1 << 3)-1) is 7; shifted left by 5 it becomes 0xE0 (224), so the pattern type ranges from
     * 0 to 7.
     */
    public static int TYPE_MASK = ((1 << 3)-1) << 5;

    private Long id;
    private long groupId;
    private String pixelsBitmap;
    private String srcBitmap;
    private String recentFill;

    private int rate;
    private int shared;
    private String shareLink;

    private int width;
    private int height;

    // flag bits in the low bits, pattern type in bits 5-7
    private int type;
    private int colors;
    private int firebaseVersion;

    public WorkRecord(Long id, String pixelsBitmap, String srcBitmap, int rate, int width, int height, int firebaseVersion, String recentFill, long groupId, int colors, int shared, String shareLink,int type) {
        this.id = id;
        this.pixelsBitmap = pixelsBitmap;
        this.srcBitmap = srcBitmap;
        this.rate = rate;
        this.width = width;
        this.height = height;
        this.firebaseVersion = firebaseVersion;
        this.recentFill = recentFill;
        this.groupId = groupId;
        this.colors = colors;
        this.shared = shared;
        this.shareLink = shareLink;
        this.type = type;
    }

    public WorkRecord() {
    }

    public void setPixelsBitmap(String pixelsBitmap) {
        this.pixelsBitmap = pixelsBitmap;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRecentFill(String recentFill) {
        this.recentFill = recentFill;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public void setShared(int shared) {
        this.shared = shared;
    }

    public void setSrcBitmap(String srcBitmap) {
        this.srcBitmap = srcBitmap;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Clears every bit set in flag, so clearFlag(TYPE_MASK) would reset the pattern type to 0
     * while leaving the flag bits alone.
     */
    public void clearFlag(int flag){
        type &= ~flag;
    }
    /**
     * Differs from hasAllFlags only for multi-bit or zero arguments. With type 1, hasFlag(3) is
     * true but hasAllFlags(3) is false. With 0 as the argument, hasFlag is false and hasAllFlags
     * is true.
     */
    public boolean hasFlag(int flag){
        return (type & flag) != 0;
    }

    public int getColors() {
        return this.colors;
    }

    public int getFirebaseVersion() {
        return this.firebaseVersion;
    }

    public long getGroupId() {
        return this.groupId;
    }

    public int getHeight() {
        return this.height;
    }

    public Long getId() {
        return this.id;
    }

    public String getPixelsBitmap() {
        return this.pixelsBitmap;
    }

    public int getRate() {
        return this.rate;
    }

    public String getRecentFill() {
        return this.recentFill;
    }

    public String getShareLink() {
        return this.shareLink;
    }

    public int getShared() {
        return this.shared;
    }

    public String getSrcBitmap() {
        return this.srcBitmap;
    }

    /**
     * Masks, then shifts right by 5: type 0xA3 masks to 0xA0 and gives 5, and the low flag bits
     * are discarded.
     */
    public int getPatternType() {
        return (type & TYPE_MASK) >> 5;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean hasAllFlags(int flags){
        return (type & flags)==flags;
    }
    
    public boolean isImport(){
        return hasAllFlags(FLAG_IMPORT);
    }

    public boolean isMystery(){
        return hasAllFlags(FLAG_MYSTERY);
    }

    public void setColors(int colors) {
        this.colors = colors;
    }

    public void setFirebaseVersion(int firebaseVersion) {
        this.firebaseVersion = firebaseVersion;
    }

    public void addFlag(int flag){
        type = type | flag;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Touches only the import bit, so the mystery bit and the pattern type keep their values;
     * setMystery works the same way on its own bit.
     */
    public void setImport(boolean b){
        if (b) {
            addFlag(WorkRecord.FLAG_IMPORT);
        } else {
            clearFlag(WorkRecord.FLAG_IMPORT);
        }
    }

    public void setMystery(boolean b){
        if (b) {
            addFlag(WorkRecord.FLAG_MYSTERY);
        } else {
            clearFlag(WorkRecord.FLAG_MYSTERY);
        }
    }

    public int getType() {
        return this.type;
    }
}
