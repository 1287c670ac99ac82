/*
 * Tests the home screen: each tile opens its screen, the ad banner opens a per-area course list
 * whose rows open course details, and the cart badge follows the server's cart count while logged
 * in. The badge test keeps an ActivityController so that it can pause and resume the same screen
 * after changing the cart on the server, since the count is checked again on each resume.
 */
package com.melnono.melnono_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The home tiles, the ad banner and its course list, the cart badge. */
public class HomeTest extends ShopTestCase {

	@Test
	public void tileOpensItsScreen() {
		HomeActivity home = start(HomeActivity.class);
		// tiles and screens are parallel arrays: tile i must open screens[i].
		int[] tiles = { R.id.rl_elective, R.id.rl_inquiry, R.id.rl_red, R.id.rl_shopping_car, R.id.rl_personal,
				R.id.rl_more };
		Class<?>[] screens = { SelectActivity.class, SchoolsActivity.class, RedActivity.class,
				ShoppingCatActivity.class, PersonalActivity.class, MoreActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			home.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
		}
	}

	@Test
	public void adTapOpensItsCourses() throws Exception {
		HomeActivity home = start(HomeActivity.class);
		final ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		// The adapter is set only after the ads have loaded.
		waitUntil(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		// One child per ad page.
		assertEquals(3, ((ViewGroup) home.findViewById(R.id.viewGroup)).getChildCount());
		Map<String, Intent> taps = new HashMap<String, Intent>();
		// A ViewPager keeps neighbouring pages as children, so the same ad can be tapped from
		// several pages. Keying by the "area" extra merges those repeats.
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			// settle(0) runs the pending main-thread work, so the pager lays out the new page
			// before its children are read.
			settle(0);
			for (int i = 0; i < pager.getChildCount(); i++) {
				pager.getChildAt(i).performClick();
				Intent intent = next(home);
				taps.put(intent.getStringExtra("area"), intent);
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("国考专区", "省考专区", "面试专区")), taps.keySet());
		Intent ad = taps.get("国考专区");
		assertEquals(AdListActivity.class.getName(), ad.getComponent().getClassName());

		AdListActivity list = start(AdListActivity.class, ad);
		final ListView lv = (ListView) list.findViewById(R.id.lv_course);
		waitUntil(() -> rows(lv) > 0);
		List<String> aids = new ArrayList<String>();
		for (int i = 0; i < rows(lv); i++) {
			clickRow(lv, i);
			Intent course = next(list);
			assertEquals(CourseDetailsActivity.class.getName(), course.getComponent().getClassName());
			aids.add(course.getStringExtra("aid"));
		}
		// Rows keep the server's order and each one passes its own aid.
		assertEquals(Arrays.asList("1001", "1002", "1003", "1019"), aids);
		list.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, SelectTest.VOLUME_UP);
		assertFalse(list.isFinishing());
		list.onKeyDown(KeyEvent.KEYCODE_BACK, SelectTest.BACK);
		assertTrue(list.isFinishing());

		// An area with no courses gives an empty list and a toast once loading ends.
		Intent none = new Intent(list, AdListActivity.class).putExtra("area", "无此专区");
		AdListActivity empty = start(AdListActivity.class, none);
		final View progress = empty.findViewById(R.id.rl_progressBar);
		waitUntil(() -> progress.getVisibility() != View.VISIBLE);
		assertEquals("暂无相关信息", toast());
		assertEquals(0, rows((ListView) empty.findViewById(R.id.lv_course)));
	}

	@Test
	public void badgeShowsCartCountWhileLoggedIn() throws Exception {
		String user = loggedIn();
		post(API + "shoppingcart.php", "act=add&username=" + user + "&aid=1001");
		// setup takes the screen through create and resume; keeping the controller allows the
		// pause and resume cycles below.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		final TextView count = (TextView) controller.get().findViewById(R.id.tv_count);
		waitUntil(() -> count.getVisibility() == View.VISIBLE);
		assertEquals("1", count.getText().toString());

		post(API + "shoppingcart.php", "act=add&username=" + user + "&aid=1002");
		// Resuming makes the screen fetch the count again, now 2.
		controller.pause().resume();
		waitUntil(() -> "2".equals(count.getText().toString()));

		post(API + "shoppingcart.php", "act=del&username=" + user + "&aid=1001");
		post(API + "shoppingcart.php", "act=del&username=" + user + "&aid=1002");
		controller.pause().resume();
		// An empty cart hides the badge.
		waitUntil(() -> count.getVisibility() != View.VISIBLE);

		post(API + "shoppingcart.php", "act=add&username=" + user + "&aid=1003");
		controller.pause().resume();
		waitUntil(() -> count.getVisibility() == View.VISIBLE);
		// Once logged out, resume hides the badge at once, and it stays hidden after 500 ms, so no
		// request made on this resume shows it again.
		prefs("config").edit().putBoolean("iflogin", false).commit();
		controller.pause().resume();
		assertEquals(View.INVISIBLE, count.getVisibility());
		settle(500);
		assertEquals(View.INVISIBLE, count.getVisibility());
	}
}
