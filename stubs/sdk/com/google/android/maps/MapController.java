// Stand-in for the Google Maps v1 add-on (not served by any registry): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        // No clamping to the zoom range, unlike the real one.
        mapView.zoomLevel = zoomLevel;
        return zoomLevel;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
    }
}
