/*
 * Shows a small centred bubble dialog for either a ship or a port, with a title, a description, a
 * flag image and a "more" button. The four-argument constructor picks the window offset from
 * LauncherActivity.isPhone and isShip, then wires the button. Callers fill in the text and the
 * MMSI or id through the setters afterwards, and the button reads those values only at click time.
 * On click it forwards the MMSI or id to PhoneMainActivity or MainActivity, choosing by the same
 * phone flag, and then dismisses itself.
 */
package com.sytaro.msa_shpg_android;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class ShipDlg extends Dialog{
	
	private String mmsi = "";
	private String id = "";
	private TextView title;
	private TextView desc;
	private ImageView country;
	private Button more;
	private Resources res;
	private Context mcontext;
	
	/**
	 * This constructor leaves the views, res and mcontext unset, so the setters work only on
	 * dialogs built with the four-argument constructor.
	 */
	public ShipDlg(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * isShip is final because the click listener captures it; it picks both the vertical offset
	 * and which request the button sends.
	 */
	public ShipDlg(Context context, double x, double y, final boolean isShip) {
		super(context, R.style.shipdialog);
		mcontext = context;
		res= mcontext.getResources();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ais_bubble1);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		// These are offsets from the centre set by the gravity above; for example, a ship bubble
		// on a phone gets y = -105, while a port bubble on a phone gets y = -135.
		lp.x = -5;
        if (LauncherActivity.isPhone) {
            if (isShip) {
                lp.y = -105;
            }
            else {
                lp.y = -135;
            }
        }
		else {
            if (isShip) {
                lp.y = -40;
            }
            else {
                lp.y = -70;
            }
        }
		Log.e("pos", "x:"+lp.x+"y:"+lp.y);
		dialogWindow.setAttributes(lp);
		title = (TextView) findViewById(R.id.bubble_title);
		desc = (TextView) findViewById(R.id.bubble_description);
		country = (ImageView) findViewById(R.id.bubble_image);
		more = (Button) findViewById(R.id.bubble_moreinfo);
		
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isShip) {
					// Nothing is requested until setMmsi supplies a non-empty MMSI; the dialog
					// also stays open.
					if (mmsi.equals(""))
                        return ;
                    if (LauncherActivity.isPhone) {
                        PhoneMainActivity.instance().requestShipInfo(mmsi);
                    } else {
                        MainActivity.instance().requestShipInfo(mmsi);
                    }
				}
				else {
					// As with the MMSI, a port click with an empty id sends nothing and leaves the
					// dialog open.
					if (id.equals(""))
                        return ;
                    if (LauncherActivity.isPhone) {
                        // On phones the port-info dialog is shown with null before the request is
                        // sent; tablets only send the request.
                        PhoneMainActivity.instance().showPortInfoDialog(null);
                        PhoneMainActivity.instance().requestPortInfo(id);
                    } else {
                        MainActivity.instance().requestPortInfo(id);
                    }
				}

			
				// Reached only after a request was sent, so the early returns above keep the
				// dialog showing.
				dismiss();
			}
		});
	}

	public void setMmsi(String mmsi) {
		this.mmsi = mmsi;
	}
	public void setShipTitle(String text) {
		title.setText(text);
	}
	public void setDes(String des) {
		desc.setText(des);
	}
	public void setCoun(String coun) {
        
		// Finds the drawable named after the country code, lower-cased with Locale.ROOT so the
		// lookup ignores the device locale; for example, "CN" looks up the drawable "cn" in this
		// package.
		int ResID = res.getIdentifier(coun.toLowerCase(Locale.ROOT), "drawable", mcontext.getPackageName());
		country.setImageResource(ResID);
	}
	public void hideImage() {
		// INVISIBLE hides the flag but keeps its space in the layout, so the text does not shift.
		country.setVisibility(View.INVISIBLE);
	}
	public void setId(String strid) {
		this.id = strid;
	}
}
