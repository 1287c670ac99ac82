/*
 * Lists every school in the local school table, grouped by initial with an A–Z jump bar, and shows
 * the school nearest the device in a list header. init starts a location request. The location
 * callback either reads the table directly or, when the config flag says it was never filled,
 * downloads and stores the data on a worker thread first. Both paths post SCHOOLDB_OK or
 * SCHOOLDB_ERROR to handler, which builds the list, indexer and header on the main thread and
 * hides the progress overlay. The back key is refused until the "ifreturn" preference is true.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mobstat.StatService;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.melnono.melnono_shop.adapter.SchoolInfoAdapter;
import com.melnono.melnono_shop.db.SchoolDBOpenHelper;
import com.melnono.melnono_shop.db.dao.SchoolDao;
import com.melnono.melnono_shop.domain.School;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 显示所有校区和地址，并显示本地校区，点击则进入对应的页面
 * 
 */
public class SchoolsActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes sent to handler: OK makes it read the local school table and fill the list,
	 * ERROR only hides the progress overlay.
	 */
	public static final int SCHOOLDB_OK = 10;
	public static final int SCHOOLDB_ERROR = 11;
	

	/**
	 * Loading overlay, shown from init until handler processes either message.
	 */
	private RelativeLayout rl_progressBar;

	// 快捷导航时出现的Toast
	private RelativeLayout rl_section_toast;
	private TextView tv_section_toast;

	/**
	 * Built from the cursor in handler; the jump-bar touch listener that reads it is installed
	 * only after that, so it is not null inside onTouch.
	 */
	private AlphabetIndexer indexer;
	private Button btn_return, btn_alphabet;
	private ListView lv_schools;// 所有校区列表
	private TextView school_name_head, school_address_head, school_phone_head,
			school_location_head;

	private SQLiteDatabase db;
	private SchoolDBOpenHelper helper;
	private Cursor cursor;
	private SchoolInfoAdapter adapter;
	private SharedPreferences sp;
	private String version;
	private boolean schoolDBExist;

	// 26个英文字母
	private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	// 校点列表
	private List<School> schoolInfos = new ArrayList<School>();
	/**
	 * Maps each loaded school to its raw coordinate string; it is walked to find the nearest
	 * school.
	 */
	private Map<School, String> schoolCoordinate;
	// 本地校点坐标
	private double lat = 0.0, lon = 0.0;
	/**
	 * distance_least starts at Double.MAX_VALUE so the first school measured becomes the current
	 * nearest; school_least stays null without a valid fix, which the header click checks.
	 */
	private double distance = 0, distance_least = Double.MAX_VALUE;
	private School school_least;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schools);
		init();
		setlistener();
	}

	// 地图相关
	LocationClient mLocClient;
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * version and schoolDBExist are read once here and used later by the location callback, which
	 * triggers the data load.
	 */
	private void init() {

		// 启动时定位
		mLocClient = new LocationClient(this);
		locData = new LocationData();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开GPS
		option.setCoorType("bd09ll");// 设置坐标类型为bd09ll
		mLocClient
				.setLocOption(option);
		// Nothing is loaded until MyLocationListenner.onReceiveLocation is called after this
		// start.
		mLocClient.start();

		adapter = new SchoolInfoAdapter(this, R.layout.item_schoolinfo,
				schoolInfos);
		sp = getSharedPreferences("config", MODE_PRIVATE);
		version = sp.getString("version", "0");
		schoolDBExist = sp.getBoolean("schoolDBExist", false);

		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);

		btn_return = (Button) findViewById(R.id.btn_return);
		btn_alphabet = (Button) findViewById(R.id.btn_alphabet);
		rl_section_toast = (RelativeLayout) findViewById(R.id.rl_section_toast);
		tv_section_toast = (TextView) findViewById(R.id.tv_section_toast);
		lv_schools = (ListView) findViewById(R.id.lv_schools);

		// 设置校区列表的选定背景色为透明
		lv_schools.setSelector(R.drawable.listview_no_color);

		// The jump bar stays hidden until handler has built the indexer its touch listener uses.
		btn_alphabet.setVisibility(View.INVISIBLE);
		// 显示进度条
		rl_progressBar.setVisibility(View.VISIBLE);

	}

	private void setlistener() {
		btn_return.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			// The simulated press goes through onKeyDown like a real one, so the button obeys the
			// same loading check.
			simulateKey(KeyEvent.KEYCODE_BACK);
			break;
		}
	}

	/**
	 * 设置带列表头部的ListView
	 */
	private void setupAreaInfosListView() {
		// 设置头部
		RelativeLayout layout_head = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.item_schoolinfo_head, null);
		// These header fields stay null when no schools were loaded, and the nearest-school step
		// checks that before writing to them.
		school_name_head = (TextView) layout_head
				.findViewById(R.id.school_name_head);
		school_address_head = (TextView) layout_head
				.findViewById(R.id.school_address_head);
		school_phone_head = (TextView) layout_head
				.findViewById(R.id.school_phone_head);
		school_location_head = (TextView) layout_head
				.findViewById(R.id.school_location_head);

		// The header takes list position 0 and is selectable, so data rows start at 1; the jump
		// bar adds getHeaderViewsCount and the item click subtracts 1 because of this.
		lv_schools.addHeaderView(layout_head, null, true);
		lv_schools.setAdapter(adapter);
	}

	/**
	 * 按下字母表时
	 */
	private void setAlpabetListener() {
		btn_alphabet.setOnTouchListener(new View.OnTouchListener() {
			// The factor 0.037037037 is about 1/27, so the finger's share of the bar height is
			// scaled to the 27 characters of alphabet. With a height of 540 and y of 270:
			// 270/540/0.037037037 = 13.5, truncated to 13, which is 'M'. Touches outside the bar
			// are clamped to 0..26. Returning true keeps the MOVE and UP events coming.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 字母表高度
				float letterHeight = btn_alphabet.getHeight();
				// 手指的Y坐标
				float coordinetY = event.getY();
				// 选定字母
				int section_position = (int) (coordinetY / letterHeight / 0.037037037F);
				// 当手指超出字母表范围时，置于与之接近的边缘值
				if (section_position < 0) {
					section_position = 0;
				} else if (section_position > 26) {
					section_position = 26;
				}

				// 选定字母
				String section = String.valueOf(alphabet
						.charAt(section_position));
				// 选定字母首次出现在List中的位置
				int position = indexer.getPositionForSection(section_position) + lv_schools.getHeaderViewsCount();

				// DOWN and MOVE both show the letter and jump to its first row; any other action,
				// such as UP or CANCEL, resets the bar background and hides the letter overlay.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 按下时，快捷导航的Toast随之出现
					rl_section_toast.setVisibility(View.VISIBLE);

					// 显示选定字母
					tv_section_toast.setText(section);
					lv_schools.setSelection(position);
					break;

				case MotionEvent.ACTION_MOVE:
					tv_section_toast.setText(section);
					lv_schools.setSelection(position);
					break;

				default:
					btn_alphabet.setBackgroundResource(R.drawable.a_z);
					rl_section_toast.setVisibility(View.GONE);
					break;
				}
				return true;
			}
		});
	}

	private boolean ifreturn = false;

	/**
	 * 拦截返回键方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Read from preferences rather than the field, because the loading thread writes the
			// flag there; while it is false the press is swallowed with a toast.
			ifreturn = sp.getBoolean("ifreturn", false);
			if (!ifreturn) {
				Toast.makeText(getApplicationContext(), "正在加载数据，请稍后",
						Toast.LENGTH_SHORT).show();
				return false;
			}
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * sendKeyDownUpSync waits for the key to be handled and may not be called on the main thread,
	 * so it runs on a new thread; failures are only logged.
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
	protected void onDestroy() {
		// The database and cursor are opened only by handler on SCHOOLDB_OK, so each may still be
		// null here.
		if (db != null) {
			db.close();
		}
		if (cursor != null) {
			cursor.close();
		}
		if (mLocClient != null)
			mLocClient.stop();
		super.onDestroy();
	}

	/**
	 * 获取校区数据，并填充listView
	 */
	private Handler handler = new Handler() {
		// The Handler is created together with the activity, so this runs on the main thread; both
		// the worker thread and the location callback post here.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SCHOOLDB_OK:

				schoolCoordinate = new HashMap<School, String>();
				// 获取校区数据，并填充listView
				helper = new SchoolDBOpenHelper(SchoolsActivity.this);
				db = helper.getReadableDatabase();
				// Rows come sorted by initial because AlphabetIndexer searches column 1 assuming
				// sorted order.
				cursor = db.query("school", new String[] { "name", "initial",
						"address", "phone","coordinate" }, null, null, null, null,
						"initial");
				if (cursor.moveToFirst()) {
					do {
						String name = cursor.getString(0);
						// Only the School objects get the uppercased initial; the cursor the
						// indexer reads keeps the stored value.
						String initial = cursor.getString(1).toUpperCase();
						String address = cursor.getString(2);
						String phone = cursor.getString(3);
						String coordinate = cursor.getString(4);
						
						School school=new School();
						school.setName(name);
						school.setInitial(initial);
						school.setAddress(address);
						school.setPhone(phone);
						school.setCoordinate(coordinate);
						// The same School object goes into both the map and schoolInfos, so the
						// nearest result is also one of the list entries.
						schoolCoordinate.put(school, coordinate);

						schoolInfos.add(school);
					} while (cursor.moveToNext());
				}

				// The activity now also manages this cursor, alongside the explicit close in
				// onDestroy.
				startManagingCursor(cursor);
				indexer = new AlphabetIndexer(cursor, 1, alphabet);
				adapter.setIndexer(indexer);

				// With no rows, no header, adapter or listeners are set, though the jump bar is
				// still made visible below.
				if (schoolInfos.size() > 0) {
					// 设置校区列表的头部
					setupAreaInfosListView();
					setAlpabetListener();

					lv_schools
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Row n maps to schoolInfos.get(n - 1). Both branches pass the
									// address and coordinate string to SchoolLocationActivity. A
									// header tap does nothing until a nearest school was found.
									if (position != 0) {
										School school = schoolInfos
												.get(position - 1);
										String coordinate = school
												.getCoordinate();
										String address = school.getAddress();
										Intent intent = new Intent(
												SchoolsActivity.this,
												SchoolLocationActivity.class);
										intent.putExtra("address", address);
										intent.putExtra("coordinate",
												coordinate);
										startActivity(intent);
									} else {
										if (school_least!=null) {
											Intent intent = new Intent(
													SchoolsActivity.this,
													SchoolLocationActivity.class);
											intent.putExtra("address",
													school_least.getAddress());
											intent.putExtra("coordinate",
													school_least.getCoordinate());
											startActivity(intent);
										}
										
									}
								}
							});
				}

				// 本地坐标约定为（0，0），即为无法定位
				// With no school stored, the list has no header, and there is nothing to fill.
				if (school_location_head != null && schoolCoordinate != null && lat!=0.0 && lon!=0.0
						&& lat != Double.MIN_VALUE && lon != Double.MIN_VALUE) {
					// Double.MIN_VALUE is also rejected as "no fix" in the check above. Each
					// stored string is read as "longitude,latitude": index 1 becomes the latitude
					// and index 0 the longitude. GeoPoint takes microdegrees, so 31.23 becomes
					// 31230000. Strict < keeps the first of equal distances in HashMap iteration
					// order.
					Iterator<Map.Entry<School, String>> iter = schoolCoordinate.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<School, String> entry = iter.next();
						School school = entry.getKey();
						String coordinate_info = entry.getValue();
						String[] coordinates = coordinate_info.split(",");
						GeoPoint p1LL = new GeoPoint((int) (lat * 1E6),
								(int) (lon * 1E6));
						GeoPoint p2LL = new GeoPoint(
								(int) (Double.parseDouble(coordinates[1]) * 1E6),
								(int) (Double.parseDouble(coordinates[0]) * 1E6));
						distance = DistanceUtil.getDistance(p1LL, p2LL);
						if (distance < distance_least) {
							distance_least = distance;
							school_least = school;
						}
					}

					// Writes the nearest school found above into the header.
					school_location_head.setText("自动定位：");
					school_name_head.setText("离你最近的分校是："
							+ school_least.getName());
					school_address_head
							.setText("地址：" + school_least.getAddress());
					school_phone_head.setText("电话：" + school_least.getPhone());

				} else if (school_location_head != null) {// 本地定位失败
					school_location_head.setText("定位失败");
				}

				btn_alphabet.setVisibility(View.VISIBLE);
				// 隐藏进度条
				rl_progressBar.setVisibility(View.INVISIBLE);
				// onKeyDown rereads the preference into this field, so it is the preference that
				// controls the back key.
				ifreturn = true;
				break;
			// On error the list stays empty and the jump bar stays hidden.
			case SCHOOLDB_ERROR:
				// 隐藏进度条
				rl_progressBar.setVisibility(View.INVISIBLE);
				ifreturn = true;
				break;
			}
		}
	};
	
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Each delivered location updates lat and lon when it is non-null, and each call
			// starts a load through one of the two branches below.
			if (location != null) {
				lat = location.getLatitude();
				lon = location.getLongitude();
				System.out.println("latitude："+lat);
				System.out.println("longitude："+lon);
			}
			// The worker clears the table through SchoolDao, downloads data for the saved version
			// and stores it through JSONPaser. Both outcomes set "ifreturn" so back works again.
			// schoolDBExist is set only on success, so after a failure the next launch downloads
			// again.
			if (!schoolDBExist) {
				new Thread() {
					public void run() {
						SharedPreferences.Editor editor = sp.edit();
						android.os.Message msg = Message.obtain();
						try {
							SchoolDao dao = new SchoolDao(SchoolsActivity.this);
							dao.deleteAll();
							JSONPaser.paseSchools2db(SchoolsActivity.this,SendRequest
									.getSchoolInfos(SchoolsActivity.this,version), version);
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
						// All view work happens in handler on the main thread; the worker only
						// reports the outcome.
						handler.sendMessage(msg);
					};
				}.start();
			} else {
				// The table already exists, so the list is filled straight from it.
				android.os.Message msg = android.os.Message.obtain();
				msg.what = SCHOOLDB_OK;
				handler.sendMessage(msg);
			}

		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows no options menu items.
		return true;
	}

	/**
	 * 保存一些状态供onRestoreInstanceState使用，尤其是和activity有关系的
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 恢复保存的状态
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
		// Pairs with StatService.onResume so the statistics service sees each visit end.
		StatService.onPause(this);// 集成百度统计
		super.onPause();
	}

}
