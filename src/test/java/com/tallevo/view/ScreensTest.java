package com.tallevo.view;

import static com.tallevo.Host.open;
import static com.tallevo.Host.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallevo.android.R;
import com.umeng.socialize.sso.UMSsoHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static SettingsActivity settings() {
		return open(SettingsActivity.class, new Intent());
	}

	@Test
	public void helpItemsOpenTheirOwnPages() throws Exception {
		SettingsActivity settings = settings();
		settings.findViewById(R.id.tv_help).performClick();
		HelpActivity help = openNext(settings);
		assertEquals("帮助", text(help, R.id.tv_title));
		int[] items = { R.id.tv_qsfw, R.id.tv_wlsz, R.id.tv_gjsz, R.id.tv_cjwtjd, R.id.tv_gd, R.id.tv_yjfk };
		Class<?>[] pages = { QSFWActivity.class, WLSZActivity.class, GJSZActivity.class, CJWTJDActivity.class,
				MoreActivity.class, YJFKActivity.class };
		for (int i = 0; i < items.length; i++) {
			help.findViewById(items[i]).performClick();
			Activity page = openNext(help);
			assertEquals(pages[i], page.getClass());
			assertEquals(text(help, items[i]), text(page, R.id.tv_title));
			if (page instanceof QSFWActivity) {
				assertTrue(text(page, R.id.catalog).length() > 20);
			}
		}
	}

	@Test
	public void aboutShowsTheVersionAndTheAgreement() throws Exception {
		SettingsActivity settings = settings();
		settings.findViewById(R.id.tv_about).performClick();
		AboutActivity about = openNext(settings);
		assertEquals("v1.0", text(about, R.id.tv_version));
		about.findViewById(R.id.tv_protocol).performClick();
		ProtocolActivity protocol = openNext(about);
		assertEquals("用户注册协议", text(protocol, R.id.tv_title));
		assertTrue(text(protocol, R.id.catalog).contains("同意"));
	}

	@Test
	public void shareHandsTheCityWeatherToTheShareService() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent());
		((TextView) main.findViewById(R.id.tv_city)).setText("杭州");
		((TextView) main.findViewById(R.id.tv_weather1)).setText("天气：小雨");
		main.UMShare(null);
		assertTrue(ShadowLog.getLogsForTag("UMShare").get(0).msg.endsWith(": 空气宝：杭州 天气：小雨"));
		ReflectionHelpers.callInstanceMethod(main, "onActivityResult",
				ClassParameter.from(int.class, UMSsoHandler.REQUEST_CODE), ClassParameter.from(int.class, 0),
				ClassParameter.from(Intent.class, new Intent()));
		assertEquals(2, ShadowLog.getLogsForTag("UMShare").size());
	}

	@Test
	public void titleBarShowsTitlesRightTextAndGoesBack() throws Exception {
		Object[][] screens = { { SettingsActivity.class, "设置" }, { LoginActivity.class, "登录" },
				{ RegisterActivity.class, "注册" }, { ForgetPasswordActivity.class, "忘记密码" },
				{ NewPasswordActivity.class, "修改密码" }, { InitSetActivity.class, "网络设置" },
				{ SendSetActivity.class, "阈值设置" }, { SelectCityActivity.class, "选择城市" } };
		for (Object[] screen : screens) {
			Activity activity = open(((Class<?>) screen[0]).asSubclass(Activity.class), new Intent());
			assertEquals(screen[1], text(activity, R.id.tv_title));
		}
		LoginActivity login = open(LoginActivity.class, null);
		assertEquals(View.VISIBLE, login.findViewById(R.id.tv_QueDing).getVisibility());
		assertEquals("注册", text(login, R.id.tv_QueDing));
		HelpActivity help = open(HelpActivity.class, null);
		assertEquals(View.GONE, help.findViewById(R.id.tv_QueDing).getVisibility());
		((ViewGroup) help.findViewById(R.id.tv_title).getParent()).getChildAt(0).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertEquals("exit", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(main.isFinishing());
	}

	@Test
	public void mainControlsArePlaceholdersThatShowAWordAndTheirPress() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent());
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.pull_refresh_scrollview).getParent();
		ViewGroup controls = (ViewGroup) bar.getChildAt(0);
		for (int i : new int[] { 0, 2, 3 }) {
			TextView control = (TextView) controls.getChildAt(i);
			assertTrue(control.getText().length() > 0);
			Drawable shape = control.getBackground().mutate();
			assertNotEquals(color(shape, new int[0]), color(shape, new int[] { android.R.attr.state_pressed }));
		}
	}

	/** The colour of the shape a drawable shows in the given state. */
	private static int color(Drawable drawable, int[] state) {
		drawable.setState(state);
		return ((GradientDrawable) drawable.getCurrent()).getColor().getDefaultColor();
	}
}
