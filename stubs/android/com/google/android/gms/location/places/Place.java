// Stand-in for Google Play services' legacy Place (Google's place service is not used here): the
// place the stand-in picker returns.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** A place picked by name; the picker knows no coordinates, so they are 0, 0. */
public class Place {

    private final CharSequence name;
    private final LatLng latLng;

    public Place(CharSequence name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
