package com.melnono.melnono_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** CourseListActivity's sort headers and its next pages (北京分校, 笔试系统班, 国家公务员: 16 courses). */
public class CourseListTest extends ShopTestCase {

	private static CourseListActivity list() {
		return start(CourseListActivity.class, intent());
	}

	private static Intent intent() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseListActivity.class);
		intent.putExtra("from", "all");
		intent.putExtra("exam_class", "国家公务员");
		intent.putExtra("study_palce", "北京分校/空");
		intent.putExtra("study_date", "不限");
		intent.putExtra("bb", "笔试系统班");
		return intent;
	}

	/** Taps a sort header and waits for the new first page. */
	private static String sort(CourseListActivity activity, int header) throws InterruptedException {
		activity.findViewById(header).performClick();
		return SelectTest.titles(SelectTest.courses(activity, 10)).get(0);
	}

	private static int arrow(CourseListActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void sortHeadersReorderAndSecondTapReverses() throws Exception {
		CourseListActivity activity = list();
		assertEquals("2027国考行测系统精讲A班", SelectTest.titles(SelectTest.courses(activity, 10)).get(0));

		String fewestHours = "国考常识判断速成班";// also the cheapest and the first to start
		String mostHours = "2027国考笔试集训营（住宿）";// also the dearest
		assertEquals(fewestHours, sort(activity, R.id.rl_study_days));
		assertEquals(R.drawable.arrow_up, arrow(activity, R.id.iv_study_days));
		assertEquals(mostHours, sort(activity, R.id.rl_study_days));
		assertEquals(R.drawable.arrow_down, arrow(activity, R.id.iv_study_days));
		assertEquals(fewestHours, sort(activity, R.id.rl_study_days));

		assertEquals(fewestHours, sort(activity, R.id.rl_price));
		assertEquals(R.drawable.arrow_default, arrow(activity, R.id.iv_study_days));
		assertEquals(mostHours, sort(activity, R.id.rl_price));
		assertEquals(R.drawable.arrow_down, arrow(activity, R.id.iv_price));

		assertEquals(fewestHours, sort(activity, R.id.rl_study_time));
		assertEquals(R.drawable.arrow_default, arrow(activity, R.id.iv_price));
		assertEquals("2027国考行测系统精讲A班", sort(activity, R.id.rl_default_order));
	}

	@Test
	public void aPageOfTheOldSortIsDroppedAfterANewSortTap() throws Exception {
		CourseListActivity activity = list();
		ListView list = SelectTest.courses(activity, 10);
		activity.findViewById(R.id.rl_study_days).performClick();
		Thread.sleep(1000);// its page has come, but the main thread has not taken it yet
		String port = serverDown();
		try {
			activity.findViewById(R.id.rl_default_order).performClick();
			waitUntil(() -> "暂无更多相关信息".equals(toast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(0, rows(list));// the hours page is not shown under the default order
	}

	@Test
	public void aScrollStopOnAnEmptyListAsksForNothing() throws Exception {
		CourseListActivity activity = start(CourseListActivity.class, intent().putExtra("study_date", "2000年1月"));
		waitUntil(() -> "暂无更多相关信息".equals(toast()));
		ListView list = (ListView) activity.findViewById(R.id.lv_course);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_progressBar).getVisibility());
	}

	@Test
	public void scrollingToTheLastRowAppendsTheNextPage() throws Exception {
		CourseListActivity activity = list();
		ListView list = SelectTest.courses(activity, 10);
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();

		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getLastVisiblePosition() < 9);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle(500);
		assertEquals(10, rows(list));// stopped above the last row: no request

		list.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, list.getLastVisiblePosition());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);// no second page while one loads
		Thread.sleep(1000);// the page has come: the rows change only when the main thread takes it
		assertEquals(10, rows(list));
		SelectTest.courses(activity, 16);
		settle(500);
		assertNull(toast());// the page past the last one was not asked for
		List<String> titles = SelectTest.titles(list);
		assertEquals(16, new HashSet<String>(titles).size());
		assertEquals(Arrays.asList("2027国考笔试晚班", "国考常识判断速成班", "国考申论公文写作班", "2027国考笔试集训营（住宿）", "国考行测刷题冲刺班",
				"国考申论真题精讲班"), titles.subList(10, 16));

		// Past the last page: a notice, and the list keeps its rows.
		list.setSelection(15);
		shadowOf(Looper.getMainLooper()).idle();
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> "暂无更多相关信息".equals(toast()));
		assertEquals(16, rows(list));
	}
}
