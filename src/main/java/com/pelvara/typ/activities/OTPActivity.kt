/*
 * Verifies a one-time password for a member and signs them in. Submit first checks that etOTP is
 * not empty. It then posts the code, the member id from the launching intent and the stored
 * fcmToken to the verification endpoint. A successful response becomes a User stored in
 * LoginHelper before MainActivity opens and this screen closes. Resend posts the mobile number
 * from the intent to the login endpoint and shows the server's message as a toast.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.typ.ApplicationConstants
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.api.User
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.utils.Utility
import kotlinx.android.synthetic.main.activity_otp.*
import org.json.JSONObject

/**
 * Otp screen. Validate OTP for verification code
 */

class OTPActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        /**
         * Click listen of Submit OTP
         */
        btnSubmit.setOnClickListener {
            if (checkValidation()) {
                onClickSubmit()
            }
        }

        /**
         * Click listen of ReSend OTP
         */
        btnResendOTP.setOnClickListener {
            onClickResendOTP()
        }
    }

    /**
     * It will validate whether OTP is entered or not.
     *
     * @return condition
     */
    private fun checkValidation(): Boolean {
        // Only emptiness is checked, so any non-empty text, including spaces, is sent to the
        // server.
        return if (etOTP.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_otp)
            false
        } else true
    }

    /**
     * On click submit will call API for OTP verification
     */
    private fun onClickSubmit() {
        val requestParameter: HashMap<String, Any> = HashMap()
        // Falls back to 0 when the launching intent carries no memberId.
        requestParameter["memberId"] = this.intent.getIntExtra("memberId", 0)
        requestParameter["otp"] = etOTP.text.toString()
        requestParameter["deviceType"] = ApplicationConstants.ANDROID
        requestParameter["deviceToken"] = ApplicationLoader.getInstance().fcmToken.toString()
        ApiCallingHelper().callPostApi(
            this,
            "Member/verifyOTP/",
            requestParameter,

            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // getJSONObject throws a JSONException if the response has no data object, as
                    // getBoolean does below for a missing isPaid.
                    val json = (JSONObject(response).getJSONObject("data"))
                    // The last two arguments are fixed values, not read from the response.
                    val user = User(
                        JsonHelper.getInt(json, "memberId"),
                        JsonHelper.getInt(json, "branchId"),
                        JsonHelper.getString(json, "branchName"),
                        JsonHelper.getString(json, "fname"),
                        JsonHelper.getString(json, "lname"),
                        JsonHelper.getString(json, "dob"),
                        JsonHelper.getString(json, "mobileNo"),
                        JsonHelper.getString(json, "userType"),
                        JsonHelper.getString(json, "native"),
                        JsonHelper.getString(json, "bloodGroup"),
                        JsonHelper.getString(json, "businessCategory"),
                        JsonHelper.getString(json, "memberType"),
                        JsonHelper.getString(json, "profilePicPath"),
                        json.getBoolean("isPaid"),
                        5000,
                        "1"
                    )
                    // Stored before the next screen starts, because other screens read userData;
                    // for example, the ad timers use adTimerSecond.
                    LoginHelper.getInstance().userData = user
                    Utility.callNewActivity(this@OTPActivity, MainActivity::class.java)
                    // finish removes this screen so that back does not return to OTP entry.
                    finish()
                }

                override fun onFailure(errorMessage: String) {
                    // Errors appear here as a dialog, while the resend flow below shows them as a
                    // toast.
                    ToastHelper.displayDialog(this@OTPActivity,errorMessage)
                }


            })
    }

    /**
     * On click ReSend OTP will call API to ReSend OTP
     */
    private fun onClickResendOTP(){
        val requestParameter: HashMap<String, Any> = HashMap()
        // The !! throws if the intent lacks mobileNo, so this screen must be launched with it.
        requestParameter["mobileNo"] = this.intent.getStringExtra("mobileNo")!!
        // Resending calls the same login endpoint by mobile number instead of a separate resend
        // endpoint.
        ApiCallingHelper().callPostApi(
            this,
            "Member/doMemberLogin",
            requestParameter,

            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {

                    ToastHelper.displayInfo(message)
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }

            })
    }
}
