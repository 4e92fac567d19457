/*
 * Shows a member's personal details read-only on a screen hosted by SearchProfileActivity.
 * onViewCreated locks the form and clears the hints, then starts callApi, which fetches the record
 * and fills the fields in its success callback. It then hides the editing controls and wires the
 * two dial buttons. Those buttons read their numbers back from the fields the callback filled. The
 * host activity's memberType and memberShipNo decide which optional rows are shown.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.activities.SearchProfileActivity
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.JsonHelper

import org.json.JSONObject

class SearchRegisteredInfoFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes false so the view is not attached to the container here, because the fragment
        // manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_search_registered_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every field is disabled so the user can't edit it, since this screen only displays data
        // that another member owns.
        requireView().findViewById<EditText>(R.id.etSurname).isEnabled = false
        requireView().findViewById<EditText>(R.id.etName).isEnabled = false
        requireView().findViewById<EditText>(R.id.etFatherName).isEnabled = false
        requireView().findViewById<EditText>(R.id.etEmailAddress).isEnabled = false
        requireView().findViewById<EditText>(R.id.etAddressOne).isEnabled = false
        requireView().findViewById<EditText>(R.id.etAddressTwo).isEnabled = false
        requireView().findViewById<EditText>(R.id.etArea).isEnabled = false
        requireView().findViewById<EditText>(R.id.etCity).isEnabled = false
        requireView().findViewById<EditText>(R.id.etState).isEnabled = false
        requireView().findViewById<EditText>(R.id.etPincode).isEnabled = false
        requireView().findViewById<EditText>(R.id.etEducation).isEnabled = false
        requireView().findViewById<EditText>(R.id.etNative).isEnabled = false
        requireView().findViewById<EditText>(R.id.etSpouseName).isEnabled = false
        requireView().findViewById<EditText>(R.id.etMobileNumber).isEnabled = false
        requireView().findViewById<EditText>(R.id.etAlternateContactNumber).isEnabled = false

        // Hints are blanked on the same fields and on three TextViews, so an empty value or a
        // failed request leaves a blank field rather than an input prompt.
        requireView().findViewById<EditText>(R.id.etSurname).hint = ""
        requireView().findViewById<EditText>(R.id.etName).hint = ""
        requireView().findViewById<EditText>(R.id.etFatherName).hint = ""
        requireView().findViewById<EditText>(R.id.etEmailAddress).hint = ""
        requireView().findViewById<EditText>(R.id.etAddressOne).hint = ""
        requireView().findViewById<EditText>(R.id.etAddressTwo).hint = ""
        requireView().findViewById<EditText>(R.id.etArea).hint = ""
        requireView().findViewById<EditText>(R.id.etCity).hint = ""
        requireView().findViewById<EditText>(R.id.etState).hint = ""
        requireView().findViewById<EditText>(R.id.etPincode).hint = ""
        requireView().findViewById<EditText>(R.id.etEducation).hint = ""
        requireView().findViewById<EditText>(R.id.etNative).hint = ""
        requireView().findViewById<EditText>(R.id.etSpouseName).hint = ""
        requireView().findViewById<EditText>(R.id.etMobileNumber).hint = ""
        requireView().findViewById<EditText>(R.id.etAlternateContactNumber).hint = ""
        requireView().findViewById<TextView>(R.id.tvBloodGroup).hint = ""
        requireView().findViewById<TextView>(R.id.tvDOA).hint = ""
        requireView().findViewById<TextView>(R.id.tvDOB).hint = ""

        // The request is only started here, and the fields stay empty until onSuccess runs.
        callApi()

        // The layout's editing controls are hidden because this screen never saves changes.
        requireView().findViewById<Button>(R.id.btnUpdate).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llEdit).visibility = View.GONE

        // Each dial button reads its number from its field at click time, so it uses whatever
        // onSuccess last wrote there.
        requireView().findViewById<Button>(R.id.btnMobileNumberCall).setOnClickListener {
            onClickMobileNumberCall()
        }
        requireView().findViewById<Button>(R.id.btnAlternateContactNumberCall).setOnClickListener {
            onClickAlternateContactNumberCall()
        }
        // This member type has no anniversary or spouse details to show
        if ((activity as SearchProfileActivity).memberType.lowercase() == "Kishore Mandal".lowercase()) {
            requireView().findViewById<TextView>(R.id.tvDOAtext).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvDOA).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvSponsorName).visibility=View.GONE
            requireView().findViewById<EditText>(R.id.etSpouseName).visibility=View.GONE
        }

        // A membership number of "0" hides the row with INVISIBLE rather than GONE, so it still
        // takes up its space in the layout; any other string is shown as given.
        if((activity as SearchProfileActivity).memberShipNo=="0")
        {
            requireView().findViewById<LinearLayout>(R.id.llMemberShipNo).visibility=View.INVISIBLE
        }
        else{
            requireView().findViewById<LinearLayout>(R.id.llMemberShipNo).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvMemberShipNo).text=(activity as SearchProfileActivity).memberShipNo
        }
    }

    /**
     * Builds a GET path from ApplicationLoader's memberId, not from the host activity, then fills
     * the form when the request succeeds.
     */
    private fun callApi() {
        val apiCallingHelper = ApiCallingHelper()
        val apiName = "Member/getMemberPersonaldetailsById/" + ApplicationLoader.getInstance().memberId
        apiCallingHelper.callGetApi(context, apiName, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // The user may have left the screen before the answer came
                if (view == null) return
                // JSONObject and getJSONArray throw JSONException if the body is not a JSON object
                // or has no "data" array, and nothing in the callback catches it.
                val jsonObject = JSONObject(response)
                val jsonArray = jsonObject.getJSONArray("data")
                // Only the first element of "data" is used. An empty array leaves every field
                // blank.
                if (jsonArray.length() > 0) {
                    val innerJsonObject = jsonArray.getJSONObject(0)
                    // Each field takes the value of one key through JsonHelper.getString; the key
                    // names come from the server's response.
                    requireView().findViewById<EditText>(R.id.etSurname)
                        .setText(JsonHelper.getString(innerJsonObject, "lname"))
                    requireView().findViewById<EditText>(R.id.etName)
                        .setText(JsonHelper.getString(innerJsonObject, "fname"))
                    requireView().findViewById<EditText>(R.id.etFatherName)
                        .setText(JsonHelper.getString(innerJsonObject, "mname"))
                    requireView().findViewById<EditText>(R.id.etEmailAddress)
                        .setText(JsonHelper.getString(innerJsonObject, "email"))
                    requireView().findViewById<EditText>(R.id.etAddressOne)
                        .setText(JsonHelper.getString(innerJsonObject, "resAddress1"))
                    requireView().findViewById<EditText>(R.id.etAddressTwo)
                        .setText(JsonHelper.getString(innerJsonObject, "resAddress2"))
                    requireView().findViewById<EditText>(R.id.etArea)
                        .setText(JsonHelper.getString(innerJsonObject, "resArea"))
                    requireView().findViewById<EditText>(R.id.etCity)
                        .setText(JsonHelper.getString(innerJsonObject, "resCity"))
                    requireView().findViewById<EditText>(R.id.etState)
                        .setText(JsonHelper.getString(innerJsonObject, "resState"))
                    requireView().findViewById<EditText>(R.id.etPincode)
                        .setText(JsonHelper.getString(innerJsonObject, "resPincode"))
                    requireView().findViewById<EditText>(R.id.etEducation)
                        .setText(JsonHelper.getString(innerJsonObject, "qualification"))
                    requireView().findViewById<TextView>(R.id.tvBloodGroup)
                        .setText(JsonHelper.getString(innerJsonObject, "bloodgroup"))
                    requireView().findViewById<EditText>(R.id.etNative)
                        .setText(JsonHelper.getString(innerJsonObject, "native"))
                    requireView().findViewById<EditText>(R.id.etSpouseName)
                        .setText(JsonHelper.getString(innerJsonObject, "spouseName"))
                    // An empty "doa" gives an empty label. Otherwise the raw value goes to
                    // DateHelper.getFormattedDate along with the patterns "dd/MM/yyyy hh:mm" and
                    // "dd/MM/yyyy".
                    requireView().findViewById<TextView>(R.id.tvDOA)
                        .setText(if (JsonHelper.getString(
                                innerJsonObject,
                                "doa"
                            ).length == 0
                        ) "" else DateHelper.getFormattedDate(
                            "dd/MM/yyyy hh:mm",
                            "dd/MM/yyyy", JsonHelper.getString(innerJsonObject, "doa")
                        ))
                    // The birth date is handled the same way as the anniversary date above, but
                    // uses the "dob" key.
                    requireView().findViewById<TextView>(R.id.tvDOB)
                        .setText(if (JsonHelper.getString(
                                innerJsonObject,
                                "dob"
                            ).length == 0
                        ) "" else DateHelper.getFormattedDate(
                            "dd/MM/yyyy hh:mm",
                            "dd/MM/yyyy", JsonHelper.getString(innerJsonObject, "dob")
                        ))
                    // The alternate number comes from the "resPhoneNo" key.
                    requireView().findViewById<EditText>(R.id.etMobileNumber)
                        .setText(JsonHelper.getString(innerJsonObject, "mobileNo"))
                    requireView().findViewById<EditText>(R.id.etAlternateContactNumber)
                        .setText(JsonHelper.getString(innerJsonObject, "resPhoneNo"))
                    // The fetched member's picture; the load skips the memory and disk caches, so
                    // a changed picture at the same path is fetched again.
                    Glide.with(requireContext()).asBitmap()
                        .load(JsonHelper.getString(innerJsonObject, "profilePicPath"))
                        .apply(
                            RequestOptions()
                                .error(R.drawable.logo)
                                .placeholder(R.drawable.logo)
                                .transform(CircleCrop())
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                        ).into(requireView().findViewById(R.id.ivProfile))
                    // A button is hidden when its field is empty after filling, so a missing
                    // number gives no dial action. INVISIBLE keeps the button's space so the row
                    // does not shift.
                    requireView().findViewById<Button>(R.id.btnMobileNumberCall).visibility =
                        if (requireView().findViewById<EditText>(R.id.etMobileNumber).text.toString().length == 0) View.INVISIBLE else View.VISIBLE
                    requireView().findViewById<Button>(R.id.btnAlternateContactNumberCall).visibility =
                        if (requireView().findViewById<EditText>(R.id.etAlternateContactNumber).text.toString().length == 0) View.INVISIBLE else View.VISIBLE
                }
            }

            // A failed request does nothing, so the form stays blank.
            override fun onFailure(errorMessage: String) {}
        })
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is needed. The field's text is added after "tel:" exactly as it is.
     */
    private fun onClickMobileNumberCall() {
        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.data =
            Uri.parse("tel:" + requireView().findViewById<EditText>(R.id.etMobileNumber).text)
        requireActivity().startActivity(callIntent)
    }

    /**
     * This works the same as onClickMobileNumberCall, but takes its number from the alternate
     * contact field.
     */
    private fun onClickAlternateContactNumberCall() {
        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.data =
            Uri.parse("tel:" + requireView().findViewById<EditText>(R.id.etAlternateContactNumber).text)
        requireActivity().startActivity(callIntent)
    }
}
