/*
 * Runs a registration form that collects a branch, first and last name, mobile number, date of
 * birth and an optional cropped profile photo, then sends them as one multipart request. The
 * branch list is fetched only when the branch row is tapped while none are cached. It is then held
 * in branchModels and branchNames, which the picker dialog reads by the same index. A photo moves
 * from pick to an optional storage permission request, then to crop, then to compression when it
 * is large; only the final file path in selectedImagePath reaches the upload. The date listener
 * keeps calenderBirthDate and the year, month and day fields in step, and the register button runs
 * checkValidation before onClickRegister.
 */
package com.pelvara.typ.activities

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationConstants
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.cropimage.CropImage
import com.pelvara.typ.cropimage.CropImageView
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.PermissionHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.helpers.ToastHelper.displayDialog
import com.pelvara.typ.helpers.ValidationHelper
import com.pelvara.typ.models.BranchModel
import com.pelvara.typ.utils.Utility

import id.zelory.compressor.Compressor

import java.io.File
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_register.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {

    /**
     * Path of the cropped, and possibly compressed, photo file that onClickRegister uploads; it
     * stays empty until a crop succeeds.
     */
    private var selectedImagePath: String? = ""
    /**
     * String form of the picked image URI. It is kept between the pick result and a later
     * permission grant so the crop can start from it.
     */
    private var pickedImagePath: String? = ""
    /**
     * Both collections are refilled together in callGetBranchList, so dialog row i always maps to
     * branchModels[i].
     */
    var branchModels: ArrayList<BranchModel> = ArrayList()
    var branchNames: Array<String> = arrayOf()
    /**
     * A value of 0 means no branch has been chosen, and checkValidation refuses to submit in that
     * state.
     */
    private var branchSelectedId: Int = 0
    /**
     * These seed DatePickerDialog; month is zero-based like Calendar.MONTH, so March is stored as
     * 2.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    /**
     * The last accepted birth date, which onClickRegister formats for the request. It starts as
     * today, but the label stays empty until a date is picked, so validation still demands a pick.
     */
    private var calenderBirthDate: Calendar =
        Calendar.getInstance()

    /**Select Date listener*/
    private val pickerListener =
        DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->


            val pickedDate = calenderBirthDate.clone() as Calendar
            // The clone leaves calenderBirthDate untouched until the date passes the check below;
            // picking 5 March 2001 sets YEAR 2001, MONTH 2 and DAY_OF_MONTH 5.
            pickedDate.set(Calendar.YEAR, year)
            pickedDate.set(Calendar.MONTH, month)
            pickedDate.set(Calendar.DAY_OF_MONTH, day)

            try {


                val currentDate = Calendar.getInstance().time
                // pickedDate keeps the hour, minute and second of the calendar it was cloned from,
                // so birthDate is not midnight when it is compared.
                val birthDate = pickedDate.time

                // A date that compareDate flags against today is rejected with a message, and the
                // label, the calendar sent on upload and the stored year, month and day keep the
                // last accepted date.
                if (DateHelper.compareDate(currentDate, birthDate)) {
                    ToastHelper.displayInfo(R.string.str_please_select_proper_date_of_birth)
                } else {
                    calenderBirthDate = pickedDate
                    // These fields seed the next DatePickerDialog, so it reopens on the last date
                    // accepted.
                    this.year = year
                    this.month = month
                    this.day = day
                    // With the example date the label reads "05 Mar 2001"; checkValidation tests
                    // only that this label is non-empty.
                    tvDateOfBirth?.text = DateHelper.getFormattedDate(
                        "dd MMM yyyy",
                        calenderBirthDate
                    )
                }
            } catch (ex: Exception) {
                LogHelper.e(ex.message!!)
            }


        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        tvTitle.text = resources.getString(R.string.str_register)
        // INVISIBLE hides the right header slot but keeps its space in the layout.
        llRight.visibility = View.INVISIBLE
        // The back control goes through the onBackPressed override below, not the default back
        // handling.
        llLeft.setOnClickListener { onBackPressed() }

        ivEdit.setOnClickListener { onClickEditProfile() }

        rlSelectBranch.setOnClickListener { onClickBranch() }
        tvDateOfBirth.setOnClickListener { onClickDateOfBirth() }

        // The request is built only after every validation step has passed.
        btnRegister.setOnClickListener {
            if (checkValidation()) {
                onClickRegister()
            }
        }

        // The date state is reset to now, so the first picker opens on today and the stored
        // calendar carries the current time of day.
        calenderBirthDate =
            Calendar.getInstance()
        year = calenderBirthDate.get(Calendar.YEAR)
        month = calenderBirthDate.get(Calendar.MONTH)
        day = calenderBirthDate.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Check Validation
     */
    private fun checkValidation(): Boolean {
        // The branches are tried in order, and the first failing one shows its dialog and returns.
        // With no branch and an empty first name, only the branch message appears. Text checks use
        // isEmpty, so a field holding only spaces passes.
        when {
            branchSelectedId == 0 -> {
                displayDialog(
                    this,
                    R.string.str_please_select_branch
                )
                return false
            }

            etFirstName.text.toString().isEmpty() -> {
                displayDialog(
                    this,
                    R.string.str_please_enter_first_name
                )
                return false
            }

            etLastName.text.toString().isEmpty() -> {
                displayDialog(
                    this,
                    R.string.str_please_enter_last_name
                )
                return false
            }

            etMobileNumber.text.toString().isEmpty() -> {
                displayDialog(
                    this,
                    R.string.str_please_enter_mobile_number
                )
                return false
            }

            // The number is rejected when isInvalidMobileNumber returns true, so that helper's
            // result is read as "invalid".
            ValidationHelper.isInvalidMobileNumber(
                etMobileNumber.text.toString()
            ) -> {
                displayDialog(
                    this,
                    R.string.str_please_enter_valid_mobile_number
                )
                return false
            }

            // The check reads the visible label, not calenderBirthDate, because the label is set
            // only when a date is accepted.
            tvDateOfBirth.text.toString().isEmpty() -> {
                displayDialog(
                    this,
                    R.string.str_please_select_date_of_birth
                )
                return false
            }
        }
        return true
    }

    /**
     * One text part is added per field in a fixed order, the photo is appended when present, and
     * the list is posted to Member/registerMember. On success the server message is shown and the
     * screen closes. On failure the screen stays open with its fields filled, so the user can send
     * again.
     */
    private fun onClickRegister() {
        val listMultipart =
            ArrayList<MultipartBody.Part>()
        listMultipart.add(
            MultipartBody.Part.createFormData(
                "branchId", branchSelectedId.toString()
            )
        )
        listMultipart.add(
            MultipartBody.Part.createFormData(
                "fname", etFirstName.text.toString()
            )
        )
        listMultipart.add(
            MultipartBody.Part.createFormData(
                "lname", etLastName.text.toString()
            )
        )
        listMultipart.add(
            MultipartBody.Part.createFormData(
                "mobileNo",
                etMobileNumber.text.toString()
            )
        )
        // The birth date is sent in a different pattern from the label, for example 2001-03-05
        // while the label shows 05 Mar 2001.
        listMultipart.add(
            MultipartBody.Part.createFormData(
                "dob", DateHelper.getFormattedDate(
                    "yyyy-MM-dd",
                    calenderBirthDate
                )
            )
        )
        listMultipart.add(
            MultipartBody.Part.createFormData(
                "deviceType", ApplicationConstants.ANDROID
            )
        )
        listMultipart.add(
            MultipartBody.Part.createFormData(
                "deviceToken",
                ApplicationLoader.getInstance().fcmToken.toString()
            )
        )
        listMultipart.add(
            MultipartBody.Part.createFormData(
                "userType", "Non-Member"
            )
        )
        // referedBy is sent as an empty field on every registration.
        listMultipart.add(
            MultipartBody.Part.createFormData(
                "referedBy",
                ""
            )
        )

        // An empty path means no photo was cropped, so the form is sent without a profilePicPath
        // part; the path is non-null only because it starts as "" and is then set only from a
        // cropped file's path.
        if (selectedImagePath!!.isNotEmpty()) {
            val file = File(selectedImagePath)
            val reqFile = RequestBody.create(MediaType.parse("image/*"), file)
            listMultipart.add(
                MultipartBody.Part.createFormData(
                    "profilePicPath", file.name, reqFile
                )
            )
        }

        ApiCallingHelper().callMultipartApi(
            this,
            "Member/registerMember",
            listMultipart,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    ToastHelper.displayInfo(message)
                    finish()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )
    }

    private fun onClickBranch() {

        // A non-empty cache opens the picker at once; an empty one starts a fetch, and its success
        // path calls back into this method.
        if (branchModels.size > 0) {
            val builder = AlertDialog.Builder(this)

            // which is the tapped row index, valid in branchModels because both lists were filled
            // in the same loop.
            builder.setItems(branchNames) { _, which ->
                branchSelectedId = branchModels[which].id
                tvSelectBranch.text = branchModels[which].name
            }

            // The inflated dialog_title view replaces the default dialog title so the header
            // matches the app's own title bar.
            val viewCustomTitle = layoutInflater.inflate(R.layout.dialog_title, null)
            viewCustomTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_branch_name)
            builder.setCustomTitle(viewCustomTitle)
            val dialog = builder.create()
            dialog.show()
        } else {
            callGetBranchList()
        }
    }

    /**
     * Get Branch list from server
     */
    private fun callGetBranchList() {
        // Both lists are reset before the request, so a repeated fetch rebuilds them instead of
        // appending duplicate branches.
        branchNames = arrayOf("")
        branchModels = ArrayList()

        ApiCallingHelper().callGetApi(
            this,
            "Branch/getAllBranch",
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObject = JSONObject(response)
                    val dataArray = jsonObject.getJSONArray("data")
                    // The names array is sized to the response length and replaced whole, since
                    // arrays cannot grow like branchModels.
                    branchNames = Array(dataArray.length()) {
                        ""
                    }

                    for (i in 0 until dataArray.length()) {
                        val `object` = dataArray.getJSONObject(i)
                        // The name and the model at index i come from the same JSON object, which
                        // keeps the two lists aligned.
                        branchNames[i] = `object`.getString("branchName")
                        branchModels.add(
                            BranchModel(
                                JsonHelper.getInt(`object`, "branchId"),
                                JsonHelper.getString(`object`, "branchName"),
                                JsonHelper.getString(`object`, "status")
                            )
                        )
                    }

                    // This reopens the picker now that branchModels is filled; with no branches
                    // it stays closed, so the fetch does not repeat.
                    if (branchModels.size > 0) onClickBranch()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )
    }

    private fun onClickDateOfBirth() {
        val datePickerDialog =
            DatePickerDialog(
                this, pickerListener, year, month,
                day
            )
        // maxDate blocks future days inside the picker; the listener's compareDate check still
        // runs on whatever is chosen.
        datePickerDialog.datePicker.maxDate = Date().time
        datePickerDialog.show()
    }

    private fun onClickEditProfile() {
        // When the permission check fails, no picker starts here; the permissionApprove callback
        // in onRequestPermissionsResult calls this method again once access is granted.
        if (PermissionHelper.getInstance(this)
                .checkPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
        ) {
            CropImage.startPickImageActivity(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionHelper handles the result of the storage request made by onClickEditProfile.
        // The check below handles the separate request made after an image was picked.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode, permissions, grantResults, object :
                PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    onClickEditProfile()
                }
            })
        // 201: read-storage permission requested after picking an image; the crop starts once it is granted
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE && permissions.size == 1 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // The permission result carries no URI, so the crop starts from pickedImagePath saved
            // in onActivityResult.
            CropImage.activity(Uri.parse(pickedImagePath))
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or crop returns another result code and changes nothing, so the earlier
        // photo and path stay in place.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // image picked
                CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE -> {
                    // The picked content URI is kept apart, so a cancelled crop leaves
                    // selectedImagePath at the last cropped file (or empty).
                    pickedImagePath =
                        CropImage.getPickImageResultUri(this, data).toString()

                    if (CropImage.isReadExternalStoragePermissionsRequired(
                            this,
                            Uri.parse(pickedImagePath)
                        )
                    ) {
                        // requestPermissions exists only from API 23, so the runtime request is
                        // guarded by this version check.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                            requestPermissions(
                                arrayOf(
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                ), CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE
                            )
                    } else {
                        // When no storage permission is needed, the crop opens straight away with
                        // its guidelines shown.
                        CropImage.activity(Uri.parse(pickedImagePath))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(this)
                    }
                }

                // image cropped
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    val resultUri = result.uri
                    try {

                        // The crop result is a file URI, so its path can be opened directly as a
                        // File.
                        selectedImagePath = resultUri.path
                        val file = File(selectedImagePath)
                        // The limit is 1048576 bytes (1 MiB). A 3 MB crop is replaced by the
                        // compressed copy's path, while a 900 KB crop is uploaded as it is.
                        if (file.length() > 1048576L) {
                            selectedImagePath = Compressor(this)
                                .compressToFile(
                                    File(selectedImagePath)
                                ).absolutePath
                        }

                        // Disk and memory caching are skipped, so a new crop written to the same
                        // path shows fresh instead of a stale bitmap. The logo covers both loading
                        // and failure.
                        Glide.with(this)
                            .asBitmap()
                            .load(selectedImagePath)
                            .apply(
                                RequestOptions().error(R.drawable.logo)
                                    .placeholder(R.drawable.logo)
                                    .transform(CircleCrop())
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                            )
                            .into(ivProfile)
                    } catch (e: Exception) {
                        LogHelper.e(e.message!!)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // super.onBackPressed is not called, so leaving the screen by the header button or the
        // system back key both go through Utility.killActivity.
        Utility.killActivity(this)
    }
}
