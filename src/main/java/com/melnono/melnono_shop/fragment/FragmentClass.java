/*
 * Shows a list of schools, read from a local SQLite table "school" and sorted by initial. When the
 * "schoolDBExist" preference is false, a background thread first downloads that table; otherwise
 * the load is skipped. Either path ends by posting SCHOOLDB_OK or SCHOOLDB_ERROR to the handler,
 * which fills schoolInfos, builds an AlphabetIndexer over the same cursor and then wires up the
 * school list and the letter strip. Tapping a school fetches its classes on another thread, and
 * the handler shows them only if that school is still the one tapped last. The cursor and database
 * stay open for the indexer until onDestroy.
 */
package com.melnono.melnono_shop.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.melnono.melnono_shop.CourseListActivity;
import com.melnono.melnono_shop.R;
import com.melnono.melnono_shop.adapter.ClassInfoAdapter;
import com.melnono.melnono_shop.db.SchoolDBOpenHelper;
import com.melnono.melnono_shop.domain.School;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.ArrayList;
import java.util.List;

public class FragmentClass extends Fragment {
	private RelativeLayout rl_progressbar;
	private RelativeLayout rl_progressbar_select;
	/**
	 * The four `what` codes exchanged between the worker threads and the handler; the two
	 * GET_CLASS codes also carry the tapped position in arg1.
	 */
	public static final int SCHOOLDB_OK=10;
	public static final int SCHOOLDB_ERROR=11;
	public static final int GET_CLASS_OK=12;
	public static final int GET_CLASS_ERROR=13;
	private SharedPreferences sp;
	private String version;
	private ListView lv_schools;
	private ListView lv_place;
	private TextView tv_name;
	private LinearLayout ll_item;
	private LinearLayout ll_place;
	private Button btn_alphabet;
	private RelativeLayout rl_section_toast;
	private TextView tv_section_toast;
	/**
	 * 27 sections: index 0 is '#' and 1–26 are A–Z. The touch handler divides the strip's height
	 * into 27 equal bands, and the indexer uses these characters as section labels.
	 */
	private String alphabet="#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private SchoolDBOpenHelper helper;
	private SQLiteDatabase db;
	private Cursor cursor;
	private boolean schoolDBExist;
	/**
	 * Filled only when SCHOOLDB_OK is handled. The adapter displays it, and the class-fetch thread
	 * reads a school's name from it by list position.
	 */
	private List<School> schoolInfos=new ArrayList<School>();
	private ClassInfoAdapter adapter;
	/**
	 * Position of the school tapped last; a GET_CLASS_OK message whose arg1 differs from it is
	 * ignored.
	 */
	private int clickposition;
	private AlphabetIndexer indexer;
	private String school;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_class, container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	private void init() {
		// The adapter wraps schoolInfos while it is still empty; rows added later show once
		// setupAreaInfosListView attaches it to the list.
		adapter=new ClassInfoAdapter(getActivity(), R.layout.item_classinfo, schoolInfos);
		sp=getActivity().getSharedPreferences("config", getActivity().MODE_PRIVATE);
		version=sp.getString("version", "0");
		schoolDBExist=sp.getBoolean("schoolDBExist", false);
		rl_progressbar_select=(RelativeLayout) getActivity().findViewById(R.id.rl_progressBar_select);
		// This overlay is looked up in the activity, not in the fragment's view. Giving it a click
		// listener makes it clickable, so it takes taps while loading and answers each with a wait
		// toast.
		rl_progressbar_select.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "正在加载数据，请稍后...", Toast.LENGTH_SHORT).show();
			}
		});
		rl_progressbar=(RelativeLayout) getView().findViewById(R.id.rl_progressBar);
		btn_alphabet=(Button) getView().findViewById(R.id.btn_alphabet);
		rl_section_toast=(RelativeLayout) getView().findViewById(R.id.rl_section_toast);
		tv_section_toast=(TextView) getView().findViewById(R.id.tv_section_toast);
		lv_schools=(ListView) getView().findViewById(R.id.lv_schools);
		ll_place=(LinearLayout) getView().findViewById(R.id.ll_place);
		lv_place=(ListView) getView().findViewById(R.id.lv_place);
		// A detached row inflated only to give tv_name a first value; the school click loop later
		// reuses that field for each visible row.
		ll_item=(LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_classinfo, null);
		tv_name=(TextView) ll_item.findViewById(R.id.class_name);
		lv_schools.setSelector(R.drawable.listview_no_color);
		// "ifreturn" is set true whether the download succeeds or fails.
		if(!schoolDBExist){
			//如果数据库还没建立,就显示加载一个布局,去访问网络
			rl_progressbar_select.setVisibility(View.VISIBLE);
			btn_alphabet.setVisibility(View.INVISIBLE);
			new Thread(){
				@Override
				public void run() {
					SharedPreferences.Editor edit=sp.edit();
					Message msg=Message.obtain();
					try {
						// schoolDBExist is written only after this returns without throwing, so a
						// failed download is tried again on the next init.
						JSONPaser.paseSchools2db(getActivity(), SendRequest.getSchoolInfos(getActivity(),version),version);
						edit.putBoolean("schoolDBExist", true);
						edit.putBoolean("ifreturn", true);
						edit.commit();
						msg.what=SCHOOLDB_OK;
					} catch (Exception e) {
						e.printStackTrace();
						edit.putBoolean("ifreturn", true);
						edit.commit();
						msg.what=SCHOOLDB_ERROR;
					}
					// The handler was built without a looper argument, so handleMessage runs on
					// the looper of the thread that created it rather than in this worker.
					handler.sendMessage(msg);
				};
			}.start();
		}else{
			// The table already exists, so the download is skipped and OK is posted directly; both
			// paths then share the same loading code.
			Message msg=Message.obtain();
			msg.what=SCHOOLDB_OK;
			handler.sendMessage(msg);
		}
	}
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Once the fragment has left its activity, a late reply has nowhere to show.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case SCHOOLDB_OK:
				rl_progressbar_select.setVisibility(View.INVISIBLE);
				btn_alphabet.setVisibility(View.VISIBLE);
				//如果数据库已经建立后,就直接显示出来
				helper=new SchoolDBOpenHelper(getActivity());
				db=helper.getReadableDatabase();
				School school_info;
				// Rows are ordered by initial. AlphabetIndexer needs the cursor sorted on column
				// 1, and schoolInfos is filled in the same order, so indexer positions match list
				// rows.
				cursor=db.query("school",
						new String[]{"name","initial"},
						null, null, null, null, "initial");
				if (cursor.moveToFirst()) {
					do {
						String name=cursor.getString(0);
						String initial=cursor.getString(1).toUpperCase();
						school_info=new School();
						school_info.setName(name);
						school_info.setInitial(initial);
						schoolInfos.add(school_info);
					} while (cursor.moveToNext());
				}
				getActivity().startManagingCursor(cursor);
				//建立索引
				indexer=new AlphabetIndexer(cursor, 1, alphabet);
				adapter.setIndexer(indexer);
				// On an empty table, no adapter is attached and the letter strip gets no touch
				// listener.
				if(schoolInfos.size()>0){
					setupAreaInfosListView();
					setAlpabetListener();
				}
				break;
			case SCHOOLDB_ERROR:
				rl_progressbar_select.setVisibility(View.INVISIBLE);
				Toast.makeText(getActivity(), "获取数据失败,请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case GET_CLASS_OK:
				// arg1 is the school the classes are for; those of a school tapped before the last
				// one are dropped.
				if (msg.arg1 != clickposition) {
					break;
				}
				rl_progressbar.setVisibility(View.INVISIBLE);
				String[] strclass=(String[]) msg.obj;
				lv_place.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_classinfo2, strclass));
				break;
			case GET_CLASS_ERROR:
				rl_progressbar.setVisibility(View.INVISIBLE);
				Toast.makeText(getActivity(), "获取数据失败,请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**设置listview的item的点击事件,点击时加载该分校的班级列表*/
	private void setupAreaInfosListView() {
		lv_schools.setAdapter(adapter);
		lv_schools.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//点击后,清空内容显示
				lv_place.setAdapter(null);
				TextView tv_now=(TextView) view.findViewById(R.id.class_name);
				school=tv_now.getText().toString().trim();
				// getChildCount covers only the rows currently on screen, so only those are reset
				// to black before the tapped row turns red.
				for (int i = 0; i < lv_schools.getChildCount(); i++) {
					tv_name=(TextView) lv_schools.getChildAt(i).findViewById(R.id.class_name);
					tv_name.setTextColor(Color.parseColor("#000000"));
				}
				tv_now.setTextColor(Color.parseColor("#cd2626"));
				// This one school shows a "no information" toast and starts no fetch.
				if (tv_now.getText().equals("吉林（市）分校")) {
					Toast.makeText(getActivity(), "暂无信息", Toast.LENGTH_SHORT).show();
					lv_place.setAdapter(null);
				}else{
					rl_progressbar.setVisibility(View.VISIBLE);
					// Kept in a field so that handler shows the classes of the school tapped last
					// only.
					clickposition=position;
					// The class panel slides in only while it is hidden; it becomes VISIBLE when
					// the animation ends.
					if (ll_place.getVisibility()==View.INVISIBLE) {
						Animation slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.tran_next_in);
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
					new Thread(){
						// This field initializer runs on the UI thread when the thread object is
						// created, so arg1 holds the position of this tap even if clickposition
						// changes before run.
						Message msg=handler.obtainMessage(0, clickposition, 0);
						@Override
						public void run() {
							String [] s;
							try {
								s=JSONPaser.paseClass(SendRequest.getClassInfo(getActivity(), schoolInfos.get(msg.arg1).getName(), ""));
								msg.what=GET_CLASS_OK;
								msg.obj=s;
							} catch (Exception e) {
								msg.what=GET_CLASS_ERROR;
								e.printStackTrace();
							}
							handler.sendMessage(msg);
						};
					}.start();
				}
			}
		});
		// Opens the course list for the tapped class: "study_palce" is the chosen school plus
		// "/空", and "bb" is the class text. The host activity then finishes.
		lv_place.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TextView tv_click=(TextView) view.findViewById(R.id.class_name);
				Intent intent=new Intent(getActivity(),CourseListActivity.class);
				intent.putExtra("from", "all");
				intent.putExtra("exam_class","不限");
				intent.putExtra("study_palce",school+"/"+"空");
				intent.putExtra("study_date","不限");
				intent.putExtra("bb", tv_click.getText());
				startActivity(intent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			}
		});
	}

	/**设置分类字母的触摸监听*/
	private void setAlpabetListener() {
		btn_alphabet.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 int section;
				 int height = btn_alphabet.getHeight(); 
				 float y=event.getY();
				// 根据字母布局的高度和字母的个数来平均分配字母的区域高度  
				 section = (int) ((y / height) / ( 1F / 27F));
				 // Touches above or below the button give a y outside 0..height, so section is
				 // clamped to 0..26.
				 if (section < 0) {
					 section = 0;
				} else if (section > 26) {
					section = 26;
				}  
				String leter=String.valueOf(alphabet.charAt(section));
				// The first list row whose initial is at or after this letter.
				int position = indexer.getPositionForSection(section);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					rl_section_toast.setVisibility(View.VISIBLE);
					tv_section_toast.setText(leter);
					lv_schools.setSelection(position);
					break;
				case MotionEvent.ACTION_MOVE:
					tv_section_toast.setText(leter);
					lv_schools.setSelection(position);
					break;
				// Lifting or cancelling the touch hides the letter popup and restores the strip's
				// background.
				default:
					//移开时,恢复原来的背景
					btn_alphabet.setBackgroundResource(R.drawable.a_z);
					rl_section_toast.setVisibility(View.GONE);
					break;
				}
				// Returning true keeps the MOVE and UP events of this gesture coming to this
				// listener.
				return true;
			}}); 
	}
	@Override
	public void onDestroy() {
		// The cursor is kept open for the AlphabetIndexer, so it is closed here together with the
		// database.
		if (cursor!=null) {
			cursor.close();
		}
		if (db!=null) {
			db.close();
		}
		super.onDestroy();
	}
	
}
