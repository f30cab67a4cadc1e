/*
 * Holds a Fragment, its int index and a String clss, with plain accessors. The fields are
 * package-private and are not validated.
 */
package com.weldebex.community.entity;

import android.support.v4.app.Fragment;

public class TabInfo {
	String clss;
	Fragment fragment;
	int index;

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getClss() {
		return clss;
	}

	public void setClss(String clss) {
		this.clss = clss;
	}
}
