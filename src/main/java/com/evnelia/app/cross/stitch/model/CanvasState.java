/*
 * Keeps a canvas snapshot as byte arrays. The constructors and reset methods convert char grids,
 * boolean grids, a protection array, the color table and an order list through ByteConverter, and
 * the matching getters convert them back on request, taking rows, cols or size from the caller.
 * Beside the arrays sit an int state read as bit flags, two offsets and a char position.
 * buildSrcMap rebuilds the color map from the three stored color arrays, tinting a supplied bitmap
 * for each color. The variants differ in how the color data arrives and in which fields they leave
 * untouched.
 */
package com.evnelia.app.cross.stitch.model;

import android.graphics.Bitmap;

import com.evnelia.app.cross.stitch.bean.ColorSymbol;
import com.evnelia.app.cross.stitch.util.BitmapTint;
import com.evnelia.app.cross.stitch.util.ByteConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CanvasState {
    /**
     * Value 3, covering bits 0 and 1 of state.
     */
    public static int FLAG_LOW_MASK = ((1 << 2)-1);
    /**
     * ((1 << 12)-1) << 2 is 0x3FFC, the twelve bits 2 through 13 directly above FLAG_LOW_MASK.
     */
    public static int FLAG_HIGH_MASK = ((1 << 12)-1) << 2;
    public static int FLAG_BIT_14 = 1 << 14;
    public static int FLAG_BIT_15 = 1 << 15;
    /**
     * Value 0xC000; hasFlags with this value needs both bit 14 and bit 15, while hasAnyFlag needs
     * only one of them.
     */
    public static int FLAG_BITS_14_15 = FLAG_BIT_14 | FLAG_BIT_15;

    private Long id;
    private byte[] pieces;
    private byte[] fills;
    private byte[] errors;
    private byte[] errorPieces;
    private int state;
    private int offsetX;
    private int offsetY;
    /**
     * Held as an int even though most constructors take a char. getCharValue casts it back, so
     * only 0 to 65535 round-trip: setCharPos(65536) reads back as char 0.
     */
    private int charPos;
    private byte[] protectes;
    private byte[] chars;
    private byte[] colors;
    private byte[] colorRemains;
    private byte[] order;

    public CanvasState(char[][] pieces, boolean[][] fills, boolean[][] errors, char[][] errorPieces, int state, int offsetX, int offsetY, char charPos, boolean[] protectes, ArrayList<Integer> order, Map<Character, ColorSymbol> colorMap){
        this.pieces = ByteConverter.charGridToBytes(pieces);
        this.fills = ByteConverter.booleanGridToBytes(fills);
        this.errors = ByteConverter.booleanGridToBytes(errors);
        this.errorPieces = ByteConverter.charGridToBytes(errorPieces);
        this.state = state;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.charPos = charPos;
        this.protectes = ByteConverter.booleansToBytes(protectes);
        // The three arrays are sized by the map's entry count. A key at or above that count, such
        // as key 5 in a three-entry map, throws ArrayIndexOutOfBoundsException, and an index with
        // no key keeps 0 in all three arrays.
        char[] charArray = new char[colorMap.size()];
        int[] colorArray = new int[colorMap.size()];
        int[] remainArray = new int[colorMap.size()];
        // map keys are used directly as indices 0..size-1
        for(char key:colorMap.keySet()){
            ColorSymbol cs = colorMap.get(key);
            charArray[key] = cs.getSymbol();
            colorArray[key] = cs.getColor();
            remainArray[key] = cs.getRemainNum();
        }

        this.chars = ByteConverter.charsToBytes(charArray);
        this.colors = ByteConverter.intsToBytes(colorArray);
        this.colorRemains = ByteConverter.intsToBytes(remainArray);

        this.order = ByteConverter.intListToBytes(order);
    }

    public void setColorRemains(byte[] colorRemains) {
        this.colorRemains = colorRemains;
    }

    public void setColors(byte[] colors) {
        this.colors = colors;
    }

    /**
     * Replaces everything except id, chars and colors, which keep their earlier values. Only the
     * remaining counts come from the map, under the same key-as-index rule and sizing as the map
     * constructor.
     */
    public void resetWithSrcMap(char[][] pieces, boolean[][] fills, boolean[][] errors, char[][] errorPieces, int state, int offsetX, int offsetY, char charPos, boolean[] protectes, ArrayList<Integer> order, Map<Character, ColorSymbol> colorMap){
        this.pieces = ByteConverter.charGridToBytes(pieces);
        this.fills = ByteConverter.booleanGridToBytes(fills);
        this.errors = ByteConverter.booleanGridToBytes(errors);
        this.errorPieces = ByteConverter.charGridToBytes(errorPieces);
        this.state = state;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.charPos = charPos;
        this.protectes = ByteConverter.booleansToBytes(protectes);
        int[] remainArray = new int[colorMap.size()];
        for(char key:colorMap.keySet()){
            ColorSymbol cs = colorMap.get(key);
            remainArray[key] = cs.getRemainNum();
        }
        this.colorRemains = ByteConverter.intsToBytes(remainArray);
        this.order = ByteConverter.intListToBytes(order);
    }

    /**
     * Like resetWithSrcMap, but takes the remaining counts as a ready array whose length is up to
     * the caller rather than a map size; id, chars and colors are untouched.
     */
    public void resetWithColorRemains(char[][] pieces, boolean[][] fills, boolean[][] errors, char[][] errorPieces, int state, int offsetX, int offsetY, char charPos, boolean[] protectes, int[] remainArray, ArrayList<Integer> order){
        this.pieces = ByteConverter.charGridToBytes(pieces);
        this.fills = ByteConverter.booleanGridToBytes(fills);
        this.errors = ByteConverter.booleanGridToBytes(errors);
        this.errorPieces = ByteConverter.charGridToBytes(errorPieces);
        this.state = state;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.charPos = charPos;
        this.protectes = ByteConverter.booleansToBytes(protectes);
        this.colorRemains = ByteConverter.intsToBytes(remainArray);
        this.order = ByteConverter.intListToBytes(order);
    }

    public void setErrorPieces(byte[] errorPieces) {
        this.errorPieces = errorPieces;
    }

    public void setErrors(byte[] errors) {
        this.errors = errors;
    }

    public void setFills(byte[] fills) {
        this.fills = fills;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setOrder(byte[] order) {
        this.order = order;
    }

    public void setPieces(byte[] pieces) {
        this.pieces = pieces;
    }

    public void setProtectes(byte[] protectes) {
        this.protectes = protectes;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * True if state shares any bit with flag: for state 0x4000, hasAnyFlag(FLAG_BITS_14_15) is
     * true while hasFlags(FLAG_BITS_14_15) is false. An argument of 0 always gives false here but
     * true in hasFlags.
     */
    public boolean hasAnyFlag(int flag){
        return (state & flag) != 0;
    }
    
    public int getCharPos() {
        return this.charPos;
    }

    public char getCharValue() {
        return (char)charPos;
    }

    public byte[] getChars() {
        return this.chars;
    }

    public byte[] getColorRemains() {
        return this.colorRemains;
    }

    public byte[] getColors() {
        return this.colors;
    }

    public byte[] getErrorPieces() {
        return this.errorPieces;
    }

    /**
     * Like the other grid getters, this decodes on each call and relies on the caller passing the
     * same rows and cols the source grid had, since this class stores no dimensions.
     */
    public char[][] getErrorPieceGrid(int rows, int cols){
        return ByteConverter.bytesToCharGrid(errorPieces, rows, cols);
    }

    public byte[] getErrors() {
        return this.errors;
    }

    public boolean[][] getErrorGrid(int rows, int cols){
        return ByteConverter.unpackBooleanGrid(errors, rows, cols);
    }

    public byte[] getFills() {
        return this.fills;
    }

    public boolean[][] getFillGrid(int rows, int cols){
        return ByteConverter.unpackBooleanGrid(fills, rows, cols);
    }

    public Long getId() {
        return this.id;
    }

    /**
     * Reverses the color encoding: for each index i from 0 to colorNum-1 it reads the symbol,
     * color and remaining count at i and stores a ColorSymbol under key (char)i, with a bitmap
     * tinted by that color. colorNum must not exceed the decoded array lengths. BitmapTint.tint
     * runs once per color on every call, so 24 colors means 24 tint calls.
     */
    public Map<Character, ColorSymbol> buildSrcMap(Bitmap originBitmap, int colorNum){
        Map<Character, ColorSymbol> colorMap = new HashMap<>(colorNum);
        char[] symbolArray = ByteConverter.bytesToChars(chars);
        int[] colorArray = ByteConverter.bytesToInts(colors);
        int[] remainArray = ByteConverter.bytesToInts(colorRemains);
        for(int i=0;i<colorNum;i++){
            colorMap.put((char)i, new ColorSymbol(symbolArray[i], colorArray[i], BitmapTint.tint(originBitmap, colorArray[i]), remainArray[i]));
        }
        return colorMap;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public byte[] getOrder() {
        return this.order;
    }

    /**
     * Decodes the stored bytes on each call instead of caching a list; the stored order changes
     * only through setOrder, a constructor or a reset.
     */
    public ArrayList<Integer> getOrderList(){
        return ByteConverter.bytesToIntList(order);
    }

    public byte[] getPieces() {
        return this.pieces;
    }

    public char[][] getPieceGrid(int rows, int cols){
        return ByteConverter.bytesToCharGrid(pieces, rows, cols);
    }

    public byte[] getProtectes() {
        return this.protectes;
    }

    /**
     * size is how many flags to read back; this class does not record the length of the original
     * array.
     */
    public boolean[] getProtecteFlags(int size){
        return ByteConverter.unpackBooleans(protectes, size);
    }

    public int getState() {
        return this.state;
    }

    public boolean hasFlags(int flag){
        return (state & flag) == flag;
    }

    public void setCharPos(int charPos) {
        this.charPos = charPos;
    }

    public void setChars(byte[] chars) {
        this.chars = chars;
    }

    /**
     * Variant taking the color table as three parallel arrays already ordered by color index,
     * which skips the map step; buildSrcMap later reads them back by that same index.
     */
    public CanvasState(char[][] pieces, boolean[][] fills, boolean[][] errors, char[][] errorPieces, int state, int offsetX, int offsetY, char charPos, boolean[] protectes, char[] charArray, int[] colorArray, int[] remainArray, ArrayList<Integer> order) {
        this.pieces = ByteConverter.charGridToBytes(pieces);
        this.fills = ByteConverter.booleanGridToBytes(fills);
        this.errors = ByteConverter.booleanGridToBytes(errors);
        this.errorPieces = ByteConverter.charGridToBytes(errorPieces);
        this.state = state;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.charPos = charPos;
        this.protectes = ByteConverter.booleansToBytes(protectes);
        this.chars = ByteConverter.charsToBytes(charArray);
        this.colors = ByteConverter.intsToBytes(colorArray);
        this.colorRemains = ByteConverter.intsToBytes(remainArray);
        this.order = ByteConverter.intListToBytes(order);
    }

    /**
     * Stores every byte array as given, with no conversion, so they must already be in
     * ByteConverter's format; this constructor and setId are the only ways id is assigned.
     */
    public CanvasState(Long id, byte[] pieces, byte[] fills, byte[] errors,
            byte[] errorPieces, int state, int offsetX, int offsetY, int charPos,
            byte[] protectes, byte[] chars, byte[] colors, byte[] colorRemains,
            byte[] order) {
        this.id = id;
        this.pieces = pieces;
        this.fills = fills;
        this.errors = errors;
        this.errorPieces = errorPieces;
        this.state = state;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.charPos = charPos;
        this.protectes = protectes;
        this.chars = chars;
        this.colors = colors;
        this.colorRemains = colorRemains;
        this.order = order;
    }

    /**
     * Leaves every array and id null and all ints 0 until setters fill them.
     */
    public CanvasState() {
    }
}
