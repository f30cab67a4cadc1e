/*
 * Moves the header by changing its top padding: minus its measured height hides it and zero shows
 * it fully. Touch events drive the header through NONE, PULL, RELEASE and REFRESHING, while the
 * footer shows one of four views. Each round ends with onRefreshComplete or onLoadComplete, after
 * which setResultSize decides whether another page may load.
 */
package com.weldebex.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldebex.community.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新、上拉加载更多的列表。
 * 第 0 行是下拉刷新的头（不可点击），所以调用者按 position-1 取数据；列表尾是加载更多的脚。
 * 下拉松开后调用 OnRefreshListener.onRefresh()；点击“更多”或滚动到底时调用 OnLoadListener.onLoad()。
 * 调用者在数据回来后用 setResultSize(总条数) 告诉列表，脚按最后一页的条数与每页条数显示“更多/已加载全部/暂无数据”。
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	/** 每页条数，与调用者请求时的 pageSize 一致 */
	private static final int PAGE_SIZE = 20;

	// 头的状态
	private static final int NONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private final View header;
	private final ImageView arrow;
	private final View refreshing;
	private final TextView tip;
	private final TextView lastUpdate;
	private final int headerHeight;
	private final int headerPaddingTop;

	private final View more;
	private final View loading;
	private final View loadFull;
	private final View noData;

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	private int state = NONE;
	private boolean tracking;
	private float startY;

	private boolean isLoading;
	/**
	 * Starts false, so nothing loads until setResultSize first reports a full page.
	 */
	private boolean canLoad;
	/**
	 * Together with sizeBeforeLoad, lets setResultSize count only the rows the latest load added.
	 * A refresh clears it, so the whole total counts as one page.
	 */
	private boolean loadPending;
	private int sizeBeforeLoad;
	private int lastResultSize;

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		header = inflater.inflate(R.layout.widget_autolistview_refresh_header, this, false);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		refreshing = header.findViewById(R.id.refreshing);
		tip = (TextView) header.findViewById(R.id.tip);
		lastUpdate = (TextView) header.findViewById(R.id.lastUpdate);
		// Measuring with UNSPECIFIED yields the header's natural height before layout, and both
		// hiding and the pull threshold rely on that height.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		headerPaddingTop = header.getPaddingTop();
		setHeaderTop(-headerHeight);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.widget_autolistview_footer, this, false);
		more = footer.findViewById(R.id.more);
		loading = footer.findViewById(R.id.loading);
		loadFull = footer.findViewById(R.id.loadFull);
		noData = footer.findViewById(R.id.noData);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoad();
			}
		});
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/** 刷新结束：收起头，记下更新时间 */
	public void onRefreshComplete() {
		// Going to NONE makes updateHeader hide the header and bring back the arrow.
		state = NONE;
		lastUpdate.setText(getContext().getString(R.string.auto_list_view_lastUpdateTime,
				new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date())));
		lastUpdate.setVisibility(View.VISIBLE);
		updateHeader();
	}

	/** 加载更多结束；脚的样子由随后的 setResultSize 决定 */
	public void onLoadComplete() {
		isLoading = false;
		loading.setVisibility(View.GONE);
	}

	/** 隐藏脚，不再加载更多（直到下一次 setResultSize） */
	public void HiddenFooter() {
		isLoading = false;
		canLoad = false;
		showFooter(null);
	}

	/**
	 * 列表现有的总条数。加载更多后新增的条数（刷新后为总条数）少于一页时显示“已加载全部”，
	 * 为 0 条时显示“暂无数据”，否则显示“更多”并允许加载下一页。
	 */
	public void setResultSize(int resultSize) {
		// Example with a page of 20: a refresh returning 20 rows gives pageRows 20 and shows more,
		// and a load that raises the total to 35 gives 35 - 20 = 15, so loadFull shows. resultSize
		// must be the list total, because a pending load subtracts the earlier total.
		int pageRows = loadPending ? resultSize - sizeBeforeLoad : resultSize;
		loadPending = false;
		lastResultSize = resultSize;
		// Exactly 20 new rows counts as a full page, so one more load runs. If that load adds
		// nothing, 40 - 40 = 0 gives loadFull.
		canLoad = resultSize > 0 && pageRows >= PAGE_SIZE;
		showFooter(resultSize == 0 ? noData : canLoad ? more : loadFull);
	}

	private void showFooter(View shown) {
		more.setVisibility(shown == more ? View.VISIBLE : View.GONE);
		loading.setVisibility(shown == loading ? View.VISIBLE : View.GONE);
		loadFull.setVisibility(shown == loadFull ? View.VISIBLE : View.GONE);
		noData.setVisibility(shown == noData ? View.VISIBLE : View.GONE);
	}

	private void startLoad() {
		// Allows one load at a time and none during a refresh, so a scroll and a click cannot both
		// call onLoad.
		if (!canLoad || isLoading || state == REFRESHING || onLoadListener == null) {
			return;
		}
		isLoading = true;
		loadPending = true;
		sizeBeforeLoad = lastResultSize;
		showFooter(loading);
		onLoadListener.onLoad();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this fires when scrolling stops with the
		// footer on screen.
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is tracked only when the gesture begins with the header row at the top and no
			// refresh is running.
			tracking = getFirstVisiblePosition() == 0 && state != REFRESHING;
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (tracking) {
				// Finger travel is halved: a 300 px drag with a 120 px header gives pulled 150,
				// which is above 120, so the state becomes RELEASE.
				int pulled = (int) (ev.getY() - startY) / 2;
				if (pulled > 0) {
					state = pulled > headerHeight ? RELEASE : PULL;
					updateHeader();
					// Padding of pulled minus headerHeight reveals exactly pulled pixels, so at
					// 150 the header extends 30 px beyond its full height.
					setHeaderTop(pulled - headerHeight);
				} else if (state != NONE) {
					state = NONE;
					updateHeader();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			// Only a real lift in RELEASE starts a refresh. A cancel, or a lift while in PULL,
			// just hides the header.
			if (state == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				state = REFRESHING;
				// Drops any pending load so the next setResultSize treats the total as a fresh
				// first page.
				loadPending = false;
				updateHeader();
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else if (state != REFRESHING && state != NONE) {
				state = NONE;
				updateHeader();
			}
			break;
		}
		// Always passed on, so the list keeps scrolling during a pull.
		return super.onTouchEvent(ev);
	}

	private void updateHeader() {
		switch (state) {
		case NONE:
			setHeaderTop(-headerHeight);
			arrow.setVisibility(View.VISIBLE);
			refreshing.setVisibility(View.GONE);
			tip.setText(R.string.auto_list_view_pull_to_refresh);
			break;
		case PULL:
			// PULL and RELEASE leave positioning to onTouchEvent, which sets it after each move.
			arrow.setRotation(0);
			tip.setText(R.string.auto_list_view_pull_to_refresh);
			break;
		case RELEASE:
			arrow.setRotation(180);
			tip.setText(R.string.auto_list_view_release_to_refresh);
			break;
		case REFRESHING:
			setHeaderTop(0);
			arrow.setVisibility(View.GONE);
			refreshing.setVisibility(View.VISIBLE);
			tip.setText(R.string.auto_list_view_d);
			break;
		}
	}

	private void setHeaderTop(int top) {
		header.setPadding(header.getPaddingLeft(), headerPaddingTop + top, header.getPaddingRight(), header.getPaddingBottom());
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}
}
