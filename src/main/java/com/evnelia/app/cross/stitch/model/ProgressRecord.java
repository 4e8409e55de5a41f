/*
 * Mutable holder for the progress of one grid: its size and color count, remaining and error
 * counters, a fill-bitmap string, a finish marker, timing values, linked ids and two int settings.
 * Besides plain accessors, it keeps ad removal as bit 0 of removeAd, which isAdRemoved reads and
 * markAdRemoved sets. setRemainAndErrorNum updates the remaining and error counts together.
 */
package com.evnelia.app.cross.stitch.model;

public class ProgressRecord {
    private Long id;
    private long useTime;
    private long lastUpdateTime;
    private long dataId;
    private long picId;
    private String fillBitmap;
    private int colorNum;
    private int rows;
    private int columns;
    private int remainNum;
    private int errorNum;
    private int finished;
    private int scaleCtrlPanel;
    private int removeAd;
    /**
     * Parameter order (rows, columns, colorNum, remainNum, errorNum, fillBitmap, ...) differs from
     * the field declaration order, so positional callers must follow this list.
     */
    public ProgressRecord(Long id, int rows, int columns, int colorNum, int remainNum, int errorNum, String fillBitmap, int finished, long useTime, long lastUpdateTime, long picId, long dataId, int scaleCtrlPanel, int removeAd) {
        this.id = id;
        this.rows = rows;
        this.columns = columns;
        this.colorNum = colorNum;
        this.remainNum = remainNum;
        this.errorNum = errorNum;
        this.fillBitmap = fillBitmap;
        this.finished = finished;
        this.useTime = useTime;
        this.lastUpdateTime = lastUpdateTime;
        this.picId = picId;
        this.dataId = dataId;
        this.scaleCtrlPanel = scaleCtrlPanel;
        this.removeAd = removeAd;
    }

    public void setRemainNum(int remainNum) {
        this.remainNum = remainNum;
    }

    public void setRemoveAd(int removeAd) {
        this.removeAd = removeAd;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setScaleCtrlPanel(int scaleCtrlPanel) {
        this.scaleCtrlPanel = scaleCtrlPanel;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }

    public int getColorNum() {
        return this.colorNum;
    }

    public int getColumns() {
        return this.columns;
    }

    public long getDataId() {
        return this.dataId;
    }

    public int getErrorNum() {
        return this.errorNum;
    }

    public String getFillBitmap() {
        return this.fillBitmap;
    }

    public int getFinished() {
        return this.finished;
    }

    public Long getId() {
        return this.id;
    }

    public long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public long getPicId() {
        return this.picId;
    }

    public int getRemainNum() {
        return this.remainNum;
    }

    public int getRemoveAd() {
        return this.removeAd;
    }

    public int getRows() {
        return this.rows;
    }

    public int getScaleCtrlPanel() {
        return this.scaleCtrlPanel;
    }

    public long getUseTime() {
        return this.useTime;
    }

    /**
     * Tests bit 0 alone, so the other bits of removeAd do not change the answer: 3 (binary 11)
     * gives true and 2 (binary 10) gives false.
     */
    public boolean isAdRemoved(){
        return (removeAd & 1) == 1;
    }

    /**
     * ORs in bit 0 and keeps the other bits, so 2 becomes 3 and repeat calls change nothing;
     * setRemoveAd, by contrast, replaces the whole value.
     */
    public void markAdRemoved(){
        removeAd = removeAd | 1;
    }

    /**
     * No range check: negative or larger-than-grid counts are stored as given.
     */
    public void setRemainAndErrorNum(int remain, int error){
        this.remainNum = remain;
        this.errorNum = error;
    }
    public void setColorNum(int colorNum) {
        this.colorNum = colorNum;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public void setErrorNum(int errorNum) {
        this.errorNum = errorNum;
    }

    public void setFillBitmap(String fillBitmap) {
        this.fillBitmap = fillBitmap;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setPicId(long picId) {
        this.picId = picId;
    }

    public ProgressRecord() {
    }


    /**
     * Sets only the size and the counters. id stays null, times and ids stay 0, fillBitmap stays
     * null and removeAd stays 0, so the ad bit starts cleared.
     */
    public ProgressRecord(int rows, int columns, int colorNum, int remainNum, int errorNum) {
        this.rows = rows;
        this.columns = columns;
        this.colorNum = colorNum;
        this.remainNum = remainNum;
        this.errorNum = errorNum;
    }
}
