/*
 * Shows the posts of the user in MainApplication.userInfo when the postType extra is "A", or that
 * user's replies for any other value, as a paged list with pull-to-refresh and load-more.
 * getBindData builds the page URL from page and postType. bindData fetches it with
 * ServerRequestGetList, parses the JSON into MyPostInfo items and posts them to mHandler as a
 * message whose what code onHandleMessage branches on. A refresh replaces results and a load-more
 * appends to it. results is the one list that the message handling, MyAdapter and the popup
 * buttons all read. Tapping a row opens a popup whose buttons start a detail or edit screen for
 * that item.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.MyPostInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own AutoListView listener: onRefresh and onLoad both go through getBindData, and
 * they share the page counter.
 */
public class My_Post_Type_Activity extends baseActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {

    private AutoListView postLists;
    private MyAdapter adapter;
    /**
     * The only backing store for the adapter. It is cleared and refilled on a refresh and extended
     * on a load-more. It is never null, and the popup buttons index into it directly.
     */
    private ArrayList<MyPostInfo> results = new ArrayList<MyPostInfo>();
    String listUrl = null;
    Intent intent = null;
    /**
     * Must be present in the launching intent, because getBindData, getView and
     * initPopupWindowView all call equals on it. "A" selects posts and any other value selects
     * replies.
     */
    private String postType;
    private PopupWindow popupwindow;
    /**
     * One-based page number sent to the server. onRefresh sets it to 1, onLoad increments it, and
     * it drops back by one when a load-more request fails.
     */
    private int page = 1;
    private Button btnSee, btnEdit;
    private static final int MESSAGE_REFRESH_LIST = 1;
    private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
    /**
     * Sent instead of a list when parsing yields null or either error callback fires, so it can
     * follow a refresh or a load-more.
     */
    private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_post_type);
        postType = getIntent().getStringExtra("postType");
        initView();
        // The first fetch, like a refresh, replaces the contents of results.
        getBindData(MESSAGE_REFRESH_LIST);
    }

    /**
     * Reloads from page 1, as a refresh does, and replaces results with that page.
     */
    public void invisibleOnScreen() {
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refetching page 1 here means that returning to this screen, for example from the detail
        // or edit screens it starts, shows fresh server data instead of the cached list.
        invisibleOnScreen();
    }

    private void initView() {
        postLists = (AutoListView) findViewById(R.id.post_list);
        adapter = new MyAdapter(this);

        postLists.setOnRefreshListener(this);
        postLists.setOnLoadListener(this);
        postLists.setAdapter(adapter);
        postLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is one more than the index into results, which is why
                // position - 1 is passed: a tap on the first data row gives 1 and selects
                // results.get(0).
                if (popupwindow == null) {
                    initPopupWindowView(position - 1);
                    // showAsDropDown offsets from the anchor's bottom-left corner, so on a
                    // 1080-pixel-wide row the popup starts at x = 720, 360 pixels left of the
                    // right edge, and moves up 60 pixels into the row.
                    popupwindow.showAsDropDown(view, view.getWidth() - 360, -60);
                } else if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                } else {
                    // rebuild so the buttons act on the item just clicked
                    initPopupWindowView(position - 1);
                    popupwindow.showAsDropDown(view, view.getWidth() - 360, -60);
                }
            }
        });
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        if (msg.what == MESSAGE_REFRESH_LIST) {
            // msg.obj is the list that bindData parsed with Gson for this same what code.
            List<MyPostInfo> res = (List<MyPostInfo>) msg.obj;
            // The refresh state is ended first, so the header resets even when the page comes back
            // empty.
            postLists.onRefreshComplete();
            results.clear();
            // results is never null, so only res needs checking. An empty array from the server
            // still clears the list and shows no rows.
            if (results != null && res != null) {
                results.addAll(res);
            }
            refreshListData();
        }
        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
            List<MyPostInfo> res = (List<MyPostInfo>) msg.obj;
            // An empty page adds nothing, but the load state still ends and setResultSize still
            // receives the unchanged count.
            postLists.onLoadComplete();
            if (res != null) {
                results.addAll(res);
            }
            refreshListData();
        }

        // Sent when the response parses to null or the request fails. It may answer either a refresh
        // or a load-more, so both states are completed before the footer is hidden.
        if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
            postLists.onLoadComplete();
            postLists.onRefreshComplete();
            postLists.HiddenFooter();
        }
    }

    /**
     * The list is hidden around the update: AutoListView is given the new row count, the adapter
     * is notified, and the list is shown again.
     */
    private void refreshListData() {
        postLists.setVisibility(View.GONE);
        postLists.setResultSize(results.size());
        adapter.notifyDataSetChanged();
        postLists.setVisibility(View.VISIBLE);
    }

    /**
     * Reads results by position with no copy of its own. Every row uses the post layout or the
     * reply layout, as postType chooses.
     */
    private class MyAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;
        /**
         * Holds only the holder of the row currently being bound. Each getView call sets it before
         * use, so no value carries over between rows.
         */
        ViewHolder holder;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a MyPostInfo. Callers that need the item
            // read results.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // postType is fixed for the life of the activity, so a recycled convertView always has
            // the layout this branch would inflate.
            if (convertView == null) {
                if (postType.equals("A")) {
                    convertView = mInflater.inflate(R.layout.my_post_list_item,
                            null);
                    holder = new ViewHolder();
                    holder.postTitleView = (TextView) convertView.findViewById(R.id.post_title);
                    holder.postDateView = (TextView) convertView.findViewById(R.id.post_time);
                    holder.postClickCount = (TextView) convertView.findViewById(R.id.post_click_number);
                    holder.postReplyCount = (TextView) convertView.findViewById(R.id.post_reply_number);
                    convertView.setTag(holder);
                } else {
                    convertView = mInflater.inflate(R.layout.my_reply_list_item,
                            null);
                    holder = new ViewHolder();
                    holder.replyTime = (TextView) convertView.findViewById(R.id.reply_time);
                    holder.replyContent = (TextView) convertView.findViewById(R.id.reply_content);
                    holder.replyTitle = (TextView) convertView.findViewById(R.id.reply_title);
                    holder.replyClassName = (TextView) convertView.findViewById(R.id.reply_class);
                    holder.image1 = (NetworkImageView) convertView.findViewById(R.id.image1);
                    holder.image2 = (NetworkImageView) convertView.findViewById(R.id.image2);
                    holder.image3 = (NetworkImageView) convertView.findViewById(R.id.image3);
                    holder.image4 = (NetworkImageView) convertView.findViewById(R.id.image4);
                    holder.image5 = (NetworkImageView) convertView.findViewById(R.id.image5);
                    holder.image6 = (NetworkImageView) convertView.findViewById(R.id.image6);
                    holder.image7 = (NetworkImageView) convertView.findViewById(R.id.image7);
                    holder.image8 = (NetworkImageView) convertView.findViewById(R.id.image8);
                    holder.image9 = (NetworkImageView) convertView.findViewById(R.id.image9);

                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (postType.equals("A")) {
                holder.postTitleView.setText(results.get(position).getPostsTitle());
                // Needs a timestamp of at least 16 characters: characters 0–9 become the date and
                // 11–15 the hours and minutes. For text in the form yyyy-MM-ddTHH:mm:ss this gives
                // "yyyy-MM-dd HH:mm". A shorter string throws StringIndexOutOfBoundsException.
                holder.postDateView.setText(results.get(position).getCreatedDate().substring(0, 10) + " " + results.get(position).getCreatedDate().substring(11, 16));
                holder.postClickCount.setText(results.get(position).getClickCount());
                holder.postReplyCount.setText(results.get(position).getReplyCount());
            } else {
                holder.replyTime.setText(results.get(position).getRepDate().substring(0, 10) + " " + results.get(position).getRepDate().substring(11, 16));
                holder.replyContent.setText(results.get(position).getContent());
                holder.replyTitle.setText(results.get(position).getPostsTitle());
                // The post type name is shown inside 【】 brackets in front of the reply.
                holder.replyClassName.setText("【" + results.get(position).getPostType() + "】");
                // Recycled rows keep the visibility of whatever row used them last, so all nine
                // images are hidden first and only the groups below are shown again.
                holder.image1.setVisibility(View.GONE);
                holder.image2.setVisibility(View.GONE);
                holder.image3.setVisibility(View.GONE);
                holder.image4.setVisibility(View.GONE);
                holder.image5.setVisibility(View.GONE);
                holder.image6.setVisibility(View.GONE);
                holder.image7.setVisibility(View.GONE);
                holder.image8.setVisibility(View.GONE);
                holder.image9.setVisibility(View.GONE);
                // Images are shown three at a time, and each group is decided only by its first
                // field. If image1 and image4 are set, images 1 to 6 become visible, even when
                // image2 or image5 is empty.
                if (!TextUtils.isEmpty(results.get(position).getImage1())) {
                    // Image fields hold paths relative to request_server_site, and the URL is that
                    // prefix plus the path. Loading goes through the shared ImageCacheManager
                    // loader.
                    holder.image1.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage1(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image1.setVisibility(View.VISIBLE);

                    holder.image2.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage2(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image2.setVisibility(View.VISIBLE);
                    holder.image3.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage3(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image3.setVisibility(View.VISIBLE);

                }
                if (!TextUtils.isEmpty(results.get(position).getImage4())) {

                    holder.image4.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage4(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image4.setVisibility(View.VISIBLE);
                    holder.image5.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage5(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image5.setVisibility(View.VISIBLE);
                    holder.image6.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage6(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image6.setVisibility(View.VISIBLE);

                }

                if (!TextUtils.isEmpty(results.get(position).getImage7())) {

                    holder.image7.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage7(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image7.setVisibility(View.VISIBLE);
                    holder.image8.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage8(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image8.setVisibility(View.VISIBLE);
                    holder.image9.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage9(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image9.setVisibility(View.VISIBLE);

                }
            }


            return convertView;
        }

    }

    /**
     * Only one set of fields is filled: the four post fields for "A" rows, or the four reply
     * fields and nine images for other rows. The other set stays null.
     */
    private final class ViewHolder {
        private TextView postTitleView;
        private TextView postDateView;
        private TextView postClickCount;
        private TextView postReplyCount;
        private TextView replyClassName;
        private TextView replyTitle;
        private TextView replyContent;
        private TextView replyTime;

        private NetworkImageView image1;
        private NetworkImageView image2;
        private NetworkImageView image3;
        private NetworkImageView image4;
        private NetworkImageView image5;
        private NetworkImageView image6;
        private NetworkImageView image7;
        private NetworkImageView image8;
        private NetworkImageView image9;


    }

    @Override
    public void onRefresh() {
        // Starting again at page 1 makes the answering message replace results instead of
        // appending to it.
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    @Override
    public void onLoad() {
        // The counter is advanced before the request. The error callbacks in bindData undo this,
        // but a null parse result does not.
        page += 1;
        getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);
    }

    private void getBindData(int msg) {
        MainApplication app = (MainApplication) getApplicationContext();
        if (postType.equals("A")) {
            // Both branches ask for 20 items per page. Here the format string takes six arguments,
            // with page and the page size last.
            listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_my_post), app.userInfo.getId(), 0, URLEncoder.encode(""), "false", page, 20);
        } else {
            listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_my_reply), app.userInfo.getId(), page, 20);
            // Logs the reply-list URL at error level under the tag "huifulist".
            Log.e("huifulist", listUrl);
        }
        // msg passes straight through to bindData, so the server's answer returns with the same
        // what code and onHandleMessage knows whether to replace or append.
        bindData(listUrl, msg);
    }

    /**
     * The request callbacks run separately from onHandleMessage and never touch the list views or
     * results directly. The only state they change is page, on failure.
     */
    private void bindData(String Url, final int msgWhat) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                Type listType = new TypeToken<ArrayList<MyPostInfo>>() {
                }.getType();
                // The TypeToken keeps the generic element type so Gson builds MyPostInfo objects.
                // A JSON null gives a null list, which is sent as the no-data message.
                List<MyPostInfo> res = new Gson().fromJson(response, listType);
                if (res != null) {
                    // obtainMessage takes a pooled Message already targeted at mHandler.
                    Message msg = mHandler.obtainMessage();
                    msg.what = msgWhat;
                    msg.obj = res;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
                }
            }

            @Override
            public void onReturnError(String errorcode, String errormessage) {
                Toast.makeText(My_Post_Type_Activity.this, "获取资讯信息失败!" + errormessage, Toast.LENGTH_SHORT).show();
                // Undoes the increment from onLoad, so the next pull-up asks for the same page
                // again. For example, page 2 becomes 3 in onLoad, the request fails, it returns to
                // 2, and the next load asks for 3 again. A refresh needs no rollback because it is
                // already 1.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    page--;
                }
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(My_Post_Type_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                // Same rollback as for a server error, so a network failure during load-more does
                // not skip a page.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    page--;
                }
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }

        });
    }

    /**
     * Each call builds a new popup and replaces popupwindow, btnSee and btnEdit. The position
     * captured by the listeners therefore always belongs to the row just tapped. It must be an
     * index into results.
     */
    public void initPopupWindowView(final int position) {
        View customView = getLayoutInflater().inflate(R.layout.my_post_edit, null, false);
        popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupwindow.setContentView(customView);
        // Together with setFocusable, this lets a touch outside the popup dismiss it.
        popupwindow.setOutsideTouchable(true);
        popupwindow.setFocusable(true);
        popupwindow.setAnimationStyle(R.style.AnimationFade);
        // A touch that reaches the popup's root view dismisses it and resets the field to null, so
        // the next row tap takes the first branch in onItemClick. Returning false leaves the event
        // unconsumed.
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupwindow != null
                        && popupwindow.isShowing()) {
                    popupwindow.dismiss();// 关闭
                    popupwindow = null;
                }
                return false;
            }
        });

        btnSee = (Button) customView.findViewById(R.id.bt_post_see);
        btnEdit = (Button) customView.findViewById(R.id.bt_post_edit);

        // The button labels and the edit target depend on postType: posts open
        // My_Post_Edit_Activity and replies open My_Reply_Edit_Activity.
        if (postType.equals("A")) {
            btnSee.setText("查看帖子");
            btnEdit.setText("编辑帖子");
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(My_Post_Type_Activity.this, My_Post_Edit_Activity.class);
                    // The edit screen receives only the post id under "PostsId".
                    bundle.putInt("PostsId", results.get(position).getPostsId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        } else {
            btnSee.setText("查看原文");
            btnEdit.setText("编辑回复");
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(My_Post_Type_Activity.this, My_Reply_Edit_Activity.class);
                    // The reply is passed by its id, along with its current text under
                    // "ReplyContent".
                    bundle.putInt("ReplyId", results.get(position).getReplyId());
                    bundle.putString("ReplyContent", results.get(position).getContent());
                    // Only non-empty image paths are added, so the edit screen finds keys Image1
                    // to Image9 only for images this reply has. The paths are sent relative,
                    // without the server site prefix.
                    if (results.get(position).getImage1() != null && results.get(position).getImage1().length() > 0)
                        bundle.putString("Image1", results.get(position).getImage1());
                    if (results.get(position).getImage2() != null && results.get(position).getImage2().length() > 0)
                        bundle.putString("Image2", results.get(position).getImage2());
                    if (results.get(position).getImage3() != null && results.get(position).getImage3().length() > 0)
                        bundle.putString("Image3", results.get(position).getImage3());
                    if (results.get(position).getImage4() != null && results.get(position).getImage4().length() > 0)
                        bundle.putString("Image4", results.get(position).getImage4());

                    if (results.get(position).getImage5() != null && results.get(position).getImage5().length() > 0)
                        bundle.putString("Image5", results.get(position).getImage5());

                    if (results.get(position).getImage6() != null && results.get(position).getImage6().length() > 0)
                        bundle.putString("Image6", results.get(position).getImage6());

                    if (results.get(position).getImage7() != null && results.get(position).getImage7().length() > 0)
                        bundle.putString("Image7", results.get(position).getImage7());

                    if (results.get(position).getImage8() != null && results.get(position).getImage8().length() > 0)
                        bundle.putString("Image8", results.get(position).getImage8());
                    if (results.get(position).getImage9() != null && results.get(position).getImage9().length() > 0)
                        bundle.putString("Image9", results.get(position).getImage9());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
        // For both list types this opens Home_Community_Share_Detail_Activity with the item's
        // PostsId and a fixed title string under "titleName".
        btnSee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(My_Post_Type_Activity.this,
                        Home_Community_Share_Detail_Activity.class);
                bundle.putInt("PostsId", results.get(position).getPostsId());
                bundle.putString("titleName", "帖子详情");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

}
