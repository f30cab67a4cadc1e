/*
 * Shows the comments of the user held in the application's userInfo as a paged list with
 * pull-to-refresh and load-more, and lets each row open a popup to view the merchant or edit the
 * comment. onResume, onRefresh and onLoad set page and call getBindData, which builds the request
 * URL. bindData sends it, parses the JSON reply with Gson and posts the list through mHandler
 * under a what code that onHandleMessage acts on. onHandleMessage replaces or extends results, and
 * refreshListData redraws MyAdapter, which renders straight from results. results, page and the
 * single popupwindow are shared by the request callbacks, the adapter and the popup buttons.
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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.MyCommentInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的评论列表
 */
public class My_Comments_Activity extends baseActivity implements  AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
    static final String TAG = "My_Comments_Activity";
    /**
     * Handler what codes: 1 replaces the list with a first page, 2 appends a further page, and 3
     * ends both progress indicators and hides the footer without touching the data.
     */
    private static final int MESSAGE_REFRESH_LIST = 1;
    private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
    private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;

    /**
     * One popup serves both row taps and dropdown icons. It is null until first built,
     * initPopupWindowView replaces it with a new instance on each show, and a touch on its content
     * view sets it back to null.
     */
    private PopupWindow popupwindow;
    private Button btnSee, btnUpdate;

    /**
     * Holds every loaded comment across pages in server order. The adapter, the popup buttons and
     * the list's result size all index into it, and it is changed only in onHandleMessage.
     */
    private ArrayList<MyCommentInfo> results = new ArrayList<MyCommentInfo>();
    private AutoListView commentLists;
    private MyAdapter adapter;
    /**
     * Last request URL built by getBindData, kept in its encoded form before decoding.
     */
    String listUrl = null;
    Intent intent=null;
    /**
     * Page number sent with each request, starting at 1. Refresh and resume reset it, load-more
     * raises it, and a failed load-more lowers it again.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_comments);
        initView();
    }
    /**
     * Wires the list's refresh and load listeners to this activity and attaches the adapter while
     * results is still empty; the first data request comes from onResume.
     */
    private void initView() {
        commentLists = (AutoListView) findViewById(R.id.comment_list);
        adapter = new MyAdapter(My_Comments_Activity.this);
        commentLists.setOnRefreshListener(this);
        commentLists.setOnLoadListener(this);
        //绑定数据设置Adapter
        commentLists.setAdapter(adapter);
        commentLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // One PopupWindow is shared by all rows. It is built for the tapped row; the list's
                // header makes row positions run one ahead of indexes into results.
                if (popupwindow == null) {
                    initPopupWindowView(position - 1);
                    // The x offset puts the popup's left edge 400 px left of the row's right edge;
                    // the first show sits 5 px below the row, later shows 3 px above its bottom
                    // edge.
                    popupwindow.showAsDropDown(view, view.getWidth() - 400, 5);
                } else if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                } else {
                    initPopupWindowView(position - 1);
                    popupwindow.showAsDropDown(view, view.getWidth() - 400, -3);//指定popupwindow的所在Layout
                    popupwindow.showAsDropDown(view, view.getWidth() - 400, -3);
                }
            }
        });


    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen. It reloads from the first page, as a refresh does,
        // and replaces the list with it.
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // A refresh ends its indicator, then swaps the whole list, so a null or empty page leaves
        // the list empty.
        if (msg.what == MESSAGE_REFRESH_LIST) {
            @SuppressWarnings("unchecked")
            List<MyCommentInfo> res = (List<MyCommentInfo>) msg.obj;
            commentLists.onRefreshComplete();
            results.clear();
            if (results != null && res != null ) {
                results.addAll(res);
            }
            refreshListData();//刷新适配器
        }
        // A load-more appends after the rows already shown; a null page appends nothing, but the
        // adapter is still redrawn.
        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
            @SuppressWarnings("unchecked")
            List<MyCommentInfo> res = (List<MyCommentInfo>) msg.obj;
            commentLists.onLoadComplete();

            if (res!=null) {
                results.addAll(res);
            }

            refreshListData();
        }
        // Sent for an empty reply or any error, whichever request was pending, so both indicators
        // are ended rather than just the one that was running.
        if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
            commentLists.onLoadComplete();
            commentLists.onRefreshComplete();
            commentLists.HiddenFooter();
        }
    }

    @Override
    public void onRefresh() {
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    @Override
    public void onLoad() {
        page++;
        getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);
    }
    //刷新适配器数据
    private void refreshListData() {
        commentLists.setVisibility(View.GONE);
        commentLists.setResultSize(results.size());
        adapter.notifyDataSetChanged();
        commentLists.setVisibility(View.VISIBLE);
    }
    /*
     绑定数据
     */
    private void getBindData(int msg) {
        // app.userInfo must already be set when this screen loads data, because its id is read on
        // every request.
        MainApplication app = ((MainApplication) getApplicationContext());//得到主程序对象
        // Joins the base API string with the comment-list format filled in with user id, page and
        // a page size of 20, in that order, so the format must take three arguments in that order.
        listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_my_comment), app.userInfo.getId(), page, 20);

        try {
            // The finished URL is percent-decoded as UTF-8 before it is sent.
            bindData(URLDecoder.decode(listUrl, "utf-8"), msg);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful response posts msgWhat. Either error posts the no-data message, which ends the
     * refresh or load-more indicator, and a failed load-more steps page back so the next one asks
     * for the same page.
     */
    private void bindData(String Url, final int msgWhat) {
        Log.e(TAG, Url);
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                // The TypeToken keeps the generic element type, so Gson builds MyCommentInfo
                // objects rather than untyped maps.
                Type listType = new TypeToken<ArrayList<MyCommentInfo>>() {
                }.getType();
                // Gson gives null for an empty body, and then the no-data message fires (as on errors).
                // An empty JSON array still arrives as an empty list under msgWhat, and the footer
                // stays visible.
                List<MyCommentInfo> res = new Gson().fromJson(response, listType);
                if (res != null) {
                    // The parsed list rides in msg.obj, and onHandleMessage casts it back to
                    // List<MyCommentInfo>.
                    Message msg = mHandler.obtainMessage();//这里我们吧获取的数据传递给UI handle 处理
                    msg.what = msgWhat;
                    msg.obj = res;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
                }
            }

            @Override
            public void onReturnError(String status, String message) {
                // The server's own message text is appended to the toast.
                Toast.makeText(My_Comments_Activity.this, "获取资讯信息失败!" + message, Toast.LENGTH_SHORT).show();
                // Only a load-more raised page, so only it steps back; a failed refresh leaves
                // page at 1.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    page--;
                }
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }

            @Override
            public void onReuqestError(VolleyError error) {
                // A network failure takes the same path as a server error, with a generic toast
                // instead of the server's message.
                Toast.makeText(My_Comments_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    page--;
                }
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }
        });
    }
    /**
     * Builds a new popup for the comment at this index into results, already shifted for the
     * header by the row-tap caller, and stores it in popupwindow; callers show it afterwards. The
     * buttons read results.get(position) when clicked, not when built.
     */
    public void initPopupWindowView(final int position) {

        View customView = getLayoutInflater().inflate(R.layout.my_comment_edit, null, false);

        // 创建一个PopupWindow
        // 参数1：contentView 指定PopupWindow的内容
        // 参数2：width 指定PopupWindow的width
        // 参数3：height 指定PopupWindow的height
        popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupwindow.setContentView(customView);
        // 设置允许在外点击消失
        popupwindow.setOutsideTouchable(true);
        // 获得焦点，要想监听菜单里控件的事件就必须要调用此方法
        popupwindow.setFocusable(true);
        // 设置动画效果
        popupwindow.setAnimationStyle(R.style.AnimationFade);
        // Touches that reach the content view itself dismiss the popup and null the field, so the
        // next tap builds a fresh one; returning false leaves the event unconsumed.
        customView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                return false;
            }

        });
        btnSee = (Button) customView.findViewById(R.id.bt_comment_see);
        btnUpdate = (Button) customView.findViewById(R.id.bt_comment_update);
        // Opens the merchant detail screen for this comment, passing its merchantId under the key
        // "merchantId".
        btnSee.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent=new Intent(My_Comments_Activity.this,Merchant_list_Detail_Activity.class);
                intent.putExtra("merchantId",results.get(position).getMerchantId());
                startActivity(intent);
            }
        });
        // Opens the edit screen with the comment's id, score and text. Each image path that is
        // non-null and non-empty goes under the key Image1 to Image9, so the editor receives only
        // the filled slots and a missing key means an empty slot.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent=new Intent(My_Comments_Activity.this,My_Edit_Comment_Activity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("CommentId",results.get(position).getCommentId());
                bundle.putString("Score",results.get(position).getCommScore());
                bundle.putString("Content",results.get(position).getCommContent());
                if(results.get(position).getImage1()!=null&&results.get(position).getImage1().length()>0)
                {
                bundle.putString("Image1",results.get(position).getImage1());
                }
                if(results.get(position).getImage2()!=null&&results.get(position).getImage2().length()>0)
                {
                    bundle.putString("Image2",results.get(position).getImage2());
                }
                if(results.get(position).getImage3()!=null&&results.get(position).getImage3().length()>0)
                {
                    bundle.putString("Image3",results.get(position).getImage3());
                }
                if(results.get(position).getImage4()!=null&&results.get(position).getImage4().length()>0)
                {
                    bundle.putString("Image4",results.get(position).getImage4());
                }
                if(results.get(position).getImage5()!=null&&results.get(position).getImage5().length()>0)
                {
                    bundle.putString("Image5",results.get(position).getImage5());
                }
                if(results.get(position).getImage6()!=null&&results.get(position).getImage6().length()>0)
                {
                    bundle.putString("Image6",results.get(position).getImage6());
                }
                if(results.get(position).getImage7()!=null&&results.get(position).getImage7().length()>0)
                {
                    bundle.putString("Image7",results.get(position).getImage7());
                }
                if(results.get(position).getImage8()!=null&&results.get(position).getImage8().length()>0)
                {
                    bundle.putString("Image8",results.get(position).getImage8());
                }
                if(results.get(position).getImage9()!=null&&results.get(position).getImage9().length()>0)
                {
                    bundle.putString("Image9",results.get(position).getImage9());
                }

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }


    /**
     * Renders rows straight from results. getItem returns the position rather than the comment, so
     * code that needs the data reads results directly. The holder field is overwritten on every
     * getView call.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
         ViewHolder holder;

        public MyAdapter(Context context) {
            // 根据context上下文加载布局
            this.mInflater = LayoutInflater.from(context);
            this.context = context;

        }

        @Override
        public int getCount() {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 自定义视图
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.my_comments_list_item, null);
                holder = new ViewHolder();
                // 获取控件对象
                holder.commDateView = (TextView) convertView.findViewById(R.id.comment_time);
                holder.commContentView = (TextView) convertView.findViewById(R.id.comment_content);
                holder.commMerchantReply = (TextView) convertView.findViewById(R.id.merchant_reply);
                holder.commMerchantName = (TextView) convertView.findViewById(R.id.merchant_name);
                holder.dropdown = (ImageView)convertView.findViewById(R.id.dropdown);
                holder.dropdownTop = (ImageView)convertView.findViewById(R.id.dropdown_top);
                holder.ratingBar=(RatingBar)convertView.findViewById(R.id.ratingBar);
                holder.score=(TextView)convertView.findViewById(R.id.star_score);
                holder.image1=(NetworkImageView) convertView.findViewById(R.id.my_comments_image1);
                holder.image2=(NetworkImageView) convertView.findViewById(R.id.my_comments_image2);
                holder.image3=(NetworkImageView) convertView.findViewById(R.id.my_comments_image3);
                holder.image4=(NetworkImageView) convertView.findViewById(R.id.my_comments_image4);
                holder.image5=(NetworkImageView) convertView.findViewById(R.id.my_comments_image5);
                holder.image6=(NetworkImageView) convertView.findViewById(R.id.my_comments_image6);
                holder.image7=(NetworkImageView) convertView.findViewById(R.id.my_comments_image7);
                holder.image8=(NetworkImageView) convertView.findViewById(R.id.my_comments_image8);
                holder.image9=(NetworkImageView) convertView.findViewById(R.id.my_comments_image9);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Keeps characters 0–9 and 11–15 of the time string, so a value shaped yyyy-MM-dd
            // HH:mm:ss becomes yyyy-MM-dd HH:mm; the string must be at least 16 characters long or
            // substring throws.
            holder.commDateView.setText(results.get(position).getCommDateTime().substring(0,10)+" "+results.get(position).getCommDateTime().substring(11,16));
            holder.commContentView.setText(results.get(position).getCommContent());
            // Visibility is set on both branches because recycled rows may still show the previous
            // comment's reply.
            if(!TextUtils.isEmpty(results.get(position).getMerchantReply())) {
                holder.commMerchantReply.setText("回复："+results.get(position).getMerchantReply());
                holder.commMerchantReply.setVisibility(View.VISIBLE);
            }else
            {
                holder.commMerchantReply.setVisibility(View.GONE);
            }
            holder.commMerchantName.setText(results.get(position).getMerchantName());
            // The score string must parse as a float for the rating bar; the label shows the same
            // string followed by the 分 suffix.
            holder.ratingBar.setRating(Float.parseFloat(results.get(position).getCommScore()));
            holder.score.setText(results.get(position).getCommScore()+"分");

            // All nine images are hidden first so a recycled row does not keep the previous
            // comment's pictures.
            holder.image1.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);
            holder.image3.setVisibility(View.GONE);
            holder.image4.setVisibility(View.GONE);
            holder.image5.setVisibility(View.GONE);
            holder.image6.setVisibility(View.GONE);
            holder.image7.setVisibility(View.GONE);
            holder.image8.setVisibility(View.GONE);
            holder.image9.setVisibility(View.GONE);



            // Images show in groups of three, keyed on the first slot of each group: a non-empty
            // Image1 shows slots 1–3, even if slot 2 or 3 is empty. For example, a comment with
            // four images shows slots 1–6. Each URL is the site string plus the stored path,
            // loaded through the shared ImageLoader.
            if(! TextUtils.isEmpty(results.get(position).getImage1())) {
                holder.image1.setImageUrl(getString(R.string.request_server_site)+results.get(position).getImage1(), ImageCacheManager.getInstance().getImageLoader());
                holder.image1.setVisibility(View.VISIBLE);
                holder.image2.setImageUrl(getString(R.string.request_server_site)+results.get(position).getImage2(), ImageCacheManager.getInstance().getImageLoader());
                holder.image2.setVisibility(View.VISIBLE);
                holder.image3.setImageUrl(getString(R.string.request_server_site)+results.get(position).getImage3(), ImageCacheManager.getInstance().getImageLoader());
                holder.image3.setVisibility(View.VISIBLE);

            }
            if(! TextUtils.isEmpty(results.get(position).getImage4())) {
                holder.image4.setImageUrl(getString(R.string.request_server_site)+results.get(position).getImage4(), ImageCacheManager.getInstance().getImageLoader());
                holder.image4.setVisibility(View.VISIBLE);
                holder.image5.setImageUrl(getString(R.string.request_server_site)+results.get(position).getImage5(), ImageCacheManager.getInstance().getImageLoader());
                holder.image5.setVisibility(View.VISIBLE);
                holder.image6.setImageUrl(getString(R.string.request_server_site)+results.get(position).getImage6(), ImageCacheManager.getInstance().getImageLoader());
                holder.image6.setVisibility(View.VISIBLE);

            }
            if(! TextUtils.isEmpty(results.get(position).getImage7())) {
                holder.image7.setImageUrl(getString(R.string.request_server_site)+results.get(position).getImage7(), ImageCacheManager.getInstance().getImageLoader());
                holder.image7.setVisibility(View.VISIBLE);
                holder.image8.setImageUrl(getString(R.string.request_server_site)+results.get(position).getImage8(), ImageCacheManager.getInstance().getImageLoader());
                holder.image8.setVisibility(View.VISIBLE);
                holder.image9.setImageUrl(getString(R.string.request_server_site)+results.get(position).getImage9(), ImageCacheManager.getInstance().getImageLoader());
                holder.image9.setVisibility(View.VISIBLE);
            }


            // A new listener is set on every bind, so a recycled icon captures this row's
            // position. Adapter positions already index results, so no header shift is applied.
            // The popup opens 360 px left of the icon's right edge and 20 px below it.
            holder.dropdown.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (popupwindow == null) {
                        initPopupWindowView(position);
                        popupwindow.showAsDropDown(v, v.getWidth() - 360, 20);
                    } else if (popupwindow != null && popupwindow.isShowing()) {
                        popupwindow.dismiss();
                    } else {
                        initPopupWindowView(position);
                        popupwindow.showAsDropDown(v, v.getWidth() - 360, 20);//指定popupwindow的所在Layout

                    }
                }
            });
            return convertView;
        }

    }

    /**
     * Holds the row's looked-up child views; it is attached to each row view as its tag so
     * recycled rows can reuse it.
     */
    private final class ViewHolder {
        private TextView commDateView, commContentView, commMerchantName, commMerchantReply, score;
        private ImageView dropdown, dropdownTop;
        private RatingBar ratingBar;
        private NetworkImageView image1,image2,image3,image4,image5,image6,image7,image8,image9;

    }
}
