/*
 * Stores app settings as key/value rows of the Settings entity through greenDAO. A single shared
 * instance reaches SettingsDao through the session from MainApplication. Each setting kind is a
 * key constant. The current community and current city keys are kept to one row each by
 * update-or-insert. The selected-community key holds many rows, one per community id. The all-city
 * key rows are searched by the city name in Description.
 */
package com.weldebex.community.dao;

import android.content.Context;

import com.weldebex.community.MainApplication;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

/**
 * 
 * 用于保存配置相关的本地缓存数据
 * */

public class ServiceForSettings {
	private static final String TAG = ServiceForSettings.class.getSimpleName();

	private static Context appContext;
	private static ServiceForSettings instance;
	public static String CURRENT_COMMUNITY = "current_community";
	public static String SELECTED_COMMUNITY = "seleteced_community";
	public static String SELECTED_CITY = "selected_city";
	public static String ALL_CITY = "all_city_from_server";

	private DaoSession mDaoSession;
	private SettingsDao msettingsDao;

	/**
	 * Lazy singleton without synchronization. Only the first context is used, both for the
	 * application context and for the DAO session, and later calls return the cached instance.
	 */
	public static ServiceForSettings getInstance(Context context) {
		if (instance == null) {

			instance = new ServiceForSettings();
			if (appContext == null) {
				appContext = context.getApplicationContext();
			}
			instance.mDaoSession = MainApplication.getDaoSession(context);
			instance.msettingsDao = instance.mDaoSession.getSettingsDao();
		}
		return instance;
	}

	/**
	 * Returns the first matching row in query order, or null when none is stored.
	 */
	public Settings getCurrentCommunity() {
		List<Settings> lisets = msettingsDao
				.queryBuilder()
				.where(SettingsDao.Properties.Setting_key.eq(CURRENT_COMMUNITY))
				.list();

		if (lisets.size() > 0) {
			return lisets.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Update-or-insert for the single current-community row. The return value is the new row id
	 * from insert(), or the id of the existing row after update(). The result is the same row id
	 * either way.
	 */
	public long setCurrentCommunity(String communityId, String communityName,
			boolean ischecked) {
		Settings curCommunity = msettingsDao
				.queryBuilder()
				.where(SettingsDao.Properties.Setting_key.eq(CURRENT_COMMUNITY))
				.limit(1).unique();
		long insert = 0;
		if (curCommunity == null) {
			curCommunity = new Settings();
			curCommunity.setSetting_key(CURRENT_COMMUNITY);
			curCommunity.setSetting_value(communityId);
			curCommunity.setDescription(communityName);
			curCommunity.setBool_identify(ischecked);
			insert = msettingsDao.insert(curCommunity);
		} else {
			curCommunity.setSetting_key(CURRENT_COMMUNITY);
			curCommunity.setSetting_value(communityId);
			curCommunity.setDescription(communityName);
			curCommunity.setBool_identify(ischecked);
			msettingsDao.update(curCommunity);
			insert = curCommunity.getId();
		}
		return insert;
	}

	
	

	
	/**
	 * Returns the first stored current-city row, or null.
	 */
	public Settings getCurrentCity() {
		List<Settings> lisets = msettingsDao.queryBuilder()
				.where(SettingsDao.Properties.Setting_key.eq(SELECTED_CITY))
				.list();
		if (lisets.size() > 0) {
			return lisets.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 设置当前城市，会更新之前的。
	 * */
	public long setCurrentCity(String cityId, String cityName) {
		Settings curCity = msettingsDao.queryBuilder()
				.where(SettingsDao.Properties.Setting_key.eq(SELECTED_CITY))
				.limit(1).unique();
		long insert = 0;
		if (curCity == null) {
			curCity = new Settings();
			curCity.setSetting_key(SELECTED_CITY);
			curCity.setSetting_value(cityId);
			curCity.setDescription(cityName);
			curCity.setBool_identify(false);
			insert = msettingsDao.insert(curCity);
		} else {
			curCity.setSetting_key(SELECTED_CITY);
			curCity.setSetting_value(cityId);
			curCity.setDescription(cityName);
			curCity.setBool_identify(false);
			msettingsDao.update(curCity);
			insert = curCity.getId();
		}
		return insert;
	}

	/**
	 * Bulk delete by key. It leaves cached Settings objects attached in the session's identity
	 * scope rather than detaching them.
	 */
	public void deleteAllSelectedCommunity() {
		DeleteQuery<Settings> tableDeleteQuery = msettingsDao.queryBuilder()
				.where(SettingsDao.Properties.Setting_key.eq(SELECTED_COMMUNITY))
				.buildDelete();
		tableDeleteQuery.executeDeleteWithoutDetachingEntities();
	}

	/**
	 * 获取当前所选择的所有小区
	 * */
	public List<Settings> getSeletedCommunity() {
		return msettingsDao
				.queryBuilder()
				.where(SettingsDao.Properties.Setting_key
						.eq(SELECTED_COMMUNITY)).list();
	}

	/**
	 * 保存多选的小区，已存在的不重复保存
	 * */
	public void saveSelectedCommunity(String communityId, String communityName) {

		Settings curCommunity = msettingsDao
				.queryBuilder()
				.where(SettingsDao.Properties.Setting_key
						.eq(SELECTED_COMMUNITY),
						SettingsDao.Properties.Setting_value.eq(communityId))
				.limit(1).unique();

		if (curCommunity == null) {
			curCommunity = new Settings();
			curCommunity.setSetting_key(SELECTED_COMMUNITY);
			curCommunity.setSetting_value(communityId);
			curCommunity.setDescription(communityName);
			curCommunity.setBool_identify(false);
			msettingsDao.insertOrReplace(curCommunity);
		}

	}

	/**
	 * Searches only all-city rows and compares the name exactly with Description, returning null
	 * when no city has that name.
	 */
	public Settings getCityByName(String curLocationCity) {
		return msettingsDao
				.queryBuilder()
				.where(SettingsDao.Properties.Setting_key.eq(ALL_CITY),
						SettingsDao.Properties.Description.eq(curLocationCity))
				.limit(1).unique();

	}

}
