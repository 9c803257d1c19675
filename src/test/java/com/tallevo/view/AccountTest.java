/*
 * Drives the account screens (login, registration, forgotten password, feedback and the version
 * check) against an in-process AppServer on port 7777, using Host to type, click, open the
 * activity a screen asked for and run the main looper until a toast shows. Checks made on the
 * phone show their toast during the click, so they are asserted at once; answers from the server
 * arrive later on the main looper, so they are awaited with waitForToast. Results between screens
 * are handed back by the test itself through receiveResult. Each test that needs the server makes
 * its own, and stopServer ends it after the test.
 */
package com.tallevo.view;

import static com.tallevo.Host.open;
import static com.tallevo.Host.openNext;
import static com.tallevo.Host.type;
import static com.tallevo.Host.waitFor;
import static com.tallevo.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.tallevo.android.R;
import com.tallevo.stubs.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Set only by startServer, so it stays null in a test that never calls it.
	 */
	private AppServer server;

	@After
	public void stopServer() {
		// The null check covers loginChecksItsFieldsBeforeSending, which starts no server.
		if (server != null) {
			server.stop();
		}
	}

	private void startServer(String newestVersion) throws Exception {
		// newestVersion is what the server offers as the latest app version;
		// newerVersionIsOfferedAndTheSameIsNot later changes it in place without a restart.
		server = new AppServer(7777, newestVersion);
	}

	private static void login(String phone, String password) throws Exception {
		// A fresh LoginActivity per call, so each login is a separate screen with only the typed
		// phone and password.
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.username, phone);
		type(login, R.id.password, password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** Asks the code server for a code and lets a second of the countdown pass. */
	private static void getCode(ForgetPasswordActivity screen) throws Exception {
		screen.findViewById(R.id.btn_code).performClick();
		// verCode is filled once the code answer reaches the main looper; waitFor keeps idling the
		// looper until then.
		waitFor(() -> !screen.verCode.isEmpty());
		// idleFor moves the looper clock one second ahead, so the countdown on btn_code ticks
		// once; the caller then expects a label from 50 to 59 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void loginSucceedsOnlyWithTheRightPassword() throws Exception {
		startServer("1.0");
		server.users.put("13800138000", "secret1");
		login("13800138000", "secret1");
		waitForToast("登录成功");
		login("13800138000", "wrong12");
		waitForToast("登录失败");
	}

	@Test
	public void loginChecksItsFieldsBeforeSending() throws Exception {
		// No server runs here: the first three logins fail on their fields (empty phone, a
		// five-digit phone, empty password) before anything is sent, and only the fourth, with
		// valid fields, reaches for a server and gets the connection failure toast.
		login("", "secret1");
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		login("12345", "secret1");
		assertEquals("手机号码不合法，请重新输入", ShadowToast.getTextOfLatestToast());
		login("13800138000", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		login("13800138000", "secret1");
		waitForToast("连接服务器失败");
	}

	@Test
	public void registeredPhoneLogsIn() throws Exception {
		startServer("1.0");
		LoginActivity login = open(LoginActivity.class, null);
		// On the login screen the title bar's right control is the one that leads to registration.
		login.findViewById(R.id.tv_QueDing).performClick();
		RegisterActivity register = openNext(login);
		type(register, R.id.username, "13900139000");
		getCode(register);
		type(register, R.id.et_code, register.verCode);
		type(register, R.id.password, "abc123");
		// The two passwords differ by their last character, so the click at 311 is refused before
		// sending.
		type(register, R.id.password2, "abc124");
		register.findViewById(R.id.tv_QueDing).performClick();
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		type(register, R.id.password2, "abc123");
		register.findViewById(R.id.tv_QueDing).performClick();
		waitForToast("注册成功");
		// A successful registration finishes the screen, and the new phone and password then log
		// in.
		assertTrue(register.isFinishing());
		login("13900139000", "abc123");
		waitForToast("登录成功");
	}

	@Test
	public void forgottenPasswordIsReplaced() throws Exception {
		startServer("1.0");
		server.users.put("13700137000", "oldpass");
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.tv_forget_password).performClick();
		ForgetPasswordActivity forget = openNext(login);
		type(forget, R.id.username, "13700137000");
		getCode(forget);
		assertTrue(((TextView) forget.findViewById(R.id.btn_code)).getText().toString().matches("5\\d秒后重新获取"));
		// Types a code sure to differ from verCode: "111111" if verCode is "000000", otherwise
		// "000000".
		type(forget, R.id.et_code, "000000".equals(forget.verCode) ? "111111" : "000000");
		forget.findViewById(R.id.tv_QueDing).performClick();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.username, "13700137001");
		type(forget, R.id.et_code, forget.verCode);
		forget.findViewById(R.id.tv_QueDing).performClick();
		// The right code with another phone number must not open NewPasswordActivity, so no
		// started activity is expected.
		assertNull("the code was sent to another number", shadowOf(forget).getNextStartedActivity());
		// The code typed at 335 is still in its field, so only the number needs putting back.
		type(forget, R.id.username, "13700137000");
		forget.findViewById(R.id.tv_QueDing).performClick();
		NewPasswordActivity newPassword = openNext(forget);
		type(newPassword, R.id.password, "12345");
		newPassword.modify(null);
		assertEquals("密码长度小于6位", ShadowToast.getTextOfLatestToast());
		type(newPassword, R.id.password, "newpass");
		type(newPassword, R.id.password2, "newpas");
		newPassword.modify(null);
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		type(newPassword, R.id.password2, "newpass");
		newPassword.modify(null);
		waitForToast("修改成功");
		// The result chain: NewPasswordActivity ends with 102, ForgetPasswordActivity on 102 ends
		// with 103, and LoginActivity on 103 finishes.
		assertEquals(102, shadowOf(newPassword).getResultCode());
		shadowOf(forget).receiveResult(shadowOf(forget).getNextStartedActivityForResult().intent, 102, null);
		assertEquals(103, shadowOf(forget).getResultCode());
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, 103, null);
		assertTrue(login.isFinishing());
		// After the change the old password must fail and the new one succeed.
		login("13700137000", "oldpass");
		waitForToast("登录失败");
		login("13700137000", "newpass");
		waitForToast("登录成功");
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		startServer("1.0");
		YJFKActivity feedback = open(YJFKActivity.class, null);
		feedback.findViewById(R.id.tv_QueDing).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.et_content, "读数很准");
		feedback.findViewById(R.id.tv_QueDing).performClick();
		waitForToast("谢谢您的反馈！");
		assertEquals("读数很准", server.feedbacks.get(0));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void newerVersionIsOfferedAndTheSameIsNot() throws Exception {
		startServer("1.0");
		open(MainActivity.class, new Intent());
		// the version answer has reached the main looper once AQuery's fetches have all ended
		ThreadPoolExecutor fetches = ReflectionHelpers.getStaticField(AbstractAjaxCallback.class, "fetchExe");
		// When the completed count equals the task count every fetch has ended; the extra idle
		// then runs what they posted, so a missing dialog at 383 means none was offered for the
		// same version.
		waitFor(() -> fetches.getCompletedTaskCount() == fetches.getTaskCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		server.newestVersion = "1.2";
		open(MainActivity.class, new Intent());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With newestVersion "1.2" the dialog must name v1.2 and not the app's own v1.0.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("v1.2"));
		assertFalse(shadowOf(dialog).getMessage().toString().contains("v1.0"));
	}
}
