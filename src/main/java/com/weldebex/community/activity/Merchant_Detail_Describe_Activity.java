/*
 * Shows a merchant's description, taken from the "MerchantDes" extra, or a fixed notice when that
 * extra is null.
 */
package com.weldebex.community.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.weldebex.community.R;

/* ************************
* Name : Merchant_Detail_Describe_Activity.java
* Description : 当前商户信息
* 
**************************/
public class Merchant_Detail_Describe_Activity extends  baseActivity{

	private TextView describe;
	
	private String MerchantDes;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_detail_describe);
        
        MerchantDes = getIntent().getExtras().getString("MerchantDes");
        describe = (TextView) findViewById(R.id.detail_describe);  
        
        // Only null switches to the notice; any other string, even an empty one, is shown as it
        // is.
        if (MerchantDes == null) {
			describe.setText("商家暂无详细信息描述");
		} else {
			describe.setText(MerchantDes);
		}
      
	}
	
}
