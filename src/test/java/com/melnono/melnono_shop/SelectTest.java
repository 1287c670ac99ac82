/*
 * Walks the ways of choosing courses: the condition tab through ExamClassActivity,
 * StudyPlaceActivity and a month picker, the class tab's school and class lists, the keyword
 * search and RedActivity. Each path ends in an Intent to CourseListActivity or
 * CourseDetailsActivity whose extras and listed titles are checked. Child screens are started by
 * hand with the Intent the parent produced, and their results are handed back through
 * receiveResult. Other tests check the back key, a failed download after a school tap, and leaving
 * while a silent socket holds the requests.
 */
package com.melnono.melnono_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnono.melnono_shop.domain.School;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** Courses chosen by condition, by class, by keyword and among the red-collar classes. */
public class SelectTest extends ShopTestCase {

	/** The stub server puts every start date in the coming year. */
	static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

	/**
	 * Key events reused by the tests: BACK must close or step back a screen, and VOLUME_UP must
	 * leave CourseListActivity as it is.
	 */
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	static final KeyEvent VOLUME_UP = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);

	/** Taps the row showing name (a school or a text), scrolling it into view first. */
	static void clickItem(ListView list, String name) {
		for (int i = 0; i < rows(list); i++) {
			Object item = list.getAdapter().getItem(i);
			// A School row matches by its name, any other row by equals on the item itself, which
			// the class lists hold as strings.
			if (name.equals(item instanceof School ? ((School) item).getName() : item)) {
				// setSelection first scrolls the row into view so clickRow can reach it.
				list.setSelection(i);
				clickRow(list, i);
				return;
			}
		}
		// A name that is not listed fails the test instead of clicking nothing.
		throw new AssertionError(name + " not listed");
	}

	/** The course titles the list shows, through its adapter. */
	static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			// Each row is built fresh with getView and a null convertView, so rows never laid out
			// on screen are read too.
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_1)).getText().toString());
		}
		return out;
	}

	static ListView courses(Activity activity, int count) throws InterruptedException {
		final ListView list = (ListView) activity.findViewById(R.id.lv_course);
		// Waits for exactly count rows, so an extra or missing course shows up as a timeout.
		waitUntil(() -> rows(list) == count);
		return list;
	}

	static String extras(Intent intent) {
		// Joins the short class name and five extras with spaces; a missing extra prints as null
		// and an empty one leaves a trailing space, as in the expected strings of conditionToList.
		return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("from") + " "
				+ intent.getStringExtra("exam_class") + " " + intent.getStringExtra("study_palce") + " "
				+ intent.getStringExtra("study_date") + " " + intent.getStringExtra("bb");
	}

	/** FragmentCondotion: exam class, study place (school null: back, 不限) and month, then btn_screen. */
	private static Intent condition(String examClass, String school, String place, int year, int month)
			throws Exception {
		SelectActivity select = start(SelectActivity.class);
		final View busy = select.findViewById(R.id.rl_progressBar_select);
		waitUntil(() -> busy.getVisibility() != View.VISIBLE);// the class tab's schools are stored

		select.findViewById(R.id.rl_exam_class).performClick();
		// next gives the request Intent SelectActivity made; starting ExamClassActivity with it
		// and passing that screen's result code and Intent to receiveResult replays the result
		// round trip by hand.
		Intent request = next(select);
		ExamClassActivity exam = start(ExamClassActivity.class, request);
		final ListView classes = (ListView) exam.findViewById(R.id.lv_subjet);
		waitUntil(() -> rows(classes) > 0);
		clickItem(classes, examClass);
		shadowOf(select).receiveResult(request, shadowOf(exam).getResultCode(), shadowOf(exam).getResultIntent());

		select.findViewById(R.id.rl_study_palce).performClick();
		request = next(select);
		StudyPlaceActivity study = start(StudyPlaceActivity.class, request);
		// A null school presses back with nothing chosen, which later shows as 不限 for the place.
		if (school == null) {
			study.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		} else {
			final ListView schools = (ListView) study.findViewById(R.id.lv_schools);
			// All 37 schools must be in before a name is looked for, or clickItem could fail on a
			// half-filled list.
			waitUntil(() -> rows(schools) == 37);
			clickItem(schools, school);
			clickItem((ListView) study.findViewById(R.id.lv_place), place);
		}
		// Either path must finish the place screen before its result is read.
		assertTrue(study.isFinishing());
		shadowOf(select).receiveResult(request, shadowOf(study).getResultCode(), shadowOf(study).getResultIntent());

		// The picker reads Robolectric's clock, which stands still; FragmentCondotion's Calendar reads the real one, and the
		// picker, made after it on a device, must not be behind it on the same day: Robolectric's clock goes halfway from
		// the real time to the end of the real day.
		Calendar today = Calendar.getInstance();
		long now = today.getTimeInMillis();
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		// Example: a real time of 10:00 and a day end of 23:59:59 give a target near 16:59:59.5;
		// Math.max keeps the advance from going negative when Robolectric's clock is already past
		// the target.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, (now + today.getTimeInMillis()) / 2 - ShadowSystem.currentTimeMillis())));
		select.findViewById(R.id.rl_study_date).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's day column is found by the platform's own id name; GONE means the picker
		// offers only year and month.
		int day = Resources.getSystem().getIdentifier("day", "id", "android");
		assertEquals(View.GONE, dialog.getDatePicker().findViewById(day).getVisibility());
		// DatePicker months count from 0, so month 3 is passed as 2.
		dialog.getDatePicker().updateDate(year, month - 1, 1);
		assertEquals(year + "年" + month + "月", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(0);// the dialog answers its buttons through the main looper

		// btn_screen starts the list and finishes SelectActivity; next then returns the list's
		// Intent.
		select.findViewById(R.id.btn_screen).performClick();
		assertTrue(select.isFinishing());
		return next(select);
	}

	@Test
	public void conditionToList() throws Exception {
		// Beijing's Haidian place in March of next year yields six courses, in the order shown.
		Intent intent = condition("国家公务员", "北京分校", "海淀区", NEXT_YEAR, 3);
		assertEquals(".CourseListActivity null 国家公务员 北京分校/海淀区 " + NEXT_YEAR + "年3月 ", extras(intent));
		assertEquals(Arrays.asList("2027国考行测系统精讲A班", "国考笔试红领协议班", "2027国考申论系统精讲A班", "国考行测判断推理专项班",
				"国考行测刷题冲刺班", "国考申论真题精讲班"), titles(courses(start(CourseListActivity.class, intent), 6)));

		intent = condition("省考公务员", null, null, NEXT_YEAR, 2);
		assertEquals(".CourseListActivity null 省考公务员 不限 " + NEXT_YEAR + "年2月 ", extras(intent));
		List<String> titles = titles(courses(start(CourseListActivity.class, intent), 6));
		// Only two of the six titles are checked, by membership and not by place in the list.
		assertTrue(titles.toString(), titles.contains("上海市考红领协议班") && titles.contains("福建省考行测系统班"));
	}

	@Test
	public void classToListAndBackToSelect() throws Exception {
		SelectActivity select = start(SelectActivity.class);
		// The class tab loads the schools first; a school tap then loads that school's five
		// classes into lv_place.
		select.findViewById(R.id.rb_class).performClick();
		final ListView schools = (ListView) select.findViewById(R.id.lv_schools);
		waitUntil(() -> rows(schools) == 37);
		clickItem(schools, "北京分校");
		final ListView classes = (ListView) select.findViewById(R.id.lv_place);
		waitUntil(() -> rows(classes) == 5);
		clickItem(classes, "笔试系统班");
		Intent intent = next(select);
		assertTrue(select.isFinishing());
		// On the class path from is all, exam class and month are 不限, and the place has 空 after
		// the school.
		assertEquals(".CourseListActivity all 不限 北京分校/空 不限 笔试系统班", extras(intent));

		CourseListActivity list = start(CourseListActivity.class, intent);
		assertEquals("2027国考行测系统精讲A班", titles(courses(list, 10)).get(0));
		// Keys other than back are ignored: no screen starts and the list stays open.
		list.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, VOLUME_UP);
		assertNull(next(list));
		assertFalse(list.isFinishing());
		// Back returns to SelectActivity instead of only finishing the list.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(SelectActivity.class.getName(), next(list).getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	@Test
	public void classesOfASchoolTappedBeforeTheLastAreDropped() throws Exception {
		SelectActivity select = start(SelectActivity.class);
		select.findViewById(R.id.rb_class).performClick();
		final ListView schools = (ListView) select.findViewById(R.id.lv_schools);
		waitUntil(() -> rows(schools) == 37);
		clickItem(schools, "北京分校");
		Thread.sleep(1000);// its classes have come, but the main thread has not taken them yet
		// serverDown returns the port in use before it, which finally restores so later tests
		// reach the server again.
		String port = serverDown();
		try {
			clickItem(schools, "上海分校");
			waitUntil(() -> "获取数据失败,请检查网络".equals(toast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// No classes show: Beijing's, which came in before the second tap, are not put in the list
		// either.
		assertEquals(0, rows((ListView) select.findViewById(R.id.lv_place)));
	}

	@Test
	public void leavingBeforeTheRepliesArriveIsQuiet() throws Exception {
		prefs("config").edit().putBoolean("ifreturn", true).commit();// the schools were cleared after a visit
		String port = System.getProperty("http.proxyPort");
		// Port 0 binds any free port; the socket never accepts, so each request sent through it
		// waits with no reply.
		ServerSocket silent = new ServerSocket(0);// takes the requests and never answers
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		try {
			// setup runs the screen's full start, so its school download is already sent to the
			// silent port.
			ActivityController<SelectActivity> controller = Robolectric.buildActivity(SelectActivity.class).setup();
			SelectActivity select = controller.get();
			select.findViewById(R.id.rb_search).performClick();
			((EditText) select.findViewById(R.id.et_search)).setText("面试");
			select.findViewById(R.id.btn_search).performClick();
			select.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
			assertTrue(select.isFinishing());
			// The screen is destroyed while the school download and the search are still waiting.
			controller.pause().stop().destroy();
		} finally {
			silent.close();// the school download and the search fail now
			System.setProperty("http.proxyPort", port);
		}
		settle(1000);// and their replies come
	}

	@Test
	public void backSlidesTheClassPanelOutThenClosesTheScreen() throws Exception {
		SelectActivity select = start(SelectActivity.class);
		select.findViewById(R.id.rb_class).performClick();
		final ListView schools = (ListView) select.findViewById(R.id.lv_schools);
		waitUntil(() -> rows(schools) == 37);
		clickItem(schools, "北京分校");
		final View panel = select.findViewById(R.id.ll_place);
		waitUntil(() -> panel.getVisibility() == View.VISIBLE);

		// While the class panel shows, back returns false and only slides the panel out.
		assertFalse(select.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		// Two seconds cover the slide, after which the panel must be INVISIBLE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertFalse(select.isFinishing());

		select.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(select.isFinishing());
		// Closing sets tran_pre_in as the enter animation.
		assertEquals(R.anim.tran_pre_in, shadowOf(select).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void keywordSearch() throws Exception {
		SelectActivity select = start(SelectActivity.class);
		select.findViewById(R.id.rb_search).performClick();
		final View busy = select.findViewById(R.id.rl_progressBar_select);
		waitUntil(() -> busy.getVisibility() != View.VISIBLE);
		EditText keyword = (EditText) select.findViewById(R.id.et_search);
		final ListView list = (ListView) select.findViewById(R.id.lv_class);

		// A keyword of spaces only is refused with a toast, and the list never gets an adapter.
		keyword.setText("  ");
		select.findViewById(R.id.btn_search).performClick();
		settle(500);
		assertEquals("请输入搜索关键字", toast());
		assertNull(list.getAdapter());

		keyword.setText("面试");
		select.findViewById(R.id.btn_search).performClick();
		// The stub server holds nine courses with 面试 in the title, and every one must contain it.
		waitUntil(() -> rows(list) == 9);
		for (String title : titles(list)) {
			assertTrue(title, title.contains("面试"));
		}
		clickRow(list, 0);
		Intent intent = next(select);
		assertEquals(CourseDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// The aid must be four digits starting with 10, like 1001.
		assertTrue(intent.getStringExtra("aid").matches("10\\d\\d"));

		keyword.setText("无此课程");
		select.findViewById(R.id.btn_search).performClick();
		// A keyword with no match gives the toast and clears the earlier nine rows.
		waitUntil(() -> "暂无相关信息".equals(toast()));
		assertEquals(0, rows(list));
	}

	@Test
	public void redToListAndBackToRed() throws Exception {
		RedActivity red = start(RedActivity.class);
		final ListView schools = (ListView) red.findViewById(R.id.lv_schools);
		waitUntil(() -> rows(schools) == 37);
		final ListView classes = (ListView) red.findViewById(R.id.lv_place);
		clickItem(schools, "呼伦贝尔分校");// no red-collar class there
		waitUntil(() -> "暂无相关课程".equals(toast()));
		assertEquals(0, rows(classes));

		clickItem(schools, "北京分校");
		// 北京分校 has two red-collar classes; item 1 is read straight from the adapter as a string.
		waitUntil(() -> rows(classes) == 2);
		assertEquals("红领面试班", classes.getAdapter().getItem(1));
		clickItem(classes, "红领协议班");
		Intent intent = next(red);
		assertTrue(red.isFinishing());
		// On the red-collar path from is red; the other extras follow the class-tab form.
		assertEquals(".CourseListActivity red 不限 北京分校/空 不限 红领协议班", extras(intent));

		CourseListActivity list = start(CourseListActivity.class, intent);
		assertEquals(Arrays.asList("国考笔试红领协议班"), titles(courses(list, 1)));
		list.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// Back from a list opened by RedActivity leads to RedActivity, not SelectActivity.
		assertEquals(RedActivity.class.getName(), next(list).getComponent().getClassName());
	}
}
