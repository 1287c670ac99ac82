/*
 * Lets the user pick a branch and then one of its places, and returns the pick to the caller as an
 * activity result. onCreate wires the views and listeners, then loadSchools either downloads the
 * school data on a worker thread or goes straight to the handler, which fills the branch list from
 * SchoolDao on the main thread. A tap on a branch stores it in school, splits its place string
 * into places and shows the second list. A tap on a place, or a branch with no places, ends in
 * returnPlace, while the return button and back key end in returnPre with no data.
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.db.dao.SchoolDao;
import com.melnono.melnono_shop.domain.School;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择上课地点：先选分校，再选该分校的上课地点，结果为 "分校/地点"
 */
public class StudyPlaceActivity extends Activity implements View.OnClickListener {

	public static final int SCHOOLDB_OK = 50;
	public static final int SCHOOLDB_ERROR = 51;

	private Button btn_return;
	private RelativeLayout rl_progressBar;
	private ListView lv_schools;
	private LinearLayout ll_place;
	private ListView lv_place;

	private SharedPreferences sp;
	private String version;
	/**
	 * Read once in init; when false, loadSchools clears and re-downloads the school table.
	 */
	private boolean schoolDBExist;
	private String school;// 已选分校
	/**
	 * Shared with lv_place's adapter and reused across branch taps, so a position from lv_place
	 * maps straight into it.
	 */
	private List<String> places = new ArrayList<String>();

	/**
	 * Created on the main thread, so handleMessage runs there even when the worker thread sends;
	 * the progress bar is hidden for either outcome.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			rl_progressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case SCHOOLDB_OK:
				List<String> names = new ArrayList<String>();
				for (School s : new SchoolDao(StudyPlaceActivity.this).findAll()) {
					names.add(s.getName());
				}
				lv_schools.setAdapter(new ArrayAdapter<String>(
						StudyPlaceActivity.this, R.layout.item_classinfo2, names));
				break;
			case SCHOOLDB_ERROR:
				Toast.makeText(StudyPlaceActivity.this, "获取数据失败,请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_place);
		init();
		setlistener();
		loadSchools();
	}

	private void init() {
		sp = getSharedPreferences("config", MODE_PRIVATE);
		version = sp.getString("version", "0");
		schoolDBExist = sp.getBoolean("schoolDBExist", false);

		btn_return = (Button) findViewById(R.id.btn_return);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		lv_schools = (ListView) findViewById(R.id.lv_schools);
		ll_place = (LinearLayout) findViewById(R.id.ll_place);
		lv_place = (ListView) findViewById(R.id.lv_place);
	}

	private void setlistener() {
		btn_return.setOnClickListener(this);
		lv_schools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				school = (String) parent.getItemAtPosition(position);
				String place = new SchoolDao(StudyPlaceActivity.this)
						.findPlace(school);
				// 地点以逗号分隔，并以逗号结尾
				places.clear();
				if (place != null) {
					// For example "A, B," splits to ["A", " B"] because split drops the trailing
					// empty piece, and trimming then yields A and B; blank pieces are skipped.
					for (String p : place.split(",")) {
						if (p.trim().length() > 0) {
							places.add(p.trim());
						}
					}
				}
				// With no usable place, the pick is returned at once as "<branch>/空" and the place
				// list is never shown.
				if (places.size() == 0) {
					returnPlace("空");
					return;
				}
				lv_place.setAdapter(new ArrayAdapter<String>(
						StudyPlaceActivity.this, R.layout.item_classinfo2, places));
				// The slide-in runs only when the panel first appears, not on later branch taps.
				if (ll_place.getVisibility() != View.VISIBLE) {
					ll_place.setVisibility(View.VISIBLE);
					ll_place.startAnimation(AnimationUtils.loadAnimation(
							StudyPlaceActivity.this, R.anim.tran_next_in));
				}
			}
		});
		lv_place.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				returnPlace(places.get(position));
			}
		});
	}

	/**
	 * 学校数据库不存在时先下载
	 */
	private void loadSchools() {
		// A failed download leaves schoolDBExist false in the preferences, so the next opening of
		// this screen tries again.
		if (!schoolDBExist) {
			rl_progressBar.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					SharedPreferences.Editor editor = sp.edit();
					Message msg = Message.obtain();
					try {
						SchoolDao dao = new SchoolDao(StudyPlaceActivity.this);
						// Clears the school table first, so the import starts from an empty table.
						dao.deleteAll();
						JSONPaser.paseSchools2db(StudyPlaceActivity.this,
								SendRequest.getSchoolInfos(StudyPlaceActivity.this,
										version), version);
						// The flag is written only after the import returns without throwing;
						// ifreturn is set true on both paths.
						editor.putBoolean("schoolDBExist", true);
						editor.putBoolean("ifreturn", true);
						editor.commit();
						msg.what = SCHOOLDB_OK;
					} catch (Exception e) {
						e.printStackTrace();
						editor.putBoolean("ifreturn", true);
						editor.commit();
						msg.what = SCHOOLDB_ERROR;
					}
					handler.sendMessage(msg);
				};
			}.start();
		} else {
			// Even with data on hand, the list is filled through the handler after onCreate
			// returns, by the same code as after a download.
			Message msg = Message.obtain();
			msg.what = SCHOOLDB_OK;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 返回 "分校/地点"，结果码 1
	 */
	private void returnPlace(String place) {
		Intent intent = new Intent();
		// For example branch "X" and place "Y" give "X/Y".
		intent.putExtra("studyPlace", school + "/" + place);
		setResult(1, intent);
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	/**
	 * 不选地点返回：结果码 1，无数据，即不限
	 */
	private void returnPre() {
		// Same result code 1 as returnPlace, but with no Intent, so there is no studyPlace extra.
		setResult(1);
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			returnPre();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnPre();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);// 百度统计
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);// 百度统计
		super.onPause();
	}
}
