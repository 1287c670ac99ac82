/*
 * Lists the current user's collected courses, loading them on a background thread whenever the
 * screen starts and handing the result to the UI thread through handler with code 50, 51 or 52.
 * Tapping a row opens CourseDetailsActivity with that row's aid and bc. A long press shows a
 * delete button in a popup beside the row; deleting sends a request and reloads the list on
 * success. The long-press, scroll, back-key and click handlers share the popup and close it
 * through dismissPopupWindow. A progress overlay shows while a request runs, and each result code
 * hides it.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.domain.Course;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.List;

public class MyCollectionActivity extends Activity implements OnClickListener {

	private LinearLayout ll_all;
	private RelativeLayout rl_top;
	private TextView tv_describe;
	private Button btn_return;
	private ListView lv_collect;
	/**
	 * Characters 9 to 12 of this text are coloured red once the list loads.
	 */
	private String collectTip = "你收藏了以下班别，马上报名吧！";
	/**
	 * Set only by handler on the UI thread; the adapter and both item listeners index into it by
	 * position.
	 */
	private List<Course> courses;
	private Course clickCourse;
	/**
	 * The row chosen by the last long press; the delete button removes this course.
	 */
	private Course longClickCourse;
	/**
	 * Overwritten by each getView call with the row being bound.
	 */
	private Course course;
	/**
	 * The delete popup that is open or closing; null before the first long press.
	 */
	private PopupWindow popupWindow;
	private CourseAdapter adapter;
	/**
	 * Root view of the newest popup; both slide animations run on it.
	 */
	private View contentView;
	private ImageButton ib_del;
	private RelativeLayout rl_progressBar;
	private SharedPreferences sp;
	/**
	 * Read once in init from the config preferences, empty when no user is stored, and sent as is
	 * with every request.
	 */
	private String username;
	private MyApplication melnonoShop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollection);
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(MyCollectionActivity.this);
		init();
		setlistener();
	}
	
	@Override
	protected void onStart() {
		// Reloads on every start, so coming back from the details screen refreshes the list.
		fillData();
		super.onStart();
	}

	private void init() {
		ll_all = (LinearLayout) findViewById(R.id.ll_all);
		rl_top = (RelativeLayout) findViewById(R.id.rl_top);
		tv_describe = (TextView) findViewById(R.id.tv_describe);
		btn_return = (Button) findViewById(R.id.btn_return);
		lv_collect = (ListView) findViewById(R.id.lv_collect);
		
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar_coll);
		
		//获取用户信息
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		username = sp.getString("username", "");
	}

	private void setlistener() {
		// Taps on the page background, the header or the description all close the popup.
		ll_all.setOnClickListener(this);
		rl_top.setOnClickListener(this);
		tv_describe.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		
		// Taps on the overlay while loading only show a toast.
		rl_progressBar.setOnClickListener(this);

		lv_collect.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Navigation is skipped while a popup is showing, which includes its 300 ms
				// slide-out.
				if (popupWindow == null || !(popupWindow.isShowing())) {
					clickCourse = courses.get(position);
					String aid = clickCourse.getAid();
					String bc = clickCourse.getBc();
					Intent intent = new Intent(MyCollectionActivity.this, CourseDetailsActivity.class);
					intent.putExtra("aid", aid);
					intent.putExtra("bc", bc);
					startActivity(intent);
					overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
				}

			}

		});

		/*
		 * 长按显示删除菜单 1.长按事件 2.定义popupWindow样式
		 */
		lv_collect.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Starts closing any earlier popup before a new one replaces the popupWindow
				// field.
				dismissPopupWindow();
				// 获得长按条目对象
				longClickCourse = courses.get(position);
				// 从组件获取一个视图对象
				contentView = View.inflate(getApplicationContext(), R.layout.popup, null);
				// The delete button reports to this activity's onClick under R.id.ib_del.
				ib_del = (ImageButton) contentView.findViewById(R.id.ib_del);
				ib_del.setOnClickListener(MyCollectionActivity.this);
				// 定义popupWindow
				popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, 60, false);
				// 设置背景色
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// The popup is 60 pixels tall and sits 20 pixels from the right edge; its top is
				// the row's middle minus 30, which centres it on the row. For a row at y 400 that
				// is 120 high: 400 + 60 - 30 = 430, so the popup spans 430 to 490 around the row's
				// middle at 460.
				int[] location = new int[2];
				// 获取条目在窗口中的位置
				view.getLocationInWindow(location);
				// 在指定的位置显示popWindow
				popupWindow.showAtLocation(lv_collect, Gravity.RIGHT | Gravity.TOP, 20, location[1] + (view.getHeight() / 2) - 30);

				// 动画
				TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.f, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF,
						0.f, Animation.RELATIVE_TO_SELF, 0.f);
				// Slides in from one popup width to the right over 300 ms.
				translateAnimation.setDuration(300);
				contentView.startAnimation(translateAnimation);

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		// 滚动时消隐popupWindow
		lv_collect.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Any scroll callback closes the popup, since it is placed at the row's window
				// position and would no longer line up.
				dismissPopupWindow();
			}
		});

	}

	// 消隐popupWindow
	private void dismissPopupWindow() {
		// The popup is dismissed only when the 300 ms slide-out ends; until then isShowing stays
		// true. popupWindow is nulled then unless a newer popup has taken its place.
		if (popupWindow != null && popupWindow.isShowing()) {
			// Captured locally so the end callback closes this popup and not whatever popupWindow
			// holds by then.
			final PopupWindow popup = popupWindow;
			// 动画
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 1.f, Animation.RELATIVE_TO_SELF,
					0.f, Animation.RELATIVE_TO_SELF, 0.f);
			// The slide-out mirrors the 300 ms slide-in and moves one width to the right.
			translateAnimation.setDuration(300);
			// 设置动画行为
			translateAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					popup.dismiss();
					if (popupWindow == popup) {
						popupWindow = null;
					}
				}
			});
			// contentView belongs to popupWindow here, because the long-press handler calls this
			// method before it inflates a new view.
			contentView.startAnimation(translateAnimation);
		}
	}

	// 监听返回按键，关闭popupWindow或者返回上一页
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a popup is showing, back only closes it and returns false without reaching the
			// superclass.
			if (popupWindow != null && popupWindow.isShowing()) {
				dismissPopupWindow();
				return false;
			}
			// Otherwise the screen finishes with the backward transition, and the key still goes
			// to the superclass.
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_top:
			dismissPopupWindow();
			break;
		case R.id.btn_return:
			// The return button closes an open popup first; leaving takes a second press.
			if (popupWindow != null && popupWindow.isShowing()) {
				dismissPopupWindow();
			} else {
				finish();
				overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			}
			break;
		case R.id.ll_all:
			dismissPopupWindow();
			break;
		case R.id.tv_describe:
			dismissPopupWindow();
			break;
		case R.id.rl_progressBar_coll:
			Toast.makeText(MyCollectionActivity.this, "正在加载数据，请稍后", Toast.LENGTH_SHORT).show();
			break;
		case R.id.ib_del:
			// Closes the popup and shows the overlay before the network calls start.
			dismissPopupWindow();
			rl_progressBar.setVisibility(View.VISIBLE);

			new Thread() {
				// Obtained when the thread object is built, on the UI thread, and sent once from
				// the finally block.
				Message message = handler.obtainMessage();

				public void run() {
					try {
						// A reply parsed to "1" counts as a deleted course and triggers a fresh
						// fetch. Any other reply gives GET_COURSE_ERROR, and a null reply throws
						// inside the try and ends the same way.
						if (JSONPaser.paseCollect(SendRequest.delCollect(MyCollectionActivity.this, username, longClickCourse.getAid())).equals("1")) {
							byte[] courseArr = SendRequest.getCollect(MyCollectionActivity.this, username);
							// The list goes to handler, so only the UI thread replaces what the adapter reads.
							message.obj = JSONPaser.paseCollectList(courseArr);
							// A null list means nothing is left collected; the return still passes
							// through finally, which sends the message.
							if (message.obj == null) {
								message.what = GET_COURSE_EMPTY;
								return;
							}
							message.what = GET_COURSE_OK;
						} else {
							message.what = GET_COURSE_ERROR;
						}

					} catch (Exception e) {
						// A failure in either request or in parsing is reported as
						// GET_COURSE_ERROR.
						e.printStackTrace();
						message.what = GET_COURSE_ERROR;
					} finally {
						handler.sendMessage(message);
					}
				}
			}.start();

			break;
		default:
			break;
		}

	}

	/**
	 * 填充数据
	 */
	private void fillData() {
		// Shows the overlay first; the handler hides it for each of the three result codes.
		rl_progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			// Same single-message pattern as the delete thread: built on the calling thread,
			// filled in run, and sent in finally even after the early return.
			Message msg = handler.obtainMessage();

			@Override
			public void run() {
				try {
					byte[] courseArr = SendRequest.getCollect(MyCollectionActivity.this, username);
					msg.obj = JSONPaser.paseCollectList(courseArr);
					if (msg.obj == null) {
						msg.what = GET_COURSE_EMPTY;
						return;
					}
					msg.what = GET_COURSE_OK;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = GET_COURSE_ERROR;
				} finally {
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/*********************************************************************************************************************	ListView填充数据
	 **************************************************************************************************/
	public static final int GET_COURSE_OK = 50;
	public static final int GET_COURSE_ERROR = 51;
	public static final int GET_COURSE_EMPTY = 52;

	/**
	 * Field initializers run on the UI thread that creates the activity, so this Handler delivers
	 * there, where views and courses may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_COURSE_OK:
				rl_progressBar.setVisibility(View.INVISIBLE);
				SpannableStringBuilder style = new SpannableStringBuilder(collectTip);
				// Colours collectTip from index 9 up to, but not including, 13, which is four
				// characters.
				style.setSpan(new ForegroundColorSpan(Color.parseColor("#cd2626")), 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_describe.setText(style);
				// The list arrives as the message object and replaces courses only here, with a
				// new adapter built over it.
				courses = (List<Course>) msg.obj;
				adapter = new CourseAdapter();
				lv_collect.setAdapter(adapter);
				break;
			case GET_COURSE_ERROR:
				rl_progressBar.setVisibility(View.INVISIBLE);
				// On failure the previous list and description stay as they were.
				Toast.makeText(MyCollectionActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
				break;
			case GET_COURSE_EMPTY:
				rl_progressBar.setVisibility(View.INVISIBLE);
				tv_describe.setText("你还没有收藏任何班级信息");
				// Removing the adapter clears any rows left from an earlier load.
				lv_collect.setAdapter(null);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only attached in the GET_COURSE_OK branch, after courses holds a non-null list, so getCount
	 * can read it directly.
	 */
	private class CourseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return courses.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed through the adapter; the item listeners read courses by
			// position instead.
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
			// A recycled row is reused only if it is a LinearLayout, and its tag is then expected
			// to be the ViewHolder set below.
			if (convertView != null && convertView instanceof LinearLayout) { // 判断不为空，并且这个条目布局是不是LinearLayout,缓存数据
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else { // 生成新对象数据
				view = View.inflate(MyCollectionActivity.this, R.layout.item_collect, null);
				holder = new ViewHolder();
				holder.tv_1 = (TextView) view.findViewById(R.id.tv_1); // 标题
				holder.tv_2 = (TextView) view.findViewById(R.id.tv_2);
				holder.tv_3 = (TextView) view.findViewById(R.id.tv_3);
				holder.tv_4 = (TextView) view.findViewById(R.id.tv_4); // 上课时间
				holder.tv_5 = (TextView) view.findViewById(R.id.tv_5); // 上课地点
				holder.tv_6 = (TextView) view.findViewById(R.id.tv_6);

				view.setTag(holder);
			}
			// Every field is set on each bind, so a reused row keeps no text from its earlier
			// course.
			course = courses.get(position);
			holder.tv_1.setText(course.getTitle()); // 标题
			holder.tv_2.setText(course.getBx());
			holder.tv_3.setText(course.getKm());
			holder.tv_4.setText(course.getSksj()); // 上课时间
			holder.tv_5.setText(course.getKcdd()); // 上课地点
			holder.tv_6.setText(course.getXs());

			return view;
		}

	}

	/**
	 * Caches the six text views so findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		TextView tv_1;
		TextView tv_2;
		TextView tv_3;
		TextView tv_4;
		TextView tv_5;
		TextView tv_6;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any open popup at once, before its window goes, and removes this screen from
		// the application's list, pairing the add in onCreate.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		melnonoShop.remove(MyCollectionActivity.this);
	}
	
	@Override
	protected void onResume() {
		// Each statistics onResume call is paired with the onPause call below.
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

}
