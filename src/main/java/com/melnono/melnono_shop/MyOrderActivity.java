/*
 * Shows the user's orders in pages of ten, filtered by payment state, and loads each page on a
 * worker thread for OrderAdapter to draw. fillData numbers each load and posts the parsed page to
 * handler, which drops stale replies, then replaces or appends to order2s and creates or refreshes
 * the adapter. onStart and a filter change both clear the list, adapter and startIndex before
 * loading, so coming back to the screen reloads from the first page. Stopping a scroll at the end
 * of a full page asks for the next page. Tapping a row opens its details, and a result code of 1
 * removes that row from the list.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.application.MyApplication;
import com.melnono.melnono_shop.domain.Order2;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.util.List;

import org.json.JSONException;

public class MyOrderActivity extends Activity implements View.OnClickListener {

	/**
	 * Codes put in msg.what by fillData's thread and switched on in handler.
	 */
	public static final int GET_ORDER_OK = 80;
	public static final int GET_ORDER_ERROR = 81;
	public static final int GET_ORDER_EMPTY = 82;
	private MyApplication melnonoShop;
	private Button btn_return;
	private RadioGroup radioGroup;
	private RadioButton rb_all;
	private RadioButton rb_topayment;
	private RadioButton rb_paymented;
	private ListView lv_order;
	private RelativeLayout rl_progressBar;

	private SharedPreferences sp;
	private String username;
	/**
	 * Filter sent with each request: "" for all orders, "0" or "1" as set by the radio group.
	 */
	private String state;

	private List<Order2> order2s;
	private OrderAdapter adapter;
	/**
	 * Offset of the page being asked for; it grows by maxNumber per page and steps back after a
	 * failed load.
	 */
	private int startIndex = 0;
	/**
	 * Page size, and also the test for a full last page in the scroll listener.
	 */
	private int maxNumber = 10;
	/**
	 * Row last tapped, kept so onActivityResult knows which order to remove.
	 */
	private int chickPosition;
	// Counts the loads started; only the latest one's reply is shown.
	private int loads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder);
		melnonoShop = (MyApplication) getApplicationContext();
		melnonoShop.add(this);
		init();
		setlistener();
	}

	@Override
	protected void onDestroy() {
		melnonoShop.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// With list and adapter null, handler treats the next reply as a first page: it replaces
		// order2s and sets a new adapter.
		order2s = null;
		adapter = null;
		lv_order.setAdapter(adapter);
		startIndex = 0;
		fillData();
		super.onStart();
	}

	private void init() {
		sp = getSharedPreferences("config", MODE_PRIVATE);
		// Falls back to "" when no user name is stored, and that value is sent as is.
		username = sp.getString("username", "");
		state = "";
		btn_return = (Button) findViewById(R.id.btn_return);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		rb_all = (RadioButton) findViewById(R.id.rb_all);
		rb_topayment = (RadioButton) findViewById(R.id.rb_topayment);
		rb_paymented = (RadioButton) findViewById(R.id.rb_paymented);
		lv_order = (ListView) findViewById(R.id.lv_order);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
	}

	private void setlistener() {
		btn_return.setOnClickListener(this);
		// A listener makes the overlay clickable, so while it shows it takes taps meant for the
		// list below; onClick has no case for its id.
		rl_progressBar.setOnClickListener(this);
		lv_order.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					int lastPosition = lv_order.getLastVisiblePosition();
					int total = order2s.size();
					// 当最后一个item可见的时候才对数据进行加载
					if (lastPosition == total - 1
							&& (lastPosition + 1) % maxNumber == 0
							&& rl_progressBar.getVisibility() != View.VISIBLE) {
						// Only a full last page triggers the next request. For example, with 20
						// rows loaded and row 19 visible, the next request starts at 20. With 17
						// rows the last page was short, so nothing more is asked for. While a page
						// loads (the overlay shows) it is not asked for again.
						startIndex += maxNumber;
						fillData();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// 点击查看订单详情
		lv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				chickPosition = position;
				Order2 order2 = order2s.get(position);
				String oid = order2.getOid();
				String state = order2.getState();

				Intent intent = new Intent(MyOrderActivity.this,
						OrderDetailsActivity.class);
				intent.putExtra("oid", oid);
				intent.putExtra("state", state);
				// onActivityResult checks only the result code, so request code 0 is not tested.
				startActivityForResult(intent, 0);
				MyOrderActivity.this.overridePendingTransition(
						R.anim.tran_next_in, R.anim.tran_next_out);
			}
		});
		// 根据状态查看不同的订单
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						order2s = null;
						adapter = null;
						lv_order.setAdapter(adapter);
						startIndex = 0;
						switch (checkedId) {
						case R.id.rb_all:
							state = "";
							break;
						case R.id.rb_topayment:
							state = "0";
							break;
						case R.id.rb_paymented:
							state = "1";
							break;
						}
						// fillData raises loads, so any reply still due for the old filter is
						// dropped in handler.
						fillData();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 返回码为1，删除刚才所点的这一个；列表正在重新加载时跳过
		if (resultCode == 1 && order2s != null && adapter != null) {
			order2s.remove(chickPosition);
			adapter.notifyDataSetChanged();
		}
	}
	
	// 使返回键只返回一层
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// finish runs first with the reverse animation, and the key is then still passed to
			// super.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				overridePendingTransition(R.anim.tran_pre_in,
						R.anim.tran_pre_out);
			}
			return super.onKeyDown(keyCode, event);
		}
		// 在后台线程中模拟一次按键
		public static void simulateKey(final int keyCode){
		    // sendKeyDownUpSync waits until the event is handled, so it runs on its own thread;
		    // the Back press it injects reaches onKeyDown like a hardware key.
		    new Thread() {
		    @Override
		    public void run() {
		    try {
		    Instrumentation inst = new Instrumentation();
		    // 模拟按下并抬起指定按键
		    inst.sendKeyDownUpSync(keyCode);
		    }
		    catch (Exception e) {
		    Log.e("Exception when sendKeyDownUpSync", e.toString());
		    }
		    }
		    }.start();
		    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			// The return button goes through the same onKeyDown path and animation as the Back
			// key.
			simulateKey(KeyEvent.KEYCODE_BACK);
			break;
		}
	}

	private void fillData() {
		// The overlay shows before the thread starts; the scroll listener checks it so the same
		// page is not asked for twice.
		rl_progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			// The message is obtained when the thread is built, with this load's number in arg1.
			// The finally block sends it exactly once in every outcome, including the returns in
			// the catch blocks.
			Message msg = handler.obtainMessage(0, ++loads, 0);

			public void run() {
				try {
					// startIndex and state are read when the thread runs, not when fillData was
					// called.
					byte[] data = SendRequest.getOrderList(MyOrderActivity.this, username,
							state, startIndex, maxNumber);
					// The page goes to handler in msg.obj, so only the UI thread changes order2s,
					// which the adapter reads. A null parse reports GET_ORDER_EMPTY.
					msg.obj = JSONPaser.paserOrderList(data);
					if (msg.obj != null) {
						msg.what = GET_ORDER_OK;
					} else {
						msg.what = GET_ORDER_EMPTY;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msg.what = GET_ORDER_EMPTY;
					return;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = GET_ORDER_ERROR;
					return;
				} finally{
					handler.sendMessage(msg);
				}

			};
		}.start();
	}

	/**
	 * Made while the activity is built, so it runs on the main thread, where the views and order2s
	 * are changed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply to an earlier load, from before the filter changed or the screen started
			// again, is dropped.
			if (msg.arg1 != loads) {
				return;
			}
			switch (msg.what) {
			case GET_ORDER_OK:
				// The first page replaces the list and later pages are appended.
				if(order2s == null){
					order2s = (List<Order2>) msg.obj;
				}else{
					order2s.addAll((List<Order2>) msg.obj);
				}
				if(adapter == null){
					adapter = new OrderAdapter();
					lv_order.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				rl_progressBar.setVisibility(View.INVISIBLE);
				break;
			case GET_ORDER_ERROR:
				rl_progressBar.setVisibility(View.INVISIBLE);
				// The page that failed is asked for again at the next stop at the end.
				if (startIndex > 0) {
					startIndex -= maxNumber;
				}
				Toast.makeText(getApplicationContext(), "获取课程失败!", Toast.LENGTH_SHORT).show();
				break;
			case GET_ORDER_EMPTY:
				// Empty at offset 0 means the filter has no orders; at a later offset it means no
				// more pages.
				if (startIndex == 0) {
					Toast.makeText(getApplicationContext(), "暂无相关信息", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "暂无更多信息", Toast.LENGTH_SHORT).show();
				}
				rl_progressBar.setVisibility(View.INVISIBLE);
				break;
			}
		};
	};

	/**
	 * Reads order2s directly; it is only set after order2s holds a first page.
	 */
	private class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return order2s.size();
		}

		@Override
		public Object getItem(int position) {
			// The item click listener indexes order2s by position, so these two values are not
			// used there.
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
			// A recycled view is reused only if it is a LinearLayout; otherwise a new item_order
			// row and holder are made.
			if (convertView != null && convertView instanceof LinearLayout) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = View.inflate(MyOrderActivity.this, R.layout.item_order, null);
				holder = new ViewHolder();
				holder.tv_1 = (TextView) view.findViewById(R.id.tv_1);
				holder.tv_2 = (TextView) view.findViewById(R.id.tv_2);
				holder.tv_3 = (TextView) view.findViewById(R.id.tv_3);
				holder.tv_4 = (TextView) view.findViewById(R.id.tv_4);
				view.setTag(holder);
			}
			Order2 order2 = order2s.get(position);
			holder.tv_1.setText("订单号：" + order2.getOid());
			holder.tv_2.setText("订单金额：¥" + order2.getPriceCount());
			holder.tv_3.setText("订单时间：" + order2.getStime());
			holder.tv_4.setText("订单状态：" + order2.getState());
			return view;
		}
	}

	/**
	 * Kept in each row's tag so a recycled row is bound without finding its views again.
	 */
	static class ViewHolder {
		TextView tv_1;
		TextView tv_2;
		TextView tv_3;
		TextView tv_4;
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
