/*
 * Listens to map view events and turns them into application actions. On each move it keeps the
 * zoom in range, turns the compass of whichever main activity is active, and toggles AIS coverage
 * when the whole zoom level changes. It also throttles the AIS refresh message to one per 5
 * seconds, using the lastMove runnable to replay a move that arrives too soon. Clicks on ship,
 * port or track elements open a ShipDlg or go to the active activity. The throttle time, last
 * scope and last whole zoom level are the shared state between calls.
 */
package com.sytaro.msa_shpg_android.renvinorMap;

import android.app.Activity;
import android.util.Log;

import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.PortObject;
import com.sytaro.msa_shpg_android.LauncherActivity;
import com.sytaro.msa_shpg_android.MainActivity;
import com.sytaro.msa_shpg_android.PhoneMainActivity;
import com.sytaro.msa_shpg_android.ShipDlg;
import com.sytaro.msa_shpg_android.overlays.BLMMapOperation;
import com.sytaro.msa_shpg_android.overlays.BLMMapScope;
import com.sytaro.msa_shpg_android.overlays.MapPoint;
import com.sytaro.msa_shpg_android.tools.Constants;
import com.renvinor.MapView;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG3857;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.MarkerLayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class MyLocationMapEventListener extends MapListener {
    private Activity activity;

    private BLMMapOperation mapController;
    private MapView mapView;
    private MapPos m_left_top;
    private MapPos m_left_bottom;
    private MapPos m_right_top;
    private MapPos m_right_bottom;
    /**
     * Time in epoch milliseconds of the last refresh that passed the 5-second throttle. It starts
     * at 0, so the first onMapMoved always passes.
     */
    private long m_nTime;
    /**
     * Scope stored at the last refresh that passed the throttle; moves that wait for the delay do
     * not change it.
     */
    private BLMMapScope m_scope;

    /**
     * Last whole zoom level seen by zoomChanged. It starts at 0, so the first check reports a
     * change unless the zoom truncates to 0.
     */
    private int m_zoom;
    private MarkerLayer shipLayer;
    private MarkerLayer portLayer;
    /**
     * Runs onMapMoved again when the 5-second pause is over, for a move made during the pause.
     */
    private final Runnable lastMove = new Runnable() {
        @Override
        public void run() {
            onMapMoved();
        }
    };

    public MyLocationMapEventListener(Activity activity, MapView mapview, MarkerLayer ship, MarkerLayer port, BLMMapOperation controller){
        this.activity = activity;
        this.mapView = mapview;
        this.shipLayer = ship;
        this.portLayer = port;
        this.mapController = controller;
        m_left_top = new MapPos(0,0,0);
        m_left_bottom = new MapPos(0,0,0);
        m_right_top = new MapPos(0,0,0);
        m_right_bottom = new MapPos(0,0,0);
        m_nTime = 0;
        m_scope = new BLMMapScope();
        m_zoom = 0;
    }

    /**
     * Swaps only the activity and map view; the controller, layers and throttle state stay as they
     * were.
     */
    public void reset(Activity activity, MapView mapView){
        this.activity = activity;
        this.mapView = mapView;
    }

    @Override
    public void onMapMoved() {
        Log.e("zoomlevel", "zoomlevel:"+mapView.getZoom());
        // keep the zoom level within 3..16
        if (mapView.getZoom() < 3)
            mapView.setZoom(3);
        else if (mapView.getZoom() > 16)
            mapView.setZoom(16);
        // LauncherActivity.isPhone chooses which activity singleton gets the call. The call is
        // skipped while that singleton is null.
        if(!LauncherActivity.isPhone){
            if (MainActivity.instance()!=null){
                MainActivity.instance().rotateCompass();
            }
        }else{
            if(PhoneMainActivity.instance()!=null){
                PhoneMainActivity.instance().rotateCompass();
            }
        }
        if(zoomChanged()){
            // Coverage is shown only below zoom 7 and is toggled only on a whole-level change. A
            // move from 6.2 to 6.8 keeps level 6 and does nothing here.
            if (mapView.getZoom() <7){
                mapController.showAisCoverage(true);
                Log.d("aiserror", "showAis");
            }else{
                mapController.showAisCoverage(false);
                Log.d("aiserror", "HideAis");
            }
        }

        // The scope is computed on every move but kept only when the throttle passes.
        BLMMapScope t_scope = getMapScope();

        // refresh at most once every 5 seconds
        Calendar now = Calendar.getInstance();
        // Scope and handler refreshes run at most once per 5000 ms. A move 4999 ms after the last
        // refresh waits, and the last such move is refreshed when the 5000 ms are over.
        if(now.getTimeInMillis() - m_nTime>5000){
            m_nTime = now.getTimeInMillis();
            m_scope = t_scope;
            // Ship names are hidden below zoom 12 and shown from 12 up, checked only on throttled
            // refreshes.
            if(mapView.getZoom() < 12){
                mapController.showShipName(false);
            }else{
                mapController.showShipName(true);
            }
            if(!LauncherActivity.isPhone){
                // The MSGID_REFRESHAIS message, with argument 0, is posted only when both the
                // activity instance and its handler exist.
                if (MainActivity.instance()!=null && MainActivity.getHandler()!=null){
                    MainActivity.getHandler().obtainMessage(Constants.MSGID_REFRESHAIS, 0).sendToTarget();
                }
            }else{
                if(PhoneMainActivity.instance()!=null && PhoneMainActivity.getHandler()!=null){
                    PhoneMainActivity.getHandler().obtainMessage(Constants.MSGID_REFRESHAIS, 0).sendToTarget();
                }
            }
            Log.d("nm", "onMapMove ");
            if(zoomChanged()&&mapView.getZoom()>=16)   {
                Log.e("zoomlevel", "zoomlevel:"+mapView.getZoom());
                mapController.showShipsName();
            }
        }else{
            // Removing the pending runnable first means a burst of moves inside the pause leaves
            // one delayed call. That call repeats the whole method for the last position.
            mapView.removeCallbacks(lastMove);
            // The delay is one millisecond past what is left of the pause. If 3000 ms have passed,
            // the delay is 5001 - 3000 = 2001 ms, so the replayed call finds more than 5000 ms
            // elapsed and passes.
            mapView.postDelayed(lastMove, 5001 - (now.getTimeInMillis() - m_nTime));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onDrawFrameAfter3D(GL10 gl, float deltaSeconds) {

    }
    @Override
    public void onDrawFrameBefore3D(GL10 gl, float deltaSeconds) {
    }

    @Override
    public void onBackgroundTasksFinished() {
        Log.d("viewUpdate", "view has already update!");
    }
    @Override
    public void onMapClicked(final double x, final double y, final boolean doubleClick) {
    }

    @Override
    public void onVectorElementClicked(VectorElement vectorElement, double x, double y, boolean longClick) {

        // Any exception here is logged and dropped, including a ClassCastException when userData
        // is not the type this branch expects.
        try {
            if (vectorElement != null &&
                    (vectorElement.getLayer().equals(mapController.getShipLayer()) || vectorElement.getLayer().equals(mapController.getLocateShipLayer()))
                    && vectorElement.userData != null) {
                Log.e("clicked text", "text has clicked!");

                BlmAis shipInfoOrigin = (BlmAis) vectorElement.userData;
                // A fresh BlmAis is filled with latitude, longitude, name, IMO, id and flag only;
                // other fields of the clicked object are not carried over.
                BlmAis shipInfo = new BlmAis();
                shipInfo.setLatitude(shipInfoOrigin.getLatitude());
                shipInfo.setLongitude(shipInfoOrigin.getLongitude());
                shipInfo.setName(shipInfoOrigin.getName());
                shipInfo.setImo(shipInfoOrigin.getImo());
                shipInfo.setId(shipInfoOrigin.getId());
                shipInfo.setFlag(shipInfoOrigin.getFlag());

                // The controller decides whether the ship's coordinates go through
                // BLMMapOperation.transform before centering. The dialog anchor below is always
                // computed from the untransformed WGS84 values.
                if(mapController.shouldtransform()){
                    MapPoint mp = new MapPoint(shipInfo.getLongitude(),shipInfo.getLatitude());
                    mp = BLMMapOperation.transform(mp);
                    mapController.setCenter(mp.getLon(), mp.getLat());
                }else{
                    mapController.setCenter(shipInfo.getLongitude(), shipInfo.getLatitude());
                }
                // The ship's WGS84 position is converted into the base projection and then into
                // screen pixels; the dialog is anchored at that point.
                MapPos worldpos = mapView.getLayers().getBaseProjection().fromWgs84(shipInfo.getLongitude(),shipInfo.getLatitude());
                MapPos screenpos = mapView.worldToScreen(worldpos.x,worldpos.y,worldpos.z);

                Log.e("screenpos", "x:"+screenpos.x+"  y:"+screenpos.y);
                Log.e("screenpos", "x:"+worldpos.x+"  y:"+worldpos.y);
                Log.e("para x y", "x:"+x+"  y:"+y);

                ShipDlg dlg = new ShipDlg(activity, screenpos.x, screenpos.y,true);
                dlg.setShipTitle(shipInfo.getName());
                dlg.setMmsi(shipInfo.getId());
                dlg.setDes("mmsi: " + shipInfo.getId() + "  imo: " + shipInfo.getImo());
                // The flag is passed only when present, so the dialog keeps its own default
                // otherwise.
                if(shipInfo.getFlag()!=null){
                    dlg.setCoun(shipInfo.getFlag());
                }


                dlg.show();
            }else if(vectorElement!=null&&
                    (vectorElement.getLayer().equals(mapController.getPortLayer()) || vectorElement.getLayer().equals(mapController.getLocatePortLayer())) && vectorElement.userData != null){


                PortObject portInfoOrigin = (PortObject) vectorElement.userData;
                PortObject portInfo = new PortObject();
                portInfo.setLat(portInfoOrigin.getLat());
                portInfo.setLon(portInfoOrigin.getLon());
                portInfo.setNa(portInfoOrigin.getNa());
                portInfo.setIso(portInfoOrigin.getIso());
                portInfo.setId(portInfoOrigin.getId());

                // For ports the click's x and y are used instead of the port's stored coordinates.
                // The same values are treated as world coordinates to centre the map and to place
                // the dialog.
                mapController.setCenterByMapPos(new MapPos(x,y, 0));

                Log.e("screenpos", "x:"+x+"  y:"+y);
                MapPos screenpos = mapView.worldToScreen(x, y, 0);
                Log.e("screenpos", "x:"+screenpos.x+"  y:"+screenpos.y);
                // The last argument is false here and true for ships; it is the only difference in
                // how the two dialogs are built.
                ShipDlg dlg = new ShipDlg(activity, screenpos.x, screenpos.y,false);

                dlg.setShipTitle(portInfo.getNa());
                dlg.setDes(portInfo.getIso());
                dlg.setId(portInfo.getId());
                dlg.setCoun(portInfo.getIso());
                dlg.show();
            }else if(vectorElement!=null && vectorElement.getLayer().equals(mapController.getShipLayerofTrack())
                    && vectorElement.userData != null) {
                // A track point goes straight to the active activity's showTrackPointInfo with the
                // element's own BlmAis, not a copy.
                if(!LauncherActivity.isPhone){
                    BlmAis blmAis  = ( BlmAis ) vectorElement.userData;
                    MainActivity.instance().showTrackPointInfo(blmAis);
                }else{
                    BlmAis blmAis  = ( BlmAis ) vectorElement.userData;
                    PhoneMainActivity.instance().showTrackPointInfo(blmAis);
                }

            }

        }catch (Exception e) {
            Log.e("onVectorClicked", e.toString());
        }

    }

    @Override
    public void onLabelClicked(VectorElement vectorElement, boolean longClick) {
        // Null elements, a missing controller and elements without a layer end the method with no
        // action.
        if(vectorElement==null)
            return;

        if(mapController==null)return;
        if(vectorElement.getLayer()!=null){
            if(vectorElement.getLayer().equals(mapController.getShipLayer())||
               vectorElement.getLayer().equals(mapController.getLocateShipLayer())){
                Log.d("nm","onVectorElementClicked "+((BlmAis)vectorElement.userData).getId());
                if(!LauncherActivity.isPhone){
                    MainActivity.instance().requestShipInfo((BlmAis) vectorElement.userData);
                }else{
                    PhoneMainActivity.instance().requestShipInfo((BlmAis) vectorElement.userData);
                }
            }else if(vectorElement.getLayer().equals(mapController.getPortLayer())||
                     vectorElement.getLayer().equals(mapController.getLocatePortLayer())){
                if(!LauncherActivity.isPhone){
                    // The port dialog is opened with null first; the port info is then requested
                    // by id.
                    MainActivity.instance().showPortInfoDialog(null);
                    MainActivity.instance().requestPortInfo(((PortObject) vectorElement.userData).getId());
                }else{
                    PhoneMainActivity.instance().showPortInfoDialog(null);
                    PhoneMainActivity.instance().requestPortInfo(((PortObject) vectorElement.userData).getId());
                }
            }else if(vectorElement.getLayer().equals(mapController.getTraceLayer())){
                // labels on the trace layer are ignored
            }else if(vectorElement.getLayer().equals(mapController.getShipLayerofTrack())){
                if(!LauncherActivity.isPhone){
                    BlmAis blmAis  = ( BlmAis ) vectorElement.userData;
                    MainActivity.instance().showTrackPointInfo(blmAis);
                }else{
                    BlmAis blmAis  = ( BlmAis ) vectorElement.userData;
                    PhoneMainActivity.instance().showTrackPointInfo(blmAis);
                }
            }
        }
    }

    /**
     * Compares whole zoom levels only, truncating the current zoom to an int. If m_zoom is 6, zoom
     * 6.9 returns false and zoom 7.1 returns true and stores 7. Each true result updates m_zoom,
     * so a second call at the same zoom returns false.
     */
    private boolean zoomChanged(){
        Log.e("m_zoom"," "+m_zoom);
        Log.e("cur_zoom"," "+(int)mapView.getZoom());
        if(m_zoom!=(int)mapView.getZoom()){
            m_zoom=(int)mapView.getZoom();
            return true;
        }
        return false;
    }

    /**
     * Returns true at once when the zoom levels differ. Otherwise it compares the half spans of
     * b's x and y ranges against a window one span wide, built from a's half spans.
     */
    private boolean mapChange(BLMMapScope a, BLMMapScope b){
        if(a.getZoomLevel() != b.getZoomLevel())
            return true;
        double xLength = a.getXmax()-a.getXmin();
        double yLength = a.getYmax()-a.getYmin();
        double a_xc = (a.getXmax()-a.getXmin())/2;
        double a_yc = (a.getYmax()-a.getYmin())/2;
        double b_xc = (b.getXmax()-b.getXmin())/2;
        double b_yc = (b.getYmax()-b.getYmin())/2;
        Log.d("nm", "onMapMove "+a_xc+"&&"+a_yc +"/"+ b_xc + "&&" + b_yc+"/"+xLength+"&&"+yLength);
        if(b_xc < a_xc-xLength/2 ||b_xc> a_xc+xLength/2 )
            return true;
        if(b_yc < a_yc-yLength/2 ||b_yc> a_yc+yLength/2 )
            return true;

        return false;
    }

    /**
     * Each bound is truncated to an int before comparing, so 120.3 and 120.9 count as equal.
     * Truncation goes toward zero, so -0.5 and 0.4 also match.
     */
    private boolean mapScopeEqual(BLMMapScope a, BLMMapScope b){
        if((int)a.getXmax() ==(int) b.getXmax()
                && (int) a.getXmin() == (int) b.getXmin()
                && (int) a.getYmax() == (int) b.getYmax()
                && (int)a.getYmin() == (int) b.getYmin())
            return true;
        return false;
    }

    /**
     * Builds a lon/lat bounding box of the visible map by projecting the four screen corners to
     * world coordinates. Each corner is then converted from EPSG:3857 to WGS84 before taking the
     * min and max.
     */
    private BLMMapScope getMapScope(){

        BLMMapScope scope = new BLMMapScope();

        int mapWidth = mapView.getWidth();
        int mapHeight = mapView.getHeight();
        int left_corner_screenx=0;
        // The map is taken to fill the bottom mapHeight pixels of the display. With a display 1920
        // high and a map 1800 high, the corners run from y = 120 to y = 1920.
        int left_corner_screeny=activity.getWindowManager().getDefaultDisplay().getHeight()-mapHeight;
        int right_corner_screenx=mapWidth;
        int right_corner_screeny=activity.getWindowManager().getDefaultDisplay().getHeight();

        // The seeds lie outside any degree value, so the first corner replaces all four bounds.
        double xmin=10000,xmax=-10000;
        double ymin=10000,ymax=-10000;

        MapPos left_top = mapView.screenToWorld(left_corner_screenx, left_corner_screeny);
        MapPos left_bottom = mapView.screenToWorld(left_corner_screenx, right_corner_screeny);
        MapPos right_top = mapView.screenToWorld(right_corner_screenx, left_corner_screeny);
        MapPos right_bottom =  mapView.screenToWorld(right_corner_screenx, right_corner_screeny);

        List<MapPos> corners=new ArrayList<MapPos>();

        corners.add(new EPSG3857().toWgs84(left_top.x, left_top.y));//left-top
        corners.add(new EPSG3857().toWgs84(left_bottom.x, left_bottom.y));//left-bottom
        corners.add(new EPSG3857().toWgs84(right_top.x, right_top.y));//right-top
        corners.add(new EPSG3857().toWgs84(right_bottom.x, right_bottom.y));//right-bottom

        // All four corners are scanned, not just two opposite ones, so the box still covers the
        // view if the map is rotated.
        for(int i=0;i<4;i++){
            if(corners.get(i).x<xmin)xmin=corners.get(i).x;
            if(corners.get(i).x>xmax)xmax = corners.get(i).x;
            if(corners.get(i).y<ymin)ymin = corners.get(i).y;
            if(corners.get(i).y>ymax)ymax = corners.get(i).y;
        }


        scope.setXmin(xmin);
        scope.setYmin(ymin);
        scope.setXmax (xmax);
        scope.setYmax(ymax);
        // The fractional zoom is stored with the bounds, so mapChange compares exact zoom values
        // rather than whole levels.
        scope.setZoomLevel(mapView.getZoom());

        return scope;
    }

}
