// Stand-in for the Google Maps v1 add-on (not served by any registry). It draws no map tiles; it
// keeps the overlays, zoom, centre and satellite state the app sets, and hands a tap to them.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private boolean satellite;
    int zoomLevel = 1;
    GeoPoint center = new GeoPoint(0, 0);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public void setSatellite(boolean on) {
        satellite = on;
    }

    public boolean isSatellite() {
        return satellite;
    }

    /** The stand-in draws no controls. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /**
     * A tap at the point goes to the overlays, topmost (last added) first, until one takes it.
     */
    public boolean tap(GeoPoint point) {
        // Not in the real MapView, which gets taps from touch events.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTap(point, this))
                return true;
        }
        return false;
    }
}
