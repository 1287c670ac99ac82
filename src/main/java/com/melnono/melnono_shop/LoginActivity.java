/*
 * Collects a username and password, sends them encrypted to the login address, and decrypts and
 * parses the reply on a worker thread. When the reply holds a "user" object, the thread reloads
 * the user's collection into the "collect" preferences and then marks the login in "config". The
 * main-thread handler then saves or clears the remembered credentials and decides where to go.
 * Outcomes reach the handler as LOGIN_OK, LOGIN_ERROR for refused credentials, or LOGIN_FAIL for
 * any exception.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.domain.Course;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;
import com.melnono.melnono_shop.utils.TripleDES;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Logs in with the same encrypted exchange as RegisterActivity. Where it goes next depends on the
 * "aid" extra: a course's aid, "shoppingCar", or none.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * LOGIN_ERROR means the server answered but sent no user. LOGIN_FAIL covers network, cipher
	 * and parsing exceptions alike.
	 */
	private static final int LOGIN_OK = 23;
	private static final int LOGIN_ERROR = 24;
	private static final int LOGIN_FAIL = 25;
	private Button btn_return;
	private Button btn_login;
	private TextView tv_register;
	private EditText et_username;
	private EditText et_password;
	private CheckBox cb_ifremember;
	private RelativeLayout rl_progressBar;
	private SharedPreferences sp;
	private SharedPreferences sp_collect;
	private String address = "http://register.example/API/ccmobile/login.php";
	private String key = "PLACEHOLDER_3DES_KEY_24B";
	/**
	 * username and password hold the trimmed field values taken at tap time, params is the form
	 * body built from them, and aid is the incoming extra.
	 */
	private String username, password, params, aid;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			rl_progressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case LOGIN_OK:
				SharedPreferences.Editor editor = sp.edit();
				// When the box is unchecked, both stored values are overwritten with empty
				// strings, so nothing is prefilled next time.
				editor.putBoolean("ifremember", cb_ifremember.isChecked());
				editor.putString("remember_username", cb_ifremember.isChecked() ? username : "");
				editor.putString("remember_password", cb_ifremember.isChecked() ? password : "");
				editor.commit();
				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				// With "shoppingCar", the user goes on into MyCollectionActivity and this screen
				// leaves the stack. With a course aid, the caller gets result code 1 and
				// "iscollect" set to 1 or 0, depending on whether that aid is among the collection
				// keys just stored. With no aid, the screen simply closes.
				if ("shoppingCar".equals(aid)) {
					startActivity(new Intent(LoginActivity.this, MyCollectionActivity.class));
					finish();
					overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
				} else {
					if (aid != null) {
						Intent data = new Intent();
						data.putExtra("iscollect", sp_collect.contains(aid) ? 1 : 0);
						setResult(1, data);
					}
					finish();
					overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
				}
				break;
			case LOGIN_ERROR:
				Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_FAIL:
				Toast.makeText(LoginActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		setlistener();
	}

	private void init() {
		aid = getIntent().getStringExtra("aid");
		sp = getSharedPreferences("config", MODE_PRIVATE);
		sp_collect = getSharedPreferences("collect", MODE_PRIVATE);
		btn_return = (Button) findViewById(R.id.btn_return);
		tv_register = (TextView) findViewById(R.id.tv_register);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		cb_ifremember = (CheckBox) findViewById(R.id.cb_ifremember);
		btn_login = (Button) findViewById(R.id.btn_login);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		// The fields are prefilled only when a previous successful login saved the remember flag.
		if (sp.getBoolean("ifremember", false)) {
			cb_ifremember.setChecked(true);
			et_username.setText(sp.getString("remember_username", ""));
			et_password.setText(sp.getString("remember_password", ""));
		}
	}

	private void setlistener() {
		btn_return.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		// The spinner overlay gets a click listener, which makes it consume taps, so views under
		// it can't be pressed while a request runs.
		rl_progressBar.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			break;
		case R.id.tv_register:
			startActivity(new Intent(this, RegisterActivity.class));
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			break;
		case R.id.btn_login:
			username = et_username.getText().toString().trim();
			password = et_password.getText().toString().trim();
			// The check runs after trimming, so input made only of spaces counts as empty.
			if (username.isEmpty() || password.isEmpty()) {
				Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			rl_progressBar.setVisibility(View.VISIBLE);
			// Uri.encode escapes each value, so a password containing & or = stays one field. For
			// example, "a&b" is sent as "a%26b".
			params = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
			new Thread() {
				Message msg = handler.obtainMessage();

				public void run() {
					try {
						// The form body is 3DES-encrypted with the key bytes and sent as hex. The
						// reply is hex text, which is turned back into bytes, decrypted with the
						// same key, URL-decoded and parsed as JSON.
						byte[] bs = TripleDES.encrypt(params.getBytes(), key.getBytes());
						byte[] b = SendRequest.getLoginByte(address, TripleDES.byte2hex(bs));
						byte[] d = TripleDES.decrypt(TripleDES.hex2byte(new String(b)), key.getBytes());
						JSONObject obj = new JSONObject(URLDecoder.decode(new String(d)));
						JSONObject user = obj.optJSONObject("user");
						// A reply without "user" means the credentials were refused. The return
						// still passes through finally, so the handler receives LOGIN_ERROR.
						if (user == null) {
							msg.what = LOGIN_ERROR;
							return;
						}
						// The collection is loaded before anything is stored, so a failed request
						// leaves the user logged out.
						List<Course> courses = JSONPaser.paseCollectList(SendRequest.getCollect(
								LoginActivity.this, username));
						SharedPreferences.Editor editor_collect = sp_collect.edit();
						// Clearing first drops entries left from an earlier account. Each course
						// is then keyed by its aid with its bc as the value, which is the lookup
						// the LOGIN_OK branch performs.
						editor_collect.clear();
						if (courses != null) {
							for (Course course : courses) {
								editor_collect.putString(course.getAid(), course.getBc());
							}
						}
						editor_collect.commit();
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("iflogin", true);
						// "username" keeps what was typed, which later requests send. "account"
						// keeps the name taken from the server's user object.
						editor.putString("username", username);
						editor.putString("account", user.optString("username"));
						editor.commit();
						msg.what = LOGIN_OK;
					} catch (Exception e) {
						msg.what = LOGIN_FAIL;
						e.printStackTrace();
					} finally {
						handler.sendMessage(msg);
					}
				}
			}.start();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}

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
