/*
 * Shows the detail page for one merchant. onCreate keeps a snapshot of the user's position from
 * the application object and the merchant id from the launching intent. Each onResume builds the
 * detail URL and fetches a MerchantDetailInfo through ServerRequestGet. On success the response
 * replaces results and gets a distance from the stored position. setValues then fills the header,
 * promotion, rating, distance, contact, comment and map views, and a handler message refreshes the
 * comment list. Clicks open a phone call or other merchant screens, and writing a comment goes to
 * the login screen when no user is set.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.MerchantCommentInfo;
import com.weldebex.community.serverModel.MerchantDetailInfo;
import com.weldebex.community.utility.ServerRequestGet;
import com.weldebex.community.utility.Tools;
import com.weldebex.community.widget.CircleNetworkImageView;
import com.weldebex.community.widget.NoScrollListView;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Implements the click listener itself, so one onClick switch serves every clickable view.
 * mHandler and onHandleMessage are inherited from baseActivity.
 */
public class Merchant_list_Detail_Activity extends baseActivity implements
        View.OnClickListener {

    private RelativeLayout detailInformation;
    private RelativeLayout detailPromotion;
    private NetworkImageView merchantPhoto;
    private NetworkImageView merchantCXPhoto;
    private TextView merchantName;
    private TextView starScore;
    private TextView distance;
    private TextView merchantTel;
    private TextView merchantAddress;
    private ImageView imgTel;
    private ImageView imgAddress;
    private NoScrollListView commentLists;
    private MyAdapter adapter;
    /**
     * Replaced by the response's comment list in setValues. MyAdapter reads this field directly,
     * so the adapter always shows whichever list was assigned last.
     */
    private ArrayList<MerchantCommentInfo> comments = new ArrayList<MerchantCommentInfo>();
    /**
     * Starts as an empty object, so click handlers that read it before the first response still
     * have a non-null instance. Each successful response replaces it.
     */
    private MerchantDetailInfo results = new MerchantDetailInfo();
    /**
     * The user's position is read once in onCreate. Later position changes in the application
     * object do not change distances computed on this screen.
     */
    private double lat1;
    private double lon1;
    private TextView merchantCXName;
    private TextView merchantCXDate;
    /**
     * Formats kilometres with two decimals; for example, 1534.0 metres / 1000 gives 1.534, shown
     * as "1.53".
     */
    DecimalFormat df = new DecimalFormat("######0.00");
    private Button writeComment;
    private RatingBar ratingBar;
    private static final int MESSAGE_REFRESH_LIST = 1;
    /**
     * Set in onCreate and left at 0 until then. The promotion click does nothing while it is 0.
     */
    int merchantId;
    ScrollView sv;
    /**
     * Rebuilt on every onResume, so returning to the screen fetches the merchant again.
     */
    String listUrl = null;
    /**
     * One shared Intent field, overwritten by each click branch before it starts an activity.
     */
    Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_merchant_list_detail);
        lon1 = ((MainApplication) getApplication()).Longitude;
        lat1 = ((MainApplication) getApplication()).Latitude;
        // Must run before setOnClick, which calls methods on the view fields this assigns.
        findViewById();
        setOnClick();
        // Read after views are bound. onResume runs after onCreate, so the id is set before the
        // URL is built from it.
        merchantId = getIntent().getExtras().getInt("merchantId");
    }

    private MapView mMapView;

    /**
     * Shows a marker and centres the map only when both coordinates are strictly positive. A zero
     * or negative value hides the map and its container. So coordinates that are non-zero but
     * negative still get a distance in bindData, but no map.
     */
    private void locationBaiduMap() {
        double Longitude = results.getLongitude();
        double Latitude = results.getLatitude();
        if(Latitude>0 && Longitude>0){
            LatLng point = new LatLng(Latitude, Longitude);
            // Clears the marker from an earlier load, since every onResume fetches again and calls
            // this method again.
            mMapView.getMap().clear();
            // 构建Marker图标
            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_gcoding);
            // 构建MarkerOption，用于在地图上添加Marker
            OverlayOptions option = new MarkerOptions().position(point).icon(
                    bitmap);
            // 在地图上添加Marker，并显示
            mMapView.getMap().addOverlay(option);

            // Centres the camera on the merchant at zoom level 14.
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(point,
                    14);
            mMapView.getMap().setMapStatus(u);
            mMapView.setVisibility(View.VISIBLE);
            findViewById(R.id.merchant_detail_rl_map).setVisibility(View.VISIBLE);
        }else{
            mMapView.setVisibility(View.GONE);
            findViewById(R.id.merchant_detail_rl_map).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Joins the server base address with the detail path format, filling in merchantId.
        listUrl = getString(R.string.request_server_api)
                + String.format(
                getString(R.string.request_url_merchant_detail),
               merchantId);
        Log.e("merchantIdlistUrl", listUrl);
        try {
            // The catch exists only because the decode signature declares the checked exception.
            // UTF-8 is a standard charset, so the catch is not reached in practice.
            bindData(URLDecoder.decode(listUrl, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * A private no-argument overload. It does not replace Activity.findViewById(int), which it
     * calls to cache every view used later.
     */
    private void findViewById() {
        sv = (ScrollView) findViewById(R.id.scrollView);
        this.merchantPhoto = (NetworkImageView) findViewById(R.id.merchant_detail_photo);
        this.merchantCXPhoto = (NetworkImageView) findViewById(R.id.merchant_detail_cxPhoto);
        this.merchantName = (TextView) findViewById(R.id.merchant_detail_Name);
        this.starScore = (TextView) findViewById(R.id.star_score);
        this.distance = (TextView) findViewById(R.id.merchant_detail_distance);
        this.merchantTel = (TextView) findViewById(R.id.merchant_detail_telephone);
        this.merchantAddress = (TextView) findViewById(R.id.merchant_detail_address);
        this.imgTel = (ImageView) findViewById(R.id.telephone_image);
        this.imgAddress = (ImageView) findViewById(R.id.address_image);
        this.detailInformation = (RelativeLayout) findViewById(R.id.merchant_detail_information);
        this.detailPromotion = (RelativeLayout) findViewById(R.id.merchant_detail_promotion);
        this.merchantCXName = (TextView) findViewById(R.id.merchant_detail_cxName);
        this.merchantCXDate = (TextView) findViewById(R.id.merchant_detail_cxDate);
        this.commentLists = (NoScrollListView) findViewById(R.id.comment_list);
        this.writeComment = (Button) findViewById(R.id.main_merchant_detail_write_comment);
        this.ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        this.mMapView = (MapView) findViewById(R.id.merchant_detail_BmapView);
    }

    /**
     * Only these five views react to clicks. The address icon and other views get no listener.
     */
    private void setOnClick() {
        imgTel.setOnClickListener(this);
        detailInformation.setOnClickListener(this);
        detailPromotion.setOnClickListener(this);
        writeComment.setOnClickListener(this);
        findViewById(R.id.main_merchant_detail_more_comment).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.telephone_image:
                // Places the call only when a mobile number exists and is not empty. Before the
                // first response, the empty results object decides this.
                if (results.getMobileNumber() != null && results.getMobileNumber().length() > 0) {
                    intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + results.getMobileNumber()));
                    startActivity(intent);
                }
                break;
            case R.id.merchant_detail_information:
                // Passes the description as it stands in results, which may be unset if the
                // response has not arrived yet.
                intent = new Intent(this, Merchant_Detail_Describe_Activity.class);
                intent.putExtra("MerchantDes", results.getMerchantDes());
                startActivity(intent);
                break;
            case R.id.merchant_detail_promotion:
                if (merchantId != 0) {
                    intent = new Intent(this, Merchant_detail_Sales_Promotion_Activity.class);
                    intent.putExtra("merchantId", merchantId);
                    startActivity(intent);
                }
                break;
            case R.id.main_merchant_detail_more_comment:
                intent = new Intent(this, Merchant_Detail_Comment_List_Activity.class);
                intent.putExtra("merchantId", merchantId);
                startActivity(intent);
                break;
            case R.id.main_merchant_detail_write_comment:
                // A null userInfo sends the user to the login screen instead of the comment
                // editor.
                MainApplication appApplication = (MainApplication) getApplicationContext(); // 获取全局变量
                if (appApplication.userInfo != null) {
                    intent = new Intent(this, Merchant_Detail_Comment_Activity.class);
                    intent.putExtra("merchantId", merchantId);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, LoginFragmentActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only onSuccess is handled by this listener. A null response shows a toast and leaves the
     * previous results and views as they were.
     */
    private void bindData(String url) {
        new ServerRequestGet<MerchantDetailInfo>(url, MerchantDetailInfo.class, new ServerRequestGet.BDListener<MerchantDetailInfo>() {
            @Override
            public void onSuccess(MerchantDetailInfo response) {
                if (response != null) {
                    results = response;
                    // The distance is computed only when both coordinates are non-zero. The
                    // arguments go in the order user longitude, user latitude, merchant longitude,
                    // merchant latitude. setValues reads the result as metres.
                    if (results.getLongitude() != 0 && results.getLatitude() != 0) {
                        results.setDistance(Tools
                                .LantitudeLongitudeDist(lon1, lat1,
                                        results.getLongitude(),
                                        results.getLatitude()));
                    } else {
                        // A distance of 0 marks an unknown position; setValues hides the distance
                        // view for it.
                        results.setDistance(0);
                    }
                    // setValues runs first so the adapter exists before the queued refresh message
                    // is handled.
                    setValues(results);
                    mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
                } else {
                    Toast.makeText(Merchant_list_Detail_Activity.this, "数据不存在，请浏览其它信息！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case MESSAGE_REFRESH_LIST:
                // The adapter is only created in setValues when a comment list exists. This check
                // keeps notifyDataSetChanged from running on a null adapter.
                if (results.getCommentInfo() != null) {
                    refreshListData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the list while the data change is applied, shows it again, and then scrolls the outer
     * ScrollView back to the top. The NoScrollListView sits inside that ScrollView and can push
     * the page down when it grows.
     */
    private void refreshListData() {
        commentLists.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        commentLists.setVisibility(View.VISIBLE);
        sv.smoothScrollTo(0, 0);
    }

    /**
     * Fills every view from one response. It runs on each successful fetch, so each step sets a
     * view's state again instead of assuming its defaults.
     */
    private void setValues(MerchantDetailInfo detail) {
        merchantPhoto.setDefaultImageResId(R.drawable.defalut);
        merchantPhoto.setErrorImageResId(R.drawable.defalut);
        merchantPhoto.setImageUrl(detail.getImageURL(), ImageCacheManager.getInstance().getImageLoader());
        merchantCXPhoto.setDefaultImageResId(R.drawable.defalut);
        merchantCXPhoto.setErrorImageResId(R.drawable.defalut);
        // Only the first purchase entry is shown. When the purchase list is null, the promotion
        // block's visibility is left as it is.
        if (detail.getPurchaseInfo() != null) {
            detailPromotion.setVisibility(View.VISIBLE);
            merchantCXPhoto.setImageUrl(detail.getPurchaseInfo().get(0).getImageURL(), ImageCacheManager.getInstance().getImageLoader());
            merchantCXName.setText(detail.getPurchaseInfo().get(0)
                    .getGroupPurName());
            // Expects the date as "yyyy-MM-dd HH:mm..." with at least 16 characters; characters
            // 5–10 and 11–16 give "MM-dd HH:mm". A missing or shorter date shows none.
            if (detail.getPurchaseInfo().get(0).getModifiedDate() != null
                    && detail.getPurchaseInfo().get(0).getModifiedDate().length() >= 16) {
                merchantCXDate.setText(detail.getPurchaseInfo().get(0)
                        .getModifiedDate().substring(5, 10)
                        + " "
                        + detail.getPurchaseInfo().get(0).getModifiedDate()
                        .substring(11, 16));
            } else {
                merchantCXDate.setText("");
            }

        }
        merchantName.setText(detail.getMerchantName());
        // The average score arrives as a string and is parsed as a float for the stars.
        ratingBar.setRating(Float.parseFloat(detail.getAvgScore()));
        // Rounds half-up to one decimal for the label; for example, "4.25" parses to exactly 4.25
        // and is shown as "4.3分".
        BigDecimal bd = new BigDecimal(Float.parseFloat(detail.getAvgScore())).setScale(1, BigDecimal.ROUND_HALF_UP);
        starScore.setText(bd + "分");

        // Exactly 0 hides the view. Above 1000 metres the value is shown in kilometres; otherwise
        // it is cut down to whole metres. For example, 850.7 shows "850米" and 1000.0 shows
        // "1000米".
        if (detail.getDistance() == 0.0) {
            distance.setVisibility(View.GONE);
        } else {
            distance.setVisibility(View.VISIBLE);
            if (detail.getDistance() > 1000) {
                distance.setText(df.format(detail.getDistance() / 1000) + "公里");
            } else {
                distance.setText((int) detail.getDistance() + "米");
            }
        }
        merchantTel.setText(detail.getMobileNumber());
        merchantAddress.setText(detail.getMerchantAddress());

        // A new adapter is created on every load that has comments. The "more comments" link is
        // shown only when a comment list exists.
        if (detail.getCommentInfo() != null) {
            comments = detail.getCommentInfo();
            findViewById(R.id.main_merchant_detail_more_comment).setVisibility(View.VISIBLE);
            adapter = new MyAdapter(this);
            commentLists.setAdapter(adapter);
        } else {
            findViewById(R.id.main_merchant_detail_more_comment).setVisibility(View.GONE);
        }
        // Runs last, after the text fields, because it depends only on the coordinates held in
        // results.
        locationBaiduMap();
    }

    /**
     * Caches the views of one comment row so recycled rows skip repeated findViewById lookups.
     */
    private final class ViewHolder {
        private CircleNetworkImageView commentImgView;
        private TextView commentNameView;
        private TextView commentTimeView;
        private TextView commentContentView;
        private TextView commMerchantReply;
        private NetworkImageView image1, image2, image3, image4, image5, image6, image7, image8, image9;
        private ImageView verifystatus;
    }

    /**
     * Binds comment rows from the outer comments field. getItem returns the position itself, not
     * the comment object.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Shared across calls. It holds the current row's views only for the duration of one
         * getView call.
         */
        ViewHolder holder;
        private Context context;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return comments.size();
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
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // A new row is inflated only when there is no recycled view. Otherwise the cached
            // holder is taken from the view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.newest_comment_list_item, null);
                holder = new ViewHolder();

                holder.commentImgView = (CircleNetworkImageView) convertView
                        .findViewById(R.id.comment_photo);
                holder.commentNameView = (TextView) convertView
                        .findViewById(R.id.comment_name);
                holder.commentContentView = (TextView) convertView
                        .findViewById(R.id.comment_content);
                holder.commentTimeView = (TextView) convertView
                        .findViewById(R.id.comment_time);
                holder.commMerchantReply = (TextView) convertView
                        .findViewById(R.id.merchant_reply);

                holder.image1 = (NetworkImageView) convertView.findViewById(R.id.image1);
                holder.image2 = (NetworkImageView) convertView.findViewById(R.id.image2);
                holder.image3 = (NetworkImageView) convertView.findViewById(R.id.image3);
                holder.image4 = (NetworkImageView) convertView.findViewById(R.id.image4);
                holder.image5 = (NetworkImageView) convertView.findViewById(R.id.image5);
                holder.image6 = (NetworkImageView) convertView.findViewById(R.id.image6);
                holder.image7 = (NetworkImageView) convertView.findViewById(R.id.image7);
                holder.image8 = (NetworkImageView) convertView.findViewById(R.id.image8);
                holder.image9 = (NetworkImageView) convertView.findViewById(R.id.image9);
                holder.verifystatus=(ImageView)convertView.findViewById(R.id.identification_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (comments != null) {
                holder.commentImgView.setDefaultImageResId(R.drawable.defalut);
                holder.commentImgView.setErrorImageResId(R.drawable.defalut);
                // Without an icon URL, the URL is cleared so the default image set above is shown
                // instead of a recycled row's icon.
                if (comments.get(position).getCommUserIcon() != null) {
                    holder.commentImgView.setImageUrl(comments.get(position)
                            .getCommUserIcon(), ImageCacheManager.getInstance().getImageLoader());
                } else {
                    holder.commentImgView.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
                }

                holder.commentNameView.setText(comments.get(position)
                        .getCommUserName());
                holder.commentContentView.setText(comments.get(position)
                        .getCommContent());
                // Assumes each comment date has at least 16 characters in the form "yyyy-MM-dd
                // HH:mm…". The row shows the date part, a space, and hours and minutes.
                holder.commentTimeView.setText(comments.get(position)
                        .getModifiedDate().substring(0, 10)
                        + " "
                        + comments.get(position).getModifiedDate()
                        .substring(11, 16));

                // The merchant's reply line is shown with a prefix only when it is non-empty.
                // Otherwise it is hidden, so a recycled row does not keep an older reply.
                if (!TextUtils.isEmpty(comments.get(position).getMerchantReply())) {
                    holder.commMerchantReply.setVisibility(View.VISIBLE);
                    holder.commMerchantReply.setText("商家回复："+comments.get(position).getMerchantReply());
                } else {
                    holder.commMerchantReply.setVisibility(View.GONE);
                }

                //清除之前Item图片信息
                holder.image1.setVisibility(View.GONE);
                // Every image slot is hidden first, so a recycled row never shows pictures from
                // the comment it displayed before.
                holder.image2.setVisibility(View.GONE);
                holder.image3.setVisibility(View.GONE);
                holder.image4.setVisibility(View.GONE);
                holder.image5.setVisibility(View.GONE);
                holder.image6.setVisibility(View.GONE);
                holder.image7.setVisibility(View.GONE);
                holder.image8.setVisibility(View.GONE);
                holder.image9.setVisibility(View.GONE);
                holder.verifystatus.setVisibility(View.GONE);

                //把图片信息放到图片列表中
                if (comments.get(position).getImage1() != null && comments.get(position).getImage1().length() > 0) {
                    holder.image1.setVisibility(View.VISIBLE);
                    holder.image1.setImageUrl(comments.get(position).getImage1(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image2.setVisibility(View.VISIBLE);
                    holder.image2.setImageUrl(comments.get(position).getImage2(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image3.setVisibility(View.VISIBLE);
                    holder.image3.setImageUrl(comments.get(position).getImage3(), ImageCacheManager.getInstance().getImageLoader());
                }

                if (comments.get(position).getImage4() != null && comments.get(position).getImage4().length() > 0) {
                    holder.image4.setVisibility(View.VISIBLE);
                    holder.image4.setImageUrl(comments.get(position).getImage4(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image5.setVisibility(View.VISIBLE);
                    holder.image5.setImageUrl(comments.get(position).getImage5(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image6.setVisibility(View.VISIBLE);
                    holder.image6.setImageUrl(comments.get(position).getImage6(), ImageCacheManager.getInstance().getImageLoader());
                }

                if (comments.get(position).getImage7() != null && comments.get(position).getImage7().length() > 0) {
                    holder.image7.setVisibility(View.VISIBLE);
                    holder.image7.setImageUrl(comments.get(position).getImage7(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image8.setVisibility(View.VISIBLE);
                    holder.image8.setImageUrl(comments.get(position).getImage8(), ImageCacheManager.getInstance().getImageLoader());
                    holder.image9.setVisibility(View.VISIBLE);
                    holder.image9.setImageUrl(comments.get(position).getImage9(), ImageCacheManager.getInstance().getImageLoader());
                }

                // The verified badge appears only for the exact string "1". Because equals is
                // called on the literal, a null state simply leaves the badge hidden.
                if("1".equals(comments.get(position).getVerifyState())){
                    holder.verifystatus.setVisibility(View.VISIBLE);
                }

            }
            // Returns the row, whether newly inflated or recycled, with all fields rebound for
            // this position.
            return convertView;
        }
    }


}
