/*
 * Loads one order named by the "oid" extra on a worker thread and fills the detail texts on the
 * main thread. Pressing cancel sends a delete request on another worker thread. The handler shows
 * the server's reply text and closes the screen only when that text equals 取消成功. The load thread
 * writes details and the handler reads it. The activity stays registered with MyApplication from
 * onCreate to onDestroy.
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
import com.melnono.melnono_shop.domain.OrderDetails;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

/**
 * Shows one order from the "oid" extra. An unpaid order ("state" 待付款) can be cancelled; a
 * successful cancel returns result code 1 so MyOrderActivity drops the row.
 */
public class OrderDetailsActivity extends Activity implements View.OnClickListener {

	/**
	 * GET_DETAILS_ERROR means the server answered with an error text. NET_FAIL covers an exception
	 * from either request.
	 */
	private static final int GET_DETAILS_OK = 90;
	private static final int GET_DETAILS_ERROR = 91;
	private static final int DEL_ORDER_OK = 92;
	private static final int NET_FAIL = 93;
	private MyApplication melnonoShop;
	private Button btn_return, btn_cancel;
	private RelativeLayout rl_2button;
	private TextView tv_oid, tv_state, tv_title, tv_time, tv_place, tv_money,
			tv_name, tv_tel, tv_email;
	private String oid, state;
	/**
	 * The load thread writes this before its message is sent, and the handler reads it afterwards.
	 */
	private OrderDetails details;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DETAILS_OK:
				tv_oid.setText("订单编号：" + details.getOid());
				tv_state.setText("订单状态：" + details.getState());
				tv_title.setText(details.getTitle());
				tv_time.setText("上课时间：" + details.getSksj());
				tv_place.setText("上课地点：" + details.getKcbb());
				tv_money.setText("订单金额：¥" + details.getPriceCount());
				tv_name.setText("姓名：" + details.getConsignee());
				tv_tel.setText("电话：" + details.getTel());
				tv_email.setText("邮箱：" + details.getEmail());
				break;
			case GET_DETAILS_ERROR:
				// The toast shows the server's own error text taken from details.
				Toast.makeText(OrderDetailsActivity.this, details.getError(), Toast.LENGTH_SHORT).show();
				break;
			case DEL_ORDER_OK:
				// msg.obj carries the text returned by JSONPaser.paserDelOrder.
				String text = (String) msg.obj;
				Toast.makeText(OrderDetailsActivity.this, text, Toast.LENGTH_SHORT).show();
				// Any other text is only shown, and the screen stays open.
				if ("取消成功".equals(text)) {
					setResult(1);
					finish();
					overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
				}
				break;
			case NET_FAIL:
				Toast.makeText(OrderDetailsActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetails);
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(this);
		init();
		fillData();
	}

	@Override
	protected void onDestroy() {
		melnonoShop.remove(this);
		super.onDestroy();
	}

	private void init() {
		oid = getIntent().getStringExtra("oid");
		// state comes from the caller rather than from the loaded details, so the cancel bar is
		// decided before the load finishes.
		state = getIntent().getStringExtra("state");
		btn_return = (Button) findViewById(R.id.btn_return);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		rl_2button = (RelativeLayout) findViewById(R.id.rl_2button);
		tv_oid = (TextView) findViewById(R.id.tv_oid);
		tv_state = (TextView) findViewById(R.id.tv_state);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_place = (TextView) findViewById(R.id.tv_place);
		tv_money = (TextView) findViewById(R.id.tv_money);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		tv_email = (TextView) findViewById(R.id.tv_email);
		// Only an unpaid order can be cancelled.
		rl_2button.setVisibility("待付款".equals(state) ? View.VISIBLE : View.GONE);
		btn_return.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	private void fillData() {
		new Thread() {
			Message msg = handler.obtainMessage();

			public void run() {
				try {
					details = JSONPaser.paserOrderDetails(SendRequest.getOrderDetails(
							OrderDetailsActivity.this, oid));
					// An empty error string marks success, and any other text routes to
					// GET_DETAILS_ERROR.
					msg.what = "".equals(details.getError()) ? GET_DETAILS_OK : GET_DETAILS_ERROR;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = NET_FAIL;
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
		case R.id.btn_cancel:
			// The delete runs off the main thread. Any server reply, including a refusal, arrives
			// as DEL_ORDER_OK together with its text.
			new Thread() {
				Message msg = handler.obtainMessage();

				public void run() {
					try {
						msg.obj = JSONPaser.paserDelOrder(SendRequest.delOrder(
								OrderDetailsActivity.this, oid));
						msg.what = DEL_ORDER_OK;
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = NET_FAIL;
					} finally {
						handler.sendMessage(msg);
					}
				};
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
