/*
 * Shows a port's listening VHF channels as a list of names, with the selected channel's
 * frequencies and remark in two text views. onCreate and refreshView both load rows from the
 * shared PortvhfItem, attach a new adapter and show row 0's details. The click listener moves the
 * highlight and the details to the tapped row. The static instance lets PortvhfItem reach the live
 * activity.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.sytaro.msa_shpg_android.PortvhfItem.VHFDetail;

import java.util.ArrayList;

public class PortvhfListenActivity extends Activity implements OnItemClickListener{
	ArrayList<VHFDetail> mvhfslist;
	ListView vhfsListView = null;
	PortvhfListAdapter m_vhfsViewAdapter=null;
	private static PortvhfListenActivity instance;
	private TextView vhfDetail1;
	private TextView vhfDetail2;
	private static int _position=-1;
	/**
	 * Row view currently highlighted; null until the first click, when the adapter's remembered
	 * row-0 view stands in for it.
	 */
	private View Item_selected;
	/**
	 * Stays -1 when the list is empty, which skips filling the detail views.
	 */
	private int max_position=-1;
	public static PortvhfListenActivity instance(){
		return instance;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.port_vhf_info);		
		Drawable vhf_bg=this.getResources().getDrawable(R.drawable.vhf_listen_drop);
		this.findViewById(R.id.mainFrame).setBackgroundDrawable(vhf_bg);
		vhfsListView=(ListView) findViewById(R.id.vhfList);
		vhfDetail1=(TextView) findViewById(R.id.vhfdetail1);
		vhfDetail2=(TextView) findViewById(R.id.vhfdetail2);
		mvhfslist=PortvhfItem.instance().retrieveListenVHFsInfo(this);
		max_position=mvhfslist.size()-1;
		m_vhfsViewAdapter=new PortvhfListAdapter(this, mvhfslist);
		vhfsListView.setAdapter(m_vhfsViewAdapter);
		vhfsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				VHFDetail vhfdetail=mvhfslist.get(position);
				vhfDetail1.setText(vhfdetail.frequencies);
				vhfDetail2.setText(vhfdetail.remark);
				Drawable vhf_bg_select=PortvhfListenActivity.this.getResources().getDrawable(R.drawable.vhfchannel_selected);
				Drawable vhf_bg_normal=PortvhfListenActivity.this.getResources().getDrawable(R.drawable.vhfchannel_normal);
				v.setBackgroundDrawable(vhf_bg_select);
				// The adapter highlights row 0 without any click, so on the first click its view
				// is fetched to be unhighlighted; if v is that same view, row 0 itself was tapped
				// and nothing is unhighlighted.
				if(null==Item_selected)
					Item_selected=m_vhfsViewAdapter.getView();
				if(null!=Item_selected&&Item_selected!=v){
					Item_selected.setBackgroundDrawable(vhf_bg_normal);
				}
				Item_selected=v;               				
				// Tells the adapter the new position, so rows it redraws later keep the right
				// background.
				m_vhfsViewAdapter.setSelected(position);
				
			}			
		});
		if(max_position>-1){
			VHFDetail vhfdetail=mvhfslist.get(0);
			vhfDetail1.setText(vhfdetail.frequencies);
			vhfDetail2.setText(vhfdetail.remark);
		}
		instance=this;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the reference only if no newer activity has already replaced it.
		if(instance==this)
			instance=null;
	}
	/**
	 * Called from PortvhfItem.refreshView on any thread, so the work is posted to the UI thread. A
	 * fresh adapter means the row-0 highlight is applied again, and the old rows are forgotten.
	 */
	public void refreshView(){
		PortvhfListenActivity.this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				mvhfslist=PortvhfItem.instance().retrieveListenVHFsInfo(PortvhfListenActivity.this);
				max_position=mvhfslist.size()-1;
				m_vhfsViewAdapter=new PortvhfListAdapter(PortvhfListenActivity.this, mvhfslist);
				vhfsListView.setAdapter(m_vhfsViewAdapter);
				m_vhfsViewAdapter.notifyDataSetChanged();
				Item_selected=null;
				if(max_position>-1){
					VHFDetail vhfdetail=mvhfslist.get(0);
					vhfDetail1.setText(vhfdetail.frequencies);
					vhfDetail2.setText(vhfdetail.remark);
				}
			}
			
		});
		
	}
}
