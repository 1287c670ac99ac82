/*
 * Test base whose static helpers let Robolectric tests drive the shop's screens while real worker
 * threads do network calls. waitUntil and settle repeatedly run the main looper so replies posted
 * by workers get handled, while replied instead waits for a reply to sit queued without handling
 * it. start builds a screen and the remaining helpers read what it shows, started or toasted.
 * post, decrypt and loggedIn talk to the server directly with the same 3DES scheme, and serverDown
 * makes later requests fail.
 */
package com.melnono.melnono_shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import com.melnono.melnono_shop.engine.SendRequest;
import com.melnono.melnono_shop.utils.TripleDES;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps: the app's worker threads answer through the main looper, which the tests run. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {

	/**
	 * Its bytes are the 3DES key for the register body and for decrypting answers; StubServer uses
	 * the same string.
	 */
	static final String KEY = "PLACEHOLDER_3DES_KEY_24B";
	static final String API = "http://shop.example/api/";
	/**
	 * Counter added to each generated user name, so two names made in the same nanosecond still
	 * differ.
	 */
	private static int users;

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs every task due on the main looper before each check, so a worker's posted reply
			// is handled and can change the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			// The sleep gives worker threads time to finish and post; the deadline is 15 seconds.
			Thread.sleep(20);
		}
	}

	static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last run for tasks posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, without running the main looper, until a worker has posted a reply with that code to the screen's handler. */
	static void replied(Activity screen, int what) throws Exception {
		// getDeclaredField searches only the screen's own class, so the field must be declared
		// there, not inherited.
		Field field = screen.getClass().getDeclaredField("handler");
		field.setAccessible(true);
		long end = System.currentTimeMillis() + 15000;
		while (!((Handler) field.get(screen)).hasMessages(what)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no reply in time");
			}
			Thread.sleep(20);
		}
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist and are
		// visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	static Intent next(Activity activity) {
		// Takes the next started intent off the shadow's queue, so a second call returns the
		// following one.
		return shadowOf(activity).getNextStartedActivity();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Every text shown in a view tree, in layout order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// INVISIBLE and GONE both drop the view and its whole subtree, e.g. a visible layout
		// holding "A" and a GONE "B" gives ["A"].
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Empty texts are left out; buttons count, being TextViews.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	static void clickRow(ListView list, int position) {
		shadowOf(list).populateItems();
		// getChildAt counts from the first visible row, e.g. position 5 with row 3 first shown is
		// child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	/** Posts straight to the stub server, as the tests' own calls do, through the app's plain POST (body sent as given). */
	static String post(String url, String body) throws Exception {
		return new String(SendRequest.getLoginByte(url, body), "UTF-8");
	}

	static String decrypt(String hex) throws Exception {
		// Undoes StubServer.enc: hex to bytes, 3DES-decrypt, then URL-decode as UTF-8.
		return URLDecoder.decode(new String(TripleDES.decrypt(TripleDES.hex2byte(hex), KEY.getBytes())), "UTF-8");
	}

	/** Points the app's requests at a closed port, as with the network down; returns the port to restore. */
	static String serverDown() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Port 0 binds a free port; closing it leaves nothing listening there, so proxied
		// connections are refused.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		// The previous value, which is null when no proxy port was set.
		return port;
	}

	/** A user registered on the server and logged in through the "config" preferences. */
	static String loggedIn() throws Exception {
		// "tester" already has the six characters the server requires.
		String name = "tester" + System.nanoTime() % 100000000 + users++;
		String params = "username=" + name + "&password=secret1&repassword=secret1&useremail=" + name + "@mail.cn";
		String answer = decrypt(post("http://register.example/API/ccmobile/reg.php",
				TripleDES.byte2hex(TripleDES.encrypt(params.getBytes(), KEY.getBytes()))));
		// A successful answer holds a "user" object; otherwise the decrypted error is the failure
		// message.
		if (!answer.contains("\"user\"")) {
			throw new AssertionError(answer);
		}
		// commit writes synchronously, so the screen started next reads the login.
		prefs("config").edit().putBoolean("iflogin", true).putString("username", name).putString("account", name)
				.commit();
		return name;
	}
}
