/*
 * Covers the splash screen and turning the home pages by taps, and holds the static helpers the
 * other tests share: tap at an x coordinate, tap on a view, tapPageButton and current. The helpers
 * that click idle the main looper, so posted work is done before assertions. The splash tests wait
 * on the activity's splashTimer thread with a join limited to 2 seconds, so a stuck timer cannot
 * hang them.
 */
package com.obdedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's splash hands over to the home pages, which a tap turns. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashOpensHomePagesOnTouch() throws Exception {
		// The launcher intent from the package manager is handed to the splash, as the system
		// would do.
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch)
				.setup().get();
		assertTrue(splash.findViewById(R.id.idSplash).isShown());
		// The splash is expected to lock portrait while it shows.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());

		// A touch ends the wait early. The join waits for the timer thread, and idling runs what
		// it posted to the main thread.
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		splash.splashTimer.join(2000);
		shadowOf(Looper.getMainLooper()).idle();
		// Afterwards the splash finishes, releases the orientation lock and starts an intent that
		// resolves to the home activity.
		assertTrue(splash.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, splash.getRequestedOrientation());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ObdedorMobileActivity.class.getName(),
				app.getPackageManager().resolveActivity(next, 0).activityInfo.name);

		// Starting home with that intent shows idTicket, page 0.
		ObdedorMobileActivity home = Robolectric.buildActivity(ObdedorMobileActivity.class, next)
				.setup().get();
		ViewFlipper flipper = home.findViewById(R.id.idFlipper);
		assertEquals(R.id.idTicket, flipper.getCurrentView().getId());
	}

	/** Back during the wait closes the splash, and nothing opens after it. */
	@Test
	public void backDuringSplashOpensNothing() throws Exception {
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		// interrupt wakes the timer, so the join returns promptly and the test can then check that
		// no activity was started.
		splash.splashTimer.interrupt();
		splash.splashTimer.join(2000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** A tap released on the left half shows the previous page, on the right half the next. */
	@Test
	public void tapsTurnHomePagesAndWrap() {
		ObdedorMobileActivity home = Robolectric.setupActivity(ObdedorMobileActivity.class);
		ViewFlipper flipper = home.findViewById(R.id.idFlipper);
		// Starting on Ticket (page 0), each left tap goes one page back and wraps: 0 to 4
		// MyTravel, 3 Destiny, 2 Contact, 1 Club, 0 Ticket.
		int[] back = { R.id.idMyTravel, R.id.idDestiny, R.id.idContact, R.id.idClub, R.id.idTicket };
		for (int id : back) {
			tap(home, 10);
			assertEquals(id, flipper.getCurrentView().getId());
		}
		int[] forward = { R.id.idMyTravel, R.id.idTicket };
		// One more left tap reaches MyTravel. The loop checks before each right tap, so MyTravel,
		// then Ticket, and the last tap ends on Club.
		tap(home, 10);
		for (int id : forward) {
			assertEquals(id, flipper.getCurrentView().getId());
			tap(home, flipper.getWidth() - 10);
		}
		assertEquals(R.id.idClub, flipper.getCurrentView().getId());
	}

	static void tap(ObdedorMobileActivity activity, float x) {
		// Down and up fall on the same x at y 300; the side is judged by where the tap is
		// released.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 300, 0));
	}

	/** Taps the button of a home page, as a user would after turning to it. */
	static void tapPageButton(ObdedorMobileActivity activity, int page) {
		ViewFlipper flipper = activity.findViewById(R.id.idFlipper);
		// The page is set directly rather than by taps; the page's first child is taken as its
		// button.
		flipper.setDisplayedChild(page);
		tap(((ViewGroup) flipper.getChildAt(page)).getChildAt(0));
	}

	/**
	 * performClick runs the listener at once, and idling runs anything it posted.
	 */
	static void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int current(ObdedorMobileActivity activity) {
		return ((ViewFlipper) activity.findViewById(R.id.idFlipper)).getCurrentView().getId();
	}
}
