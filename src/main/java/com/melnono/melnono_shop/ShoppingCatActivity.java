/*
 * Shows the signed-in user's shopping cart, lets them open, delete or check out its courses, and
 * links to the collection and course-selection screens. fillData fetches and parses the cart list
 * on a worker thread and posts it to handler; on the main thread handler sums the fees, gathers
 * the course ids for checkout and binds a fresh CarAdapter. A long press opens a small popup whose
 * delete button removes that course on another thread and, on success, calls fillData again. The
 * popup, its content view and the long-pressed course are shared fields that the click, scroll,
 * key and destroy paths all check.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ShoppingCatActivity extends Activity implements View.OnClickListener {
	private Course clickCourse;
	private MyApplication melnonoShop;
	private RelativeLayout rl_shoppingcar_empty;
	private Button btn_go_collected;
	private Button btn_go_sellect;
	private Button btn_clearing;
	private Button btn_return;
	private TextView tv_totalMoney;
	private ListView lv_car;
	private Course course;
	private String username;
	private SharedPreferences sp;
	private boolean iflogin;
	/**
	 * Cart list from the last GET_SHOPPING_OK message; CarAdapter and both item listeners index
	 * into it by position.
	 */
	private List<Course> courses;
	private List<String> l_aid;
	/**
	 * Ids of the courses with a non-empty fee, rebuilt from l_aid on each successful load and sent
	 * to OrderActivity on checkout.
	 */
	private String[] s_aid;
	private CarAdapter adapter;
	private Float totalMoney;
	private PopupWindow popupWindow;
	private View contentView;
	private Course longClickCourse;
	private ImageButton ib_del;
	private String return_data;
	/**
	 * Values for Message.what that fillData and the delete thread post to handler.
	 */
	public static final int GET_SHOPPING_OK = 50;
	public static final int GET_SHOPPING_ERROR = 51;
	public static final int GET_SHOPPING_EMPTY = 52;
	private RelativeLayout rl_top;
	private RelativeLayout rl_progressBar;
	private LinearLayout ll_all_car;
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SHOPPING_OK:
				courses = (List<Course>) msg.obj;
				btn_clearing.setVisibility(View.VISIBLE);
				totalMoney = 0.0f;
				s_aid = null;
				l_aid = new ArrayList<String>();
				for (Course course : courses) {
					// Courses with an empty fee stay in the list but are left out of both the
					// total and the checkout ids.
					if (!course.getFeiyong().isEmpty()) {
						totalMoney += Float.parseFloat(course.getFeiyong());
						l_aid.add(course.getAid());
					}
				}
				s_aid = l_aid.toArray(new String[l_aid.size()]);
				// With this pattern a total of 12.5 shows as 12.50, and a total below 1, such as
				// 0.5, shows as .50 with no leading zero.
				DecimalFormat dFormat = new DecimalFormat("#.00");
				tv_totalMoney.setText("总金额：" + dFormat.format(totalMoney));
				// A new adapter is set on each load instead of notifying the old one, so the list
				// always reads the courses just assigned.
				adapter = new CarAdapter();
				lv_car.setAdapter(adapter);
				rl_progressBar.setVisibility(View.INVISIBLE);
				break;
			case GET_SHOPPING_ERROR:
				rl_progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(ShoppingCatActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
				break;
			case GET_SHOPPING_EMPTY:
				rl_progressBar.setVisibility(View.INVISIBLE);
				tv_totalMoney.setText("");
				btn_clearing.setVisibility(View.INVISIBLE);
				rl_shoppingcar_empty.setVisibility(View.VISIBLE);
				// Clears the rows. The courses field keeps its old list.
				lv_car.setAdapter(null);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoppingcart);
		// The activity registers itself with the application so that a back press can finish every
		// registered screen together.
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(this);
		// init must come first, because setlistener and fillData both use the views it looks up.
		init();
		setlistener();
		fillData();
	}

	private void init() {
		rl_shoppingcar_empty = (RelativeLayout) findViewById(R.id.rl_shoppingcar_empty);
		btn_go_collected = (Button) findViewById(R.id.btn_go_collected);
		btn_go_sellect = (Button) findViewById(R.id.btn_go_sellect);
		btn_clearing = (Button) findViewById(R.id.btn_clearing);
		ll_all_car = (LinearLayout) findViewById(R.id.ll_all_car);
		rl_top = (RelativeLayout) findViewById(R.id.rl_top);
		tv_totalMoney = (TextView) findViewById(R.id.tv_totalMoney);
		btn_return = (Button) findViewById(R.id.btn_return);
		lv_car = (ListView) findViewById(R.id.lv_car);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar_car);
		// 获取登录状态及用户名
		sp = getSharedPreferences("config", MODE_PRIVATE);
		// An empty string is used when no user name is stored, and it is sent as is to the cart
		// requests.
		username = sp.getString("username", "");
	}

	private void setlistener() {
		btn_go_collected.setOnClickListener(this);
		btn_go_sellect.setOnClickListener(this);
		btn_clearing.setOnClickListener(this);
		ll_all_car.setOnClickListener(this);
		rl_top.setOnClickListener(this);
		tv_totalMoney.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		rl_progressBar.setOnClickListener(this);
		lv_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// While a popup is open, a tap on a row is ignored; it does not close the popup.
				if (popupWindow != null && popupWindow.isShowing()) {
					return;
				}
				clickCourse = courses.get(position);
				String aid = clickCourse.getAid();
				String bc = clickCourse.getBc();
				Intent intent = new Intent(ShoppingCatActivity.this,
						CourseDetailsActivity.class);
				// The detail screen gets the course's aid and bc values as extras.
				intent.putExtra("aid", aid);
				intent.putExtra("bc", bc);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
		});
		lv_car.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Any earlier popup slides out first. Its end listener leaves the new popupWindow
				// set below alone.
				dismissPopupWindow();
				longClickCourse = courses.get(position);
				contentView = View.inflate(getApplicationContext(),
						R.layout.popup, null);
				ib_del = (ImageButton) contentView.findViewById(R.id.ib_del);
				ib_del.setOnClickListener(ShoppingCatActivity.this);
				popupWindow = new PopupWindow(contentView,
						ViewGroup.LayoutParams.WRAP_CONTENT, 60, false);
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 使得popup可以dismiss
				int[] location = new int[2];

				view.getLocationInWindow(location); // 获取点击条目的坐标
				popupWindow.showAtLocation(lv_car, Gravity.TOP | Gravity.RIGHT,
						20, location[1] + view.getHeight() / 2 - 30);
				// Slides the popup in from one full width to its right, over 300 ms.
				TranslateAnimation translateAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				translateAnimation.setDuration(300);
				contentView.startAnimation(translateAnimation);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		lv_car.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Any scroll callback on the list closes an open popup.
				dismissPopupWindow();
			}
		});
	}

	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			// Dismissal waits for the slide-out to end. For those 300 ms popupWindow is still
			// non-null and showing, so a repeated call restarts the animation. The end dismisses
			// this popup, and nulls popupWindow only if no newer popup has taken its place.
			final PopupWindow popup = popupWindow;
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			translateAnimation.setDuration(300);
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {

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

			contentView.startAnimation(translateAnimation);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// If a popup is open, Back only closes it, and returning false without calling super
			// keeps the activity.
			if (popupWindow != null && popupWindow.isShowing()) {
				dismissPopupWindow();
				return false;
			}
			MyApplication application = (MyApplication) getApplicationContext();
			List<Activity> activities = application.getActivities();
			// Finishes every activity the application has registered, this one included, before
			// the default Back handling runs.
			for (Activity activity : activities) {
				activity.finish();
			}
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Delivers a real key down/up pair through Instrumentation, so onKeyDown sees it like a
	 * hardware key. Failures are only logged.
	 */
	public static void simulateKey(final int keyCode) {
		new Thread() { // sendKeyDownUpSync 不能在主线程中调用
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(keyCode);
				} catch (Exception e) {
					Log.e("Exception when sendKeyDownUpSync", e.toString());
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_top:
			dismissPopupWindow();
			break;
		case R.id.btn_return:
			// The on-screen return button goes through onKeyDown, so an open popup is closed
			// first, just as with the Back key.
			simulateKey(KeyEvent.KEYCODE_BACK);
			break;
		case R.id.tv_totalMoney:
			dismissPopupWindow();
			break;
		case R.id.btn_clearing:
			Intent intent = new Intent(this, OrderActivity.class);
			// Sends the id array built in handleMessage under the "aid" key.
			intent.putExtra("aid", s_aid);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		case R.id.ll_all_car:
			dismissPopupWindow();
			break;
		case R.id.rl_progressBar_car:
			Toast.makeText(this, "正在加载数据，请稍后", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_go_collected:
			// 获取登录状态
			iflogin = sp.getBoolean("iflogin", false);
			Intent intent3;
			if (iflogin == true) {
				intent3 = new Intent(this, MyCollectionActivity.class);
			} else {
				intent3 = new Intent(this, LoginActivity.class);
				intent3.putExtra("aid", "shoppingCar");
			}
			startActivity(intent3);
			// This screen is finished, so the next screen replaces it instead of stacking on top.
			finish();
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		case R.id.btn_go_sellect:
			Intent intent2 = new Intent(this, SelectActivity.class);
			startActivity(intent2);
			finish();
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		case R.id.ib_del:
			// Deletes the course that was long-pressed. longClickCourse is read on the worker
			// thread.
			dismissPopupWindow();

			rl_progressBar.setVisibility(View.VISIBLE);
			new Thread() {
				// The message is taken when the thread object is built. After a successful delete,
				// fillData posts its own result and this message keeps what 0, so it falls into the
				// default branch and does nothing. Any other reply, or an exception, reports the
				// error code.
				Message message = handler.obtainMessage();

				public void run() {
					try {
						byte[] result = SendRequest.shoppingCart(
								ShoppingCatActivity.this, "del", username,
								longClickCourse.getAid());
						return_data = JSONPaser.paseShoppingCar(result);
						// Only an exact match with this reply text counts as a successful delete.
						if (return_data.equals("删除成功！")) {
							fillData();
						} else {
							message.what = GET_SHOPPING_ERROR;
						}
					} catch (Exception e) {
						e.printStackTrace();
						message.what = GET_SHOPPING_ERROR;
					} finally {
						handler.sendMessage(message);
					}
				};
			}.start();
			break;
		}
	}

	private void fillData() {
		rl_progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			// The parsed list goes to handleMessage in msg.obj, so only the main thread replaces
			// courses, which the adapter reads. A null list from the parser means the cart is empty.
			Message msg = handler.obtainMessage();

			public void run() {
				try {
					byte[] result = SendRequest.shoppingCart(
							ShoppingCatActivity.this, "list", username, null);
					msg.obj = JSONPaser.paseCarList(result);
					// The parser's result decides the message: null gives the empty-cart state,
					// any list gives the normal state.
					if (msg.obj == null) {
						msg.what = GET_SHOPPING_EMPTY;
					} else {
						msg.what = GET_SHOPPING_OK;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = GET_SHOPPING_ERROR;
				} finally {
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * getCount and getView read courses directly, so the adapter is valid only for the list it was
	 * created with.
	 */
	private class CarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return courses.size();
		}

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
			View view = null;
			ViewHolder holder = null;
			// A recycled row is reused only if it is a LinearLayout, whose tag holds its
			// ViewHolder. Otherwise a new row is inflated and tagged.
			if (null != convertView && convertView instanceof LinearLayout) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = View.inflate(ShoppingCatActivity.this,
						R.layout.item_shopping_car, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
				holder.tv_money = (TextView) view.findViewById(R.id.tv_money);
				holder.tv_study_time = (TextView) view
						.findViewById(R.id.tv_study_time);
				view.setTag(holder);
			}
			// Stores the row's course in the shared course field, which each getView call
			// overwrites.
			course = courses.get(position);
			holder.tv_title.setText(course.getTitle());
			// Shows the fee text as it came from the server, after the ¥ sign, without the total's
			// formatting.
			holder.tv_money.setText("\u00a5 " + course.getFeiyong());
			holder.tv_study_time.setText(course.getSksj());
			return view;
		}
	}

	/**
	 * Caches the three text views of a row, so findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		TextView tv_title;
		TextView tv_money;
		TextView tv_study_time;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a popup that is still open at once, before the window goes away, then drops
		// this activity from the application's list.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		melnonoShop.remove(this);
	}

	@Override
	protected void onResume() {
	    // Reports the page resume and pause to Baidu's StatService statistics, paired with
	    // onPause.
	    StatService.onResume(this); 
	    super.onResume();
	}

	@Override
	protected void onPause() {
	    StatService.onPause(this); 
	    super.onPause();
	}
}
