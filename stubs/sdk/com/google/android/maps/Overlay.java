// Stand-in for the Google Maps v1 add-on (not served by any registry): a layer drawn over the map.
package com.google.android.maps;

public abstract class Overlay {
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
