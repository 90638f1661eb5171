/*
 * Screen for managing ship fleets on the phone. It lists either the static or the dynamic fleets
 * held by FleetItem, adds fleets (only in static mode), renames and deletes fleets through
 * dialogs, opens a fleet's ships in PhoneQueryResultActivity, and marks fleet ships on the map
 * through BLMMapOperation. Every list rebuild goes through updateFleetsList, which binds a new
 * adapter and, when asked, calls locateships. locateships fills vec_mmsi first, and
 * refreshHistoryLocated then reads it to choose which ships to draw. The fleet list, the adapter
 * and the STATIC_FLEET mode are static, so they are shared beyond one instance of the screen.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvibex.android.model.impls.BlmConfigManager;
import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.utils.IntVector;
import com.sytaro.msa_shpg_android.FleetItem.FleetDetail;
import com.sytaro.msa_shpg_android.FleetItem.ShipDetail;
import com.sytaro.msa_shpg_android.overlays.BLMMapOperation;
import com.sytaro.msa_shpg_android.tools.Constants;

import java.util.ArrayList;

public class PhoneFleetManageActivity extends Activity
{
	/**
	 * Last created screen. onCreate finishes any earlier copy still held here before replacing it,
	 * so only one copy stays open.
	 */
	public static PhoneFleetManageActivity  instance;
	private BLMMapOperation blmMapController; // 地图控制类
	ListView fleetsListView = null;
	ListView shipsListView = null;
	ShipListAdapter m_shipsViewAdapter = null;
	private ImageButton add_btn;
	/***************fleet*******************/
	private static ArrayList<FleetDetail> mfleetslist = new ArrayList<FleetDetail>();
	/***************ship*******************/
	public static ArrayList<ShipDetail> mshipslist = new ArrayList<ShipDetail>();
	/**
	 * Static so other classes can reach it; a new adapter replaces it on every updateFleetsList
	 * call.
	 */
	public static  FleetListAdapter m_fleetsViewAdapter = null;
	/**
	 * True shows and edits the static fleets, false the dynamic ones. It is also passed to
	 * FleetItem on every add, rename and delete so the change goes to the matching set. Being
	 * static, it keeps its value between openings of this screen.
	 */
	public static boolean STATIC_FLEET = true;
	/**
	 * Row whose action bar was last toggled by a long press, kept so a long press on another row
	 * can hide it.
	 */
	private View menuView_fleet;
	private View menuView_ship;
	/**
	 * Index of the last item (size minus one). It stays -1 until a list is loaded, and is -1 again
	 * for an empty list.
	 */
	private int max_fleets = -1;
	private int max_ships = -1;
	/**
	 * Choose which ships locateships marks; when both are true, shipShow wins.
	 */
	private boolean fleetShow = true;
	private boolean shipShow = false;
	private static int fleet_pos = -1;
	/**
	 * MMSI numbers gathered by the last locateships call; refreshHistoryLocated checks each fleet
	 * ship against them.
	 */
	private IntVector vec_mmsi = new IntVector();
	private static BlmConfigManager configManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The controller wraps the main screen's map view, so PhoneMainActivity must already exist
		// when this screen is created.
		blmMapController = new BLMMapOperation(PhoneMainActivity.instance().getMapViewInstance(), this);
		blmMapController.showAisCoverage(false);
		setContentView(R.layout.phone_fleets_manage);
		if(instance!=null){
			instance.finish();
		}
		instance = this;
		fleetShow = true;		
		configManager = BlmConfigManager.instance(this);	
		initFleetWindow();		
		
		// Clears the ship layer and shows the locate layer, so only ships located from here stay
		// visible; onDestroy hides the locate layer again.
		blmMapController.getShipLayer().clear();
		blmMapController.getLocateShipLayer().setVisible(true);
	}

	protected void initFleetWindow()
	{
		// Static AIS data is requested here even when STATIC_FLEET is false; the dynamic request
		// only comes from the dynamic button.
		FleetItem.instance().requestStaticAis(false);
		fleetsListView = (ListView) this.findViewById(R.id.fleetsView);
		final View view = findViewById(R.id.fleet_type);
		add_btn = (ImageButton) findViewById(R.id.add_fleet);
		add_btn.setOnClickListener(addClick);
		final Button static_select = (Button) findViewById(R.id.static_fleet);
		final Button dynamic_select = (Button) findViewById(R.id.dynamic_fleet);		
		// Adding is only possible in static mode; in dynamic mode the type bar also gets the
		// button_bg2 background.
		add_btn.setClickable(STATIC_FLEET);
		if(!STATIC_FLEET){
			Drawable btn_bg = getResources()
			.getDrawable(R.drawable.button_bg2);
			view.setBackgroundDrawable(btn_bg);
		}
		configFleetsListView();
		// Switching to static restores the add button, then rebuilds the list from the static
		// fleets and relocates their ships.
		static_select.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View source)
			{			
					FleetItem.instance().requestStaticAis(false);
					STATIC_FLEET = true;
					add_btn.setClickable(STATIC_FLEET);
					add_btn.setVisibility(View.VISIBLE);
					updateFleetsList(true);
			}			
		});
		// Switching to dynamic hides and disables the add button, then rebuilds the list from the
		// dynamic fleets.
		dynamic_select.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{		
					Drawable btn_bg = getResources()
					.getDrawable(R.drawable.button_bg2);
					view.setBackgroundDrawable(btn_bg);
					FleetItem.instance().requestDynamicAis(false);		
					STATIC_FLEET = false;
					add_btn.setClickable(STATIC_FLEET);
					add_btn.setVisibility(View.INVISIBLE);
					updateFleetsList(true);				
			}
		});
	}
	
	/**
	 * Shows msg in a non-cancelable dialog whose single button only closes it; a null msg shows
	 * nothing.
	 */
	private void showDialog(String msg){
		if(msg!=null){
			Builder builder=new Builder(this);
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int id) 
		 {
		    return;
		 }
		
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		}
	}
	
	/**
	 * Points the shared list at FleetItem's static or dynamic list (the same object, not a copy)
	 * and binds a new adapter over it. With locate true, it also marks ships on the map. A null
	 * list gives an empty adapter and leaves max_fleets unchanged.
	 */
	public void updateFleetsList(boolean locate){
		if(STATIC_FLEET){
			setMfleetslist(FleetItem.instance().static_fleetslist);
		}else{
			setMfleetslist(FleetItem.instance().dynamic_fleetslist);
		}		
		if (getMfleetslist() != null)
		{
			max_fleets =  (getMfleetslist().size()-1);		
			m_fleetsViewAdapter = new FleetListAdapter(this, getMfleetslist());
		}
		else
		{
			m_fleetsViewAdapter = new FleetListAdapter(this, new ArrayList<FleetDetail>());
		}
		fleetsListView.setAdapter(m_fleetsViewAdapter);
		m_fleetsViewAdapter.notifyDataSetChanged();	
		if(locate){
			locateships();
		}
	}
	
	private void configFleetsListView()
	{		
	    // The list is built and bound before the click listeners are attached.
	    updateFleetsList(true);

		fleetsListView.setOnItemClickListener(new OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id)
			{
				shipShow = true;
				// Sets shipShow before opening the ship screen. Until this screen shows again,
				// locateships works from mshipslist instead of the fleets.
				initShipWindow(position);
			}
		});

		// A long press toggles the row's edit/delete bar. Its button listeners are set each time
		// the bar opens and are bound to that row's position.
		fleetsListView.setOnItemLongClickListener(new OnItemLongClickListener()
		{

			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id)
			{

				if (v.findViewById(R.id.action_bar_fleet).getVisibility() != View.VISIBLE)
				{
					v.findViewById(R.id.action_bar_fleet).setVisibility(
							View.VISIBLE);

					ImageButton edit_btn = (ImageButton) v
							.findViewById(R.id.edit_action_fleet);
					ImageButton del_btn = (ImageButton) v
							.findViewById(R.id.del_action_fleet);
					final int pos = position;
					edit_btn.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{							
							// Edit dialog prefilled with the fleet's current name.
							LinearLayout layout=(LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.input_edit,null);
							FleetDetail fleet = getMfleetslist().get(pos);
							final EditText input_text = (EditText) layout.findViewById(R.id.input_text);
							input_text.setText(fleet.name);
							new Builder(PhoneFleetManageActivity.this)
							.setTitle(getString(R.string.fleet_edit_title)).setView(layout)
							.setPositiveButton(getString(R.string.OK),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											EditText input_text = (EditText) layout.findViewById(R.id.input_text);
											FleetDetail fleet = getMfleetslist().get(pos);
											if(input_text.getText()!=null){
												String name_new = input_text.getText().toString();
											 // A rename only goes ahead when the trimmed input
											 // differs from the old name, but the untrimmed text
											 // is what gets stored. Example: old name "A" and
											 // input "A " trims to "A", so nothing happens; input
											 // " B" is checked and stored as " B".
											 if(name_new==null||!name_new.trim().equals(fleet.name))
												 {
												  // When checkNameUsed reports the name as used, an
												  // error dialog shows and the name stays as it was.
												  boolean used = FleetItem.instance().checkNameUsed(fleet.id, name_new,STATIC_FLEET);
												  if(used){
													showDialog(getString(R.string.fleet_rename_failed)+","+getString(R.string.fleet_conflict_tip));
												  }else{
													
												    // The local object is renamed first so the row
												    // redraws at once; then FleetItem is told of the
												    // change.
												    fleet.name = name_new;
													m_fleetsViewAdapter
															.notifyDataSetChanged();
												    FleetItem.instance().renameFleet(fleet.id, fleet.name,STATIC_FLEET);
												  }
												 }
										}
										}

									})
							.setNegativeButton(getString(R.string.Cancel),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{

										}

									}).show();
						}
					});

					del_btn.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							new Builder(PhoneFleetManageActivity.this)
							.setTitle(getString(R.string.fleet_del_title))
									.setMessage(getString(R.string.fleet_del_confirm))
									.setPositiveButton(getString(R.string.OK),
											new DialogInterface.OnClickListener()
											{
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													// pos was captured when the bar opened; the fleet is
													// looked up again at confirm time.
													FleetDetail fleet = getMfleetslist().get(pos);
													if (fleet != null) 
													{
														FleetItem.instance().deleteFleet(fleet.id,STATIC_FLEET);
													}
													// The adapter wraps the same list object FleetItem
													// holds, so a removal deleteFleet makes in that list
													// in place shows after this refresh.
													m_fleetsViewAdapter
															.notifyDataSetChanged();
												}

											})
									.setNegativeButton(getString(R.string.Cancel),
											new DialogInterface.OnClickListener()
											{
												public void onClick(
														DialogInterface dialog,
														int which)
												{

												}

											}).show();
						}
					});
				}
				else
				{
					v.findViewById(R.id.action_bar_fleet).setVisibility(
							View.GONE);
				}

				// Only one row keeps its bar open: the previous row's bar is hidden when another
				// row is long-pressed.
				if (menuView_fleet != null && menuView_fleet != v
						&& menuView_fleet.findViewById(R.id.action_bar_fleet)
								.getVisibility() == View.VISIBLE)
				{
					menuView_fleet.findViewById(R.id.action_bar_fleet)
							.setVisibility(View.GONE);
				}
				menuView_fleet = v;
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * Makes shipslist the shared ship list, replacing null with an empty list, and returns a new
	 * adapter over it. max_ships becomes its last index, or -1 when the list is empty.
	 */
	ShipListAdapter initShipsList(ArrayList<ShipDetail> shipslist)
	{
		mshipslist = shipslist;

		if (mshipslist == null)
		{
			mshipslist = new ArrayList<ShipDetail>();
		}
		max_ships = mshipslist.size()-1;
		m_shipsViewAdapter = new ShipListAdapter(this, mshipslist);
		return m_shipsViewAdapter;
	}

	protected void initShipWindow(int position)
	{
		// The fleet's ships are handed over through a static setter before the activity starts;
		// the isFleet extra tells that screen the results come from a fleet.
		PhoneQueryResultActivity.setResult(getMfleetslist().get(position).shipItems);
		Intent intent = new Intent(this, PhoneQueryResultActivity.class);
		intent.putExtra("isFleet", true);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Bottom bar buttons, each of which finishes this screen first. The fleet button reopens it
	 * only for a logged-in, non-default user; otherwise it shows the login dialog.
	 */
	public void onButtonClick(View view)
	{

		switch (view.getId())
		{
		case R.id.btn_fleet:
			finish();
			if (PhoneMainActivity.instance().user.IsDefaultLogin(BlmService.Imei)||!PhoneMainActivity.instance().user.IsLogin())
			{
				PhoneMainActivity.instance().showLoginDialog();
				return;
			}
			Intent intent = new Intent(this, PhoneFleetManageActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		case R.id.btn_map:
			finish();
			PhoneMainActivity.instance().showSelectMapDialog();
			break;
		case R.id.btn_setting:
			finish();
			PhoneMainActivity.instance().showSettingsDialog();
			break;
		case R.id.btn_search:
			finish();
			Intent intent1 = new Intent(this, PhoneSearchActivity.class);
			startActivity(intent1);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The suggested name and the new id are both made when the dialog opens; the id is sent as a
	 * string when the user confirms.
	 */
	View.OnClickListener addClick= new OnClickListener()
	{
		public void onClick(View v)
		{
			LinearLayout layout=(LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.input_edit,null);
			final EditText input_text = (EditText) layout.findViewById(R.id.input_text);
			String name = FleetItem.instance().createNameforNewFleet(getString(R.string.default_fleet_start));
			input_text.setText(name);
			final int id = FleetItem.instance().createIdforNewFleet();
			new Builder(PhoneFleetManageActivity.this)
			.setTitle(getString(R.string.fleet_add_title)).setView(layout)
			.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener()
					{
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													String name = input_text.getText().toString();
													// On failure an error dialog shows with the conflict
													// hint; the list only redraws on success.
													boolean success = FleetItem.instance().createNewFleet(id+"", name,STATIC_FLEET);
													if(success){													
													m_fleetsViewAdapter
														.notifyDataSetChanged();
													}else{
														showDialog(getString(R.string.fleet_add_failed)+","+getString(R.string.fleet_conflict_tip));
													}
												}

					})
			.setNegativeButton(getString(R.string.Cancel),
					new DialogInterface.OnClickListener()
					{
														public void onClick(
																DialogInterface dialog,
																int which)
														{
														}
					}).show();
		}
	}; 
	/**
	 * Removes earlier located ships and rebuilds vec_mmsi, either from the ship list or from every
	 * ship of the shown fleets. Only the first non-null ship with AIS data goes to locateShip,
	 * centered. Example: ships with mmsi 1 (no AIS), 2 and 3 (both with AIS) put 1, 2 and 3 into
	 * vec_mmsi and center on 2 alone.
	 */
	public void locateships(){
		if(shipShow){
		blmMapController.removeLocateShip();
		vec_mmsi.clear();
		if(mshipslist!=null&&!mshipslist.isEmpty())
		{
			boolean iscenter = true;
			for (int i = 0; i < mshipslist.size(); i++)
			{
				ShipDetail ship = mshipslist.get(i);
				if(ship==null){continue;}
				vec_mmsi.add(ship.mmsi);
				final BlmAis ais = ship.ais;
				// Once one ship is centered, the rest are only recorded here;
				// refreshHistoryLocated draws them.
				if(ais == null||!iscenter){continue;}
				blmMapController.locateShip(ais, iscenter);
				iscenter = false;				
			}
		}
	}else if(fleetShow){
		blmMapController.removeLocateShip();
		vec_mmsi.clear();
		if(getMfleetslist()!=null&&!getMfleetslist().isEmpty())
		{
			boolean iscenter = true;			
			for (int j = 0;j < getMfleetslist().size();j++)
			{
				FleetDetail fleet = getMfleetslist().get(j);
				if(fleet==null){continue;}
				ArrayList<ShipDetail> shipList = fleet.shipItems;
				for (int i = 0; i < shipList.size(); i++)
				{
					ShipDetail ship = shipList.get(i);
					if(ship==null){continue;}
					vec_mmsi.add(ship.mmsi);
					final BlmAis ais = ship.ais;
					if(ais == null||!iscenter){continue;}
					blmMapController.locateShip(ais, iscenter);
					iscenter = false;
				}
			}
		}
	}
	// With ais_showonlyfleet set to "0", only the ships in vec_mmsi are drawn. Any other value
	// also passes every fleet ship with AIS data to locateShip in mode 1 when the map is zoomed in
	// far enough.
	if(configManager.getConfig("ais_showonlyfleet").equalsIgnoreCase("0")){
		refreshHistoryLocated(FleetItem.instance().static_fleetslist,false,false);
		refreshHistoryLocated(FleetItem.instance().dynamic_fleetslist,false,false);
	}else{
	refreshHistoryLocated(FleetItem.instance().static_fleetslist,false,true);
	refreshHistoryLocated(FleetItem.instance().dynamic_fleetslist,false,true);
	}
	}
	/**
	 * Walks every ship with AIS data in the given fleets. A ship whose MMSI is in vec_mmsi is
	 * located in mode 0. When showUnlocate is set and the zoom is above Constants.m_nAisShowLevle,
	 * the ship is also located in mode 1. The parameter hides the static field of the same name.
	 */
	public void refreshHistoryLocated(ArrayList<FleetDetail> mfleetslist,boolean center,boolean showUnlocate){
		if(mfleetslist!=null&&!mfleetslist.isEmpty())
		{			
		for (int j = 0;j < mfleetslist.size();j++)
		{
			FleetDetail fleet = mfleetslist.get(j);
			if(fleet==null){continue;}
			ArrayList<ShipDetail> shipList = fleet.shipItems;
			for (int i = 0; i < shipList.size(); i++)
			{
				ShipDetail ship = shipList.get(i);
				if(ship==null){continue;}
				final BlmAis ais = ship.ais;
				if(ais == null){continue;}
					for(int k=0;k<vec_mmsi.size();k++){
						int mmsi = vec_mmsi.get(k);
						if(ship.mmsi==mmsi){
					    blmMapController.locateShip(ais, center,  0);				
						break;
						}
					}
					// Zoom is cut to an int before comparing, so a zoom of 10.9 counts as 10.
					if(showUnlocate&&(int)PhoneMainActivity.instance().getMapViewInstance().getZoom() > Constants.m_nAisShowLevle){
					blmMapController.locateShip(ais, false,  1);
					}				
			}
		}
		}
	}

	public static ArrayList<FleetDetail> getMfleetslist()
	{
		return mfleetslist;
	}
	public static void setMfleetslist(ArrayList<FleetDetail> mfleetslist)
	{
		PhoneFleetManageActivity.mfleetslist = mfleetslist;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the ship screen, the fleets are located again.
		shipShow = false;
	}
	@Override
	protected void onDestroy() {
		// Hides the locate layer onCreate made visible, so located ships leave the map with this
		// screen.
		blmMapController.getLocateShipLayer().setVisible(false);
		super.onDestroy();
	}
 }
