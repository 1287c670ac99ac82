/*
 * Creates an order for the course ids given in the "aid" extra, shows the server's draft, takes
 * the buyer's details and passes them on to settlement. init turns the ids into a query fragment.
 * fillData asks for and parses the order on a worker thread, stores its values in fields and posts
 * a code that handler turns into filled views, an error dialog, or a toast and a simulated Back.
 * Commit checks the typed fields, builds an encoded "addorder" parameter string and starts
 * SettlementActivity with it.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.domain.Order;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

public class OrderActivity extends Activity implements View.OnClickListener {

	/**
	 * Codes put in message.what by fillData's thread and switched on in handler.
	 */
	private static final int GET_ORDER_OK = 60;
	private static final int GET_ORDER_ERROR = 61;
	private static final int GET_ORDER_FIAL = 62;
	private MyApplication melnonoShop;
	private Button btn_return;
	private TextView tv_order_number;
	private TextView tv_order_money;
	private TextView tv_course_list;
	private TextView tv_total_count;
	private TextView tv_delivery_method;
	private EditText et_name;
	private EditText et_ID_number;
	private EditText et_email;
	private EditText et_phone;
	private Button btn_commit_order;
	private RelativeLayout rl_progressBar;

	private String ordernumber;
	private String money;
	private String[] titlelist;
	private String title;
	private String coursecount;
	private String deliverymethod;
	private String name;
	private String IDnumber;
	private String email;
	private String phone;
	/**
	 * Server message for the order; "" means it was created.
	 */
	private String error;

	private SharedPreferences sp;
	private String username;

	private String aid;
	private String[] aid_arr;
	private StringBuffer sb;
	private String return_aid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(this);
		init();
		setlistener();
		fillData();
	}

	@Override
	protected void onDestroy() {
		melnonoShop.remove(this);
		super.onDestroy();
	}

	private void init() {
		sp = getSharedPreferences("config", MODE_PRIVATE);
		username = sp.getString("username", "");
		Intent intent = OrderActivity.this.getIntent();
		Bundle bundle = intent.getExtras();
		// One id per course. For example {"12","15"} gives aid "&aid[0]=12&aid[1]=15".
		aid_arr = bundle.getStringArray("aid");
		if (aid_arr.length == 1) {
			return_aid = aid_arr[0];
		}
		sb = new StringBuffer();
		for (int i = 0; i < aid_arr.length; i++) {
			sb.append("&aid[" + i + "]=" + aid_arr[i]);
		}
		aid = sb.toString();
		
		btn_return = (Button) findViewById(R.id.btn_return);
		tv_order_number = (TextView) findViewById(R.id.tv_order_number);
		tv_order_money = (TextView) findViewById(R.id.tv_order_money);
		tv_course_list = (TextView) findViewById(R.id.tv_course_list);
		tv_total_count = (TextView) findViewById(R.id.tv_total_count);
		tv_delivery_method = (TextView) findViewById(R.id.tv_delivery_method);
		et_name = (EditText) findViewById(R.id.et_name);
		et_ID_number = (EditText) findViewById(R.id.et_ID_number);
		et_email = (EditText) findViewById(R.id.et_email);
		et_phone = (EditText) findViewById(R.id.et_phone);
		btn_commit_order = (Button) findViewById(R.id.btn_commit_order);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
	}

	private void setlistener() {
		btn_return.setOnClickListener(this);
		btn_commit_order.setOnClickListener(this);
		rl_progressBar.setOnClickListener(this);
	}

	private void fillData() {
		new Thread() {
			// Obtained when the thread is built; the finally block sends it once in every outcome.
			Message message = handler.obtainMessage();

			@Override
			public void run() {
				try {
					Order order = JSONPaser.paserOrder(SendRequest.getOrder(
							OrderActivity.this, "creatorder", username, aid));
					// The fields below are all set before the message is sent, and handler reads
					// them only once it arrives.
					error = order.getError();
					if ("".equals(error)) {
						ordernumber = order.getOid();
						money = order.getPriceCount();

						titlelist = order.getTitle();
						// Arrays.toString gives "[A, B]"; cutting the brackets and putting a blank
						// line for each ", " gives "A\n\nB".
						String string = Arrays.toString(titlelist);
						int length = string.length();
						title = string.substring(1, length - 1).replace(", ",
								"\n\n");
						coursecount = order.getCartcount() + "";
						deliverymethod = order.getPsfangshi();
						name = order.getTruename();
						IDnumber = order.getIdcard();
						email = order.getEmail();
						phone = order.getTel();
						message.what = GET_ORDER_OK;
					} else {
						message.what = GET_ORDER_ERROR;
					}
				} catch (Exception e) {
					// Any failure in the request or the parse, a null order included, ends here.
					message.what = GET_ORDER_FIAL;
					e.printStackTrace();
				} finally {
					handler.sendMessage(message);
				}
			};
		}.start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The overlay is hidden for every reply, even one that arrives after the screen is
			// closing.
			rl_progressBar.setVisibility(View.INVISIBLE);
			// Once Back has closed the screen, a reply shows no dialog on its window and sends no
			// second Back to the screen below.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case GET_ORDER_OK:
				tv_order_number.setText("订单编号：" + ordernumber);
				tv_order_money.setText("¥" + money);
				tv_course_list.setText(title);
				tv_total_count.setText("课程总数：" + coursecount + "门");
				tv_delivery_method.setText(deliverymethod);
				et_name.setText(name);
				et_ID_number.setText(IDnumber);
				et_email.setText(email);
				et_phone.setText(phone);
				break;
			case GET_ORDER_ERROR:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OrderActivity.this);
				builder.setMessage(error);
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Confirming the server's message closes this screen with the back
								// animation.
								finish();
								OrderActivity.this
										.overridePendingTransition(
												R.anim.tran_pre_in,
												R.anim.tran_pre_out);
							}
						});
				builder.create().show();
				break;
			case GET_ORDER_FIAL:
				Toast.makeText(OrderActivity.this, "服务器忙，请重新报名", Toast.LENGTH_SHORT).show();
				// The injected Back press closes this screen through onKeyDown.
				simulateKey(KeyEvent.KEYCODE_BACK);
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			simulateKey(KeyEvent.KEYCODE_BACK);
			break;
		case R.id.btn_commit_order:
			String i_username = sp.getString("username", "");
			// The order id is taken back from the label handler set, so "订单编号：123" gives "123".
			String i_oid = tv_order_number.getText().toString().trim()
					.replace("订单编号：", "");
			String i_name = et_name.getText().toString().trim();
			String i_ID_number = et_ID_number.getText().toString().trim();
			String i_email = et_email.getText().toString().trim();
			String i_phone = et_phone.getText().toString().trim();
			// The fields are checked in order; the first that fails shows its toast, and break
			// leaves the switch with nothing sent.
			if (i_name == null || i_name.isEmpty()) {
				Toast.makeText(OrderActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
				break;
			}
			if (i_ID_number == null || i_ID_number.isEmpty()) {
				Toast.makeText(OrderActivity.this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
				break;
			}
			// Only the length is checked: 15 or 18 characters.
			if (!(i_ID_number.length() == 15 || i_ID_number.length() == 18)) {
				Toast.makeText(this, "身份证号码不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			if (i_email == null || i_email.isEmpty()) {
				Toast.makeText(OrderActivity.this, "请输入邮箱", Toast.LENGTH_SHORT).show();
				break;
			}
			// Any text holding both "@" and "." passes.
			if (!(i_email.contains("@") && i_email.contains("."))) {
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			if (i_phone == null || i_phone.isEmpty()) {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			// Any 11 characters pass.
			if (i_phone.length() != 11) {
				Toast.makeText(this, "手机号不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				// The name is URL-encoded in GBK; the other typed fields in UTF-8, as the server
				// reads them.
				String parameter = "addorder&oid=" + i_oid + "&username="
						+ URLEncoder.encode(i_username, "UTF-8") + "&truename="
						+ URLEncoder.encode(i_name, "GBK") + "&tel=" + URLEncoder.encode(i_phone, "UTF-8")
						+ "&email=" + URLEncoder.encode(i_email, "UTF-8") + "&idcard=" + URLEncoder.encode(i_ID_number, "UTF-8");
				Intent intent = new Intent(OrderActivity.this, SettlementActivity.class);
				intent.putExtra("parameter", parameter);
				// This screen stays open beneath SettlementActivity.
				OrderActivity.this.startActivity(intent);
				OrderActivity.this.overridePendingTransition(
						R.anim.tran_next_in, R.anim.tran_next_out);
			} catch (UnsupportedEncodingException e) {
				// Reached only if the GBK or UTF-8 charset is unavailable.
				Toast.makeText(this, "信息错误", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			break;
		}
	}

	// 使返回键只返回一层
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish runs first with the reverse animation, and the key is then still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	// 在后台线程中模拟一次按键
	public static void simulateKey(final int keyCode) {
		new Thread() {
			@Override
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					// 模拟按下并抬起指定按键
					inst.sendKeyDownUpSync(keyCode);
				} catch (Exception e) {
					Log.e("Exception when sendKeyDownUpSync", e.toString());
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		// The StatService calls in onResume and onPause pair up to time this screen.
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
}
