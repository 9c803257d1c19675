/*
 * Checks the screens that need no server or box: the help pages, About with its agreement, the
 * share text, the title bar and leaving MainActivity with two back presses. Screens are opened
 * directly or through the activity the previous one asked for, and their texts are read with the
 * text helper.
 */
package com.tallevo.view;

import static com.tallevo.Host.open;
import static com.tallevo.Host.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallevo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static String text(Activity screen, int id) {
		// Reads a TextView's text as a String so it can be compared with assertEquals.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static SettingsActivity settings() {
		// An empty intent carries no server IP or MAC.
		return open(SettingsActivity.class, new Intent());
	}

	@Test
	public void helpItemsOpenTheirOwnPages() throws Exception {
		SettingsActivity settings = settings();
		settings.findViewById(R.id.tv_help).performClick();
		HelpActivity help = openNext(settings);
		assertEquals("帮助", text(help, R.id.tv_title));
		// items and pages share one order, so index i pairs a help entry with the activity it must
		// open.
		int[] items = { R.id.tv_qsfw, R.id.tv_wlsz, R.id.tv_gjsz, R.id.tv_cjwtjd, R.id.tv_gd, R.id.tv_yjfk };
		Class<?>[] pages = { QSFWActivity.class, WLSZActivity.class, GJSZActivity.class, CJWTJDActivity.class,
				MoreActivity.class, YJFKActivity.class };
		for (int i = 0; i < items.length; i++) {
			help.findViewById(items[i]).performClick();
			Activity page = openNext(help);
			assertEquals(pages[i], page.getClass());
			// Each page's title must be the same text as the entry that opened it.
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
		// The share is logged under the UMShare tag, and the message ends with the city and the
		// weather line typed above.
		assertTrue(ShadowLog.getLogsForTag("UMShare").get(0).msg.endsWith(": 空气宝：杭州 天气：小雨"));
	}

	@Test
	public void titleBarShowsTitlesRightTextAndGoesBack() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		assertEquals("登录", text(login, R.id.tv_title));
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
		// Both presses are sent with no time passing between them, so the second comes within the
		// two seconds.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		// The second press sends an "exit" broadcast and finishes MainActivity.
		assertEquals("exit", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(main.isFinishing());
	}
}
