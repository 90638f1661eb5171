/*
 * Adapter that shows each fleet's name and its online/total ship count, reusing row views through
 * a holder kept in the view tag. The list is held by reference, not copied, so changes to it
 * appear once the adapter is refreshed.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FleetListAdapter extends BaseAdapter {

	private ArrayList<FleetItem.FleetDetail> m_fleetsList = null;
	private Context context;

	public FleetListAdapter(Context c, ArrayList<FleetItem.FleetDetail> list) {
		m_fleetsList = list;
		context = c;
	}

	@Override
	public int getCount() {
		return m_fleetsList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_fleetsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FleetItemView itemView;
		// New rows are inflated once and their two TextViews cached in the tag. Recycled rows take
		// the holder back from the tag instead of looking the views up again.
		if (convertView == null) {
			itemView = new FleetItemView();
			convertView = LayoutInflater.from(context).inflate(R.layout.fleet_item, null);
			itemView.name = (TextView) convertView.findViewById(R.id.fleet_name);
			itemView.count = (TextView) convertView.findViewById(R.id.fleet_other);
			convertView.setTag(itemView);
		} else {
			itemView = (FleetItemView) convertView.getTag();
		}
		// 编辑栏只在长按时显示,重用的行要重新隐藏
		convertView.findViewById(R.id.action_bar_fleet).setVisibility(View.GONE);

		FleetItem.FleetDetail fleet = m_fleetsList.get(position);
		itemView.name.setText(fleet.name);
		// 在线船舶数/船舶总数
		int total = fleet.shipItems == null ? 0 : fleet.shipItems.size();
		itemView.count.setText(fleet.ship_online_count + "/" + total);
		return convertView;
	}

	private class FleetItemView {
		TextView name;
		TextView count;
	}
}
