package com.evnelia.app.cross.stitch.album;

/**
 * One photo of the device's MediaStore: its row id and its file path.
 */
public class SelectPhotoEntity {
    public long id;
    public String url;
}
