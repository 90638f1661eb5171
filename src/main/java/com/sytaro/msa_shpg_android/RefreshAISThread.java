/*
 * Runs in the background to bring the AIS ships drawn on the map in line with realtime data for
 * the current map scope. It fetches ships inside the scope's bounding box and keys them by id,
 * then walks the drawn ships. A drawn ship is kept if it is at least as recent as its fetched
 * copy, and removed if it is older or no longer appears. Fetched ships left unmatched, including
 * newer copies of removed ones, are then added to the map.
 */
package com.sytaro.msa_shpg_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvibex.android.model.impls.BlmAisManagerImplement;
import com.renvibex.android.model.types.BlmAis;
import com.sytaro.msa_shpg_android.overlays.BLMMapScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RefreshAISThread extends AsyncTask<String, Integer, Long> {
	private ProgressDialog pd;
	
	private Context context;

	public RefreshAISThread(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected Long doInBackground(String... params) {
		BlmAisManagerImplement aisManager = BlmAisManagerImplement.instance();
		BLMMapScope currScope = MainActivity.instance().getBlmMapController().getMapScope();
		
		ArrayList<BlmAis> vecBlmAis = aisManager.GetAreaRealtime(
				currScope.getXmin(), 
				currScope.getYmin(), 
				currScope.getXmax(), 
				currScope.getYmax());
		
		Log.i("[ais refresh requested ships:]",String.valueOf(vecBlmAis.size()));
		
		// An empty fetch returns here, so every drawn ship stays on the map.
		if(vecBlmAis.size() == 0) return null;
		
		
		//to simplify the operating set, translate the vector to hashmap
		HashMap<String, BlmAis> mapBlmAis = new HashMap<String, BlmAis>();
		int i=0;
		for(i=0;i<vecBlmAis.size();i++) mapBlmAis.put(vecBlmAis.get(i).getId(), vecBlmAis.get(i));
		
		//ships to add to and remove from the map
		ArrayList<BlmAis> addShips = new ArrayList<BlmAis>();
		List<String> delShips = new ArrayList<String>();
		
		//get current AIS Ships on the map
		List<BlmAis> drawnShips = MainActivity.instance().getBlmMapController().getAllDrawnShips();

		//keep drawn ships that are up to date, remove the outdated or vanished ones
		for(BlmAis drawnais:drawnShips){
			String strmmsi = drawnais.getId();
			if(mapBlmAis.containsKey(strmmsi)){
				BlmAis oneais = mapBlmAis.get(strmmsi);
				// Example: a drawn time of 120 against a fetched 100 keeps the drawn ship and
				// drops the fetched one from the candidates. A drawn 100 against a fetched 120
				// removes the drawn ship, and the newer fetched one is added below.
				if(drawnais.getTime() >= oneais.getTime())
					mapBlmAis.remove(strmmsi);
				else
					delShips.add(strmmsi);
			}else
				delShips.add(strmmsi);
		}
		
		Iterator<Map.Entry<String, BlmAis>> iter = mapBlmAis.entrySet().iterator(); 
		while(iter.hasNext()){
			Map.Entry<String, BlmAis> entry = iter.next();
			BlmAis oneais = entry.getValue();
			addShips.add(oneais);
		}

		// Removals run before additions because a replaced ship's id is both removed and re-added.
		for(i=0;i<delShips.size();i++){
			MainActivity.instance().getBlmMapController().removeShipByMMSI(delShips.get(i));
		}
		Log.i("[ais refresh delete ships:]",String.valueOf(delShips.size()));
		
		if(addShips.size() > 0)
			MainActivity.instance().getBlmMapController().addShips(addShips);
		
		Log.i("[ais refresh add ships:]",String.valueOf(addShips.size()));
		
		// The task always returns null, and the callbacks below only call the superclass.
		return null;
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	
}
