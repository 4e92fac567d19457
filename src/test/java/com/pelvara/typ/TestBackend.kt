package com.pelvara.typ

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.pelvara.typ.activities.LoginActivity
import com.pelvara.typ.activities.OTPActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Duration

/**
 * The backend replacement, started once per test JVM, with the app's Retrofit base URL pointed at it.
 */
object TestBackend {
    /**
     * Port 0 takes any free port, so the base URL is known only after the start. It is then
     * published as a system property.
     */
    val server: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty("typ.api.baseUrl", it.baseUrl()) }
    }

    /** The screens the running test opened, taken down by [closeScreens] when it ends. */
    private val screens = ArrayList<ActivityController<out Activity>>()

    /** Opens the screen as the phone shows it (created, started, resumed, visible). */
    fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(screen, intent).also { screens.add(it) }.setup()

    /**
     * Pauses, stops and destroys every screen the test opened, which removes its window and cancels
     * its image loads, so a late load can't lay out a screen of this test in the next one.
     */
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        // The object outlives each test, so the list is emptied for the next one.
        screens.clear()
    }

    /** The member the server holds, as its by-id endpoint answers for that id. */
    fun stored(endpoint: String, memberId: Int): JSONObject =
        JSONObject(URL(server.baseUrl() + endpoint + memberId).readText()).getJSONArray("data").getJSONObject(0)

    /**
     * Lets requests run on OkHttp's threads while the main looper (and its clock) moves on, until
     * the condition holds or about ten seconds have passed.
     */
    fun awaitMain(condition: () -> Boolean = { false }, steps: Int = 100) {
        // Each step moves the main clock 100 ms and sleeps 100 ms of real time, so 100 steps take
        // about ten seconds. A timeout returns quietly, so callers assert afterwards.
        for (i in 0 until steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(100)
        }
    }

    /**
     * Runs the block while the server holds back every answer that reads its store (they go out
     * when the block ends), so a test can leave a screen before the answers to its requests arrive.
     */
    fun <T> holdingAnswers(block: () -> T): T =
        synchronized(BackendServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server)!!) { block() }

    /** Lays the tree out at phone size (720 x 1280 px), so list rows bind and the screen can be drawn. */
    fun layout(root: View) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
    }

    /** Taps the named entry in the list of the picker dialog shown last. */
    fun pickEntry(entry: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Throws if no entry equals the name.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == entry }
        list.performItemClick(list, position, 0)
    }

    /**
     * Signs the member in through the real login and OTP screens, so the saved user is the one the
     * app itself stores.
     */
    fun signIn(mobileNo: String) {
        val login = open(LoginActivity::class.java).get()
        login.findViewById<EditText>(R.id.etMobileNumber).setText(mobileNo)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // Only the OTP screen ends this wait; a dialog does not.
        awaitMain({ shadowOf(login).peekNextStartedActivity()?.component?.className == OTPActivity::class.java.name })
        val otp = open(OTPActivity::class.java, shadowOf(login).nextStartedActivity).get()
        otp.findViewById<EditText>(R.id.etOTP).setText(server.lastOtp(mobileNo))
        otp.findViewById<Button>(R.id.btnSubmit).performClick()
        // The OTP screen finishes once the server's answer is in; a member already signed in must
        // not end the wait before it (its answer would start the main screen later, in the test).
        awaitMain({ otp.isFinishing })
    }
}
