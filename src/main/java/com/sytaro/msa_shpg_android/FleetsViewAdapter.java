/*
 * Adapter that lists fleet names and marks the fleet whose id equals the current ship's fleet id.
 * That id is read from the phone or tablet ship info screen according to LauncherActivity.isPhone.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytaro.msa_shpg_android.FleetItem.FleetDetail;

import java.util.ArrayList;

public class FleetsViewAdapter extends BaseAdapter {

	private ArrayList<FleetDetail> m_fleetsList = null;
	private Context context;
	// 当前船舶所在船队的位置(显示选中标记), -1表示不在任何船队
	public int select_pos = -1;

	public FleetsViewAdapter(Context c, ArrayList<FleetDetail> list) {
		m_fleetsList = list;
		context = c;

		// The match is computed once here. A later change to that fleet id or to the list only
		// shows if select_pos is updated.
		String fleet_id = LauncherActivity.isPhone ? PhoneShipInfoActivity.fleet_id : ShipInfoActivity.fleet_id;
		if (fleet_id != null) {
			for (int i = 0; i < list.size(); i++) {
				if (fleet_id.equals(list.get(i).id)) {
					select_pos = i;
					break;
				}
			}
		}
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
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.onefleet, null);
		TextView name = (TextView) convertView.findViewById(R.id.onefleet_name);
		name.setText(m_fleetsList.get(position).name);
		// Set on every bind because a recycled row may still carry the mark from another position.
		convertView.findViewById(R.id.fleet_selected)
				.setVisibility(position == select_pos ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
