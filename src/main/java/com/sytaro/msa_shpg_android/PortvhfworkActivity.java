/*
 * Shows a list of port VHF entries loaded through PortvhfItem and displays the frequencies and
 * remark of one entry in two text views. onCreate loads the list, binds it to the adapter and
 * shows the first entry. Tapping a row shows that entry, gives the row the selected background and
 * resets the row highlighted before it. refreshView reloads the data on the UI thread and rebuilds
 * the adapter, and a static instance lets other code reach the live activity to call it.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PortvhfworkActivity extends Activity implements AdapterView.OnItemClickListener {
	private static PortvhfworkActivity instance = null;

	private static int _position = -1;
	/**
	 * Row view that currently has the selected background; null until the first tap and again
	 * after refreshView, so the next tap asks the adapter for the view to reset.
	 */
	private View Item_selected;
	
	ListView vhfsListView = null;
	ArrayList<PortvhfItem.VHFDetail> mvhfslist;
	PortvhfListAdapter m_vhfsViewAdapter = null;
	/**
	 * Index of the last entry, or -1 when the list is empty; for example three entries give 2. It
	 * is used only to check that an entry 0 exists to show.
	 */
	private int max_position = -1;
	
	private TextView vhfDetail1;
	private TextView vhfDetail2;
	
	public static PortvhfworkActivity instance(){
		return instance;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.port_vhf_info);
		
		Drawable vhf_bg = getResources().getDrawable(R.drawable.vhf_work_drop);
		findViewById(R.id.mainFrame).setBackgroundDrawable(vhf_bg);
		
		vhfsListView = (ListView)findViewById(R.id.vhfList);
		vhfDetail1 = (TextView)findViewById(R.id.vhfdetail1);
		vhfDetail2 = (TextView)findViewById(R.id.vhfdetail2);

		mvhfslist = PortvhfItem.instance().retrieveWorkVHFsInfo(this);
		max_position = mvhfslist.size()-1;
		
		m_vhfsViewAdapter = new PortvhfListAdapter(this,mvhfslist);
		vhfsListView.setAdapter(m_vhfsViewAdapter);
		vhfsListView.setOnItemClickListener(new  AdapterView.OnItemClickListener( ){   
            @Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id){
            	
            		PortvhfItem.VHFDetail vhfdetail = mvhfslist.get(position);
            		vhfDetail1.setText(vhfdetail.frequencies);
            		vhfDetail2.setText(vhfdetail.remark);
            		
		        	Drawable vhf_bg_select = getResources().getDrawable(R.drawable.vhfchannel_selected);
		        	Drawable vhf_bg_normal = getResources().getDrawable(R.drawable.vhfchannel_normal);
		        	view.setBackgroundDrawable(vhf_bg_select);
		        	if(Item_selected == null ){
		        		Item_selected = m_vhfsViewAdapter.getView();
		        	} 
		        	// Skips the reset when the same row is tapped again, because resetting it
		        	// would undo the selected background set just above.
		        	if(Item_selected != null ){
	            		if(Item_selected != view)
	            			Item_selected.setBackgroundDrawable(vhf_bg_normal);
		        	}
            		Item_selected = view;
            		m_vhfsViewAdapter.setSelected(position);

            	
            }   		
        });
		
		// Shows entry 0 by default so the detail views are not blank before any tap.
		if(max_position > -1){
			PortvhfItem.VHFDetail vhfdetail = mvhfslist.get(0);
    		vhfDetail1.setText(vhfdetail.frequencies);
    		vhfDetail2.setText(vhfdetail.remark);
		}
		
		// Assigned last, so callers of instance() only get an activity whose views and adapter are
		// set up.
		instance = this;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      
    }   	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if no newer instance has already replaced it.
		if(instance == this)
			instance = null;
	}
	
	public void refreshView(){
		runOnUiThread(new Runnable() {
			@Override
			public void run(){
				mvhfslist = PortvhfItem.instance().retrieveWorkVHFsInfo(PortvhfworkActivity.this);
				max_position = mvhfslist.size()-1;
				m_vhfsViewAdapter = new PortvhfListAdapter(PortvhfworkActivity.this,mvhfslist);
				vhfsListView.setAdapter(m_vhfsViewAdapter);
				m_vhfsViewAdapter.notifyDataSetChanged();
				// The remembered row belongs to the replaced adapter, so the selection is dropped
				// and the next tap starts fresh.
				Item_selected = null;
				
				if(max_position > -1){
					PortvhfItem.VHFDetail vhfdetail = mvhfslist.get(0);
		    		vhfDetail1.setText(vhfdetail.frequencies);
		    		vhfDetail2.setText(vhfdetail.remark);
				}
			}
		});
	}

}
