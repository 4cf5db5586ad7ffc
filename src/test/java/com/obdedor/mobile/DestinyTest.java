/*
 * Walks the destination flow from home page 3: travel type, then category, then a city from the
 * list, and checks the map that the browser loads. openCity asserts the flipper page at each step,
 * the list size, the city button's text and background drawable, then the browser title and URL.
 * The three cases cover both travel types and three categories, so the query reflects both
 * category and city.
 */
package com.obdedor.mobile;

import static com.obdedor.mobile.LaunchTest.current;
import static com.obdedor.mobile.LaunchTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Type, category and city lead to the map of that category near that city. */
@RunWith(RobolectricTestRunner.class)
public class DestinyTest {

	/** Opens type and category, checks the list's size and one city's name and art, taps it. */
	private static void openCity(int type, int category, int size, int position, String name,
			int art, String query) {
		ObdedorMobileActivity activity = Robolectric.setupActivity(ObdedorMobileActivity.class);
		LaunchTest.tapPageButton(activity, 3);
		assertEquals(R.id.idMenuDestiny, current(activity));
		tap(activity.findViewById(type));
		assertEquals(R.id.idDestinyLink, current(activity));
		tap(activity.findViewById(category));

		// The list's parent must be the page the flipper shows, so the category tap really opened
		// the city list.
		ListView cities = activity.findViewById(R.id.lsCities);
		assertEquals(cities.getParent(), ((ViewFlipper) activity.findViewById(R.id.idFlipper)).getCurrentView());
		assertEquals(size, cities.getCount());
		// Each row is a ViewGroup with the city Button as its first child.
		Button city = (Button) ((ViewGroup) cities.getChildAt(position)).getChildAt(0);
		assertEquals(name, city.getText().toString());
		// getCreatedFromResId gives the drawable resource the background came from, which ties the
		// artwork to the city.
		assertEquals(art, shadowOf(city.getBackground()).getCreatedFromResId());

		tap(city);
		assertEquals(R.id.idBrowserContent, current(activity));
		assertEquals("Destinos", ((TextView) activity.findViewById(R.id.browserTitle)).getText());
		// The query follows a fixed map prefix. For example, Beach, then Bar, then position 2
		// gives "bares+cerca+de+cancun&f=l".
		assertEquals("http://maps.google.com/maps/m?dc=gorganic&hl=es&ftr=0&t=m&q=" + query,
				shadowOf(activity.<WebView>findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void cityOpensTheMapOfItsCategory() {
		openCity(R.id.btnBeach, R.id.btnBar, 9, 2, "cancun", R.drawable.menu_destinos_playas_cancun,
				"bares+cerca+de+cancun&f=l");
		// The business type lists 15 cities, against 9 for beaches.
		openCity(R.id.btnBussiness, R.id.btnRestaurant, 15, 0, "carmen",
				R.drawable.menu_destinos_negocios_carmen,
				"restaurantes+cerca+de+ciudad+del+carmen+mexico&f=l");
		openCity(R.id.btnBussiness, R.id.btnInterestPlace, 15, 3, "juarez",
				R.drawable.menu_destinos_negocios_juarez,
				"lugares+de+interes+cerca+de+ciudad+juarez+mexico&f=l");
	}
}
