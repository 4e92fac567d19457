/*
 * Covers the main screen from launch on: the full-screen ad, the version check, the banner timer,
 * the drawer header and items, share, logout and image cropping. Each test saves or signs in a
 * user and then calls openMain, which captures the full ad's start request and clears the recorded
 * starts. screen, main and fullAd are set only by openMain and read by every helper, so openMain
 * runs first in each test. Time moves only through idle, which runs the main looper's clock
 * forward, so delays are checked in exact milliseconds. Started activities are only recorded;
 * tests open them themselves or pass their result back with receiveResult.
 */
package com.pelvara.typ

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.activities.ATDCListActivity
import com.pelvara.typ.activities.AddJobActivity
import com.pelvara.typ.activities.AdvertisementListActivity
import com.pelvara.typ.activities.CommitteeActivity
import com.pelvara.typ.activities.EventsActivity
import com.pelvara.typ.activities.EyeDonationActivity
import com.pelvara.typ.activities.FullAdActivity
import com.pelvara.typ.activities.LoginActivity
import com.pelvara.typ.activities.MainActivity
import com.pelvara.typ.activities.MemberListActivity
import com.pelvara.typ.api.User
import com.pelvara.typ.cropimage.CropImage
import com.pelvara.typ.fragments.AboutUsFragment
import com.pelvara.typ.fragments.AnnualDonorFragment
import com.pelvara.typ.fragments.BirthdayReminderFragment
import com.pelvara.typ.fragments.ContactUsFragment
import com.pelvara.typ.fragments.DashboardFragment
import com.pelvara.typ.fragments.EditorFragment
import com.pelvara.typ.fragments.JobsFragment
import com.pelvara.typ.fragments.ProfileTempFragment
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The main screen after the OTP: the full-screen ad, the version check, the rotating banner, the
 * drawer header and items, share and logout, against the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Kept so a test can pause and resume the same screen; set by openMain.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    /**
     * The intent that started the full ad; handed back with receiveResult so the result matches
     * the screen's own request.
     */
    private lateinit var fullAd: Intent

    @Before
    fun startBackend() {
        TestBackend.server
    }

    @After
    fun closeScreens() = TestBackend.closeScreens()

    /** Opens the main screen for the saved user; with [wired], waits until the drawer is wired. */
    private fun openMain(wired: Boolean = true) {
        screen = TestBackend.open(MainActivity::class.java)
        main = screen.get()
        val forResult = shadowOf(main).nextStartedActivityForResult
        assertEquals(FullAdActivity::class.java.name, forResult.intent.component!!.className)
        // The ad is started for a result with request code 1000, which receiveResult answers
        // through fullAd.
        assertEquals(1000, forResult.requestCode)
        fullAd = forResult.intent
        // Without this, the first started() would return the ad rather than what the test launches
        // next.
        shadowOf(main).clearNextStartedActivities()
        // With wired false no wait is made, for tests where the drawer must not, or not yet, be
        // wired.
        if (wired) TestBackend.awaitMain({ view(R.id.llJobs).hasOnClickListeners() })
    }

    private fun view(id: Int) = main.findViewById<View>(id)!!

    private fun title() = (view(R.id.tvTitle) as TextView).text.toString()

    /**
     * The first visible fragment, which after a drawer pick is the newly shown screen.
     */
    private fun visible(): Fragment? = main.supportFragmentManager.fragments.firstOrNull { it.isVisible }

    /**
     * Pops one recorded start; null when nothing has been started since the last read.
     */
    private fun started(): String? = shadowOf(main).nextStartedActivity?.component?.className

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps the banner and returns the link it opened in the browser. */
    private fun tapBanner(): String {
        view(R.id.ivAdImage).performClick()
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        return browser.dataString!!
    }

    /**
     * Moves the main looper's clock on by ms and runs what falls due; idle(0) runs only what is
     * already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startShowsTheFullAdThenTheVersionCheckWiresTheDrawerAndFetchesPersonalDetails() {
        TestBackend.signIn("9800000001")
        // values that only the personal details can change back
        LoginHelper.getInstance().userData = LoginHelper.getInstance().userData.apply { isPaid = false; adTimerSecond = 0 }
        openMain(wired = false)
        val ad = TestBackend.open(FullAdActivity::class.java, fullAd).get()
        TestBackend.awaitMain({ ad.imageUrl.isNotEmpty() })
        assertTrue(ad.imageUrl.endsWith("/ad_full_yellow.png"))
        assertFalse(ad.isFinishing)
        // Three seconds on, the ad has finished itself with RESULT_OK.
        idle(3000)
        assertTrue(ad.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(ad).resultCode)

        assertTrue(view(R.id.llJobs).hasOnClickListeners())
        TestBackend.awaitMain({ LoginHelper.getInstance().userData.isPaid })
        // Both values now come from the personal-details reply, not the sign-in.
        assertEquals(5000L, LoginHelper.getInstance().userData.adTimerSecond)
        assertTrue(visible() is DashboardFragment)
        assertEquals(main.getString(R.string.str_dashboard), title())
    }

    @Test
    fun newerServerVersionShowsTheBlockingUpdateDialogInstead() {
        TestBackend.signIn("9800000001")
        // Set only while the screen opens and cleared in finally, so a failed wait leaves no newer
        // version for later tests.
        System.setProperty("typ.backend.version", "2.0")
        try {
            openMain(wired = false)
            TestBackend.awaitMain({ ShadowDialog.getLatestDialog() is AlertDialog })
        } finally {
            System.clearProperty("typ.backend.version")
        }
        val update = dialog()
        assertEquals(main.getString(R.string.str_new_update_available_text),
                update.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(main.getString(R.string.str_update), update.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals(main.getString(R.string.str_exit), update.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        // The dialog can't be dismissed and the drawer stays unwired, so update and exit are the
        // only ways on.
        assertFalse(shadowOf(update).isCancelable)
        assertFalse(view(R.id.llJobs).hasOnClickListeners())

        // The personal details never come, so the banner behind the dialog keeps the sign-in delay
        shadowOf(main).receiveResult(fullAd, Activity.RESULT_OK, null)
        TestBackend.awaitMain({ view(R.id.ivAdImage).hasOnClickListeners() })
        val shown = tapBanner()
        idle(4000)
        // The same ad after 4000 ms: with the sign-in delay kept, the banner has not rotated yet.
        assertEquals(shown, tapBanner())

        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted before the start and finishing are checked.
        idle(0)
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.pelvara.typ", store.dataString)
        assertTrue(main.isFinishing)
    }

    @Test
    fun bannerRotatesTheTypeOneAdsWithTheTimerAndATapOpensTheShownAd() {
        TestBackend.signIn("9800000001")
        openMain()
        val adScreen = TestBackend.open(FullAdActivity::class.java, fullAd)
        val ad = adScreen.get()
        TestBackend.awaitMain({ ad.imageUrl.isNotEmpty() })
        ad.findViewById<View>(R.id.ivFullAd).performClick()
        assertEquals("https://www.example.org/atdc", shadowOf(ad).nextStartedActivity.dataString)
        // the browser covers the ad
        adScreen.pause()
        assertTrue(ad.isFinishing)
        shadowOf(main).receiveResult(fullAd, shadowOf(ad).resultCode, null)

        TestBackend.awaitMain({ view(R.id.ivAdImage).hasOnClickListeners() })
        assertEquals(View.VISIBLE, view(R.id.ivAdImage).visibility)
        val first = tapBanner()
        idle(4000)
        // The ad is the same after 4000 ms and changed by 5100 ms, so one tick falls between.
        assertEquals(first, tapBanner())
        idle(1100)
        val second = tapBanner()
        // With two type-one ads, the first and second shown must be exactly the two links.
        assertEquals(setOf("https://www.example.org/shah-textiles", "http://www.example.org/kothari"), setOf(first, second))

        // The ad screen's result and the resume after it both start the rotation: still one ad a tick
        screen.pause()
        shadowOf(main).receiveResult(fullAd, Activity.RESULT_OK, null)
        screen.resume()
        idle(0)
        val third = tapBanner()
        idle(5100)
        assertNotEquals(third, tapBanner())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawerHeaderShowsTheMembersNameAndPhoto() {
        TestBackend.signIn("9800000001")
        openMain()
        assertEquals("Rakesh Shah", (view(R.id.tvProfileName) as TextView).text.toString())
        // Read relative to the test's working directory.
        val png = File("stubs/server/files/member_teal.png").readBytes()
        val teal = BitmapFactory.decodeByteArray(png, 0, png.size).getPixel(48, 48)
        val photo = view(R.id.ivImage) as ImageView
        // Null until the photo is loaded as a BitmapDrawable; the centre pixel is then compared
        // with a pixel of the source image.
        val centre = {
            (photo.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
        }
        TestBackend.awaitMain({ centre() == teal })
        assertEquals(teal, centre())
    }

    @Test
    fun drawerItemsShowTheirScreensAndTitlesAndShareTheApp() {
        TestBackend.signIn("9800000001")
        openMain()
        TestBackend.awaitMain({ visible() is DashboardFragment })
        val tiles = mapOf(R.id.llSearchMember to MemberListActivity::class.java, R.id.llEvents to EventsActivity::class.java,
                R.id.llATDC to ATDCListActivity::class.java, R.id.llCommittee to CommitteeActivity::class.java,
                R.id.llEyeDonation to EyeDonationActivity::class.java, R.id.llAdvertisement to AdvertisementListActivity::class.java)
        // Each tile starts its own activity, checked one tile at a time in map order.
        for ((tile, screen) in tiles) {
            view(tile).performClick()
            assertEquals(screen.name, started())
        }

        // Child 1 of the drawer layout is the drawer panel whose colour the highlight must differ
        // from.
        val drawer = (view(R.id.drawerLayout) as DrawerLayout).getChildAt(1)
        // Picks a drawer item, waits for its fragment, then checks the toolbar title and that the
        // item's highlight view is white and unlike the drawer.
        fun select(item: Int, highlight: Int, screen: Class<out Fragment>, titleId: Int) {
            view(item).performClick()
            TestBackend.awaitMain({ screen.isInstance(visible()) })
            assertTrue(screen.isInstance(visible()))
            assertEquals(main.getString(titleId), title())
            // the highlight shows against the drawer
            val colour = (view(highlight).background as ColorDrawable).color
            assertEquals(main.getColor(R.color.colorWhite), colour)
            assertNotEquals((drawer.background as ColorDrawable).color, colour)
        }
        select(R.id.llJobs, R.id.viewJobs, JobsFragment::class.java, R.string.str_jobs)
        // The right-hand action is shown on the jobs screen, and a tap on it starts
        // AddJobActivity.
        assertEquals(View.VISIBLE, view(R.id.llRight).visibility)
        view(R.id.llRight).performClick()
        assertEquals(AddJobActivity::class.java.name, started())
        select(R.id.llAnnualDonor, R.id.viewAnnualDonor, AnnualDonorFragment::class.java, R.string.str_annual_sponsor)
        select(R.id.llBirthdayReminder, R.id.viewBirthdayReminder, BirthdayReminderFragment::class.java, R.string.str_birthday_anniversary)
        select(R.id.llProfile, R.id.viewProfile, ProfileTempFragment::class.java, R.string.str_profile)
        select(R.id.llEditors, R.id.viewEditors, EditorFragment::class.java, R.string.str_editors)
        // A layout pass makes the editor tabs and their pages before they are read.
        TestBackend.layout(main.window.decorView)
        val tabs = visible()!!.requireView().findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("President", "Secretary", "Editors"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pages = visible()!!.childFragmentManager.fragments
        assertEquals(3, pages.size)
        for (page in pages) {
            assertTrue(page.requireView().findViewById<TextView>(R.id.tvFirstText).text.length > 100)
            assertTrue(page.requireView().findViewById<ImageView>(R.id.ivFirst).drawable != null)
        }
        select(R.id.llAboutUs, R.id.viewAboutUs, AboutUsFragment::class.java, R.string.str_about_us)
        assertTrue(visible()!!.requireView().findViewById<TextView>(R.id.tvText).text.isNotBlank())
        select(R.id.llContactUs, R.id.viewContactUs, ContactUsFragment::class.java, R.string.str_contact_us)

        view(R.id.llShareApp).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The text share is wrapped in a chooser and read from its EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("play.google.com/store/apps/details?id=com.pelvara.typ"))
    }

    @Test
    fun logoutAsksFirstCancelKeepsTheSessionAndOkSignsOutAtTheServer() {
        TestBackend.signIn("9800000001")
        openMain()
        view(R.id.llLogout).performClick()
        assertEquals(main.getString(R.string.str_are_you_sure_you_want_to_logout),
                dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Lets any queued work run; cancelling must keep the session and start nothing.
        TestBackend.awaitMain(steps = 5)
        assertTrue(LoginHelper.getInstance().isLoggedIn)
        assertNull(started())

        view(R.id.llLogout).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.awaitMain({ shadowOf(main).peekNextStartedActivity() != null })
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // assertEquals on flags means exactly these two, so the login screen starts a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast())
        assertFalse(LoginHelper.getInstance().isLoggedIn)
    }

    @Test
    fun savedUserWithoutSessionFlagIsSignedOutSilentlyAndAFailedLogoutKeepsTheSession() {
        // A saved user without the session flag set.
        LoginHelper.getInstance().userData = User(memberId = 1, fname = "Rakesh")
        main = TestBackend.open(MainActivity::class.java).get()
        TestBackend.awaitMain({ shadowOf(main).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name })
        assertEquals(LoginActivity::class.java.name, started())
        assertFalse(LoginHelper.getInstance().isLoggedIn)
        // Signed out silently: no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast())

        // With the flag set but an id the server does not know, the logout request fails and its
        // message is shown as a toast.
        LoginHelper.getInstance().userData = User(memberId = 999, fname = "Gone", flagToLogout = "1")
        openMain()
        view(R.id.llLogout).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.awaitMain({ ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Member not found", ShadowToast.getTextOfLatestToast())
        // A failed logout keeps the session and starts no screen.
        assertTrue(LoginHelper.getInstance().isLoggedIn)
        assertNull(started())
    }

    @Test
    fun deniedReadPermissionStartsNoCropAndAFailedCompressionHandsOnTheCroppedFile() {
        TestBackend.signIn("9800000001")
        // The personal details set it back: waiting for them keeps their answer out of the next test
        LoginHelper.getInstance().userData = LoginHelper.getInstance().userData.apply { isPaid = false }
        openMain()
        // Waiting for the reply here keeps it from landing in the next test.
        TestBackend.awaitMain({ LoginHelper.getInstance().userData.isPaid })
        // With read permission denied, no crop screen is started.
        main.onRequestPermissionsResult(CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(started())

        // over 1 MiB, and the compressor can't write its copy (its folder is taken by a file)
        File(main.cacheDir, "images").apply { deleteRecursively(); writeText("") }
        // 1100 × 1024 = 1,126,400 bytes, above 1 MiB (1,048,576 bytes), so compression is tried.
        val cropped = File(main.cacheDir, "cropped.png").apply { writeBytes(ByteArray(1100 * 1024)) }
        main.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, Intent().setData(Uri.fromFile(cropped)))
        // When compression fails, the cropped file's own path is kept as the image path.
        assertEquals(cropped.path, ApplicationLoader.getInstance().imagePath)
    }
}
