package com.tallevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallevo.stubs.AirBox;
import com.tallevo.stubs.AppServer;
import com.tallevo.stubs.DataService;
import com.tallevo.view.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start: Robolectric hosts the app, and this class does what Android would: it
 * launches WelcomeActivity, lets the splash pass, opens the activities and runs the services
 * that the app asks for, with the stand-ins of stubs/ in-process, gives the phone's position as
 * its GPS would and answers a dialog as a user would, then prints the main screen's texts and draws it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Services by class name, so a service asked for again gets onStartCommand on the instance
	 * created the first time, not on a second instance.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();

	@Test
	public void start() throws Exception {
		// Created before WelcomeActivity is set up, so they exist from the app's first start.
		new AppServer(7777, "1.0");
		new DataService(7780);
		new AirBox("ACCF23A1B2C3", "127.0.0.1");
		Application app = RuntimeEnvironment.getApplication();
		LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Runs for 12 s of wall-clock time in 100 ms rounds. Each round sleeps first, so other
		// threads can post to the main looper, then runs what they posted.
		for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			// Called after idling, so intents posted in this round are handled in the same round.
			screen = launchRequested(screen);
			// the phone's GPS: a fix in Beijing
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(39.90);
			fix.setLongitude(116.41);
			// Sent every round rather than once, so a listener that registers later in the run
			// still gets a fix.
			shadowOf(location).simulateLocation(fix);
			// the user answers a dialog with its positive button
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog is still returned after it has been dismissed. Without the
			// isShowing check, the same dialog would be clicked every round.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf(dialog).getMessage() + " -> "
						+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}
		// screen is the activity launched last, which need not be WelcomeActivity.
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		printTexts(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		// createBitmap throws on a zero width or height. The decor view has a size only because
		// setup() ran layout.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// target/ is resolved against the working directory and must already exist.
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("drawn to target/main-screen.png");
	}

	/** Starts the services and the activity that the app asked for; returns the screen on top. */
	private Activity launchRequested(Activity screen) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Drains every service intent queued since the last round. Each intent is taken only once.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
						.create().get();
				services.put(name, service);
			}
			service.onStartCommand(intent, 0, 1);
		}
		// At most one activity is opened per call. Other queued starts wait for later rounds.
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(screen).getNextStartedActivity();
		}
		if (next != null) {
			// The previous activity is neither paused nor finished here.
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		return screen;
	}

	private void printTexts(View view) {
		// A view that is not visible prints nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
