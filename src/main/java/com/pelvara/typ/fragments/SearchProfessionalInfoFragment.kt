/*
 * Shows one member's professional and office details as a read-only form, filled from the server.
 * onCreateView inflates the layout. onViewCreated then disables and clears the hints of thirteen
 * text fields, starts callApi and hides the update button. When the request succeeds, the first
 * record of the response's "data" array fills the fields. Each of the three action buttons is
 * shown only when its field holds text, and tapping one hands that text to the dialer or a
 * browser. A failed request is ignored, so the fields stay blank.
 */
package com.pelvara.typ.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.JsonHelper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; every lookup goes through requireView(), so each method here may only
 * run while the fragment's view exists.
 */
class SearchProfessionalInfoFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_professional_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Disabling every field makes the form display-only, since this screen only shows data
        // loaded from the server and never edits it.
        requireView().findViewById<EditText>(R.id.etOfficeName).isEnabled = false
        requireView().findViewById<EditText>(R.id.etAddressOne).isEnabled = false
        requireView().findViewById<EditText>(R.id.etAddressTwo).isEnabled = false
        requireView().findViewById<EditText>(R.id.etArea).isEnabled = false
        requireView().findViewById<EditText>(R.id.etState).isEnabled = false
        requireView().findViewById<EditText>(R.id.etCity).isEnabled = false
        requireView().findViewById<EditText>(R.id.etPincode).isEnabled = false
        requireView().findViewById<EditText>(R.id.etLandLine).isEnabled = false
        requireView().findViewById<EditText>(R.id.etOccupation).isEnabled = false
        requireView().findViewById<EditText>(R.id.etBusinessCategory).isEnabled = false
        requireView().findViewById<EditText>(R.id.etBusinessEmailAddress).isEnabled = false
        requireView().findViewById<EditText>(R.id.etBusinessWebsite).isEnabled = false
        requireView().findViewById<EditText>(R.id.etFacebookURL).isEnabled = false

        // Blank hints make a field with no server value appear empty rather than showing an input
        // prompt.
        requireView().findViewById<EditText>(R.id.etOfficeName).setHint("")
        requireView().findViewById<EditText>(R.id.etAddressOne).setHint("")
        requireView().findViewById<EditText>(R.id.etAddressTwo).setHint("")
        requireView().findViewById<EditText>(R.id.etArea).setHint("")
        requireView().findViewById<EditText>(R.id.etState).setHint("")
        requireView().findViewById<EditText>(R.id.etCity).setHint("")
        requireView().findViewById<EditText>(R.id.etPincode).setHint("")
        requireView().findViewById<EditText>(R.id.etLandLine).setHint("")
        requireView().findViewById<EditText>(R.id.etOccupation).setHint("")
        requireView().findViewById<EditText>(R.id.etBusinessCategory).setHint("")
        requireView().findViewById<EditText>(R.id.etBusinessEmailAddress).setHint("")
        requireView().findViewById<EditText>(R.id.etBusinessWebsite).setHint("")
        requireView().findViewById<EditText>(R.id.etFacebookURL).setHint("")

        // Called after the fields are disabled and cleared, so any text the response sets lands on
        // fields that are already display-only.
        callApi()
        // The layout's update button has no use on this read-only screen.
        requireView().findViewById<Button>(R.id.btnUpdate).visibility = View.GONE

        // Listeners are attached at once, but whether each button is visible is decided later in
        // onSuccess from the text it loaded.
        requireView()?.findViewById<Button>(R.id.btnLandLineCall)?.setOnClickListener { onClickLandLineCall() }
        requireView()?.findViewById<Button>(R.id.btnBusinessWebSiteCall)?.setOnClickListener { onClickBusinessWebSiteCall() }
        requireView()?.findViewById<Button>(R.id.btnFacebookUrlCall)?.setOnClickListener { onClickFacebookUrlCall() }
    }

    /*---------------------------------------------------------------------------------------------------------
    Call Api
    --------------------------------------------------------------------------------------------------------- */
    private fun callApi() {
        // The member id from the ApplicationLoader singleton is appended to the path, e.g. id 42
        // gives "Member/getMemberProfessionaldetailsById/42".
        ApiCallingHelper().callGetApi(
            context,
            "Member/getMemberProfessionaldetailsById/" + ApplicationLoader.getInstance().memberId,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // The user may have left the screen before the answer came
                    if (view == null) return
                    // The org.json constructors throw JSONException on text that is not a JSON
                    // object, or when "data" is missing or is not an array; nothing here catches
                    // it.
                    val json = JSONObject(response)
                    val jdata: JSONArray = json.getJSONArray("data")
                    // Only the first record is read. An empty array leaves every field blank and
                    // the buttons untouched.
                    if (jdata.length() > 0) {
                        val iJsonObject = jdata.getJSONObject(0)

                        // Each field maps to one key of the record: the office fields take the
                        // "office…" keys, plus "occupation", "businessCategory" and "facebookUrl".
                        requireView().findViewById<EditText>(R.id.etOfficeName)
                            .setText(JsonHelper.getString(iJsonObject, "officeName"))
                        requireView().findViewById<EditText>(R.id.etAddressOne)
                            .setText(JsonHelper.getString(iJsonObject, "officeAddress1"))
                        requireView().findViewById<EditText>(R.id.etAddressTwo)
                            .setText(JsonHelper.getString(iJsonObject, "officeAddress2"))
                        requireView().findViewById<EditText>(R.id.etArea)
                            .setText(JsonHelper.getString(iJsonObject, "officeArea"))
                        requireView().findViewById<EditText>(R.id.etState)
                            .setText(JsonHelper.getString(iJsonObject, "officeState"))
                        requireView().findViewById<EditText>(R.id.etCity)
                            .setText(JsonHelper.getString(iJsonObject, "officeCity"))
                        requireView().findViewById<EditText>(R.id.etPincode)
                            .setText(JsonHelper.getString(iJsonObject, "officePincode"))
                        requireView().findViewById<EditText>(R.id.etLandLine)
                            .setText(JsonHelper.getString(iJsonObject, "officePhoneNo"))
                        requireView().findViewById<EditText>(R.id.etOccupation)
                            .setText(JsonHelper.getString(iJsonObject, "occupation"))
                        requireView().findViewById<EditText>(R.id.etBusinessCategory)
                            .setText(JsonHelper.getString(iJsonObject, "businessCategory"))
                        requireView().findViewById<EditText>(R.id.etBusinessEmailAddress)
                            .setText(JsonHelper.getString(iJsonObject, "officeEmail"))
                        requireView().findViewById<EditText>(R.id.etBusinessWebsite)
                            .setText(JsonHelper.getString(iJsonObject, "officeWebsite"))
                        requireView().findViewById<EditText>(R.id.etFacebookURL)
                            .setText(JsonHelper.getString(iJsonObject, "facebookUrl"))

                        // A button's visibility follows its field's text, read back after setText:
                        // officePhoneNo "" makes it INVISIBLE, while "0221234567" makes it
                        // VISIBLE. INVISIBLE rather than GONE keeps the button's space, so the
                        // row's layout does not shift.
                        requireView().findViewById<Button>(R.id.btnLandLineCall).visibility =
                            if (requireView().findViewById<EditText>(R.id.etLandLine).text.toString().isEmpty()) {
                                View.INVISIBLE
                            } else {
                                View.VISIBLE
                            }
                        requireView().findViewById<Button>(R.id.btnBusinessWebSiteCall).visibility=
                            if (requireView().findViewById<EditText>(R.id.etBusinessWebsite).text.toString().isEmpty()) {
                                View.INVISIBLE
                            } else {
                                View.VISIBLE
                            }
                        requireView().findViewById<Button>(R.id.btnFacebookUrlCall).visibility =
                            if (requireView().findViewById<EditText>(R.id.etFacebookURL).text.toString().isEmpty()) {
                                View.INVISIBLE
                            } else {
                                View.VISIBLE
                            }
                    }
                }

                // Failures are swallowed: no message is shown, and the fields keep their blank,
                // disabled state.
                override fun onFailure(errorMessage: String) {
                }
            })
    }

    private fun onClickLandLineCall() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        val callIntent = Intent(Intent.ACTION_DIAL)
        val landLineField = requireView().findViewById<EditText>(R.id.etLandLine)
        val landLineNumber = landLineField.text

        // The field text is used as typed, e.g. "0221234567" becomes "tel:0221234567"; an empty
        // field gives a bare "tel:".
        callIntent.data = Uri.parse("tel:$landLineNumber")
        requireActivity().startActivity(callIntent)
    }

    private fun onClickBusinessWebSiteCall() {
        val urlIntent = Intent(Intent.ACTION_VIEW)
        // Reads the text that onSuccess put in the field, which is also what made this button
        // visible.
        val url = requireView().findViewById<EditText>(R.id.etBusinessWebsite).text.toString()
        // A value without a scheme, such as "example.com", gets "http://" as the ads' links do, so
        // a browser can claim it.
        urlIntent.data = Uri.parse(if (url.contains("http")) url else "http://$url")
        startActivity(urlIntent)
    }

    /**
     * Builds its link the same way as onClickBusinessWebSiteCall, only from the Facebook field.
     */
    private fun onClickFacebookUrlCall() {
        val urlIntent = Intent(Intent.ACTION_VIEW)
        val url = requireView().findViewById<EditText>(R.id.etFacebookURL).text.toString()
        urlIntent.data = Uri.parse(if (url.contains("http")) url else "http://$url")
        startActivity(urlIntent)
    }
}
