package com.tallevo.view;

import static com.tallevo.Host.open;
import static com.tallevo.Host.openNext;
import static com.tallevo.Host.pull;
import static com.tallevo.Host.startService;
import static com.tallevo.Host.tap;
import static com.tallevo.Host.type;
import static com.tallevo.Host.waitFor;
import static com.tallevo.Host.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tallevo.android.R;
import com.tallevo.model.SocketConnectionSingle;
import com.tallevo.stubs.AirBox;
import com.tallevo.util.ApplicationData;
import com.tallevo.util.ByteUtils;
import com.tallevo.util.PreferenceUtil;
import com.tallevo.widget.ViewPagerLoading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AirBoxTest {

	/**
	 * The first box's MAC; settings saved by InitSetActivity and SendSetActivity are read back by
	 * opening the screen again with this MAC as serverMac.
	 */
	private static final String MAC = "ACCF23A1B2C3";

	private final List<AirBox> boxes = new ArrayList<AirBox>();

	private Application app;

	@Before
	public void freshStart() {
		app = RuntimeEnvironment.getApplication();
		ApplicationData.isReconnection = false;
	}

	@After
	public void stopBoxes() throws Exception {
		for (AirBox box : boxes) {
			box.stop();
		}
	}

	private AirBox box(String mac, String address) throws Exception {
		AirBox box = new AirBox(mac, address);
		boxes.add(box);
		return box;
	}

	private static ViewPagerLoading pages(MainActivity main) {
		// The pager holds one page per found box; the size of getMapViews is the count of boxes
		// shown.
		return (ViewPagerLoading) main.findViewById(R.id.view_pager);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** MainActivity with the box's page, found by the probe at start. */
	private MainActivity mainWithPage() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent());
		// Waits for exactly one page, so it fits only tests where one box answers the probe.
		waitFor(() -> pages(main).getMapViews().size() == 1);
		return main;
	}

	/** SettingsActivity opened from MainActivity's setting control, once its link is up. */
	private SettingsActivity settings(MainActivity main) throws Exception {
		main.setting(null);
		SettingsActivity settings = openNext(main);
		// isConnect is a private field read by reflection; the box screens in SettingsActivity
		// refuse to open until the link is up.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(settings, "isConnect"));
		return settings;
	}

	@Test
	public void probeFindsTheBoxOncePerMac() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent());
		PullToRefreshScrollView pull = (PullToRefreshScrollView) main.findViewById(R.id.pull_refresh_scrollview);
		// Scrolling to the bottom first lets the upward drag of pull(…, false), from y 400 to y
		// -200, start a refresh.
		pull.getRefreshableView().scrollTo(0, 10000);
		pull(pull, false);
		assertTrue(pull.isRefreshing());
		// With no box the refresh ends in the "not found" toast and adds no page.
		waitForToast("未发现空气宝");
		assertFalse(pull.isRefreshing());
		assertEquals(0, pages(main).getMapViews().size());
		box(MAC, "127.0.0.1");
		// A new UDPService is created so that a probe runs after the box exists.
		Robolectric.buildService(UDPService.class).create();
		waitFor(() -> pages(main).getMapViews().size() == 1);
		assertEquals(MAC, pages(main).getCurrentMac());
		// The TCPService request carries the IP of the box that answered.
		assertEquals("127.0.0.1", startService(app, TCPService.class).getStringExtra("serverIp"));
		pull(pull, false);
		// The half-second pause gives the probe time to get its answer before waiting for the
		// refresh to end; the same MAC answering again must still leave one page.
		Thread.sleep(500);
		waitFor(() -> !pull.isRefreshing());
		assertEquals(1, pages(main).getMapViews().size());
		Robolectric.buildActivity(AboutActivity.class).setup().destroy();
		// Destroying another activity must stop no service while MainActivity still uses the
		// probe.
		assertNull("MainActivity still needs the probe", shadowOf(app).getNextStoppedService());
	}

	@Test
	public void eachPageShowsItsOwnBoxReadings() throws Exception {
		AirBox first = box(MAC, "127.0.0.1");
		AirBox second = box("ACCF23D4E5F6", "127.0.0.2");
		// A location saved under "loc" plus the MAC names the first page; the second box has none,
		// so its page shows the default name.
		PreferenceUtil.getInstance(app).setPreStringValue("loc" + MAC, "客厅");
		MainActivity main = mainWithPage();
		startService(app, TCPService.class);
		System.setProperty("tallevo.probe", "127.0.0.2");
		try {
			PullToRefreshScrollView pull = (PullToRefreshScrollView) main.findViewById(R.id.pull_refresh_scrollview);
			pull.getRefreshableView().scrollTo(0, 10000);
			pull(pull, false);
			waitFor(() -> pages(main).getMapViews().size() == 2);
		} finally {
			System.setProperty("tallevo.probe", "127.0.0.1");
		}
		// TCPService is started again so the second box gets a link as well.
		startService(app, TCPService.class);
		View firstPage = (View) pages(main).getMapViews().get(0).get("view");
		View secondPage = (View) pages(main).getMapViews().get(1).get("view");
		// "--" is what a reading field shows until data arrives; both pages must have data before
		// values are compared.
		waitFor(() -> !text(firstPage, R.id.tv_alarmCO2).equals("--") && !text(secondPage, R.id.tv_alarmCO2).equals("--"));
		// Each page must show its own box's last readings with their units, not the other box's.
		assertEquals(first.lastReadings.get("CO2") + "ppm", text(firstPage, R.id.tv_alarmCO2));
		assertEquals(second.lastReadings.get("TEMP") + "℃", text(secondPage, R.id.tv_alarmTEMP));
		assertEquals("客厅", text(firstPage, R.id.tv_location));
		assertEquals("空气宝", text(secondPage, R.id.tv_location));
		assertTrue(text(firstPage, R.id.tvCurrentTime).matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void withoutBoxSettingsRefuseTheBoxScreens() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent());
		main.setting(null);
		assertEquals("未连接空气宝", ShadowToast.getTextOfLatestToast());
		SettingsActivity settings = openNext(main);
		Thread.sleep(300);
		// Without a box SettingsActivity still opens, but each box screen is refused with the same
		// toast.
		settings.findViewById(R.id.tv_initset).performClick();
		assertEquals("未连接空气宝", ShadowToast.getTextOfLatestToast());
		// Reset so the toast checked at 560 must come from the threshold click and not be left
		// over from the one before.
		ShadowToast.reset();
		settings.findViewById(R.id.tv_threshold).performClick();
		assertEquals("未连接空气宝", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkSettingsRefuseBadInput() throws Exception {
		InitSetActivity init = open(InitSetActivity.class, new Intent().putExtra("serverMac", MAC));
		// With nothing saved for this MAC the location field starts with the default name.
		assertEquals("空气宝", ((TextView) init.findViewById(R.id.et_location)).getText().toString());
		type(init, R.id.et_location, "");
		init.findViewById(R.id.tv_QueDing).performClick();
		assertEquals("数据不能为空", ShadowToast.getTextOfLatestToast());
		type(init, R.id.et_wx_name, "home");
		// A seven-character Wi-Fi password is refused and eight characters pass.
		type(init, R.id.et_wx_password, "1234567");
		init.findViewById(R.id.tv_QueDing).performClick();
		assertEquals("密码填写有误", ShadowToast.getTextOfLatestToast());
		type(init, R.id.et_wx_password, "12345678");
		init.findViewById(R.id.rb_jingtai).performClick();
		assertEquals(View.VISIBLE, init.findViewById(R.id.linearJT).getVisibility());
		// 300 is above 255, so this address is refused while the mask and gateway are fine.
		type(init, R.id.et_ip_addr, "192.168.1.300");
		type(init, R.id.et_sub_net, "255.255.255.0");
		type(init, R.id.et_gate_way, "192.168.1.1");
		init.findViewById(R.id.tv_QueDing).performClick();
		assertEquals("ip地址填写有误", ShadowToast.getTextOfLatestToast());
		type(init, R.id.et_ip_addr, "");
		init.findViewById(R.id.tv_QueDing).performClick();
		assertEquals("静态数据不能为空", ShadowToast.getTextOfLatestToast());
		// Every refusal keeps the screen open.
		assertFalse(init.isFinishing());
	}

	@Test
	public void networkConfigReachesTheBoxWhichRestarts() throws Exception {
		AirBox box = box(MAC, "127.0.0.1");
		MainActivity main = mainWithPage();
		SettingsActivity settings = settings(main);
		settings.findViewById(R.id.tv_initset).performClick();
		InitSetActivity init = openNext(settings);
		type(init, R.id.et_location, "卧室");
		type(init, R.id.et_wx_name, "home");
		type(init, R.id.et_wx_password, "12345678");
		init.findViewById(R.id.tv_QueDing).performClick();
		// InitSetActivity ends with 10 and has already saved the location under the MAC, as
		// reopening it shows.
		assertEquals(10, shadowOf(init).getResultCode());
		assertEquals("卧室", ((TextView) open(InitSetActivity.class, new Intent().putExtra("serverMac", MAC))
				.findViewById(R.id.et_location)).getText().toString());
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, 10,
				shadowOf(init).getResultIntent());
		waitForToast("配置成功,正在重启");
		waitFor(settings::isFinishing);
		assertEquals("home", box.config.get("SSID"));
		// DHCP is "1" because the static-address option was not chosen.
		assertEquals("1", box.config.get("DHCP"));
		assertEquals(1, box.restarts);
		// Once the box has the config and has restarted, SettingsActivity finishes with 101 for
		// MainActivity.
		assertEquals(101, shadowOf(settings).getResultCode());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 101,
				shadowOf(settings).getResultIntent());
		// The box goes away before the new link starts, so the link's first tries find nothing.
		box.stop();
		Intent link = startService(app, TCPService.class);
		// The new link request is marked as added and names the box's MAC.
		assertTrue(link.getBooleanExtra("isAdd", false));
		assertEquals(MAC, link.getStringExtra("serverMac"));
		// the link is tried again until the restarted box answers
		Thread.sleep(1000);
		AirBox restarted = box(MAC, "127.0.0.1");
		// Fresh readings on the box made anew at the same MAC and address show that the link
		// reached it.
		waitFor(() -> !restarted.lastReadings.isEmpty());
	}

	@Test
	public void probeWaitsAWhileForAnAnswerAndEndsWithItsService() throws Exception {
		System.setProperty("tallevo.probe", "127.0.0.3");
		try {
			ServiceController<UDPService> service = Robolectric.buildService(UDPService.class).create();
			// prober is the service's private probe thread, read by reflection so its state can be
			// watched.
			Thread prober = ReflectionHelpers.getField(service.get(), "prober");
			// no box answers: the prober goes back to its wait for the next probe
			waitFor(() -> prober.getState() == Thread.State.TIMED_WAITING);
			service.destroy();
			// Destroying the service must end the thread, not leave it waiting.
			waitFor(() -> !prober.isAlive());
		} finally {
			System.setProperty("tallevo.probe", "127.0.0.1");
		}
	}

	@Test
	public void silentBoxCountsAsTimeoutAndClosedSettingsHangUp() throws Exception {
		// A socket that accepts links on port 8010 but never writes, so any reply the app waits
		// for times out.
		try (ServerSocket silent = new ServerSocket(8010, 5, InetAddress.getByName("127.0.0.5"))) {
			Robolectric.buildService(TCPService.class, new Intent().putExtra("isSocket", true)
					.putExtra("serverIp", "127.0.0.5").putExtra("serverMac", MAC)).create().startCommand(0, 1);
			// The timeout shows up as a log line under the Tallevo tag.
			waitFor(() -> ShadowLog.getLogsForTag("Tallevo").stream().anyMatch(log -> log.msg.startsWith("接收超时")));
			ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
					new Intent().putExtra("serverIp", "127.0.0.5")).setup();
			// The first accept takes TCPService's earlier link; the second, at 646, takes
			// SettingsActivity's.
			silent.accept();
			Socket link = silent.accept();
			// Five seconds bounds the read, so the test fails rather than hanging if the link is
			// never closed.
			link.setSoTimeout(5000);
			settings.destroy();
			// -1 is end of stream: destroying SettingsActivity closed its link.
			assertEquals(-1, link.getInputStream().read());
		}
	}

	@Test
	public void alarmSettingsAreCheckedSavedAndSent() throws Exception {
		SendSetActivity noSmoke = open(SendSetActivity.class,
				new Intent().putExtra("serverMac", MAC).putExtra("yangan", "--"));
		// With "--" as the smoke reading the protect checkbox starts disabled.
		assertFalse(noSmoke.findViewById(R.id.cb_protect_enable).isEnabled());
		AirBox box = box(MAC, "127.0.0.1");
		MainActivity main = mainWithPage();
		startService(app, TCPService.class);
		View page = pages(main).getCurView();
		// Waits for the tv_yw reading to arrive before the alarm screen is opened.
		waitFor(() -> !text(page, R.id.tv_yw).equals("--"));
		SettingsActivity settings = settings(main);
		settings.findViewById(R.id.tv_threshold).performClick();
		SendSetActivity alarms = openNext(settings);
		// tap asserts the control is shown and enabled, so this also shows protect is enabled once
		// a real reading exists.
		tap(alarms, R.id.cb_protect_enable);
		assertEquals(View.GONE, alarms.findViewById(R.id.linear1).getVisibility());
		tap(alarms, R.id.cb_email_enable);
		assertEquals(View.VISIBLE, alarms.findViewById(R.id.linear1).getVisibility());
		// An address without a domain suffix is refused, and then a sender password is required.
		type(alarms, R.id.et_email_addr, "me@example");
		tap(alarms, R.id.tv_QueDing);
		assertEquals("邮箱地址填写有误", ShadowToast.getTextOfLatestToast());
		type(alarms, R.id.et_email_addr, "me@example.com");
		type(alarms, R.id.et_senderaddr, "box@example.com");
		tap(alarms, R.id.tv_QueDing);
		assertEquals("请输入发送邮箱密码", ShadowToast.getTextOfLatestToast());
		type(alarms, R.id.et_senderkey, "key");
		tap(alarms, R.id.tv_QueDing);
		// The screen ends with 20 and has already saved the settings under the MAC, as the
		// reopened screen's checked box shows.
		assertEquals(20, shadowOf(alarms).getResultCode());
		assertTrue(((CheckBox) open(SendSetActivity.class, new Intent().putExtra("serverMac", MAC))
				.findViewById(R.id.cb_protect_enable)).isChecked());
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, 20,
				shadowOf(alarms).getResultIntent());
		// After SettingsActivity gets 20 it sends the alarm settings, and the box must record the
		// mail address and protect flag.
		waitFor(() -> "me@example.com".equals(box.config.get("MAILTO")));
		assertEquals("1", box.config.get("PROTECT"));
	}

	@Test
	public void directLinkFindsTheMacThenSendsHeartbeats() throws Exception {
		box(MAC, ApplicationData.SINGLE_BOX);
		SocketConnectionSingle link = new SocketConnectionSingle(new Handler(Looper.getMainLooper()));
		// isConnect turns true once the link has learned the box's MAC.
		waitFor(() -> link.isConnect);
		Thread.sleep(1500);
		// After a pause a logged line carrying the MAC must appear, showing the link keeps sending
		// once connected.
		waitFor(() -> ShadowLog.getLogsForTag("Tallevo").stream().anyMatch(log -> log.msg.startsWith("info:A504" + MAC)));
	}

	@Test
	public void directLinkReadsOnUntilAReplyGivesTheMacAndStopsWhenDiscoveryBreaks() throws Exception {
		// The socket acts as the device at SINGLE_BOX on port 8010, so the test controls every
		// byte of the reply.
		try (ServerSocket device = new ServerSocket(8010, 5, InetAddress.getByName(ApplicationData.SINGLE_BOX))) {
			SocketConnectionSingle link = new SocketConnectionSingle(new Handler(Looper.getMainLooper()));
			Socket discovery = device.accept();
			DataInputStream probes = new DataInputStream(discovery.getInputStream());
			probes.readFully(new byte[11]);
			// A reply without a MAC must leave the link reading; a second 11-byte probe arrives
			// and only the reply with the MAC connects.
			discovery.getOutputStream().write(ByteUtils.sendByteArray(null, (byte) 4, ""));
			probes.readFully(new byte[11]);
			discovery.getOutputStream().write(ByteUtils.sendByteArray(MAC, (byte) 4, ""));
			waitFor(() -> link.isConnect);
			// a box that hangs up at once: the discovery sender stops instead of retrying in a tight loop
			new SocketConnectionSingle(new Handler(Looper.getMainLooper()));
			device.accept();
			device.accept().close();
			ByteArrayOutputStream traces = new ByteArrayOutputStream();
			PrintStream err = System.err;
			// System.err is caught in a buffer for four seconds to measure how many stack traces
			// the stopped sender prints, and put back in finally.
			System.setErr(new PrintStream(traces, true));
			try {
				Thread.sleep(4000);
			} finally {
				System.setErr(err);
			}
			// Under a million bytes means the sender did not loop on the closed link.
			assertTrue(traces.size() + " bytes of stack traces", traces.size() < 1000000);
		}
	}
}
