package com.pelvara.typ

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelvara.typ.activities.LoginActivity
import com.pelvara.typ.activities.MainActivity
import com.pelvara.typ.activities.SplashScreenActivity
import com.pelvara.typ.api.User
import com.pelvara.typ.helpers.LoginHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start and the sign-in screens: the splash routes on the saved user, the login form refuses bad numbers.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private fun routeFromSplash(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun splashRoutesToLoginWithoutSavedUser() {
        assertEquals(LoginActivity::class.java.name, routeFromSplash().component!!.className)
    }

    @Test
    fun splashRoutesToMainWithSavedUser() {
        LoginHelper.getInstance().userData = User(memberId = 1, fname = "Asha", flagToLogout = "1")
        assertEquals(MainActivity::class.java.name, routeFromSplash().component!!.className)
    }

    @Test
    fun loginRefusesEmptyAndInvalidMobileNumber() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.str_please_enter_mobile_number), latestDialogMessage())

        login.findViewById<EditText>(R.id.etMobileNumber).setText("98765")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.str_please_enter_valid_mobile_number), latestDialogMessage())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    private fun latestDialogMessage(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }
}
