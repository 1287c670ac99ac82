/*
 * Personal-center screen: it shows the stored account name and login state from the "config"
 * preferences and sends taps on its rows to the login, order, collection and course screens.
 * Orders and collections are gated on the stored login flag. A fan-out menu at the bottom jumps to
 * top-level screens and finishes this one. Logging out through a two-button dialog resets the
 * config entries and clears the "collect" preferences. The activity registers itself with the
 * application object in onCreate and removes itself in onDestroy.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.myPathButton.composerLayout;

public class PersonalActivity extends Activity implements OnClickListener {

	private RelativeLayout rl_login;
	private RelativeLayout rl_my_order;
	private RelativeLayout rl_my_collection;
	private RelativeLayout rl_my_courses;
	/**
	 * Assigned in onStart rather than onCreate, so onClick relies on onStart having run before any
	 * tap.
	 */
	private SharedPreferences sp;
	private SharedPreferences sp_collect;
	private SharedPreferences.Editor editor_collect;
	private TextView tv_username;
	private TextView tv_iflogin;
	private Button btn_return;
	private String account;
	private boolean iflogin;
	private composerLayout clayout;
	private AlertDialog dialog;
	private TextView tv_dialog_content;
	private Button bt_sure;
	private Button bt_cancle;
	private MyApplication melnonoShop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		// The add here is paired with the remove in onDestroy, so the application object only
		// holds this activity while it is alive.
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(this);

		init();
		setlistener();

	}

	@Override
	protected void onDestroy() {
		melnonoShop.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Reread on every start, so coming back from the login screen shows the new name and
		// state; with nothing stored, the name defaults to "账号管理" and the state to not logged in.
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		account = sp.getString("account", "账号管理");
		iflogin = sp.getBoolean("iflogin", false);
		tv_username.setText(account);
		if (iflogin) {
			tv_iflogin.setText("注销");
		} else {
			tv_iflogin.setText("未登录");
		}
		super.onStart();
	}
/**
 * 初始化
 */
	private void init() {
		rl_login = (RelativeLayout) findViewById(R.id.rl_login);
		rl_my_order = (RelativeLayout) findViewById(R.id.rl_my_order);
		rl_my_collection = (RelativeLayout) findViewById(R.id.rl_my_collection);
		rl_my_courses = (RelativeLayout) findViewById(R.id.rl_my_courses);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_iflogin = (TextView) findViewById(R.id.tv_iflogin);
		btn_return = (Button) findViewById(R.id.btn_return);

		// 取得窗口属性
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 窗口的宽度
		int screenWidth = dm.widthPixels;
		// 菜单的图片
		int[] drawable = new int[] { R.drawable.shortcut_menu_home,
				R.drawable.shortcut_menu_filter, R.drawable.shortcut_menu_locate,
				R.drawable.shortcut_menu_shopping, R.drawable.shortcut_menu_center,
				R.drawable.shortcut_menu_more };

		clayout = (composerLayout) findViewById(R.id.test);
		// The fourth size argument comes from the screen width with integer division: a width of
		// 1080 gives 1080/2 - 1080/9 = 540 - 120 = 420.
		clayout.init(drawable, R.drawable.composer_button,
				R.drawable.composer_icn_plus, composerLayout.CENTERBOTTOM,
				screenWidth / 2 - screenWidth / 9, 300);
		// 监听事件
		OnClickListener clickit = new OnClickListener() {
			// The menu buttons' ids are matched against 100 to 105. Id 104 only collapses the menu
			// and stays on this screen; each other match opens its screen and finishes this one.
			public void onClick(View v) {
				Intent intent = new Intent();
				if (v.getId() == 100) {
					intent = new Intent(PersonalActivity.this,HomeActivity.class);
				} else if (v.getId() == 101) {
					intent = new Intent(PersonalActivity.this,SelectActivity.class);
				} else if (v.getId() == 102) {
					intent = new Intent(PersonalActivity.this,SchoolsActivity.class);
				} else if (v.getId() == 103) {
					intent = new Intent(PersonalActivity.this,ShoppingCatActivity.class);
				} else if (v.getId() == 104) {
					clayout.collapse();
					return;
				} else if (v.getId() == 105) {
					intent = new Intent(PersonalActivity.this,MoreActivity.class);
				}
				startActivity(intent);
				// Finishing here makes the chosen top-level screen replace this one instead of
				// stacking on top of it.
				finish();
				//设置切换动画
				overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			}
		};
		clayout.setButtonsOnClickListener(clickit);
		//点击根布局时不做处理
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlparent);
		// The empty listener consumes taps on the root layout so they are not handled anywhere
		// else.
		rl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
	}
/**
 * 设置监听器
 */
	private void setlistener() {
		rl_login.setOnClickListener(this);
		rl_my_order.setOnClickListener(this);
		rl_my_collection.setOnClickListener(this);
		rl_my_courses.setOnClickListener(this);
		btn_return.setOnClickListener(this);
	}
/**
 * 返回键关闭当前页面
 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the reverse transition; super still runs, so the default back
		// handling also happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			break;
		case R.id.rl_login:
			// The flag is reread on each tap rather than trusting the value from onStart, because
			// logging out on this screen changes it without a restart.
			iflogin = sp.getBoolean("iflogin", false);
			if (iflogin) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);// 创建
				View view = View.inflate(this, R.layout.dialog_twobutton, null);
				dialog = builder.create();
				dialog.setView(view, 0, 0, 0, 0);// 加载view到dialog
				dialog.show();
				tv_dialog_content = (TextView) view.findViewById(R.id.tv_dialog_content);
				tv_dialog_content.setText("确定要注销吗？");
				bt_sure = (Button) view.findViewById(R.id.bt_sure);
				bt_cancle = (Button) view.findViewById(R.id.bt_cancle);
				// The dialog buttons reuse this same onClick, which handles them in the bt_sure
				// and bt_cancle cases.
				bt_sure.setOnClickListener(this);
				bt_cancle.setOnClickListener(this);
			} else {
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
			break;
		case R.id.rl_my_order:
			iflogin = sp.getBoolean("iflogin", false);
			if (iflogin) {
				intent = new Intent(this, MyOrderActivity.class);
			} else {
				// When logged out, the user gets a toast and is then sent to the login screen
				// instead of orders.
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				intent = new Intent(this, LoginActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		// 我的收藏
		case R.id.rl_my_collection:
			iflogin = sp.getBoolean("iflogin", false);
			if (iflogin) {
				intent = new Intent(this, MyCollectionActivity.class);
			} else {
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				intent = new Intent(this, LoginActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		// 我的课程
		case R.id.rl_my_courses:
			// Courses open without any login check.
			intent = new Intent(this,MyCoursesActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		case R.id.bt_sure://确定注销
			// The views are reset directly because onStart does not rerun while the dialog closes
			// over this same screen.
			tv_username.setText("账号管理");
			tv_iflogin.setText("未登录");
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("iflogin", false);
			editor.putString("account", "账号管理");
			editor.putString("username", "");
			// commit writes synchronously, so the logged-out state is stored before the collection
			// data is cleared.
			editor.commit();
			//清空收藏
			sp_collect = getSharedPreferences("collect",MODE_PRIVATE);
			editor_collect = sp_collect.edit();
			// clear removes every entry in "collect", not just one user's items.
			editor_collect.clear();
			editor_collect.commit();
			// The dialog field is only set in the rl_login branch, and that is the only place the
			// bt_sure and bt_cancle buttons are created.
			dialog.dismiss();
			break;
		case R.id.bt_cancle:
			dialog.dismiss();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		// The statistics calls are paired: onResume here and onPause below, each before the super
		// call.
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

}
