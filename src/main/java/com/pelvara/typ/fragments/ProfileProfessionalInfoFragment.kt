/*
 * Shows and edits a member's office and business details on one form. When the view is made,
 * callApi loads the stored details for the logged-in member into the fields. onClickUpdate later
 * reads the same fields back under the same keys and posts them. The business category is chosen
 * from a dialog whose names are fetched on the first tap and kept in businessCategoryNames, which
 * both the tap handler and the fetch read and write. Request callbacks may arrive after the user
 * has left, so most of them check the view before touching the fields.
 */
package com.pelvara.typ.fragments

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.pelvara.typ.ApplicationConstants
import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.google.android.gms.location.places.ui.PlaceAutocomplete

import java.util.HashMap

import org.json.JSONObject

class ProfileProfessionalInfoFragment : Fragment() {
    /**
     * Holds the names shown in the category dialog. Empty means not yet loaded, a single empty
     * string means a fetch is under way, and anything else is the loaded list in the order the
     * server sent it.
     */
    var businessCategoryNames: Array<String> = arrayOf()
    /**
     * Both request codes take the same constant, so a result that passes the check in
     * onActivityResult is handled alike whichever picker started it.
     */
    private val pickStateRequestCode = ApplicationConstants.PLACE_AUTOCOMPLETE_REQUEST_CODE
    private val pickCityRequestCode = ApplicationConstants.PLACE_AUTOCOMPLETE_REQUEST_CODE

    /**
     * Only inflates the form; loading and listeners wait for onViewCreated, where requireView can
     * be used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_professional_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Call api to get professional info detail
        callApi()
        //Click on update button to update professional info
        requireView().findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            onClickUpdate()
        }

        //Call function on click of select business category relative layout
        requireView().findViewById<RelativeLayout>(R.id.rlSelectBusinessCategory)
                .setOnClickListener { onClickBusinessCategory() }
    }

    /**
     * Opens the full-screen place search built from the fragment's host, which the cast requires
     * to be an AppCompatActivity. The result returns to onActivityResult under
     * pickStateRequestCode, and a failure while building the intent is only logged.
     */
    private fun onClickState() {
        try {
            val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                    .build(context as AppCompatActivity)
            startActivityForResult(intent, pickStateRequestCode)
        } catch (e: Exception) {
            Log.e("caplaceex", e.message!!)
        }
    }

    /**
     * Same search as onClickState, started under pickCityRequestCode.
     */
    private fun onClickCity() {
        try {
            val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                    .build(context as AppCompatActivity)
            startActivityForResult(intent, pickCityRequestCode)
        } catch (e: Exception) {
            Log.e("caplaceex", e.message!!)
        }
    }

    /**
     * Only an OK result under the state code is handled. The chosen place's coordinates are turned
     * back into addresses with at most one match, and that first match's sub-admin area and admin
     * area are read as city and state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pickStateRequestCode && resultCode == Activity.RESULT_OK) {
            val place = PlaceAutocomplete.getPlace(context!!, data!!)

            val geocoder = Geocoder(context)
            val addresses = geocoder.getFromLocation(place.latLng.latitude,
                    place.latLng.longitude, 1)

            val cityName = addresses[0].subAdminArea
            val stateName = addresses[0].adminArea
        }
    }

    //Call api to get all the professional info detail and set the data to the fields
    private fun callApi() {
        // The path ends with the logged-in member's id, so the details loaded are the current
        // user's; LoginHelper must already hold user data when the view is made.
        ApiCallingHelper().callGetApi(context,
                "Member/getMemberProfessionaldetailsById/" + LoginHelper.getInstance().userData.memberId,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        // The user may have left the screen before the answer came
                        if (view == null) return
                        val jsonObject = JSONObject(response)
                        // Only the first element of the data array is used, and an empty array
                        // leaves every field as the layout set it.
                        val jsonArray = jsonObject.getJSONArray("data")
                        if (jsonArray.length() > 0) {
                            val jsonObjectProfessionalDetails = jsonArray.getJSONObject(0)
                            // Each field is filled from the key that onClickUpdate sends it back
                            // under, so a renamed key has to change in both places. The state and
                            // city fields carry tv ids but are read as EditText here and in the
                            // update alike.
                            requireView().findViewById<EditText>(R.id.etOfficeName).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officeName"))
                            requireView().findViewById<EditText>(R.id.etAddressOne).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officeAddress1"))
                            requireView().findViewById<EditText>(R.id.etAddressTwo).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officeAddress2"))
                            requireView().findViewById<EditText>(R.id.etArea).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officeArea"))
                            requireView().findViewById<EditText>(R.id.tvState).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officeState"))
                            requireView().findViewById<EditText>(R.id.tvCity).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officeCity"))
                            requireView().findViewById<EditText>(R.id.etPincode).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officePincode"))
                            requireView().findViewById<EditText>(R.id.etLandLine).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officePhoneNo"))
                            requireView().findViewById<EditText>(R.id.etOccupation).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "occupation"))
                            // The category goes into a TextView, the same one the picker dialog
                            // writes to.
                            requireView().findViewById<TextView>(R.id.tvSelectBusinessCategory).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "businessCategory"))
                            requireView().findViewById<EditText>(R.id.etBusinessEmailAddress).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officeEmail"))
                            requireView().findViewById<EditText>(R.id.etBusinessWebsite).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "officeWebsite"))
                            requireView().findViewById<EditText>(R.id.etFacebookURL).setText(JsonHelper.getString(jsonObjectProfessionalDetails, "facebookUrl"))
                        }
                    }

                    // A failed load is told, and the update is taken away, so the blank form can't be
                    // saved over the stored details.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                        view?.findViewById<Button>(R.id.btnUpdate)?.visibility = View.GONE
                    }
                })
    }

    private fun onClickUpdate() {
        // The body is built from whatever the fields hold at the tap, so values left unchanged
        // after a load are sent back as they were, and an empty field is sent as an empty string.
        val map = HashMap<String, Any>()
        map["businessCategory"] = requireView().findViewById<TextView>(R.id.tvSelectBusinessCategory).text.toString()
        // The member id comes from the login data rather than the form, so the update targets the
        // logged-in member.
        map["memberId"] = LoginHelper.getInstance().userData.memberId
        map["officeName"] = requireView().findViewById<EditText>(R.id.etOfficeName).text.toString()
        map["officeAddress1"] = requireView().findViewById<EditText>(R.id.etAddressOne).text.toString()
        map["officeAddress2"] = requireView().findViewById<EditText>(R.id.etAddressTwo).text.toString()
        map["officeCity"] = requireView().findViewById<EditText>(R.id.tvCity).text.toString()
        map["officePincode"] = requireView().findViewById<EditText>(R.id.etPincode).text.toString()
        map["officePhoneNo"] = requireView().findViewById<EditText>(R.id.etLandLine).text.toString()
        map["officeArea"] = requireView().findViewById<EditText>(R.id.etArea).text.toString()
        map["officeState"] = requireView().findViewById<EditText>(R.id.tvState).text.toString()
        map["officeEmail"] = requireView().findViewById<EditText>(R.id.etBusinessEmailAddress).text.toString()
        map["officeWebsite"] = requireView().findViewById<EditText>(R.id.etBusinessWebsite).text.toString()
        map["occupation"] = requireView().findViewById<EditText>(R.id.etOccupation).text.toString()
        map["facebookUrl"] = requireView().findViewById<EditText>(R.id.etFacebookURL).text.toString()

        // Both outcomes are shown as a dialog with the server's text, and the view check drops the
        // dialog if the user has already left.
        ApiCallingHelper().callPostApi(context, "Member/updateMemberProfessional", map, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (view == null) return
                ToastHelper.displayDialog(context, message)
            }

            override fun onFailure(errorMessage: String) {
                if (view == null) return
                ToastHelper.displayDialog(context, errorMessage)
            }
        })
    }

    //This function is use to call business category list and display the list to the select dialog and select item from list
    private fun onClickBusinessCategory() {
        // If the list is empty, this fetches it, and the fetch calls this method again when it
        // brings at least one name.
        if (businessCategoryNames.isNotEmpty()) {
            // Picking an item only writes the name into the category field; nothing is sent until
            // the update button is tapped.
            val builder = AlertDialog.Builder(requireActivity())
            builder.setItems(businessCategoryNames) { _, i ->
                requireView().findViewById<TextView>(R.id.tvSelectBusinessCategory).text = businessCategoryNames[i]
            }
            // The title comes from the dialog_title layout, inflated without a parent because the
            // dialog attaches it.
            val customTitleLayout = layoutInflater.inflate(R.layout.dialog_title, null)
            val tvTitle = customTitleLayout.findViewById<TextView>(R.id.tvTitle)
            tvTitle.setText(R.string.str_select_business_category)
            builder.setCustomTitle(customTitleLayout)
            builder.create().show()
        } else {
            // Example: the first tap finds an empty list and starts the fetch. When the fetch
            // returns, say, three names, it calls back into this method, and the dialog shows
            // those three.
            callGetBusinessCategoryList()
        }
    }

    //This function is use to put value to api params and call api to get business category list and set data to business category string array
    private fun callGetBusinessCategoryList() {
        // A single empty name marks the request as under way; a failed request empties the list
        // again, so the next tap asks again.
        businessCategoryNames = arrayOf("")
        ApiCallingHelper().callGetApi(context, "Member/getBusinessCategory",
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        val jsonObject = JSONObject(response)
                        val jsonArray = jsonObject.getJSONArray("data")
                        // The array is sized to the response before it is filled, so a new fetch
                        // replaces the list instead of adding to it. For a data array of three
                        // objects the names land at 0, 1 and 2 in the server's order. getString
                        // throws JSONException when an entry has no businessCategoryName.
                        businessCategoryNames = Array(jsonArray.length()) { "" }
                        var jsonObjectForBusinessCategory: JSONObject
                        for (i in 0 until jsonArray.length()) {
                            jsonObjectForBusinessCategory = jsonArray.getJSONObject(i)
                            businessCategoryNames[i] = jsonObjectForBusinessCategory.getString("businessCategoryName")
                        }
                        // The dialog opens once the data arrives, so the user gets the list
                        // after a single tap. An empty "data" opens nothing; the next tap asks again.
                        if (businessCategoryNames.isNotEmpty()) onClickBusinessCategory()
                    }

                    // Clearing the list lets the next tap fetch again, rather than showing the
                    // single empty marker.
                    override fun onFailure(errorMessage: String) {
                        businessCategoryNames = arrayOf()
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
    }
}
