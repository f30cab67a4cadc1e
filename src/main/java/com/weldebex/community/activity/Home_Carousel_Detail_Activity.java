/*
 * Shows the text passed in the starting Intent's "detailContent" extra in the detailInfo TextView.
 * The extra is read before initView fills the view, and the Intent must carry it, or reading it
 * throws NullPointerException.
 */
package com.weldebex.community.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.weldebex.community.R;

public class Home_Carousel_Detail_Activity extends baseActivity {
    private String detailContent;
    private TextView content, title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_carousel_detail);
        detailContent = getIntent().getExtras().getString("detailContent");
        initView();
    }

    private void initView() {
        content = (TextView) findViewById(R.id.detailInfo);
        content.setText(detailContent.toString());
    }
}
