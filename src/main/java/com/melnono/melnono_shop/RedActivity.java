/*
 * Shows a list of schools with an A–Z jump bar and, for the school tapped, a sliding panel of its
 * class names that leads on to the course list. On first use a background thread downloads the
 * schools into the local database and records in the "config" preferences that it exists; later
 * runs read it at once. Background threads hand results back through the Handler, which runs on
 * the main thread and is where views are updated. One sorted query fills both schoolInfos, which
 * the list adapter shows, and the cursor behind the AlphabetIndexer, so list rows and jump-bar
 * positions follow the same initial order.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.adapter.ClassInfoAdapter;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.db.SchoolDBOpenHelper;
import com.melnono.melnono_shop.domain.School;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.ArrayList;
import java.util.List;

public class RedActivity extends Activity implements View.OnClickListener{

	private Button btn_return;
	private RelativeLayout rl_progressbar;
	private RelativeLayout rl_section_toast;
	private TextView tv_section_toast;
	private Button btn_alphabet;
	private LinearLayout ll_place;
	private ListView lv_schools;
	private ListView lv_place;
	private LinearLayout ll_item;
	private TextView tv_name;
	/**
	 * 数字转字母
	 */
	private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * 学校适配器
	 */
	private ClassInfoAdapter adapter;
	/**
	 * 实现根据字母定位的核心操作类
	 */
	private AlphabetIndexer indexer;
	/**
	 * SQLite存储帮助类
	 */
	private SchoolDBOpenHelper helper;
	private SQLiteDatabase db;
	private Cursor cursor;
	/**
	 * 存储用的sharepreferneces
	 */
	private SharedPreferences sp;
	/**
	 * 当前版本
	 */
	private String version;
	/**
	 * 已选学校
	 */
	private String school;
	/**
	 * 学校数据库是否存在
	 */
	private boolean schoolDBExist;
	/**
	 * 学校数据集合
	 */
	private List<School> schoolInfos = new ArrayList<School>();
	/**
	 * 点击位置
	 */
	private int clickposition;
	/**
	 * 是否已经获取学校信息
	 */
	private boolean ifreturn = false;
	/**
	 * 学校数据库初始化成功
	 */
	public static final int SCHOOLDB_OK = 100;
	/**
	 * 学校数据库初始化失败
	 */
	public static final int SCHOOLDB_ERROR = 101;
	/**
	 * 获取班级信息成功
	 */
	public static final int GET_CLASS_OK = 102;
	/**
	 * 获取班级失败
	 */
	public static final int GET_CLASS_ERROR = 103;
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; each background
	 * thread in this class reports through it with one of the four codes above.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取学校信息成功
			case SCHOOLDB_OK:
				rl_progressbar.setVisibility(View.INVISIBLE);
				btn_alphabet.setVisibility(View.VISIBLE);
				// The database and cursor are opened only here, which is why onDestroy checks them
				// for null.
				helper = new SchoolDBOpenHelper(RedActivity.this);
				db = helper.getReadableDatabase();
				// Sorted by initial, as AlphabetIndexer expects of its indexed column, and so
				// schoolInfos is filled in the same order the indexer searches.
				cursor = db.query("school", new String[] { "name", "initial" },
						null, null, null, null, "initial");
				if (cursor.moveToFirst()) {
					do {
						String name = cursor.getString(0);
						String initial = cursor.getString(1).toUpperCase();

						School schoolinfo = new School();
						schoolinfo.setName(name);
						schoolinfo.setInitial(initial);

						schoolInfos.add(schoolinfo);
					} while (cursor.moveToNext());
				}
				// Hands the cursor to the activity's lifecycle; it must stay open because the
				// indexer keeps reading it on every jump-bar touch.
				startManagingCursor(cursor);
				// Column 1 is initial; section i corresponds to alphabet.charAt(i).
				indexer = new AlphabetIndexer(cursor, 1, alphabet);
				adapter.setIndexer(indexer);
				// With no schools the list gets no adapter, and neither the list nor the jump bar
				// gets listeners.
				if (schoolInfos.size() > 0) {
					setupAreaInfosListView();
					setAlpabetListener();
				}
				ifreturn = true;// 已加载过数据
				break;
				// 获取学校信息出错
			case SCHOOLDB_ERROR:
				rl_progressbar.setVisibility(View.INVISIBLE);
				Toast.makeText(RedActivity.this, "获取数据失败!", Toast.LENGTH_SHORT)
						.show();
				ifreturn = true;// 已经执行过查询
				break;
				// 班级列表加载成功
			case GET_CLASS_OK:
				// 只显示最后点击的学校的班级
				if (msg.arg1 != clickposition) {
					break;
				}
		        // Example: tap row 3, then row 5 before row 3's reply arrives; the reply tagged 3
		        // fails the check above and only row 5's classes are shown. The error case below
		        // has no such check.
		        rl_progressbar.setVisibility(View.INVISIBLE);
		        String[] s = (String[]) msg.obj;
				if(s.length==0){
					Toast.makeText(RedActivity.this, "暂无相关课程", Toast.LENGTH_SHORT).show();
				}
				// An empty array still replaces the adapter, leaving the panel empty under the
				// toast.
				lv_place.setAdapter(new ArrayAdapter<String>(RedActivity.this, R.layout.item_classinfo2, s));
			break;
			//班级列表加载失败
			case GET_CLASS_ERROR:
				rl_progressbar.setVisibility(View.INVISIBLE);
				Toast.makeText(RedActivity.this, "获取数据失败,请检查网络",Toast.LENGTH_SHORT).show();
			break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_red);

		// Registers this activity with the application object; onDestroy removes it.
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(RedActivity.this);

		init();
		setlistener();
	}

	private void init() {
		btn_return = (Button) findViewById(R.id.btn_return);
		adapter = new ClassInfoAdapter(RedActivity.this, R.layout.item_classinfo, schoolInfos);

		// version selects which school data to download and is passed along with it; schoolDBExist
		// decides below whether to download at all.
		sp = getSharedPreferences("config", MODE_PRIVATE);
		version = sp.getString("version", "0");
		schoolDBExist = sp.getBoolean("schoolDBExist", false);

		rl_progressbar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		rl_progressbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(RedActivity.this, "正在加载数据，请稍后...",Toast.LENGTH_SHORT).show();
			}
		});
		btn_alphabet = (Button) findViewById(R.id.btn_alphabet);
		rl_section_toast = (RelativeLayout) findViewById(R.id.rl_section_toast);
		tv_section_toast = (TextView) findViewById(R.id.tv_section_toast);
		lv_schools = (ListView) findViewById(R.id.lv_schools);
		ll_place = (LinearLayout) findViewById(R.id.ll_place);
		lv_place = (ListView) findViewById(R.id.lv_place);
		// A row inflated without a parent; tv_name is later reused as the loop variable when
		// recolouring rows.
		ll_item = (LinearLayout) LayoutInflater.from(RedActivity.this).inflate(R.layout.item_classinfo, null);
		tv_name = (TextView) ll_item.findViewById(R.id.class_name);
		/**
		 * 让listview的选中背景色为透明
		 */
		lv_schools.setSelector(R.drawable.listview_no_color);

		if (!schoolDBExist) {// 学校信息数据库不存在
			rl_progressbar.setVisibility(View.VISIBLE);
			btn_alphabet.setVisibility(View.INVISIBLE);
			// 获取学校信息
			new Thread() {
				// Network and database work run off the main thread; both outcomes store
				// ifreturn=true, which onKeyDown reads to allow leaving, then post SCHOOLDB_OK or
				// SCHOOLDB_ERROR.
				public void run() {
					SharedPreferences.Editor editor = sp.edit();
					Message msg = Message.obtain();
					try {
						JSONPaser.paseSchools2db(RedActivity.this,
								SendRequest.getSchoolInfos(RedActivity.this, version), version);

						editor.putBoolean("schoolDBExist", true);
						editor.putBoolean("ifreturn", true);// 已经执行过查询
						// commit writes synchronously, so the flags are stored before the handler
						// message is sent.
						editor.commit();

						msg.what = SCHOOLDB_OK;
					} catch (Exception e) {
						e.printStackTrace();
						editor.putBoolean("ifreturn", true);// 已经执行过查询
						editor.commit();
						msg.what = SCHOOLDB_ERROR;

					}
					handler.sendMessage(msg);
				};
			}.start();
		} else {//学校信息数据库已存在
			// Posted rather than run inline so the query runs after onCreate returns, along the
			// same handler path as a fresh download.
			Message msg = Message.obtain();
			msg.what = SCHOOLDB_OK;
			handler.sendMessage(msg);
		}
	}

	private void setlistener() {
		btn_return.setOnClickListener(RedActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			// Sends a real BACK key event so the return button goes through onKeyDown and its
			// loading check.
			simulateKey(KeyEvent.KEYCODE_BACK);
			break;
		}
	}

	/**
	 * 学校列表初始化
	 */
	private void setupAreaInfosListView() {
		lv_schools.setAdapter(adapter);
		lv_schools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Clears the previous school's classes at once while the new request is pending.
				lv_place.setAdapter(null);
				TextView tv_now = (TextView) view.findViewById(R.id.class_name);
				school = tv_now.getText().toString().trim();
				/**
				 * 遍历listview所有ITEM，将字体颜色恢复为默认黑色，再将点中的学校字体颜色标红，代表已选学校
				 */
				for (int i = 0; i < lv_schools.getChildCount(); i++) {
					// getChildCount covers only the rows currently laid out, so only those are
					// reset to black before the tapped row turns red.
					tv_name = (TextView) lv_schools.getChildAt(i).findViewById(R.id.class_name);
					tv_name.setTextColor(Color.parseColor("#000000"));
				}
				tv_now.setTextColor(Color.parseColor("#cd2626"));
				rl_progressbar.setVisibility(View.VISIBLE);
				// Must be set before the thread below is constructed, because its message copies
				// this value.
				clickposition = position;
				// Animates only while the panel is still invisible; it becomes visible when the
				// animation ends.
				if (ll_place.getVisibility() == View.INVISIBLE) {
					Animation slideAnimation = AnimationUtils.loadAnimation(RedActivity.this, R.anim.tran_next_in);
					slideAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							ll_place.setVisibility(View.VISIBLE);
						}
					});
					ll_place.startAnimation(slideAnimation);
				}
				
				new Thread(){//获取班级信息
					// Built in the thread's field initializer, which runs on the main thread
					// during construction, so arg1 keeps this tap's position even if clickposition
					// changes before run; what starts at 0 and is set in run.
					Message msg = handler.obtainMessage(0, clickposition, 0);
					@Override
					public void run() {
						try {
							// arg1 also picks the school name, so the request and the handler's
							// stale check use the same position; "&flag=hljs" is passed to
							// SendRequest as is.
							String[] s = JSONPaser.paseClass(SendRequest.getClassInfo(
							RedActivity.this, schoolInfos.get(msg.arg1).getName(), "&flag=hljs"));
							msg.what = GET_CLASS_OK;
							msg.obj = s;
						} catch (Exception e) {
							msg.what = GET_CLASS_ERROR;
							e.printStackTrace();
						}
						handler.sendMessage(msg);
					}
				}.start();
			}
		});
		lv_place.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TextView tv_click = (TextView) view.findViewById(R.id.class_name);
				
		            // Passes the chosen school and class to the course list with the other filters
		            // fixed; this activity then finishes, so back does not return here.
		            Intent intent3 = new Intent(RedActivity.this, CourseListActivity.class);
		            intent3.putExtra("from", "red");
		            intent3.putExtra("exam_class", "不限");
		            intent3.putExtra("study_palce", school + "/" + "空");
		            intent3.putExtra("study_date", "不限");
		            intent3.putExtra("bb", tv_click.getText());
					RedActivity.this.startActivity(intent3);
					RedActivity.this.finish();
					RedActivity.this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			}
		});
	}

	/**
	 * 根据按下位置在学校列表中定位出相应字母的第一个学校条目位置
	 */
	private void setAlpabetListener() {
		btn_alphabet.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float alphabetHeight = btn_alphabet.getHeight();
				float y = event.getY();
				// Maps touch height onto 27 equal bands. Example: height 270 and y 45 give
				// 45/270*27 = 4.5, cast to 4, letter 'D'; a drag above the bar gives a negative
				// value clamped to 0 ('#'), one below it 27 or more, clamped to 26 ('Z').
				int sectionPosition = (int) (y / alphabetHeight / (1.0f / 27.0f));

				if (sectionPosition < 0) {
					sectionPosition = 0;
				} else if (sectionPosition > 26) {
					sectionPosition = 26;
				}

				String sectionLetter = String.valueOf(alphabet.charAt(sectionPosition));
				// First list row whose initial falls in that section, found by the indexer
				// searching the cursor.
				int position = indexer.getPositionForSection(sectionPosition);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					rl_section_toast.setVisibility(View.VISIBLE);
					tv_section_toast.setText(sectionLetter);
					lv_schools.setSelection(position);
					break;
				case MotionEvent.ACTION_MOVE:
					tv_section_toast.setText(sectionLetter);
					lv_schools.setSelection(position);
					break;
				// UP, CANCEL and any other action hide the letter popup and reset the bar's
				// background.
				default:
					btn_alphabet.setBackgroundResource(R.drawable.a_z);
					rl_section_toast.setVisibility(View.GONE);
					break;
				}
				// Returning true keeps the MOVE and UP events of the gesture coming to this
				// listener.
				return true;
			}
		});
	}
	


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Reads the stored flag written by the download thread, not the field; while it is
			// false the back key is swallowed with a toast.
			ifreturn = sp.getBoolean("ifreturn", false);
			if (!ifreturn) {
				Toast.makeText(getApplicationContext(), "正在加载数据，请稍后",
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				// After finishing, the event is still passed on to the superclass.
				finish();
				this.overridePendingTransition(R.anim.tran_pre_in,R.anim.tran_pre_out);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Instrumentation's synchronous key sending cannot be called on the main thread, so it runs on
	 * its own thread; the key then reaches the focused activity's onKeyDown.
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
	
	private MyApplication melnonoShop;
	@Override
	protected void onDestroy() {
		// 学校数据加载失败时数据库和游标未打开
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}
		melnonoShop.remove(RedActivity.this);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		StatService.onResume(this);  //百度统计
		super.onResume();
	}
	@Override
	protected void onPause() {
		StatService.onPause(this);  //百度统计
		super.onPause();
	}
}
