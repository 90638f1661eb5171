/*
 * Shows a small popup in which the user picks the search category (ship, port or company) and
 * applies that choice to the search bar. Each of the three text entries carries an icon above its
 * label. A touch listener swaps that icon for a pressed variant while the finger is down, and the
 * shared click handler then does the real work. The click handler records the category in two
 * static strings, sets the input field's hint and the menu item's icon and title to match, and
 * closes the popup. Because the category lives in static fields, every PopMenu instance reports
 * the most recent choice.
 */
package com.sytaro.msa_shpg_android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

@SuppressLint("ViewConstructor") public class PopMenu extends PopupWindow implements View.OnClickListener {

	private Context context;

	private TextView ship;

	private TextView port;

	private TextView company;

	/**
	 * Static, so one value is shared by all instances; it starts as "ship" and is overwritten
	 * through setSitem on every click.
	 */
	private static String sitem = "ship";

	/**
	 * Also static, and assigned in every branch of onClick right after setSitem, so after any
	 * click it holds the same value as sitem.
	 */
	private static String currentItem = "ship";

	private AutoCompleteTextView mInput_area;

	private MenuItem mSearch_icon;


	/**
	 * Returns the static choice, so a newly built PopMenu still reports the category picked in an
	 * earlier one, or "ship" if none was ever picked.
	 */
	public String getCurrentItem() {
		return currentItem;
	}

	public PopMenu(Context mContext, AutoCompleteTextView input_area,
			MenuItem search_icon) {
		super(mContext);

		mInput_area = input_area;
		mSearch_icon = search_icon;
		context = mContext;

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.search_item, null);

		Drawable background = mContext.getResources().getDrawable(
				R.drawable.search_drop_bar);
		setBackgroundDrawable(background);

		ship = ((TextView) view.findViewById(R.id.ship));
		ship.setPadding(12, 30, 12, 10);
		port = ((TextView) view.findViewById(R.id.port));
		port.setPadding(12, 30, 12, 10);
		company = ((TextView) view.findViewById(R.id.company));
		company.setPadding(12, 30, 12, 10);

		// Every icon gets 30x30 bounds because setCompoundDrawables draws a drawable with its
		// current bounds and does not size it from its intrinsic size.
		final Drawable dport_sel = context.getResources().getDrawable(
				R.drawable.por_selt);
		dport_sel.setBounds(0, 0, 30, 30);
		final Drawable dport = context.getResources().getDrawable(
				R.drawable.port);
		dport.setBounds(0, 0, 30, 30);
		final Drawable dship = context.getResources().getDrawable(
				R.drawable.ship);
		dship.setBounds(0, 0, 30, 30);
		final Drawable dship_sel = context.getResources().getDrawable(
				R.drawable.ship_sel);
		dship_sel.setBounds(0, 0, 30, 30);
		final Drawable dcompany = context.getResources().getDrawable(
				R.drawable.company);
		dcompany.setBounds(0, 0, 30, 30);
		final Drawable dcompany_sel = context.getResources().getDrawable(
				R.drawable.company_sel);
		dcompany_sel.setBounds(0, 0, 30, 30);
		dport.setBounds(0, 0, 30, 30);
		dship.setBounds(0, 0, 30, 30);
		dcompany.setBounds(0, 0, 30, 30);
		// The icon goes in the top slot, so each label sits under its icon; each entry starts with
		// the unselected variant.
		company.setCompoundDrawables(null, dcompany, null, null);
		port.setCompoundDrawables(null, dport, null, null);
		ship.setCompoundDrawables(null, dship, null, null);
		// One listener serves all three entries; onClick tells them apart by view id.
		company.setOnClickListener(this);
		port.setOnClickListener(this);
		ship.setOnClickListener(this);

		// Only ACTION_DOWN and ACTION_UP are handled, so MOVE or CANCEL leave whichever icon is
		// showing; returning false leaves the event unconsumed so the click listener still fires.
		company.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					company.setCompoundDrawables(null, dcompany_sel, null, null);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					company.setCompoundDrawables(null, dcompany, null, null);

				return false;
			}

		});

		port.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					port.setCompoundDrawables(null, dport_sel, null, null);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					port.setCompoundDrawables(null, dport, null, null);

				return false;
			}

		});

		ship.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					ship.setCompoundDrawables(null, dship_sel, null, null);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					ship.setCompoundDrawables(null, dship, null, null);

				return false;
			}

		});

		setContentView(view);

		// Wrap-content sizing lets the popup take the size of the inflated row of three entries.
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
	}

	public void setSitem(String sitem) {
		// Writes the static field, so the change is seen through every instance.
		PopMenu.sitem = sitem;
	}

	public String getSitem() {
		return sitem;
	}

	/**
	 * Picks the hint string, title, icon resource and category name for the tapped entry, then
	 * applies them all to the input field and the search menu item.
	 */
	@Override
	public void onClick(View v) {



		String hint = null;
		String title = null;
		int icon = 0;
		switch (v.getId()) {
		case R.id.ship:
			hint = context.getString(R.string.shiphint);
			title = "船舶";
			icon = R.drawable.ship;
			setSitem("ship");
			currentItem = "ship";
			break;
		case R.id.port:
			hint = context.getString(R.string.porthint);
			title = "港口";
			icon = R.drawable.port;
			setSitem("port");
			currentItem = "port";
			break;
		case R.id.company:
			hint = context.getString(R.string.companyhint);
			title = "公司";
			icon = R.drawable.company;
			setSitem("company");
			currentItem = "company";
			break;
		// Any other view id falls back to the ship settings, so hint, title and icon are never
		// left null or zero.
		default:
			hint = context.getString(R.string.shiphint);
			title = "船舶";
			icon = R.drawable.ship;
			setSitem("ship");
			currentItem = "ship";
			break;
		}
		mInput_area.setText(""); // clear the input area
		mInput_area.setHint(hint);
		// The same unselected drawable shown in the popup entry becomes the menu item's icon.
		mSearch_icon.setIcon(icon);
		mSearch_icon.setTitle(title);

		// Dropping focus and then requesting it again leaves the input field focused once the
		// popup goes away.
		mInput_area.clearFocus();
		mInput_area.requestFocus();
		dismiss();
	}

}
