// Stand-in for Google Play services' place autocomplete screen (Google's place service is not used
// here): a field for a place name and an OK button.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The screen {@link PlaceAutocomplete.IntentBuilder} opens: OK returns RESULT_OK with the typed
 * name, read back by {@link PlaceAutocomplete#getPlace}; Back returns RESULT_CANCELED.
 */
public class PlacePickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText etPlace = new EditText(this);
        etPlace.setHint("Place name");
        etPlace.setSingleLine(true);
        Button btnOk = new Button(this);
        btnOk.setText("OK");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME,
                        etPlace.getText().toString().trim()));
                finish();
            }
        });
        layout.addView(etPlace, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(btnOk, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}
