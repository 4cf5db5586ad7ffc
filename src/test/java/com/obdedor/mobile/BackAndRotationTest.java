/*
 * Drives ObdedorMobileActivity through Robolectric to check how the Back key and the browser's
 * back button unwind navigation, and what a recreated activity restores. The helpers back, answer
 * and recreate idle the main looper after acting, so queued clicks, dialog listeners and flips
 * have run before the flipper is read. tap, tapPageButton and current come from LaunchTest, and
 * current reads the id of the flipper's displayed child. answer always checks the latest alert
 * dialog, so each prompt must be answered before the next one opens.
 */
package com.obdedor.mobile;

import static com.obdedor.mobile.LaunchTest.current;
import static com.obdedor.mobile.LaunchTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Back key steps back one level at a time; a recreated activity rebuilds it. */
@RunWith(RobolectricTestRunner.class)
public class BackAndRotationTest {

	/**
	 * Sends a full press, down then up, as a device delivers Back, then idles so any prompt or
	 * flip it posts has happened.
	 */
	private static void back(ObdedorMobileActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that the newest prompt is still showing and has the expected message, clicks the
	 * given button, then idles so the button's listener has run before the caller checks the
	 * result.
	 */
	private static void answer(String message, int button) {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(message, shadowOf(prompt).getMessage());
		prompt.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * LEAVE is the prompt for leaving the in-app browser; EXIT is the prompt for closing the app
	 * from a home page.
	 */
	private static final String LEAVE = "¿Estás seguro de salir?";
	private static final String EXIT = "Estás seguro de querer salir de la aplicación";

	@Test
	public void backLeavesTheBrowserAndPopsMenusOneLevelAtATime() {
		// Home pages sit in the flipper in the order Ticket, Club, Contact, Destiny, MyTravel, so
		// page 3 opens the destination menu.
		ObdedorMobileActivity activity = Robolectric.setupActivity(ObdedorMobileActivity.class);
		LaunchTest.tapPageButton(activity, 3);
		tap(activity.findViewById(R.id.btnBeach));
		tap(activity.findViewById(R.id.btnHotel));
		ListView cities = activity.findViewById(R.id.lsCities);
		((ViewGroup) cities.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(R.id.idBrowserContent, current(activity));

		WebView webView = activity.findViewById(R.id.webview);
		// Two history entries let the WebView go back, so the first Back is expected to step back
		// in history instead of prompting.
		shadowOf(webView).pushEntryToHistory("https://a.example");
		shadowOf(webView).pushEntryToHistory("https://b.example");
		back(activity);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		// With one step already taken there is no earlier page left, so this Back asks LEAVE, and
		// No keeps the browser open.
		back(activity);
		answer(LEAVE, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(R.id.idBrowserContent, current(activity));
		// A new history entry is pushed, but the on-screen back button still asks before leaving
		// rather than going back in the page.
		shadowOf(webView).pushEntryToHistory("https://c.example");
		tap(activity.findViewById(R.id.btnBack));
		answer(LEAVE, AlertDialog.BUTTON_POSITIVE);
		// The parent of the list is the flipper page that opened the browser.
		assertEquals(cities.getParent(), ((ViewFlipper) activity.findViewById(R.id.idFlipper)).getCurrentView());
		// Back on the city list must not reach the WebView, so the goBack count stays at 1
		// although history has entries.
		back(activity);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals(R.id.idDestinyLink, current(activity));
		back(activity);
		assertEquals(R.id.idMenuDestiny, current(activity));
		back(activity);
		assertEquals(R.id.idDestiny, current(activity));

		// Page 2 is the contact menu, and Facebook opens in the browser. Finishing the first load
		// of the section clears history, so Back asks at once, and OK returns to the contact menu.
		LaunchTest.tapPageButton(activity, 2);
		tap(activity.findViewById(R.id.btnFacebook));
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://c.example");
		back(activity);
		answer(LEAVE, AlertDialog.BUTTON_POSITIVE);
		assertEquals(R.id.idMenuContact, current(activity));
		// Twitter opens outside the app and leaves the contact menu showing, so the next Back pops
		// to the contact home page.
		tap(activity.findViewById(R.id.btnTwitter));
		back(activity);
		assertEquals(R.id.idContact, current(activity));
	}

	/**
	 * On a home page Back asks once to close the app, again after a rotation: No stays, OK
	 * finishes. Other keys ask nothing.
	 */
	@Test
	public void backOnAHomePageAsksBeforeClosingTheApp() {
		// A controller is kept so that the same activity can be recreated later.
		ActivityController<ObdedorMobileActivity> controller =
				Robolectric.buildActivity(ObdedorMobileActivity.class).setup();
		back(controller.get());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Recreation stands in for a rotation; the prompt shown before it is kept for comparison.
		ObdedorMobileActivity activity = recreate(controller);
		// A key other than Back must not open a dialog, so the latest dialog stays the same
		// object.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		back(activity);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, prompt);
		// Back sent to the prompt itself must neither add a dialog nor close it; answer then
		// checks that it is still showing.
		int shown = ShadowDialog.getShownDialogs().size();
		prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		answer(EXIT, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		back(activity);
		answer(EXIT, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/**
	 * recreate destroys the activity and builds a new one through the saved-state path. The old
	 * instance is finished, so callers must use the one returned.
	 */
	private static ObdedorMobileActivity recreate(ActivityController<ObdedorMobileActivity> controller) {
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Checks that the browser page is showing first, so the title it reads belongs to the open
	 * section.
	 */
	private static String browserTitle(ObdedorMobileActivity activity) {
		assertEquals(R.id.idBrowserContent, current(activity));
		return ((TextView) activity.findViewById(R.id.browserTitle)).getText().toString();
	}

	@Test
	public void recreatedActivityRebuildsTheOpenSection() {
		ActivityController<ObdedorMobileActivity> controller =
				Robolectric.buildActivity(ObdedorMobileActivity.class).setup();
		// Page 4 opens the flight page, and after recreation the browser page comes back with its
		// title.
		LaunchTest.tapPageButton(controller.get(), 4);
		assertEquals("Mi Vuelo", browserTitle(recreate(controller)));

		controller = Robolectric.buildActivity(ObdedorMobileActivity.class).setup();
		LaunchTest.tapPageButton(controller.get(), 2);
		tap(controller.get().findViewById(R.id.btnTwitter));
		// Consumes the Twitter intent, so the VIEW intent asserted after recreation must have been
		// started by the new activity.
		shadowOf(controller.get()).getNextStartedActivity();
		ObdedorMobileActivity activity = recreate(controller);
		assertEquals(R.id.idMenuContact, current(activity));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		tap(activity.findViewById(R.id.btnFacebook));
		assertEquals("Facebook", browserTitle(recreate(controller)));

		controller = Robolectric.buildActivity(ObdedorMobileActivity.class).setup();
		LaunchTest.tapPageButton(controller.get(), 3);
		tap(controller.get().findViewById(R.id.btnBeach));
		tap(controller.get().findViewById(R.id.btnHotel));
		activity = recreate(controller);
		// The rebuilt list still holds the 9 beach cities, and its first row opens the Acapulco
		// hotel map.
		ListView cities = activity.findViewById(R.id.lsCities);
		assertEquals(9, cities.getCount());
		((ViewGroup) cities.getChildAt(0)).getChildAt(0).performClick();
		String map = shadowOf(activity.<WebView>findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(map, map.endsWith("q=hoteles+cerca+de+acapulco&f=l"));
		// Recreating while the map is open keeps the Destinos title and the same URL as the last
		// one loaded.
		activity = recreate(controller);
		assertEquals("Destinos", browserTitle(activity));
		assertEquals(map, shadowOf(activity.<WebView>findViewById(R.id.webview)).getLastLoadedUrl());

		controller = Robolectric.buildActivity(ObdedorMobileActivity.class).setup();
		((ViewFlipper) controller.get().findViewById(R.id.idFlipper)).setDisplayedChild(4);
		assertEquals(R.id.idMyTravel, current(recreate(controller)));
	}
}
