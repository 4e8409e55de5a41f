/*
 * Receiver that takes the full list of selected photo entities in one call.
 */
package com.evnelia.app.cross.stitch.album.callback;

import com.evnelia.app.cross.stitch.album.SelectPhotoEntity;

import java.util.ArrayList;

public interface SelectPhotoListReceiver {
	void onSelectPhotos(ArrayList<SelectPhotoEntity> list);
}
