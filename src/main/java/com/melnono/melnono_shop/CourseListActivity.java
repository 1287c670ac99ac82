/*
 * Shows a paged, sortable list of courses filtered by the conditions passed in the starting
 * Intent. init turns the Intent extras into request filters, and fillData fetches one page on a
 * worker thread and posts the result to handler, which puts it into courses and refreshes the
 * adapter. Scrolling to the last row advances startIndex by maxNumber and loads the next page,
 * appended to the rows already held. A sort header click calls initAgain before fillData, so
 * paging restarts and late replies for the old sort are ignored. Back and the return button open
 * the screen named by the from extra.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.domain.Course;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 查询列表
 */
public class CourseListActivity extends Activity implements View.OnClickListener {
	/**
	 * The three result codes are set in msg.what by the fillData worker and read by handler.
	 */
	public final static int GET_COURSE_OK = 30;
	public final static int GET_COURSE_ERROR = 31;
	public final static int GET_COURSE_EMPTY = 32;
	private RelativeLayout rl_progressBar, rl_default_order, rl_study_days,
			rl_price, rl_study_time;
	private ImageView iv_study_days, iv_price;
	private TextView tv_default_order, tv_study_days, tv_price, tv_study_time;
	private ListView lv_course;
	private Button btn_return;
	private MyApplication melnonoShop;
	/**
	 * Request filters set by init, where an empty string means no restriction; km is not assigned
	 * anywhere in this class, so it is sent empty.
	 */
	private String fx = "", skdd = "", bb = "", bx = "", km = "", stime = "",
			etime = "";
	private String from; // 从哪里进入---搜索页面和选课页面 选课 red
	/**
	 * Values used: 0 default, 1 start time, 2 and 3 hours ascending and descending, 4 and 5 price
	 * ascending and descending.
	 */
	private int order; // 默认排序 确定是否要改变箭头方向
	/**
	 * Grows by maxNumber each time the last row is reached at rest, giving 0, 10, 20 and so on;
	 * initAgain sets it back to 0.
	 */
	private int startIndex = 0; // 开始条目索引
	private int maxNumber = 10; // 每页条目数(默认是10条)
	private String orderby = "sxsj"; // 默认按上线时间
	private String orderway = "asc";
	private List<Course> courses;
	private CourseAdapter adapter;
	private int sort; // 排序改变的次数，旧排序的结果不再显示
	/**
	 * Runs on the main thread and is the only place where a load result is stored into courses.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// arg1 is the sort the load was started for. A result of an earlier sort is dropped: the
			// load of the current one is still running.
			if (msg.arg1 != sort) {
				return;
			}
			switch (msg.what) {
			case GET_COURSE_OK:
				rl_progressBar.setVisibility(View.INVISIBLE);
				// The list in msg.obj is the earlier rows plus the new page, so assigning it
				// replaces courses rather than appending to it.
				courses = (List<Course>) msg.obj;
				// adapter is null on the first load and after initAgain, so a new adapter reading
				// courses is set; otherwise the existing one just redraws.
				if (adapter == null) {
					adapter = new CourseAdapter();
					lv_course.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case GET_COURSE_ERROR:
				rl_progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(CourseListActivity.this, "暂无更多相关信息",
						Toast.LENGTH_SHORT).show();
				break;
			case GET_COURSE_EMPTY:
				rl_progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(CourseListActivity.this, "暂无更多相关信息",
						Toast.LENGTH_SHORT).show();
				// Clears the list view; courses keeps whatever it held before.
				lv_course.setAdapter(null);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courselist);
		// 获得当前应用程序实例
		melnonoShop = (MyApplication) getApplicationContext();
		// 将当前Activity压入Intent栈
		melnonoShop.add(this);
		// 初始化控件
		init();
		// 设置监听器
		setlistener();

		fillData();

	}

	@Override
	protected void onDestroy() {
		// 把将要销毁的Activity移除
		melnonoShop.remove(this);
		super.onDestroy();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// getExtras() and the exam_class, study_palce and study_date strings are dereferenced
		// directly, so the starting Intent has to carry them; from is allowed to be missing.
		from = getIntent().getExtras().getString("from");
		String exam_class = getIntent().getExtras().getString("exam_class");
		String study_palce = getIntent().getExtras().getString("study_palce");
		String study_date = getIntent().getExtras().getString("study_date");
		bb = getIntent().getExtras().getString("bb");

		// 过滤参数
		if (!exam_class.equals("不限")) {
			bx = exam_class;
		} else { // 不限
			bx = "";
		}
		if (!study_palce.equals("不限")) {// 分校/上课地点
			// A value such as A/B gives fx A and skdd B; s[1] is read, so the text needs a slash.
			String[] s = study_palce.split("/");
			fx = s[0]; // 分校
			skdd = s[1];// 上课地点
			if (skdd.equals("空")) { // 上课地点为空
				skdd = "";
			}
		} else { // 不限
			fx = ""; // 分校
			skdd = "";// 上课地点
		}
		// Replacing 年 and dropping the final character turns 2014年09月 into 2014-09. That gives
		// stime 2014-09-01 and etime 2014-09-30, the month's last day.
		if (!study_date.equals("不限")) {// 开课时间 2014年 要转换成2014-02
			String str = study_date.replace("年", "-");
			String study_date_format = str.substring(0, str.length() - 1);
			String[] ym = study_date_format.split("-");
			stime = study_date_format + "-01";
			// GregorianCalendar months count from 0, hence the -1; for 2014-02 getActualMaximum
			// returns 28, so etime is 2014-02-28.
			etime = study_date_format + "-" + new GregorianCalendar(Integer.parseInt(ym[0]),
					Integer.parseInt(ym[1]) - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		} else { // 不限
			stime = "";
			etime = "";
		}

		order = 0;// 默认为0

		btn_return = (Button) findViewById(R.id.btn_return);

		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);

		rl_default_order = (RelativeLayout) findViewById(R.id.rl_default_order);
		tv_default_order = (TextView) findViewById(R.id.tv_default_order);

		rl_study_days = (RelativeLayout) findViewById(R.id.rl_study_days);
		tv_study_days = (TextView) findViewById(R.id.tv_study_days);
		iv_study_days = (ImageView) findViewById(R.id.iv_study_days);

		rl_price = (RelativeLayout) findViewById(R.id.rl_price);
		tv_price = (TextView) findViewById(R.id.tv_price);
		iv_price = (ImageView) findViewById(R.id.iv_price);

		rl_study_time = (RelativeLayout) findViewById(R.id.rl_study_time);
		tv_study_time = (TextView) findViewById(R.id.tv_study_time);

		lv_course = (ListView) findViewById(R.id.lv_course);
	}

	/**
	 * 设置监听器
	 */
	private void setlistener() {
		btn_return.setOnClickListener(this);

		// Clicks on the loading overlay reach onClick, which shows a wait message while a page
		// loads.
		rl_progressBar.setOnClickListener(this);

		rl_default_order.setOnClickListener(this);
		rl_study_days.setOnClickListener(this);
		rl_price.setOnClickListener(this);
		rl_study_time.setOnClickListener(this);

		// ListView监听事件
		lv_course.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// No rows yet (the first page was empty or failed, or a new sort is loading), or
					// a page still loading (the overlay shows): no next page is asked for.
					if (courses == null || rl_progressBar.getVisibility() == View.VISIBLE) {
						break;
					}
					// With 10 rows loaded, stopping with position 9 visible sets startIndex to 10
					// and requests rows 10 to 19.
					int lastPosition = lv_course.getLastVisiblePosition();
					int total = courses.size();
					if (lastPosition == total - 1) {
						startIndex += maxNumber;
						fillData();
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// 点击条目事件
		lv_course.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 开启课程详情Activity
				Course course = courses.get(position);
				String aid = course.getAid();// 课程标识
				String bc = course.getBc();// 班次号
				Intent intent = new Intent(CourseListActivity.this,
						CourseDetailsActivity.class);
				intent.putExtra("aid", aid);
				intent.putExtra("bc", bc);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			returnPre();
			break;
		case R.id.rl_progressBar:
			Toast.makeText(this, "正在加载数据，请稍后", Toast.LENGTH_SHORT).show();
			break;
		case R.id.rl_default_order: // 默认排序 恢复默认排序条件(上线时间asc)

			orderby = "sxsj";
			orderway = "asc";

			// The chosen header text turns red and the others grey, and the hours and price arrows
			// go back to their neutral image.
			tv_default_order.setTextColor(Color.parseColor("#cd2626"));
			tv_study_time.setTextColor(Color.parseColor("#77000000"));
			tv_study_days.setTextColor(Color.parseColor("#77000000"));
			tv_price.setTextColor(Color.parseColor("#77000000"));

			iv_price.setImageDrawable(getResources().getDrawable(
					R.drawable.arrow_default));
			iv_study_days.setImageDrawable(getResources().getDrawable(
					R.drawable.arrow_default));

			order = 0;
			initAgain();
			fillData();
			break;
		case R.id.rl_study_time: // 按开课时间排序

			orderby = "kksj";
			orderway = "asc";

			tv_study_time.setTextColor(Color.parseColor("#cd2626"));
			tv_study_days.setTextColor(Color.parseColor("#77000000"));
			tv_price.setTextColor(Color.parseColor("#77000000"));
			tv_default_order.setTextColor(Color.parseColor("#77000000"));

			iv_price.setImageDrawable(getResources().getDrawable(
					R.drawable.arrow_default));
			iv_study_days.setImageDrawable(getResources().getDrawable(
					R.drawable.arrow_default));

			// Start time sorts ascending only and has no arrow.
			order = 1;
			initAgain();
			fillData();
			break;
		// The first click on this header sorts ascending with an up arrow. A further click while
		// order is 2 sorts descending with a down arrow, and a click while order is 3 goes back to
		// ascending.
		case R.id.rl_study_days: // 按学时升序<->降序排列
			orderby = "xs";
			if (order != 2) {// 改变颜色
				orderway = "asc";

				tv_study_days.setTextColor(Color.parseColor("#cd2626"));
				tv_price.setTextColor(Color.parseColor("#77000000"));
				tv_study_time.setTextColor(Color.parseColor("#77000000"));
				tv_default_order.setTextColor(Color.parseColor("#77000000"));

				iv_study_days.setImageDrawable(getResources().getDrawable(
						R.drawable.arrow_up));
				iv_price.setImageDrawable(getResources().getDrawable(
						R.drawable.arrow_default));
				order = 2;
			} else {
				orderway = "desc";

				iv_study_days.setImageDrawable(getResources().getDrawable(
						R.drawable.arrow_down));
				order = 3;
			}
			initAgain();
			fillData();
			break;
		// Works like the hours header, with order 4 for ascending and 5 for descending; coming
		// from any other order starts ascending.
		case R.id.rl_price:
			orderby = "xf";
			if (order != 4) {

				orderway = "asc";

				tv_price.setTextColor(Color.parseColor("#cd2626"));
				tv_study_days.setTextColor(Color.parseColor("#77000000"));
				tv_study_time.setTextColor(Color.parseColor("#77000000"));
				tv_default_order.setTextColor(Color.parseColor("#77000000"));

				iv_price.setImageDrawable(getResources().getDrawable(
						R.drawable.arrow_up));
				iv_study_days.setImageDrawable(getResources().getDrawable(
						R.drawable.arrow_default));
				order = 4;
			} else {
				orderway = "desc";

				iv_price.setImageDrawable(getResources().getDrawable(
						R.drawable.arrow_down));
				order = 5;
			}

			initAgain();
			fillData();
			break;
		}
	}

	/**
	 * 改变排序方式时初始化布局
	 */
	private void initAgain() {
		// This resets paging and drops both the list and the adapter. The next fillData result
		// then replaces rows instead of appending, and GET_COURSE_OK builds a fresh adapter. A
		// result still on its way for the old sort is dropped.
		sort++;
		// Paging restarts at the first page of 10 rows.
		startIndex = 0;
		maxNumber = 10;
		courses = null;
		adapter = null;
		lv_course.setAdapter(null);
	}

	/**
	 * 填充数据
	 * 
	 * orderby: sxsj为默认（上线时间），kksj(开课时间)，xs(学时)，xf(价格)
	 * orderway: asc或desc （升序或降序）
	 */
	private void fillData() {
		// Stays visible until handler receives a message for the current sort; a reply for an
		// older sort returns early and does not hide it.
		rl_progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			// arg1 takes the value of sort when the thread object is built on the main thread, so
			// the reply can be matched to the sort it was started for.
			Message msg = handler.obtainMessage(0, sort, 0);
			// A copy of the rows shown, taken on the main thread; the adapter's list is set only
			// there, from msg.obj.
			List<Course> list = courses == null ? null : new ArrayList<Course>(courses);

			public void run() {
				try {
					// The filter, paging and order fields are read on the worker thread at the
					// moment the request runs.
					byte[] data = SendRequest.getCourseByCondition(
							CourseListActivity.this, fx, skdd, bb, bx, km,
							stime, etime, startIndex, maxNumber, orderby,
							orderway);

					// When list is null (on first load or after initAgain), the parsed page
					// replaces it. Otherwise it is appended, so GET_COURSE_OK puts every row
					// loaded so far in courses, which the adapter reads.
					if (list == null) {// 新加
						list = JSONPaser.paseCourseList(data);// 解析
					} else {
						list.addAll(JSONPaser.paseCourseList(data));// 解析
					}
					// A null parse result gives GET_COURSE_EMPTY only for a first page; on later
					// pages it reaches ArrayList.addAll, which throws on null, and the catch sends
					// GET_COURSE_ERROR instead.
					if (list != null) {
						msg.what = GET_COURSE_OK;
						msg.obj = list;
					} else {
						msg.what = GET_COURSE_EMPTY;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = GET_COURSE_ERROR;
				} finally {
					// In finally, so exactly one message is sent per load whether parsing worked,
					// returned null or threw.
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	private class CourseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// courses is non-null whenever this adapter is set: handler creates it just after
			// assigning a non-null list, and initAgain clears both together.
			return courses.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up through courses in the item click listener, not through this
			// method.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// A recycled row is reused only when it is a LinearLayout, and its tag is taken to be
			// the ViewHolder set below; anything else is inflated fresh.
			if (convertView != null && convertView instanceof LinearLayout) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = View.inflate(CourseListActivity.this,
						R.layout.item_course_list2, null);
				holder = new ViewHolder();
				holder.tv_1 = (TextView) view.findViewById(R.id.tv_1);
				holder.tv_2 = (TextView) view.findViewById(R.id.tv_2);
				holder.tv_3 = (TextView) view.findViewById(R.id.tv_3);
				holder.tv_4 = (TextView) view.findViewById(R.id.tv_4);
				view.setTag(holder);
			}
			// 设置数据
			Course course = courses.get(position);
			holder.tv_1.setText(course.getTitle());
			holder.tv_2.setText(course.getSksj());
			holder.tv_3.setText("¥ " + course.getFeiyong());
			holder.tv_4.setText(course.getZsqk());

			return view;
		}

	}

	static class ViewHolder {
		TextView tv_1, tv_2, tv_3, tv_4;
	}

	/**
	 * 创建一个点击返回键的方法以便于使用
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnPre();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回上一界面的操作
	 */
	private void returnPre() {
		Intent intent;
		// A from value of red returns to RedActivity; any other value, or none, returns to
		// SelectActivity.
		if (from != null && from.equals("red")) {
			intent = new Intent(this, RedActivity.class);
		} else {
			intent = new Intent(this, SelectActivity.class);
		}
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
	/**
	 * 百度统计
	 */
	@Override
	protected void onResume() {
		// Paired with the StatService call in onPause.
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
}
