/*
 * Supplies one button per city to a list view, inflating a fresh item row for each position and
 * styling its button from that city's fields.
 */
package com.cyvanex.movil.controls;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.obdedor.mobile.R;

public class ListAdapter extends ArrayAdapter<Object>{

	Activity context;
	City[] cities = null;
	
	public ListAdapter(Activity context, City[] cities, int layoutId) {
		super(context, layoutId, cities);
		
		this.context = context;
		this.cities = cities;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		LayoutInflater inflater = context.getLayoutInflater();
		
		View item = inflater.inflate(R.layout.list_item, null);
		
		Button btn = (Button) item.findViewById(R.id.btnCity);
		// The city id doubles as the drawable resource for the background and, below, as the
		// button's view id.
		btn.setBackgroundResource(cities[position].id);
		// The placeholder art carries no name, so the button shows it.
		btn.setText(cities[position].getName());
		btn.setId(cities[position].id);
		// The tag stores the city's full map query address.
		btn.setTag(cities[position].url);
		
		return item;
	}
	


}
