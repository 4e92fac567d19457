// Stand-in for Google Play services' LatLng (Google's place service is not used here): the
// coordinates a stand-in Place carries.
package com.google.android.gms.maps.model;

/** A latitude and longitude in degrees. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
