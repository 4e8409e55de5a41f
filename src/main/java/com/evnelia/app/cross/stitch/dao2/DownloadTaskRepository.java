/*
 * Thin wrapper over the download-task DAO, obtained once at construction, for key lookup, insert
 * and delete of DownloadTask rows.
 */
package com.evnelia.app.cross.stitch.dao2;

import com.evnelia.app.cross.stitch.CrossStitchApp;
import com.evnelia.app.cross.stitch.dao.DownloadTaskDao;
import com.evnelia.app.cross.stitch.model.DownloadTask;

public class DownloadTaskRepository {
    private DownloadTaskDao downloadTaskDao;

    public DownloadTaskRepository() {
        downloadTaskDao = CrossStitchApp.c().b().getDownloadTaskDao();
    }

    /**
     * The picture id is passed as the primary key, so each picture has at most one task row; null
     * comes back when none exists.
     */
    public DownloadTask findTask(long picId) {
        return downloadTaskDao.load(picId);
    }

    public void delete(DownloadTask task) {
        downloadTaskDao.delete(task);
    }

    public long insert(DownloadTask task) {
        return downloadTaskDao.insert(task);
    }
}
