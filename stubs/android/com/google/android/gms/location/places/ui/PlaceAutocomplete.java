// Stand-in for Google Play services' legacy PlaceAutocomplete (Google's place service is not used
// here): opens a small picker where a place name is typed, and reads its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/** Builds the intent of {@link PlacePickerActivity} and turns its result into a {@link Place}. */
public final class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;

    /** The result extra holding the typed name. */
    static final String EXTRA_PLACE_NAME = "place_name";

    private PlaceAutocomplete() {
    }

    /** Reads the picker's result Intent; the place has the typed name and coordinates 0, 0. */
    public static Place getPlace(Context context, Intent intent) {
        String name = intent.getStringExtra(EXTRA_PLACE_NAME);
        return new Place(name != null ? name : "", new LatLng(0, 0));
    }

    /** Makes the intent that opens the picker. */
    public static class IntentBuilder {

        /** The picker always fills the screen, so the mode is not kept. */
        public IntentBuilder(int mode) {
        }

        public Intent build(Activity activity) {
            return new Intent(activity, PlacePickerActivity.class);
        }
    }
}
