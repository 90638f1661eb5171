/*
 * Runs a search screen where a radio group picks ship, port or company mode. A list under the
 * input shows hints: stored search history for ships and companies, and the static ports array for
 * ports. In port mode every edit sends a query with isHintPort true, while an editor action or a
 * tapped hint sends one with isHintPort false. Tapping a port hint while vtPortInfo is set builds
 * a Port from the record at that row, closes the screen and asks PhoneMainActivity to locate it.
 * The bottom buttons also close the screen and hand off to PhoneMainActivity.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renvibex.android.model.consts.SEARCHOBJ_TYPE;
import com.renvibex.android.model.types.BlmDSPort;
import com.renvibex.android.model.types.PortObject;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneSearchActivity extends Activity {	
	public static PhoneSearchActivity instance;
	
	private SimpleAdapter history_adapter;
	private ListView search_hint;
	private AutoCompleteTextView input_area;
	/**
	 * Current mode, always one of "ship", "port" or "company"; it starts as "ship", and onCreate
	 * sets the ship hint and history to match.
	 */
	private String item = "ship";
	
	InputMethodManager imm;
	private RadioGroup search_item;	
	/**
	 * Rows for port mode; the initial single empty string gives one blank row.
	 */
	public static String[] ports = {""};
	/**
	 * Taps in port mode read this list by row position while the rows come from ports, so both
	 * must hold the same ports in the same order.
	 */
	protected static ArrayList<BlmDSPort> vtPortInfo;
	/**
	 * Set true before each per-keystroke port query and false before each tapped or submitted
	 * query, so it records which kind of request was sent last.
	 */
	public static boolean isHintPort = false;
		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_search_layout);
		
		instance = this;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		input_area = (AutoCompleteTextView)findViewById(R.id.autocomplete_query);
		search_hint = (ListView)findViewById(R.id.search_hint);
		search_item = (RadioGroup)findViewById(R.id.radioGroup1);
		
        input_area.setTextColor(Color.BLACK); 
        input_area.setBackgroundResource(R.drawable.search_frame); 
        input_area.setWidth(400);
        input_area.setSingleLine(true);
        
        input_area.setHint(getString(R.string.shiphint));
        input_area.setThreshold(1);
        
        registListeners(input_area);
        // Fills the hint list for the initial "ship" mode.
        refreshAdapter(item);

        
        // Each mode change sets item, reloads the hint list and swaps the placeholder text; any
        // other id changes nothing.
        search_item.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                switch(id) {
                    case R.id.ship_search:
                        item = "ship";
                        refreshAdapter(item);
                        input_area.setHint(getString(R.string.shiphint));
                        break;
                    case R.id.port_search:
                    	item = "port";
                    	refreshAdapter(item);
                        input_area.setHint(getString(R.string.porthint));
						break;
                    case R.id.company_search:
                        item = "company";
                        refreshAdapter(item);
                        input_area.setHint(getString(R.string.companyhint));                       
                        break;
                    default :
                        break;
                }
            }
        }); 
                
        search_hint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The query is the row's displayed text, read from its view rather than from the
                // adapter data.
                View text = v.findViewById(R.id.hint_item);
                String query = ((TextView) text).getText().toString();
                // A tap is a final choice, so the flag marks it apart from keystroke queries.
                isHintPort = false;
                if(item.equals("port") && vtPortInfo!=null){

                	vtPortInfo.get((int)id).getId();

                            // position is the clicked row, so it must match the order in
                            // vtPortInfo.
                            Port port = new Port(vtPortInfo.get(position).getIso3(), 
                            vtPortInfo.get(position).getName_en(), 
                            vtPortInfo.get(position).getId(), 
                            vtPortInfo.get(position).getX(), 
                            vtPortInfo.get(position).getY());
                   
                            // The chosen port is handed over through a static field before this
                            // screen closes.
                            PhoneQueryResultActivity.tempPort = port;
                            finish();
                        	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            // PhoneMainActivity receives a PortObject with the port's id, English
                            // name and ISO code, plus its coordinates as separate arguments.
                            PortObject t_port = new PortObject();
                            t_port.setId(port.getId());
                            t_port.setNa(port.getName_en());
                            t_port.setIso(port.getIso3());
							PhoneMainActivity.instance().locatePort(t_port, port.getLat(), port.getLon());
                	
                }else{
                	// Used in ship and company modes, and in port mode while vtPortInfo is still
                	// null; the tapped text is sent as an ordinary query.
                	PhoneMainActivity.instance().requestQueryResult(BlmService.searcher,query,item,PhoneSearchActivity.this);                                        
                }
                
                Log.w("query", query);
            }
        });
	}
    /**
     * q must be one of the three mode names; any other leaves history null, which initHintItems
     * cannot take because it reads items.length. Port hints come from ports, while ship and
     * company hints come from the searcher's stored history.
     */
    public void refreshAdapter(String q) {  

    	        ArrayList<String> results = new ArrayList<String>();                      
    	        String[] history = null; 
    	        if(q.equals("port")){
    	        	history = new String[ports.length];
    	        	for(int i = 0; i < ports.length; i ++){
    	        		history[i] = ports[i];
    	        	}
    	        }else if(q.equals("ship")){
    	        	// results is expected to be filled by the searcher here and is then copied
    	        	// into the array.
    	        	BlmService.searcher.loadAllHistory(SEARCHOBJ_TYPE.SEARCHOBJ_SHIP, results);
    	        	history = new String[results.size()];
    	        	for(int i = 0; i < results.size(); i ++){
    	        		history[i] = results.get(i);
    	        	}
    	        }else if(q.equals("company")){
    	        	BlmService.searcher.loadAllHistory(SEARCHOBJ_TYPE.SEARCHOBJ_COMPANY, results);
    	        	history = new String[results.size()];
    	        	for(int i = 0; i < results.size(); i ++){
    	        		history[i] = results.get(i);
    	        	}
    	        }

    		history_adapter = initHintItems(this, history);
    		search_hint.setAdapter(history_adapter);

    }
    
    /**
     * Wraps each string in a one-entry map under the key "item", which the adapter binds to
     * hint_item in each row. Row order follows array order, and the port tap handler relies on
     * that order.
     */
    private SimpleAdapter initHintItems(Context mContext, String[] items) {  
    	  
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();  
        for (int i = 0; i < items.length; i++) {  
            HashMap<String, Object> map = new HashMap<String, Object>();  
            map.put("item", items[i]);  
            listItem.add(map);  
        }  
        return new SimpleAdapter(mContext, listItem,  
        		R.layout.phone_list_layout5,   
                new String[] {"item"}, new int[] { R.id.hint_item});  
    } 
 
    
    /**
     * Hides the keyboard on focus loss, sends live queries while typing in port mode, and submits
     * the full text on an editor action.
     */
    private void registListeners(AutoCompleteTextView input_area){
		input_area.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, the soft keyboard is hidden only while the input method is
				// active.
				if(hasFocus == false){
			    	if (imm.isActive()) {  
			    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
			    	    } 
				}
			}
			
		});
		
		input_area.addTextChangedListener(new TextWatcher() {  
   
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,  
                        int after) {  
      
                }  
      
                @Override
                public void onTextChanged(CharSequence s, int start, int before,  
                        int count) {  
                         
                }  
      
                @Override
                public void afterTextChanged(Editable s) { 
                	// In port mode every edit, including deletions, sends the whole current text
                	// as a query; in other modes typing sends nothing.
                	if (item == "port"){
                        isHintPort = true;
                        PhoneMainActivity.instance().requestQueryResult(BlmService.searcher,s.toString(),item,PhoneSearchActivity.this); 
                	}
                }  
            }); 
		
		input_area.setOnEditorActionListener(new TextView.OnEditorActionListener() {
             @Override
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                     String query = input_area.getText().toString();
                     // Search, done and next are all treated as submit, and any other action is
                     // ignored.
                     if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE 
                                             || actionId == EditorInfo.IME_ACTION_NEXT) {
                             isHintPort = false;
                             PhoneMainActivity.instance().requestQueryResult(BlmService.searcher,query,item,PhoneSearchActivity.this); 
                     }
                     // Returning false leaves the event unconsumed, so the default editor handling
                     // still runs.
                     return false;
             }

     });
	}
    

    
	/**
	 * Every handled button first closes this screen with a slide animation and then asks
	 * PhoneMainActivity to act. The fleet button shows the login dialog when the user is on the
	 * default login for BlmService.Imei or not logged in at all, and otherwise opens
	 * PhoneFleetManageActivity. Any other button id does nothing.
	 */
	public void onButtonClick(View v) {	
		switch(v.getId()) {
		case R.id.btn_fleet:
			finish();
        	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			if (PhoneMainActivity.instance().user.IsDefaultLogin(BlmService.Imei)
					|| !PhoneMainActivity.instance().user.IsLogin()) {
				
				PhoneMainActivity.instance().showLoginDialog();
			} else {
				Intent intent = new Intent(this, PhoneFleetManageActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

            }
			break;
		case R.id.btn_map:			
			 
			finish();
        	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        	PhoneMainActivity.instance().showSelectMapDialog();

			break;
		case R.id.btn_setting:
            {
				finish();
	        	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                PhoneMainActivity.instance().showSettingsDialog();
           }
			
			break;				
		}
	}

}
