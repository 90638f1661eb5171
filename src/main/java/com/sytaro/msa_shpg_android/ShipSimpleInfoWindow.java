/*
 * Stores a ship's name, IMO and MMSI together with a view inflated from the shipsimpleinfowindow
 * layout, which getView returns. The stored strings are not written into that view here.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

public class ShipSimpleInfoWindow extends PopupWindow {
	private Context context;
	private String name;
	private String imo;
	private String mmsi;
	private View view;
	public ShipSimpleInfoWindow(Context context) {
		this.context = context;
	}
	
	public ShipSimpleInfoWindow(Context context, String name, String imo, String mmsi) {
		this.context = context;
		this.name = name;
		this.imo = imo;
		this.mmsi = mmsi;
		
       LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
       view = inflater.inflate(R.layout.shipsimpleinfowindow, null);				
	}


	public View getView() {
		
		// Returns null when the window was built with the one-argument constructor, which inflates
		// nothing.
		return view;
	}
}
