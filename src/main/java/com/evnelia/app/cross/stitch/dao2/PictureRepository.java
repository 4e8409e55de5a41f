/*
 * Wraps the picture DAO for WorkRecord rows: per-group listing in id order, key lookup, insert,
 * update, delete by key and bulk delete. It also runs a raw SQL search that picks a picture by
 * bits of its type field.
 */
package com.evnelia.app.cross.stitch.dao2;

import android.database.Cursor;

import com.evnelia.app.cross.stitch.CrossStitchApp;
import com.evnelia.app.cross.stitch.dao.PictureDao;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;
import com.evnelia.app.cross.stitch.model.WorkRecord;

import java.util.List;

public class PictureRepository {
    private PictureDao pictureDao;

    public PictureRepository() {
        pictureDao = CrossStitchApp.c().b().getPictureDao();
    }

    public void deleteAll() {
        pictureDao.deleteAll();
    }

    public List<WorkRecord> listByGroup(long groupId) {
        return pictureDao.queryBuilder().where(PictureDao.Properties.GroupId.eq(groupId)).orderAsc(PictureDao.Properties.Id).list();
    }

    public WorkRecord getPicture(long id) {
        return pictureDao.load(id);
    }

    public WorkRecord findFirstPictureOfType() {
        // The tutorial number is stored in the type bits above the lowest five
        int value = AppSettings.INSTANCE.getTutorialNumber().getValue() << 5;
        // A row matches when its type masked with TYPE_MASK equals the shifted value. limit 1
        // returns whichever match SQLite yields first.
        String hql = "select * from t_picture where type&"
                + WorkRecord.TYPE_MASK + "=" + value
                + " limit 1";
        Cursor cursor = pictureDao.getDatabase().rawQuery(hql, new String[]{});
        // select * returns the entity columns in table order, so readEntity can read from offset
        // 0. The result is null when nothing matches, and the cursor is closed before returning.
        WorkRecord data = cursor.moveToNext() ? pictureDao.readEntity(cursor, 0) : null;
        cursor.close();
        return data;
    }

    public void delete(long picId) {
        pictureDao.deleteByKey(picId);
    }

    public long insert(WorkRecord picture) {
        return pictureDao.insert(picture);
    }

    public void update(WorkRecord picture) {
        pictureDao.update(picture);
    }
}
