package com.weldebex.community.activity;

import com.weldebex.community.R;

/**
 * Manages the comments of the owner's merchant: the same tabs all / good / middling / bad with their
 * counts as Merchant_Detail_Comment_List_Activity, on its own layout. The launching intent carries an
 * int "merchantId". A tab opens My_Merchant_Comment_List_Activity, where the owner replies, with the
 * merchant and its "commenttype".
 */
public class My_Merchant_Comment_Activity extends Merchant_Detail_Comment_List_Activity {

	@Override
	protected int getLayoutId() {
		return R.layout.my_merchant_comment;
	}

	@Override
	protected Class<?> getListActivity() {
		return My_Merchant_Comment_List_Activity.class;
	}
}
