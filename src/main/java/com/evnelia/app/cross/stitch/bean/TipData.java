/*
 * Serializable snapshot of a work's progress numbers and canvas arrays, taken from a
 * ProgressRecord and a CanvasState. getWorkInfo copies the snapshot back into objects the caller
 * supplies. insertData instead builds fresh objects from the snapshot and persists them through
 * WorkRepository, linking the new progress row to the saved canvas data. Both paths set finished
 * to 0 and stamp the current time as the last update.
 */
package com.evnelia.app.cross.stitch.bean;

import com.evnelia.app.cross.stitch.dao2.WorkRepository;
import com.evnelia.app.cross.stitch.model.CanvasState;
import com.evnelia.app.cross.stitch.model.ProgressRecord;

import java.io.Serializable;

public class TipData implements Serializable {
    /**
     * An explicit serialVersionUID keeps deserialization from depending on a class hash computed
     * from the fields.
     */
    private static final long serialVersionUID = -2700622775995290385L;
    private byte[] chars;
    private byte[] colorRemains;
    private int colorNum;
    private byte[] colors;
    private int columns;
    private int remainNum;
    private int errorNum;
    private byte[] errorPieces;
    private byte[] errors;
    private byte[] fills;
    private int removeAd;
    private int rows;
    private int scaleCtrlPanel;
    private byte[] order;
    private long useTime;
    private byte[] pieces;
    private byte[] protectes;
    private int state;
    private int offsetX;
    private int offsetY;
    private int charPos;

    public TipData(ProgressRecord record, CanvasState pinGrid) {
        this.rows = record.getRows();
        this.columns = record.getColumns();
        this.remainNum = record.getRemainNum();
        this.errorNum = record.getErrorNum();
        this.colorNum = record.getColorNum();
        // useTime is not read from the record, so every snapshot carries the fixed value 9000000.
        this.useTime = 9000000;
        this.scaleCtrlPanel = record.getScaleCtrlPanel();
        this.removeAd = record.getRemoveAd();
        this.pieces = pinGrid.getPieces();
        this.fills = pinGrid.getFills();
        this.errors = pinGrid.getErrors();
        this.errorPieces = pinGrid.getErrorPieces();
        this.state = pinGrid.getState();
        this.offsetX = pinGrid.getOffsetX();
        this.offsetY = pinGrid.getOffsetY();
        this.charPos = pinGrid.getCharPos();
        this.protectes = pinGrid.getProtectes();
        this.chars = pinGrid.getChars();
        this.colors = pinGrid.getColors();
        this.colorRemains = pinGrid.getColorRemains();
        this.order = pinGrid.getOrder();
    }

    /**
     * Fills the caller's existing objects instead of returning new ones. Rows, columns and counts
     * go to the progress record, and every array goes to the canvas state.
     */
    public void getWorkInfo(ProgressRecord prorgressInfo, CanvasState pixelData) {
        pixelData.setPieces(this.pieces);
        pixelData.setFills(this.fills);
        pixelData.setErrors(this.errors);
        pixelData.setErrorPieces(this.errorPieces);
        pixelData.setState(this.state);
        pixelData.setOffsetX(this.offsetX);
        pixelData.setOffsetY(this.offsetY);
        pixelData.setCharPos(this.charPos);
        pixelData.setProtectes(this.protectes);
        pixelData.setChars(this.chars);
        pixelData.setColors(this.colors);
        pixelData.setColorRemains(this.colorRemains);
        pixelData.setOrder(this.order);
        prorgressInfo.setRows(this.rows);
        prorgressInfo.setColumns(this.columns);
        prorgressInfo.setColorNum(this.colorNum);
        prorgressInfo.setRemainNum(this.remainNum);
        prorgressInfo.setErrorNum(this.errorNum);
        prorgressInfo.setUseTime(this.useTime);
        prorgressInfo.setScaleCtrlPanel(this.scaleCtrlPanel);
        prorgressInfo.setRemoveAd(this.removeAd);
        prorgressInfo.setFinished(0);
        prorgressInfo.setLastUpdateTime(System.currentTimeMillis());
    }

    public long insertData(long picId, String fillBitmap) {
        CanvasState state = new CanvasState();
        state.setPieces(this.pieces);
        state.setFills(this.fills);
        state.setErrors(this.errors);
        state.setErrorPieces(this.errorPieces);
        state.setState(this.state);
        state.setOffsetX(this.offsetX);
        state.setOffsetY(this.offsetY);
        state.setCharPos(this.charPos);
        state.setProtectes(this.protectes);
        state.setChars(this.chars);
        state.setColors(this.colors);
        state.setColorRemains(this.colorRemains);
        state.setOrder(this.order);
        // The canvas data is saved first because the id it returns is needed as the progress
        // record's dataId.
        WorkRepository opt = new WorkRepository();
        long dataId = opt.saveWorkData(state);
        ProgressRecord record = new ProgressRecord();
        record.setRows(this.rows);
        record.setColumns(this.columns);
        record.setColorNum(this.colorNum);
        record.setRemainNum(this.remainNum);
        record.setErrorNum(this.errorNum);
        record.setUseTime(this.useTime);
        record.setScaleCtrlPanel(this.scaleCtrlPanel);
        record.setRemoveAd(this.removeAd);
        record.setFinished(0);
        record.setLastUpdateTime(System.currentTimeMillis());
        // fillBitmap and picId come from the caller and are not part of the snapshot.
        record.setFillBitmap(fillBitmap);
        record.setDataId(dataId);
        record.setPicId(picId);
        // Returns whatever insert returns for the new progress record.
        return opt.insert(record);
    }
}
