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
 * Adapter for the channel name list. It highlights row 0 and remembers that row's view so the
 * activity can unhighlight it later.
 */
public class PortvhfListAdapter extends BaseAdapter{
	private ArrayList<VHFDetail> m_vhfsList = null;
	private Context context;
	private View view;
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
			// Only a freshly inflated row 0 gets the selected background. A recycled row keeps
			// whatever background it already had.
			if(position==0){
				Drawable vhf_bg_select=context.getResources().getDrawable(R.drawable.vhfchannel_selected);
				convertView.setBackgroundDrawable(vhf_bg_select);
			}
			itemView.key = (TextView) convertView.findViewById(R.id.vhf_key);
			convertView.setTag(itemView);
		} else {
			itemView = (VhfItemView) convertView.getTag();
		}
		itemView.key.setText(this.m_vhfsList.get(position).channel);
		if(position==0){
			// Keeps the latest view used for row 0, which is the initially highlighted row.
			view=convertView;
		}
		return convertView;
	}
	public View getView(){
		return view;
	}
	private class VhfItemView {
		TextView key;
	}
}
