/*
 * Holds one DAO per table for a single greenDAO session. The constructor clones each config from
 * the master's map and gives each clone its own identity scope of the requested type. It then
 * builds each DAO on its clone and registers it under its entity class. clear empties these
 * per-session caches, and the getters hand out the DAOs built here.
 */
package com.evnelia.app.cross.stitch.dao;

import com.evnelia.app.cross.stitch.model.AuthorRecord;
import com.evnelia.app.cross.stitch.model.CanvasState;
import com.evnelia.app.cross.stitch.model.DownloadTask;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.evnelia.app.cross.stitch.model.PictureRecord;
import com.evnelia.app.cross.stitch.model.ProgressRecord;
import com.evnelia.app.cross.stitch.model.WorkRecord;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
	private final DownloadTaskDao downloadTaskDao;
	private final DaoConfig downloadTaskDaoConfig;
	private final GalleryDao galleryDao;
	private final DaoConfig galleryDaoConfig;
	private final GroupDao groupDao;
	private final DaoConfig groupDaoConfig;
	private final InviteLinkDao inviteLinkDao;
	private final DaoConfig inviteLinkDaoConfig;
	private final PictureDao pictureDao;
	private final DaoConfig pictureDaoConfig;
	private final WorkDao workDao;
	private final DaoConfig workDaoConfig;
	private final WorkDataDao workDataDao;
	private final DaoConfig workDataDaoConfig;

	/**
	 * Each of the seven DAO classes must be present in daoConfigMap. A missing entry makes get
	 * return null, and the following clone call then throws.
	 */
	public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);
		// Cloning keeps this session's identity scope separate from the master's shared config and
		// from other sessions.
		this.downloadTaskDaoConfig = daoConfigMap.get(DownloadTaskDao.class).clone();
		this.downloadTaskDaoConfig.initIdentityScope(type);
		this.galleryDaoConfig = daoConfigMap.get(GalleryDao.class).clone();
		this.galleryDaoConfig.initIdentityScope(type);
		this.groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
		this.groupDaoConfig.initIdentityScope(type);
		this.inviteLinkDaoConfig = daoConfigMap.get(InviteLinkDao.class).clone();
		this.inviteLinkDaoConfig.initIdentityScope(type);
		this.pictureDaoConfig = daoConfigMap.get(PictureDao.class).clone();
		this.pictureDaoConfig.initIdentityScope(type);
		this.workDaoConfig = daoConfigMap.get(WorkDao.class).clone();
		this.workDaoConfig.initIdentityScope(type);
		this.workDataDaoConfig = daoConfigMap.get(WorkDataDao.class).clone();
		this.workDataDaoConfig.initIdentityScope(type);
		this.downloadTaskDao = new DownloadTaskDao(this.downloadTaskDaoConfig, this);
		this.galleryDao = new GalleryDao(this.galleryDaoConfig, this);
		this.groupDao = new GroupDao(this.groupDaoConfig, this);
		this.inviteLinkDao = new InviteLinkDao(this.inviteLinkDaoConfig, this);
		this.pictureDao = new PictureDao(this.pictureDaoConfig, this);
		this.workDao = new WorkDao(this.workDaoConfig, this);
		this.workDataDao = new WorkDataDao(this.workDataDaoConfig, this);
		// Entity classes map to DAOs with different names: PictureRecord to galleryDao, PackRecord
		// to groupDao, AuthorRecord to inviteLinkDao, WorkRecord to pictureDao, ProgressRecord to
		// workDao and CanvasState to workDataDao. Generic session calls dispatch by these entity
		// classes.
		registerDao(DownloadTask.class, this.downloadTaskDao);
		registerDao(PictureRecord.class, this.galleryDao);
		registerDao(PackRecord.class, this.groupDao);
		registerDao(AuthorRecord.class, this.inviteLinkDao);
		registerDao(WorkRecord.class, this.pictureDao);
		registerDao(ProgressRecord.class, this.workDao);
		registerDao(CanvasState.class, this.workDataDao);
	}

	/**
	 * Only the cached entity objects are dropped; database rows are untouched and are read again
	 * on later loads.
	 */
	public void clear() {
		this.downloadTaskDaoConfig.clearIdentityScope();
		this.galleryDaoConfig.clearIdentityScope();
		this.groupDaoConfig.clearIdentityScope();
		this.inviteLinkDaoConfig.clearIdentityScope();
		this.pictureDaoConfig.clearIdentityScope();
		this.workDaoConfig.clearIdentityScope();
		this.workDataDaoConfig.clearIdentityScope();
	}

	public DownloadTaskDao getDownloadTaskDao() {
		return this.downloadTaskDao;
	}

	public GalleryDao getGalleryDao() {
		return this.galleryDao;
	}

	public GroupDao getGroupDao() {
		return this.groupDao;
	}

	public InviteLinkDao getInviteLinkDao() {
		return this.inviteLinkDao;
	}

	public PictureDao getPictureDao() {
		return this.pictureDao;
	}

	public WorkDao getWorkDao() {
		return this.workDao;
	}

	public WorkDataDao getWorkDataDao() {
		return this.workDataDao;
	}
}
