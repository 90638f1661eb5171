package com.sytaro.msa_shpg_android.overlays;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renvibex.android.model.types.BlmAis;
import com.renvibex.android.model.types.PortObject;
import com.renvinor.MapView;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Text;
import com.renvinor.layers.Layer;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.sytaro.msa_shpg_android.R;
import com.sytaro.msa_shpg_android.renvinorMap.GoogleMapLayer;
import com.sytaro.msa_shpg_android.renvinorMap.QuadKeyLayer;
import com.sytaro.msa_shpg_android.renvinorMap.SytaroMapLayer;
import com.sytaro.msa_shpg_android.renvinorMap.YahooMapLayer;
import com.sytaro.msa_shpg_android.tools.Constants;
import com.sytaro.msa_shpg_android.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera and overlays of the map. The overlay layers and what is drawn on them belong to the
 * map, not to this object: a second BLMMapOperation on the same MapView (the fleet screen makes
 * one) works on the same layers. Elements keep their BlmAis or PortObject as userData, which is
 * what MyLocationMapEventListener reads on a tap.
 */
public class BLMMapOperation {
	/** Map types in the order of R.array.maptypes. */
	public static final int MAPTYPE_BING = 0;
	public static final int MAPTYPE_GOOGLE = 1;
	public static final int MAPTYPE_SYTARO = 2;
	public static final int MAPTYPE_YAHOO = 3;

	/** Ship names are shown from this zoom level on. */
	private static final int SHIP_NAME_MIN_ZOOM = 12;

	/** Locate styles of locateShip: 0 marks a located ship, 1 a fleet ship. */
	private static final int LOCATE_STYLE_LOCATED = 0;
	private static final int LOCATE_STYLE_FLEET = 1;

	/** Areas of the AIS coverage overlay, as minLon, minLat, maxLon, maxLat. */
	private static final double[][] AIS_COVERAGE_AREAS = {
		{ 117.5, 28.0, 125.0, 41.0 },
		{ 98.0, -1.0, 106.0, 6.5 },
		{ -3.0, 50.0, 10.5, 56.0 },
		{ -121.5, 32.0, -116.5, 35.0 },
	};

	/**
	 * Latitude limit of the EPSG3857 square; getMapScope clamps corners to it.
	 */
	private static final double MAX_LAT = 85.0511;

	/**
	 * Used only by the static transform, which has no MapView; instance methods use the map's base
	 * projection.
	 */
	private static final Projection WGS84_TRANSFORM = new EPSG3857();

	private final MapView mapView;
	private final Activity activity;
	private final Overlays overlays;

	public BLMMapOperation(MapView mapView, Activity activity) {
		this.mapView = mapView;
		this.activity = activity;
		// Shared per MapView: the first BLMMapOperation adds the layers, later ones find the same
		// ones.
		this.overlays = overlaysOf(mapView);
	}

	/**
	 * WGS84 longitude/latitude to base projection (EPSG3857) units; the result holds x as lon and
	 * y as lat.
	 */
	public static MapPoint transform(MapPoint point) {
		MapPos pos = WGS84_TRANSFORM.fromWgs84(point.getLon(), point.getLat());
		return new MapPoint(pos.x, pos.y);
	}

	/**
	 * Whether a caller has to transform a WGS84 position before setCenter. It does not: setCenter
	 * takes longitude/latitude and projects them itself.
	 */
	public boolean shouldtransform() {
		return false;
	}

	// ---- camera

	public void setCenter(double lon, double lat) {
		mapView.setFocusPoint(baseProjection().fromWgs84(lon, lat));
	}

	public void setCenterByMapPos(MapPos pos) {
		// Passes a new MapPos, so later changes to pos do not reach the view.
		mapView.setFocusPoint(new MapPos(pos.x, pos.y));
	}

	public void setCenter_Zoom(double lon, double lat, float zoom) {
		setCenter(lon, lat);
		mapView.setZoom(zoom);
	}

	/**
	 * The map centre in WGS84.
	 */
	public MapPoint getCenter() {
		MapPos focus = mapView.getFocusPoint();
		MapPos lonLat = baseProjection().toWgs84(focus.x, focus.y);
		return new MapPoint(lonLat.x, lonLat.y);
	}

	public float getZoom() {
		return mapView.getZoom();
	}

	public float getTilt() {
		return mapView.getTilt();
	}

	public void setTilt(float tilt) {
		mapView.setTilt(tilt);
	}

	/**
	 * The WGS84 box around the four corners of the view, with the zoom level.
	 */
	public BLMMapScope getMapScope() {
		int width = mapView.getWidth();
		int height = mapView.getHeight();
		// All four corners are projected because a tilted view is no axis-aligned box on the map;
		// the box is their min/max.
		MapPos[] corners = { mapView.screenToWorld(0, 0), mapView.screenToWorld(width, 0),
				mapView.screenToWorld(0, height), mapView.screenToWorld(width, height) };
		// Starts inverted so the first corner replaces every bound. Corners off the projected
		// world are clamped, so a view wider than the world gives xmin -180 and xmax 180.
		double xmin = 180, xmax = -180, ymin = MAX_LAT, ymax = -MAX_LAT;
		Projection projection = baseProjection();
		for (MapPos corner : corners) {
			MapPos lonLat = projection.toWgs84(corner.x, corner.y);
			double lon = Math.max(-180, Math.min(180, lonLat.x));
			double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lonLat.y));
			xmin = Math.min(xmin, lon);
			xmax = Math.max(xmax, lon);
			ymin = Math.min(ymin, lat);
			ymax = Math.max(ymax, lat);
		}
		BLMMapScope scope = new BLMMapScope();
		scope.setXmin(xmin);
		scope.setYmin(ymin);
		scope.setXmax(xmax);
		scope.setYmax(ymax);
		scope.setZoomLevel(mapView.getZoom());
		return scope;
	}

	/**
	 * Replaces the base raster layer by the one of the map type (MAPTYPE_*; others give Google).
	 */
	public void map_api_set_type(int type) {
		Projection proj = baseProjection();
		RasterLayer baseLayer;
		switch (type) {
		case MAPTYPE_BING:
			baseLayer = new QuadKeyLayer(proj, 0, 19, 1013, "http://ecn.t3.tiles.virtualearth.net/tiles/r",
					".png?g=1&mkt=en-US&shading=hill&n=z");
			break;
		case MAPTYPE_SYTARO:
			baseLayer = new SytaroMapLayer(proj, 0, 18, 1015, "http://" + Constants.BLM_SVR_IP + "/tiles/", ".png");
			break;
		case MAPTYPE_YAHOO:
			baseLayer = new YahooMapLayer(proj, 0, 18, 1016, "http://maps.yimg.com/hw/tile?v=9&imgtype=png&s=256", "");
			break;
		// Any unknown type, as well as MAPTYPE_GOOGLE, ends here.
		default:
			baseLayer = new GoogleMapLayer(proj, 0, 18, 1014, "http://mt1.google.com/vt/lyrs=m&hl=en", "");
			break;
		}
		mapView.getLayers().setBaseLayer(baseLayer);
	}

	// ---- layers

	public MarkerLayer getShipLayer() {
		return overlays.shipLayer;
	}

	public MarkerLayer getLocateShipLayer() {
		return overlays.locateShipLayer;
	}

	public MarkerLayer getPortLayer() {
		return overlays.portLayer;
	}

	public MarkerLayer getLocatePortLayer() {
		return overlays.locatePortLayer;
	}

	/** Layer of the track point markers. */
	public MarkerLayer getShipLayerofTrack() {
		return overlays.trackPointLayer;
	}

	/** Layer of the track lines. */
	public GeometryLayer getTraceLayer() {
		return overlays.traceLayer;
	}

	public void showAisCoverage(boolean show) {
		overlays.coverageLayer.setVisible(show);
	}

	/**
	 * Shows or hides the ship names; they show only from zoom 12 on, and not while the ships are
	 * hidden (showFleetAisOnly).
	 */
	public void showShipName(boolean show) {
		// The zoom rule lives in nameStyle, which has a style only from SHIP_NAME_MIN_ZOOM; this
		// line only ties the names to the ship layer's visibility.
		overlays.nameLayer.setVisible(show && overlays.shipLayer.isVisible());
	}

	/**
	 * Draws the names of all drawn ships anew and shows them (unless the ships are hidden).
	 */
	public void showShipsName() {
		// Names are keyed by the ship's id, as in addShips, so removeShipByMMSI still finds them.
		synchronized (overlays) {
			overlays.nameLayer.clear();
			overlays.names.clear();
			List<Text> texts = new ArrayList<Text>();
			for (Marker marker : overlays.ships.values()) {
				Text text = newShipName(marker);
				overlays.names.put(((BlmAis) marker.userData).getId(), text);
				texts.add(text);
			}
			overlays.nameLayer.addAll(texts);
		}
		overlays.nameLayer.setVisible(overlays.shipLayer.isVisible());
	}

	/**
	 * False leaves only the fleet ships (the locate layer) on the map; true shows the ships of the
	 * area too.
	 */
	public void showFleetAisOnly(boolean showAreaShips) {
		overlays.shipLayer.setVisible(showAreaShips);
		// Unlike showShipName, this also checks the zoom directly.
		overlays.nameLayer.setVisible(showAreaShips && mapView.getZoom() >= SHIP_NAME_MIN_ZOOM);
	}

	// ---- ships of the area

	/**
	 * Draws the ships, each with its AIS icon and name; a ship already drawn is replaced.
	 */
	public void addShips(List<BlmAis> ais) {
		List<Marker> markers = new ArrayList<Marker>();
		List<Text> texts = new ArrayList<Text>();
		// The overlays are shared by every BLMMapOperation on this map, so all changes to them
		// hold its lock.
		synchronized (overlays) {
			for (BlmAis ship : ais) {
				// Removing first makes a redraw replace the ship's marker and name rather than
				// stack a second pair. The nested lock is the same monitor, so it does not block.
				removeShipByMMSI(ship.getId());
				Marker marker = new Marker(toBase(ship.getLongitude(), ship.getLatitude()), shipLabel(ship),
						markerStyle(Utils.getImage(drawableName(ship.imageName())), 0.4f, true), ship);
				Text text = newShipName(marker);
				overlays.ships.put(ship.getId(), marker);
				overlays.names.put(ship.getId(), text);
				markers.add(marker);
				texts.add(text);
			}
			overlays.shipLayer.addAll(markers);
			overlays.nameLayer.addAll(texts);
		}
	}

	public void removeShipByMMSI(String mmsi) {
		synchronized (overlays) {
			// An MMSI that is not drawn changes nothing.
			Marker marker = overlays.ships.remove(mmsi);
			if (marker != null) {
				overlays.shipLayer.remove(marker);
			}
			Text text = overlays.names.remove(mmsi);
			if (text != null) {
				overlays.nameLayer.remove(text);
			}
		}
	}

	/**
	 * The drawn ship of this MMSI, or null.
	 */
	public BlmAis getShipByMMSI(String mmsi) {
		synchronized (overlays) {
			Marker marker = overlays.ships.get(mmsi);
			return marker != null ? (BlmAis) marker.userData : null;
		}
	}

	public List<BlmAis> getAllDrawnShips() {
		synchronized (overlays) {
			// A new list, so callers can iterate without the lock. It is in drawing order, and a
			// redrawn ship moves to the end.
			List<BlmAis> ships = new ArrayList<BlmAis>();
			for (Marker marker : overlays.ships.values()) {
				ships.add((BlmAis) marker.userData);
			}
			return ships;
		}
	}

	// ---- track

	/**
	 * Draws a ship's track: a line through the points and a marker per point, the point's
	 * BlmAis as its userData.
	 */
	public Line addShipPath(List<BlmAis> steps, int color, float width) {
		List<MapPos> positions = new ArrayList<MapPos>();
		List<Marker> points = new ArrayList<Marker>();
		// Positions and markers are built outside the lock; only the adding is locked.
		for (BlmAis step : steps) {
			MapPos pos = toBase(step.getLongitude(), step.getLatitude());
			positions.add(pos);
			points.add(new Marker(pos, null,
					markerStyle(Utils.getImage(drawableName(step.trackPointImageName())), 0.25f, true), step));
		}
		Line line = new Line(positions, null, LineStyle.builder().setColor(color).setWidth(width).build(), null);
		synchronized (overlays) {
			// The point markers are kept under their line so removePath can take them off with it.
			overlays.trackPoints.put(line, points);
			overlays.traceLayer.add(line);
			overlays.trackPointLayer.addAll(points);
		}
		return line;
	}

	public void removePath(Line line) {
		synchronized (overlays) {
			overlays.traceLayer.remove(line);
			List<Marker> points = overlays.trackPoints.remove(line);
			// For a line not drawn by addShipPath, no point markers are removed.
			if (points != null) {
				overlays.trackPointLayer.removeAll(points);
			}
		}
	}

	// ---- located ships and ports

	public void locateShip(BlmAis ais, boolean center) {
		locateShip(ais, center, LOCATE_STYLE_LOCATED);
	}

	/**
	 * Marks the ship on the locate layer, style 0 as located, 1 as a fleet ship with its AIS
	 * icon; a ship marked before in the same style is replaced.
	 */
	public void locateShip(BlmAis ais, boolean center, int style) {
		// Only style 1 uses the AIS icon; every other value gets the pin.
		MarkerStyle markerStyle = style == LOCATE_STYLE_FLEET
				? markerStyle(Utils.getImage(drawableName(ais.imageName())), 0.4f, true)
				: markerStyle(R.drawable.olmarker, 0.5f, false);
		Marker marker = new Marker(toBase(ais.getLongitude(), ais.getLatitude()), shipLabel(ais), markerStyle, ais);
		// The key holds style and id, so one ship can be marked in both styles at once, e.g.
		// "0:412345678" and "1:412345678".
		String key = style + ":" + ais.getId();
		synchronized (overlays) {
			Marker old = overlays.locatedShips.put(key, marker);
			if (old != null) {
				overlays.locateShipLayer.remove(old);
			}
			overlays.locateShipLayer.add(marker);
		}
		if (center) {
			setCenter(ais.getLongitude(), ais.getLatitude());
		}
	}

	/**
	 * Clears the marks of both styles.
	 */
	public void removeLocateShip() {
		synchronized (overlays) {
			overlays.locatedShips.clear();
			overlays.locateShipLayer.clear();
		}
	}

	/**
	 * Marks the port at lon/lat and centres the map on it.
	 */
	public void locatePort(PortObject port, double lon, double lat) {
		// Each call adds another marker; earlier ones stay until removeLocatePort.
		Marker marker = new Marker(toBase(lon, lat), new DefaultLabel(port.getNa(), port.getIso()),
				markerStyle(R.drawable.blmport, 0.5f, false), port);
		overlays.locatePortLayer.add(marker);
		setCenter(lon, lat);
	}

	public void removeLocatePort() {
		overlays.locatePortLayer.clear();
	}

	// ---- helpers

	private Projection baseProjection() {
		return mapView.getLayers().getBaseProjection();
	}

	private MapPos toBase(double lon, double lat) {
		return baseProjection().fromWgs84(lon, lat);
	}

	/** "5_90.png" -> "ais_5_90", "track_0.png" -> "track_0". */
	private static String drawableName(String imageName) {
		// An empty imageName, or just ".png", makes charAt(0) throw
		// StringIndexOutOfBoundsException.
		String name = imageName.endsWith(".png") ? imageName.substring(0, imageName.length() - 4) : imageName;
		return Character.isDigit(name.charAt(0)) ? "ais_" + name : name;
	}

	private static DefaultLabel shipLabel(BlmAis ship) {
		return new DefaultLabel(shipName(ship), "mmsi: " + ship.getId());
	}

	private static String shipName(BlmAis ship) {
		String name = ship.getName();
		// A null or blank name falls back to the id; other names are trimmed.
		return name != null && !name.trim().isEmpty() ? name.trim() : String.valueOf(ship.getId());
	}

	private Text newShipName(Marker marker) {
		// The name carries the ship's BlmAis as userData, as its marker does.
		return new Text(marker.getMapPos(), shipName((BlmAis) marker.userData), overlays.nameStyle, marker.userData);
	}

	/**
	 * The marker style of a drawable, made once per map; ship icons are centred on the position,
	 * pins stand on it.
	 */
	private MarkerStyle markerStyle(int drawableId, float size, boolean centred) {
		synchronized (overlays) {
			// Cached by drawable id only: the size and anchor of the first call stick for that
			// drawable, e.g. an icon first made at 0.4 stays 0.4 when asked for at 0.25.
			MarkerStyle style = overlays.markerStyles.get(drawableId);
			if (style == null) {
				Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableId);
				// decodeResource gives null for an undecodable resource; a 16x16 magenta square is
				// drawn instead, so the marker still shows.
				if (bitmap == null) {
					bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.MAGENTA);
				}
				MarkerStyle.Builder<?> builder = MarkerStyle.builder().setBitmap(bitmap).setSize(size);
				if (centred) {
					builder.setAnchorY(MarkerStyle.CENTER);
				}
				style = builder.build();
				overlays.markerStyles.put(drawableId, style);
			}
			return style;
		}
	}

	/**
	 * The overlays of this map view, made and added to the map the first time.
	 */
	private static Overlays overlaysOf(MapView mapView) {
		// Locked on the class so two operations made at once on one view cannot both add layers.
		synchronized (BLMMapOperation.class) {
			for (Layer layer : mapView.getLayers().getLayers()) {
				// The ShipLayer carries the overlays, so finding it on the map finds them.
				if (layer instanceof ShipLayer) {
					return ((ShipLayer) layer).overlays;
				}
			}
			Overlays overlays = new Overlays(mapView.getLayers().getBaseProjection());
			mapView.getLayers().addLayer(overlays.coverageLayer);
			mapView.getLayers().addLayer(overlays.traceLayer);
			mapView.getLayers().addLayer(overlays.trackPointLayer);
			mapView.getLayers().addLayer(overlays.shipLayer);
			mapView.getLayers().addLayer(overlays.nameLayer);
			mapView.getLayers().addLayer(overlays.portLayer);
			mapView.getLayers().addLayer(overlays.locatePortLayer);
			mapView.getLayers().addLayer(overlays.locateShipLayer);
			return overlays;
		}
	}

	/** The ship layer; it finds the overlays of its map. */
	private static final class ShipLayer extends MarkerLayer {
		/**
		 * Back reference that lets overlaysOf get the shared overlays from the map's layers.
		 */
		final Overlays overlays;

		ShipLayer(Projection projection, Overlays overlays) {
			super(projection);
			this.overlays = overlays;
		}
	}

	/** Layers of one map and what is drawn on them. */
	private static final class Overlays {
		final GeometryLayer coverageLayer;
		final GeometryLayer traceLayer;
		final MarkerLayer trackPointLayer;
		final MarkerLayer shipLayer;
		final TextLayer nameLayer;
		final MarkerLayer portLayer;
		final MarkerLayer locatePortLayer;
		final MarkerLayer locateShipLayer;

		/**
		 * Kept in insertion order, which getAllDrawnShips and showShipsName follow; the other maps
		 * are for lookup only.
		 */
		final Map<String, Marker> ships = new LinkedHashMap<String, Marker>();
		final Map<String, Text> names = new HashMap<String, Text>();
		final Map<String, Marker> locatedShips = new HashMap<String, Marker>();
		final Map<Line, List<Marker>> trackPoints = new HashMap<Line, List<Marker>>();
		final Map<Integer, MarkerStyle> markerStyles = new HashMap<Integer, MarkerStyle>();
		final StyleSet<TextStyle> nameStyle = new StyleSet<TextStyle>();

		Overlays(Projection projection) {
			coverageLayer = new GeometryLayer(projection);
			traceLayer = new GeometryLayer(projection);
			trackPointLayer = new MarkerLayer(projection);
			shipLayer = new ShipLayer(projection, this);
			nameLayer = new TextLayer(projection);
			portLayer = new MarkerLayer(projection);
			locatePortLayer = new MarkerLayer(projection);
			locateShipLayer = new MarkerLayer(projection);

			// A text style exists only from zoom 12 on, so names are not drawn below it.
			nameStyle.setZoomStyle(SHIP_NAME_MIN_ZOOM,
					TextStyle.builder().setSize(24).setColor(Color.BLACK).setOffset2DY(0.25f).build());

			// ARGB: fill alpha 0x40 = 64/255, about 25% opaque, under an opaque outline.
			PolygonStyle coverageStyle = PolygonStyle.builder().setColor(0x4000A0FF)
					.setLineStyle(LineStyle.builder().setColor(0xFF0080FF).setWidth(0.05f).build()).build();
			List<Polygon> areas = new ArrayList<Polygon>();
			for (double[] area : AIS_COVERAGE_AREAS) {
				List<MapPos> ring = new ArrayList<MapPos>();
				// Ring of minLon/minLat, maxLon/minLat, maxLon/maxLat, minLon/maxLat; the first
				// area gives (117.5, 28), (125, 28), (125, 41), (117.5, 41).
				ring.add(projection.fromWgs84(area[0], area[1]));
				ring.add(projection.fromWgs84(area[2], area[1]));
				ring.add(projection.fromWgs84(area[2], area[3]));
				ring.add(projection.fromWgs84(area[0], area[3]));
				areas.add(new Polygon(ring, null, coverageStyle, null));
			}
			coverageLayer.addAll(areas);
			// Hidden until showAisCoverage(true).
			coverageLayer.setVisible(false);
		}
	}
}
