/*
 * Tests the schools screen with a location read from the stub.location system property: the header
 * naming the nearest school, the screen when no location is set, an empty stored table, the index
 * letters over the rows and the letter bar's touch. The schools helper sets the property when it
 * is given one, starts the screen and waits for the 38 rows. clearLocation removes the property
 * after each test, so a later test that passes null sees no location.
 */
package com.melnono.melnono_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnono.melnono_shop.domain.School;

import org.junit.After;
import org.junit.Test;

/** The schools list, its nearest-school header, its index letters and the school location screen. */
public class SchoolsTest extends ShopTestCase {

	@After
	public void clearLocation() {
		System.clearProperty("stub.location");
	}

	private static SchoolsActivity schools(String location) throws InterruptedException {
		if (location != null) {
			System.setProperty("stub.location", location);
		}
		SchoolsActivity schools = start(SchoolsActivity.class);
		final ListView list = (ListView) schools.findViewById(R.id.lv_schools);
		waitUntil(() -> rows(list) == 38);// the header and the 37 schools
		return schools;
	}

	@Test
	public void headerNamesTheNearestSchoolAndRowsOpenTheirLocation() throws Exception {
		SchoolsActivity schools = schools("23.13,113.26");// Guangzhou, 120 km from the Shenzhen school
		assertEquals("自动定位：", text(schools, R.id.school_location_head));
		assertEquals("离你最近的分校是：广州分校", text(schools, R.id.school_name_head));
		assertEquals("地址：广州市天河区天河路200号", text(schools, R.id.school_address_head));
		assertEquals("电话：020-38880009", text(schools, R.id.school_phone_head));

		ListView list = (ListView) schools.findViewById(R.id.lv_schools);
		// Row 0 is the nearest-school header; clicking it opens the location of the school it
		// names.
		clickRow(list, 0);
		assertEquals("广州市天河区天河路200号", next(schools).getStringExtra("address"));
		clickRow(list, 2);// 安徽分校, then 北京分校
		Intent intent = next(schools);
		assertEquals(SchoolLocationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("116.3574,39.9883", intent.getStringExtra("coordinate"));
		SchoolLocationActivity location = start(SchoolLocationActivity.class, intent);
		assertEquals("北京市海淀区学院路30号", text(location, R.id.tv_address));

		schools.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(true, schools.isFinishing());
	}

	@Test
	public void unknownLocationShowsFailureAlsoWithTheStoredSchools() throws Exception {
		SchoolsActivity schools = schools(null);
		assertEquals("定位失败", text(schools, R.id.school_location_head));
		// With no location the header names no school, so clicking it must start nothing.
		clickRow((ListView) schools.findViewById(R.id.lv_schools), 0);
		assertNull(next(schools));

		// The second start reads the schools stored by the first, without a download.
		assertEquals(true, prefs("config").getBoolean("schoolDBExist", false));
		schools = schools(null);
		assertEquals("定位失败", text(schools, R.id.school_location_head));
	}

	@Test
	public void anEmptySchoolTableShowsAnEmptyList() throws Exception {
		prefs("config").edit().putBoolean("schoolDBExist", true).commit();// but no school is stored
		System.setProperty("stub.location", "23.13,113.26");
		SchoolsActivity schools = start(SchoolsActivity.class);
		final View progress = schools.findViewById(R.id.rl_progressBar);
		// The hidden progress bar is the only sign the load ended; the list must then have no
		// rows, not even the header.
		waitUntil(() -> progress.getVisibility() != View.VISIBLE);
		assertEquals(0, rows((ListView) schools.findViewById(R.id.lv_schools)));
	}

	@Test
	public void indexLetterStandsAboveTheFirstSchoolOfEachLetter() throws Exception {
		ListView list = (ListView) schools(null).findViewById(R.id.lv_schools);
		ListAdapter adapter = list.getAdapter();
		// Each shown letter with the number of schools up to the next shown letter.
		StringBuilder groups = new StringBuilder();
		int count = 0;
		// Position 0 is the header, which carries no letter, so counting starts at 1.
		for (int position = 1; position < adapter.getCount(); position++) {
			View row = adapter.getView(position, null, list);
			// A row shows its letter only as the first school of that letter. Trace: position 1
			// shows A and appends A with no count; position 2 shows B and appends the 1 counted
			// for A before B.
			if (row.findViewById(R.id.ll_item_sort_key_layout).getVisibility() == View.VISIBLE) {
				groups.append(count == 0 ? "" : count + " ")
						.append(((TextView) row.findViewById(R.id.tv_item_sort_key)).getText());
				count = 0;
			}
			count++;
		}
		// The last group's count has no following letter to be written before, so it is added
		// here; all the counts add up to 37.
		groups.append(count);
		assertEquals("A1 B1 C3 D1 F1 G4 H7 J3 N1 Q2 S7 T1 W1 X2 Y1 Z1", groups.toString());
	}

	@Test
	public void touchInALetterSlotPutsTheFirstSchoolOfThatLetterOnTop() throws Exception {
		SchoolsActivity schools = schools(null);
		ListView list = (ListView) schools.findViewById(R.id.lv_schools);
		View bar = schools.findViewById(R.id.btn_alphabet);
		float y = bar.getHeight() * 19.5f / 27;// the middle of slot 19 of "#A…Z": S
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		assertEquals("S", text(schools, R.id.tv_section_toast));
		// The jump to the letter is posted to the main looper, so the looper is run before the
		// first visible row is read.
		shadowOf(Looper.getMainLooper()).idle();
		// 山西分校 is the first of the seven schools under S.
		assertEquals("山西分校", ((School) list.getItemAtPosition(list.getFirstVisiblePosition())).getName());
	}
}
