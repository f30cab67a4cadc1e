/*
 * Builds a merchant comment from a rating, text and pictures. A picture flows from onItemClick on
 * the add cell to the album, then onActivityResult turns the picked URI into a file path,
 * photo_add uploads it, and requestListener appends the result to imageUrls and localPaths and
 * refreshes the grid. Publishing packs everything into one request URL. The two lists must stay
 * index-aligned, because the adapter draws localPaths while the request sends imageUrls.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.http.LoadControler;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.weldebex.community.utility.ServerRequestGetList;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a comment on one merchant (int extra "merchantId"; the opener only starts it for a
 * signed-in user): a star rating, the text and up to nine pictures. Each picture is uploaded as
 * soon as it is picked; imageUrls holds the server paths returned, and localPaths the picked files
 * shown in the grid, in the same order. On success the screen closes and the merchant detail, which
 * reloads on resume, shows the comment.
 */
public class Merchant_Detail_Comment_Activity extends baseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request code for the album pick, matched in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0;
	private int merchantId;
	private EditText content;
	private Button publish;
	private RatingBar ratingBar;
	private String IP;
	MainApplication app;

	private GridView gridview;
	private GridAdapter adapter;
	/**
	 * Pixel size of R.dimen.dp, the unit used for the grid cell width.
	 */
	private float dp;

	String listUrl = null;
	public List<String> imageUrls = new ArrayList<String>();
	public List<String> localPaths = new ArrayList<String>();
	/**
	 * The picked file being uploaded; it joins localPaths once the upload succeeds.
	 */
	private File bmpFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_detail_comment);
		app = (MainApplication) getApplicationContext();
		merchantId = getIntent().getIntExtra("merchantId", 0);
		initView();

		publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (content.getText().toString().trim().length() == 0) {
					Toast.makeText(Merchant_Detail_Comment_Activity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
				} else {
					// The format takes exactly nine image arguments; missing pictures are sent as "".
					String[] images = new String[9];
					// With two pictures, slots 0 and 1 hold their paths and slots 2 to 8 hold
					// empty strings.
					for (int i = 0; i < 9; i++) {
						images[i] = i < imageUrls.size() ? imageUrls.get(i) : "";
					}
					// Read at publish time, so it reflects the Wi-Fi connection at that moment.
					IP = getIp();
					// Order as the format string: merchant id, URL-encoded text, rating, IP, user
					// id, nine image paths, auth code.
					listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_merchant_add_comment),
							merchantId, URLEncoder.encode(content.getText().toString()), ratingBar.getRating(), IP,
							app.userInfo.getId(), images[0], images[1], images[2], images[3], images[4], images[5],
							images[6], images[7], images[8], app.userInfo.getAuthCode());
					bindData(listUrl);
				}
			}
		});
	}

	private void initView() {
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		content = (EditText) findViewById(R.id.comment_content);
		publish = (Button) findViewById(R.id.title_publish);
		dp = getResources().getDimension(R.dimen.dp);
		gridview = (GridView) findViewById(R.id.share_oldHouse_noScrollGridView);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridViewInit();
	}

	/**
	 * Nine fixed columns, each 9.4 times R.dimen.dp wide, as on the comment edit screen.
	 */
	public void gridViewInit() {
		adapter = new GridAdapter(this);
		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		int size = 9;
		// For example, with dp at 3 px the cell is (int) 28.2 = 28 px, and the grid is 9 × 28 =
		// 252 px wide.
		int length = (int) (9.4f * dp);
		params.width = size * length;
		gridview.setLayoutParams(params);
		gridview.setColumnWidth(length);
		// NO_STRETCH keeps cells at the column width, so nine columns exactly fill the fixed grid
		// width.
		gridview.setStretchMode(GridView.NO_STRETCH);
		gridview.setNumColumns(size);
		// A new adapter is made on each call; deleting a picture calls this again to rebind every
		// cell.
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
	}

	private void bindData(String Url) {
		new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {

			@Override
			public void onSuccess(String response) {
				Toast.makeText(Merchant_Detail_Comment_Activity.this, "评论成功！", Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onReturnError(String status, String message) {
				Toast.makeText(Merchant_Detail_Comment_Activity.this, message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onReuqestError(VolleyError error) {
			}
		});
	}

	private String getIp() {
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is never switched on for the user: without a Wi-Fi address (off, or 0 when not
		// connected) the IP is sent empty, not as 0.0.0.0.
		if (!wm.isWifiEnabled()) {
			return "";
		}
		WifiInfo wi = wm.getConnectionInfo();
		int ipAdd = wi.getIpAddress();
		// getIpAddress packs the first octet into the low byte, so the bytes are read from low to
		// high; for example, 0x0100A8C0 gives 192.168.0.1.
		return ipAdd == 0 ? "" : (ipAdd & 0xFF) + "." + ((ipAdd >> 8) & 0xFF) + "." + ((ipAdd >> 16) & 0xFF) + "." + (ipAdd >> 24 & 0xFF);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the trailing add cell opens the album.
		if (position == imageUrls.size()) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, TAKE_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or missing data leaves both lists untouched.
		if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			// The comment edit screen's helper resolves the content URI to a file path; on null,
			// nothing is uploaded.
			String url = My_Edit_Comment_Activity.getRealFilePath(this, uri);
			if (url != null) {
				// requestListener reads bmpFile when the reply arrives, so it must be set before
				// photo_add runs.
				bmpFile = new File(url);
				photo_add();
			}
		}
	}

	/**
	 * Uploads bmpFile as multipart data with the user id and auth code, as the comment edit screen
	 * does; the reply is handled in requestListener.
	 */
	public void photo_add() {
		// This upload path is written in code, unlike the other request URLs, which come from
		// string resources.
		String action = getString(R.string.request_server_api) + "PB_CommentsService.asmx/UploadCommentPic";
		RequestMap params = new RequestMap();
		params.put("imgByte", bmpFile);
		params.put("RegUserId", "" + app.userInfo.getId());
		params.put("AuthCode", app.userInfo.getAuthCode());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("enctype", "multipart/form-data");
		mLoadControler = RequestManager.getInstance().post(action, params, headers, requestListener, 2);
	}

	private LoadControler mLoadControler = null;
	private RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

		@Override
		public void onSuccess(String response, String url, int requestId) {
			try {
				JSONObject jobj = new JSONObject(response);
				// Status 0 means success; any other status shows the server's message and adds
				// nothing.
				if (jobj.getInt("status") == 0) {
					// "data" is the stored path, sent with the comment.
					imageUrls.add(jobj.getString("data"));
					// Added right after imageUrls, so both lists hold this picture at the same
					// index.
					localPaths.add(bmpFile.getAbsolutePath());
					adapter.notifyDataSetChanged();
					Toast.makeText(Merchant_Detail_Comment_Activity.this, "上传成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Merchant_Detail_Comment_Activity.this, "服务器提示:" + jobj.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRequest() {
		}

		@Override
		public void onError(String msg, String url, int requestId) {
			Toast.makeText(Merchant_Detail_Comment_Activity.this, "上传失败:" + msg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * One cell per picture plus the trailing add cell, which is hidden once nine pictures are in.
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater listContainer;

		public GridAdapter(Context context) {
			listContainer = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One more than the pictures; for example, three pictures give four cells, with
			// positions 0 to 2 as pictures and 3 as the add cell.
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// The holder stored in the tag saves the view lookups when a cell view is reused.
				convertView = listContainer.inflate(R.layout.item_published_grida, null);
				holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
				holder.bt = (Button) convertView.findViewById(R.id.item_grida_bt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == imageUrls.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused));
				holder.bt.setVisibility(View.GONE);
				// Position 9 means nine pictures are already in, so the add cell's image is
				// hidden.
				holder.image.setVisibility(position == 9 ? View.GONE : View.VISIBLE);
			} else {
				// A reused view may come from the hidden add cell, so visibility is set back
				// explicitly.
				holder.image.setVisibility(View.VISIBLE);
				// The full file is decoded on every bind, with no scaling or cache.
				holder.image.setImageBitmap(BitmapFactory.decodeFile(localPaths.get(position)));
				holder.bt.setVisibility(View.VISIBLE);
				// The delete button removes by index, so the position is pinned at bind time.
				holder.bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						imageUrls.remove(position);
						localPaths.remove(position);
						// Rebinding every cell gives the shifted pictures their new positions; for
						// example, deleting index 0 of three moves the others to 0 and 1.
						gridViewInit();
					}
				});
			}
			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
			public Button bt;
		}
	}
}
