/*
 * Holds the greenDAO session for the Settings entity. The constructor takes the shared DaoConfig
 * for SettingsDao from the map, clones it so this session gets its own identity scope, builds
 * SettingsDao on it and registers it for Settings. clear() empties that identity-scope cache.
 */
package com.weldebex.community.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

	private final SettingsDao settingsDao;

	private final DaoConfig settingsDaoConfig;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		settingsDaoConfig = daoConfigMap.get(SettingsDao.class).clone();
		settingsDaoConfig.initIdentityScope(type);

		settingsDao = new SettingsDao(settingsDaoConfig, this);

		registerDao(Settings.class, settingsDao);
	}

	public void clear() {
		settingsDaoConfig.getIdentityScope().clear();
	}

	public SettingsDao getSettingsDao() {
		return settingsDao;
	}

}
