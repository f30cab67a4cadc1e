/*
 * Base class for the tab fragments. It holds the tag constants that name the three tabs, and a
 * handler that passes its messages to onHandleMessage, which subclasses override. newInstance maps
 * a tag to a new fragment of the matching subclass.
 */
package com.weldebex.community.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

public class BaseFragment extends Fragment {
	/**
	 * 首页
	 */
	protected static final String FG_HOME = "home";
	/**
	 * 发现
	 */
	protected static final String FG_FOUND = "found";
	/**
	 * 我
	 */
	protected static final String FG_ME = "me";

	/**
	 * Each fragment instance creates its own handler, and subclasses post their results to it.
	 */
	public MyHandler mHandler = new MyHandler(this);

	protected void onHandleMessage(Message msg) {
	}

	protected class MyHandler extends Handler {

		private final WeakReference<BaseFragment> mFragment;

		public MyHandler(BaseFragment fragment) {
			mFragment = new WeakReference<BaseFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// The message is dropped when the weak reference to the fragment has already been
			// cleared.
			if (mFragment.get() != null) {
				onHandleMessage(msg);
			}
		}
	}
	/**
	 * Returns null for any tag other than the three constants.
	 */
	public static BaseFragment newInstance(Context context, String tag) {
		BaseFragment fragment = null;
		if (TextUtils.equals(tag, FG_HOME)) {
			fragment = new HomeFragment();
		} else if (TextUtils.equals(tag, FG_FOUND)) {
			fragment = new FoundFragment();
		} else if (TextUtils.equals(tag, FG_ME)) {
			fragment = new MeFragment();
		}
		return fragment;
	}
}
