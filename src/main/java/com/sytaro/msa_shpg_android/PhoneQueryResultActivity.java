/*
 * Shows one list of search or fleet results (ships, ports or companies) and acts on the row the
 * user selects. The data comes in two ways: fleet and port data are stored in static fields before
 * the activity starts and are read in onCreate according to the isFleet and isPort extras, while
 * ship and company data are passed through instance setters after creation, each of which builds
 * its list at once. Every init method fills nameList plus one typed list and installs a
 * SearchInfoAdapter over them. Row clicks record the selection in tempId, tempView and the
 * kind-specific fields, and the bottom buttons then sort, locate or open details for that
 * selection through PhoneMainActivity, finishing this screen afterwards.
 */
package com.sytaro.msa_shpg_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.android.model.consts.AIS_STATUS;
import com.renvibex.android.model.impls.BlmAisManagerImplement;
import com.renvibex.android.model.types.BlmDSPort;
import com.renvibex.android.model.types.PortObject;
import com.renvibex.android.model.types.TCompanyInfo;
import com.renvibex.android.model.types.TShipInfo;
import com.renvibex.android.model.utils.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PhoneQueryResultActivity extends Activity implements View.OnClickListener
{

    /**
     * Replaced by whichever init method runs last; sorting goes through it, so the sort button
     * does nothing until an init method has run.
     */
    private SearchInfoAdapter listItemAdapter;
    /**
     * Assigned at the end of onCreate, so it refers to the most recently created result screen.
     */
    public static PhoneQueryResultActivity instance;
    /**
     * Static so it can be filled through setMvtPortInfo before the activity exists; onCreate reads
     * it only when the isPort extra is true.
     */
    private static ArrayList<BlmDSPort> mvtPortInfo;
    private ArrayList<TShipInfo> mvtShipInfo;
    /**
     * Position of the selected row, or -1 for no selection; getView uses it to re-highlight that
     * row when the list redraws.
     */
    protected int tempId = -1;
    /**
     * Row view currently painted green, kept so the next click or a sort can reset it to
     * transparent.
     */
    private View tempView;
    private ArrayList<TCompanyInfo> mvtComInfo;
    private Button back_btn;
    private Button sort_btn;
    private Button locate_btn;
    private Button detail_btn;
    /**
     * Static so it outlives this instance; the port branch of the locate button needs both this
     * and tempPortId.
     */
    public static Port tempPort;
    protected String tempPortId;
    protected String tempCompanyid;
    protected String tempmmsi;
    protected Button delete;
    /**
     * Holds the same list as the static result field once fleet mode is initialised.
     */
    public static ArrayList<FleetItem.ShipDetail> mshipslist;

    /**
     * Set to "ship", "port" or "company" by the init methods, and used by sort and by the locate
     * and detail buttons to pick their branch.
     */
    private String kind;
    private Resources res;

    /**
     * Supplies getCount and getItem for every kind; each init method appends names in the same
     * order as it fills its typed list, so a row position indexes both.
     */
    private List<String> nameList = new ArrayList<String>();
    private List<Port> portList = new ArrayList<Port>();
    private List<Ship> shipList = new ArrayList<Ship>();
    private List<Company> companyList = new ArrayList<Company>();

    /**
     * Static; the init methods need it set, so onCreate must have run before setMvtShipInfo or
     * setMvtComInfo is called.
     */
    public static ListView list;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_search_result);
        res = getResources();
        back_btn = (Button) findViewById(R.id.Button1);
        sort_btn = (Button) findViewById(R.id.Button2);
        detail_btn = (Button) findViewById(R.id.Button4);
        locate_btn = (Button) findViewById(R.id.Button3);
        back_btn.setOnClickListener(this);
        sort_btn.setOnClickListener(this);
        locate_btn.setOnClickListener(this);
        detail_btn.setOnClickListener(this);
        list = (ListView) findViewById(R.id.listView1);
         // Turning off the scrolling cache keeps the green selection colour from being hidden
         // behind a cached drawing while the list scrolls.
         list.setScrollingCacheEnabled(false);

        // Both extras default to false, so a plain start builds no list here and waits for a
        // setter to supply ship or company data.
        boolean isFleet = getIntent().getBooleanExtra("isFleet", false);
        boolean isPort = getIntent().getBooleanExtra("isPort", false);

        if (isFleet)
        {
            // result must be filled through setResult before this activity starts with isFleet, or
            // the loop in initResultList has no list to read.
            initResultList(this, result);
        }

        if (isPort)
        {
            initPortResultList(this, mvtPortInfo);
        }
        instance = this;
        // Closing the search screen here means that leaving this screen returns past it instead of
        // back to the query form.
        if (PhoneSearchActivity.instance != null)
        {
            PhoneSearchActivity.instance.finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
        }
    }

    /**
     * Static so setResult can supply fleet data before the activity is created.
     */
    private static ArrayList<FleetItem.ShipDetail> result;

    /**
     * Fleet mode. Rows use the phone_result_list2 layout, which has a per-row delete button.
     * mshipslist keeps the full ShipDetail entries. Rows are read from shipList, which sorting and
     * deletes keep in row order, and a row's ids are found in them by its mmsi.
     */
    private void initResultList(PhoneQueryResultActivity context,
            ArrayList<FleetItem.ShipDetail> result)
    {
        kind = "ship";
        mshipslist = result;
        for (int i = 0; i < result.size(); i++)
        {
            // The three-argument Ship constructor leaves the AIS status and IMO null, so getView
            // shows only "MMSI:" text and picks the icon from the integer status.
            Ship ship = new Ship(result.get(i).status, result.get(i).name,
                    result.get(i).mmsi);
            nameList.add(result.get(i).name);
            shipList.add(ship);
        }
        listItemAdapter = new SearchInfoAdapter(context,
                R.layout.phone_result_list2, R.id.ItemTitle);
        list.setAdapter(listItemAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id)
            {
                // Captured per click, so the delete handler below looks up the server entry by
                // this MMSI even after the list has been reordered.
                String mmsi = shipList.get(position).getSzMmsi();
                Log.w("click mmsi", mmsi);
                if (PhoneFleetManageActivity.instance != null)
                {
                    PhoneFleetManageActivity.instance.finish();

                }
                // Hiding the previous row's button first means no more than one delete button is
                // visible at a time.
                if (delete != null)
                {
                    delete.setVisibility(View.INVISIBLE);
                }

                // Every row has this button because getView always inflates phone_result_list2,
                // whatever the kind.
                delete = (Button) view.findViewById(R.id.delete);
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(new View.OnClickListener()
                {

                    public void onClick(View v)
                    {

                        // The row is removed from both shipList and nameList so the adapter count
                        // and the ship data stay the same length. The server-side delete is then
                        // issued with the fleet and ship ids of the entry in result with the row's
                        // MMSI, since sorting and earlier deletes move the rows.
                        Log.e("remove", "size:" + mshipslist.size() + " pos" + position);
                        shipList.remove(position);
                        nameList.remove(position);

                        listItemAdapter.notifyDataSetChanged();
                        for (FleetItem.ShipDetail ship : result)
                        {
                            if (mmsi.equals(ship.mmsi + ""))
                            {
                                FleetItem.instance().deleteShip(ship.fleet_id, ship.id, true);
                                break;
                            }
                        }

                    }
                });

                // Clears the old highlight before painting the new row, so only one row is shown
                // as selected.
                if (tempView != null)
                {
                    tempView.setBackgroundColor(Color.TRANSPARENT);
                }
                tempView = view;
                tempmmsi = shipList.get(position).getSzMmsi();
                tempId = position;
                tempView.setBackgroundColor(Color.GREEN);

            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            // Returning true marks the long press as consumed, so a long press selects nothing and
            // shows no delete button.
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                return true;
            }
        });
    }

    public void initPortResultList(PhoneQueryResultActivity context,
            ArrayList<BlmDSPort> vtPortInfo)
    {
        kind = "port";
        for (int i = 0; i < vtPortInfo.size(); i++)
        {
            // Built from the ISO3 code, English name, id and the x and y values; getView later
            // uses the ISO3 code to look up a flag drawable.
            Port port = new Port(vtPortInfo.get(i).getIso3(), vtPortInfo
                    .get(i).getName_en(), vtPortInfo.get(i).getId(), vtPortInfo
                    .get(i).getX(), vtPortInfo.get(i).getY());
            nameList.add(vtPortInfo.get(i).getName_en());
            portList.add(port);
        }
        listItemAdapter = new SearchInfoAdapter(context, R.layout.phone_result_list,
                R.id.ItemTitle);
        list.setAdapter(listItemAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                TextView title = (TextView) view
                        .findViewById(R.id.ItemTitle);
                String name = title.getText().toString();
                Log.w("click", name);
                // tempPort and tempPortId are both set on click because the locate button needs
                // both and the detail button needs only the id.
                tempPort = portList.get(position);
                portList.get(position).getId();
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                if (tempView != null)
                {
                    tempView.setBackgroundColor(Color.TRANSPARENT);
                }
                tempView = view;
                tempPortId = portList.get(position).getId();
                tempPort = portList.get(position);
                tempId = position;
                tempView.setBackgroundColor(Color.GREEN);

            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                return true;
            }
        });
    }

    public void initShipResultList(PhoneQueryResultActivity context,
            ArrayList<TShipInfo> vtShipInfo)
    {
        kind = "ship";
        // Collects every result's MMSI so all ships can be asked for in one realtime request
        // instead of one call per row.
        IntVector mmsiV = new IntVector();
        for (int i = 0; i < vtShipInfo.size(); i++)
        {
            AIS_STATUS s;
            // Maps the numeric state to an AIS status: 0 gives AS_UNKNOWN, 1 AS_REALTIME, 2
            // AS_DISAPPEAR, and any other value, such as 7, AS_NOTAPPEAR.
            if (vtShipInfo.get(i).getState() == 0)
            {
                s = AIS_STATUS.AS_UNKNOWN;
            }
            else if (vtShipInfo.get(i).getState() == 1)
            {
                s = AIS_STATUS.AS_REALTIME;
            }
            else if (vtShipInfo.get(i).getState() == 2)
            {
                s = AIS_STATUS.AS_DISAPPEAR;
            }
            else
            {
                s = AIS_STATUS.AS_NOTAPPEAR;
            }
            Ship ship = new Ship(s, vtShipInfo.get(i)
                    .getName(), vtShipInfo.get(i)
                    .getImo(), vtShipInfo.get(i).getMmsi());
            nameList.add(vtShipInfo.get(i).getName());
            shipList.add(ship);
            // Each MMSI string must be a decimal number within int range, since Integer.parseInt
            // throws NumberFormatException otherwise.
            mmsiV.add(Integer.parseInt(vtShipInfo.get(i).getMmsi()));
        }
        // The static flag is raised before the batch request goes out, so it is already true by
        // the time the request is made.
        isSearchReq = true;
        BlmAisManagerImplement.instance().ReqShipsRealtime(mmsiV);
        listItemAdapter = new SearchInfoAdapter(context,
                R.layout.phone_result_list, R.id.ItemTitle);
        list.setAdapter(listItemAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                TextView title = (TextView) view
                        .findViewById(R.id.ItemTitle);
                title.getText().toString();
                // Only the MMSI is kept for the buttons; the locate and detail actions for ships
                // work from tempmmsi alone.
                String mmsi = shipList.get(position).getSzMmsi();
                Log.w("click mmsi", mmsi);
                if (tempView != null)
                {
                    tempView.setBackgroundColor(Color.TRANSPARENT);
                }
                tempView = view;
                tempmmsi = shipList.get(position).getSzMmsi();
                tempId = position;
                tempView.setBackgroundColor(Color.GREEN);

            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                return true;
            }
        });
    }

    public void initCompResultList(PhoneQueryResultActivity context,
            ArrayList<TCompanyInfo> vtCompanyInfo)
    {
        kind = "company";
        // Companies have no map position, so the locate button is removed from the layout and
        // onClick has no company branch for it.
        locate_btn.setVisibility(View.GONE);
        for (int i = 0; i < vtCompanyInfo.size(); i++)
        {
            Company company = new Company(vtCompanyInfo.get(i).getName(),
                    vtCompanyInfo.get(i).getIso(), vtCompanyInfo.get(i)
                            .getId());
            nameList.add(vtCompanyInfo.get(i).getName());
            companyList.add(company);
        }
        listItemAdapter = new SearchInfoAdapter(context,
                R.layout.phone_result_list,
                R.id.ItemTitle);
        list.setAdapter(listItemAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                TextView title = (TextView) view
                        .findViewById(R.id.ItemTitle);
                String name = title.getText().toString();
                Log.w("click", name);
                companyList.get(position).getM_szId();

                if (tempView != null)
                    tempView.setBackgroundColor(Color.TRANSPARENT);
                tempView = view;
                tempId = position;
                // Only the company id is kept; the detail button passes it to requestCompanyInfo.
                tempCompanyid = companyList.get(position).getM_szId();
                tempView.setBackgroundColor(Color.GREEN);
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                return true;
            }
        });
        // Called after the adapter and listeners are in place, so the list redraws with the new
        // company rows.
        list.refreshDrawableState();
    }

    /**
     * Static and never cleared in this class; initShipResultList sets it just before its batch
     * realtime request.
     */
    public static boolean isSearchReq = false;

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        // Back: closes this screen with the same slide animation used everywhere else here.
        case R.id.Button1:
            this.finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            break;
        case R.id.Button2:

            // The adapter sorts the typed list for the current kind; the row views then read from
            // that reordered list.
            if (listItemAdapter != null)
                listItemAdapter.sort(kind);
            if (tempView != null)
            {
                tempView.setBackgroundColor(Color.TRANSPARENT);
            }
            // After sorting, the saved position and ids point at a different item, so every
            // selection field is cleared and the user must select again.
            tempId = -1;
            tempPortId = null;
            tempmmsi = null;
            tempPort = null;
            break;
        case R.id.Button3:
            if (kind == "ship")
            {
                Log.e("mmsi", "req mmsi: " + tempmmsi);
                // Nothing happens when no ship is selected; the screen stays open.
                if (tempmmsi != null)
                {
                    // The selected MMSI is handed to BlmService and a realtime request is sent for
                    // it before both result screens close.
                    BlmService.instance().setShipMMSI(tempmmsi);
                    BlmAisManagerImplement.instance().ReqShipRealtime(
                            Integer.parseInt(tempmmsi));
                    if (PhoneFleetManageActivity.instance != null)
                    {
                        PhoneFleetManageActivity.instance.finish();
                    }
                    this.finish();
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                }
            }
            else if (kind == "port")
            {
                if (tempPort != null && tempPortId != null)
                {
                    // A PortObject is assembled from the stored Port so PhoneMainActivity can
                    // place the port marker and move the map to the port's coordinates.
                    PortObject t_port = new PortObject();

                    t_port.setId(tempPort.getId());
                    t_port.setNa(tempPort.getName_en());
                    t_port.setIso(tempPort.getIso3());
                    PhoneMainActivity.instance().locatePort(t_port,
                            tempPort.getLat(), tempPort.getLon());

                    this.finish();
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                }
            }

            break;
        case R.id.Button4:
            if (kind == "ship")
            {
                Log.e("mmsi", "req mmsi: " + tempmmsi);
                if (tempmmsi != null)
                {
                    PhoneMainActivity.instance().requestShipInfo(tempmmsi);
                    this.finish();
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                }
                // The fleet management screen is closed in the ship branch even when no ship is
                // selected, while this screen closes only with a selection.
                if (PhoneFleetManageActivity.instance != null)
                {
                    PhoneFleetManageActivity.instance.finish();
                }
            }
            else if (kind == "port")
            {
                if (tempPortId != null)
                {
                    // The port dialog is opened with null first and the port info is requested
                    // right after; both calls run before this screen closes.
                    PhoneMainActivity.instance().showPortInfoDialog(null);
                    PhoneMainActivity.instance().requestPortInfo(tempPortId);
                    this.finish();
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                }
            }
            else if (kind == "company")
            {
                if (tempCompanyid != null)
                {
                    // Company details are requested by id; the screen closes only when a company
                    // row was selected.
                    PhoneMainActivity.instance().requestCompanyInfo(
                            tempCompanyid);
                    this.finish();
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                }
            }
            break;
        }

    }

    /**
     * Handles the bottom navigation buttons; every branch finishes this screen first and then
     * opens or asks PhoneMainActivity for the target view.
     */
    public void onButtonClick(View view)
    {
        switch (view.getId())
        {
        case R.id.btn_fleet:
            if (PhoneFleetManageActivity.instance != null)
            {
                PhoneFleetManageActivity.instance.finish();
            }
            this.finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            // Fleet management opens only for a user who is logged in and not on the default login
            // for this device's IMEI; anyone else gets the login dialog.
            if (!PhoneMainActivity.instance().user.IsDefaultLogin(BlmService.Imei)
                    && PhoneMainActivity.instance().user.IsLogin())
            {
                Intent intent = new Intent(PhoneQueryResultActivity.this,
                        PhoneFleetManageActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            }
            else
            {
                PhoneMainActivity.instance().showLoginDialog();
            }
            break;
        case R.id.btn_map:
            this.finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            // The map selection dialog belongs to PhoneMainActivity, so this screen closes and
            // leaves the dialog to that activity.
            PhoneMainActivity.instance().showSelectMapDialog();
            break;
        case R.id.btn_setting:
            this.finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            PhoneMainActivity.instance().showSettingsDialog();
            break;
        // Search closes both result-related screens and starts a fresh PhoneSearchActivity.
        case R.id.btn_search:
            if (PhoneFleetManageActivity.instance != null)
            {
                PhoneFleetManageActivity.instance.finish();
            }
            this.finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            Intent intent = new Intent(PhoneQueryResultActivity.this,
                    PhoneSearchActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            break;
        }
    }

    public ArrayList<TCompanyInfo> getMvtComInfo()
    {
        return mvtComInfo;
    }

    /**
     * Setting company data also builds the company list. The activity must already be created,
     * because locate_btn and list are used.
     */
    public void setMvtComInfo(ArrayList<TCompanyInfo> mvtComInfo)
    {
        this.mvtComInfo = mvtComInfo;
        initCompResultList(this, mvtComInfo);
    }

    public static ArrayList<BlmDSPort> getMvtPortInfo()
    {
        return mvtPortInfo;
    }

    /**
     * Must be called before starting the activity with isPort set, because onCreate reads this
     * static field.
     */
    public static void setMvtPortInfo(ArrayList<BlmDSPort> mvtPortInfo)
    {
        PhoneQueryResultActivity.mvtPortInfo = mvtPortInfo;
    }

    public ArrayList<TShipInfo> getMvtShipInfo()
    {
        return mvtShipInfo;
    }

    public void setMvtShipInfo(ArrayList<TShipInfo> mvtShipInfo)
    {
        // Like setMvtComInfo, this builds the list at once, so onCreate must already have set list
        // and the buttons.
        this.mvtShipInfo = mvtShipInfo;
        initShipResultList(this, mvtShipInfo);
    }

    /**
     * Fleet mode reads this in onCreate, so it must be set before the activity starts with
     * isFleet.
     */
    public static void setResult(ArrayList<FleetItem.ShipDetail> result)
    {
        PhoneQueryResultActivity.result = result;
    }

    /**
     * Does not use ArrayAdapter's own storage: the count and items come from nameList, and the row
     * contents from whichever typed list is non-empty.
     */
    private class SearchInfoAdapter extends ArrayAdapter<Object>
    {
        private Context context;

        /**
         * Only the list for the given kind is sorted; an unknown kind leaves all lists as they are
         * but still triggers a redraw.
         */
        public void sort(String kind)
        {
            if (kind == "port")
            {
                Collections.sort(portList);
            }
            else if (kind == "ship")
            {
                Collections.sort(shipList);
            }
            else if (kind == "company")
            {
                Collections.sort(companyList);
            }

            // Redraws the visible rows, which getView fills from the newly ordered typed list.
            this.notifyDataSetChanged();
        }

        public SearchInfoAdapter(Context context, int resource,
                int textViewResourceId)
        {
            super(context, resource, textViewResourceId);
            this.context = context;

        }

        public int getCount()
        {
            // Row count is the size of nameList, so nameList and the typed list must stay the same
            // length.
            return nameList.size();
        }

        public String getItem(int position)
        {
            return nameList.get(position);
        }

        public long getItemId(int position)
        {
            // Every row reports id 0; row identity comes from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder holder = new ViewHolder();
            LayoutInflater mInflater = LayoutInflater.from(context);
            // a fresh row is inflated on every call; recycled views are not reused
            convertView = mInflater.inflate(
            		R.layout.phone_result_list2,
                    null);
            // Re-applies the green highlight to the selected position and makes this new view the
            // one to clear on the next selection.
            if (tempId == position)
            {
                convertView.setBackgroundColor(Color.GREEN);
                tempView = convertView;
            }
            holder.tv1 = (TextView) convertView.findViewById(R.id.ItemTitle);
            holder.tv2 = (TextView) convertView.findViewById(R.id.ItemText);
            holder.iv1 = (ImageView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);

            // Ships take priority: port or company data is shown only when shipList is empty, and
            // a list with all three empty fills no row text.
            if (shipList == null || shipList.size() == 0)
            {
                if (portList != null && portList.size() != 0)
                {
                    Port portinfo = portList.get(position);
                    // The flag drawable is found by name from the lowercased ISO3 code, so a code
                    // "CHN" looks for a drawable named "chn" in this package.
                    int ResID = res.getIdentifier(portinfo.getIso3()
                            .toLowerCase(Locale.ROOT), "drawable",
                            context.getPackageName());
                    holder.iv1.setImageResource(ResID);
                    holder.tv1.setText(portinfo.getName_en());
                    holder.tv2.setText(portinfo.getIso3());
                }
                else if (companyList != null && companyList.size() != 0)
                {
                    Company companyinfo = companyList.get(position);
                    int ResID = res.getIdentifier(companyinfo.getM_szIso3()
                            .toLowerCase(Locale.ROOT), "drawable",
                            context.getPackageName());
                    holder.iv1.setImageResource(ResID);
                    holder.tv1.setText(companyinfo.getM_szName());
                    holder.tv2.setText(companyinfo.getM_szIso3());
                }
            }
            else
            {
                Ship tshipinfo = shipList.get(position);
                AIS_STATUS status = tshipinfo.getAisStatus();

                holder.tv1.setText(tshipinfo.getSzName());
                // Ships from the AIS search carry an IMO and show "IMO:x  MMSI:y"; fleet ships
                // have no IMO and show "MMSI:y" only.
                if (tshipinfo.getSzImo() != null)
                {
                    holder.tv2.setText("IMO:"
                            + tshipinfo.getSzImo() + "  MMSI:"
                            + tshipinfo.getSzMmsi());
                }

                else
                {
                    holder.tv2.setText("MMSI:"
                            + tshipinfo.getSzMmsi());
                }
                // An AIS status, when present, chooses the icon; AS_NOTAPPEAR and AS_UNKNOWN share
                // the ais_nerver drawable.
                if (status == AIS_STATUS.AS_DISAPPEAR)
                {
                    holder.iv1.setImageResource(R.drawable.ais_disappear);
                }
                else if (status == AIS_STATUS.AS_NOTAPPEAR)
                {
                    holder.iv1.setImageResource(R.drawable.ais_nerver);
                }
                else if (status == AIS_STATUS.AS_REALTIME)
                {
                    holder.iv1.setImageResource(R.drawable.ais_real);
                }
                else if (status == AIS_STATUS.AS_UNKNOWN)
                {
                    holder.iv1.setImageResource(R.drawable.ais_nerver);
                }
                else if (tshipinfo.getStatus() == 1)
                {
                    holder.iv1.setImageResource(R.drawable.ship_online);
                }
                else if (tshipinfo.getStatus() == 2)
                {
                    holder.iv1.setImageResource(R.drawable.ship_offline);
                }
                else
                {
                    holder.iv1.setImageResource(R.drawable.ship_never);
                }
            }
            return convertView;
        }

    }

    /**
     * A company row's data: name, ISO3 country code for the flag, and the id passed to
     * requestCompanyInfo.
     */
    private class Company implements Comparable<Company>
    {
        private String M_szName;
        private String M_szIso3;
        private String M_szId;

        public Company(String m_szName, String m_szIso3, String m_szId)
        {
            M_szName = m_szName;
            M_szIso3 = m_szIso3;
            M_szId = m_szId;
        }

        public String getM_szId()
        {
            return M_szId;
        }

        public String getM_szName()
        {
            return M_szName;
        }

        public String getM_szIso3()
        {
            return M_szIso3;
        }

        public int compareTo(Company other)
        {
            // Orders by name with String.compareTo, which compares character codes, so "Zeta"
            // sorts before "alpha".
            return M_szName.compareTo(other.getM_szName());
        }

    }

    /**
     * Holds either an AIS search result or a fleet entry; which constructor built it decides
     * whether the AIS status or the integer status is set.
     */
    private class Ship implements Comparable<Ship>
    {
        public int getStatus() {
			return status;
		}

		private String SzName;
        private String SzMmsi;
        private AIS_STATUS Aisstatus;
        private String SzImo;

        /**
         * Set only by the fleet constructor; ships built from search results keep the default 0.
         */
        private int status;

        public Ship(AIS_STATUS Aisstatus, String szName, String szImo,
                String szMmsi)
        {
            this.Aisstatus = Aisstatus;
            SzName = szName;
            SzImo = szImo;
            SzMmsi = szMmsi;
        }

        /**
         * The numeric MMSI is turned into a string so both kinds of ship are matched and displayed
         * the same way.
         */
        public Ship(int status, String name, int mmsi)
        {
            this.status = status;
            SzName = name;
            SzMmsi = mmsi + "";
        }

        public AIS_STATUS getAisStatus()
        {
            return Aisstatus;
        }

        public String getSzName()
        {
            return SzName;
        }

        public String getSzImo()
        {
            return SzImo;
        }

        public String getSzMmsi()
        {
            return SzMmsi;
        }

        public int compareTo(Ship other)
        {
            // Sorts by ship name in the same case-sensitive character order as Company.
            return SzName.compareTo(other.getSzName());
        }
    }

    /**
     * Holds a row's title, subtitle and icon views; getView stores it as the row's tag after
     * looking them up.
     */
    private final class ViewHolder
    {
        public TextView tv1;
        public TextView tv2;
        public ImageView iv1;
    }
}
