package com.tallevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What Android does for the app in the tests: runs the main looper, opens what it asks for. */
public class Host {

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time. The looper is idled before every check, so results
		// posted from other threads get run.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	public static void waitForToast(String text) throws InterruptedException {
		// Only the latest toast counts. A matching toast followed by another toast does not.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A finger dragging the view down (or up) by 600 px, 20 px a move, and letting go. */
	public static void pull(View view, boolean down) {
		// 30 moves of 20 px make the 600 px drag. Down runs from y 100 to 700, up from 400 to
		// -200.
		int from = down ? 100 : 400;
		int step = down ? 20 : -20;
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 30; i++) {
			// Moves are 10 ms apart, so the drag lasts 300 ms and the up comes at 310 ms.
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, 100, from + i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 310, MotionEvent.ACTION_UP, 100, from + 30 * step, 0));
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** A finger's tap: only a control that is shown and enabled can be tapped. */
	public static void tap(Activity screen, int id) {
		View control = screen.findViewById(id);
		// performClick alone would also click a hidden or disabled view.
		assertTrue("cannot tap", control.isShown() && control.isEnabled());
		control.performClick();
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts, as Android would, the last service of this class that the app asked for. */
	public static Intent startService(Application app, Class<? extends Service> service) {
		Intent found = null;
		// Drains the whole queue and keeps the last matching intent. Intents for other services
		// are dropped.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
			if (next.getComponent().getClassName().equals(service.getName())) {
				found = next;
			}
		}
		Robolectric.buildService(service, found).create().startCommand(0, 1);
		return found;
	}

	/** Opens the activity that this one asked for. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openNext(Activity from) throws ClassNotFoundException {
		// Looks in the activity's own queue first, then in the application's.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(from.getApplication()).getNextStartedActivity();
		}
		return (T) open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}
}
