/*
 * Lets the user edit an existing reply's text and its up to nine images, then saves it with one
 * server call. The launching intent supplies the reply id, its text and its image paths. These go
 * into the shared imageUrls list, and the GridAdapter draws from that list directly. Picking a
 * photo uploads it at once, and the server path it returns is appended to imageUrls. Publishing
 * sends the current text, the device Wi-Fi IP and the nine image slots, and the screen closes only
 * if the save succeeds.
 */
package com.weldebex.community.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.http.LoadControler;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.utility.Bimp;
import com.weldebex.community.utility.ServerRequestGetList;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class My_Reply_Edit_Activity extends baseActivity implements AdapterView.OnItemClickListener {
    private HorizontalScrollView selectimg_horizontalScrollView;
    private GridView gridview;
    private EditText content;
    private float dp;
    private Button publish;
    private GridAdapter adapter;
    /**
     * Taken from the intent extras; getInt gives 0 when the key is absent.
     */
    private int ReplyId;
    private String ReplyContent;
    MainApplication app;
    /**
     * Request code shared by startActivityForResult in onItemClick and the switch in
     * onActivityResult.
     */
    private static final int TAKE_PICTURE = 0;
    private Uri photoUri;
    private String Port;
    private String IP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_reply_edit);
        app = (MainApplication)getApplicationContext();
        // initView must run first so that content and the adapter exist. Images that getBundleData
        // adds afterwards still appear, because the adapter reads imageUrls when it lays out.
        initView();
        getBundleData();
        content.setText(ReplyContent);
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(content.length() == 0){
                    Toast.makeText(My_Reply_Edit_Activity.this , "请输入回复内容" , Toast.LENGTH_SHORT).show();
                }else {
                    // 请求要九个图片参数: 在副本上补 "", imageUrls 只留图片, 保存失败后还能接着编辑
                    List<String> images = new ArrayList<String>(imageUrls);
                    for(int i = images.size(); i < 9; i++){
                        images.add("");
                    }
                    // The IP is read at each tap, so it reflects the Wi-Fi state at publish time
                    // and not at screen open.
                    IP = getIp();
                    // Format arguments in order: reply id, URL-encoded text, IP, an empty string,
                    // user id, image slots 0 to 8, auth code. A reply with images a and b sends a,
                    // b and then seven empty strings.
                    listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_edit_reply) , ReplyId , URLEncoder.encode(content.getText().toString()) , IP , "" , app.userInfo.getId() , images.get(0), images.get(1), images.get(2), images.get(3), images.get(4), images.get(5), images.get(6), images.get(7), images.get(8) ,app.userInfo.getAuthCode());
                    bindData(listUrl);
                }
            }
        });
    }
    /**
     * Requires extras: getExtras() is dereferenced without a check. Image1 to Image9 are appended
     * in order and null or empty keys are skipped, so gaps close up. With only Image1=x and
     * Image3=y, imageUrls becomes [x, y] and y is resent in slot 2, not slot 3.
     */
    private void getBundleData(){
        Bundle bundle = My_Reply_Edit_Activity.this.getIntent().getExtras();
        ReplyId = bundle.getInt("ReplyId");
        ReplyContent = bundle.getString("ReplyContent");
        if(bundle.getString("Image1") != null && bundle.getString("Image1").length() > 0){
            imageUrls.add(bundle.getString("Image1"));
            Log.e("imageimageimage" , bundle.getString("Image1"));
        }
        if(bundle.getString("Image2") != null && bundle.getString("Image2").length() > 0){
            imageUrls.add(bundle.getString("Image2"));
        }
        if(bundle.getString("Image3") != null && bundle.getString("Image3").length() > 0){
            imageUrls.add(bundle.getString("Image3"));
        }
        if(bundle.getString("Image4") != null && bundle.getString("Image4").length() > 0){
            imageUrls.add(bundle.getString("Image4"));
        }
        if(bundle.getString("Image5") != null && bundle.getString("Image5").length() > 0){
            imageUrls.add(bundle.getString("Image5"));
        }
        if(bundle.getString("Image6") != null && bundle.getString("Image6").length() > 0){
            imageUrls.add(bundle.getString("Image6"));
        }
        if(bundle.getString("Image7") != null && bundle.getString("Image7").length() > 0){
            imageUrls.add(bundle.getString("Image7"));
        }
        if(bundle.getString("Image8") != null && bundle.getString("Image8").length() > 0){
            imageUrls.add(bundle.getString("Image8"));
        }
        if(bundle.getString("Image9") != null && bundle.getString("Image9").length() > 0){
            imageUrls.add(bundle.getString("Image9"));
        }
    }
    /** * 获取 请求地址 */
    String listUrl = null ;
    /**
     * On success the activity finishes. On a server or network error it shows a toast and stays
     * open, so the edited text and imageUrls are kept for another try.
     */
    private void bindData(String Url) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String responseString) {
                Toast.makeText(My_Reply_Edit_Activity.this , "保存成功！" , Toast.LENGTH_SHORT).show();
                My_Reply_Edit_Activity.this.finish();
            }
            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(My_Reply_Edit_Activity.this , message , Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(My_Reply_Edit_Activity.this , "网络异常，请稍后重试" , Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getIp(){
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        //检查wifi是否开启: 没有开启时不替用户打开, 没有wifi地址, IP留空
        if (!wm.isWifiEnabled()) {
            return "";
        }
        WifiInfo wi = wm.getConnectionInfo();
        //获取32位整型IP地址
        int ipAdd = wi.getIpAddress();
        //把整型地址转换成“*.*.*.*”地址; 0 是wifi没有地址(未连上), 留空而不是 0.0.0.0
        return ipAdd == 0 ? "" : intToIp(ipAdd);
    }
    /**
     * Android stores the address low byte first, so the lowest byte prints first. For example,
     * 0x0101A8C0 prints as 192.168.1.1. Masking with 0xFF after each shift keeps every part in
     * 0..255, even for negative ints.
     */
    private String intToIp(int i) {

        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }

    private void initView() {
        publish = (Button)findViewById(R.id.title_publish);
        content = (EditText)findViewById(R.id.reply_content);
        // getDimension returns pixels, so every grid size below scales with screen density.
        dp = getResources().getDimension(R.dimen.dp);

        selectimg_horizontalScrollView = (HorizontalScrollView)findViewById(R.id.share_oldHouse_horizontalScrollView);
        gridview = (GridView)findViewById(R.id.share_oldHouse_noScrollGridView);
        gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

        gridViewInit();
    }
    /**
     * Also called by the delete button, and it replaces the adapter each time. Nine fixed columns,
     * each 9.4 dp wide. With dp = 3 px, a column is (int) 28.2 = 28 px and the grid is 9 × 28 =
     * 252 px wide inside the horizontal scroll view.
     */
    public void gridViewInit(){
        adapter = new GridAdapter(this);
        adapter.setSelectedPosition(0);
        ViewGroup.LayoutParams params = gridview.getLayoutParams();
        int size =9;
        int length = (int) (9.4f * dp);
        int gridviewWidth = size * length;
        params.width = gridviewWidth;
        gridview.setColumnWidth(length);
        gridview.setStretchMode(GridView.NO_STRETCH);
        gridview.setNumColumns(size);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(this);
    }
    /**
     * Redraws the grid from imageUrls after an upload has appended to it.
     */
    private void refreshGridview(){
        gridview.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        gridview.setVisibility(View.VISIBLE);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the trailing add tile opens the gallery, since its position equals the image count.
        // Taps on existing images do nothing.
        if(position == imageUrls.size()){
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, TAKE_PICTURE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    Log.e("189993", uri.toString());
                    // bmpFiles is cleared first so that index 0, which photo_add uploads, is the
                    // file just picked.
                    bmpFiles.clear();
                    String url = getRealFilePath(this, uri);
                    // 取不到文件路径(内容提供者没有 data 列, 或别的 scheme)时没有可上传的文件
                    if (url == null) {
                        break;
                    }
                    Log.e("189994" , url);
                    Bitmap bitmap = Bimp.getLoacalBitmap(url);
                    Bimp.createFramedPhoto(480, 480, bitmap, (int) (dp * 1.6f));
                    bmpFiles.add(new File(url));
                    photo_add();
                    Log.e("Sec_Main_BuyHouse_Activity", "file:" + url);
                }
                break;
        }
    }
    public static String getRealFilePath( final Context context, final Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }
    //我的图片
    public List<String> imageUrls = new ArrayList<String>();
    /**
     * Holds at most the one picked file between onActivityResult and photo_add.
     */
    public List<File> bmpFiles = new ArrayList<File>();
    private LoadControler mLoadControler = null;
    /**
     * 上传选中的图片
     */
    public void photo_add() {
        String imgUrl = getString(R.string.request_server_api) + "PB_CommentsService.asmx/UploadCommentPic";
        RequestMap params = new RequestMap();
        Log.e("imageimageimageimageimageimage" , bmpFiles.get(0).toString());
        params.put("imgByte", bmpFiles.get(0));
        params.put("RegUserId" , app.userInfo.getId() +"");
        params.put("AuthCode", app.userInfo.getAuthCode());

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("enctype", "multipart/form-data");

        mLoadControler = RequestManager.getInstance().post(imgUrl, params,
                headers, requestListener, 2);
    }
    private RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
        @Override
        public void onSuccess(String response, String requestUrl, int actionId) {
            System.out.println("18999:" + response);
            System.out.println("189991:" + requestUrl);
            System.out.println("189992:" + actionId);

            try {
                JSONObject jobj = new JSONObject(response);
                int status = jobj.getInt("status");
                if (status == 0) {
                    imageUrls.add(jobj.getString("data"));
                    Log.e("dddddddddd" , jobj.getString("data"));
                    refreshGridview();
                    Toast.makeText(My_Reply_Edit_Activity.this , "上传成功" , Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(My_Reply_Edit_Activity.this , "服务器提示:" + jobj.getString("message") , Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onRequest() {
            System.out.println("request send...");
        }

        @Override
        public void onError(String error, String requestUrl, int actionId) {
            System.out.println("1899900:" + error);
            Toast.makeText(My_Reply_Edit_Activity.this , "上传失败:" + error , Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Renders one cell per image plus a trailing add tile. Deleting a cell removes that entry from
     * imageUrls and rebuilds the grid.
     */
    public class GridAdapter extends BaseAdapter {

        private LayoutInflater listContainer;
        private int selectedPosition = -1;// 选中的位置
        private boolean shape;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public GridAdapter(Context context) {
            listContainer = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The +1 is the add tile, which always sits after the last image.
            return imageUrls.size() + 1;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * GridView Item设置
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Cells are recycled through the ViewHolder tag, so every branch below must reset the
            // button and image state it sets.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = listContainer.inflate(R.layout.item_published_grida_network, null);
                holder.image = (NetworkImageView) convertView.findViewById(R.id.item_grida_image);
                holder.bt = (Button)convertView.findViewById(R.id.item_grida_bt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position ==imageUrls.size()) {
                holder.image.setDefaultImageResId(R.drawable.icon_addpic_unfocused);
                holder.image.setErrorImageResId(R.drawable.icon_addpic_unfocused);
                // A null URL clears any network load left from a recycled image cell before the
                // placeholder bitmap is set.
                holder.image.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
                holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_addpic_unfocused));
                holder.bt.setVisibility(View.GONE);
                // Position 9 is the add tile when nine images are already present. It is hidden
                // because the request has only nine slots.
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                holder.bt.setVisibility(View.VISIBLE);
                holder.image.setImageUrl(getString(R.string.request_server_site) + imageUrls.get(position), ImageCacheManager.getInstance().getImageLoader());
                holder.bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured when the cell is bound. Rebuilding the adapter
                        // right after removal rebinds every cell to its new index.
                        imageUrls.remove(position);
                        gridViewInit();
                    }
                });
            }
            return convertView;
        }

        public class ViewHolder {
            public NetworkImageView image;
            public Button bt;
        }
    }
}
