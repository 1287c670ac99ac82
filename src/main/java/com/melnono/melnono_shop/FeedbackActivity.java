/*
 * Collects a feedback text and a contact, sends them with the device OS release and model to the
 * server on a worker thread, and shows the server's reply in a one-button dialog. Results reach
 * the UI through handler: the worker stores the reply in redata and posts SEND_MAIL_SUCCESS or
 * SEND_MAIL_ERROR. Confirming the dialog hides the keyboard, waits 100 ms on another thread, then
 * posts CLOSE, which injects a Back key. onKeyDown handles that Back key by finishing with the
 * slide-out animation.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

/**
 * 反馈意见
 * 
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {
	private EditText et_opinion, et_contacts;
	private Button btn_return, btn_commit;
	private RelativeLayout rl_progressBar;
	/**
	 * redata is written by the send thread before it posts SEND_MAIL_SUCCESS, and the handler
	 * reads it after that.
	 */
	private String opinion, contacts, redata;
	private String username;
	protected static final int SEND_MAIL_SUCCESS = 11;
	protected static final int SEND_MAIL_ERROR = 12;
	/** 弹出对话框 */
	private AlertDialog dialog;
	private Button bt_sure;
	private TextView tv_dialog_content;
	protected static final int SURE = 10;
	/**
	 * Posted by the thread that the dialog's confirm button starts.
	 */
	protected static final int CLOSE = 500;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SEND_MAIL_SUCCESS:
				rl_progressBar.setVisibility(View.INVISIBLE);
				// Once Back has closed the screen, the reply shows no dialog on its window.
				if (isFinishing()) {
					break;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
				View view = View.inflate(FeedbackActivity.this,
						R.layout.dialog_onebutton, null);
				dialog = builder.create();
				// Zero spacing lets the inflated layout fill the dialog.
				dialog.setView(view, 0, 0, 0, 0);
				dialog.show();
				// 获得对话框布局中的控件并设置数据
				tv_dialog_content = (TextView) view
						.findViewById(R.id.tv_dialog_content);
				tv_dialog_content.setText(redata);
				bt_sure = (Button) view.findViewById(R.id.bt_sure);
				// The dialog's button is handled in onClick under bt_sure.
				bt_sure.setOnClickListener(FeedbackActivity.this);
				break;
			case SEND_MAIL_ERROR:
				rl_progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(FeedbackActivity.this, "发送失败，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			case SURE:
				finish();
				overridePendingTransition(R.anim.tran_pre_in,
						R.anim.tran_pre_out);
				break;
			case CLOSE:
				simulateKey(KeyEvent.KEYCODE_BACK);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// 初始化控件
		init();
		// 设置监听器
		setlistener();
	}

	/**
	 * 初始化
	 */
	private void init() {
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		btn_return = (Button) findViewById(R.id.btn_return);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		et_opinion = (EditText) findViewById(R.id.et_opinion);
		et_contacts = (EditText) findViewById(R.id.et_contacts);
	}

	/**
	 * 设置监听器
	 */
	private void setlistener() {
		rl_progressBar.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			simulateKey(KeyEvent.KEYCODE_BACK);
			break;
		case R.id.btn_commit:
			// 获取反馈意见
			opinion = "系统版本:" + Build.VERSION.RELEASE
					+ "\n手机型号:" + Build.MODEL + "\n反馈意见:"
					+ et_opinion.getText().toString().trim() + "\n联系方式:"
					+ et_contacts.getText().toString().trim();
			contacts = et_contacts.getText().toString().trim();
			if (et_opinion.getText().toString().trim().isEmpty()) {
				Toast.makeText(this, "请填写您的意见", Toast.LENGTH_SHORT).show();
			} else if (contacts.isEmpty()) {
				Toast.makeText(this, "请填写您的联系方式", Toast.LENGTH_SHORT).show();
			} else {
				rl_progressBar.setVisibility(View.VISIBLE);
				SharedPreferences sp = getSharedPreferences("config",
						MODE_PRIVATE);
				// A stored username that is empty, or no stored value at all since the default is
				// empty, is sent as 未登录.
				username = sp.getString("username", "");
				if (username == null || username.isEmpty()) {
					username = "未登录";
				}
				// 开启一个线程（耗时操作）
				new Thread() {
					// The message is obtained when the thread object is built, and run sets its
					// what before sending it.
					Message msg = handler.obtainMessage();

					public void run() {
						try {
							byte[] data = SendRequest.SendOpinion(
									FeedbackActivity.this, username, opinion);
							redata = JSONPaser.parseOpinion(data);
							msg.what = SEND_MAIL_SUCCESS;
						} catch (Exception e) {
							msg.what = SEND_MAIL_ERROR;
							e.printStackTrace();
						}
						// Sent after success or failure, so the handler hides the overlay either
						// way.
						handler.sendMessage(msg);
					}
				}.start();

			}
			break;
		case R.id.bt_sure:
			dialog.dismiss();
			// 关闭输入法
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// 开启一个子线程来关闭该activity
			new Thread() {
				Message msg = handler.obtainMessage();

				public void run() {
					try {
						// If the sleep is interrupted, msg.what stays 0, which handler ignores,
						// and the screen stays open.
						sleep(100);
						msg.what = CLOSE;
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}.start();
			break;
		}
	}

	/**
	 * 创建一个点击返回键的方法以便于使用
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 在子线程中模拟按键
	 * 
	 * @param keyCode
	 */
	public static void simulateKey(final int keyCode) {
		// sendKeyDownUpSync waits for the key to be handled and cannot be called on the main
		// thread, so it runs on a new thread.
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

	/**
	 * 百度统计
	 */
	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
}
