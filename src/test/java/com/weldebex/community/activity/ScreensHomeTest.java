/*
 * Drives the merchant comment screen through one picture upload and two publish attempts, then
 * checks the stored comment on the server. The picture is picked through the grid's first cell,
 * and the upload's server path goes into write.imageUrls. The first publish, without stars, is
 * refused; after stars are set, the second publish stores a comment with that exact path.
 */
package com.weldebex.community.activity;

import static com.weldebex.community.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RatingBar;

import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.server.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Writing a merchant comment with a picture (the other new screens of the home and found tabs run
 * in their jobs' tests).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensHomeTest extends WithServer {

	@Test
	public void merchantCommentWithAPictureIsStored() throws Exception {
		TestSupport.login("zhangsan", "123456");
		Intent open = new Intent().putExtra("merchantId", 2);
		Merchant_Detail_Comment_Activity write = open(Merchant_Detail_Comment_Activity.class, open);

		GridView grid = (GridView) write.findViewById(R.id.share_oldHouse_noScrollGridView);
		ListAdapter cells = grid.getAdapter();
		// Tapping cell 0 starts the album pick that pickPicture answers.
		grid.performItemClick(cells.getView(0, null, grid), 0, 0);
		pickPicture(write);
		// imageUrls gains the server path only after the upload reply, so the wait covers the
		// upload.
		assertTrue(idleUntil(() -> write.imageUrls.size() == 1, 10000));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		String path = write.imageUrls.get(0);
		assertNotNull(server.files.get(path));
		// The grid now shows one more cell than before the upload.
		assertEquals(2, grid.getAdapter().getCount());

		((EditText) write.findViewById(R.id.comment_content)).setText("货品齐全，价格实惠");
		// The count before publishing is also the index where the new comment lands.
		int before = server.state.comments.size();
		// Without stars the server refuses; its message shows and the screen stays open.
		write.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(() -> "请给商户评分".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(write.isFinishing());
		((RatingBar) write.findViewById(R.id.ratingBar)).setRating(4);
		write.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(write::isFinishing, 10000));
		assertEquals(before + 1, server.state.comments.size());
		CommunityServer.Comment c = server.state.comments.get(before);
		assertEquals(2, c.MerchantId);
		assertEquals(1, c.UserId);
		assertEquals(4.0, c.Score, 0.001);
		assertEquals("货品齐全，价格实惠", c.Content);
		assertEquals(1, c.Images.size());
		assertEquals(path, c.Images.get(0));
	}
}
