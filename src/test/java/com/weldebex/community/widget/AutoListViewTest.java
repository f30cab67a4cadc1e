/*
 * Exercises AutoListView's load-more footer on its own, in a bare activity. setResultSize reports
 * how many rows are loaded, the footer shows more, loading, loadFull or noData, and a counter
 * records each call to the load listener.
 */
package com.weldebex.community.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.weldebex.community.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoListViewTest {

	private AutoListView list;
	private int loads;

	private String footer() {
		// Joins the names of every visible footer view. An empty string means none is shown, and a
		// joined pair would reveal two shown at once.
		int[] ids = {R.id.more, R.id.loading, R.id.loadFull, R.id.noData};
		String[] names = {"more", "loading", "loadFull", "noData"};
		String shown = "";
		for (int i = 0; i < ids.length; i++) {
			if (list.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
				shown += names[i];
			}
		}
		return shown;
	}

	private void tapMore() {
		list.findViewById(R.id.more).performClick();
	}

	@Test
	public void footerFollowsTheLastPageAndMoreLoadsOnlyWhileAPageWasFull() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new AutoListView(activity, null);
		list.setOnLoadListener(() -> loads++);

		list.setResultSize(0);
		assertEquals("noData", footer());

		list.setResultSize(20); // a full first page
		assertEquals("more", footer());
		tapMore();
		assertEquals(1, loads);
		assertEquals("loading", footer());
		// A second tap while loading must not call the listener again.
		tapMore(); // already loading
		assertEquals(1, loads);

		list.onLoadComplete();
		list.setResultSize(40); // the second page was full too
		assertEquals("more", footer());
		tapMore();
		list.onLoadComplete();
		list.setResultSize(45); // only 5 more: the last page
		assertEquals("loadFull", footer());
		// After loadFull, tapping does not load, so the two loads are the ones from the pages of
		// 20 and 40.
		tapMore();
		assertEquals(2, loads);

		list.setResultSize(20); // refreshed to a full first page again
		list.HiddenFooter();
		assertEquals("", footer());
		// With the footer hidden, an idle scroll must not start a load either.
		list.onScrollStateChanged(list, AutoListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(2, loads);
	}
}
