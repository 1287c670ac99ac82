/*
 * Builds a screen of rows for clearing cached school data, a version row that only shows a toast,
 * and links to TwoCodeActivity, FeedbackActivity and AboutActivity. A composerLayout pop-out menu
 * offers jumps to other screens, and each jump finishes this one with a forward transition. init
 * must run before setlistener, since the listeners go on views that init looks up. The activity
 * registers with the application in onCreate and unregisters in onDestroy, and it reports resume
 * and pause to Baidu's statistics service.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import com.melnono.melnono_shop.db.dao.SchoolDao;
import com.melnono.melnono_shop.myPathButton.composerLayout;

public class MoreActivity extends Activity implements OnClickListener {

	private Button btn_return;
	private RelativeLayout rl_clear_cache, rl_check_version, rl_2_code,
			rl_feedback, rl_about_us;
	private TextView tv_cache, tv_version;
	private composerLayout clayout;
	private MyApplication melnonoShop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		// The cast works only if the application object is a MyApplication; otherwise it throws
		// ClassCastException.
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(MoreActivity.this);
		init();
		setlistener();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the add in onCreate, so the application's list no longer holds this activity.
		melnonoShop.remove(MoreActivity.this);
		super.onDestroy();
	}

	private void init() {
		btn_return = (Button) findViewById(R.id.btn_return);
		rl_clear_cache = (RelativeLayout) findViewById(R.id.rl_clear_cache);
		rl_check_version = (RelativeLayout) findViewById(R.id.rl_check_version);
		rl_2_code = (RelativeLayout) findViewById(R.id.rl_2_code);
		rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		rl_about_us = (RelativeLayout) findViewById(R.id.rl_about_us);
		tv_cache = (TextView) findViewById(R.id.tv_cache);
		// The cache size label is a fixed string; nothing here measures storage.
		tv_cache.setText("0.1M");
		tv_version = (TextView) findViewById(R.id.tv_version);
		// getVersion returns an empty string when the package lookup fails, which leaves the label
		// blank.
		tv_version.setText(getVersion());

		// Screen width in pixels, used below to place the composer menu.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		clayout = (composerLayout) findViewById(R.id.test);
		int[] drawableIds = { R.drawable.shortcut_menu_home,
				R.drawable.shortcut_menu_filter, R.drawable.shortcut_menu_locate,
				R.drawable.shortcut_menu_shopping, R.drawable.shortcut_menu_center,
				R.drawable.shortcut_menu_more };
		// For a 1080-pixel-wide screen the fifth argument is 540 - 120 = 420; integer division
		// truncates each term before the subtraction.
		clayout.init(drawableIds, R.drawable.composer_button,
				R.drawable.composer_icn_plus, composerLayout.CENTERBOTTOM,
				screenWidth / 2 - screenWidth / 9, 300);
		OnClickListener clickit = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts as an empty Intent and is replaced by one of the id branches below.
				Intent intent = new Intent();
				// Menu buttons are told apart by the view ids 100 to 105. Ids 100 to 104 each open
				// a screen and then finish this activity.
				if (v.getId() == 100) {
					intent = new Intent(MoreActivity.this, HomeActivity.class);
				} else if (v.getId() == 101) {
					intent = new Intent(MoreActivity.this, SelectActivity.class);
				} else if (v.getId() == 102) {
					intent = new Intent(MoreActivity.this, SchoolsActivity.class);
				} else if (v.getId() == 103) {
					intent = new Intent(MoreActivity.this,
							ShoppingCatActivity.class);
				} else if (v.getId() == 104) {
					intent = new Intent(MoreActivity.this,
							PersonalActivity.class);
				} else if (v.getId() == 105) {
					// Id 105 only collapses the menu, and it returns before any navigation or
					// finish.
					clayout.collapse();
					return;
				}
				startActivity(intent);
				// finish comes after startActivity so this screen leaves the back stack, and
				// overridePendingTransition then sets the forward animation.
				finish();
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
		};
		// One listener serves every composer button.
		clayout.setButtonsOnClickListener(clickit);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlparent);
		// Setting a listener makes the parent layout clickable, so taps on empty space are taken
		// here and do nothing.
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  //点击空白处
			}
		});
		
	}

	private void setlistener() {
		btn_return.setOnClickListener(this);
		rl_clear_cache.setOnClickListener(this);
		rl_check_version.setOnClickListener(this);
		rl_2_code.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		rl_about_us.setOnClickListener(this);
	}

	/**
	 * Reads this package's versionName from the PackageManager; any exception is printed and
	 * becomes an empty string.
	 */
	public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String versionName = info.versionName;
			return versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	@Override
	public void onClick(View v) {
		// Return leaves with the backward transition, while the three navigation rows keep this
		// activity open beneath the screen they start.
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			break;
		case R.id.rl_clear_cache:
			// 清除数据库信息
			SchoolDao dao = new SchoolDao(MoreActivity.this);
			SharedPreferences sp = getSharedPreferences("config",
					Context.MODE_PRIVATE);

			// Edits are buffered until commit, so if deleteAll throws, neither lasttime nor
			// schoolDBExist is written.
			Editor editor = sp.edit();

			// Records the clearing time in milliseconds under lasttime.
			long timeNow = System.currentTimeMillis();
			editor.putLong("lasttime", timeNow);

			dao.deleteAll();
			editor.putBoolean("schoolDBExist", false);
			// commit writes synchronously, so the flag is stored before the toast appears.
			editor.commit();
			Toast.makeText(MoreActivity.this, "清理成功", Toast.LENGTH_SHORT).show();
			break;
		case R.id.rl_check_version:
			// No version check is performed; this row always shows the same toast.
			Toast.makeText(MoreActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
			break;
		case R.id.rl_2_code:
			Intent intent_2_code = new Intent(MoreActivity.this,
					TwoCodeActivity.class);
			startActivity(intent_2_code);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		case R.id.rl_feedback:
			Intent intent_feedback = new Intent(MoreActivity.this,
					FeedbackActivity.class);
			startActivity(intent_feedback);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		case R.id.rl_about_us:
			Intent intent_about = new Intent(MoreActivity.this,
					AboutActivity.class);
			startActivity(intent_about);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the backward transition, and the event is then still passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		// Reports this page to Baidu's statistics service; each onResume call is paired with the
		// onPause call below.
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
}
