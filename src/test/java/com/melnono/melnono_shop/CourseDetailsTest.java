/*
 * Tests the course details screen against the server at API: what it shows for course 1001, and
 * how collecting, adding to the cart and applying behave when logged in and when logged out. The
 * open helper starts the screen and waits for its delayed load. Server state is seeded and checked
 * with direct posts to collect.php and shoppingcart.php, and count measures how many copies of a
 * course a reply lists.
 */
package com.melnono.melnono_shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Course details, collect, add to cart, apply. */
public class CourseDetailsTest extends ShopTestCase {

	/**
	 * Intent for the details screen. It carries the course "aid" and its "bc", the values the list
	 * screens pass.
	 */
	static Intent details(String aid, String bc) {
		return new Intent(RuntimeEnvironment.getApplication(), CourseDetailsActivity.class).putExtra("aid", aid)
				.putExtra("bc", bc);
	}

	/** Opens course 1001 and waits out the one-second delay until its details are shown. */
	static CourseDetailsActivity open() throws Exception {
		final CourseDetailsActivity activity = start(CourseDetailsActivity.class, details("1001", "BJ27001"));
		// The title fills in once the load has arrived; the short settle then lets the work that
		// follows it on the main thread finish.
		waitUntil(() -> text(activity, R.id.tv_title1).length() > 0);
		settle(200);
		return activity;
	}

	static int count(String text, String part) {
		// The limit of -1 keeps trailing empty pieces, so the count stays right when the match
		// ends the text. For example, "xAyA" splits into ["x","y",""], giving 2. part is a regular
		// expression, and the callers' strings use no metacharacters.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void detailsShownWithTheUsersCollectMark() throws Exception {
		String user = loggedIn();
		// Collected on the server first, so the box should come up ticked.
		post(API + "collect.php", "act=add&username=" + user + "&aid=1001&bc=BJ27001");
		CourseDetailsActivity activity = open();
		assertEquals("2027国考行测系统精讲A班", text(activity, R.id.tv_title1));
		assertEquals("笔试系统班", text(activity, R.id.tv_title2));
		assertEquals("上课时间：周六、周日 9:00-17:00", text(activity, R.id.tv_studu_time));
		assertEquals("上课地点：海淀区学院路30号3层301教室", text(activity, R.id.tv_studu_palce));
		assertEquals("¥ 1980", text(activity, R.id.tv_tuition));
		String other = text(activity, R.id.tv_other);
		// The extra-info text must have its HTML tags removed.
		assertTrue(other, other.contains("学费¥1980") && !other.contains("<"));
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_collection)).isChecked());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vPager);
		assertEquals(3, pager.getAdapter().getCount());
		// Moving to the third page and settling makes its views exist so that texts can read them.
		pager.setCurrentItem(2);
		settle(200);
		List<String> shown = texts(pager);
		assertTrue(shown.toString(), shown.contains("地址：北京市海淀区学院路30号\n联系电话：010-62880002"));
		// ticking the box on load re-adds the course: the server keeps one copy
		assertEquals(1, count(post(API + "collect.php", "act=list&username=" + user), "\"aid\":\"1001\""));
	}

	@Test
	public void unknownCourseSaysExpiredAndCloses() throws Exception {
		final CourseDetailsActivity activity = start(CourseDetailsActivity.class, details("9999", "X"));
		// Course 9999 does not exist, so the screen shows a toast and closes.
		waitUntil(() -> activity.isFinishing());
		assertEquals("课程已过期", toast());
	}

	@Test
	public void loggedOutEveryActionOpensLoginWithTheAid() throws Exception {
		CourseDetailsActivity activity = open();
		CheckBox box = (CheckBox) activity.findViewById(R.id.cb_collection);
		box.performClick();
		// Logged out, the tap does not leave the box ticked.
		assertFalse(box.isChecked());
		assertOpensLogin(activity);
		activity.findViewById(R.id.btn_add_car).performClick();
		assertOpensLogin(activity);
		activity.findViewById(R.id.btn_apply).performClick();
		assertOpensLogin(activity);
	}

	/**
	 * Each action must open the login screen with the course's aid. ShadowToast.reset clears the
	 * toast, so the next call cannot pass on the toast left by this one.
	 */
	static void assertOpensLogin(CourseDetailsActivity activity) {
		Intent intent = next(activity);
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1001", intent.getStringExtra("aid"));
		assertEquals("请先登录", toast());
		ShadowToast.reset();
	}

	@Test
	public void collectThenUncollectChangesTheServer() throws Exception {
		String user = loggedIn();
		CourseDetailsActivity activity = open();
		CheckBox box = (CheckBox) activity.findViewById(R.id.cb_collection);
		box.performClick();
		waitUntil(() -> "收藏成功".equals(toast()));
		// After each toast, the server's own list is checked, not just the box.
		assertTrue(post(API + "collect.php", "act=list&username=" + user).contains("\"aid\":\"1001\""));
		box.performClick();
		waitUntil(() -> "已删除".equals(toast()));
		assertFalse(post(API + "collect.php", "act=list&username=" + user).contains("\"aid\":\"1001\""));
	}

	@Test
	public void collectWithTheServerUnreachablePutsTheBoxBackOnce() throws Exception {
		loggedIn();
		CourseDetailsActivity activity = open();
		CheckBox box = (CheckBox) activity.findViewById(R.id.cb_collection);
		// serverDown hands back the http.proxyPort value it replaced; the finally block restores
		// it so later tests reach the server.
		String port = serverDown();
		try {
			box.performClick();
			waitUntil(() -> "添加收藏错误！".equals(toast()));
			settle(1000);
			assertFalse(box.isChecked());
			assertEquals(1, ShadowToast.shownToastCount());// no delete request follows
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void addToCartShowsTheServersTextAndTheCartHoldsOneCopy() throws Exception {
		String user = loggedIn();
		final CourseDetailsActivity activity = open();
		activity.findViewById(R.id.btn_add_car).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("已成功加入购物车！", text(first, R.id.tv_dialog_content));
		first.findViewById(R.id.bt_cancle).performClick();
		assertFalse(first.isShowing());
		activity.findViewById(R.id.btn_add_car).performClick();
		// The second tap must bring a new dialog; first is already closed.
		waitUntil(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("该课程已在购物车中，无需重复添加！", text(again, R.id.tv_dialog_content));
		// The server answered the repeat add without storing a second copy.
		assertEquals(1, count(post(API + "shoppingcart.php", "act=list&username=" + user), "\"aid\":\"1001\""));
		// The sure button of this dialog leads to the cart.
		again.findViewById(R.id.bt_sure).performClick();
		assertEquals(ShoppingCatActivity.class.getName(), next(activity).getComponent().getClassName());

		final CourseDetailsActivity closed = open();
		closed.findViewById(R.id.btn_add_car).performClick();
		// Back is pressed while the add request is still running.
		closed.onKeyDown(KeyEvent.KEYCODE_BACK, SelectTest.BACK);// while it adds
		waitUntil(() -> closed.findViewById(R.id.rl_progressBar).getVisibility() != View.VISIBLE);
		// Only the two dialogs above were ever shown, so the closed screen showed none when its
		// reply came in.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void applyOpensOrderWithTheAidAsOneElementArray() throws Exception {
		loggedIn();
		CourseDetailsActivity activity = open();
		activity.findViewById(R.id.btn_apply).performClick();
		Intent intent = next(activity);
		assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
		// Apply sends the single course as an array, the same extra that the cart's checkout sends
		// for many courses.
		assertArrayEquals(new String[] { "1001" }, intent.getStringArrayExtra("aid"));
	}

	@Test
	public void onlyBackClosesTheScreen() throws Exception {
		CourseDetailsActivity activity = open();
		// Keys other than back are ignored.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, SelectTest.VOLUME_UP);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, SelectTest.BACK);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Overload of text that reads a TextView inside a dialog instead of an activity.
	 */
	static String text(Dialog dialog, int id) {
		return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
	}
}
