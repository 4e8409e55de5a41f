/*
 * Wraps the gallery DAO for PictureRecord rows. It lists them in id order, looks them up by key or
 * by picture id, inserts and deletes them, and flags a record as shared through a
 * read-then-update.
 */
package com.evnelia.app.cross.stitch.dao2;

import com.evnelia.app.cross.stitch.CrossStitchApp;
import com.evnelia.app.cross.stitch.dao.GalleryDao;
import com.evnelia.app.cross.stitch.model.PictureRecord;

import java.util.List;

public class GalleryRepository {
    private GalleryDao galleryDao;

    public GalleryRepository() {
        galleryDao = CrossStitchApp.c().b().getGalleryDao();
    }

    public List<PictureRecord> listGalleries() {
        return galleryDao.queryBuilder().orderAsc(GalleryDao.Properties.Id).list();
    }

    public PictureRecord getGallery(long id) {
        return galleryDao.load(id);
    }

    public PictureRecord findByPicId(long picId) {
        // limit(1) keeps unique() to at most one row. When several rows share a picId, no ordering
        // decides which one is returned, and null comes back when none match.
        return galleryDao.queryBuilder().where(GalleryDao.Properties.PicId.eq(picId)).limit(1).unique();
    }

    public void markPictureUsed(long picId) {
        PictureRecord gallery = findByPicId(picId);
        // A picId with no gallery record is silently ignored rather than creating one.
        if (gallery != null) {
            gallery.setShared(1);
            galleryDao.update(gallery);
        }
    }

    public void delete(PictureRecord gallery) {
        galleryDao.delete(gallery);
    }

    public long insert(PictureRecord gallery) {
        return galleryDao.insert(gallery);
    }
}
