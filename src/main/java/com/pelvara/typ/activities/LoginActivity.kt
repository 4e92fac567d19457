/*
 * Signs a member in by mobile number. The login button validates the field, posts the number to
 * "Member/doMemberLogin" and, on success, opens OTPActivity with the returned member id and the
 * number. Failures are shown in a dialog.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.helpers.ValidationHelper
import com.pelvara.typ.utils.Utility

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            if (checkValidation()) {
                onClickLogin()
            }
        }

        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            Utility.callActivity(this@LoginActivity, RegisterActivity::class.java)
        }
    }

    /**
     * Checks for an empty field before checking the format, so each case gets its own message; a
     * false return keeps onClickLogin from running.
     */
    private fun checkValidation(): Boolean {
        if (findViewById<EditText>(R.id.etMobileNumber).text.toString().length == 0) {
            ToastHelper.displayDialog(this@LoginActivity, R.string.str_please_enter_mobile_number)
            return false
        } else if(ValidationHelper.isInvalidMobileNumber(findViewById<EditText>(R.id.etMobileNumber).text.toString())) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_mobile_number)
            return false
        }
        return true
    }

    private fun onClickLogin(){
        val param = HashMap<String, String>()
        param.put("mobileNo", findViewById<EditText>(R.id.etMobileNumber).text.toString())

        ApiCallingHelper().callPostApi(this, "Member/doMemberLogin", param, object: ApiCallingInterface {
            @Throws(JSONException::class)
            override fun onSuccess(response: String, message: String) {
                // Expects a JSON body whose "data" object holds an integer "memberId";
                // getJSONObject and getInt throw JSONException when either is missing.
                val jObject: JSONObject = JSONObject(response).getJSONObject("data")
                // The number is read from the field again when the response arrives, not taken
                // from the request parameters.
                Utility.callActivity(this@LoginActivity,
                        OTPActivity::class.java,
                        "memberId", jObject.getInt("memberId"),
                        "mobileNo", findViewById<EditText>(R.id.etMobileNumber).text.toString())
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayDialog(this@LoginActivity, errorMessage)
            }
        })
    }
}
