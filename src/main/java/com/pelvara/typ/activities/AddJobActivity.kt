/*
 * Lets the member create a job post or edit an existing one using the same form. onCreate switches
 * to edit mode when the intent carries a JobsModel under "jobId", prefilling the fields and
 * relabelling the title and button. A tap on the button runs checkValidation and, if it passes,
 * onClickAddJob. onClickAddJob picks the update or add endpoint by the button's label and posts
 * the form together with memberId and branchId from LoginHelper's user data. Success closes the
 * screen, while failure shows the error in a toast and leaves the form as typed. The same ad
 * rotation runs between onResume and onPause through changeImage and handler.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.helpers.ValidationHelper
import com.pelvara.typ.models.JobsModel
import com.pelvara.typ.utils.Utility
import kotlinx.android.synthetic.main.activity_add_job.*

class AddJobActivity : AppCompatActivity() {

    // Assigned only in edit mode, and read only by the update branch of onClickAddJob.
    private lateinit var jobsModel: JobsModel
    // Swapped for a new Handler on each resume; changeImage reposts on whichever instance the
    // field holds, and onPause removes the callback from that one.
    var handler = Handler()
    private val changeImage = object : Runnable {
        override fun run() {

            // Resets the index shared through ApplicationLoader once it has run past the last ad,
            // e.g. from 4 back to 0 when there are four ads.
            if (ApplicationLoader.getInstance().currentPosition ==
                ApplicationLoader.getInstance().advertisementListModels.size
            ) {
                ApplicationLoader.getInstance().currentPosition = 0
            }

            Glide.with(this@AddJobActivity)
                .load(
                    ApplicationLoader.getInstance().advertisementListModels[ApplicationLoader
                        .getInstance().currentPosition].imageUrl
                )
                .thumbnail(0.5f)
                .apply(
                    RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                )
                .into(ivAdImage)

            ivAdImage.setOnClickListener {
                // The position already points at the next ad, so step back to the one shown
                var i = ApplicationLoader.getInstance().currentPosition
                if (i == 0) {
                    i = ApplicationLoader.getInstance().advertisementListModels.size - 1
                } else {
                    i -= 1
                }

                if (ApplicationLoader.getInstance().advertisementListModels[i].clickUrl.isNotEmpty()) {
                    val url = if (ApplicationLoader.getInstance().advertisementListModels[i].clickUrl.contains(
                            "http"
                        )
                    ) {
                        ApplicationLoader.getInstance().advertisementListModels[i].clickUrl
                    } else {
                        "http://" + ApplicationLoader.getInstance().advertisementListModels[i].clickUrl
                    }
                    Utility.showUrlInBrowser(
                        this@AddJobActivity,
                        url
                    )
                }
            }

            ApplicationLoader.getInstance().currentPosition =
                ApplicationLoader.getInstance().currentPosition + 1

            // The loop continues until onPause removes it; the delay value goes straight to
            // postDelayed as milliseconds.
            handler.postDelayed(this, LoginHelper.getInstance().userData.adTimerSecond)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_job)
        tvTitle.text = resources.getString(R.string.str_add_job)
        llRight.visibility = View.INVISIBLE
        llLeft.setOnClickListener {
            onBackPressed()
        }

        btnAddJob.setOnClickListener {
            if (checkValidation()) {
                onClickAddJob()
            }
        }

        // The extra named jobId holds a whole serialized JobsModel, not an id; without it the form
        // stays in add mode.
        if (intent.hasExtra("jobId")) {
            jobsModel = intent.getSerializableExtra("jobId") as JobsModel
            etJobTitle.setText(jobsModel.jobTitle)
            etMoreDetails.setText(jobsModel.description)
            etMobileNumber.setText(jobsModel.mobileNo)
            etEmailAddress.setText(jobsModel.email)
            cbActive.isChecked = jobsModel.isActive

            tvTitle.setText(R.string.str_update_job)
            // The button label becomes the mode flag that onClickAddJob checks, and it is set only
            // after jobsModel is assigned.
            btnAddJob.setText(R.string.str_update_job)
        }
    }

    // Checks run in order and stop at the first failure, each with its own toast: the title is
    // required, the email is optional but validated when given, and the details are required. The
    // mobile number is not checked.
    private fun checkValidation(): Boolean {
        if (etJobTitle.text.toString().isEmpty()) {
            ToastHelper.displayInfo(R.string.str_please_enter_job_title)
            return false
        } else if (etEmailAddress.text.toString().isNotEmpty() && ValidationHelper.isInvalidEmail(
                etEmailAddress.text.toString()
            )
        ) {
            ToastHelper.displayInfo(R.string.str_please_enter_valid_email_address)
            return false
        } else if (etMoreDetails.text.toString().isEmpty()) {
            ToastHelper.displayInfo(R.string.str_please_enter_more_details)
            return false
        } else {
            return true
        }
    }

    private fun onClickAddJob() {

        // Update mode is chosen by comparing the button text with the update string from
        // resources.
        if (btnAddJob.text.toString() == resources.getString(R.string.str_update_job)) {
            // The update payload sends jobId plus the same keys as the add branch; memberId and
            // branchId come from the logged-in user, not the form.
            val hashMap = HashMap<String, Any>()
            hashMap["memberId"] = LoginHelper.getInstance().userData.memberId
            hashMap["jobId"] = jobsModel.jobId
            hashMap["jobTitle"] = etJobTitle.text.toString()
            hashMap["description"] = etMoreDetails.text.toString()
            hashMap["mobileNo"] = etMobileNumber.text.toString()
            hashMap["email"] = etEmailAddress.text.toString()
            hashMap["branchId"] = LoginHelper.getInstance().userData.branchId
            hashMap["isActive"] = cbActive.isChecked


            ApiCallingHelper().callPostApi(
                this,
                "Job/UpdateJob",
                hashMap,
                object : ApiCallingInterface {
                    // On success the screen closes through onBackPressed, and the response body is
                    // not read.
                    override fun onSuccess(response: String, message: String) {
                        onBackPressed()
                    }

                    // The failure message is shown and the form keeps its input, so the user can
                    // submit again.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        } else {
            val hashMap = HashMap<String, Any>()
            hashMap["memberId"] = LoginHelper.getInstance().userData.memberId
            hashMap["jobTitle"] = etJobTitle.text.toString()
            hashMap["description"] = etMoreDetails.text.toString()
            hashMap["mobileNo"] = etMobileNumber.text.toString()
            hashMap["email"] = etEmailAddress.text.toString()
            hashMap["branchId"] = LoginHelper.getInstance().userData.branchId
            hashMap["isActive"] = cbActive.isChecked


            // The add request differs from the update only by its endpoint and by having no jobId.
            ApiCallingHelper().callPostApi(
                this,
                "Job/addJob",
                hashMap,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        onBackPressed()
                    }

                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    override fun onResume() {
        super.onResume()

        if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
            ivAdImage.visibility = View.VISIBLE
            startTimer()
        } else {
            ivAdImage.visibility = View.GONE
        }
    }

    private fun startTimer() {
        handler = Handler()
        // A zero delay puts the first ad up immediately.
        handler.postDelayed(changeImage, 0)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(changeImage)
    }
}
