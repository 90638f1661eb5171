/*
 * Adapts a list of FleetItem.ShipDetail to rows showing a status icon and the ship name. Rows are
 * recycled through a holder kept in each view's tag. The adapter keeps the caller's list
 * reference, so its count and rows follow that list.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ShipListAdapter extends BaseAdapter {

	private ArrayList<FleetItem.ShipDetail> m_shipsList = null;
	private Context context;
	public ShipListAdapter(Context c, ArrayList<FleetItem.ShipDetail> list) {
		m_shipsList = list;
		context = c;
	}
	@Override
	public int getCount() {
		return m_shipsList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShipItemView itemView = null;
		if (convertView == null) {
			itemView = new ShipItemView();
			convertView = LayoutInflater.from(context).inflate(R.layout.ship_item, null);
			itemView.status = (ImageView)convertView.findViewById(R.id.ship_status);
			itemView.shipname = (TextView)convertView.findViewById(R.id.ship_name);
			convertView.setTag(itemView);
		}
		else {
			itemView = (ShipItemView)convertView.getTag();
		}
		// A status of 1 gives the online icon and 2 the offline icon; any other value, such as 0,
		// gives the "never" icon.
		int image = 0;
		if (m_shipsList.get(position).status == 1) {
			image = R.drawable.ship_online;
		}
		else if (m_shipsList.get(position).status == 2){
			image = R.drawable.ship_offline;
		}
		else {
			image = R.drawable.ship_never;
		}
		itemView.status.setImageResource(image);
		itemView.shipname.setText(m_shipsList.get(position).name);
		return convertView;
	}

	/**
	 * Caches the two child views found on first inflate, so recycled rows skip findViewById.
	 */
	private class ShipItemView {
		ImageView status;
		TextView shipname;	
	}
}
