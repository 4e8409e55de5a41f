/*
 * Callback that receives the loaded album list in a single call.
 */
package com.evnelia.app.cross.stitch.album.callback;

import com.evnelia.app.cross.stitch.album.AlbumBean;

import java.util.ArrayList;

public interface PhotoListCallback {
	void onPhotoListLoaded(ArrayList<AlbumBean> list);

}
