/*
 * Tests the cart, the order form, settlement, the order list with its filters and paging, and
 * order details, under Robolectric against the server at API. Helpers set up server state
 * directly: addToCart posts cart entries, settledOrder creates and confirms an order the way the
 * order and settlement screens do, and order passes order.php replies through decrypt. Most tests
 * log in with loggedIn, seed the server, start a screen, wait for its load, then check both the
 * views and the server's own answer. Paging tests call the list's scroll listener by hand and use
 * serverDown, restoring http.proxyPort in finally.
 */
package com.melnono.melnono_shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shopping cart, order, settlement, my orders and order details. */
public class OrderTest extends ShopTestCase {

	/**
	 * Titles of courses 1001 and 1002 as the screens show them.
	 */
	static final String T1001 = "2027国考行测系统精讲A班", T1002 = "2027国考申论系统精讲A班";

	/**
	 * One add request per aid, straight to the server, bypassing the screens.
	 */
	static void addToCart(String user, String... aids) throws Exception {
		for (String aid : aids) {
			post(API + "shoppingcart.php", "act=add&username=" + user + "&aid=" + aid);
		}
	}

	static String cart(String user) throws Exception {
		return post(API + "shoppingcart.php", "act=list&username=" + user);
	}

	/**
	 * order.php replies go through decrypt before use, while the cart replies are read as they
	 * come.
	 */
	static String order(String body) throws Exception {
		return decrypt(post(API + "order.php", body));
	}

	/** A settled order made through the server, as the app's order and settlement screens make it. */
	static String settledOrder(String user, String... aids) throws Exception {
		String pairs = "";
		for (int i = 0; i < aids.length; i++) {
			// For aids {"1002","1003"} this builds "&aid[0]=1002&aid[1]=1003".
			pairs += "&aid[" + i + "]=" + aids[i];
		}
		// creatorder answers with data.oid; addorder then attaches the buyer to that oid, which
		// settles the order.
		String oid = new JSONObject(order("act=creatorder&username=" + user + pairs)).getJSONObject("data").getString("oid");
		order("act=addorder&oid=" + oid + "&username=" + user + "&truename=x&tel=13800000000&email=a@b.cn&idcard=110101199001011234");
		return oid;
	}

	static OrderActivity orderScreen(String... aids) throws Exception {
		final OrderActivity activity = start(OrderActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("aid", aids));
		// The order number appears once the server has created the order.
		waitUntil(() -> text(activity, R.id.tv_order_number).length() > 0);
		return activity;
	}

	static void fill(OrderActivity activity, String name, String id, String email, String phone) {
		((EditText) activity.findViewById(R.id.et_name)).setText(name);
		((EditText) activity.findViewById(R.id.et_ID_number)).setText(id);
		((EditText) activity.findViewById(R.id.et_email)).setText(email);
		((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
	}

	/**
	 * Resets toasts first, so the returned toast is the one this tap raised. It asserts that the
	 * refused form started no next screen.
	 */
	static String refused(OrderActivity activity, String name, String id, String email, String phone) {
		ShadowToast.reset();
		fill(activity, name, id, email, phone);
		activity.findViewById(R.id.btn_commit_order).performClick();
		assertNull(next(activity));
		return toast();
	}

	/**
	 * Waits for exactly the given row count, so the caller knows the first page is in.
	 */
	static MyOrderActivity myOrders(int rows) throws Exception {
		final MyOrderActivity activity = start(MyOrderActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.lv_order);
		waitUntil(() -> rows(list) == rows);
		return activity;
	}

	/**
	 * Asks the adapter for a fresh view, so rows that are not laid out on screen can be read too.
	 */
	static List<String> row(ListView list, int position) {
		return texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void cartShowsTotalAndChecksOutThePricedCourses() throws Exception {
		String user = loggedIn();
		addToCart(user, "1001", "1002");
		ShoppingCatActivity activity = start(ShoppingCatActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.lv_car);
		waitUntil(() -> rows(list) == 2);
		// 1980 for 1001 plus 1580 for 1002 gives 3560.00.
		assertEquals("总金额：3560.00", text(activity, R.id.tv_totalMoney));
		assertTrue(row(list, 1).contains("¥ 1580"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_clearing).getVisibility());
		activity.findViewById(R.id.btn_clearing).performClick();
		Intent intent = next(activity);
		assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
		assertArrayEquals(new String[] { "1001", "1002" }, intent.getStringArrayExtra("aid"));
	}

	@Test
	public void deletingTheLastCourseShowsTheEmptyCart() throws Exception {
		String user = loggedIn();
		addToCart(user, "1001", "1002");
		final ShoppingCatActivity activity = start(ShoppingCatActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.lv_car);
		waitUntil(() -> rows(list) == 2);
		// populateItems lays out the rows, so that getChildAt returns row views.
		shadowOf(list).populateItems();
		// Removing 1002 on the server first makes the app's own delete of it fail.
		post(API + "shoppingcart.php", "act=del&username=" + user + "&aid=1002");// gone meanwhile
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ib_del).performClick();
		final View busy = activity.findViewById(R.id.rl_progressBar_car);
		waitUntil(() -> busy.getVisibility() != View.VISIBLE);
		assertEquals("获取信息失败", toast());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		PopupWindow earlier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A second long click while the first popup is still up; both popups must be closed at the
		// end.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);// while it shows
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.ib_del).performClick();
		waitUntil(() -> activity.findViewById(R.id.rl_shoppingcar_empty).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(earlier.isShowing() || popup.isShowing());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_clearing).getVisibility());
		assertEquals("", text(activity, R.id.tv_totalMoney));
		// The server's reply for an empty cart.
		assertEquals("{\"code\":0}", cart(user));
		activity.findViewById(R.id.btn_go_collected).performClick();
		assertEquals(MyCollectionActivity.class.getName(), next(activity).getComponent().getClassName());
	}

	@Test
	public void orderFormChecksEachBuyerField() throws Exception {
		loggedIn();
		OrderActivity activity = orderScreen("1001");
		assertEquals("¥1980", text(activity, R.id.tv_order_money));
		assertEquals("课程总数：1门", text(activity, R.id.tv_total_count));
		// Both an 18-digit and a 15-digit ID are accepted; the 17-digit one below is refused, as
		// is the 10-digit phone.
		String id18 = "110101199001011234", id15 = "110101900101123";
		assertEquals("请输入姓名", refused(activity, "", id18, "a@b.cn", "13800000000"));
		assertEquals("身份证号码不正确", refused(activity, "张三", "11010119900101123", "a@b.cn", "13800000000"));
		assertEquals("邮箱格式不正确", refused(activity, "张三", id18, "ab.cn", "13800000000"));
		// The email needs both an "@" and a ".".
		assertEquals("邮箱格式不正确", refused(activity, "张三", id18, "a@bcn", "13800000000"));
		assertEquals("手机号不正确", refused(activity, "张三", id15, "a@b.cn", "1380000000"));
		fill(activity, "张三", id15, "a@b.cn", "13800000000");
		activity.findViewById(R.id.btn_commit_order).performClick();
		Intent intent = next(activity);
		assertEquals(SettlementActivity.class.getName(), intent.getComponent().getClassName());
		// The buyer's fields are packed into the "parameter" string handed to settlement, with
		// idcard last.
		assertTrue(intent.getStringExtra("parameter").endsWith("&idcard=" + id15));
	}

	@Test
	public void settlementConfirmsTheOrderAndEmptiesThoseCoursesFromTheCart() throws Exception {
		String user = loggedIn();
		addToCart(user, "1001", "1002", "1003");
		// Only two of the three cart courses are ordered; 858 checks that settling removes just
		// those two.
		OrderActivity activity = orderScreen("1001", "1002");
		String number = text(activity, R.id.tv_order_number);
		assertEquals("¥3560", text(activity, R.id.tv_order_money));
		assertEquals(T1001 + "\n\n" + T1002, text(activity, R.id.tv_course_list));
		assertEquals("", text(activity, R.id.et_name));
		fill(activity, "张三", "110101199001011234", "zs@mail.cn", "13800000000");
		activity.findViewById(R.id.btn_commit_order).performClick();
		Intent intent = next(activity);
		// The name is carried percent-encoded, and the exact escape sequence is checked.
		assertTrue(intent.getStringExtra("parameter").contains("&truename=%D5%C5%C8%FD&"));
		final SettlementActivity settlement = start(SettlementActivity.class, intent);
		waitUntil(() -> text(settlement, R.id.tv_commit).length() > 0);
		assertEquals("订单提交成功", text(settlement, R.id.tv_commit));
		assertEquals(number, text(settlement, R.id.tv_order_number));
		assertEquals("¥3560", text(settlement, R.id.tv_order_money));
		assertTrue(text(settlement, R.id.tv_title_list).startsWith(T1001 + "\n上课地点：海淀区学院路30号3层301教室\n上课时间："));
		assertTrue(text(settlement, R.id.tv_title_list).contains("\n\n" + T1002 + "\n"));
		assertEquals("上课时现场领取教材", text(settlement, R.id.tv_delivery_method));
		String left = cart(user);
		assertTrue(left, left.contains("\"aid\":\"1003\"") && !left.contains("\"aid\":\"1001\"") && !left.contains("\"aid\":\"1002\""));
		// The order number text is this prefix followed by the oid.
		String oid = number.replace("订单编号：", "");
		assertTrue(order("act=orderdetails&oid=" + oid).contains("\"consignee\":\"张三\""));
		// the next order starts from this buyer
		OrderActivity again = orderScreen("1003");
		assertEquals("张三", text(again, R.id.et_name));
		assertEquals("13800000000", text(again, R.id.et_phone));
	}

	@Test
	public void serverRefusalsAreShown() throws Exception {
		String user = loggedIn();
		Intent refused = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("aid", new String[] { "9999" });
		// Only create is run, and back is pressed while the order loads; no alert may follow once
		// the screen is closed.
		final OrderActivity closed = Robolectric.buildActivity(OrderActivity.class, refused).create().get();
		closed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));// while it loads
		waitUntil(() -> closed.findViewById(R.id.rl_progressBar).getVisibility() != View.VISIBLE);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A fully started screen shows the server's refusal in an alert, whose positive button
		// closes the screen.
		final OrderActivity activity = start(OrderActivity.class, refused);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("所选课程不存在或已下架", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> activity.isFinishing());
		final SettlementActivity settlement = start(SettlementActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettlementActivity.class).putExtra("parameter",
						"addorder&oid=0&username=" + user + "&truename=x&tel=13800000000&email=a@b.cn&idcard=110101900101123"));
		waitUntil(() -> text(settlement, R.id.tv_commit).length() > 0);
		assertEquals("订单不存在", text(settlement, R.id.tv_commit));
	}

	@Test
	public void myOrdersFilterShowsUnpaidAndPaidApart() throws Exception {
		String user = loggedIn();
		String unpaid = settledOrder(user, "1001"), paid = settledOrder(user, "1002", "1003");
		// The server reply must confirm payment before the filters are tested.
		assertTrue(order("act=pay&oid=" + paid).contains("支付成功"));
		MyOrderActivity activity = myOrders(2);
		final ListView list = (ListView) activity.findViewById(R.id.lv_order);
		// The list shows the newest order first: paid was created after unpaid.
		assertTrue(row(list, 0).contains("订单号：" + paid));
		assertTrue(row(list, 1).contains("订单号：" + unpaid));
		activity.findViewById(R.id.rb_topayment).performClick();
		waitUntil(() -> rows(list) == 1);
		assertTrue(row(list, 0).contains("订单号：" + unpaid));
		assertTrue(row(list, 0).contains("订单状态：待付款"));
		activity.findViewById(R.id.rb_paymented).performClick();
		waitUntil(() -> rows(list) == 1);
		assertTrue(row(list, 0).contains("订单号：" + paid));
		assertTrue(row(list, 0).contains("订单状态：已付款"));
		// a paid order's details offer no cancel
		clickRow(list, 0);
		final OrderDetailsActivity details = start(OrderDetailsActivity.class, next(activity));
		waitUntil(() -> text(details, R.id.tv_oid).length() > 0);
		assertEquals("订单状态：已付款", text(details, R.id.tv_state));
		// An order with several courses lists their titles joined by "；", and their places the
		// same way.
		assertEquals(T1002 + "；2027国考行测申论全程班", text(details, R.id.tv_title));// each of its courses
		assertEquals("上课地点：海淀区学院路30号3层302教室；朝阳区建国路88号A座5层", text(details, R.id.tv_place));
		// Paid orders hide the two-button row that holds cancel.
		assertEquals(View.GONE, details.findViewById(R.id.rl_2button).getVisibility());
	}

	@Test
	public void myOrdersPagesKeepToTheFilterAndComeOnce() throws Exception {
		String user = loggedIn();
		String paid = settledOrder(user, "1001");
		order("act=pay&oid=" + paid);
		// Ten unpaid orders after one paid order make 11, so the first page of 10 leaves the paid
		// order for the next page.
		for (int i = 0; i < 10; i++) {
			settledOrder(user, "1002");
		}
		MyOrderActivity activity = myOrders(10);
		final ListView list = (ListView) activity.findViewById(R.id.lv_order);
		final View busy = activity.findViewById(R.id.rl_progressBar);
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		list.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, list.getLastVisiblePosition());
		// Stopping on the last row asks for the next page; the filter is then switched before that
		// page arrives.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		activity.findViewById(R.id.rb_topayment).performClick();// while the next page loads
		waitUntil(() -> busy.getVisibility() != View.VISIBLE);
		settle(300);
		// Ten unpaid rows show that the page of the old filter was dropped and not appended.
		assertEquals(10, rows(list));
		for (int i = 0; i < 10; i++) {
			assertTrue(row(list, i).contains("订单状态：待付款"));
		}

		activity.findViewById(R.id.rb_all).performClick();
		waitUntil(() -> busy.getVisibility() != View.VISIBLE && rows(list) == 10);
		list.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		String port = serverDown();
		try {
			listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitUntil(() -> "获取课程失败!".equals(toast()));// that page is asked for again below
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// The retry sends the request again; the second stop, made while it loads, must not send
		// another.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);// again before it comes
		replied(activity, MyOrderActivity.GET_ORDER_OK);
		assertEquals(10, rows(list));// the adapter's list changes only when the reply is handled
		waitUntil(() -> busy.getVisibility() != View.VISIBLE);
		settle(300);
		// Exactly one row was added, the paid order, so the repeated stop caused no duplicate
		// page.
		assertEquals(11, rows(list));
		assertTrue(row(list, 10).contains("订单号：" + paid));
	}

	@Test
	public void cancellingRemovesTheOrderFromTheListAndTheServer() throws Exception {
		String user = loggedIn();
		String older = settledOrder(user, "1001"), newer = settledOrder(user, "1002");
		MyOrderActivity activity = myOrders(2);
		ListView list = (ListView) activity.findViewById(R.id.lv_order);
		// Row 1 is the older order, as the list is newest first.
		clickRow(list, 1);
		Intent intent = next(activity);
		assertEquals("待付款", intent.getStringExtra("state"));
		final OrderDetailsActivity details = start(OrderDetailsActivity.class, intent);
		waitUntil(() -> text(details, R.id.tv_oid).length() > 0);
		assertEquals("订单编号：" + older, text(details, R.id.tv_oid));
		assertEquals(T1001, text(details, R.id.tv_title));
		assertEquals("上课地点：海淀区学院路30号3层301教室", text(details, R.id.tv_place));
		assertEquals(View.VISIBLE, details.findViewById(R.id.rl_2button).getVisibility());
		details.findViewById(R.id.btn_cancel).performClick();
		waitUntil(() -> details.isFinishing());
		assertEquals("取消成功", toast());
		assertEquals(1, shadowOf(details).getResultCode());
		// Handing result code 1 back to the list removes the cancelled row locally, with no
		// reload.
		shadowOf(activity).receiveResult(intent, 1, null);
		assertEquals(1, rows(list));
		assertTrue(row(list, 0).contains("订单号：" + newer));
		String left = order("act=orderlist&username=" + user + "&state=&startIndex=0&maxNumber=10");
		assertTrue(left, left.contains(newer) && !left.contains(older));
		// The server no longer reports the cancelled order's details as a success.
		assertFalse(order("act=orderdetails&oid=" + older).contains("\"code\":1"));
	}
}
