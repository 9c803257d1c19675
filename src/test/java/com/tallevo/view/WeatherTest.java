/*
 * Drives the app start, MainActivity and SelectCityActivity under Robolectric against one
 * in-process DataService on port 7780. It checks what the screen shows, which requests reach the
 * service and which preferences are saved. Each test first waits for the first-start flag, then
 * feeds GPS fixes through giveFix and city choices through choose or saveCity. The service's
 * devices and requests lists accumulate across tests, so tests compare against sizes read before
 * acting.
 */
package com.tallevo.view;

import static com.tallevo.Host.open;
import static com.tallevo.Host.openNext;
import static com.tallevo.Host.pull;
import static com.tallevo.Host.waitFor;
import static com.tallevo.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.normetor.sdk.android.JuheData;
import com.normetor.sdk.android.Parameters;
import com.tallevo.android.R;
import com.tallevo.stubs.DataService;
import com.tallevo.util.ApplicationData;
import com.tallevo.util.PreferenceUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	/**
	 * Shared by all tests; unknownCityKeepsTheWeatherAndAServerDownGives30001 stops it and stores
	 * a new one here, so stopService stops whichever instance is current.
	 */
	private static DataService service;

	private Context app;

	@BeforeClass
	public static void startService() throws Exception {
		service = new DataService(7780);
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Before
	public void registered() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SharedPreferences session = app.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		// Blocks until the SESSION preference isInit is 1, the value the first test treats as a
		// finished first-start registration.
		waitFor(() -> session.getInt("isInit", 0) == 1);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private void giveFix(double lat, double lon) throws Exception {
		// The pause and the idle let work already posted to the main looper run before the fix is
		// delivered.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The city chosen in SelectCityActivity comes back to MainActivity. */
	private static void choose(MainActivity main, String city) {
		// AddCity starts SelectCityActivity for a result, which is then faked with code 100 and a
		// city extra, the code SelectCityActivity itself sets after an item click.
		main.AddCity(null);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 100,
				new Intent().putExtra("city", city));
	}

	/** A city chosen in an earlier run of MainActivity, which has ended. */
	private void saveCity(String city) throws Exception {
		ActivityController<MainActivity> earlier = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		choose(earlier.get(), city);
		// The wait ensures the choice is saved under the city preference before the activity is
		// destroyed, so the next MainActivity starts from it.
		waitFor(() -> city.equals(PreferenceUtil.getInstance(app).getPreStringValue("city")));
		earlier.destroy();
	}

	@Test
	public void firstStartRegistersOnceAndTheNextStartSendsNone() throws Exception {
		// Counts devices before a second onCreate; after half a second and an idle, the count must
		// be unchanged.
		int registered = service.devices.size();
		assertEquals(1, app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getInt("isInit", 0));
		((ApplicationData) app).onCreate();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(registered, service.devices.size());
		// a host app that declares no meta-data starts as well
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		((ApplicationData) app).onCreate();
	}

	@Test
	public void startShowsSavedWeatherThenOffersTheLocatedCity() throws Exception {
		saveCity("北京");
		MainActivity main = open(MainActivity.class, new Intent());
		assertEquals("北京", text(main, R.id.tv_city));
		assertEquals("天气：晴", text(main, R.id.tv_weather1));
		// 31.2, 121.5 is nearest the table's 上海 at 31.23, 121.47 (squared distance 0.0018), not
		// the saved 北京, so a dialog offers the switch.
		giveFix(31.2, 121.5);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.detection_city), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "天气：多云".equals(text(main, R.id.tv_weather1)));
		assertEquals("上海", text(main, R.id.tv_city));
		assertEquals("温度：6℃~12℃", text(main, R.id.tv_weather0));
		assertEquals("上海", PreferenceUtil.getInstance(app).getPreStringValue("city"));
	}

	@Test
	public void declinedCityKeepsTheShownCityAndASameCityAsksNothing() throws Exception {
		saveCity("北京");
		MainActivity main = open(MainActivity.class, new Intent());
		// 23.1, 113.3 is nearest 广州, so a dialog appears; declining must send a new request for
		// the shown city.
		giveFix(23.1, 113.3);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		int requests = service.requests.size();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> service.requests.size() > requests);
		assertEquals("cityname=北京", service.requests.get(requests).get("params"));
		assertEquals("北京", text(main, R.id.tv_city));
		ShadowAlertDialog.reset();
		open(MainActivity.class, new Intent());
		// 39.9, 116.4 is nearest 北京, the saved city; once the request count exceeds the earlier
		// count by more than two and the looper idles, no dialog may exist.
		giveFix(39.9, 116.4);
		waitFor(() -> service.requests.size() > requests + 2);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pullDownShowsTheWeatherOfTheLocatedCity() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent());
		giveFix(39.9, 116.4);
		waitFor(() -> service.requests.size() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null);
		pull(main.findViewById(R.id.pull_refresh_scrollview), true);
		// After the pull, a fix nearest 成都 (30.57, 104.07) must change city and weather with no
		// dialog answered.
		giveFix(30.6, 104.1);
		waitFor(() -> "成都".equals(text(main, R.id.tv_city)) && "天气：阴".equals(text(main, R.id.tv_weather1)));
	}

	@Test
	public void withoutNetworkNothingIsAskedAndThePullEnds() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		int requests = service.requests.size();
		MainActivity main = open(MainActivity.class, new Intent());
		assertEquals("未连接网络", ShadowToast.getTextOfLatestToast());
		PullToRefreshScrollView pull = (PullToRefreshScrollView) main.findViewById(R.id.pull_refresh_scrollview);
		pull(pull, true);
		assertTrue(pull.isRefreshing());
		// Advancing the main looper clock two seconds runs what was posted with a delay up to
		// then; only afterwards must the second toast show and the refresh end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		assertFalse(pull.isRefreshing());
		assertEquals(requests, service.requests.size());
	}

	@Test
	public void chosenCitiesShowTheirOwnWeather() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent());
		((TextView) main.findViewById(R.id.tv_city)).setText("北京");
		main.AddCity(null);
		SelectCityActivity select = openNext(main);
		assertEquals("当前城市：北京", ((TextView) select.findViewById(R.id.tv_gps_city)).getText().toString());
		((TextView) select.findViewById(R.id.filter_edit)).setText("州");
		ListView list = (ListView) select.findViewById(R.id.country_lvcountry);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("杭州", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(0);
		assertEquals(100, shadowOf(select).getResultCode());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 100,
				shadowOf(select).getResultIntent());
		waitFor(() -> "天气：阴".equals(text(main, R.id.tv_weather1)));
		assertEquals("广州", text(main, R.id.tv_city));
	}

	@Test
	public void unknownCityKeepsTheWeatherAndAServerDownGives30001() throws Exception {
		saveCity("北京");
		MainActivity main = open(MainActivity.class, new Intent());
		int requests = service.requests.size();
		// 火星 is not in DataService's table, which answers error 207301, so the shown weather and
		// saved city must stay 北京's.
		choose(main, "火星");
		waitFor(() -> service.requests.size() > requests);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("天气：晴", text(main, R.id.tv_weather1));
		assertEquals("北京", PreferenceUtil.getInstance(app).getPreStringValue("city"));
		service.stop();
		try {
			// A one-element array lets the lambda write the code back; -1 means no callback has
			// run yet.
			int[] err = { -1 };
			Parameters params = new Parameters();
			params.add("cityname", "北京");
			// The same did 73 weather/index call the service answers, sent while it is stopped,
			// must report code 30001.
			JuheData.executeWithAPI(73, "weather/index", JuheData.GET, params, (code, reason, result) -> err[0] = code);
			waitFor(() -> err[0] != -1);
			assertEquals(30001, err[0]);
		} finally {
			// Restarted in finally so later tests and stopService find a running service even when
			// an assertion fails.
			service = new DataService(7780);
		}
	}
}
