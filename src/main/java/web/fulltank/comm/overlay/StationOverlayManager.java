/*
 * Rebuilds every marker overlay on a map from a list of gas stations and an optional current
 * position. updateOverlays clears the map's overlay list and both lookup maps, then puts each
 * station into one overlay: its own marker bitmap, a shared per-company logo overlay, or a green,
 * orange or red tank chosen by price. Non-empty overlays are appended in a fixed order and the map
 * is invalidated to redraw.
 */
package web.fulltank.comm.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import web.fulltank.comm.R;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.utils.CommonUtils;

public class StationOverlayManager {

	/**
	 * Keyed by companyId; later stations of a company join the overlay created by its first
	 * station that had a logo.
	 */
	private HashMap<String, StationOverlay> overlaysByCompany;
	/**
	 * Keyed by station id; one overlay for each station that has its own selected marker bitmap.
	 */
	private HashMap<String, StationOverlay> overlaysByStation;
	private List<Overlay> overlays;
	private StationOverlay greenMarkers;
	private StationOverlay redMarkers;
	private StationOverlay orangeMarkers;
	private ArrayList<GasStation> stations;
	private Context context;
	private MapView mapView;
	private boolean clickable;

	public StationOverlayManager(Context context, MapView mapView, ArrayList<GasStation> stations, boolean clickable) {
		this.context = context;
		this.clickable = clickable;
		this.mapView = mapView;
		overlays = mapView.getOverlays();
		this.stations = stations;
		overlaysByCompany = new HashMap<String, StationOverlay>();
		overlaysByStation = new HashMap<String, StationOverlay>();
	}

	public void onResume() {

	}

	public void onPause() {
	}

	public void updateOverlays(Double latitude, Double longitude) {
		overlays.clear();
		overlaysByCompany.clear();
		overlaysByStation.clear();

		StationOverlay positionOverlay = null;

		// Create current location overlay
		if (latitude != 0 && longitude != 0) {
			// Degrees become integer microdegrees, truncated: 35.6895 becomes 35689500.
			GeoPoint geoPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			OverlayItem overlayitem = new OverlayItem(geoPoint, "", "");
			positionOverlay = new StationOverlay(context, scaleIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_hof2_2x), context), clickable);
			positionOverlay.addItem(overlayitem);
		}

		greenMarkers = new StationOverlay(context, context.getResources().getDrawable(R.drawable.map_green_tank_2x), clickable);
		orangeMarkers = new StationOverlay(context, context.getResources().getDrawable(R.drawable.map_orange_tank_2x), clickable);
		redMarkers = new StationOverlay(context, context.getResources().getDrawable(R.drawable.map_red_tank_2x), clickable);

		for (int i = 0; i < stations.size(); i++) {

			// A non-numeric latitude or longitude throws NumberFormatException.
			double lat = Double.parseDouble(stations.get(i).latitude);
			double lng = Double.parseDouble(stations.get(i).longitude);

			GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			// The snippet is the station's list index, which StationOverlay parses on tap.
			OverlayItem overlayitem = new OverlayItem(geoPoint, stations.get(i).company + " - " + stations.get(i).name, String.valueOf(i));
			Bitmap marker = stations.get(i).markerSelected;
			Bitmap logo = stations.get(i).logoLarge;
			StationOverlay currentOverlay = null;
			// A station's own marker wins over its company's overlay, and an existing company
			// overlay wins over this station's logo, so only the first logo seen for a company is
			// used.
			if (marker != null) {
				currentOverlay = new StationOverlay(context, scaleIcon(marker, context), clickable);
				overlaysByStation.put(stations.get(i).id, currentOverlay);
			} else if (overlaysByCompany.containsKey(stations.get(i).companyId)) {
				currentOverlay = overlaysByCompany.get(stations.get(i).companyId);
			} else if (logo != null) {
				currentOverlay = new StationOverlay(context, scaleIcon(logo, context), clickable);
				overlaysByCompany.put(stations.get(i).companyId, currentOverlay);
			} else {
				// priceLevel 2 picks red, 0 picks green and any other value orange; the price is
				// read at the fuel and service indexes from the app settings.
				switch (CommonUtils.priceLevel(stations.get(i).prices[AppData.getInstance().settings.fuelType][AppData.getInstance().settings.serviceType])) {
				case 2: {
					currentOverlay = redMarkers;
					break;
				}
				case 0: {
					currentOverlay = greenMarkers;
					break;
				}
				default: {
					currentOverlay = orangeMarkers;
				}
				}
			}

			currentOverlay.addItem(overlayitem);
		}

		// Colour overlays go first, then company and station overlays in hash-map order, and the
		// position marker last, so it is drawn after all the others.
		if (greenMarkers.size() != 0) {
			overlays.add(greenMarkers);
		}
		if (redMarkers.size() != 0) {
			overlays.add(redMarkers);
		}
		if (orangeMarkers.size() != 0) {
			overlays.add(orangeMarkers);
		}

		for (Map.Entry<String, StationOverlay> entry : overlaysByCompany.entrySet()) {
			overlays.add(entry.getValue());
		}

		for (Map.Entry<String, StationOverlay> entry : overlaysByStation.entrySet()) {
			overlays.add(entry.getValue());
		}

		if (positionOverlay != null && positionOverlay.size() != 0) {
			overlays.add(positionOverlay);
		}

		mapView.invalidate();
	}

	/**
	 * Scales bitmap to fit a square of 100 density-independent pixels, keeping its aspect ratio by
	 * applying the smaller factor to both axes. With density 2.0 the square is 200 px, and a 400
	 * by 100 bitmap gets factors 0.5 and 2.0, so both become 0.5 and the result is 200 by 50.
	 */
	private BitmapDrawable scaleIcon(Bitmap bitmap, Context context) {

		float dpiScale = context.getResources().getDisplayMetrics().density;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int imageSize = 100;
		int newSize = Math.round(imageSize * dpiScale);

		float widthScale = ((float) newSize) / width;
		float heightScale = ((float) newSize) / height;

		if (widthScale <= heightScale) {
			heightScale = widthScale;
		} else {
			widthScale = heightScale;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(widthScale, heightScale);
		Bitmap scrbitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return new BitmapDrawable(scrbitmap);
	}
}
