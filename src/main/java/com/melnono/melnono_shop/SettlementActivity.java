/*
 * Sends the order parameters from the "parameter" extra to the server on a worker thread and
 * stores the parsed Order in order. The main-thread handler hides the spinner and then does one of
 * three things: it fills the confirmation texts, shows the server's error text in the header line,
 * or toasts a network failure. The request runs once per onCreate. The activity stays registered
 * with MyApplication until onDestroy.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.domain.Order;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

/**
 * Submits the order that OrderActivity passes in its "parameter" extra and shows it as confirmed.
 * Payment happens outside the app.
 */
public class SettlementActivity extends Activity implements View.OnClickListener {

	/**
	 * ADD_ORDER_ERROR is a refusal the server explains in its error text. ADD_ORDER_FAIL is any
	 * exception.
	 */
	private static final int ADD_ORDER_OK = 70;
	private static final int ADD_ORDER_ERROR = 71;
	private static final int ADD_ORDER_FAIL = 72;
	private MyApplication melnonoShop;
	private Button btn_return;
	private TextView tv_commit;
	private TextView tv_order_number;
	private TextView tv_order_money;
	private TextView tv_title_list;
	private TextView tv_delivery_method;
	private RelativeLayout rl_progressBar;
	private String parameter;
	/**
	 * The worker thread writes this before sending its message, and only the handler reads it.
	 */
	private Order order;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			rl_progressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case ADD_ORDER_OK:
				StringBuffer sb = new StringBuffer();
				// getTitle, getKcdd and getSksj are parallel arrays indexed by course, and each
				// course becomes one block of three lines. Two courses, for example, give "A,
				// place, time", a blank line, then "B, place, time".
				String[] title = order.getTitle();
				for (int i = 0; i < title.length; i++) {
					if (i > 0) {
						sb.append("\n\n");
					}
					sb.append(title[i]).append("\n上课地点：").append(order.getKcdd()[i])
							.append("\n上课时间：").append(order.getSksj()[i]);
				}
				tv_commit.setText("订单提交成功");
				tv_order_number.setText("订单编号：" + order.getOid());
				tv_order_money.setText("¥" + order.getPriceCount());
				tv_title_list.setText(sb.toString());
				tv_delivery_method.setText(order.getPsfangshi());
				break;
			case ADD_ORDER_ERROR:
				// The server's error text replaces the header, and the other fields stay empty.
				tv_commit.setText(order.getError());
				break;
			case ADD_ORDER_FAIL:
				Toast.makeText(SettlementActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settlement);
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(this);
		parameter = getIntent().getStringExtra("parameter");
		btn_return = (Button) findViewById(R.id.btn_return);
		tv_commit = (TextView) findViewById(R.id.tv_commit);
		tv_order_number = (TextView) findViewById(R.id.tv_order_number);
		tv_order_money = (TextView) findViewById(R.id.tv_order_money);
		tv_title_list = (TextView) findViewById(R.id.tv_title_list);
		tv_delivery_method = (TextView) findViewById(R.id.tv_delivery_method);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		btn_return.setOnClickListener(this);
		// The overlay's click listener makes it consume taps while the order is being submitted.
		rl_progressBar.setOnClickListener(this);
		// The request starts only after every view is bound, because the handler writes to all of
		// them.
		fillData();
	}

	@Override
	protected void onDestroy() {
		melnonoShop.remove(this);
		super.onDestroy();
	}

	private void fillData() {
		rl_progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			Message msg = handler.obtainMessage();

			public void run() {
				try {
					order = JSONPaser.paserOrder2(SendRequest.addOrder(SettlementActivity.this, parameter));
					// An empty error string marks success, and any other text routes to
					// ADD_ORDER_ERROR.
					msg.what = "".equals(order.getError()) ? ADD_ORDER_OK : ADD_ORDER_ERROR;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = ADD_ORDER_FAIL;
				} finally {
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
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
