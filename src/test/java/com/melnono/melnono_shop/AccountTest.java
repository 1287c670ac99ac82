/*
 * Tests registration, login and logout end to end against the server at API, through the app's
 * screens under Robolectric. Each test starts screens with start, drives their views by id, waits
 * on visible state such as a hidden progress bar or a finishing activity, and then checks the
 * toast, the next started intent and the "config" and "collect" preferences. Accounts come from
 * loggedIn; the tests log in to them with the password secret1.
 */
package com.melnono.melnono_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Register, log in, log out. */
public class AccountTest extends ShopTestCase {

	/**
	 * Casts the view, so the id must name an EditText.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Opens the login screen with the given intent, fills both fields and taps login. It returns
	 * the screen so the caller can check success, failure or a returned result.
	 */
	private static LoginActivity logIn(Intent intent, String username, String password) throws Exception {
		final LoginActivity login = start(LoginActivity.class, intent);
		type(login, R.id.et_username, username);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.btn_login).performClick();
		final View progress = login.findViewById(R.id.rl_progressBar);
		// Waiting for the progress bar to leave VISIBLE, rather than for the screen to finish,
		// lets this helper serve refused logins too, since the screen stays open for them.
		waitUntil(() -> progress.getVisibility() != View.VISIBLE);
		return login;
	}

	/**
	 * The "aid" extra tells the login screen what to do on success: a course id makes it return an
	 * iscollect result, and "shoppingCar" makes it open the collection screen.
	 */
	private static Intent loginFrom(String aid) {
		return new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("aid", aid);
	}

	@Test
	public void registerThenLogIn() throws Exception {
		LoginActivity first = start(LoginActivity.class);
		first.findViewById(R.id.tv_register).performClick();
		Intent toRegister = next(first);
		assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

		final RegisterActivity register = start(RegisterActivity.class, toRegister);
		// nanoTime modulo 100000000 adds up to eight digits, for example "newuser12345678", so
		// each run registers a name the server has not seen.
		String name = "newuser" + System.nanoTime() % 100000000;
		type(register, R.id.et_username, name);
		type(register, R.id.et_password, "pass123");
		type(register, R.id.et_repassword, "pass123");
		type(register, R.id.et_email, name + "@mail.cn");
		register.findViewById(R.id.btn_register).performClick();
		// The register screen finishes only on success, so the toast is read once it is finishing.
		waitUntil(() -> register.isFinishing());
		assertEquals("注册成功", toast());

		LoginActivity login = start(LoginActivity.class);
		((CheckBox) login.findViewById(R.id.cb_ifremember)).setChecked(true);
		type(login, R.id.et_username, name);
		type(login, R.id.et_password, "pass123");
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> login.isFinishing());
		assertEquals("登录成功", toast());
		assertTrue(prefs("config").getBoolean("iflogin", false));
		assertEquals(name, prefs("config").getString("username", null));
		assertEquals(name, prefs("config").getString("account", null));
		// A login without an "aid" extra starts no further screen.
		assertNull(next(login));

		PersonalActivity personal = start(PersonalActivity.class);
		assertEquals(name, text(personal, R.id.tv_username));
		assertEquals("注销", text(personal, R.id.tv_iflogin));

		LoginActivity again = start(LoginActivity.class);
		assertEquals(name, text(again, R.id.et_username));
		assertEquals("pass123", text(again, R.id.et_password));
	}

	@Test
	public void takenUsernameIsRefused() throws Exception {
		// The name of the account loggedIn has just made is certain to be taken already.
		String taken = loggedIn();
		final RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.et_username, taken);
		type(register, R.id.et_password, "pass123");
		type(register, R.id.et_repassword, "pass123");
		type(register, R.id.et_email, "other" + taken + "@mail.cn");
		register.findViewById(R.id.btn_register).performClick();
		waitUntil(() -> "用户名已存在".equals(toast()));
		// On a refusal the screen stays open and hides its progress bar again.
		assertFalse(register.isFinishing());
		assertEquals(View.INVISIBLE, register.findViewById(R.id.rl_progressBar).getVisibility());
	}

	@Test
	public void loginRefusesEmptyFieldAndWrongPassword() throws Exception {
		String user = loggedIn();
		// Clearing "config" drops the stored login, so the screens start logged out with empty
		// fields.
		prefs("config").edit().clear().commit();

		LoginActivity empty = start(LoginActivity.class);
		type(empty, R.id.et_username, user);
		empty.findViewById(R.id.btn_login).performClick();
		// The empty password is caught before any request is made: the toast is already there and
		// the progress bar never shows.
		assertEquals("用户名和密码不能为空", toast());
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.rl_progressBar).getVisibility());
		// Gives any late work time to act before checking that nothing closed the screen or
		// started another one.
		settle(300);
		assertFalse(empty.isFinishing());
		assertNull(next(empty));

		LoginActivity wrong = logIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), user,
				"wrong99");
		assertEquals("用户名或密码错误", toast());
		assertFalse(wrong.isFinishing());
		assertFalse(prefs("config").getBoolean("iflogin", false));
	}

	@Test
	public void logoutClearsLoginAndCollection() throws Exception {
		String user = loggedIn();
		// Seeds a collected course, so the test can show that logout empties "collect".
		prefs("collect").edit().putString("1001", "BJ27001").commit();
		PersonalActivity personal = start(PersonalActivity.class);
		personal.findViewById(R.id.rl_login).performClick();
		// While logged in, this row opens a confirmation dialog instead of a screen.
		assertNull(next(personal));
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_sure).performClick();

		assertFalse(prefs("config").getBoolean("iflogin", true));
		// Using the name itself as the default makes this pass whether the key was removed or
		// overwritten.
		assertFalse(user.equals(prefs("config").getString("username", user)));
		assertFalse(user.equals(prefs("config").getString("account", user)));
		assertTrue(prefs("collect").getAll().isEmpty());
		assertEquals("未登录", text(personal, R.id.tv_iflogin));

		personal.findViewById(R.id.rl_login).performClick();
		assertEquals(LoginActivity.class.getName(), next(personal).getComponent().getClassName());
	}

	@Test
	public void loginGoesBackWhereItCameFrom() throws Exception {
		String user = loggedIn();
		prefs("config").edit().clear().commit();
		// The server now holds 1001 as collected by this user, though the post sends no BJ27001.
		post(API + "collect.php", "act=add&username=" + user + "&aid=1001");

		LoginActivity course = logIn(loginFrom("1001"), user, "secret1");
		assertTrue(course.isFinishing());
		assertEquals(1, shadowOf(course).getResultCode());
		assertEquals(1, shadowOf(course).getResultIntent().getIntExtra("iscollect", -1));
		assertEquals("BJ27001", prefs("collect").getString("1001", null));

		LoginActivity other = logIn(loginFrom("1002"), user, "secret1");
		// Course 1002 was never collected, so the result carries 0.
		assertEquals(0, shadowOf(other).getResultIntent().getIntExtra("iscollect", -1));

		LoginActivity cart = logIn(loginFrom("shoppingCar"), user, "secret1");
		assertTrue(cart.isFinishing());
		assertEquals(MyCollectionActivity.class.getName(), next(cart).getComponent().getClassName());
	}
}
