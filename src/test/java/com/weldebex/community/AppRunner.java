/*
 * Launches the splash activity, then repeatedly idles the main looper and builds whichever
 * activity the front one started, so each screen runs its full lifecycle. The server is stopped
 * even if a step throws.
 */
package com.weldebex.community;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldebex.community.activity.SplashActivity;
import com.weldebex.community.server.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host here, Robolectric: the server stand-in, then the launcher, following
 * the screens it opens; prints the front screen's texts and writes its screenshot to
 * target/screen.png. Run with the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		CommunityServer server = CommunityServer.start();
		try {
			Activity front = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// At most five screen changes are followed, so activities that keep starting each
			// other still end.
			for (int i = 0; i < 5; i++) {
				Intent next = null;
				// Waits up to 100 rounds of 20 ms, about two seconds per screen, so replies from
				// other threads can reach the main looper.
				for (int t = 0; t < 100 && next == null; t++) {
					shadowOf(Looper.getMainLooper()).idle();
					next = shadowOf(front).getNextStartedActivity();
					Thread.sleep(20);
				}
				if (next == null) {
					// If no new activity starts within the wait, the current one is the final
					// screen.
					break;
				}
				// The intent names the class only by string, so the class is loaded by name and
				// built with that same intent.
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				front = Robolectric.buildActivity(cls, next).setup().get();
			}
			// A further second of idling lets the final screen's requests and handlers finish
			// before it is read.
			for (int t = 0; t < 50; t++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			System.out.println("Screen: " + front.getClass().getSimpleName());
			print(front.getWindow().getDecorView());
			View root = front.getWindow().getDecorView();
			// A fixed 480 by 800 layout gives a stable size to draw, independent of the host
			// display.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/screen.png");
		} finally {
			server.stop();
		}
	}

	private static void print(View v) {
		// Hidden views and their whole subtrees are skipped, so only visible text is printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
