/*
 * Pairs two DAOs. ProgressRecord rows hold work metadata per picture with an update time, and each
 * points through its data id to a CanvasState row holding the canvas. Lookups pick the newest row
 * by LastUpdateTime, and deletion removes both rows together.
 */
package com.evnelia.app.cross.stitch.dao2;

import com.evnelia.app.cross.stitch.CrossStitchApp;
import com.evnelia.app.cross.stitch.dao.WorkDao;
import com.evnelia.app.cross.stitch.dao.WorkDataDao;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.CanvasState;

import java.util.List;

public class WorkRepository {
    private WorkDao workDao;
    private WorkDataDao workDataDao;

    public WorkRepository() {
        workDao = CrossStitchApp.c().b().getWorkDao();
        workDataDao = CrossStitchApp.c().b().getWorkDataDao();
    }

    /**
     * Among the picture's finished works (Finished = 1), returns the most recently updated one, or
     * null if there is none.
     */
    public ProgressRecord findFinishedWork(long picId) {
        return workDao.queryBuilder().where(WorkDao.Properties.PicId.eq(picId), WorkDao.Properties.Finished.eq(1)).orderDesc(WorkDao.Properties.LastUpdateTime).limit(1).unique();
    }

    public ProgressRecord findLatestWork(long picId) {
        return workDao.queryBuilder().where(WorkDao.Properties.PicId.eq(picId)).orderDesc(WorkDao.Properties.LastUpdateTime).limit(1).unique();
    }

    public long saveWorkData(CanvasState workData) {
        // insertOrReplace overwrites an existing row with the same key and returns the row id of
        // the written CanvasState.
        return workDataDao.insertOrReplace(workData);
    }

    public List<ProgressRecord> listWorks() {
        return workDao.queryBuilder().orderDesc(WorkDao.Properties.LastUpdateTime).list();
    }

    public void delete(ProgressRecord record) {
        // The data row is removed by the record's data id first, then the work row by its own id.
        workDataDao.deleteByKey(record.getDataId());
        workDao.deleteByKey(record.getId());
    }

    public ProgressRecord getWork(long workId) {
        return workDao.load(workId);
    }

    public CanvasState getWorkData(long dataId) {
        return workDataDao.load(dataId);
    }

    public void updateWorkData(CanvasState workData) {
        workDataDao.update(workData);
    }

    public long insert(ProgressRecord record) {
        // insertOrReplace means a record carrying an existing id replaces that row instead of
        // failing.
        return workDao.insertOrReplace(record);
    }

    public void update(ProgressRecord record) {
        workDao.update(record);
    }
}
