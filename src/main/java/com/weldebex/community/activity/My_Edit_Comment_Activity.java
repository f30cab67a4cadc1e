/*
 * Lets the user edit one of their comments: its text, its star rating and up to nine pictures,
 * then saves everything with a single request through ServerRequestGetList. The starting values
 * come from intent extras, and the non-empty image extras fill imageUrls in order. The grid shows
 * one cell per entry in imageUrls plus a trailing add cell. Tapping the add cell opens the
 * gallery; the picked file goes into bmpFiles, photo_add uploads it, and requestListener appends
 * the returned server path to imageUrls. A picture's delete button removes its entry and rebuilds
 * the grid.
 */
package com.weldebex.community.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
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
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.http.LoadControler;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.utility.ServerRequestGetList;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class My_Edit_Comment_Activity extends baseActivity implements AdapterView.OnItemClickListener {


    /**
     * Request code 0 is used both by the gallery pick in onItemClick and by the camera intent in
     * photo(), so onActivityResult handles both results in the same branch.
     */
    private static final int TAKE_PICTURE = 0;
    /**
     * Id of the comment being edited, read from the extras; it is the first argument of the edit
     * URL.
     */
    private int CommentId;
    private Uri photoUri;
    private EditText content;
    private String IP;
    private Button publish;
    private RatingBar ratingBar;

    /**
     * Rating as text from the extras; onCreate parses it with Float.parseFloat, so it must hold a
     * number such as "4.5".
     */
    private String Score;

    private String Content;
    MainApplication app;
    private HorizontalScrollView selectimg_horizontalScrollView;

    private GridView gridview;
    private GridAdapter adapter;

    String listUrl = null;
    /**
     * Server-relative picture paths, kept in the order they are sent as image arguments; the size
     * of this list is also the grid position of the add cell.
     */
    public List<String> imageUrls = new ArrayList<String>();
    /**
     * Holds at most the one picked file: it is cleared before each pick, and photo_add uploads
     * only index 0.
     */
    public List<File> bmpFiles = new ArrayList<File>();

    // 相机图片保存路径
    private String path = "";
    /**
     * Value of R.dimen.dp in pixels; each grid column is 9.4 of these wide.
     */
    private float dp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.edit_comment);
        app = (MainApplication) getApplicationContext();
        initView();
        getBundleData();
        // Float.parseFloat throws if Score is null or not numeric, so the caller must always pass
        // a "Score" extra such as "3" or "4.5".
        ratingBar.setRating(Float.parseFloat(Score));
        content.setText(Content);
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (content.length() == 0) {
                    Toast.makeText(My_Edit_Comment_Activity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
                } else {
                    // The edit URL format takes exactly nine image arguments, so a copy of the list
                    // is padded with "" up to index 8; imageUrls keeps only the pictures, for the
                    // grid and a later save if this one fails.
                    List<String> images = new ArrayList<String>(imageUrls);
                    for (int i = images.size(); i < 9; i++) {
                        images.add("");
                    }
                    // Empty when Wi-Fi is off or has no address; the empty string is then sent as
                    // the IP argument.
                    IP = getIp();
                    // The template receives, in order: CommentId, the URL-encoded text, the rating
                    // as a float, the IP, the user id, nine image slots and the auth code. Only
                    // the text is encoded.
                    listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_edit_comment), CommentId, URLEncoder.encode(content.getText().toString()), ratingBar.getRating(), IP, app.userInfo.getId(), images.get(0), images.get(1), images.get(2), images.get(3), images.get(4), images.get(5), images.get(6), images.get(7), images.get(8), app.userInfo.getAuthCode());
                    bindData(listUrl);
                }
            }
        });

    }

    /**
     * Each of Image1 to Image9 is added only if it is non-null and non-empty, so gaps close up.
     * For example, Image1 "a", Image2 "" and Image3 "c" give [a, c], and saving then sends c in
     * the second slot.
     */
    private void getBundleData() {
        Bundle bundle = getIntent().getExtras();
        CommentId = bundle.getInt("CommentId");
        Score = bundle.getString("Score");
        Content = bundle.getString("Content");
        if (bundle.getString("Image1") != null && bundle.getString("Image1").length() > 0) {
            imageUrls.add(bundle.getString("Image1"));
            Log.e("imageimageimage",bundle.getString("Image1"));
        }
        if (bundle.getString("Image2") != null && bundle.getString("Image2").length() > 0) {
            imageUrls.add(bundle.getString("Image2"));
        }
        if (bundle.getString("Image3") != null && bundle.getString("Image3").length() > 0) {
            imageUrls.add(bundle.getString("Image3"));
        }
        if (bundle.getString("Image4") != null && bundle.getString("Image4").length() > 0) {
            imageUrls.add(bundle.getString("Image4"));
        }
        if (bundle.getString("Image5") != null && bundle.getString("Image5").length() > 0) {
            imageUrls.add(bundle.getString("Image5"));
        }
        if (bundle.getString("Image6") != null && bundle.getString("Image6").length() > 0) {
            imageUrls.add(bundle.getString("Image6"));
        }
        if (bundle.getString("Image7") != null && bundle.getString("Image7").length() > 0) {
            imageUrls.add(bundle.getString("Image7"));
        }
        if (bundle.getString("Image8") != null && bundle.getString("Image8").length() > 0) {
            imageUrls.add(bundle.getString("Image8"));
        }
        if (bundle.getString("Image9") != null && bundle.getString("Image9").length() > 0) {
            imageUrls.add(bundle.getString("Image9"));
        }
    }


    /**
     * The ServerRequestGetList instance is not stored; the outcome reaches this screen only
     * through the three listener callbacks.
     */
    private void bindData(String Url) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String response) {
                Toast.makeText(My_Edit_Comment_Activity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                // The screen closes only on success. Both error callbacks leave it open and say
                // why the edit was not saved.
                My_Edit_Comment_Activity.this.finish();
            }

            @Override
            public void onReturnError(String status, String message) {
                // A server-side refusal shows the server's own message text.
                Toast.makeText(My_Edit_Comment_Activity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(My_Edit_Comment_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Returns the dotted IPv4 address of the Wi-Fi interface. A mobile-data address is never
     * reported.
     */
    private String getIp() {
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        //判断wifi是否开启
        if (!wm.isWifiEnabled()) {
            //wifi没有开启: 不替用户打开wifi, 没有wifi地址, IP留空
            return "";
        }
        WifiInfo wi = wm.getConnectionInfo();
        int ipAdd = wi.getIpAddress();
        // 0 means Wi-Fi has no address (not connected): sent empty, not as 0.0.0.0.
        return ipAdd == 0 ? "" : intToIp(ipAdd);

    }

    private String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Attaches the adapter before getBundleData fills imageUrls; the grid reads the list only when
     * it lays out its cells, so the extras' pictures still appear.
     */
    private void initView() {
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        content = (EditText) findViewById(R.id.comment_content);
        publish = (Button) findViewById(R.id.title_publish);
        dp = getResources().getDimension(R.dimen.dp);
        selectimg_horizontalScrollView = (HorizontalScrollView) findViewById(R.id.share_oldHouse_horizontalScrollView);
        gridview = (GridView) findViewById(R.id.share_oldHouse_noScrollGridView);
        gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridViewInit();
    }

    /**
     * Sizes the grid for nine fixed-width columns. For example, with dp = 3 px the column is (int)
     * 28.2 = 28 px and the grid is 9 × 28 = 252 px wide; NO_STRETCH keeps that width inside the
     * horizontal scroll view. The method also runs after each delete and then builds a new
     * adapter.
     */
    public void gridViewInit() {
        adapter = new GridAdapter(this);
        adapter.setSelectedPosition(0);
        ViewGroup.LayoutParams params = gridview.getLayoutParams();
        int size = 9;
        int length = (int) (9.4f * dp);
        int width = size * length;
        params.width = width;
        gridview.setColumnWidth((int) (9.4f * dp));
        gridview.setStretchMode(GridView.NO_STRETCH);
        gridview.setNumColumns(size);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(this);
    }

    /**
     * Runs after a successful upload, so the new picture cell appears and the add cell moves one
     * position to the right.
     */
    private void refreshGridview() {
        gridview.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        gridview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the trailing add cell reacts to a tap; picture cells are removed through their own
        // button.
        if (position == imageUrls.size()) {
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, TAKE_PICTURE);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        switch (requestCode) { // 判断是哪一个requestCode发的请求就是相机回调则响应

            case TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    if (data!= null) {
                        Uri uri = data.getData();
                        // Clearing first means photo_add always uploads the file that was just
                        // picked.
                        bmpFiles.clear();
                        String url = getRealFilePath(this, uri);
                        // No file path (a provider without a data column, another scheme): nothing to
                        // upload.
                        if (url == null) {
                            break;
                        }
                        bmpFiles.add(new File(url));
                        photo_add();
                    }
                }

                break;


            default:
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
            Cursor cursor = context.getContentResolver().query( uri, new String[] { ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Starts the camera so that it writes into tempImage under external storage, and stores the
     * target in path and photoUri. If storage is not mounted, no file is chosen and nothing is
     * launched.
     */
    public void photo() {
        try {
            // 跳转到系统照相机
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 判断存储卡是否可用，存储照片文件
            File file = null;
            String sdStatus = Environment.getExternalStorageState();
            String pathDir = Environment.getExternalStorageDirectory().getPath() + "/tempImage/";
            if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                File fileDir = new File(pathDir);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();// 创建照片的存储目录
                }

                // The millisecond timestamp gives each shot its own file name.
                file = new File(pathDir + System.currentTimeMillis() + ".JPEG");
            }

            if (file != null) {
                path = file.getPath();
                photoUri = Uri.fromFile(file);
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(openCameraIntent, TAKE_PICTURE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends a multipart POST carrying the file as imgByte, plus RegUserId and AuthCode, with
     * request id 2. bmpFiles must be non-empty, which onActivityResult ensures by adding before it
     * calls this method.
     */
    public void photo_add() {
        String action = getString(R.string.request_server_api) + "PB_CommentsService.asmx/UploadCommentPic";
        RequestMap params = new RequestMap();
        params.put("imgByte", bmpFiles.get(0));
        params.put("RegUserId", "" + app.userInfo.getId());
        params.put("AuthCode", app.userInfo.getAuthCode());
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("enctype", "multipart/form-data");


        mLoadControler = RequestManager.getInstance().post(action, params, headers, requestListener, 2);

    }

    /**
     * Handle to the most recent upload returned by RequestManager; each new upload replaces it.
     */
    private LoadControler mLoadControler = null;
    // 获取数据请求回调
    private RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

        // Expects JSON with an int status. 0 means the picture was stored, and "data" holds its
        // path, which is appended. Any other status shows "message". A body that is not JSON is
        // only printed, and the user sees nothing.
        @Override
        public void onSuccess(String response, String url, int requestId) {
            try {
                JSONObject jobj = new JSONObject(response);
                int status = jobj.getInt("status");
                if (status == 0) {
                    imageUrls.add(jobj.getString("data"));
                    refreshGridview();
                    Toast.makeText(My_Edit_Comment_Activity.this, "上传成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(My_Edit_Comment_Activity.this, "服务器提示:" + jobj.getString("message"), Toast.LENGTH_SHORT).show();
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
        public void onError(String msg, String url, int requestId) {
            System.out.println("1899900:" + msg);
            // A failed upload leaves imageUrls and the grid unchanged.
            Toast.makeText(My_Edit_Comment_Activity.this, "上传失败:" + msg, Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * Shows imageUrls.size() + 1 cells, the last one being the add cell. getItem and getItemId
     * return placeholders, and selectedPosition and shape are not read by getView.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater listContainer;
        private int selectedPosition = -1;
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
            return imageUrls.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }


        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            // Reuses the inflated view and its ViewHolder when the grid recycles a cell.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = listContainer.inflate(R.layout.item_published_grida_network, null);
                holder.image = (NetworkImageView) convertView.findViewById(R.id.item_grida_image);
                holder.bt = (Button) convertView.findViewById(R.id.item_grida_bt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position == imageUrls.size()) {
                holder.image.setDefaultImageResId(R.drawable.icon_addpic_unfocused);
                holder.image.setErrorImageResId(R.drawable.icon_addpic_unfocused);
                // Clearing the network URL stops a recycled picture cell from loading its old
                // picture over the add icon.
                holder.image.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
                holder.image.setImageBitmap(BitmapFactory.decodeResource(My_Edit_Comment_Activity.this.getResources(), R.drawable.icon_addpic_unfocused));
                holder.bt.setVisibility(View.GONE);
                // Position 9 is reached only when nine pictures are present. The add icon is then
                // hidden, which caps the pictures at the nine slots the edit URL carries.
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                holder.bt.setVisibility(View.VISIBLE);
                // The full picture address is request_server_site followed by the stored relative
                // path.
                holder.image.setImageUrl(getString(R.string.request_server_site) + imageUrls.get(position), ImageCacheManager.getInstance().getImageLoader());
                // The delete button removes by the index bound here.
                // gridViewInit then rebuilds the grid, and the remaining images shift down.
                holder.bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
