package com.evnelia.app.cross.stitch.album;

import java.io.File;

/**
 * A photo folder: its name, the folder itself (null for the recent pseudo-folder), how many photos
 * it holds and the newest of them as cover.
 */
public class AlbumBean {
    public String name;
    public File folder;
    public int count;
    public SelectPhotoEntity coverPhoto;
}
