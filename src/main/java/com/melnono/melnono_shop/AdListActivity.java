/*
 * Shows the list of courses for an area passed in the launching Intent. onCreate registers the
 * activity with the application, binds views and listeners, then fillData fetches and parses the
 * list on a background thread. The worker sends a single message code to the handler, which hides
 * the loading overlay and then fills or refreshes the list, clears it, or shows a toast. Tapping a
 * row opens the details screen with that course's aid and bc; back and the return button both
 * finish with a reverse transition.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.domain.Course;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.List;

public class AdListActivity extends Activity implements View.OnClickListener{
	
	private Button btn_return;
	private RelativeLayout rl_progressBar;
	private ListView lv_course;
	/**
	 * Assigned by the worker thread in fillData; the adapter and the item click read it on the UI
	 * thread after GET_COURSE_OK arrives.
	 */
	private List<Course> courses;
	private CourseAdapter adapter;
	private MyApplication melnonoShop;
	private String area;
	public static final int GET_COURSE_OK = 30;
	public static final int GET_COURSE_ERROR = 31;
	public static final int GET_COURSE_EMPTY = 32;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can safely touch the views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_COURSE_EMPTY:
				rl_progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(AdListActivity.this, "暂无相关信息", Toast.LENGTH_SHORT).show();
				// Removing the adapter empties any rows already on screen.
				lv_course.setAdapter(null);
				break;
			case GET_COURSE_OK:
				rl_progressBar.setVisibility(View.INVISIBLE);
				// The first success creates the adapter; later ones only notify, because the
				// adapter reads the courses field directly.
				if (adapter == null) {
					adapter = new CourseAdapter();
					lv_course.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case GET_COURSE_ERROR:
				rl_progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(AdListActivity.this, "暂无相关信息", Toast.LENGTH_SHORT).show();
				break;
			}
			
		};
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adlist);
		melnonoShop = (MyApplication) getApplicationContext();
		// Paired with remove in onDestroy so the application's registration lasts exactly as long
		// as this activity.
		melnonoShop.add(this);
		init();
		setlistener();
		fillData();
	}
	protected void onDestroy() {
		melnonoShop.remove(this);
		super.onDestroy();
		
	}

	private void init() {
		Bundle bundle = getIntent().getExtras();
		// The launching Intent must carry extras with an "area" string, or getExtras returns null
		// and this line throws.
		area = bundle.getString("area");
		
		btn_return = (Button) findViewById(R.id.btn_return);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		lv_course = (ListView) findViewById(R.id.lv_course);
		
	}
	private void setlistener() {
		btn_return.setOnClickListener(this);
		rl_progressBar.setOnClickListener(this);
		lv_course.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes courses directly, matching the order the adapter uses for
				// rows.
				Course course = courses.get(position);
				String aid = course.getAid();
				String bc = course.getBc();
				Intent intent = new Intent(AdListActivity.this,CourseDetailsActivity.class);
				intent.putExtra("aid", aid);
				intent.putExtra("bc", bc);
				AdListActivity.this.startActivity(intent);
				AdListActivity.this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			}
		});
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			returnPre();
			break;
		case R.id.rl_progressBar:
			// Taps on the loading overlay only show a please-wait toast.
			Toast.makeText(AdListActivity.this, "正在加载数据，请稍后", Toast.LENGTH_SHORT).show();
		}
		
	}
	/**
	 * 从网络上获取数据
	 */
	private void fillData() {
		//显示进度条
		rl_progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			// The message is obtained when the thread object is built, and the finally block sends
			// it exactly once. Any exception, including a null list from the parser reaching
			// size(), becomes GET_COURSE_ERROR.
			Message msg = handler.obtainMessage();
			public void run() {
				try {
					byte[] response = SendRequest.getADList(area);
					courses = JSONPaser.paseCourseList(response);
					
					// For example, a parsed list of 3 courses sends GET_COURSE_OK, and an empty
					// one sends GET_COURSE_EMPTY.
					if (courses.size() != 0) {
						msg.what = GET_COURSE_OK;
					} else {
						msg.what = GET_COURSE_EMPTY;
					}
					
				} catch (Exception e) {
					msg.what = GET_COURSE_ERROR;
					e.printStackTrace();
				} finally{
					handler.sendMessage(msg);
				}
			};
		}.start();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back uses the same exit as the return button so the reverse transition is applied.
			returnPre();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 返回上一页
	 */
	private void returnPre() {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
	
	
	/**
	 * getItem and getItemId return placeholders; the click handler reads courses itself instead.
	 */
	private class CourseAdapter extends BaseAdapter{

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
			 ViewHolder holder;
		        View v;
		        // Only LinearLayout views are reused with their tagged holder. Any other view is
		        // replaced by a freshly inflated row with a new holder.
		        if (convertView != null && convertView instanceof LinearLayout) {
		            v = convertView;
		            holder = (ViewHolder) v.getTag();

		        } else {
		            v = View.inflate(AdListActivity.this, R.layout.item_course_list2, null);
		            holder = new ViewHolder();
		            holder.tv_1 = (TextView) v.findViewById(R.id.tv_1);
		            holder.tv_2 = (TextView) v.findViewById(R.id.tv_2);
		            holder.tv_3 = (TextView) v.findViewById(R.id.tv_3);
		            holder.tv_4 = (TextView) v.findViewById(R.id.tv_4);
		            v.setTag(holder);
		        }
		        Course course = courses.get(position);
		        holder.tv_1.setText(course.getTitle());
		        holder.tv_2.setText(course.getSksj());
		        // The fee is shown after a currency sign, so a fee of 120 displays as "¥ 120".
		        holder.tv_3.setText("¥ "+course.getFeiyong());
		        holder.tv_4.setText(course.getZsqk());
		        return v;
		}

	}


	/**
	 * Caches the four text views of a row so getView skips findViewById when it reuses a view.
	 */
	static class ViewHolder {
		TextView tv_1;

		TextView tv_2;

		TextView tv_3;

		TextView tv_4;
	}
}
