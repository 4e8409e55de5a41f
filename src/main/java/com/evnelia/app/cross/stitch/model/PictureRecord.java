/*
 * Mutable holder for a picture's file path, width and height, an int shared marker and a long
 * picture id, plus a boxed Long id that the no-argument constructor leaves null.
 */
package com.evnelia.app.cross.stitch.model;

public class PictureRecord {
    private Long id;
    private String path;
    private int width;
    private int height;
    private int shared;
    private long picId;

    /**
     * Stores all six values as given, with no check on path, width or height; picId is a primitive
     * long while id is a boxed Long.
     */
    public PictureRecord(Long id, String path, int width, int height, int shared, long picId) {
        this.id = id;
        this.path = path;
        this.width = width;
        this.height = height;
        this.shared = shared;
        this.picId = picId;
    }

    public PictureRecord() {
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getPicId() {
        return this.picId;
    }

    public void setPicId(long picId) {
        this.picId = picId;
    }

    public int getShared() {
        return this.shared;
    }

    public void setShared(int shared) {
        this.shared = shared;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
