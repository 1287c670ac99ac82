/*
 * Lets the user pick an exam category from a list fetched over the network and returns the choice
 * to the caller with result code 2. onCreate binds the views, attaches listeners and then calls
 * fillData. fillData starts a worker thread whose Message carries either the parsed String array
 * or an error code to the main-thread handler. The handler hides the spinner and then fills the
 * list or shows a toast. Tapping a row puts the chosen text in the "examClass" extra, while the
 * return button and the back key return code 2 with no intent at all.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

/**
 * 选择考试类别，结果码 2
 */
public class ExamClassActivity extends Activity implements View.OnClickListener {

	/**
	 * These codes go in msg.what. The worker thread sets one of them and the handler switches on
	 * it.
	 */
	public static final int GET_EXAM_CLASS_OK = 60;
	public static final int GET_EXAM_CLASS_ERROR = 61;

	private Button btn_return;
	private RelativeLayout rl_progressBar;
	private ListView lv_subjet;

	/**
	 * The handler is created while the activity is constructed on the main thread, so its messages
	 * are handled there and may touch views. The spinner is hidden first, whichever code arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			rl_progressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case GET_EXAM_CLASS_OK:
				String[] s = (String[]) msg.obj;
				lv_subjet.setAdapter(new ArrayAdapter<String>(
						ExamClassActivity.this, R.layout.item_exam_class, s));
				break;
			case GET_EXAM_CLASS_ERROR:
				Toast.makeText(ExamClassActivity.this, "获取数据失败,请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examclass);
		init();
		setlistener();
		fillData();
	}

	private void init() {
		btn_return = (Button) findViewById(R.id.btn_return);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		lv_subjet = (ListView) findViewById(R.id.lv_subjet);
	}

	private void setlistener() {
		btn_return.setOnClickListener(this);
		lv_subjet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// The row's own text is the value returned, because the adapter holds the category
				// strings directly.
				intent.putExtra("examClass", (String) parent.getItemAtPosition(position));
				setResult(2, intent);
				finish();
				overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			}
		});
	}

	private void fillData() {
		rl_progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			// The message is obtained when the thread object is built, on the calling thread, and
			// only filled in later inside run().
			Message msg = handler.obtainMessage();

			public void run() {
				try {
					msg.obj = JSONPaser.paseExamClass(SendRequest
							.getExamClass(ExamClassActivity.this));
					msg.what = GET_EXAM_CLASS_OK;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = GET_EXAM_CLASS_ERROR;
				}
				// The message is sent after both the success branch and the catch branch, so the
				// spinner is always hidden again.
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 不选返回：结果码 2，无数据，即不限
	 */
	private void returnPre() {
		// With no intent the caller gets no "examClass" extra, which it reads as no restriction.
		setResult(2);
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
