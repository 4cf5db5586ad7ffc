/*
 * Checks the in-app browser page: the title and URL that each home-page button loads, how the
 * WebView's clients react to page starts, finishes, connection errors, SSL errors and JavaScript
 * alerts, and the prompt on the browser's back button. start sets Robolectric qualifiers and then
 * launches a new activity, so width and orientation resources apply, and it caches the flipper and
 * WebView that the helpers share. Nothing is loaded over a network; the tests call the clients
 * registered on the WebView's shadow directly.
 */
package com.obdedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web sections open in the in-app browser, which reports its loads and errors. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	private ObdedorMobileActivity activity;
	private ViewFlipper flipper;
	private WebView webView;

	/**
	 * Qualifiers must be set before setupActivity, because the activity takes its configuration
	 * when it is created. Each call replaces all three fields with those of a new activity.
	 */
	private void start(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		activity = Robolectric.setupActivity(ObdedorMobileActivity.class);
		flipper = activity.findViewById(R.id.idFlipper);
		webView = activity.findViewById(R.id.webview);
	}

	private void tapPageButton(int page) {
		LaunchTest.tapPageButton(activity, page);
	}

	/**
	 * Checks that the browser page is showing and that it has the given title and last loaded URL.
	 */
	private void assertBrowser(String title, String url) {
		assertEquals(R.id.idBrowserContent, flipper.getCurrentView().getId());
		assertEquals(title, ((TextView) activity.findViewById(R.id.browserTitle)).getText());
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void sectionsOpenTheirUrlForTheScreenWidth() {
		// Each pair holds a width qualifier and the digit expected after "mapa": 240dp gives
		// mapa1, 320dp gives mapa2, and 480dp gives mapa3.
		String[][] widths = { { "w240dp-mdpi", "1" }, { "w320dp-mdpi", "2" }, { "w480dp-mdpi", "3" } };
		for (String[] width : widths) {
			start(width[0]);
			tapPageButton(0);
			assertBrowser("Compra tu Boleto",
					"https://www.mobile-app.example/Mobile/index.jsp?mapa" + width[1] + "=true");
		}
		// After the loop the activity was started at w480dp, so the club and flight pages also
		// expect mapa3.
		tapPageButton(1);
		assertBrowser("Club Viajero",
				"https://www.mobile-app.example/Mobile/Android/club_consulta.jsp?mapa3=true");
		tapPageButton(4);
		assertBrowser("Mi Vuelo", "https://www.mobile-app.example/Mobile/Android/mivuelo.jsp?mapa3=true");
	}

	@Test
	public void loadingLocksRotationUntilThePageFinishesOrFails() {
		start("port");
		tapPageButton(0);
		// History is seeded so the test can later show that finishing the section's first load
		// clears it.
		shadowOf(webView).pushEntryToHistory("https://a.example");
		shadowOf(webView).pushEntryToHistory("https://b.example");
		assertTrue(webView.canGoBack());
		// A page start shows the Cargando... progress dialog and locks the orientation to the
		// current one, portrait here. Finishing the page dismisses the dialog and unlocks the
		// orientation.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://a.example", null);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Cargando...", shadowOf(loading).getMessage());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://a.example");
		assertFalse(loading.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertFalse("a section's first load clears the history", webView.canGoBack());

		start("land");
		tapPageButton(1);
		// In landscape the start locks landscape. A host-lookup error releases the lock and
		// reports its description in both a toast and an alert titled with the connection error.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://a.example", null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
				"host lookup", "https://a.example");
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertEquals("Error de conexión: host lookup", ShadowToast.getTextOfLatestToast());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error de conexión", shadowOf(error).getTitle());
		assertEquals("host lookup", shadowOf(error).getMessage());
	}

	@Test
	public void sslErrorCancelsTheLoad() {
		start("port");
		tapPageButton(4);
		boolean[] cancelled = { false };
		// The handler records cancel, so the test can see that the load was cancelled rather than
		// continued. A Security error alert is shown as well.
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		};
		shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
				new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://a.example"));
		assertTrue(cancelled[0]);
		assertEquals("Security error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void javaScriptAlertIsAnsweredByOk() {
		start("port");
		boolean[] answered = { false };
		// The JsResult callback stores the result it receives; clicking OK is expected to confirm
		// it, which makes getResult true.
		JsResult result = new JsResult(r -> answered[0] = r.getResult());
		// onJsAlert returning true means the app shows the alert itself instead of leaving it to
		// the WebView.
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "https://a.example", "Hola", result));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alerta", shadowOf(alert).getTitle());
		assertEquals("Hola", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answered[0]);
	}

	/** The back button asks first: No stays in the browser, OK returns to the page that opened it. */
	@Test
	public void backButtonAsksBeforeLeavingTheBrowser() {
		start("port");
		// Page 1 is the club page; after OK the flipper returns to idClub, the page whose button
		// opened the browser.
		tapPageButton(1);
		activity.findViewById(R.id.btnBack).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("¿Estás seguro de salir?", shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.id.idBrowserContent, flipper.getCurrentView().getId());

		activity.findViewById(R.id.btnBack).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.id.idClub, flipper.getCurrentView().getId());
	}
}
