package com.sytaro.msa_shpg_android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytaro.msa_shpg_android.PortvhfItem.VHFDetail;

import java.util.ArrayList;

/**
 * Adapter for the channel name list. It highlights the selected row, row 0 until the activity
 * selects another, and remembers row 0's view so the activity can unhighlight it later.
 */
public class PortvhfListAdapter extends BaseAdapter{
	private ArrayList<VHFDetail> m_vhfsList = null;
	private Context context;
	private View view;
	private int selected = 0;
	public PortvhfListAdapter(Context c,
			ArrayList<VHFDetail> list) {
		m_vhfsList = list;
		context = c;
	}

	@Override
	public int getCount() {
		return m_vhfsList.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns no item object. Callers read the backing list by position instead.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VhfItemView itemView;
		if (convertView == null) {
			itemView = new VhfItemView();
			convertView = LayoutInflater.from(context).inflate(R.layout.vhf_item, null);
			itemView.key = (TextView) convertView.findViewById(R.id.vhf_key);
			convertView.setTag(itemView);
		} else {
			itemView = (VhfItemView) convertView.getTag();
		}
		itemView.key.setText(this.m_vhfsList.get(position).channel);
		// Every row, fresh or recycled, gets the background of its own position.
		Drawable vhf_bg=context.getResources().getDrawable(position==selected ? R.drawable.vhfchannel_selected : R.drawable.vhfchannel_normal);
		convertView.setBackgroundDrawable(vhf_bg);
		if(position==0){
			// Keeps the latest view used for row 0, which is the initially highlighted row.
			view=convertView;
		}
		return convertView;
	}
	public View getView(){
		return view;
	}
	public void setSelected(int position){
		selected=position;
		notifyDataSetChanged();
	}
	private class VhfItemView {
		TextView key;
	}
}
