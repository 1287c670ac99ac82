/*
 * Lists the courses of the logged-in user and opens CourseDetailsActivity for a tapped row.
 * onCreate registers the activity with MyApplication, wires the views, and starts fillData with
 * the stored username only when the "config" preferences hold a login flag. The worker thread
 * stores the parsed list in courses and posts OK, EMPTY or ERROR. The main-thread handler hides
 * the spinner and then either sets a CourseAdapter, which reads courses directly, or shows a
 * toast.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.domain.Course;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.List;

/**
 * Lists the courses of the user's submitted, uncancelled orders.
 */
public class MyCoursesActivity extends Activity implements View.OnClickListener {

	private static final int GET_COURSE_OK = 100;
	private static final int GET_COURSE_EMPTY = 101;
	private static final int GET_COURSE_ERROR = 102;
	/**
	 * The application object receives this activity in onCreate and drops it in onDestroy, so the
	 * two calls must stay paired.
	 */
	private MyApplication melnonoShop;
	private Button btn_return;
	private ListView lv_courses;
	private RelativeLayout rl_progressBar;
	/**
	 * The worker thread writes this list. The adapter and the click listener read it only after
	 * GET_COURSE_OK, when it is non-null and non-empty.
	 */
	private List<Course> courses;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			rl_progressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case GET_COURSE_OK:
				lv_courses.setAdapter(new CourseAdapter());
				break;
			case GET_COURSE_EMPTY:
				Toast.makeText(MyCoursesActivity.this, "暂无相关信息", Toast.LENGTH_SHORT).show();
				break;
			case GET_COURSE_ERROR:
				Toast.makeText(MyCoursesActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycourses);
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(this);
		btn_return = (Button) findViewById(R.id.btn_return);
		lv_courses = (ListView) findViewById(R.id.lv_courses);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		btn_return.setOnClickListener(this);
		// A click listener on the overlay makes it consume taps while loading, even though onClick
		// ignores its id.
		rl_progressBar.setOnClickListener(this);
		lv_courses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyCoursesActivity.this, CourseDetailsActivity.class);
				// The tapped course's aid and bc are passed on to the details screen.
				intent.putExtra("aid", courses.get(position).getAid());
				intent.putExtra("bc", courses.get(position).getBc());
				startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			}
		});
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		if (sp.getBoolean("iflogin", false)) {
			fillData(sp.getString("username", ""));
		} else {
			// Without a login, no request is made and no spinner is shown, and the same toast as
			// for an empty result appears.
			Toast.makeText(this, "暂无相关信息", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		melnonoShop.remove(this);
		super.onDestroy();
	}

	private void fillData(final String username) {
		rl_progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			Message msg = handler.obtainMessage();

			public void run() {
				try {
					courses = JSONPaser.paseCourseList(SendRequest.getMyCourses(
							MyCoursesActivity.this, username));
					// A null list and an empty list both map to EMPTY, so an adapter is never
					// built for zero rows.
					msg.what = courses == null || courses.isEmpty() ? GET_COURSE_EMPTY : GET_COURSE_OK;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = GET_COURSE_ERROR;
				} finally {
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	private class CourseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return courses.size();
		}

		/**
		 * getItem and getItemId return fixed values, because rows and clicks read courses by
		 * position instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and all three texts are rewritten, so no text from an
			// earlier position stays on screen.
			View view = convertView != null ? convertView
					: View.inflate(MyCoursesActivity.this, R.layout.item_course, null);
			Course course = courses.get(position);
			((TextView) view.findViewById(R.id.tv_1)).setText(course.getTitle());
			((TextView) view.findViewById(R.id.tv_2)).setText("上课时间：" + course.getSksj());
			((TextView) view.findViewById(R.id.tv_3)).setText("上课地点：" + course.getKcdd());
			return view;
		}
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
}
