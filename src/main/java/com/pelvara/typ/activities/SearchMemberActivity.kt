/*
 * Search-filter form that reads the current filter values from the launching intent, shows them in
 * its fields, lets the user change them, and returns them to the caller. Branch, blood group and
 * business category are chosen from dialogs, and the native place comes from the
 * place-autocomplete screen. The branch and business-category lists are fetched from the server on
 * the first tap, and a successful fetch reopens the dialog. Branch id, branch name and blood group
 * are kept in fields as they change. The other values are read back from the views when the search
 * is sent, and the result intent uses the same extra keys that onCreate reads.
 */
package com.pelvara.typ.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.pelvara.typ.ApplicationConstants
import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.models.BranchModel
import com.pelvara.typ.utils.Utility
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import kotlinx.android.synthetic.main.activity_search_member.*

import org.json.JSONObject

class SearchMemberActivity : AppCompatActivity() {

    /**
     * Stays 0 when the intent has no "branchId"; it changes only when a branch is picked in the
     * branch dialog.
     */
    private var branchSelectedId: Int = 0
    private var branchName: String = ""

    private var surname: String = ""
    private var name: String = ""
    private var nativePlace: String = ""
    private var mobileNumber: String = ""
    /**
     * Returned from this field rather than from tvSelectBloodGroup; the blood-group dialog updates
     * both at once.
     */
    private var bloodGroup: String = ""
    private var businessCategory: String = ""
    private var area: String = ""
    private var typmember: String = ""
    private var kishoreMandal: String = ""

    /**
     * Filled in the same loop as branchModels, so a dialog index into branchNames finds its model
     * at the same index in branchModels.
     */
    var branchNames = arrayOf<String>()
    var branchModels = arrayListOf<BranchModel>()
    /**
     * Empty until the first successful fetch; onClickBusinessCategory treats an empty array as not
     * yet loaded.
     */
    var businessCategoryNames = arrayOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_member)

        tvTitle.text = resources.getString(R.string.str_search_member)

        llRight.visibility = View.INVISIBLE
        llLeft.setOnClickListener {
            onBackPressed()
        }

        /** getting all parameters from intent */
        branchSelectedId = intent.getIntExtra("branchId", 0)
        // Every string extra here is read with !!, so a launch that omits any of these keys throws
        // in onCreate; the caller must send each key, if only as an empty string.
        branchName = getIntent().getStringExtra("branchName")!!
        surname = getIntent().getStringExtra("surname")!!
        name = getIntent().getStringExtra("name")!!
        nativePlace = getIntent().getStringExtra("native")!!
        mobileNumber = getIntent().getStringExtra("mobileNo")!!
        bloodGroup = getIntent().getStringExtra("bloodGroup")!!
        businessCategory = getIntent().getStringExtra("businessCategory")!!
        area = getIntent().getStringExtra("resArea")!!
        // Both checkbox keys contain literal single quotes, and onClickSearch writes back under
        // exactly the same keys.
        typmember = getIntent().getStringExtra("'TYP Member'")!!
        kishoreMandal = getIntent().getStringExtra("'Kishore Mandal'")!!

        tvSelectBranchName.text = branchName
        etSurname.setText(surname)
        etName.setText(name)
        tvNative.setText(nativePlace)
        etMobileNumber.setText(mobileNumber)
        tvSelectBloodGroup.text = bloodGroup
        tvSelectBusinessCategory.text = businessCategory
        etArea.setText(area)
        // A checkbox is checked for any non-empty value, and onClickSearch writes back either the
        // quoted label or "". The state therefore survives a round trip.
        cbTYPMember.isChecked = typmember.isNotEmpty()
        cbKishoreMandal.isChecked = kishoreMandal.isNotEmpty()


        tvNative.setOnClickListener { onClickNative() }

        rlSelectBranchName.setOnClickListener {
            onClickBranch()
        }

        rlSelectBusinessCategory.setOnClickListener {
            onClickBusinessCategory()
        }

        rlSelectBloodGroup.setOnClickListener {
            onClickBloodGroup()
        }

        btnSearch.setOnClickListener {
            onClickSearch()
        }
    }

    /**
     * Opened by a tap on the native field; the result arrives in onActivityResult under request
     * code 39.
     */
    private fun onClickNative() {

        try {
            val builder = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)

            startActivityForResult(builder.build(this), ApplicationConstants.PLACE_AUTOCOMPLETE_REQUEST_CODE_NATIVE)

        } catch (e: Exception) {
            Log.e("caplaceex", e.toString())
        }

    }

    private fun onClickSearch() {

        val data = Intent()

        // Branch values come from the fields, which start as the intent values and change only
        // through the branch dialog.
        data.putExtra("branchId", branchSelectedId)
        data.putExtra("branchName", branchName)

        data.putExtra("surname", etSurname.text.toString())
        data.putExtra("name", etName.text.toString())
        data.putExtra("native", tvNative.text.toString())
        data.putExtra("mobileNo", etMobileNumber.text.toString())
        data.putExtra("bloodGroup", bloodGroup)
        // Read from the text view because the category dialog updates only the view; the
        // businessCategory field keeps the value from the intent.
        data.putExtra("businessCategory", tvSelectBusinessCategory.text.toString())
        data.putExtra("resArea", etArea.text.toString())

        data.putExtra("'TYP Member'", if (cbTYPMember.isChecked) "'TYP Member'" else "")
        data.putExtra("'Kishore Mandal'", if (cbKishoreMandal.isChecked) "'Kishore Mandal'" else "")

        // The result is set before the activity closes so the caller receives it.
        setResult(Activity.RESULT_OK, data)
        onBackPressed()
    }


    private fun onClickBloodGroup() {

        var builder = AlertDialog.Builder(this)

        // The click index i points into the same string-array resource, which is looked up again
        // for the chosen value.
        builder.setItems(R.array.blood_group_arrays) { dialogInterface: DialogInterface, i: Int ->


            dialogInterface.dismiss()

            bloodGroup = resources.getStringArray(R.array.blood_group_arrays)[i]

            tvSelectBloodGroup.text = resources.getStringArray(R.array.blood_group_arrays)[i]

        }

        val view: View = layoutInflater.inflate(R.layout.dialog_title, null)

        view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_blood_group)

        builder.setCustomTitle(view)

        builder.create().show()

    }

    private fun onClickBranch() {

        // An empty list means the branches are not loaded, or the last load returned none. The
        // fetch's success callback calls back into this method to show the dialog.
        if (branchModels.isNotEmpty()) {

            val builder = AlertDialog.Builder(this)
            // The index which is valid for branchModels because callGetBranchList adds one model
            // per name, in the same order.
            builder.setItems(branchNames) { dialog: DialogInterface, which: Int ->

                branchSelectedId = branchModels[which].id
                branchName = branchModels[which].name

                tvSelectBranchName.text = branchModels[which].name
            }

            val view: View = layoutInflater.inflate(R.layout.dialog_title, null)

            view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_branch_name)

            builder.setCustomTitle(view)

            builder.create().show()
        } else {
            callGetBranchList()
        }

    }

    private fun callGetBranchList() {
        // Both lists are reset before the request so a repeated fetch does not append duplicate
        // models; onSuccess replaces branchNames with one sized to the response.
        branchNames = arrayOf("")
        branchModels = arrayListOf()

        ApiCallingHelper().callGetApi(this, "Branch/getAllBranch", object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val jsonArray = JSONObject(response).getJSONArray("data")

                // For a "data" array of three entries, this creates three empty strings, and the
                // loop then fills them by index.
                branchNames = Array(jsonArray.length()) { "" }
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)

                    branchNames[i] = jsonObject.getString("branchName")

                    branchModels.add(
                        BranchModel(
                            JsonHelper.getInt(jsonObject, "branchId"),
                            JsonHelper.getString(jsonObject, "branchName"),
                            JsonHelper.getString(jsonObject, "status")
                        )
                    )
                }
                // With an empty "data" array, branchModels stays empty and no dialog opens; the
                // next tap asks again.
                if (branchModels.size > 0) onClickBranch()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    private fun onClickBusinessCategory() {

        // Loaded on the first tap; a failed fetch leaves the list empty, so the next tap asks again.
        if (businessCategoryNames.isNotEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setItems(businessCategoryNames) { dialog: DialogInterface, which: Int ->
                tvSelectBusinessCategory.text = businessCategoryNames[which]
            }

            val view: View = layoutInflater.inflate(R.layout.dialog_title, null)

            view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_business_category)

            builder.setCustomTitle(view)

            builder.create().show()

        } else {
            callGetBusinessCategoryList()
        }
    }

    private fun callGetBusinessCategoryList() {
        // Nothing is reset here because onSuccess swaps in a new array instead of appending.
        ApiCallingHelper().callGetApi(this, "Member/getBusinessCategory", object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val jsonArray = JSONObject(response).getJSONArray("data")

                // The array is replaced with one sized to the response.
                businessCategoryNames = Array(jsonArray.length()) { "" }
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)

                    businessCategoryNames[i] = jsonObject.getString("businessCategoryName")
                }
                // An empty list opens nothing; the next tap asks again.
                if (businessCategoryNames.isNotEmpty()) onClickBusinessCategory()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    /**
     * The two dialogs handle their own choices, so only the place picker returns a result here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only handles the place picker started with request code 39; the place's name becomes the
        // native filter.
        if (resultCode == Activity.RESULT_OK && requestCode == ApplicationConstants.PLACE_AUTOCOMPLETE_REQUEST_CODE_NATIVE) {
            tvNative.text = PlaceAutocomplete.getPlace(this@SearchMemberActivity, data!!).name
        }
    }
}
