/*
 * Hosts three fragments declared in the layout and shows one at a time, picked through a radio
 * group. The activity registers itself with MyApplication in onCreate and removes itself in
 * onDestroy. Back presses are refused until the shared "ifreturn" preference is true. On the class
 * tab, a visible place panel is slid away first instead of closing the screen.
 */
package com.melnono.melnono_shop;

import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;

/**
 * 用户可以根据意项来选择课程和进行查询
 * 
 * 
 */
public class SelectActivity extends FragmentActivity implements View.OnClickListener{
	// 程序通用字段定义
	// 三个Fragment
	private FragmentManager fragmentManager;
	/**
	 * Replaced on every switch, since a committed transaction is not reused.
	 */
	private FragmentTransaction fragmentTransaction;
	/**
	 * Index 0 is the condition fragment, 1 the class fragment and 2 the search fragment, looked up
	 * by layout id in init.
	 */
	private Fragment[] mFragments;
	private RadioGroup radioGroup;
	private RadioButton rb_condition, rb_class,rb_search;
	
	private Button btn_return;
	private LinearLayout ll_place;
	private RelativeLayout rl_progress;
	
	private SharedPreferences sp;
	private MyApplication melnonoShop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		
		
		melnonoShop=(MyApplication) getApplicationContext();
		// Paired with remove in onDestroy.
		melnonoShop.add(this);
		init();
		setlistener();
	}
	@Override
	protected void onDestroy() {
		melnonoShop.remove(this);
		super.onDestroy();
	}
	private void init() {
		sp=getSharedPreferences("config", MODE_PRIVATE);
		
		btn_return = (Button) findViewById(R.id.btn_return);
		rl_progress = (RelativeLayout) findViewById(R.id.rl_progressBar);
		
		mFragments = new Fragment[3];
		fragmentManager = getSupportFragmentManager();
		mFragments[0] = fragmentManager.findFragmentById(R.id.fragement_condition);
		mFragments[1] = fragmentManager.findFragmentById(R.id.fragement_class);
		mFragments[2] = fragmentManager.findFragmentById(R.id.fragement_search);

		// 在Activity开启时直接显示第一个fragment
		fragmentTransaction =fragmentManager.beginTransaction().hide(mFragments[0])
						.hide(mFragments[1])
						.hide(mFragments[2]);
		// All three are hidden before the first is shown, so only it is visible whatever state the
		// fragments were in.
		fragmentTransaction.show(mFragments[0]).commit();
		
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		rb_condition = (RadioButton) findViewById(R.id.rb_condition);
		rb_class = (RadioButton) findViewById(R.id.rb_class);
		rb_search = (RadioButton) findViewById(R.id.rb_search);
		
		ll_place = (LinearLayout) findViewById(R.id.ll_place);
		
	}
	private void setlistener() {
		// Registering a listener makes the progress overlay clickable, so it takes taps instead of
		// the views beneath it; onClick has no case for it.
		rl_progress.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Hiding all three first means the previous tab need not be tracked; only the
				// checked one is then shown.
				fragmentTransaction = fragmentManager
						.beginTransaction().hide(mFragments[0])
						.hide(mFragments[1])
						.hide(mFragments[2]);
				switch (checkedId) {
				case R.id.rb_condition:
					fragmentTransaction.show(mFragments[0]).commit();
					break;
				case R.id.rb_class:
					fragmentTransaction.show(mFragments[1]).commit();
					break;
				case R.id.rb_search:
					fragmentTransaction.show(mFragments[2]).commit();
					break;
				}
			}
		});
	}
	
	private boolean ifreturn=false;
	/**
	 * 拦截返回键方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Read from the preference, which other screens write, rather than kept in the field.
			ifreturn=sp.getBoolean("ifreturn", false);
			if (!ifreturn) {
				Toast.makeText(getApplicationContext(), "正在加载数据，请稍后",Toast.LENGTH_SHORT).show();
				return false;
			}
			//说明当前选中为班次
			if (rb_class.isChecked()&&ll_place.getVisibility()==View.VISIBLE) {
				// On the class tab with the place panel showing, back plays the exit animation and
				// hides the panel when it ends, returning false so the activity stays open.
				Animation slideAnimation = AnimationUtils
						.loadAnimation(this, R.anim.tran_pre_out);
				
				slideAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// INVISIBLE keeps the panel's layout space.
						ll_place.setVisibility(View.INVISIBLE);
					}
				});
				
				ll_place.startAnimation(slideAnimation);
				return false;
			}
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * sendKeyDownUpSync may not run on the main thread, so it runs on a new thread; the resulting
	 * back press then reaches onKeyDown.
	 */
	public static void simulateKey(final int keyCode) {
		new Thread() {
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
		case R.id.btn_return:
			simulateKey(KeyEvent.KEYCODE_BACK);
			break;
		}

	}
	/**
	 * init 百度统计
	 */
	@Override
	protected void onResume() {
		// 集成百度统计
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pairs with StatService.onResume in onResume.
		StatService.onPause(this);// 集成百度统计
		super.onPause();
	}

}
