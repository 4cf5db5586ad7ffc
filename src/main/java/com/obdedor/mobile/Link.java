package com.obdedor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ViewFlipper;

/**
 * Opens a link outside the app. The flipper stays with the activity, which keeps its current menu
 * as the point to return to.
 */
public class Link {

	private Activity activity;

	/**
	 * Only the activity is kept; nothing here reads the flipper.
	 */
	public Link(ViewFlipper flipper, Activity activity) {
		this.activity = activity;
	}

	public void clickEvent(String url) {
		// Nothing catches ActivityNotFoundException, so a URL no installed app can view throws to
		// the caller.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
