/*
 * Drives the app's splash, login, OTP and register screens under Robolectric against the local
 * backend server. Each test opens real screens through TestBackend, sets text and clicks views,
 * then lets the main looper and the network threads run with awaitMain. It then checks the latest
 * dialog, toast or started intent. The helpers all follow that pattern: act, idle the main looper,
 * read what the screen did. Sign-in state is read straight from the LoginHelper and LoadingHelper
 * singletons, and stored data from the server.
 */
package com.pelvara.typ

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.app.DatePickerDialog
import androidx.appcompat.app.AlertDialog
import com.pelvara.typ.activities.LoginActivity
import com.pelvara.typ.activities.MainActivity
import com.pelvara.typ.activities.OTPActivity
import com.pelvara.typ.activities.RegisterActivity
import com.pelvara.typ.activities.SplashScreenActivity
import com.pelvara.typ.api.LoadingHelper
import com.pelvara.typ.api.User
import com.pelvara.typ.cropimage.CropImage
import com.pelvara.typ.helpers.LoginHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Calendar

/**
 * The start and the sign-in screens against the backend replacement: the splash routes on the saved
 * user, login by mobile number, OTP, registration.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun startBackend() {
        // Reading server forces its lazy start, which sets the base URL property before this test
        // opens any screen.
        TestBackend.server
    }

    /**
     * Closes every screen the test opened, so a late load from one test cannot reach a screen in
     * the next.
     */
    @After
    fun closeScreens() = TestBackend.closeScreens()

    /**
     * Idles 2900 ms and asserts nothing has started yet, then idles 200 ms more (3100 ms in all).
     * The route must therefore happen between those two points.
     */
    private fun routeFromSplash(): Intent {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the package manager, so the splash opens as the launcher
        // would; the !! fails the test if no launcher entry exists.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = TestBackend.open(SplashScreenActivity::class.java, launch).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        // peek leaves the started intent queued, so nextStartedActivity below still returns it.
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
        // The user is set on the singleton before the splash opens, so the splash reads it during
        // its delay.
        LoginHelper.getInstance().userData = User(memberId = 1, fname = "Asha", flagToLogout = "1")
        assertEquals(MainActivity::class.java.name, routeFromSplash().component!!.className)
    }

    @Test
    fun splashLeftDuringTheDelayRoutesNowhere() {
        val splash = TestBackend.open(SplashScreenActivity::class.java)
        // Pausing before the 3100 ms pass must stop the delayed route from firing.
        splash.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun loginRefusesEmptyAndInvalidMobileNumber() {
        val login = TestBackend.open(LoginActivity::class.java).get()
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.str_please_enter_mobile_number), latestDialogMessage())

        // Five digits is non-empty but too short, which brings up the second message rather than
        // the first.
        login.findViewById<EditText>(R.id.etMobileNumber).setText("98765")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.str_please_enter_valid_mobile_number), latestDialogMessage())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    private fun latestDialogMessage(): String? {
        // Idling first runs the posted dialog show; the result is null when no dialog exists or it
        // has no message view.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /** Types the number on the login screen and returns the screen after the server has answered. */
    private fun login(mobileNo: String): LoginActivity {
        val login = TestBackend.open(LoginActivity::class.java).get()
        login.findViewById<EditText>(R.id.etMobileNumber).setText(mobileNo)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // The wait ends on either outcome, an OTP screen started or an AlertDialog shown, so one
        // helper serves both known and unknown numbers. After about ten seconds it returns anyway,
        // and the caller's assertions fail.
        TestBackend.awaitMain({ shadowOf(login).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() is AlertDialog })
        return login
    }

    @Test
    fun loginOpensOtpForMemberAndShowsServerMessageForUnknownNumber() {
        // 9800000001 belongs to member 1 in the server's data, as the extras below assert.
        val otp = shadowOf(login("9800000001")).nextStartedActivity
        assertEquals(OTPActivity::class.java.name, otp.component!!.className)
        assertEquals(1, otp.getIntExtra("memberId", 0))
        assertEquals("9800000001", otp.getStringExtra("mobileNo"))

        val unknown = login("9000000009")
        // The message text is the server's answer, not an app string.
        assertEquals("This mobile number is not registered", latestDialogMessage())
        assertNull(shadowOf(unknown).nextStartedActivity)
    }

    @Test
    fun loaderOfAScreenLeftBeforeTheAnswerIsTakenDown() {
        val login = TestBackend.open(LoginActivity::class.java).get()
        login.findViewById<EditText>(R.id.etMobileNumber).setText("9800000001")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // The loader is already up at click time, before any answer arrives; finishing the screen
        // must still bring it down.
        assertTrue(LoadingHelper.getInstance().isDialogShowing)
        login.finish()
        TestBackend.awaitMain({ !LoadingHelper.getInstance().isDialogShowing })
        assertFalse(LoadingHelper.getInstance().isDialogShowing)
    }

    @Test
    fun otpRefusesEmptyAndWrongCodeResendsAndSignsInWithTheSentCode() {
        val otpIntent = shadowOf(login("9800000001")).nextStartedActivity
        val screen = TestBackend.open(OTPActivity::class.java, otpIntent).get()
        val etOtp = screen.findViewById<EditText>(R.id.etOTP)
        val submit = screen.findViewById<Button>(R.id.btnSubmit)
        submit.performClick()
        assertEquals(screen.getString(R.string.str_please_enter_otp), latestDialogMessage())

        val sent = TestBackend.server.lastOtp("9800000001")
        // This always submits a code other than the one sent: "1111" if the sent code is "0000",
        // otherwise "0000".
        etOtp.setText(if (sent == "0000") "1111" else "0000")
        submit.performClick()
        TestBackend.awaitMain({ latestDialogMessage() == "Invalid OTP" })
        assertEquals("Invalid OTP", latestDialogMessage())
        assertFalse(LoginHelper.getInstance().isLoggedIn)

        // Resetting lets the wait below match only the resend toast, not an earlier one.
        ShadowToast.reset()
        screen.findViewById<Button>(R.id.btnResendOTP).performClick()
        TestBackend.awaitMain({ ShadowToast.getTextOfLatestToast() != null })
        assertEquals("OTP sent to 9800000001", ShadowToast.getTextOfLatestToast())

        // Read after the resend, lastOtp gives the newest code, which must be accepted.
        etOtp.setText(TestBackend.server.lastOtp("9800000001"))
        submit.performClick()
        TestBackend.awaitMain({ LoginHelper.getInstance().isLoggedIn })
        assertEquals(1, LoginHelper.getInstance().userData.memberId)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The OTP screen finishes after starting main, so Back cannot return to it.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun registerListsBranchesKeepsTheAcceptedBirthDateAndStoresTheNewMember() {
        val screen = TestBackend.open(RegisterActivity::class.java).get()
        screen.findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.awaitMain({ ShadowDialog.getLatestDialog() is AlertDialog })
        val picker = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The branch list comes from the server, whose first entry is Mumbai.
        assertEquals("Mumbai", picker.adapter.getItem(0))
        picker.performItemClick(picker, 0, 0)
        assertEquals("Mumbai", screen.findViewById<TextView>(R.id.tvSelectBranch).text.toString())

        // A future date is refused and changes nothing: the accepted date is the one sent.
        val tvDateOfBirth = screen.findViewById<TextView>(R.id.tvDateOfBirth)
        tvDateOfBirth.performClick()
        val onDateSet = shadowOf(ShadowDialog.getLatestDialog() as DatePickerDialog).onDateSetListenerCallback
        // The month is zero-based here: 2000, 4, 17 is 17 May 2000.
        onDateSet.onDateSet(null, 2000, 4, 17)
        assertEquals("17 May 2000", tvDateOfBirth.text.toString())
        val nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1
        // January 1 of next year is in the future whatever today's date is.
        onDateSet.onDateSet(null, nextYear, 0, 1)
        assertEquals(screen.getString(R.string.str_please_select_proper_date_of_birth), ShadowToast.getTextOfLatestToast())
        assertEquals("17 May 2000", tvDateOfBirth.text.toString())

        // A photo picked and then left on the crop screen is not sent.
        shadowOf(screen.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.ivEdit).performClick()
        // The picked file holds one byte; only its URI goes back as the chooser's result.
        val picked = File(screen.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(1)) }
        // The first started intent (the chooser) gets RESULT_OK with the file. The next one, the
        // crop screen, gets RESULT_CANCELED, so no photo is kept.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_CANCELED, null)

        screen.findViewById<EditText>(R.id.etFirstName).setText("Neha")
        screen.findViewById<EditText>(R.id.etLastName).setText("Bafna")
        screen.findViewById<EditText>(R.id.etMobileNumber).setText("9811122233")
        // Reset so the toast checked below comes from registering.
        ShadowToast.reset()
        screen.findViewById<Button>(R.id.btnRegister).performClick()
        TestBackend.awaitMain({ screen.isFinishing })
        assertTrue(screen.isFinishing)
        // Any toast text passes; only that one appeared is checked.
        assertNotEquals(null, ShadowToast.getTextOfLatestToast())

        // Logging in with the new number proves the member was stored; its memberId from the OTP
        // extras selects the stored record.
        val otp = shadowOf(login("9811122233")).nextStartedActivity
        assertEquals(OTPActivity::class.java.name, otp.component!!.className)
        val member = TestBackend.stored("Member/getMemberPersonaldetailsById/", otp.getIntExtra("memberId", 0))
        // take(10) compares only the first ten characters, the dd/MM/yyyy part, of the stored dob.
        assertEquals("17/05/2000", member.getString("dob").take(10))
    }

    @Test
    fun registerOpensNoPickerForAnEmptyBranchListAndNoPhotoStepOnADeniedOrCancelledPermission() {
        val screen = TestBackend.open(RegisterActivity::class.java).get()
        // Replaces only the next branch answer with an empty data list.
        TestBackend.server.answerNext("Branch/getAllBranch", """{"status":1,"message":"Success","data":[]}""")
        screen.findViewById<View>(R.id.rlSelectBranch).performClick()
        // With no condition, the wait runs all 10 steps (about two seconds), giving the empty
        // answer time to arrive before the check.
        TestBackend.awaitMain(steps = 10)
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)

        // A denied result for the pick-image request code must not open any photo step.
        screen.onRequestPermissionsResult(CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(screen.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // a request the system cancelled comes back with no results
        screen.onRequestPermissionsResult(1000, arrayOf(), intArrayOf())
        // Neither the denied nor the empty result started a screen.
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
