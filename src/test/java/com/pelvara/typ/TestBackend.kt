package com.pelvara.typ

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import backend.BackendServer
import com.pelvara.typ.activities.LoginActivity
import com.pelvara.typ.activities.OTPActivity
import com.pelvara.typ.helpers.LoginHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The backend replacement, started once per test JVM, with the app's Retrofit base URL pointed at it.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty("typ.api.baseUrl", it.baseUrl()) }
    }

    /**
     * Lets requests run on OkHttp's threads while the main looper (and its clock) moves on, until
     * the condition holds or about ten seconds have passed.
     */
    fun awaitMain(condition: () -> Boolean = { false }, steps: Int = 100) {
        for (i in 0 until steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(100)
        }
    }

    /**
     * Signs the member in through the real login and OTP screens, so the saved user is the one the
     * app itself stores.
     */
    fun signIn(mobileNo: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etMobileNumber).setText(mobileNo)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        awaitMain({ shadowOf(login).peekNextStartedActivity() != null })
        val otp = Robolectric.buildActivity(OTPActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        otp.findViewById<EditText>(R.id.etOTP).setText(server.lastOtp(mobileNo))
        otp.findViewById<Button>(R.id.btnSubmit).performClick()
        awaitMain({ LoginHelper.getInstance().isLoggedIn })
    }
}
