/*
 * Registration form that sends username, password, repeated password and email to the server and
 * reports the result. A tap on register checks that all four fields are non-empty, builds a
 * URL-encoded query string and hands it to a background thread. That thread 3DES-encrypts the
 * string with key, hex-encodes it, posts it to address, then reverses those steps on the reply to
 * get JSON. The outcome returns to the main thread through handler, which closes the screen on
 * success or shows a toast for a known error code or a network failure.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.app.Instrumentation;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.engine.SendRequest;
import com.melnono.melnono_shop.utils.TripleDES;

import java.net.URLDecoder;

import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * Handler codes: success, server-side rejection carrying a returncode, and any exception in
	 * the request thread.
	 */
	private static final int REGISTER_OK = 20;
	private static final int REGISTER_ERROR = 21;
	private static final int REGISTER_FAIL = 22;
	private EditText et_username;
	private EditText et_password;
	private EditText et_repassword;
	private EditText et_email;
	private Button btn_register;
	private Button btn_return;
	private String returncode;
	private RelativeLayout rl_progressBar;
	private String params, newParams;
	private String address = "http://register.example/API/ccmobile/reg.php";
	/**
	 * The same key bytes encrypt the request and decrypt the reply.
	 */
	private String key = "PLACEHOLDER_3DES_KEY_24B";
	private String username, password, repassword, useremail;
	/**
	 * Created on the main thread so handleMessage can update views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGISTER_OK:// 注册成功
				rl_progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				finish();
				RegisterActivity.this.overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
				break;
			case REGISTER_ERROR:// 注册失败
				rl_progressBar.setVisibility(View.INVISIBLE);

				returncode = (String) msg.obj;
				// Only codes -2 to -6 show a message; any other returncode just hides the progress
				// overlay.
				if ("-2".equals(returncode)) {
					Toast.makeText(RegisterActivity.this, "用户名长度不能小于6位",Toast.LENGTH_SHORT).show();
				} else if ("-3".equals(returncode)) {
					Toast.makeText(RegisterActivity.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				} else if ("-4".equals(returncode)) {
					Toast.makeText(RegisterActivity.this, "两次输入密码不一致",Toast.LENGTH_SHORT).show();
				} else if ("-5".equals(returncode)) {
					Toast.makeText(RegisterActivity.this, "用户名已存在",Toast.LENGTH_SHORT).show();
				} else if ("-6".equals(returncode)) {
					Toast.makeText(RegisterActivity.this, "邮箱已被使用",Toast.LENGTH_SHORT).show();
				} 
				break;
			case REGISTER_FAIL:// 网络不给力
				rl_progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(RegisterActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		init();
		setlistener();
	}

	private void init() {
		btn_return = (Button) findViewById(R.id.btn_return);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		et_repassword = (EditText) findViewById(R.id.et_repassword);
		et_email = (EditText) findViewById(R.id.et_email);
		btn_register = (Button) findViewById(R.id.btn_register);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
	}

	private void setlistener() {
		btn_return.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		// The overlay is clickable with no case in onClick, so taps on it while loading do nothing
		// and don't reach the form beneath.
		rl_progressBar.setOnClickListener(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			this.overridePendingTransition(R.anim.tran_pre_in,
					R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}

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
			// Goes through a real BACK key so onKeyDown finishes the screen with the back
			// animation.
			simulateKey(KeyEvent.KEYCODE_BACK);
			break;
		case R.id.btn_register:
			username = et_username.getText().toString().trim();
			password = et_password.getText().toString().trim();
			repassword = et_repassword.getText().toString().trim();
			useremail = et_email.getText().toString().trim();
			// Checked after trimming, so fields of only spaces count as empty; length, email
			// format and password match are left to the server, which reports them as returncodes.
			if (!username.isEmpty() && !password.isEmpty()
					&& !repassword.isEmpty() && !useremail.isEmpty()) {
				rl_progressBar.setVisibility(View.VISIBLE);
				// Uri.encode escapes '&' and '=' inside the values so the pairs split correctly.
				params = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
						+ "&repassword=" + Uri.encode(repassword) + "&useremail="
						+ Uri.encode(useremail);

				new Thread() {
					// Obtained on the main thread with what 0; run sets it.
					Message msg = handler.obtainMessage();

					public void run() {
						
						try {

							byte[] bs = TripleDES.encrypt(params.getBytes(),
									key.getBytes());
							newParams = TripleDES.byte2hex(bs);
							byte[] b = SendRequest.getLoginByte(address,
									newParams);
							// The reply is hex text; it is decoded to bytes, decrypted with the
							// same key, then URL-decoded into JSON.
							byte[] c = TripleDES.hex2byte(new String(b));
							byte[] d = TripleDES.decrypt(c, key.getBytes());

							String str_json = URLDecoder.decode(new String(d));
							JSONObject obj = new JSONObject(str_json);
							String user = obj.optString("user");
							String error = obj.optString("error");
							// An empty error means success, and user must then parse as an object
							// or the JSONException yields REGISTER_FAIL; the userid and username
							// read there are not kept. If both user and error are non-empty, what
							// stays 0 and handleMessage has no case for it.
							if ("".equals(error)) {
								JSONObject obj1 = new JSONObject(user);
								obj1.optString("userid");
								obj1.optString("username");

								msg.what = REGISTER_OK;
							} else if ("".equals(user)) {
								JSONObject obj1 = new JSONObject(error);
								returncode = obj1.optString("returncode");
								msg.what = REGISTER_ERROR;
								msg.obj = returncode;
							}

						} catch (Exception e) {
							msg.what = REGISTER_FAIL;
							e.printStackTrace();
						} finally {
							// In finally so every path posts exactly one message.
							handler.sendMessage(msg);
						}

					}
				}.start();

			} else {
				Toast.makeText(RegisterActivity.this, "信息不能为空",
						Toast.LENGTH_SHORT).show();
			}

			break;

		}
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
