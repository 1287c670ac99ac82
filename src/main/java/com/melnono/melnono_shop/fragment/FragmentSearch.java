/*
 * Searches courses by keyword, lists the results and opens a course's details on tap. A click on
 * the search button trims the keyword, clears the list, shows the host activity's progress overlay
 * and starts a worker thread that fetches and parses the results into courses. The worker reports
 * one of three codes to handler, which hides the overlay and then either sets a CourseAdapter over
 * courses or shows a toast. courses is thus written by the worker and read on the main thread by
 * the adapter and the item listener.
 */
package com.melnono.melnono_shop.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnono.melnono_shop.CourseDetailsActivity;
import com.melnono.melnono_shop.R;
import com.melnono.melnono_shop.domain.Course;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.List;

/**
 * 按关键字搜索课程
 */
public class FragmentSearch extends Fragment implements View.OnClickListener {
	/**
	 * Codes carried by the worker's message: results found, none found, request or parsing failed.
	 */
	public static final int SEARCH_OK = 20;
	public static final int SEARCH_EMPTY = 21;
	public static final int SEARCH_ERROR = 22;
	private EditText et_search;
	private Button btn_search;
	private ListView lv_class;
	private RelativeLayout rl_progressbar_select;
	private String keyword;
	/**
	 * Replaced by each search and null before the first; rows can only be tapped once SEARCH_OK
	 * has set an adapter over it.
	 */
	private List<Course> courses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		setlistener();
	}

	private void init() {
		// Runs from onActivityCreated, when getView() and the activity's own views already exist.
		et_search = (EditText) getView().findViewById(R.id.et_search);
		btn_search = (Button) getView().findViewById(R.id.btn_search);
		lv_class = (ListView) getView().findViewById(R.id.lv_class);
		// The host activity's overlay, shared with the class fragment.
		rl_progressbar_select = (RelativeLayout) getActivity().findViewById(
				R.id.rl_progressBar_select);
	}

	private void setlistener() {
		btn_search.setOnClickListener(this);
		lv_class.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes courses directly because CourseAdapter draws row i from
				// courses.get(i).
				Course course = courses.get(position);
				Intent intent = new Intent(getActivity(),
						CourseDetailsActivity.class);
				intent.putExtra("aid", course.getAid());
				intent.putExtra("bc", course.getBc());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			keyword = et_search.getText().toString().trim();
			// An empty or all-space entry shows a toast and sends no request.
			if (keyword.length() == 0) {
				Toast.makeText(getActivity(), "请输入搜索关键字", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Clearing the adapter first keeps the previous results from being shown or tapped
			// while the new search runs.
			lv_class.setAdapter(null);
			rl_progressbar_select.setVisibility(View.VISIBLE);
			new Thread() {
				// Obtained when the thread object is built, on the main thread; run only sets its
				// what before sending.
				Message msg = handler.obtainMessage();

				@Override
				public void run() {
					try {
						courses = JSONPaser.paseCourseList(SendRequest
								.getCourseByKeyword(getActivity(), keyword));
						// A null or empty result counts as SEARCH_EMPTY, so CourseAdapter is only
						// built over a non-empty list.
						if (courses != null && courses.size() > 0) {
							msg.what = SEARCH_OK;
						} else {
							msg.what = SEARCH_EMPTY;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = SEARCH_ERROR;
					}
					handler.sendMessage(msg);
				}
			}.start();
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the fragment has left its activity, a late reply has nowhere to show.
			if (getActivity() == null) {
				return;
			}
			rl_progressbar_select.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case SEARCH_OK:
				lv_class.setAdapter(new CourseAdapter());
				break;
			case SEARCH_EMPTY:
				Toast.makeText(getActivity(), "暂无相关信息", Toast.LENGTH_SHORT)
						.show();
				break;
			case SEARCH_ERROR:
				Toast.makeText(getActivity(), "获取数据失败,请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Reads courses afresh on every call rather than holding a copy.
	 */
	private class CourseAdapter extends BaseAdapter {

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
			View view;
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as tag, so the four lookups run only
			// for newly inflated rows.
			if (convertView != null) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = View.inflate(getActivity(), R.layout.item_course_list2,
						null);
				holder = new ViewHolder();
				holder.tv_1 = (TextView) view.findViewById(R.id.tv_1);
				holder.tv_2 = (TextView) view.findViewById(R.id.tv_2);
				holder.tv_3 = (TextView) view.findViewById(R.id.tv_3);
				holder.tv_4 = (TextView) view.findViewById(R.id.tv_4);
				view.setTag(holder);
			}
			Course course = courses.get(position);
			holder.tv_1.setText(course.getTitle());
			holder.tv_2.setText(course.getSksj());
			// For example a fee of 120 is shown as "¥ 120".
			holder.tv_3.setText("¥ " + course.getFeiyong());
			holder.tv_4.setText(course.getZsqk());
			return view;
		}

	}

	static class ViewHolder {
		TextView tv_1, tv_2, tv_3, tv_4;
	}
}
