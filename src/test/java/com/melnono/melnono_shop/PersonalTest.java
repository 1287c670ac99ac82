/*
 * Drives the personal-area screens under Robolectric against the stub server reached through API:
 * the composer menu on MoreActivity and PersonalActivity, deleting from the collection list, the
 * orders shown on the courses screen, the feedback form and the More screen's rows. Most tests log
 * in with loggedIn and seed server data with post. They then start a screen and use waitUntil so
 * background replies reach the views before asserting on rows, toasts, dialogs, the next Intent
 * and what the server then lists. The private helpers open the menu, delete row 0 through its
 * long-press popup, and find who sent a feedback entry by a marker in its text.
 */
package com.melnono.melnono_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnono.melnono_shop.db.dao.SchoolDao;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Composer menu, my collection, my courses, feedback, More. */
public class PersonalTest extends ShopTestCase {

	/** Opens the composer menu of a screen, clicks its button with that id and says whether the menu stayed open. */
	private static boolean clickMenu(Activity screen, int id) {
		// Clicking the last child of the R.id.test group is what shows the menu's buttons; the
		// visibility assertion fails if the asked-for button is not shown after that click.
		ViewGroup menu = (ViewGroup) screen.findViewById(R.id.test);
		menu.getChildAt(menu.getChildCount() - 1).performClick();
		View button = screen.findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// Read after the click: false means the click folded the menu away, which each screen's
		// own button is expected to do.
		return button.getVisibility() == View.VISIBLE;
	}

	/** Long-presses the list's first row and taps the popup's delete button. */
	private static void deleteFirstRow(ListView lv) {
		// Robolectric lays out no rows by itself; without populateItems, getChildAt(0) would be
		// null and the long press would get no row view.
		shadowOf(lv).populateItems();
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		// The popup the long press just showed is the application's latest one, and its delete
		// button does the removal.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.ib_del).performClick();
	}

	/**
	 * Lists every feedback entry on the server and returns the username of the first whose opinion
	 * text contains marker, or null when none does; callers make the marker unique with
	 * System.nanoTime so entries from earlier runs cannot match.
	 */
	private static String opinionOf(String marker) throws Exception {
		JSONArray list = new JSONObject(post(API + "opinion.php", "act=list")).getJSONArray("data");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("opinion").contains(marker)) {
				return list.getJSONObject(i).getString("username");
			}
		}
		return null;
	}

	@Test
	public void menuOpensOtherScreensAndCollapsesOnItsOwn() {
		// Screens pair by index with own, the id of a menu button that starts nothing and leaves
		// the screen open, only folding the menu; 101 on both screens instead starts
		// SelectActivity and finishes the screen.
		Activity[] screens = { start(MoreActivity.class), start(PersonalActivity.class) };
		int[] own = { 105, 104 };
		for (int i = 0; i < screens.length; i++) {
			assertFalse(clickMenu(screens[i], own[i]));
			assertNull(next(screens[i]));
			assertFalse(screens[i].isFinishing());

			// After 101 only the started Intent and the finishing are checked, not whether the
			// menu stayed open.
			clickMenu(screens[i], 101);
			assertEquals(SelectActivity.class.getName(), next(screens[i]).getComponent().getClassName());
			assertTrue(screens[i].isFinishing());
		}
	}

	@Test
	public void deletingFromCollectionRemovesItOnServer() throws Exception {
		String user = loggedIn();
		post(API + "collect.php", "act=add&username=" + user + "&aid=1001");
		post(API + "collect.php", "act=add&username=" + user + "&aid=1002");
		MyCollectionActivity collection = start(MyCollectionActivity.class);
		final ListView lv = (ListView) collection.findViewById(R.id.lv_collect);
		// The list is filled from a server reply, so the two rows are awaited rather than read at
		// once.
		waitUntil(() -> rows(lv) == 2);
		clickRow(lv, 1);
		// Row 1 opening aid 1002 shows the rows keep the order in which the two entries were
		// added.
		assertEquals("1002", next(collection).getStringExtra("aid"));

		// A popup for row 1 is shown first and kept, so the test can later check that both it and
		// the popup for row 0 are gone once the delete is handled.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 0);
		PopupWindow earlier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		deleteFirstRow(lv);// a long press while the other row's popup shows
		PopupWindow later = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		replied(collection, MyCollectionActivity.GET_COURSE_OK);
		assertEquals(2, rows(lv));// the adapter's list changes only when the reply is handled
		waitUntil(() -> rows(lv) == 1);
		// Idling the main looper for a second runs any delayed dismissals before both popups are
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(earlier.isShowing() || later.isShowing());
		// The server must now list only 1002, the row that was not deleted.
		String left = post(API + "collect.php", "act=list&username=" + user);
		assertFalse(left.contains("\"1001\""));
		assertTrue(left.contains("\"1002\""));

		// After the first delete 1002 is the only row, so it sits at position 0.
		deleteFirstRow(lv);
		waitUntil(() -> rows(lv) == 0);
		assertEquals("你还没有收藏任何班级信息", text(collection, R.id.tv_describe));
		// An empty collection is answered with a bare code 0 and no data.
		assertEquals("{\"code\":0}", post(API + "collect.php", "act=list&username=" + user));
	}

	@Test
	public void myCoursesListsSubmittedOrders() throws Exception {
		String user = loggedIn();
		// creatorder alone leaves an order unsubmitted; addorder with the buyer's details submits
		// it and must answer code 1.
		JSONObject created = new JSONObject(decrypt(post(API + "order.php", "act=creatorder&username=" + user
				+ "&aid[0]=1001"))).getJSONObject("data");
		String added = decrypt(post(API + "order.php", "act=addorder&oid=" + created.getString("oid") + "&username="
				+ user + "&truename=test&tel=13800000000&email=a@b.cn&idcard=110101199001011234"));
		assertTrue(added, added.contains("\"code\":1"));
		// A second order, for 1002, is created but never submitted, so the single row expected
		// below shows that only submitted orders are listed.
		post(API + "order.php", "act=creatorder&username=" + user + "&aid[0]=1002");

		PersonalActivity personal = start(PersonalActivity.class);
		personal.findViewById(R.id.rl_my_courses).performClick();
		// The courses screen is started with the Intent the row click produced, so it gets exactly
		// the extras PersonalActivity put in.
		MyCoursesActivity courses = start(MyCoursesActivity.class, next(personal));
		final ListView lv = (ListView) courses.findViewById(R.id.lv_courses);
		waitUntil(() -> rows(lv) > 0);
		assertEquals(1, rows(lv));
		// populateItems gives the list child views so the first row's texts can be read.
		shadowOf(lv).populateItems();
		assertEquals("2027国考行测系统精讲A班", texts(lv.getChildAt(0)).get(0));
		clickRow(lv, 0);
		Intent course = next(courses);
		assertEquals(CourseDetailsActivity.class.getName(), course.getComponent().getClassName());
		assertEquals("1001", course.getStringExtra("aid"));
	}

	@Test
	public void myCoursesEmptyWhenLoggedOutOrNothingSubmitted() throws Exception {
		// Logged out, the toast and the hidden progress bar are asserted without any wait, so both
		// must come while the screen starts.
		MyCoursesActivity out = start(MyCoursesActivity.class);
		assertEquals("暂无相关信息", toast());
		assertEquals(View.INVISIBLE, out.findViewById(R.id.rl_progressBar).getVisibility());

		// Clearing the recorded toast lets the wait below see only the one shown by the logged-in
		// start.
		ShadowToast.reset();
		loggedIn();
		MyCoursesActivity none = start(MyCoursesActivity.class);
		waitUntil(() -> toast() != null);
		assertEquals("暂无相关信息", toast());
		// A user with no submitted orders gets the same toast and an empty list.
		assertEquals(0, rows((ListView) none.findViewById(R.id.lv_courses)));
	}

	@Test
	public void feedbackChecksItsFieldsAndReachesServer() throws Exception {
		String user = loggedIn();
		FeedbackActivity feedback = start(FeedbackActivity.class);
		EditText opinion = (EditText) feedback.findViewById(R.id.et_opinion);
		EditText contacts = (EditText) feedback.findViewById(R.id.et_contacts);
		// Contacts without an opinion must be refused first, then an opinion without contacts, so
		// each field is checked on its own.
		contacts.setText("13800000000");
		feedback.findViewById(R.id.btn_commit).performClick();
		assertEquals("请填写您的意见", toast());
		contacts.setText("");
		opinion.setText("x");
		feedback.findViewById(R.id.btn_commit).performClick();
		assertEquals("请填写您的联系方式", toast());
		// Neither refused click may leave the progress bar shown, and after 200 ms no success
		// dialog may appear, so nothing was sent.
		assertEquals(View.INVISIBLE, feedback.findViewById(R.id.rl_progressBar).getVisibility());
		settle(200);
		assertNull(ShadowDialog.getLatestDialog());

		String marker = "opinion" + System.nanoTime();
		opinion.setText(marker);
		contacts.setText("13800000000");
		feedback.findViewById(R.id.btn_commit).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("提交成功，感谢您的宝贵意见！",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText()
						.toString());
		// The server stores the opinion followed by a newline, 联系方式: and the contact, under the
		// logged-in user's name.
		assertEquals(user, opinionOf(marker + "\n联系方式:13800000000"));

		// With the config preferences cleared, the next entry is sent under 未登录, as checked below.
		prefs("config").edit().clear().commit();
		FeedbackActivity anonymous = start(FeedbackActivity.class);
		((EditText) anonymous.findViewById(R.id.et_opinion)).setText(marker + "b");
		((EditText) anonymous.findViewById(R.id.et_contacts)).setText("a@b.cn");
		anonymous.findViewById(R.id.btn_commit).performClick();
		// The first success dialog is still counted, so a second shown dialog marks this send as
		// done.
		waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
		assertEquals("未登录", opinionOf(marker + "b"));

		FeedbackActivity closed = start(FeedbackActivity.class);
		((EditText) closed.findViewById(R.id.et_opinion)).setText(marker + "c");
		((EditText) closed.findViewById(R.id.et_contacts)).setText("a@b.cn");
		closed.findViewById(R.id.btn_commit).performClick();
		closed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));// while it sends
		// The progress bar hiding marks the end of the send; the dialog count staying at 2 shows
		// the closed screen showed no success dialog.
		waitUntil(() -> closed.findViewById(R.id.rl_progressBar).getVisibility() != View.VISIBLE);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void moreClearsCacheAndOpensItsPages() {
		SchoolDao dao = new SchoolDao(RuntimeEnvironment.getApplication());
		dao.add("北京分校", "B", "北京市海淀区学院路30号", "010-62880002", "116.3574,39.9883", "海淀区");
		dao.add("广州分校", "G", "广州市天河区天河路200号", "020-38880009", "113.3245,23.1366", "天河区");
		// Two stored schools and a set flag give clearing the cache both a table and a flag to
		// reset.
		prefs("config").edit().putBoolean("schoolDBExist", true).commit();
		MoreActivity more = start(MoreActivity.class);
		more.findViewById(R.id.rl_clear_cache).performClick();
		assertEquals(0, dao.getTotalCount());
		// The default passed is true, so false here means the flag was written as false, not just
		// removed.
		assertFalse(prefs("config").getBoolean("schoolDBExist", true));

		// rows and pages pair by index: each row's click must start the page at the same index.
		int[] rows = { R.id.rl_2_code, R.id.rl_feedback, R.id.rl_about_us };
		Class<?>[] pages = { TwoCodeActivity.class, FeedbackActivity.class, AboutActivity.class };
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			assertEquals(pages[i].getName(), next(more).getComponent().getClassName());
		}
	}
}
