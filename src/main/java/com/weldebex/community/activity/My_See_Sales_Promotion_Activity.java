/*
 * Shows one sales promotion in read-only form from intent extras: salesTitle and salesContent fill
 * the two text fields, and salesPhoto, when non-empty, loads into a network image view.
 */
package com.weldebex.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;

public class My_See_Sales_Promotion_Activity extends baseActivity{
    private EditText title;
    private EditText content;
    private NetworkImageView niv_logo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_see_sales_promotion);
        initView();
        Intent intent = getIntent();
        // A null or empty salesPhoto hides the image view, so the layout closes up around it.
        if(intent.getStringExtra("salesPhoto") != null && intent.getStringExtra("salesPhoto").length() > 0 ){
            niv_logo.setImageUrl(intent.getStringExtra("salesPhoto"), ImageCacheManager.getInstance().getImageLoader());
            niv_logo.setVisibility(View.VISIBLE);
        }else{
            niv_logo.setImageUrl(getString(R.string.request_server_api), ImageCacheManager.getInstance().getImageLoader());
            niv_logo.setVisibility(View.GONE);
        }
        // Missing extras give null, which TextView shows as empty text.
        title.setText(intent.getStringExtra("salesTitle"));
        content.setText(intent.getStringExtra("salesContent"));
    }
    private void initView(){
        title = (EditText)findViewById(R.id.salesTitle);
        content = (EditText)findViewById(R.id.sales_content);
        niv_logo = (NetworkImageView)findViewById(R.id.sales_image);
    }
}
