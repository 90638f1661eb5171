/*
 * Shows search results in a popup and sends the user's pick onward. Search results arrive through
 * one of three setters. Each setter stores the list and calls the matching init method. That
 * method fills the layout's result list with a SimpleAdapter row per item (a status image id, a
 * title and a subtitle), makes the clear button dismiss the popup, and installs a row-click
 * handler. A port click moves the map and requests port details. A company click requests company
 * details. A ship click requests realtime data or ship details, depending on the ship's state. The
 * popup takes focus and closes itself on any touch outside it.
 */
package com.sytaro.msa_shpg_android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renvibex.android.model.consts.AIS_STATUS;
import com.renvibex.android.model.impls.BlmAisManagerImplement;
import com.renvibex.android.model.types.BlmDSPort;
import com.renvibex.android.model.types.PortObject;
import com.renvibex.android.model.types.TCompanyInfo;
import com.renvibex.android.model.types.TShipInfo;
import com.renvibex.android.model.utils.IntVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PopQueryResult extends PopupWindow {
	/**
	 * Each of these three lists holds the last list passed to its setter; within this class they
	 * are read only by the getters.
	 */
	private ArrayList<TCompanyInfo> mTCompanyInfo;
	private ArrayList<TShipInfo> mTShipInfo;
	private ArrayList<BlmDSPort> mBlmDSPort;
	private Context mContext;
	/**
	 * Used to look up flag drawables by name for the port and company rows.
	 */
	private Resources res;
	/**
	 * Root of the inflated layout; all three init methods search it, so a later list replaces the
	 * adapter on the same ListView.
	 */
	private View view;


	/**
	 * Static, shared across instances; holds the port from the last port row clicked and is null
	 * until one is.
	 */
	protected static BlmDSPort tempPort;

	/**
	 * Set to true in initShipResultList just before the realtime request; nothing in this class
	 * sets it back to false.
	 */
	public static boolean isSearchReq = false;

	/**
	 * No context is passed to super; content, background, focus and width are all set in initView.
	 */
	public PopQueryResult(Context mContext) {
		super();
		this.mContext = mContext;
		view = initView(mContext);
	}

	/**
	 * Inflates the result layout as the popup content and sets its appearance and touch behaviour,
	 * then returns the root so the init methods can find child views in it.
	 */
	private View initView(Context mContext) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.result, null);

		setContentView(view);
		res = mContext.getResources();
		setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.popresult));
		setFocusable(true);
		setOutsideTouchable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		setWidth(300);
		// The interceptor sees touches before the content: ACTION_OUTSIDE dismisses and consumes
		// the event, and any other action returns false so the list and button still get it.
		setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return false;
			}
		});

		return view;
	}

	/**
	 * Builds one row per port, with the flag, English name and ISO3 code, in list order.
	 */
	public void initPortResultList(View view, Context mContext,final ArrayList<BlmDSPort> vtPortInfo) {
		ListView list=(ListView) view.findViewById(R.id.result_list);
		LinearLayout header=(LinearLayout) view.findViewById(R.id.header);
		header.setBackgroundColor(Color.BLUE);
		Button clear = (Button) view.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();				
			}			
		});
		
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 
		
		for(int i=0;i<vtPortInfo.size();i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			BlmDSPort portinfo=vtPortInfo.get(i);
			// The status value is the id of the drawable named after the lowercased code, for
			// example "ABC" to "abc"; Locale.ROOT keeps this independent of the device language,
			// and getIdentifier returns 0 when no such drawable exists.
			map.put("status",res.getIdentifier(portinfo.getIso3().toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()));
			map.put("ItemTitle", portinfo.getName_en());
			map.put("ItemText", portinfo.getIso3());
			listItem.add(map);
		}
		
		// The keys map by index onto the view ids, so "status" fills R.id.status with the Integer
		// resource id as an image and the two strings fill the text views.
		SimpleAdapter listItemAdapter = new SimpleAdapter(mContext,listItem,R.layout.result_list,
                new String[] {"status","ItemTitle", "ItemText"},
                new int[] {R.id.status,R.id.ItemTitle,R.id.ItemText}
            );
		
		list.setAdapter(listItemAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {				
			    // The title text is read only to log it.
			    TextView title=(TextView) ((RelativeLayout)view).findViewById(R.id.ItemTitle);
				String name=title.getText().toString();
				Log.w("click",name);
				// The row id from SimpleAdapter equals the position, so rowId indexes vtPortInfo
				// directly.
				String id = vtPortInfo.get((int) rowId).getId();
				// Stored in the static field before a PortObject is built from the same port's id,
				// English name and ISO3 code.
				tempPort = vtPortInfo.get((int) rowId);
				
				PortObject t_port = new PortObject();
				t_port.setId(tempPort.getId());
				t_port.setNa(tempPort.getName_en());
				t_port.setIso(tempPort.getIso3());
				
				// Unlike the company and ship handlers, this one does not dismiss the popup, so
				// the list stays open after a port is chosen.
				MainActivity.instance().locatePort(t_port,tempPort.getX(),tempPort.getY());
				MainActivity.instance().requestPortInfo(id);			
						
			}
		});
	}

	/**
	 * Same row building as for ports, using the company's name and ISO code, and the flag drawable
	 * named after the lowercased ISO code.
	 */
	public void initCompResultList(View view, Context mContext,final ArrayList<TCompanyInfo> vtCompanyInfo) {
		ListView list=(ListView) view.findViewById(R.id.result_list);
		LinearLayout header=(LinearLayout) view.findViewById(R.id.header);
		header.setBackgroundColor(Color.BLUE);
		Button clear = (Button) view.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();				
			}			
		});
		
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 

		for(int i=0;i<vtCompanyInfo.size();i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			TCompanyInfo companyinfo=vtCompanyInfo.get(i);
			map.put("status",res.getIdentifier(companyinfo.getIso().toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()));
			map.put("ItemTitle", companyinfo.getName());
			map.put("ItemText", companyinfo.getIso());
			listItem.add(map);
		}
		
		SimpleAdapter listItemAdapter = new SimpleAdapter(mContext,listItem,R.layout.result_list,
                new String[] {"status","ItemTitle", "ItemText"},
                new int[] {R.id.status,R.id.ItemTitle,R.id.ItemText}
            );
		
		list.setAdapter(listItemAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
			    TextView title=(TextView) ((RelativeLayout)view).findViewById(R.id.ItemTitle);
				String name=title.getText().toString();
				Log.w("click",name);
				// The clicked company's id is passed on to MainActivity, and then the popup
				// closes.
				String id = vtCompanyInfo.get((int) rowId).getId();
				MainActivity.instance().requestCompanyInfo(id);							
				dismiss();				
			}
		});
	}

	/**
	 * Before building rows, collects every MMSI as an int and asks the AIS manager for realtime
	 * data on all of them in one call.
	 */
	public void initShipResultList(View view, Context mContext,final ArrayList<TShipInfo> vtShipInfo) {

		IntVector mmsiV=new IntVector();
		int i;
		for(i=0;i<vtShipInfo.size();i++)
		{
			// Integer.parseInt throws NumberFormatException on an MMSI that is not a decimal int,
			// and that happens before any row is built.
			mmsiV.add(Integer.parseInt(vtShipInfo.get(i).getMmsi()));
		}
		
		isSearchReq = true;
		
		BlmAisManagerImplement.instance().ReqShipsRealtime(mmsiV);
		
		
		ListView list=(ListView) view.findViewById(R.id.result_list);
		LinearLayout header=(LinearLayout) view.findViewById(R.id.header);
		header.setBackgroundColor(Color.BLUE);
		Button clear = (Button) view.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();				
			}			
		});
		
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 

		for( i=0;i<vtShipInfo.size();i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			TShipInfo tshipinfo=vtShipInfo.get(i);
			
			// Disappear uses ais_disappear, realtime uses ais_real, and not-appeared and unknown
			// both use ais_nerver; for any other state value no "status" entry is put in the row.
			int status=tshipinfo.getState();
			if (status == AIS_STATUS.AS_DISAPPEAR.getValue()) {
				map.put("status",R.drawable.ais_disappear);
			}else if(status==AIS_STATUS.AS_NOTAPPEAR.getValue())
				map.put("status",R.drawable.ais_nerver);
			    else if(status==AIS_STATUS.AS_REALTIME.getValue())
				   map.put("status",R.drawable.ais_real);
			       else if(status==AIS_STATUS.AS_UNKNOWN.getValue())
				      map.put("status",R.drawable.ais_nerver);
			
			map.put("ItemTitle", tshipinfo.getName());
			// For example, IMO 1234567 and MMSI 123456789 give "IMO:1234567  MMSI:123456789".
			map.put("ItemText", "IMO:" + tshipinfo.getImo() +"  "+ "MMSI:" + tshipinfo.getMmsi());
			listItem.add(map);
		}
		
		SimpleAdapter listItemAdapter = new SimpleAdapter(mContext,listItem,R.layout.result_list,
                new String[] {"status","ItemTitle", "ItemText"},
                new int[] {R.id.status,R.id.ItemTitle,R.id.ItemText}
            );
		
		list.setAdapter(listItemAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
			    TextView title=(TextView) ((RelativeLayout)view).findViewById(R.id.ItemTitle);
				String name=title.getText().toString();
				String  mmsi=vtShipInfo.get((int) rowId).getMmsi();
				Log.w("click mmsi",mmsi);
				
				// position and rowId are the same here, since SimpleAdapter ids equal
				// positions.
				TShipInfo tshipinfo=vtShipInfo.get(position);
            	int status=tshipinfo.getState();
				
            	// Ships whose state is disappear or realtime get a single-ship realtime request,
            	// with the MMSI also handed to BlmService; every other state asks MainActivity for
            	// ship details by MMSI string.
            	if(status == AIS_STATUS.AS_DISAPPEAR.getValue()||status==AIS_STATUS.AS_REALTIME.getValue())
				{
				   //已经请求过,直接获取缓存
            		BlmService.instance().setShipMMSI(tshipinfo.getMmsi());
				    BlmAisManagerImplement.instance().ReqShipRealtime(Integer.parseInt(tshipinfo.getMmsi()));
				}
				else
				{
					MainActivity.instance().requestShipInfo(mmsi);
				}							
				dismiss();													
			}			
		});
	}
	
	/**
	 * Opens ShipInfoActivity with the given name in the extras under the key "name".
	 */
	private void showShipInfoDialog(Context mContext,String name)
	{
		Intent intent = new Intent(mContext, ShipInfoActivity.class);	
		Bundle data = new Bundle();
		data.putString("name", name); 
		intent.putExtras(data);
		mContext.startActivity(intent);
	}

	public ArrayList<TCompanyInfo> getmTCompanyInfo() {
		return mTCompanyInfo;
	}

	/**
	 * Each setter stores the list and rebuilds the rows at once; a null list throws
	 * NullPointerException at the size() call in the loop.
	 */
	public void setmTCompanyInfo(ArrayList<TCompanyInfo> mTCompanyInfo) {
		this.mTCompanyInfo = mTCompanyInfo;
		initCompResultList(view,mContext,mTCompanyInfo);
	}

	public ArrayList<TShipInfo> getmTShipInfo() {
		return mTShipInfo;
	}

	public void setmTShipInfo(ArrayList<TShipInfo> mTShipInfo) {
		this.mTShipInfo = mTShipInfo;
		initShipResultList(view,mContext,mTShipInfo);
	}

	public ArrayList<BlmDSPort> getmBlmDSPort() {
		return mBlmDSPort;
	}

	public void setmBlmDSPort(ArrayList<BlmDSPort> mBlmDSPort) {
		this.mBlmDSPort = mBlmDSPort;
		initPortResultList(view,mContext,mBlmDSPort);
	}

}
