/*
 * Opens the contact menu from home page 2 and checks the intent that each button starts, read from
 * Robolectric's queue of started activities. tap pairs a click with getNextStartedActivity, which
 * gives null when the click started nothing. The second test turns on activity checking, so
 * intents that nothing can handle fail, covering a device without a dialer or mail client.
 */
package com.obdedor.mobile;

import static com.obdedor.mobile.LaunchTest.current;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The contact menu dials, writes an e-mail and opens the social pages. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	/**
	 * Builds a new activity for each caller and checks that the contact menu is showing before
	 * returning it.
	 */
	private ObdedorMobileActivity openContactMenu() {
		ObdedorMobileActivity activity = Robolectric.setupActivity(ObdedorMobileActivity.class);
		LaunchTest.tapPageButton(activity, 2);
		assertEquals(R.id.idMenuContact, current(activity));
		return activity;
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees only what its own
	 * click started.
	 */
	private static Intent tap(ObdedorMobileActivity activity, int button) {
		LaunchTest.tap(activity.findViewById(button));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void contactMenuCallsWritesAndOpensSocialPages() {
		ObdedorMobileActivity activity = openContactMenu();
		// buttons and numbers are parallel: index i expects ACTION_CALL with "tel:" + numbers[i],
		// for example btnSellUSA with tel:+12025550101.
		int[] buttons = { R.id.btnSellDF, R.id.btnSellInside, R.id.btnSellUSA, R.id.btnServiceDF,
				R.id.btnServiceInside, R.id.btnServiceUSA };
		String[] numbers = { "55500101", "018005550101", "+12025550101", "55500102", "018005550102",
				"+12025550102" };
		for (int i = 0; i < buttons.length; i++) {
			Intent call = tap(activity, buttons[i]);
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:" + numbers[i], call.getDataString());
		}

		// The e-mail comes wrapped in a chooser, and the SEND intent with address, subject and
		// body is its EXTRA_INTENT.
		Intent chooser = tap(activity, R.id.btnEmail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "customer-service@mail.example" },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Solicito información", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A quien corresponda", mail.getStringExtra(Intent.EXTRA_TEXT));

		// Twitter opens outside the app through a VIEW intent, and the flipper stays on the menu.
		Intent twitter = tap(activity, R.id.btnTwitter);
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertEquals("https://twitter.com/#!/sample_airline", twitter.getDataString());
		assertEquals(R.id.idMenuContact, current(activity));

		// Facebook opens in the in-app browser instead, so only the page and the loaded URL are
		// checked.
		tap(activity, R.id.btnFacebook);
		assertEquals(R.id.idBrowserContent, current(activity));
		assertEquals("Facebook", ((TextView) activity.findViewById(R.id.browserTitle)).getText());
		assertEquals("http://www.facebook.com/sample.airline",
				shadowOf(activity.<WebView>findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void noDialerOrMailClientKeepsTheAppOnTheMenu() {
		ObdedorMobileActivity activity = openContactMenu();
		// With checking on, a start that no activity can handle fails. The app is expected to
		// start nothing, show a toast for the mail case and stay on the menu.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(tap(activity, R.id.btnSellDF));
		assertNull(tap(activity, R.id.btnEmail));
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.id.idMenuContact, current(activity));
	}
}
