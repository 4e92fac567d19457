/*
 * Shows and edits the signed-in member's personal details, and starts a membership request from
 * the same screen. onCreateView seeds the date-picker state from the cached date of birth, and
 * onViewCreated fetches the stored details by memberId to fill the form before wiring the pickers
 * and buttons. Place pickers report back through onActivityResult, keyed by request code, while
 * blood group and anniversary date come from dialogs. Update checks the required fields, then
 * sends every field plus any locally chosen images as one multipart request. Register works out
 * the age from the shown birth date, loads the age bands per member type, and routes to one of two
 * confirm-and-request flows.
 */
package com.pelvara.typ.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationConstants
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.activities.MainActivity
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.google.android.gms.location.places.ui.PlaceAutocomplete

import java.io.File
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.dialog_title.view.*
import kotlinx.android.synthetic.main.fragment_profile_registered_info.view.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * Holds the picker date and the age bands read from the member-type response in plain fields,
 * which are rebuilt whenever the fragment is created again.
 */
class ProfileRegisteredInfoFragment : Fragment() {

    /**
     * Backs the date picker opened from tvDOA. It starts as the user's date of birth, parsed in
     * onCreateView, and then takes each picked date.
     */
    private var calenderBirthDate = Calendar.getInstance()
    /**
     * year, month and day mirror calenderBirthDate so the next picker opens at the last date
     * chosen. month is zero-based, as Calendar.MONTH is, so May is 4.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0

    /**
     * Age bands filled per member type from Member/getMemberType. Each stays 0 until a matching
     * entry arrives, so on first use every range is 0..0.
     */
    var AgeLower=0
    var AgeUpper=0
    var KishorAgeLower=0
    var KishorAgeUpper=0
    var TypMemberLowerAge=0
    var TypMemberUpperAge=0
    /**
     * Holds the member type of the entry the loop in onClickRegisterAsMember read last.
     */
    var memberType=""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The dob string from the cached login data is parsed as dd/MM/yyyy hh:mm, so "15/05/1990
        // 10:00" gives year 1990, month 4 and day 15.
        calenderBirthDate = DateHelper.getFormattedCalendar("dd/MM/yyyy hh:mm", LoginHelper.getInstance().userData.dob)
        year = calenderBirthDate.get(Calendar.YEAR)
        month = calenderBirthDate.get(Calendar.MONTH)
        day = calenderBirthDate.get(Calendar.DAY_OF_MONTH)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile_registered_info, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Loads the image at the stored local path each time the screen resumes, with memory and
        // disk caching both off, so a file at the same path is read afresh rather than taken from
        // a cache.
        Glide.with(requireActivity()).asBitmap().load(ApplicationLoader.getInstance().imagePath).apply(
            RequestOptions().error(R.drawable.logo).placeholder(R.drawable.logo).transform(CircleCrop()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(
            requireView().ivProfile)

        // Same for the photo ID, falling back to the photoid drawable while loading and on error.
        Glide.with(requireActivity()).asBitmap().load(ApplicationLoader.getInstance().photoIdImagePath).apply(
            RequestOptions().error(R.drawable.photoid).placeholder(R.drawable.photoid).transform(CircleCrop()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(
            requireView().ivProfile1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loading starts before the listeners are set. Its callbacks return at once if the view is
        // gone when the response arrives.
        callApi()

        view.btnUpdate.setOnClickListener { onClickUpdate() }
        // The cast needs MainActivity as the host activity. The flag passed is true for llEdit and
        // false for llEdit1.
        view.llEdit.setOnClickListener { (context as MainActivity).onClickEditProfile(true) }
        view.llEdit1.setOnClickListener { (context as MainActivity).onClickEditProfile(false) }
        view.tvBloodGroup.setOnClickListener { onClickBloodGroup() }
        view.tvDOA.setOnClickListener { onClickDOA() }
        view.tvNative.setOnClickListener { onClickNative() }
        view.tvCity.setOnClickListener { onClickCity() }
        view.tvState.setOnClickListener { onClickState() }

        view.btnRegisterAsMember.setOnClickListener { onClickRegisterAsMember() }

        // Both sides are lower-cased, so the type test ignores case. Kishore Mandal members get no
        // anniversary date, sponsor name or spouse name fields.
        if (LoginHelper.getInstance().userData.memberType.toLowerCase().equals("Kishore Mandal".toLowerCase()))
        {
            view.tvDOAtext.visibility = View.GONE
            view.tvDOA.visibility = View.GONE
            view.tvSponsorName.visibility = View.GONE
            view.etSpouseName.visibility = View.GONE
        }

    }

    /**
     * Opens the full-screen place picker for the city; the chosen name comes back in
     * onActivityResult.
     */
    private fun onClickCity() {
        try {
            // build throws when Google Play services is missing or needs repair. The catch only
            // logs, so the tap then does nothing.
            val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                .build(context as AppCompatActivity)
            // The request codes must match the branches in onActivityResult: 37 for the city, 38
            // for the state, 39 for the native place.
            startActivityForResult(intent, ApplicationConstants.PLACE_AUTOCOMPLETE_REQUEST_CODE)
        } catch (e: Exception) {
            Log.e("caplaceex", e.toString())
        }

    }

    private fun onClickState() {
        try {
            val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                .build(context as AppCompatActivity)
            // The state picker uses the literal 38, which the matching branch in onActivityResult
            // also uses.
            startActivityForResult(intent, 38)
        } catch (e: Exception) {
            Log.e("caplaceex", e.toString())
        }

    }

    /**
     * Opens the same picker for the native place, under its own request code so the result fills
     * tvNative.
     */
    private fun onClickNative() {
        try {
            val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                .build(context as AppCompatActivity)
            startActivityForResult(intent, ApplicationConstants.PLACE_AUTOCOMPLETE_REQUEST_CODE_NATIVE)
        } catch (e: Exception) {
            Log.e("caplaceex", e.toString())
        }

    }

    /**
     * Cancelled picks leave the fields unchanged. On RESULT_OK, data is required to be non-null.
     * Each place name is upper-cased, so "Pune" is shown as "PUNE".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                ApplicationConstants.PLACE_AUTOCOMPLETE_REQUEST_CODE -> requireView().tvCity.text = PlaceAutocomplete.getPlace(requireActivity(), data!!).name.toString().toUpperCase()
                38 -> requireView().tvState.text = PlaceAutocomplete.getPlace(requireActivity(), data!!).name.toString().toUpperCase()

                ApplicationConstants.PLACE_AUTOCOMPLETE_REQUEST_CODE_NATIVE -> {

                    val place = PlaceAutocomplete.getPlace(requireActivity(), data!!)
                    requireView().tvNative.text=place.name.toString().toUpperCase()

                }
            }

        }
    }

    /**
     * Fetches the details for the cached memberId with a GET and fills the form from the first
     * element of the data array. An empty array leaves the form as laid out.
     */
    private fun callApi() {

        ApiCallingHelper().callGetApi(context, "Member/getMemberPersonaldetailsById/" + LoginHelper.getInstance().userData.memberId, object : ApiCallingInterface {

            override fun onSuccess(response: String, message: String) {
                // The user may have left the screen before the answer came
                if (view == null) return

                // The response must be JSON with a data array; only index 0 is read.
                val jsonObject = JSONObject(response)
                val data = jsonObject.getJSONArray("data")

                if (data.length() > 0) {

                    val personalDetails = data.getJSONObject(0)

                    requireView().etSurname.setText(JsonHelper.getString(personalDetails, "lname"))
                    requireView().etName.setText(JsonHelper.getString(personalDetails, "fname"))
                    requireView().etFatherName.setText(JsonHelper.getString(personalDetails, "mname"))
                    requireView().etEmailAddress.setText(JsonHelper.getString(personalDetails, "email"))
                    requireView().etAddressOne.setText(JsonHelper.getString(personalDetails, "resAddress1"))
                    requireView().etAddressTwo.setText(JsonHelper.getString(personalDetails, "resAddress2"))
                    requireView().etArea.setText(JsonHelper.getString(personalDetails, "resArea"))
                    requireView().tvCity.setText(JsonHelper.getString(personalDetails, "resCity").toString().toUpperCase())
                    requireView().tvState.setText(JsonHelper.getString(personalDetails, "resState").toString().toUpperCase())
                    requireView().etPincode.setText(JsonHelper.getString(personalDetails, "resPincode"))
                    requireView().etEducation.setText(JsonHelper.getString(personalDetails, "qualification"))
                    requireView().tvBloodGroup.text = JsonHelper.getString(personalDetails, "bloodgroup")
                    requireView().tvNative.text = JsonHelper.getString(personalDetails, "native")
                    requireView().etSpouseName.setText(JsonHelper.getString(personalDetails, "spouseName"))
                    // membershipNo is shown as integer text. A value of 0 hides its row further
                    // down.
                    requireView().tvMemberShipNo.text = JsonHelper.getInt(personalDetails, "membershipNo").toString()
                    requireView().etIntroducedBy.setText(JsonHelper.getString(personalDetails, "referedBy"))
                    // doa and dob arrive as dd/MM/yyyy hh:mm and are shown as dd/MM/yyyy, so
                    // "15/05/1990 10:00" shows "15/05/1990". An empty value is shown empty without
                    // being parsed.
                    requireView().tvDOA.text = if (JsonHelper.getString(personalDetails, "doa").isEmpty()) "" else DateHelper.getFormattedDate("dd/MM/yyyy hh:mm", "dd/MM/yyyy", JsonHelper.getString(personalDetails, "doa"))
                    requireView().tvDOB.text = if (JsonHelper.getString(personalDetails, "dob").isEmpty()) "" else DateHelper.getFormattedDate("dd/MM/yyyy hh:mm", "dd/MM/yyyy", JsonHelper.getString(personalDetails, "dob"))
                    requireView().etMobileNumber.setText(JsonHelper.getString(personalDetails, "mobileNo"))
                    requireView().etAlternateContactNumber.setText(JsonHelper.getString(personalDetails, "resPhoneNo"))

                    // Glide replaces any earlier request on the same view, so a server image
                    // arriving after onResume replaces the locally loaded one.
                    Glide.with(context!!).asBitmap().load(JsonHelper.getString(personalDetails, "profilePicPath")).apply(
                        RequestOptions().error(R.drawable.logo).placeholder(R.drawable.logo).transform(CircleCrop()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(
                        requireView().ivProfile)

                    // Unlike the load in onResume, the server photo ID is not circle-cropped.
                    Glide.with(context!!).asBitmap().load(JsonHelper.getString(personalDetails, "photoIdPath")).apply(
                        RequestOptions().error(R.drawable.photoid).placeholder(R.drawable.photoid).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(
                        requireView().ivProfile1)

                    // A membership number of 0 hides the row but keeps its space, since INVISIBLE
                    // still takes part in layout.
                    if (requireView().tvMemberShipNo.text.equals("0"))
                    {
                        requireView().llMemberShipNo.visibility = View.INVISIBLE
                    }else{
                        requireView().llMemberShipNo.visibility = View.VISIBLE
                    }

                    // A paid member gets no register button. getBoolean requires isPaid to be
                    // present in the record.
                    requireView().btnRegisterAsMember.visibility = if (personalDetails.getBoolean("isPaid")) View.GONE else View.VISIBLE
                }
            }

            // A failed load is told, and the update is taken away, so the blank form can't be saved
            // over the stored details.
            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
                // The safe calls are needed because the view may already be destroyed when the
                // failure arrives.
                view?.btnUpdate?.visibility = View.GONE
            }
        })
    }

    /**
     * Checks the required fields in order and stops at the first empty one, so only one message
     * shows at a time. Email, city, pincode, education, blood group, native, spouse, mobile,
     * introducer, alternate number and anniversary date are not checked.
     */
    private fun checkValidation(): Boolean {
        if (requireView().etSurname.text.toString().isEmpty()) {
            ToastHelper.displayInfo(R.string.str_enter_surname)
            return false
        }
        if (requireView().etName.text.toString().isEmpty()) {
            ToastHelper.displayInfo(R.string.str_enter_name)
            return false
        }
        if (requireView().etFatherName.text.toString().isEmpty()) {
            ToastHelper.displayInfo(R.string.str_enter_father_name)
            return false
        }

        if (requireView().etAddressOne.text.toString().isEmpty()) {
            ToastHelper.displayInfo(R.string.str_enter_address_line_one)
            return false
        }

        if (requireView().etAddressTwo.text.toString().isEmpty()) {
            ToastHelper.displayInfo(R.string.str_enter_address_line_two)
            return false
        }

        if (requireView().etArea.text.toString().isEmpty()) {
            ToastHelper.displayInfo(R.string.str_enter_area)
            return false
        }

        // The state is a TextView, filled from the server data or the state picker.
        if (requireView().tvState.text.toString().isEmpty()) {
            ToastHelper.displayInfo(R.string.str_enter_state)
            return false
        }

        return true
    }

    /**
     * Sends the whole form only after checkValidation passes; nothing is sent when a required
     * field is empty.
     */
    private fun onClickUpdate() {
        if (checkValidation()) {

            // Each part name is the form field the server reads; city and state are upper-cased
            // again here, as typed values may not have come from the picker.
            val parts = ArrayList<MultipartBody.Part>()
            parts.add(MultipartBody.Part.createFormData("lname", requireView().etSurname.text.toString()))
            parts.add(MultipartBody.Part.createFormData("fname", requireView().etName.text.toString()))
            parts.add(MultipartBody.Part.createFormData("mname", requireView().etFatherName.text.toString()))
            parts.add(MultipartBody.Part.createFormData("email", requireView().etEmailAddress.text.toString()))
            parts.add(MultipartBody.Part.createFormData("resAddress1", requireView().etAddressOne.text.toString()))
            parts.add(MultipartBody.Part.createFormData("resAddress2", requireView().etAddressTwo.text.toString()))
            parts.add(MultipartBody.Part.createFormData("resArea", requireView().etArea.text.toString()))
            parts.add(MultipartBody.Part.createFormData("resCity", requireView().tvCity.text.toString().toUpperCase()))
            parts.add(MultipartBody.Part.createFormData("resState", requireView().tvState.text.toString().toUpperCase()))
            parts.add(MultipartBody.Part.createFormData("resPincode", requireView().etPincode.text.toString()))
            parts.add(MultipartBody.Part.createFormData("qualification", requireView().etEducation.text.toString()))
            parts.add(MultipartBody.Part.createFormData("bloodGroup", requireView().tvBloodGroup.text.toString()))
            parts.add(MultipartBody.Part.createFormData("native", requireView().tvNative.text.toString()))
            parts.add(MultipartBody.Part.createFormData("spouseName", requireView().etSpouseName.text.toString()))
            parts.add(MultipartBody.Part.createFormData("mobileNo", requireView().etMobileNumber.text.toString()))
            parts.add(MultipartBody.Part.createFormData("referedBy", requireView().etIntroducedBy.text.toString()))
            parts.add(MultipartBody.Part.createFormData("resPhoneNo", requireView().etAlternateContactNumber.text.toString()))
            // Branch and member identity come from the cached login data, not from the form.
            parts.add(MultipartBody.Part.createFormData("branchId", LoginHelper.getInstance().userData.branchId.toString()))
            parts.add(MultipartBody.Part.createFormData("branchName", LoginHelper.getInstance().userData.branchName))
            parts.add(MultipartBody.Part.createFormData("memberId", LoginHelper.getInstance().userData.memberId.toString()))
            // The anniversary date goes from the displayed dd/MM/yyyy to yyyy-MM-dd, so 15/05/2015
            // is sent as 2015-05-15.
            parts.add(MultipartBody.Part.createFormData("doa", DateHelper.getFormattedDate("dd/MM/yyyy", "yyyy-MM-dd", requireView().tvDOA.text.toString())))

            if (ApplicationLoader.getInstance().imagePath.isNotEmpty()) {
                val originalFile = File(ApplicationLoader.getInstance().imagePath)
                val rbe = RequestBody.create(MediaType.parse("image/*"), originalFile)
                val multi = MultipartBody.Part.createFormData("profilePicPath", originalFile.name, rbe)
                parts.add(multi)
            }
            if (ApplicationLoader.getInstance().photoIdImagePath.isNotEmpty()) {
                val photoIdFile = File(ApplicationLoader.getInstance().photoIdImagePath)
                val rbe = RequestBody.create(MediaType.parse("image/*"), photoIdFile)
                val multi = MultipartBody.Part.createFormData("PhotoId", photoIdFile.name, rbe)
                parts.add(multi)
            }

            ApiCallingHelper().callMultipartApi(context, "Member/updateMemberPersonal", parts, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {

                    // Status 1 means the server accepted the update. The returned profilePicPath
                    // is written into the cached user data, and reassigning userData runs the
                    // setter with the changed object.
                    val jsonObject = JSONObject(response)
                    val status = jsonObject.getInt("status")
                    if (status == 1) {
                        val data = jsonObject.getJSONObject("data")
                        val profilePicPath = data.getString("profilePicPath")

                        val userData = LoginHelper.getInstance().userData
                        userData.profilePicPath = profilePicPath
                        LoginHelper.getInstance().userData = userData
                    }

                    // The cache update above comes before the view check, so it still applies when
                    // the user has left the screen.
                    if (view == null) return
                    ToastHelper.displayDialog(this@ProfileRegisteredInfoFragment.context, message)
                }

                override fun onFailure(errorMessage: String) {
                    if (view == null) return
                    ToastHelper.displayDialog(this@ProfileRegisteredInfoFragment.context, errorMessage)
                }
            })
        }
    }

    /**
     * Shows the blood groups from the string array and puts the tapped one, chosen by its index
     * into the same array, into tvBloodGroup.
     */
    private fun onClickBloodGroup() {

        val builder = AlertDialog.Builder(requireActivity()).setItems(R.array.blood_group_arrays) { dialog, which ->
            dialog.dismiss()
            requireView().tvBloodGroup.text = resources.getStringArray(R.array.blood_group_arrays)[which]
        }
        // The root is null because the dialog supplies the title's parent.
        val customTitle = layoutInflater.inflate(R.layout.dialog_title, null)
        customTitle.tvTitle.setText(R.string.str_select_blood_group)
        builder.setCustomTitle(customTitle)
        builder.create().show()
    }

    /**
     * Date picker for the anniversary date, sharing calenderBirthDate and year, month and day as
     * its state.
     */
    private fun onClickDOA() {
        val pickerListener = DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->
            calenderBirthDate.set(Calendar.YEAR, selectedYear)
            calenderBirthDate.set(Calendar.MONTH, selectedMonth)
            calenderBirthDate.set(Calendar.DAY_OF_MONTH, selectedDay)
            year = selectedYear
            month = selectedMonth
            day = selectedDay

            try {
                // When DateHelper.compareDate returns true for today against the picked date, a
                // message shows and tvDOA keeps its text. Otherwise the picked date is shown as
                // dd/MM/yyyy.
                if (DateHelper.compareDate(Calendar.getInstance().time, calenderBirthDate.time)) {
                    ToastHelper.displayInfo(R.string.str_please_select_proper_date_of_birth)
                } else {
                    requireView()?.tvDOA?.text = DateHelper.getFormattedDate("dd/MM/yyyy", calenderBirthDate)
                }
            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }
        }

        // Opens at the last chosen date, or at the date of birth at first. maxDate set to now
        // keeps future dates out of the picker.
        val datePickerDialog = DatePickerDialog(requireActivity(), pickerListener, year, month, day)
        datePickerDialog.datePicker.maxDate = Date().time
        datePickerDialog.show()
    }

    /**
     * Requires introducer text and a local photo ID path, then asks for confirmation. On confirm
     * it posts the memberId to Member/updateIsRequest and toasts the server's message.
     */
    private fun onClickRegisterAsTYPMember() {
        if (requireView().etIntroducedBy.text.isEmpty()) {
            ToastHelper.displayInfo(R.string.str_enter_introdused)
        } else {
            if (ApplicationLoader.getInstance().photoIdImagePath.isEmpty())
                ToastHelper.displayInfo(R.string.str_upload_image)
            else {
                ToastHelper.displayDialogOkCancel(context, resources.getString(R.string.str_typ_member_dialog), object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        val map = HashMap<String, Any>()
                        map["memberId"] = LoginHelper.getInstance().userData.memberId
                        ApiCallingHelper().callPostApi(context, "Member/updateIsRequest", map, object : ApiCallingInterface {
                            override fun onSuccess(response: String, message: String) {
                                ToastHelper.displayInfo(message)
                            }

                            override fun onFailure(errorMessage: String) {
                                ToastHelper.displayInfo(errorMessage)
                            }
                        })
                    }
                })
            }
        }
    }


    /**
     * Same checks, endpoint and body as onClickRegisterAsTYPMember; only the confirmation text
     * differs.
     */
    private fun onClickRegisterAsKishorMandalMember() {
        if (requireView().etIntroducedBy.text.isEmpty()) {
            ToastHelper.displayInfo(R.string.str_enter_introdused)
        } else {
            if (ApplicationLoader.getInstance().photoIdImagePath.isEmpty())
                ToastHelper.displayInfo(R.string.str_upload_image)
            else {
                ToastHelper.displayDialogOkCancel(context, resources.getString(R.string.str_kishor_mandal_member), object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        val map = HashMap<String, Any>()
                        map["memberId"] = LoginHelper.getInstance().userData.memberId
                        ApiCallingHelper().callPostApi(context, "Member/updateIsRequest", map, object : ApiCallingInterface {
                            override fun onSuccess(response: String, message: String) {
                                ToastHelper.displayInfo(message)
                            }

                            override fun onFailure(errorMessage: String) {
                                ToastHelper.displayInfo(errorMessage)
                            }
                        })
                    }
                })
            }
        }
    }


    /**
     * Does nothing while tvDOB is empty, since no age can be worked out.
     */
    private fun onClickRegisterAsMember()
    {
        if(requireView().tvDOB.text.toString().isNotEmpty())
        {
            // Age in whole years, used to pick which membership the user can apply for
            val calendar = DateHelper.getFormattedCalendar("dd/MM/yyyy", requireView().tvDOB.text.toString())
            // For example, born 20/08/2000 with today 15/05/2024: 2024 minus 2000 gives 24. With
            // zero-based months, 4*100+15=415 is below 7*100+20=720, so one is taken off and the
            // age is 23.
            val presentDate = Calendar.getInstance()
            // Whole years: the difference of the years, less one while this year's birthday is
            // still ahead.
            val age = presentDate.get(Calendar.YEAR) - calendar.get(Calendar.YEAR) -
                    if (presentDate.get(Calendar.MONTH) * 100 + presentDate.get(Calendar.DAY_OF_MONTH) <
                            calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH)) 1 else 0

            // The age bands are fetched again on every tap, and the age computed above is captured
            // for the callback.
            ApiCallingHelper().callGetApi(context, "Member/getMemberType", object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    if (view == null) return

                    val jsonObject = JSONObject(response)
                    val jsonArray = jsonObject.getJSONArray("data")

                    // When a type appears more than once, the later entry's bounds overwrite the
                    // earlier ones.
                    for (i in 0 until jsonArray.length()) {

                        val jsonObject = jsonArray.getJSONObject(i)
                        memberType=jsonObject.getString("memberType")

                        if(memberType.equals("Kishore Mandal"))
                        {
                            KishorAgeLower=jsonObject.getInt("ageLowerLimit")
                            KishorAgeUpper=jsonObject.getInt("ageUpperLimit")
                        }
                        else if(memberType.equals("TYP Member"))
                        {
                            TypMemberLowerAge=jsonObject.getInt("ageLowerLimit")
                            TypMemberUpperAge=jsonObject.getInt("ageUpperLimit")
                        }
                        else if(memberType.equals("Non Member") && memberType.equals("Retired"))
                        {
                            AgeLower=jsonObject.getInt("ageLowerLimit")
                            AgeUpper=jsonObject.getInt("ageUpperLimit")
                        }
                    }

                    // The bands are inclusive and the Kishore Mandal band is tested first, so with
                    // 14..25 and 18..45 an age of 20 goes to Kishore Mandal. A type absent from
                    // the response keeps its earlier bounds, 0..0 on first use. An age in neither
                    // band gets the non-member dialog.
                    if(age in KishorAgeLower..KishorAgeUpper)
                    {
                        onClickRegisterAsKishorMandalMember()
                    }
                    else if(age in TypMemberLowerAge..TypMemberUpperAge)
                    {
                        onClickRegisterAsTYPMember()
                    }
                    else {
                        ToastHelper.displayDialog(context!!, R.string.str_NonMember_Retired)
                    }
                }
                // Failures are only toasted; no form field changes.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
        }
    }
}
