package com.weldebex.community.serverModel;

/**
 * A city the server has communities in. Callers read the fields directly.
 */
public class CityListInfo {
	public String CityId;
	public String CityName;
}
