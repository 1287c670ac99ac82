/*
 * Shows the details of one course picked by the "aid" and "bc" extras, and lets the user collect
 * it, add it to the shopping cart or apply for it. Each network call runs on its own thread, takes
 * a Message from the shared handler, sets its what code (and obj for the course) and sends it
 * back. The handler runs on the main thread, hides the progress overlay and updates views, toasts
 * or a dialog. Login state and username come from the "config" preferences and are read again when
 * the login screen returns result code 1. A three-page pager holds feature, content and address
 * text, and tab clicks and page changes move a bottom-line indicator.
 */
package com.melnono.melnono_shop;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.domain.Course;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;
import com.melnono.melnono_shop.fragment.MyFragmentPagerAdapter;
import com.melnono.melnono_shop.fragment.TestFragment;

import java.util.ArrayList;

public class CourseDetailsActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Written by the loading thread, then set again on the main thread from the message object.
	 */
	private Course course;
	private Button btn_return, btn_add_car, btn_apply,bt_sure,bt_cancle;
	private TextView tvTabFeature, tvTabContent, tvTabAddress,tv_dialog_content;
	private TextView tv_title1, tv_title2, tv_studu_time, tv_studu_palce, tv_tuition,
			tv_other;
	private CheckBox cb_collection;
	private ImageView ivBottomLine;
	private ViewPager mPager;

	private Fragment featureFragment, contentFragment, addressFragment;
	private ArrayList<Fragment> fragmentsList;

	/**
	 * Layout width of the indicator image in pixels, used to centre it under the first tab.
	 */
	private int bottomLineWidth;

	/**
	 * Page selected last. onPageSelected uses it to choose the start point of the slide.
	 */
	private int currIndex = 0;
	/**
	 * Left inset that centres the indicator in the first third of the screen. For example, screenW
	 * 1080 and a width of 120 give (360 - 120) / 2 = 120.
	 */
	private int offset = 0;
	/**
	 * Slide targets for the second and third tabs. With screenW 1080, position_one is 360 - 15 =
	 * 345 and position_two is 690.
	 */
	private int position_one, position_two;

	private SharedPreferences sp;
	private boolean iflogin;
	/**
	 * action and return_data are written by the cart thread. The handler later reads return_data
	 * and shows it in the dialog.
	 */
	private String aid, bc, username,action,return_data;

	private MyApplication melnonoShop;
	private AlertDialog dialog;
	
	private RelativeLayout rl_progressBar;
	// Set while an error handler puts the box back, so that no request follows.
	private boolean reverting;

	// Message codes handled by the handler
	public static final int GET_COURSE_OK = 40;
	public static final int GET_COURSE_ERROR = 41;
	public static final int ADD_COLLECT_OK = 42;
	public static final int ADD_COLLECT_ERROE = 43;
	public static final int DEL_COLLECT_OK = 44;
	public static final int DEL_COLLECT_ERROE = 45;
	public static final int ADD_COLLECT_AGAIN = 46;
	public static final int ADD_SHOPPINGCAR_OK = 47;
	public static final int ADD_SHOPPINGCAR_ERROR = 48;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coursedetails);
		melnonoShop = (MyApplication) getApplicationContext();
		// The application object holds this activity from here until onDestroy removes it.
		melnonoShop.add(this);
		// init must come first: fillData's reply and the listeners use the views, aid and username
		// that it sets.
		init();
		fillData();
		setlistener();
	}

	@Override
	protected void onDestroy() {
		melnonoShop.remove(this);
		super.onDestroy();
	}

	private void init() {
		// The launching intent must carry extras, because aid and bc are read straight from them.
		Bundle data = getIntent().getExtras();
		aid = data.getString("aid");
		bc = data.getString("bc");
		sp = getSharedPreferences("config", MODE_PRIVATE);
		// With no saved login, iflogin is false and username is the empty string.
		iflogin = sp.getBoolean("iflogin", false);
		username = sp.getString("username", "");
		ivBottomLine = (ImageView) this.findViewById(R.id.iv_bottom_line);
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		offset = (int) ((screenW / 3.0 - bottomLineWidth) / 2);

		position_one = (int) (screenW / 3.0) - 15;
		position_two = position_one * 2;

		tvTabFeature = (TextView) this.findViewById(R.id.tv_tab_feature);
		tvTabContent = (TextView) this.findViewById(R.id.tv_tab_content);
		tvTabAddress = (TextView) this.findViewById(R.id.tv_tab_address);
		// The indices follow the page order built in the handler: 0 feature, 1 content, 2 address.
		tvTabFeature.setOnClickListener(new MyOnClickListener(0));
		tvTabContent.setOnClickListener(new MyOnClickListener(1));
		tvTabAddress.setOnClickListener(new MyOnClickListener(2));
		mPager = (ViewPager) this.findViewById(R.id.vPager);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		btn_return = (Button) findViewById(R.id.btn_return);
		tv_title1 = (TextView) findViewById(R.id.tv_title1);
		tv_title2 = (TextView) findViewById(R.id.tv_title2);
		tv_studu_time = (TextView) findViewById(R.id.tv_studu_time);
		tv_studu_palce = (TextView) findViewById(R.id.tv_studu_palce);
		tv_tuition = (TextView) findViewById(R.id.tv_tuition);
		tv_other = (TextView) findViewById(R.id.tv_other);
		cb_collection = (CheckBox) findViewById(R.id.cb_collection);
		btn_add_car = (Button) findViewById(R.id.btn_add_car);
		btn_apply = (Button) findViewById(R.id.btn_apply);
		
		rl_progressBar=(RelativeLayout) findViewById(R.id.rl_progressBar);
	}

	private void setlistener() {
		btn_return.setOnClickListener(this);
		btn_add_car.setOnClickListener(this);
		btn_apply.setOnClickListener(this);
		// A CheckBox calls this listener for setChecked from code as well as for taps. That is why
		// the error cases in the handler raise reverting before they reset the box.
		cb_collection
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (reverting) {
							return;
						}
						// A user who is not logged in gets the box unchecked and the login screen
						// opened with request code 1. onActivityResult handles the result.
						if (!iflogin) {
							cb_collection.setChecked(false);
							Intent intent = new Intent(CourseDetailsActivity.this,
									LoginActivity.class);
							intent.putExtra("aid", aid);
							Toast.makeText(CourseDetailsActivity.this, "请先登录",
									Toast.LENGTH_SHORT).show();
							startActivityForResult(intent, 1);
							overridePendingTransition(R.anim.tran_next_in,
									R.anim.tran_next_out);
						} else {
							// The overlay stays visible until the handler receives the reply,
							// whatever its code.
							rl_progressBar.setVisibility(View.VISIBLE);
							if (isChecked) {
								new Thread() {
									// The message is obtained when the thread object is built, so
									// its what stays 0 unless the reply sets it. A code other than
									// "1" or "2" matches no case, so the handler only hides the
									// overlay.
									Message message = handler.obtainMessage();

									public void run() {

										try {
											String code = JSONPaser
													.paseCollect(SendRequest
															.addCollect(
																	CourseDetailsActivity.this,
																	username,
																	aid, bc));
											if (code.equals("1"))
												message.what = ADD_COLLECT_OK;
											else if (code.equals("2"))
												message.what = ADD_COLLECT_AGAIN;

										} catch (Exception e) {
											message.what = ADD_COLLECT_ERROE;
											e.printStackTrace();
										} finally {
											// Sending in finally lets the handler hide the overlay
											// after success and after an exception alike.
											handler.sendMessage(message);
										}
									}
								}.start();
							} else {
								new Thread() {
									Message message = handler.obtainMessage();

									public void run() {
										try {
											String code = JSONPaser
													.paseCollect(SendRequest
															.delCollect(
																	CourseDetailsActivity.this,
																	username,
																	aid));
											// Only code "1" counts as removed. Any other reply
											// leaves what at 0 and is ignored apart from hiding
											// the overlay.
											if (code.equals("1")) {
												message.what = DEL_COLLECT_OK;
											}
										} catch (Exception e) {
											message.what = DEL_COLLECT_ERROE;
											e.printStackTrace();
										} finally {
											handler.sendMessage(message);
										}
									}
								}.start();
							}
						}
					}
				});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			returnPre();
			break;
		case R.id.btn_add_car:
			if (iflogin) {
				rl_progressBar.setVisibility(View.VISIBLE);
				// The "add" action goes through a field because the thread below reads it when it
				// builds the request.
				action="add";
				new Thread() {
					Message message = handler.obtainMessage();

					public void run() {
						try {
							// return_data is set before the message is sent, so the dialog text is
							// ready when the handler runs.
							return_data=JSONPaser.paseShoppingCar(SendRequest.shoppingCart(CourseDetailsActivity.this, action, username, aid));
							message.what=ADD_SHOPPINGCAR_OK;
						} catch (Exception e) {
							message.what=ADD_SHOPPINGCAR_ERROR;
							e.printStackTrace();
						} finally {
							handler.sendMessage(message);
						}
					}
				}.start();
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("aid", aid);
				Toast.makeText(CourseDetailsActivity.this, "请先登录",
						Toast.LENGTH_SHORT).show();
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
			break;
		case R.id.btn_apply:
			if (iflogin) {
				Intent intent = new Intent(this, OrderActivity.class);
				// OrderActivity takes an array of course ids. Here it holds just this one.
				String[] aid_arr = { aid };
				intent.putExtra("aid", aid_arr);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("aid", aid);
				Toast.makeText(CourseDetailsActivity.this, "请先登录",
						Toast.LENGTH_SHORT).show();
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
			break;
		// bt_sure and bt_cancle exist only inside the dialog built on ADD_SHOPPINGCAR_OK, and that
		// step is also where dialog is assigned.
		case R.id.bt_sure:
			dialog.dismiss();
			Intent intent = new Intent(this, ShoppingCatActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in,
					R.anim.tran_next_out);
			break;
		case R.id.bt_cancle:
			dialog.dismiss();
			break;
		}
	}

	private void fillData() {
		new Thread() {
			Message msg = handler.obtainMessage();

			public void run() {
				try {
					// Waits one second before requesting the course.
					sleep(1000);
					course = JSONPaser.paseCourseDetails(SendRequest
							.getCourseDetails(CourseDetailsActivity.this,
									username, aid));
					msg.what = GET_COURSE_OK;
					msg.obj = course;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = GET_COURSE_ERROR;
				} finally {
					handler.sendMessage(msg);
				}
				super.run();
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			rl_progressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case GET_COURSE_OK:
				course = (Course) msg.obj;
				// A null course is treated as expired: a toast appears and the screen closes.
				if (course == null) {
					Toast.makeText(CourseDetailsActivity.this, "课程已过期",
							Toast.LENGTH_SHORT).show();
					returnPre();
				} else {
					// Only is_collect 1 checks the box. Any other value leaves it as laid out.
					if (1 == course.getIs_collect()) {
						cb_collection.setChecked(true);
					}

					tv_title1.setText(course.getTitle());
					tv_title2.setText(course.getBb());
					tv_studu_time.setText("上课时间：" + course.getSksj());
					tv_studu_palce.setText("上课地点：" + course.getKcdd());
					tv_tuition.setText("¥ " + course.getFeiyong());
					// Html.fromHtml renders the server's markup in the text view.
					tv_other.setText(Html.fromHtml(course.getOther()));

					fragmentsList = new ArrayList<Fragment>();

					featureFragment = TestFragment.newInstance(Html.fromHtml(
							course.getKcts()).toString());
					contentFragment = TestFragment.newInstance(Html.fromHtml(
							course.getKcsm()).toString());
					// The address page is built as HTML and turned into plain text, so the <br>
					// becomes a line break between address and phone.
					addressFragment = TestFragment.newInstance(Html.fromHtml(
							"地址：" + course.getFx_dizhi() + "<br>联系电话："
									+ course.getFx_dianhua()).toString());

					fragmentsList.add(featureFragment);
					fragmentsList.add(contentFragment);
					fragmentsList.add(addressFragment);
					// A new adapter is attached on each successful load, holding the three pages
					// in tab order.
					mPager.setAdapter(new MyFragmentPagerAdapter(
							getSupportFragmentManager(), fragmentsList));
					mPager.setCurrentItem(0);
				}
				break;
			case GET_COURSE_ERROR:
				Toast.makeText(CourseDetailsActivity.this, "获取数据失败",
						Toast.LENGTH_SHORT).show();
				break;
			case ADD_COLLECT_OK:
				Toast.makeText(CourseDetailsActivity.this, "收藏成功",
						Toast.LENGTH_SHORT).show();
				break;
			case ADD_COLLECT_ERROE:
				Toast.makeText(CourseDetailsActivity.this, "添加收藏错误！",
						Toast.LENGTH_SHORT).show();
				// The box is put back without a delete request.
				reverting = true;
				cb_collection.setChecked(false);
				reverting = false;
				break;
			case DEL_COLLECT_OK:
				Toast.makeText(CourseDetailsActivity.this, "已删除",
						Toast.LENGTH_SHORT).show();
				break;
			case DEL_COLLECT_ERROE:
				Toast.makeText(CourseDetailsActivity.this, "删除收藏错误！",
						Toast.LENGTH_SHORT).show();
				// The box is put back without an add request.
				reverting = true;
				cb_collection.setChecked(true);
				reverting = false;
				break;
			case ADD_SHOPPINGCAR_OK:
				// Once Back has closed the screen, the reply shows no dialog on its window.
				if (isFinishing()) {
					break;
				}
				// A new dialog is inflated for each successful add. Its two buttons send clicks to
				// this activity's onClick.
				AlertDialog.Builder builder = new AlertDialog.Builder(CourseDetailsActivity.this);
				View view = View.inflate(CourseDetailsActivity.this,R.layout.dialog_twobutton_shopping, null);
				dialog = builder.create();
				// Zero spacing lets the custom layout fill the dialog.
				dialog.setView(view,0, 0, 0, 0);
				dialog.show();
				
				tv_dialog_content=(TextView) view.findViewById(R.id.tv_dialog_content);
				tv_dialog_content.setText(return_data);
				bt_sure=(Button) view.findViewById(R.id.bt_sure);
				bt_cancle=(Button) view.findViewById(R.id.bt_cancle);
				bt_sure.setOnClickListener(CourseDetailsActivity.this);
				bt_cancle.setOnClickListener(CourseDetailsActivity.this);
				break;
			case ADD_SHOPPINGCAR_ERROR:
				Toast.makeText(CourseDetailsActivity.this, "添加购物车失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * The start point of the slide depends on the previous page. For example, going from page
		 * 0 to 2 slides from offset to position_two and greys the feature tab, then the address
		 * tab turns red.
		 */
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tvTabContent.setTextColor(Color.parseColor("#88000000"));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, 0, 0, 0);
					tvTabAddress.setTextColor(Color.parseColor("#88000000"));
				}
				tvTabFeature.setTextColor(Color.parseColor("#cd2626"));
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_one, 0,
							0);
					tvTabFeature.setTextColor(Color.parseColor("#88000000"));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two,
							position_one, 0, 0);
					tvTabAddress.setTextColor(Color.parseColor("#88000000"));
				}
				tvTabContent.setTextColor(Color.parseColor("#cd2626"));
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_two, 0,
							0);
					tvTabFeature.setTextColor(Color.parseColor("#88000000"));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one,
							position_two, 0, 0);
					tvTabContent.setTextColor(Color.parseColor("#88000000"));
				}
				tvTabAddress.setTextColor(Color.parseColor("#cd2626"));
				break;
			}
			currIndex = position;
			// setFillAfter keeps the indicator at its end point, which the next slide treats as
			// its start.
			animation.setFillAfter(true);
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}

	}

	/**
	 * Each instance is fixed to one page index when created and selects that page on click.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 counts; requestCode is not checked. Login state is read again from
		// preferences, and the box takes the "iscollect" extra, which is 0 when absent.
		if (1 == resultCode) {
			iflogin = sp.getBoolean("iflogin", false);
			username = sp.getString("username", "");
			int collect = data.getIntExtra("iscollect", 0);
			if (1 == collect) {
				cb_collection.setChecked(true);
			} else {
				cb_collection.setChecked(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the backward transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnPre();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * overridePendingTransition right after finish sets the closing animation for this screen.
	 */
	private void returnPre() {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	protected void onResume() {
		// Reports the screen's resume to the statistics service; onPause reports the matching
		// pause.
		StatService.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
}
