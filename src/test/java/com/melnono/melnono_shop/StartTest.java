/*
 * Waits for the home pager to get pages before checking that all six menu tiles are visible, then
 * lets loading finish and draws the whole window to a PNG.
 */
package com.melnono.melnono_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;

/** The start: HomeActivity on its host, its texts printed and the screen saved to target/home.png. */
public class StartTest extends ShopTestCase {

	@Test
	public void homeScreenStarts() throws Exception {
		final HomeActivity home = start(HomeActivity.class);
		final ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		// The pager's adapter is filled after a reply, so it stays null or empty until the looper
		// runs.
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
		// The extra half second lets later posted work, such as images, reach the screen before it
		// is drawn.
		settle(500);
		View screen = home.getWindow().getDecorView();
		List<String> texts = texts(screen);
		System.out.println("Home screen: " + texts);
		for (int tile : new int[] { R.id.rl_elective, R.id.rl_inquiry, R.id.rl_red, R.id.rl_shopping_car,
				R.id.rl_personal, R.id.rl_more }) {
			assertEquals(View.VISIBLE, home.findViewById(tile).getVisibility());
		}
		// The bitmap takes the decor view's size, so a view that was never laid out would give
		// zero size and fail here.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the image lands in the build's target
		// folder.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/home.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertTrue(texts.size() >= 6);
	}
}
