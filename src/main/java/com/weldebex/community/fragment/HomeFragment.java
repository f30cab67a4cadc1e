/*
 * Builds a home screen that shows the current community's name with a join or leave toggle, a row
 * of shortcut icons, three merchant channel slots, an auto-rotating image carousel and a news
 * list. onCreateView finds the views and sets the listeners, then starts three server requests:
 * carousel, news for the stored community, and channels. Each success callback parses the JSON
 * with Gson into a list field. News and carousel results are applied later through messages
 * handled in onHandleMessage, while channel results are written to the views directly in the
 * callback. The carousel timer, the page-change listener and the dot indicators all share
 * currentItem, oldPosition and isFrist.
 */
package com.weldebex.community.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.activity.Home_Carousel_Detail_Activity;
import com.weldebex.community.activity.Home_Community_Forum_Activity;
import com.weldebex.community.activity.Home_Community_Share_Activity;
import com.weldebex.community.activity.Home_Community_Share_Detail_Activity;
import com.weldebex.community.activity.Home_Community_Switch_Activity;
import com.weldebex.community.activity.Home_Public_Telephone_Activity;
import com.weldebex.community.activity.LoginFragmentActivity;
import com.weldebex.community.activity.Merchant_list_Activity;
import com.weldebex.community.activity.Web_Activity;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.ChannelListInfo;
import com.weldebex.community.serverModel.CommunityInfo;
import com.weldebex.community.serverModel.HomeCarousel;
import com.weldebex.community.utility.CrashHandler;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.CircleNetworkImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class HomeFragment extends BaseFragment implements View.OnClickListener
{
	static final String TAG = "HomeFragment";
	private View rootView;
	ScrollView sv;
	private TextView tv_title_name;
	private ImageView addCommunity,titleDown;
	private ImageView imgCommunityNotice;
	private ImageView imgDiscussionArea;
	private ImageView imgPublicTelephone;
	private ImageView imgWorkPermit;
	private ImageView imgMore;
	private CircleNetworkImageView imgMerchantFirst;
	private CircleNetworkImageView imgMerchantSecond;
	private CircleNetworkImageView imgMerchantThird;
	private TextView channelFirst,channelSecond,channelThird;
	private ListView newsLists;
	private MyAdapter adapter;
	/**
	 * Replaced as a whole by bindData. MyAdapter and the item click listener read this field at
	 * call time, not a saved reference, so they see the new list after the refresh.
	 */
	private ArrayList<CommunityInfo> results = new ArrayList<CommunityInfo>();
	/**
	 * Holds at most the channels the server returned. Index 0, 1 and 2 back the three merchant
	 * slots, and onClick checks the size before reading any of them.
	 */
	private ArrayList<ChannelListInfo> channelResults = new ArrayList<ChannelListInfo>();
	private LinearLayout lldots;
	private ArrayList<String> titles = new ArrayList<String>();
	private ViewPager viewPager;
	/**
	 * Index of the carousel page being shown. The auto-rotate runnable, ScrollTask and
	 * viewpagedselected all write it, and handler reads it.
	 */
	private int currentItem = 0;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Moves the pager to whatever currentItem holds when the message arrives. Only ScrollTask
	 * sends to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};
	/**
	 * True until the first auto-rotate tick runs. That tick shows page 0 instead of advancing, so
	 * the carousel starts on its first image.
	 */
	private boolean isFrist = true;
	/**
	 * Dot index highlighted last. viewpagedselected resets this dot to normal before it highlights
	 * the new one.
	 */
	private int oldPosition = 0;
	private ArrayList<HomeCarousel> homeCarouselLists = new ArrayList<HomeCarousel>();
	/**
	 * Number of image views built by the last viewPagerinit. The rotate loop wraps to 0 after
	 * index totalCarouseCount - 1.
	 */
	private int totalCarouseCount = 0;
	String channelUrl = null;
	String listUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The adapter and the click listeners are set before any request starts, so a response
		// that arrives early always finds them in place.
		rootView = inflater.inflate(R.layout.fragment_home, null);
		findViewById(rootView);
		setOnClick();
		adapter = new MyAdapter(getActivity(),results);
		newsLists.setAdapter(adapter);
		
		newsLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {            	 
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	 Bundle bundle = new Bundle();
     			Intent intent = new Intent(getActivity(), Home_Community_Share_Detail_Activity.class);
     			// Reads the list that is current at click time. The position maps straight to an
     			// index in results, because getItem and getItemId both return the position.
     			bundle.putInt("PostsId", results.get(position).getPostsId());
     			bundle.putString("titleName", "社区资讯详情");
     			intent.putExtras(bundle);
     			startActivity(intent);
             }
        });
		
		// The carousel request does not depend on a stored community, so it runs even when none is
		// set.
		getHomeCarouselData();
	
		Settings st = ServiceForSettings.getInstance(getActivity()).getCurrentCommunity();
		if (st != null)
		{
			tv_title_name.setText(st.getDescription());
			// A true flag shows the nav_community_add icon and a false flag shows
			// nav_community_cancel. The join and leave success callbacks set the same icons.
			if (st.getBool_identify())
			{
				this.addCommunity.setImageResource(R.drawable.nav_community_add);
			} else
			{
				this.addCommunity.setImageResource(R.drawable.nav_community_cancel);
			}
		}
		// The stored community setting value must parse as an integer, otherwise parseInt throws
		// NumberFormatException. Without a current community no news list is requested.
		if (st != null)
		{
			// The community id and three further integers fill the format placeholders in order,
			// so their order must match the format resource.
			listUrl = getString(R.string.request_server_api)
			+ String.format(getString(R.string.request_url_community_information), Integer.parseInt(st.getSetting_value()), 5, 1, 20);
		}
		channelUrl = getString(R.string.request_server_api)
				+ getString(R.string.request_url_merchant_list);
		if (st != null)
		{
			try {
				// The URL is percent-decoded before the request is made. Decoding failure is
				// reported to CrashHandler and no news request is sent.
				bindData(URLDecoder.decode(listUrl,"utf-8"));
			} catch (UnsupportedEncodingException e) {
				CrashHandler.getInstance().handleException(e);
				e.printStackTrace();
			}
		}
		
		// Channels are requested whether or not a community is stored.
		getChannel(channelUrl);
		
		return rootView;
	}

	//获取组件
	private void findViewById(View v) 
	{
		sv = (ScrollView)v.findViewById(R.id.scrollView);
		lldots = (LinearLayout) v.findViewById(R.id.home_main_ll_dots);
		newsLists=(ListView)v.findViewById(R.id.news_list);
		
		titleDown = (ImageView)v.findViewById(R.id.title_down);
		addCommunity = (ImageView)v.findViewById(R.id.title_add_community);
		
		LinearLayout ll_first = (LinearLayout)v.findViewById(R.id.ll_first);
		LinearLayout ll_second = (LinearLayout)v.findViewById(R.id.ll_second);
		
		imgCommunityNotice = (ImageView)ll_first.findViewById(R.id.HomeCommunityNotice);
		imgDiscussionArea = (ImageView)ll_first.findViewById(R.id.HomeDiscussionArea);
		imgPublicTelephone = (ImageView)ll_first.findViewById(R.id.HomePublicTelephone);
		imgWorkPermit = (ImageView)ll_first.findViewById(R.id.HomeWorkPermit);
		imgMerchantFirst = (CircleNetworkImageView)ll_second.findViewById(R.id.Home_Merchant_first);
		imgMerchantSecond = (CircleNetworkImageView)ll_second.findViewById(R.id.Home_Merchant_second);
		imgMerchantThird = (CircleNetworkImageView)ll_second.findViewById(R.id.Home_Merchant_third);
		imgMore = (ImageView)ll_second.findViewById(R.id.HomeMore);
		channelFirst = (TextView)ll_second.findViewById(R.id.channel_first);
		channelSecond = (TextView)ll_second.findViewById(R.id.channel_second);
		channelThird = (TextView)ll_second.findViewById(R.id.channel_third);
		tv_title_name = (TextView)v.findViewById(R.id.fragment_home_title_name);
	}

	//注册点击事件
	private void setOnClick() 
	{
		titleDown.setOnClickListener(this);
		tv_title_name.setOnClickListener(this);
		addCommunity.setOnClickListener(this);
		
		imgCommunityNotice.setOnClickListener(this);
		imgDiscussionArea.setOnClickListener(this);
		imgPublicTelephone.setOnClickListener(this);
		imgWorkPermit.setOnClickListener(this);
		imgMerchantFirst.setOnClickListener(this);
		imgMerchantSecond.setOnClickListener(this);
		imgMerchantThird.setOnClickListener(this);
		imgMore.setOnClickListener(this);
	}
	
	@Override
    protected void onHandleMessage(Message msg)
    {
	    // The base handling runs first, and this switch then reacts only to the two message codes
	    // declared below.
	    super.onHandleMessage(msg);
	    switch (msg.what)
	    {
	    case MESSAGE_REFRESH_LIST:
	    	refreshListData();
        	break;
	    case MESSAGE_REFRESH_HomeCarousel:
        	// Until the fragment is attached, the carousel can't create its views. The same
        	// message is sent again every 300 ms until getActivity returns an activity.
        	if (getActivity()==null)
        		mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_HomeCarousel, 300);
        	else
        	{
        		// Gson returns null for an empty response body, so this check keeps an empty
        		// carousel reply from reaching viewPagerinit.
        		if (homeCarouselLists!=null)
        		{
        			viewPagerinit();
        		}
        	}
			break;
		default:
			break;
	    }
    }

    private static final int MESSAGE_REFRESH_LIST = 1;
    private static final int MESSAGE_REFRESH_HomeCarousel=2;
    /**刷新列表*/
    private void refreshListData()
    {
		// The list is hidden and shown again around notifyDataSetChanged. It then scrolls back to
		// the top and is resized to the new row count.
		newsLists.setVisibility(View.GONE);//先隐藏，再显示
		adapter.notifyDataSetChanged();
		newsLists.setVisibility(View.VISIBLE);
		sv.smoothScrollTo(0, 0);
		fixListViewHeight(newsLists);
    }

	@Override
	public void onClick(View v) 
	{
		// A single bundle serves every branch. Only the branch that runs fills it and attaches it
		// to its intent.
		Bundle bundle = new Bundle();
		switch(v.getId()){
			case R.id.fragment_home_title_name:
			// Tapping the title text or its arrow opens the same community switch screen.
			case R.id.title_down:
			{
				Intent intent = new Intent(getActivity(),Home_Community_Switch_Activity.class);
				startActivity(intent);
			}
				break;
			case R.id.title_add_community:
			{
				Settings st = ServiceForSettings.getInstance(getActivity()).getCurrentCommunity();
				// A true flag means the current community is joined, so tapping leaves it.
				// Otherwise tapping joins it. Without a current community the tap does nothing.
				if (st == null)
					break;
				if (st.getBool_identify())
				{
					// The stored setting value is the community id. parseInt throws
					// NumberFormatException if it is not a decimal integer.
					checkoutCommunity(Integer.parseInt(st.getSetting_value()));
				}
				else
				{
					checkInCommunity(Integer.parseInt(st.getSetting_value()));
				}
			}
				break;
			case R.id.HomeCommunityNotice:
			{
				Intent intent = new Intent(getActivity(), Home_Community_Share_Activity.class);
				bundle.putString("titleName", "社区公告");
				// postType selects the kind of post the share screen lists. The work-permit branch
				// reuses the same screen with type 4.
				bundle.putInt("postType", 2);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;
			case R.id.HomeDiscussionArea:
			{
				Intent intent = new Intent(getActivity(), Home_Community_Forum_Activity.class);
				startActivity(intent);
			}
				break;
			case R.id.HomePublicTelephone:
			{
				Intent intent = new Intent(getActivity(), Home_Public_Telephone_Activity.class);
				startActivity(intent);
			}
				break;
			case R.id.HomeWorkPermit:{

				Intent intent = new Intent(getActivity(),Home_Community_Share_Activity.class);
				bundle.putString("titleName", "办事办证");
				bundle.putInt("postType", 4);
				intent.putExtras(bundle);
				startActivity(intent);

			}
				break;
			case R.id.Home_Merchant_first:
				// Returns without action if fewer channels were loaded than this slot needs. For
				// example, with two channels the third slot does nothing, since the check is size
				// <= 2.
				if (channelResults.size()<=0) return;
				Intent intent = new Intent(getActivity(),Merchant_list_Activity.class);
				bundle.putString("Title", channelResults.get(0).getChannelName());
				bundle.putInt("ChannelId", channelResults.get(0).getChannelId());
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.Home_Merchant_second:
				if (channelResults.size()<=1) return;
				Intent intent1 = new Intent(getActivity(),Merchant_list_Activity.class);
				bundle.putString("Title", channelResults.get(1).getChannelName());
				bundle.putInt("ChannelId", channelResults.get(1).getChannelId());
				intent1.putExtras(bundle);
				startActivity(intent1);
				break;
			case R.id.Home_Merchant_third:
				if (channelResults.size()<=2) return;
				Intent intent2 = new Intent(getActivity(),Merchant_list_Activity.class);
				bundle.putString("Title", channelResults.get(2).getChannelName());
				bundle.putInt("ChannelId", channelResults.get(2).getChannelId());
				intent2.putExtras(bundle);
				startActivity(intent2);

				break;
			case R.id.HomeMore:
				((MainTabsFragment)getActivity()).setTabSelection(FG_FOUND);
				break;
		}
	}
	
	private void checkInCommunity(int communityId)
	{
		MainApplication app = (MainApplication)this.getActivity().getApplicationContext();  
		// A user id of 0 or less counts as not logged in, and the login screen opens instead of a
		// request being sent.
		if (app.userInfo!=null && app.userInfo.getId()>0)
		{
			String reqUrl = getString(R.string.request_server_api)
					+ String.format(getString(R.string.request_url_check_in_community) ,app.userInfo.getId(), communityId,app.userInfo.getAuthCode());
			new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener(){
				@Override
				public void onSuccess(String response)
				{
					// Re-reads the current community when the reply arrives and stores it again
					// with the joined flag set to true. The icon then changes to match what
					// onCreateView shows for a joined community.
					Settings st = ServiceForSettings.getInstance(getActivity()).getCurrentCommunity();
					ServiceForSettings.getInstance(getActivity()).setCurrentCommunity(st.getSetting_value(), st.getDescription(), true);
					addCommunity.setImageResource(R.drawable.nav_community_add);
					if (getActivity() != null)
						Toast.makeText(getActivity(), "入住小区成功!", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onReturnError(String status, String message)
				{
					if (getActivity() != null)
						Toast.makeText(getActivity(), message,Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onReuqestError(VolleyError error) {}
			});
		}
		else
		{
			Intent intent = new Intent(getActivity(), LoginFragmentActivity.class);
			startActivity(intent);
		}
	}

	private void checkoutCommunity(int communityId)
	{
		MainApplication app = (MainApplication)this.getActivity().getApplicationContext();
		if (app.userInfo!=null && app.userInfo.getId()>0)
		{
			String reqUrl = getString(R.string.request_server_api)
					+ String.format(getString(R.string.request_url_check_out_community) ,app.userInfo.getId(), communityId,app.userInfo.getAuthCode());
			new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener(){
				@Override
				public void onSuccess(String response) {
					Settings st = ServiceForSettings.getInstance(getActivity()).getCurrentCommunity();
					// Same flow as joining, but it stores false and shows the cancel icon.
					ServiceForSettings.getInstance(getActivity()).setCurrentCommunity(st.getSetting_value(), st.getDescription(), false);
					addCommunity.setImageResource(R.drawable.nav_community_cancel);
					if (getActivity() != null)
						Toast.makeText(getActivity(), "取消入住小区成功!", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onReturnError(String status, String message)
				{
					if (getActivity() != null)
						Toast.makeText(getActivity(), message,Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onReuqestError(VolleyError error) {}
			});
		}
		else
		{
			Intent intent = new Intent(getActivity(), LoginFragmentActivity.class);
			startActivity(intent);
		}
	}
	
	 private void bindData(String Url){
		 Log.e("12344",Url);
	        // An empty body or the literal text "null" leaves the current list and the screen
	        // untouched.
	        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {			
				@Override
				public void onSuccess(String response) {				
					if (!TextUtils.isEmpty(response)&&!TextUtils.equals(response, "null")){
						// A TypeToken is needed because the list's generic element type is erased
						// at runtime, and Gson would otherwise not know to build CommunityInfo
						// objects.
						Type listType = new TypeToken<ArrayList<CommunityInfo>>(){}.getType();
						results = new Gson().fromJson(response, listType);
						// The list is not redrawn here. A MESSAGE_REFRESH_LIST message is sent,
						// and onHandleMessage then calls refreshListData.
						mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);//通知刷新列表
					}
				}

				@Override
				public void onReturnError(String status, String message) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "获取资讯信息失败:"+message, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onReuqestError(VolleyError error) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "获取资讯信息失败!"+error.getMessage(), Toast.LENGTH_SHORT).show();					
				}
			});  
	    }
	 
	 private void getChannel(String Url){
		 new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {			
				@Override
				public void onSuccess(String response) {				
					// Empty bodies and the literal text "null" are skipped, as in the news list.
					if (!TextUtils.isEmpty(response)&&!TextUtils.equals(response, "null")){
						Type listType = new TypeToken<ArrayList<ChannelListInfo>>(){}.getType();
						// Unlike the news list, the channel views are filled directly in this
						// callback, with no message in between.
						channelResults = new Gson().fromJson(response, listType);
						setValues(channelResults);
					}
				}

				@Override
				public void onReturnError(String status, String message) {

				}

				@Override
				public void onReuqestError(VolleyError error) {
							
				}
			});
	 }

	private void setValues(ArrayList<ChannelListInfo> channels){
		// Each slot is filled only if the server sent that many channels. For example, with two
		// channels the first two slots get a name and image and the third keeps its layout
		// defaults.
		if (channels.size()>0){
			channelFirst.setText(channels.get(0).getChannelName());
			// Slots show home_default while the image loads and when it fails to load.
			imgMerchantFirst.setDefaultImageResId(R.drawable.home_default);
			imgMerchantFirst.setErrorImageResId(R.drawable.home_default);
			imgMerchantFirst.setImageUrl(channels.get(0).getImageURL(), ImageCacheManager.getInstance().getImageLoader());
		}
		
		if (channels.size()>1){
			channelSecond.setText(channels.get(1).getChannelName());
			imgMerchantSecond.setDefaultImageResId(R.drawable.home_default);
			imgMerchantSecond.setErrorImageResId(R.drawable.home_default);
			imgMerchantSecond.setImageUrl(channels.get(1).getImageURL(), ImageCacheManager.getInstance().getImageLoader());	
		}
		
		
		if (channels.size()>2){
			channelThird.setText(channels.get(2).getChannelName());
			imgMerchantThird.setDefaultImageResId(R.drawable.home_default);
			imgMerchantThird.setErrorImageResId(R.drawable.home_default);
			imgMerchantThird.setImageUrl(channels.get(2).getImageURL(), ImageCacheManager.getInstance().getImageLoader());
		}
	}

	/**
	 * Sets the list's own height to the sum of all its rows, so it shows every row without
	 * scrolling itself.
	 */
	public void fixListViewHeight(ListView listView) { 	    

		// 如果没有设置数据适配器，则ListView没有子项，返回。  
		ListAdapter listAdapter = listView.getAdapter();  
		if (listAdapter == null) {  
			return;  
		}  
		int totalHeight = 0;  
		for (int index = 0, len = listAdapter.getCount(); index < len; index++) {  
			// Inflates a new view for every row with no recycled view, so the cost grows with the
			// row count.
			View listViewItem = listAdapter.getView(index, null, listView); 
			// 计算子项View 的宽高  
			listViewItem.measure(0, 0);   
			// 计算所有子项的高度和
			totalHeight += listViewItem.getMeasuredHeight();   
		}  
		ViewGroup.LayoutParams params = listView.getLayoutParams();  
		// Dividers sit only between rows, hence count - 1. For example, three rows of 100 px with
		// a 2 px divider give 300 + 2 * 2 = 304.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));  
		// listView.getDividerHeight()获取子项间分隔符的高度 
		// params.height设置ListView完全显示需要的高度  
		listView.setLayoutParams(params);  
	}
	
	/**首页轮播图数据获取*/
	private void getHomeCarouselData()
	{
            // The two integers fill the carousel format placeholders in order, and the URL is then
            // percent-decoded before sending.
            String url=getString(R.string.request_server_api)+ String.format(getString(R.string.request_url_carousel_figure), 1,0 );
            Log.e(TAG, url);
            try {
				new ServerRequestGetList(URLDecoder.decode(url,"utf-8"), new ServerRequestGetList.BDListListener() {
				    @Override
				    public void onSuccess(String response) {
				    	Type listType = new TypeToken<ArrayList<HomeCarousel>>(){}.getType();
				    	// Unlike the other two requests, this one checks no empty or "null" body.
				    	// A null result is caught later in onHandleMessage.
				    	homeCarouselLists = new Gson().fromJson(response, listType);
				    	mHandler.sendEmptyMessage(MESSAGE_REFRESH_HomeCarousel);
				    }
					@Override
					public void onReturnError(String status, String message) {
						if (getActivity() != null)
							Toast.makeText(getActivity(), "获取资讯信息失败:"+message, Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onReuqestError(VolleyError error) { }
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	}
	
	
	// 轮播图 viewPage开始
		private List<NetworkImageView> imageViews;
		/**
		 * Indicator dots, one per carousel image and in the same order, so a page index is also a
		 * dot index.
		 */
		private List<View> dots; // 图片标题正文的那些点
		/**
		 * The running auto-rotate step. It is kept in a field so that a later viewPagerinit can
		 * remove it before posting a new one.
		 */
		private Runnable mPagerAction;
		/**
		 * Number of carousel entries. When it is 0, the rotate step does nothing but reschedule
		 * itself.
		 */
		private int mItem;

		private void viewPagerinit() {
			// 初始化viewPage
			// 利用NetworkImageView做图片轮播
			viewPager = (ViewPager) rootView.findViewById(R.id.vp);
			// Removes any rotate step from an earlier init first, so that two loops never advance
			// the pager at once.
			viewPager.removeCallbacks(mPagerAction);
			imageViews = new ArrayList<NetworkImageView>();
			totalCarouseCount = 0;
			NetworkImageView imageView;
			for (int i = 0; i < homeCarouselLists.size(); i++) {
				imageView = new NetworkImageView(getActivity());
				imageView.setImageUrl(homeCarouselLists.get(i).getAddress(),ImageCacheManager.getInstance().getImageLoader());
				totalCarouseCount++;
				titles.add(homeCarouselLists.get(i).getName());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The loop index is copied into a final local so that each click listener keeps
				// its own entry.
				final int index=i;
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A non-empty picture URL opens that page in a web screen. Otherwise the
						// entry's detail text is shown in a detail screen.
						if (homeCarouselLists.get(index).getPictureUrl() != null
								&& homeCarouselLists.get(index).getPictureUrl().length() > 0) {
							Intent intent = new Intent(getActivity(),Web_Activity.class);
							intent.putExtra("url", homeCarouselLists.get(index).getPictureUrl());
							intent.putExtra("title", "掌上社区");
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(),Home_Carousel_Detail_Activity.class);
							Bundle bundle  = new Bundle();
							bundle.putString("detailContent", homeCarouselLists.get(index).getDetailInfo());
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
				imageViews.add(imageView);
			}
			// 画那些点
			mItem = homeCarouselLists.size();
			dots = new ArrayList<View>();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(2, 1, 2, 1);
			// Each dot is a 5 by 5 plain view with 2 px side margins. Its look comes only from the
			// dot_normal and dot_focused backgrounds.
			lp.height = 5;
			lp.width = 5;
			for (int i = 0; i < homeCarouselLists.size(); i++) {
				View v = new View(getActivity());
				v.setBackgroundResource(R.drawable.dot_normal);
				v.setLayoutParams(lp);
				dots.add(v);
				lldots.addView(v);
			}
			// Highlights the first dot before the adapter is set, which matches the page the pager
			// shows first.
			viewpagedselected(0);
			// 设置适配器
			viewPager.setAdapter(new LunBoViewPagerAdapter());
			viewPager.setOnPageChangeListener(new MyPageChangeListener());

			// 开启轮播图
			mPagerAction = new Runnable() {
				@Override
				public void run() {
					if (mItem != 0) {
						// The rotate sequence, traced for three images: the first tick shows 0,
						// then 1, 2, 0, 1 and so on. It wraps when currentItem reaches
						// totalCarouseCount - 1.
						if (isFrist) {
							currentItem = 0;
							isFrist = false;
						} else if (currentItem == totalCarouseCount - 1) {
							currentItem = 0;
						} else {
							currentItem++;
						}

						viewPager.setCurrentItem(currentItem);
						viewpagedselected(currentItem);
					}

					// The step reposts itself every 2500 ms, even with no images. The first run
					// comes 100 ms after init.
					viewPager.postDelayed(mPagerAction, 2500);
				}
			};
			viewPager.postDelayed(mPagerAction, 100);
		}

		/**
		 * ViewPager的适配器
		 */
		private class LunBoViewPagerAdapter extends PagerAdapter {

			@Override
			public int getCount() {
				// The page count follows homeCarouselLists, which must have the same size as
				// imageViews because viewPagerinit builds one view per entry.
				return homeCarouselLists.size();
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(imageViews.get(position));
				return imageViews.get(position);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key is its own view, so an identity check is enough to match them.
				return view == object;
			}

			@Override
			public void startUpdate(View container) {
			}

			@Override
			public void finishUpdate(View container) {
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
			}

			@Override
			public Parcelable saveState() {
				// Returning null means the pager keeps no adapter state across recreation.
				return null;
			}
		}

		/**
		 * ViewPager的监听器 当ViewPager中页面的状态发生改变时调用
		 */
		private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// A manual swipe also updates currentItem through viewpagedselected, so the next
				// auto-rotate tick continues from the swiped page.
				viewpagedselected(position);
			}
		}

		/** 自动切换viewpage **/
		private class ScrollTask implements Runnable {
			@Override
			public void run() {
				synchronized (viewPager) {
					System.out.println("currentItem: " + currentItem);
					// Advances modulo the image count. For example, with three images, 2 goes to
					// 0. The pager move itself happens when handler receives the message.
					currentItem = (currentItem + 1) % imageViews.size();
					handler.obtainMessage().sendToTarget();
				}
			}
		}

		private void viewpagedselected(int position) {
			currentItem = position;
			// Both indexes are checked against the dot count before either dot is touched.
			// oldPosition is updated even when the check fails.
			if (dots.size() > position && dots.size() > oldPosition) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			oldPosition = position;
		}
		// 轮播图结束
	
	/**
	* 一条新闻信息中各布局占位变量，复用内部优化内存
	*/
	private final class ViewHolder {
		/**
		 * Caches the row's text views so that a recycled row skips findViewById.
		 */
		private TextView newsTitleView,newsSummaryView,newsDateView;
	}

	
	/* 
	 * 自定义适配器
	 */
	private class MyAdapter extends BaseAdapter {	
		private ArrayList<CommunityInfo> resultsList;
		private LayoutInflater mInflater;
		ViewHolder holder;
		private Context context;

		public MyAdapter(Context context,ArrayList<CommunityInfo> resultsList){
			this.resultsList = resultsList;
				mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			// Counts the outer results field, not the resultsList saved by the constructor, so a
			// list replaced by bindData is picked up on notifyDataSetChanged.
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when no recycled view is offered. Otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.main_home_recommand_list_item, null);			
				holder = new ViewHolder();
				
				holder.newsTitleView = (TextView)convertView.findViewById(R.id.news_title);//新闻标题
				holder.newsSummaryView = (TextView)convertView.findViewById(R.id.news_summary);//新闻摘要
				holder.newsDateView = (TextView)convertView.findViewById(R.id.news_date);//新闻日期
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Title and summary come from the outer results list at the same position that
			// getCount measured.
			holder.newsTitleView.setText(results.get(position).getPostsTitle());
			holder.newsSummaryView.setText(results.get(position).getContent());
			return convertView;
		}
	}

	
}
