/*
 * Callback contract that delivers one selected photo entity to its implementer.
 */
package com.evnelia.app.cross.stitch.album.callback;

import com.evnelia.app.cross.stitch.album.SelectPhotoEntity;

public interface OnPhotoSelectedListener {
	void OnSelectedPhoto(SelectPhotoEntity photoEntity);
}
