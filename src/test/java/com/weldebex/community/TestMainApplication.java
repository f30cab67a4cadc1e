/*
 * Clears state that Java statics would carry from one test to the next, then runs the normal
 * startup, so each test's application starts with no settings service and no open database.
 */
package com.weldebex.community;

import com.weldebex.community.dao.DaoSession;
import com.weldebex.community.dao.ServiceForSettings;

import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of MainApplication (its "Test" prefix convention), one per test:
 * ServiceForSettings keeps its database session in a static, which would otherwise carry one
 * test's settings into the next test's fresh app. The previous test's database is closed.
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		try {
			// daoSession is static, so it is read with a null receiver; in the first test of a run
			// it is still null and nothing is closed.
			Field session = MainApplication.class.getDeclaredField("daoSession");
			session.setAccessible(true);
			if (session.get(null) != null) {
				((DaoSession) session.get(null)).getDatabase().close();
			}
			// With both fields null, the next ServiceForSettings.getInstance call builds a new
			// service bound to this test's application.
			for (String name : new String[] { "instance", "appContext" }) {
				Field f = ServiceForSettings.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Runs only after the reset, so the app's own startup sees the cleared fields and opens
		// its own session.
		super.onCreate();
	}
}
