/*
 * Drives a single-activity app whose screens are children of one ViewFlipper: section pages at
 * indices 0 to 4, the browser page at index 5 that gotoURL shows and loads into the WebView, and
 * menu layouts that the destiny and contact handlers inflate and append above index 5. Each goto*
 * button handler sets a group of boolean screen flags, stores in displayChild the page that Back
 * should return to, and then either pushes a menu or opens a URL. onKeyDown unwinds that state one
 * step per Back press with refreshViews, removing pushed menus, while taps on the left or right
 * half of the flipper cycle the five section pages. The flags and selections go into the
 * instance-state bundle and are replayed through the same goto* calls on restore. A static
 * isAlertShowing flag keeps the exit prompts from stacking.
 */
package com.obdedor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cyvanex.movil.controls.City;
import com.cyvanex.movil.controls.ListAdapter;

import java.util.ArrayList;

/**
 * Implements View.OnKeyListener so that every pushed menu view can register this activity as its
 * key listener.
 */
public class ObdedorMobileActivity extends Activity implements
		View.OnKeyListener {

	/**
	 * Hold the most recently inflated menu of each kind; each goto call replaces the reference
	 * with a new view.
	 */
	private View menuContact, menuDestiny, menuDestinyCategory,
			menuDestinyCities;
	private Display display;
	private int width, height;
	/**
	 * Built in onCreate from the flipper; gotoTwitter hands its URL to it.
	 */
	private Link links;
	private String opRes;
	private ViewFlipper flipper;

	/**
	 * Shared by the page callbacks; it is set to null after each dismiss so the next onPageStarted
	 * creates a fresh dialog.
	 */
	private ProgressDialog progressBar;
	/**
	 * askBeforeExit is set by gotoURL so that Back on the browser asks first; goToMainMenu is set
	 * only when goBack comes from a button, and makes the next Back skip the web history.
	 */
	private boolean askBeforeExit = false, goToMainMenu = false;
	/**
	 * typeSelection is 0 for the business city list and any other value for the beach list;
	 * categorySelection is the prefix that getCities puts on every city entry.
	 */
	private int typeSelection = 0;
	private String categorySelection = "";

	private ArrayList<Integer> temporalChild = new ArrayList<Integer>();
	/**
	 * True while menus pushed above index 5 may be removed, either by Back or by the next touch on
	 * a section page.
	 */
	private boolean removeChildren = false;
	private WebView mWebView = null;
	private TextView browserTitle;
	/**
	 * Index of the flipper child that Back from the browser or from a pushed menu returns to.
	 */
	private int displayChild = 0;

	/**
	 * One flag per screen level. refreshViews clears them from the deepest level up, and they are
	 * saved to and replayed from the bundle.
	 */
	boolean loadingFinished = true;
	boolean redirect = false;
	boolean buyTicket = false;
	boolean myTravel = false;
	boolean club = false;
	boolean contact = false;
	boolean email = false;
	boolean facebook = false;
	boolean twitter = false;
	boolean destiny = false;
	boolean destinyCategories = false;
	boolean destinyCities = false;
	boolean destinyMap = false;

	/**
	 * Last city URL; saved so that a restored map screen can reload it.
	 */
	String urlCity = "";
	boolean isShowingAlert = false;
	/**
	 * Set before a top-level load so that onPageFinished wipes the WebView history once the new
	 * page is in.
	 */
	boolean cleanHistory = false;

	/**
	 * Static, so all instances of this activity share it.
	 */
	public static boolean isAlertShowing = false;

	String mapb;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.container);
		// The order matters: the layout must be set before any findViewById, and Link gets the
		// flipper, so initializeFlipper must run before it is built.
		initializeResolution();
		initializeFlipper();
		initializeBrowser();
		this.links = new Link(flipper, this);

	}

	@Override
	protected void onDestroy() {
		// Each container is unbound recursively so that background drawables drop their callbacks
		// to the views before the activity goes away.
		unbindDrawables(this.findViewById(R.id.idBrowserContent));
		unbindDrawables(this.findViewById(R.id.idClub));
		unbindDrawables(this.findViewById(R.id.idContact));
		unbindDrawables(this.findViewById(R.id.idDestiny));
		unbindDrawables(this.findViewById(R.id.idDestinyLink));
		unbindDrawables(this.findViewById(R.id.idMenuContact));
		unbindDrawables(this.findViewById(R.id.idMenuDestiny));
		unbindDrawables(this.findViewById(R.id.idMyTravel));
		unbindDrawables(this.findViewById(R.id.idSplash));
		unbindDrawables(this.findViewById(R.id.idTicket));
		// A prompt that is showing goes with the activity, so the next one may show.
		isAlertShowing = false;
		super.onDestroy();
		getResources().flushLayoutCache();
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Walks the tree depth first: it detaches the background callback, recurses into every child,
	 * and then empties the group. A null view is skipped.
	 */
	private void unbindDrawables(View view) {
		if (view != null && view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view != null && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView does not support removeAllViews and throws, so list views are emptied
			// with removeAllViewsInLayout instead.
			if (view instanceof AdapterView<?>) {
				((ViewGroup) view).removeAllViewsInLayout();
			} else {
				((ViewGroup) view).removeAllViews();
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Replays navigation through the same handlers that buttons call. Only the first matching
		// section is rebuilt, and inside contact or destiny the deeper levels are pushed in order.
		if (savedInstanceState.getBoolean("buyTicket")) {
			// Passing null makes each handler keep the restored fields instead of reading a button
			// id.
			gotoBuy(null);
		} else if (savedInstanceState.getBoolean("myTravel")) {
			gotoFlight(null);
		} else if (savedInstanceState.getBoolean("club")) {
			gotoClub(null);
		} else if (savedInstanceState.getBoolean("contact")) {
			gotoContact(null);
			if (savedInstanceState.getBoolean("email"))
				gotoEmail(null);
			else if (savedInstanceState.getBoolean("facebook"))
				gotoFacebook(null);
			else if (savedInstanceState.getBoolean("twitter"))
				gotoTwitter(null);
		} else if (savedInstanceState.getBoolean("destiny")) {
			gotoDestiny(null);
			if (savedInstanceState.getBoolean("destinyCategories")) {
				// Both selections must be back before the category and city menus are built,
				// because getCities reads them when the city list is filled.
				categorySelection = savedInstanceState
						.getString("categorySelection");
				typeSelection = savedInstanceState.getInt("typeSelection");
				gotoDestintyCategory(null);
			}
			if (savedInstanceState.getBoolean("destinyCities")) {
				gotoDestintyCity(null);
			}
			if (savedInstanceState.getBoolean("destinyMap")) {
				// gotoCity with a null view loads whatever urlCity holds, so it has to be restored
				// first.
				urlCity = savedInstanceState.getString("urlCity");
				gotoCity(null);
			}
		} else {
			// With no section flag set, only the flipper position is restored.
			flipper.setDisplayedChild(savedInstanceState.getInt("displayChild"));
			displayChild = savedInstanceState.getInt("displayChild");
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putBoolean("buyTicket", buyTicket);
		savedInstanceState.putBoolean("myTravel", myTravel);
		savedInstanceState.putBoolean("club", club);
		savedInstanceState.putBoolean("contact", contact);
		savedInstanceState.putBoolean("email", email);
		savedInstanceState.putBoolean("facebook", facebook);
		savedInstanceState.putBoolean("twitter", twitter);
		savedInstanceState.putBoolean("destiny", destiny);
		savedInstanceState.putBoolean("destinyCategories", destinyCategories);
		savedInstanceState.putString("categorySelection", categorySelection);
		savedInstanceState.putInt("typeSelection", typeSelection);
		savedInstanceState.putBoolean("destinyCities", destinyCities);
		savedInstanceState.putString("urlCity", urlCity);
		savedInstanceState.putBoolean("destinyMap", destinyMap);
		// Stores the index of the view actually showing, which can differ from the displayChild
		// field.
		savedInstanceState.putInt("displayChild",
				flipper.indexOfChild(flipper.getCurrentView()));
		super.onSaveInstanceState(savedInstanceState);

	}

	/**
	 * Get the width and height of the screen.
	 */
	public void initializeResolution() {
		this.display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.width = this.display.getWidth();
		this.height = this.display.getHeight();

		// Width buckets: up to 240 gives "1" and "240", up to 320 gives "2" and "320", anything
		// wider gives "3" and "480". For example, a width of 300 gives "2", so page URLs end in
		// "mapa2=true".
		this.opRes = this.width <= 240 ? "1" : this.width <= 320 ? "2" : "3";
		this.mapb = this.width <= 240 ? "240" : this.width <= 320 ? "320"
				: "480";
	}

	public void enableRotation() {
		// Hands orientation back to the sensor and user settings; page-load end and error
		// callbacks call it.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public void disableRotation() {
		// Locks the activity to its current orientation while a page loads; a square or undefined
		// orientation stays unspecified.
		int orientation = this.getResources().getConfiguration().orientation;
		// Configuration values differ from the ActivityInfo request constants
		this.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: orientation == Configuration.ORIENTATION_PORTRAIT
						? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public void initializeBrowser() {
		browserTitle = (TextView) findViewById(R.id.browserTitle);
		browserTitle.setText("");
		mWebView = (WebView) findViewById(R.id.webview);
		// JavaScript is on so that the loaded pages can run scripts and open windows on their own.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A new dialog is made only when there is none or the last one is hidden, so
				// repeated page starts during one load reuse the dialog that is already up.
				if (progressBar == null || (!progressBar.isShowing())
						&& (progressBar != null)) {
					progressBar = ProgressDialog.show(view.getContext(), "",
							"Cargando...");
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling aborts the load on a certificate problem instead of going on with it.
				handler.cancel();
				if (progressBar != null && progressBar.isShowing()) {
					progressBar.dismiss();
					progressBar = null;
				}
				// The user sees the error as a toast and a dialog, and rotation is freed because
				// onPageFinished may not run its unlock.
				showErrorLog("Security error", error.toString());
				enableRotation();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (progressBar != null && progressBar.isShowing()) {
					progressBar.dismiss();
					progressBar = null;
				}
				showErrorLog("Error de conexión", description);
				enableRotation();
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// Rotation is re-enabled only when a loading dialog was up, which pairs it with
				// the load that gotoURL locked.
				if (progressBar != null && progressBar.isShowing()) {
					progressBar.dismiss();
					progressBar = null;
					enableRotation();
				}

				// Clearing here, after the first page of a new section has finished, leaves that
				// page as the only history entry, so Back in the WebView cannot reach pages of an
				// earlier section.
				if (cleanHistory) {
					cleanWebView();
					cleanHistory = false;
				}

			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Replaces the WebView's own alert with a dialog that cannot be cancelled, so OK
				// is the only way out.
				new AlertDialog.Builder(view.getContext())
						.setTitle("Alerta")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The page's script waits on the alert until the result is
										// confirmed.
										result.confirm();
									}
								}).setCancelable(false).create().show();
				// Returning true tells the WebView that the app has handled the alert.
				return true;
			}
		});

		mWebView.requestFocus(View.FOCUS_DOWN);
		// Requests focus on press and release so that fields inside the page can receive keyboard
		// input.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				// Returning false leaves the touch to the WebView itself, so scrolling and links
				// keep working.
				return false;
			}
		});

	}

	/**
	 * Shows the same text twice: once as a short toast and once in a dialog that closes on OK.
	 */
	public void showErrorLog(String title, String description) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		Toast.makeText(this, title + ": " + description, Toast.LENGTH_SHORT)
				.show();
		alertDialog.setTitle(title);
		alertDialog.setMessage(description);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing when clic
				return;
			}
		});
		alertDialog.show();
	}

	public void gotoURL(String url, String title) {
		// Makes the next Back on the browser open the goBack confirmation instead of leaving at
		// once.
		this.askBeforeExit = true;
		View browserView = View.inflate(this, R.layout.browser_content, null);
		browserTitle.setText(title);
		// Blanks the previous page so it does not flash while the new URL loads.
		mWebView.clearView();
		temporalChild.add(5);
		removeChildren = false;
		// Index 5 is the browser page; the section pages stay at 0 to 4 below it.
		flipper.setDisplayedChild(5);
		browserView.setOnKeyListener(this);
		mWebView.loadUrl(url);
		// Orientation stays locked until onPageFinished or an error handler calls enableRotation.
		disableRotation();
	}

	/**
	 * The section handlers set exactly one section flag and the return index, then load with
	 * cleanHistory so earlier pages drop out of the WebView history.
	 */
	public void gotoBuy(final View view) {
		this.displayChild = 0;
		buyTicket = true;
		myTravel = false;
		club = false;
		contact = false;
		email = false;
		facebook = false;
		twitter = false;
		destiny = false;
		destinyCategories = false;
		destinyCities = false;
		destinyMap = false;

		cleanHistory = true;
		gotoURL(
				"https://www.mobile-app.example/Mobile/index.jsp?mapa"
						+ this.opRes + "=true", "Compra tu Boleto");
	}

	public void gotoClub(final View view) {
		this.displayChild = 1;
		buyTicket = false;
		myTravel = false;
		club = true;
		contact = false;
		email = false;
		facebook = false;
		twitter = false;
		destiny = false;
		destinyCategories = false;
		destinyCities = false;
		destinyMap = false;

		String url = "https://www.mobile-app.example/Mobile/Android/club_consulta.jsp?mapa"
				+ this.opRes + "=true";
		cleanHistory = true;
		gotoURL(url, "Club Viajero");
	}

	/**
	 * Inflates a fresh destiny menu on every call and appends it to the end of the flipper, so its
	 * index is above 5 and Back can pop it.
	 */
	public void gotoDestiny(final View view) {
		this.displayChild = 3;
		buyTicket = false;
		myTravel = false;
		club = false;
		contact = false;
		email = false;
		facebook = false;
		twitter = false;
		destiny = true;
		destinyCategories = false;
		destinyCities = false;
		destinyMap = false;

		this.menuDestiny = View.inflate(this, R.layout.menu_destiny, null);
		// The view is added before its index is read; indexOfChild returns -1 for a view that is
		// not attached.
		flipper.addView(this.menuDestiny);
		this.temporalChild.add(flipper.indexOfChild(menuDestiny));
		this.removeChildren = true;
		this.menuDestiny.setOnKeyListener(this);
		flipper.setDisplayedChild(flipper.indexOfChild(this.menuDestiny));
	}

	public void gotoDestintyCategory(final View view) {
		// Only the business and beach buttons change typeSelection; a null view or any other id
		// keeps the current value.
		if (view != null && view.getId() == R.id.btnBussiness) {
			typeSelection = 0;
		} else if (view != null && view.getId() == R.id.btnBeach) {
			typeSelection = 1;
		}

		buyTicket = false;
		myTravel = false;
		club = false;
		contact = false;
		email = false;
		facebook = false;
		twitter = false;
		destiny = true;
		destinyCategories = true;
		destinyCities = false;
		destinyMap = false;

		this.menuDestinyCategory = View.inflate(this,
				R.layout.menu_destiny_link, null);
		flipper.addView(this.menuDestinyCategory);
		this.temporalChild.add(flipper.indexOfChild(menuDestinyCategory));
		this.removeChildren = true;
		this.menuDestinyCategory.setOnKeyListener(this);
		flipper.setDisplayedChild(flipper.indexOfChild(this.menuDestinyCategory));
	}

	/**
	 * Third destiny level. All three destiny flags are set, and the category comes from the tapped
	 * button.
	 */
	public void gotoDestintyCity(final View view) {
		buyTicket = false;
		myTravel = false;
		club = false;
		contact = false;
		email = false;
		facebook = false;
		twitter = false;
		destiny = true;
		destinyCategories = true;
		destinyCities = true;
		destinyMap = false;

		if (view != null && view.getId() == R.id.btnRestaurant) {
			// Categories are stored with + for spaces, for example "lugares+de+interes", ready to
			// join the city strings in getCities.
			categorySelection = "restaurantes";
		} else if (view != null && view.getId() == R.id.btnBar) {
			categorySelection = "bares";
		} else if (view != null && view.getId() == R.id.btnHotel) {
			categorySelection = "hoteles";
		} else if (view != null && view.getId() == R.id.btnInterestPlace) {
			categorySelection = "lugares+de+interes";
		}

		this.menuDestinyCities = View.inflate(this,
				R.layout.menu_destiny_city_link, null);
		flipper.addView(this.menuDestinyCities);
		this.temporalChild.add(flipper.indexOfChild(menuDestinyCities));
		this.removeChildren = true;
		this.menuDestinyCities.setOnKeyListener(this);
		// The list is looked up through the activity after addView, because the new menu is only
		// found by findViewById once it is in the view hierarchy.
		ListAdapter adaptador = new ListAdapter(this, getCities(), R.layout.list_item);
		ListView listView = (ListView) findViewById(R.id.lsCities);
		listView.setAdapter(adaptador);
		// Row taps do nothing here.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
			public void onItemClick(AdapterView<?> parent, View view, 
				int position, long id) {
				return;
			}   
		});
		flipper.setDisplayedChild(flipper.indexOfChild(this.menuDestinyCities));
	}

	/**
	 * Pushes a fresh contact menu above index 5 and sets the return page to 2.
	 */
	public void gotoContact(final View view) {
		buyTicket = false;
		myTravel = false;
		club = false;
		contact = true;
		email = false;
		facebook = false;
		twitter = false;
		destiny = false;
		destinyCategories = false;
		destinyCities = false;
		destinyMap = false;

		this.displayChild = 2;
		this.menuContact = View.inflate(this, R.layout.menu_contact, null);
		flipper.addView(menuContact);
		this.temporalChild.add(flipper.indexOfChild(menuContact));
		this.removeChildren = true;
		this.menuContact.setOnKeyListener(this);
		flipper.setDisplayedChild(flipper.indexOfChild(this.menuContact));

	}

	/**
	 * Opens its page in the browser with return page 4.
	 */
	public void gotoFlight(final View view) {
		buyTicket = false;
		myTravel = true;
		club = false;
		contact = false;
		email = false;
		facebook = false;
		twitter = false;
		destiny = false;
		destinyCategories = false;
		destinyCities = false;
		destinyMap = false;

		this.displayChild = 4;
		String url = "https://www.mobile-app.example/Mobile/Android/mivuelo.jsp?mapa"
				+ this.opRes + "=true";
		cleanHistory = true;
		gotoURL(url, "Mi Vuelo");
	}

	/**
	 * Each dial handler passes a fixed number to call.
	 */
	public void gotoSellDF(final View view) {
		call("55500101");
	}

	public void gotoSellInside(final View view) {
		call("018005550101");
	}

	public void gotoSellUSA(final View view) {
		call("+12025550101");
	}

	public void gotoServiceDF(final View view) {
		call("55500102");

	}

	public void gotoServiceInside(final View view) {
		call("018005550102");
	}

	public void gotoServiceUSA(final View view) {
		call("+12025550102");
	}

	/**
	 * Sets only the social flags, so contact stays set. It points displayChild at the last child,
	 * which is the contact menu while that menu is on top.
	 */
	public void gotoTwitter(final View view) {
		email = false;
		facebook = false;
		twitter = true;

		String url = "https://twitter.com/#!/sample_airline";
		removeChildren = true;
		displayChild = (flipper.getChildCount() - 1);
		this.links.clickEvent(url);
	}

	public void gotoEmail(final View view) {
		email = true;
		facebook = false;
		twitter = false;

		// Builds a plain-text mail with a fixed recipient, subject and body, and lets the user
		// choose the mail app.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "customer-service@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Solicito información");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				"A quien corresponda");
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "There are no email clients installed.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads in the embedded browser. displayChild points at the last child, so Back from the page
	 * returns to the contact menu that was on top.
	 */
	public void gotoFacebook(final View view) {
		email = false;
		facebook = true;
		twitter = false;
		String url = "http://www.facebook.com/sample.airline";
		removeChildren = false;
		displayChild = (flipper.getChildCount() - 1);
		cleanHistory = true;
		gotoURL(url, "Facebook");
	}

	/**
	 * Sets all four destiny flags so that Back unwinds map, cities, categories and destiny in that
	 * order.
	 */
	public void gotoCity(final View view) {
		destiny = true;
		destinyCategories = true;
		destinyCities = true;
		destinyMap = true;

		if (view != null) {
			// A tapped view carries its URL in its tag. With a null view, as on restore, the saved
			// urlCity is used.
			urlCity = view.getTag().toString();
		}

		displayChild = (flipper.getChildCount() - 1);
		cleanHistory = true;
		gotoURL(urlCity, "Destinos");
	}

	/**
	 * Drops history and the cache, including files on disk, since clearCache is passed true.
	 */
	private void cleanWebView() {
		mWebView.clearHistory();
		mWebView.clearCache(true);
	}

	/**
	 * Places the call directly through ACTION_CALL with a tel: URI. If no activity can handle it,
	 * the error is logged and nothing is shown to the user.
	 */
	private void call(String phoneNumber) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(callIntent);
		} catch (ActivityNotFoundException activityException) {
			Log.e("Movil App", "Call failed", activityException);
		}
	}

	/**
	 * Tap navigation: a release on the left half of the screen shows the previous section page and
	 * a release on the right half shows the next, wrapping between 0 and 4.
	 */
	private void initializeFlipper() {
		this.flipper = (ViewFlipper) this.findViewById(R.id.idFlipper);
		this.flipper.setOnTouchListener(new View.OnTouchListener() {
			float curX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// On a section page, leftover pushed menus are pruned first, so the pages 0 to 5
				// are all that remain.
				if (flipper.indexOfChild(flipper.getCurrentView()) <= 4
						&& removeChildren) {
					// Removal runs from the last child down to index 6, so the indices still to be
					// removed do not shift.
					for (int i = flipper.getChildCount() - 1; i > 5; i--) {
						if (flipper.getCurrentView() != mWebView) {
							flipper.removeViewAt(i);
						}
					}
					removeChildren = false;
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:

					// For example, with a width of 480, a release at x = 100 is under 240 and goes
					// back one page, and at x = 400 it goes forward one.
					curX = event.getX();
					if (curX < width / 2) {
						flipper.setInAnimation(inFromRightAnimation());
						flipper.setOutAnimation(outToLeftAnimation());

						// Wraps around: moving back from page 0 shows page 4, and moving forward
						// from page 4 shows page 0.
						if (flipper.indexOfChild(flipper.getCurrentView()) == 0) {
							flipper.setDisplayedChild(4);
						} else {
							flipper.showPrevious();
						}
						break;
					} else if (curX > width / 2) {
						flipper.setInAnimation(inFromLeftAnimation());
						flipper.setOutAnimation(outToRightAnimation());

						if (flipper.indexOfChild(flipper.getCurrentView()) == 4) {
							flipper.setDisplayedChild(0);
						} else {
							flipper.showNext();
						}
						break;
					}
					// a release exactly at the centre is handled like a press
				case MotionEvent.ACTION_DOWN:
					// Consuming the press is what makes the flipper receive the later release of
					// the same gesture.
					handled = true;
					break;

				case MotionEvent.ACTION_MOVE:
					break;

				default:
					handled = true;
					break;
				}
				return handled;
			}
		});
	}

	private Animation inFromRightAnimation() {

		// Slides in from one parent width to the right over 500 ms. The other three builders
		// differ only in the direction and whether the view enters or leaves.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		Animation outToRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outToRight.setDuration(500);
		outToRight.setInterpolator(new AccelerateInterpolator());
		return outToRight;
	}

	private Animation outToLeftAnimation() {
		Animation outToLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outToLeft.setDuration(500);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		return outToLeft;
	}

	/**
	 * Asks before leaving the browser. On OK it clears askBeforeExit and replays a Back key, which
	 * then takes the later branches of onKeyDown.
	 */
	public void goBack(View view) {
		if (view != null) {
			// Only a button call passes a view, which makes the replayed Back skip the web
			// history.
			goToMainMenu = true;
		}

		AlertDialog.Builder alertBack = new AlertDialog.Builder(this)
				.setTitle("Alerta").setMessage("¿Estás seguro de salir?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (askBeforeExit) {
							askBeforeExit = false;
						}
						isAlertShowing = false;
						ObdedorMobileActivity.this.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, new KeyEvent(
								KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
						goToMainMenu = false;
					}
				});
		alertBack.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isAlertShowing = false;
			}
		});
		// Back or Home pressed while the dialog is open is forwarded to onKeyDown, and the key is
		// consumed.
		alertBack.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						|| (keyCode == KeyEvent.KEYCODE_HOME)) {
					onKeyDown(keyCode, event);
				}
				return true;
			}
		});

		// isAlertShowing is static, so it is shared by every instance of this activity. It keeps a
		// second confirmation from stacking on top of one already shown. The buttons and onDestroy
		// reset it.
		if (!isAlertShowing) {
			// The flag is set even when the dialog is not shown, so it stays true until a button
			// or onDestroy clears it.
			alertBack.show();
		}
		isAlertShowing = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is handled here; other keys, such as volume, keep their default handling.
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// true means Back was consumed here; the branches that prompt or move the flipper set it
		// to false.
		boolean cancel = true;
		int indexCurrentView = flipper.indexOfChild(flipper.getCurrentView());

		// Back is handled in this order: first the page history in the web view while it shows,
		// then a confirmation when the browser is showing, then popping a pushed menu, then
		// returning from the browser or a menu to the saved page, and only then the prompt to leave
		// the app.
		// goToMainMenu skips the web history so that the button from goBack reaches the later
		// branches.
		if (mWebView.isShown() && mWebView.canGoBack() && !goToMainMenu) {
			mWebView.goBack();
		} else if (mWebView.isShown() && this.askBeforeExit) {
			goBack(null);
			cancel = false;
		} else {
			// Pops the pushed menu that is showing. For example, with a contact menu at 6, Back
			// removes it, refreshViews clears contact and sets displayChild to 2, and the flipper
			// returns to page 2.
			if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					&& removeChildren
					&& (flipper.indexOfChild(flipper.getCurrentView())) > 5) {
				flipper.removeViewAt(flipper.indexOfChild(flipper
						.getCurrentView()));
				refreshViews();
				// At index 6 the return page comes from refreshViews or the goto call. Above 6,
				// removing the last shown child leaves the flipper on the menu below it, and that
				// index becomes the new return point.
				if (indexCurrentView != 6) {
					displayChild = flipper.indexOfChild(flipper
							.getCurrentView());
				}

				// Once only the six base children remain, there is nothing left to pop.
				if (flipper.getChildCount() <= 5) {
					this.removeChildren = false;
				} else {
					flipper.setDisplayedChild(displayChild);
				}
				cancel = false;
			} else {
				// Leaving the browser, or a menu when popping is off, goes to the saved return
				// page. A return page above 5 is itself a pushed menu, so popping is turned back
				// on.
				if (indexCurrentView >= 5
						&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					refreshViews();
					flipper.setDisplayedChild(displayChild);
					if (this.displayChild > 5) {
						this.removeChildren = true;
					}
					cancel = false;
				} else {
					// Reached only from a section page or with nothing to unwind; OK finishes the
					// activity.
					this.showAlertMessageAndFinishActivity("Alerta",
							"Estás seguro de querer salir de la aplicación");
				}
			}
		}
		return cancel;
	}

	/**
	 * This method is to show alert message and finishes the activity.
	 */
	private void showAlertMessageAndFinishActivity(String title, String message) {
		// The dialog logic matches goBack, except that OK finishes the activity.
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle(title).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isAlertShowing = false;
						ObdedorMobileActivity.this.finish();
					}
				});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isAlertShowing = false;
			}
		});
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						|| (keyCode == KeyEvent.KEYCODE_HOME)) {
					onKeyDown(keyCode, event);
				}
				return true;
			}
		});
		if (!isAlertShowing) {
			alert.show();
		}
		isAlertShowing = true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Consumes every key event sent to the menu views that register this listener.
		return true;
	}

	/**
	 * Clears only the deepest active flag, in that order, so that one Back steps up one level. For
	 * example, leaving the contact or destiny section also resets the return page to 2 or 3, which
	 * a Facebook, Twitter or city choice has overwritten.
	 */
	public void refreshViews() {
		if (buyTicket) {
			buyTicket = false;
		} else if (club) {
			club = false;
		} else if (facebook) {
			facebook = false;
		} else if (contact) {
			contact = false;
			displayChild = 2;
		} else if (email) {
			email = false;
		} else if (myTravel) {
			myTravel = false;
		} else if (twitter) {
			twitter = false;
		} else if (destinyMap) {
			destinyMap = false;
		} else if (destinyCities) {
			destinyCities = false;
		} else if (destinyCategories) {
			destinyCategories = false;
		} else if (destiny) {
			destiny = false;
			displayChild = 3;
		}
	}

	/**
	 * Builds a new array on each call: 15 business cities when typeSelection is 0, and 9 beach
	 * cities otherwise. Each city string starts with categorySelection, so with "bares" the Cancun
	 * entry becomes "bares+cerca+de+cancun&f=l".
	 */
	private City[] getCities() {
		City[] cities;
		if (typeSelection == 0) {
			City[] businessCities = {
					new City("carmen", R.drawable.menu_destinos_negocios_carmen,
							categorySelection + "+cerca+de+ciudad+del+carmen+mexico&f=l"),
					new City("chetumal", R.drawable.menu_destinos_negocios_chetumal,
							categorySelection + "+cerca+de+chetumal+mexico&f=l"),
					new City("chihuahua", R.drawable.menu_destinos_negocios_chihuahua,
							categorySelection + "+cerca+de+chihuahua+mexico&f=l"),
					new City("juarez", R.drawable.menu_destinos_negocios_juarez,
							categorySelection + "+cerca+de+ciudad+juarez+mexico&f=l"),
					new City("obregon", R.drawable.menu_destinos_negocios_obregon,
							categorySelection + "+cerca+de+ciudad+obregon+mexico&f=l"),
					new City("culiacan", R.drawable.menu_destinos_negocios_culiacan,
							categorySelection + "+cerca+de+culiacan+mexico&f=l"),
					new City("guadalajara", R.drawable.menu_destinos_negocios_guadalajara,
							categorySelection + "+cerca+de+guadalajara+mexico&f=l"),
					new City("hermosillo", R.drawable.menu_destinos_negocios_hermosillo,
							categorySelection + "+cerca+de+hermosillo+mexico&f=l"),
					new City("mexico", R.drawable.menu_destinos_negocios_mexico,
							categorySelection + "+cerca+de+DF+mexico&f=l"),
					new City("mochis", R.drawable.menu_destinos_negocios_mochis,
							categorySelection + "+cerca+de+los+mochis+mexico&f=l"),
					new City("monterrey",
							R.drawable.menu_destinos_negocios_monterrey,
							categorySelection + "+cerca+de+monterrey+mexico&f=l"),
					new City("tijuana", R.drawable.menu_destinos_negocios_tijuana,
							categorySelection + "+cerca+de+tijuana+mexico&f=l"),
					new City("toluca", R.drawable.menu_destinos_negocios_toluca,
							categorySelection + "+cerca+de+toluca&f=l"),
					new City("tuxtla", R.drawable.menu_destinos_negocios_tuxtla,
							categorySelection + "+cerca+de+tuxtla+gutierrez+mexico&f=l"),
					new City("villahermosa",
							R.drawable.menu_destinos_negocios_villahermosa,
							categorySelection + "+cerca+de+villahermosa+mexico&f=l") };
			cities = businessCities;
		} else {
			City[] beachCities = {
					new City("acapulco", R.drawable.menu_destinos_playas_acapulco,
							categorySelection + "+cerca+de+acapulco&f=l"),
					new City("cabos", R.drawable.menu_destinos_playas_cabos,
							categorySelection + "+cerca+de+los+cabos+mexico&f=l"),
					new City("cancun", R.drawable.menu_destinos_playas_cancun,
							categorySelection + "+cerca+de+cancun&f=l"),
					new City("huatulco", R.drawable.menu_destinos_playas_huatulco,
							categorySelection + "+cerca+de+huatulco+mexico&f=l"),
					new City("ixtapa", R.drawable.menu_destinos_playas_ixtapa,
							categorySelection + "+cerca+de+ixtapa&f=l"),
					new City("merida", R.drawable.menu_destinos_playas_merida,
							categorySelection + "+cerca+de+merida&f=l"),
					new City("tampico", R.drawable.menu_destinos_playas_tampico,
							categorySelection + "+cerca+de+tampico&f=l"),
					new City("vallarta", R.drawable.menu_destinos_playas_vallarta,
							categorySelection + "+cerca+de+puerto+vallarta&f=l"),
					new City("veracruz", R.drawable.menu_destinos_playas_veracruz,
							categorySelection + "+cerca+de+veracruz&f=l") };
			cities = beachCities;
		}
		return cities;
	}
}
