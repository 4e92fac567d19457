/*
 * Each test signs in, opens a screen through TestBackend and pumps the main looper until a list
 * reaches the count the backend replacement's answers give. It then checks row texts and the
 * intents the screen starts. Started intents are read in order from the activity's shadow queue. A
 * new picker is told apart from older dialogs by comparing it with the latest dialog seen before
 * the tap. answerNext replaces one answer of a route to force empty or failed cases, and later
 * calls on that route get the usual answers again. Screens are closed after every test.
 */
package com.pelvara.typ

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.barteksc.pdfviewer.PDFView
import com.pelvara.typ.activities.ATDCListActivity
import com.pelvara.typ.activities.ATDCListPackagesActivity
import com.pelvara.typ.activities.AdvertisementListActivity
import com.pelvara.typ.activities.CommitteeActivity
import com.pelvara.typ.activities.EyeDonationActivity
import com.pelvara.typ.activities.EyeDonationDocActivity
import com.pelvara.typ.activities.MainActivity
import com.pelvara.typ.api.LoadingHelper
import com.pelvara.typ.fragments.AnnualDonorFragment
import im.delight.android.webview.AdvancedWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The branch directories of the dashboard and the drawer against the backend replacement: ATDC
 * centres and packages, committee, annual donors, advertisements, eye donation.
 */
@RunWith(RobolectricTestRunner::class)
class BranchDirectoriesTest {

    /**
     * Runs before every test, so each one starts signed in as the same member.
     */
    @Before
    fun signIn() {
        // The bare read goes through the server's initialisation before the sign-in request is
        // sent to it.
        TestBackend.server
        TestBackend.signIn("9800000001")
        // The sign-in's own start of the main screen is not one of these screens' intents.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    @After
    fun closeScreens() = TestBackend.closeScreens()

    /**
     * The count includes the loading footer row while a later page is pending, and it fails the
     * test when no adapter is set yet.
     */
    private fun count(rv: RecyclerView) = rv.adapter!!.itemCount

    /**
     * The window is laid out first, because findViewHolderForAdapterPosition returns null for rows
     * not laid out; the !! then makes a row that is still off screen fail the test.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        TestBackend.layout(rv.rootView)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** Taps the control, waits for the picker it opens (after any fetch) and picks that entry. */
    private fun pick(control: View, entry: String) {
        // The latest dialog can still be an older one that has closed, so the wait below needs a
        // dialog other than this one.
        val before = ShadowDialog.getLatestDialog()
        control.performClick()
        TestBackend.awaitMain({ ShadowDialog.getLatestDialog().let { it is AlertDialog && it !== before } })
        TestBackend.pickEntry(entry)
    }

    /**
     * Each call takes one intent off the queue, so a second read without a new tap returns null.
     */
    private fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun atdcShowsTheBranchCentresTestsAndOffersDialsAndOpensItsPackages() {
        val screen = TestBackend.open(ATDCListActivity::class.java).get()
        val centres = screen.findViewById<RecyclerView>(R.id.recyclerViewATDCCenter)
        val tests = screen.findViewById<RecyclerView>(R.id.recyclerViewATDCTests)
        val offers = screen.findViewById<RecyclerView>(R.id.recyclerViewATDCOffers)
        // The centre count is the signal that the branch's answer has arrived; the tests and
        // offers are checked without another wait, so the same answer fills them.
        TestBackend.awaitMain({ count(centres) == 2 })
        assertEquals("Mumbai", screen.findViewById<TextView>(R.id.tvSelectBranch).text.toString())
        assertEquals("ATDC Dadar", text(row(centres, 0), R.id.tvCenterName))
        assertEquals(5, count(tests))
        assertEquals("Complete Blood Count", text(row(tests, 0), R.id.tvName))
        // This is what Utils.getFormattedAmount makes of "150": the rupee sign, a space, then the
        // number grouped the Indian way.
        assertEquals("\u20B9 150", text(row(tests, 0), R.id.tvAmount))
        assertEquals(2, count(offers))

        // This centre has a single number, so the tap dials at once. The next centre holds several
        // numbers separated by commas, so its tap opens a picker of them first.
        row(centres, 0).findViewById<View>(R.id.tvContact).performClick()
        val dial = started(screen)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:02224100001", dial.dataString)
        pick(row(centres, 1).findViewById(R.id.tvContact), "9820022222")
        assertEquals("tel:9820022222", started(screen)!!.dataString)

        // An offer image is no contact: its tap neither dials nor opens the number picker.
        val lastDialog = ShadowDialog.getLatestDialog()
        // The offer image's view id matches the one used by rows elsewhere, which makes this check
        // that no tap handling comes with it.
        row(offers, 1).findViewById<View>(R.id.ivProfile).performClick()
        assertNull(started(screen))
        assertSame(lastDialog, ShadowDialog.getLatestDialog())

        // A new branch reloads all three lists from the one answer, and the counts drop to that
        // branch's one centre, two tests and one offer.
        pick(screen.findViewById(R.id.rlSelectBranch), "Pune")
        TestBackend.awaitMain({ count(centres) == 1 })
        assertEquals("ATDC Kothrud", text(row(centres, 0), R.id.tvCenterName))
        assertEquals(2, count(tests))
        assertEquals(1, count(offers))

        screen.findViewById<View>(R.id.llRight).performClick()
        val open = started(screen)!!
        assertEquals(ATDCListPackagesActivity::class.java.name, open.component!!.className)
        // The packages screen is built from the very intent the tap started, so it receives the
        // extras the ATDC screen put in.
        val packagesScreen = TestBackend.open(ATDCListPackagesActivity::class.java, open).get()
        val packages = packagesScreen.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(packages) == 1 })
        val pkg = row(packages, 0)
        assertEquals("Senior Citizen Package", text(pkg, R.id.tvPackageName))
        assertEquals("Male :- 1999", text(pkg, R.id.tvMalePrice))
        assertEquals("Female :- 1999", text(pkg, R.id.tvFemalePrice))
        // The package's tests are joined with a comma and a space, in the order the backend sent
        // them.
        assertEquals("Complete Blood Count, HbA1c, ECG", text(pkg, R.id.tvTestName))
    }

    @Test
    fun committeeShowsTheLatestYearCallsAndTextsAndReloadsForAnotherYearOrBranch() {
        val screen = TestBackend.open(CommitteeActivity::class.java).get()
        val members = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val year = screen.findViewById<TextView>(R.id.tvSelectYear)
        TestBackend.awaitMain({ count(members) == 5 })
        // The latest year is selected without a pick, and its members load on their own.
        assertEquals("2025 - 2027", year.text.toString())
        val first = row(members, 0)
        assertEquals("Sanjay Pannalal Kothari", text(first, R.id.tvName))
        assertEquals("President", text(first, R.id.tvDesignation))

        first.findViewById<Button>(R.id.btnCall).performClick()
        assertEquals("tel:9800000008", started(screen)!!.dataString)
        first.findViewById<Button>(R.id.btnSms).performClick()
        // The SMS tap starts a chooser, so the real intent sits in EXTRA_INTENT. Its data is a
        // bare smsto: and the number travels in the "address" extra.
        val sms = started(screen)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("smsto:", sms.dataString)
        assertEquals("9800000008", sms.getStringExtra("address"))

        pick(screen.findViewById(R.id.rlSelectYear), "2023 - 2025")
        TestBackend.awaitMain({ count(members) == 4 })
        assertEquals("Manoj Champalal Kothari", text(row(members, 0), R.id.tvName))

        // A new branch fetches that branch's years and loads its latest one.
        pick(screen.findViewById(R.id.rlSelectBranch), "Pune")
        TestBackend.awaitMain({ count(members) == 2 })
        assertEquals("2025 - 2027", year.text.toString())
        assertEquals("Ashok Sohanlal Bothra", text(row(members, 0), R.id.tvName))
    }

    /** Opens the drawer's annual donors in the main screen and returns the fragment's view. */
    private fun annualDonors(): View {
        val app = RuntimeEnvironment.getApplication()
        val main = TestBackend.open(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("status", true)).get()
        val menu = main.findViewById<View>(R.id.llAnnualDonor)
        // The wait shows the drawer item's listener is set after the main screen's setup returns,
        // so an earlier tap would do nothing.
        TestBackend.awaitMain({ menu.hasOnClickListeners() })
        menu.performClick()
        // The fragment transaction commits later on the main looper, so the test waits until the
        // fragment has a view.
        TestBackend.awaitMain({ main.supportFragmentManager.fragments.any { it is AnnualDonorFragment && it.view != null } })
        return main.supportFragmentManager.fragments.first { it is AnnualDonorFragment }.requireView()
    }

    @Test
    fun annualDonorsShowTheBranchDonorsOfTheChosenYear() {
        val screen = annualDonors()
        val donors = screen.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(donors) == 4 })
        // Without a pick, the donors screen also starts on the latest year.
        assertEquals("2026 - 2027", screen.findViewById<TextView>(R.id.tvSelectYear).text.toString())
        assertEquals("Shah Textiles", text(row(donors, 0), R.id.tvName))

        pick(screen.findViewById(R.id.rlSelectYear), "2025 - 2026")
        TestBackend.awaitMain({ count(donors) == 3 })
        assertEquals("Kothari Jewellers", text(row(donors, 0), R.id.tvName))

        // This branch has no donors for the chosen year, so the list is emptied and the no-data
        // text is shown.
        pick(screen.findViewById(R.id.rlSelectBranch), "Surat")
        TestBackend.awaitMain({ screen.findViewById<View>(R.id.tvNoDataFound).isShown })
        assertEquals(0, count(donors))
        pick(screen.findViewById(R.id.rlSelectBranch), "Pune")
        pick(screen.findViewById(R.id.rlSelectYear), "2026 - 2027")
        TestBackend.awaitMain({ count(donors) == 2 })
        assertEquals("Bothra Engineering", text(row(donors, 0), R.id.tvName))
    }

    /** Page 1 holds 20 rows and the loading row; scrolling to it brings the 21st and ends paging. */
    private fun assertPagedByTwenty(list: RecyclerView, lastName: String) {
        // 20 rows plus the footer make 21; view type 1 is the footer and 0 an ordinary row.
        TestBackend.awaitMain({ count(list) == 21 })
        assertEquals(1, list.adapter!!.getItemViewType(20))
        // Bringing position 20 on screen meets the scroll listener's test: the first visible row
        // plus the visible count reaches at least 21 − 5 = 16, so the next page is asked for.
        list.scrollToPosition(20)
        TestBackend.layout(list.rootView)
        // The count stays 21 once the footer becomes the 21st member, which shows no new footer
        // was added and paging has ended.
        TestBackend.awaitMain({ list.adapter!!.getItemViewType(20) == 0 })
        assertEquals(21, count(list))
        assertEquals(lastName, text(row(list, 20), R.id.tvName))
    }

    @Test
    fun committeeMembersAndDonorsComeTwentyAPage() {
        val committee = TestBackend.open(CommitteeActivity::class.java).get()
        val members = committee.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(members) == 5 })
        // This year has more than 20 members, so it comes in two pages.
        pick(committee.findViewById(R.id.rlSelectYear), "2021 - 2023")
        assertPagedByTwenty(members, "Ritu Pannalal Surana")

        val donors = annualDonors()
        TestBackend.awaitMain({ count(donors.findViewById(R.id.recyclerView)) == 4 })
        pick(donors.findViewById(R.id.rlSelectYear), "2024 - 2025")
        assertPagedByTwenty(donors.findViewById(R.id.recyclerView), "Shri Dilip Nahata")
    }

    @Test
    fun advertisementsShowTheBranchAdsOfBothTypesAndOpenTheirLinks() {
        val screen = TestBackend.open(AdvertisementListActivity::class.java).get()
        val ads = screen.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(ads) == 3 })
        // The full-screen ad (type 2) comes first in a tall row, the banners (type 1) after it.
        assertEquals(listOf(450, 200, 200), (0..2).map { row(ads, it).layoutParams.height })
        val links = (0..2).map { row(ads, it).performClick(); started(screen)!!.dataString }
        assertEquals("https://www.example.org/atdc", links[0])
        // Only the full-screen ad's place is fixed; the two banners are compared as a set, so
        // their order is not checked.
        assertEquals(setOf("https://www.example.org/shah-textiles", "http://www.example.org/kothari"), links.drop(1).toSet())

        pick(screen.findViewById(R.id.rlSelectBranch), "Surat")
        TestBackend.awaitMain({ count(ads) == 2 })
        row(ads, 0).performClick()
        val open = started(screen)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://www.example.org/surat", open.dataString)
        row(ads, 1).performClick()
        assertEquals("http://www.example.org/sethia", started(screen)!!.dataString)
    }

    @Test
    fun eyeDonationLoadsItsPageStopsItsSpinnerAndOpensTheDocument() {
        val screen = TestBackend.open(EyeDonationActivity::class.java).get()
        val web = screen.findViewById<AdvancedWebView>(R.id.advanceWebView)
        // The web view is read through its shadow, which records the last url asked for without
        // loading it.
        assertEquals("http://www.youthcouncil.example/eyedonation/", shadowOf(web).lastLoadedUrl)

        val progress = screen.findViewById<View>(R.id.progressBar)
        assertEquals(View.VISIBLE, progress.visibility)
        // The page never loads under Robolectric, so the test calls the client's onPageFinished
        // itself. The spinner then becomes INVISIBLE rather than GONE.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.INVISIBLE, progress.visibility)

        screen.findViewById<Button>(R.id.btnInformation).performClick()
        val open = started(screen)!!
        assertEquals(EyeDonationDocActivity::class.java.name, open.component!!.className)
        val doc = TestBackend.open(EyeDonationDocActivity::class.java, open).get()
        // The expected text is built from the asset's real byte count, so the check holds whatever
        // the PDF asset contains.
        val size = RuntimeEnvironment.getApplication().assets.open("eyedonor.pdf").use { it.readBytes().size }
        assertEquals("PDF: eyedonor.pdf ($size bytes)", doc.findViewById<PDFView>(R.id.pdfView).text.toString())
    }

    /**
     * With an empty branch list the tap shows no picker (and fetches no more); the next tap
     * fetches again and its picker loads Pune, which [loaded] then sees.
     */
    private fun assertNoPickerForNoBranches(screen: View, loaded: () -> Boolean) {
        // Only the next branch-list call gets this empty list; the tap after it gets the usual
        // branches.
        TestBackend.server.answerNext("Branch/getAllBranch", """{"status":1,"message":"ok","data":[]}""")
        val before = ShadowDialog.getLatestDialog()
        screen.findViewById<View>(R.id.rlSelectBranch).performClick()
        // A fixed number of steps is pumped, because the check is that no picker appears, and
        // there is nothing to wait for.
        TestBackend.awaitMain(steps = 10)
        assertFalse(ShadowDialog.getLatestDialog().let { it is AlertDialog && it !== before })
        pick(screen.findViewById(R.id.rlSelectBranch), "Pune")
        TestBackend.awaitMain(loaded)
        assertEquals("Pune", screen.findViewById<TextView>(R.id.tvSelectBranch).text.toString())
    }

    @Test
    fun anEmptyBranchListShowsNoPickerAndTheNextTapFetchesAgain() {
        val atdc = TestBackend.open(ATDCListActivity::class.java).get()
        val centres = atdc.findViewById<RecyclerView>(R.id.recyclerViewATDCCenter)
        TestBackend.awaitMain({ count(centres) == 2 })
        // The helper looks up the branch controls inside the view it is given, so each activity
        // passes its decor view. Pune has one centre.
        assertNoPickerForNoBranches(atdc.window.decorView) { count(centres) == 1 }

        val ads = TestBackend.open(AdvertisementListActivity::class.java).get()
        val adList = ads.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(adList) == 3 })
        assertNoPickerForNoBranches(ads.window.decorView) { count(adList) == 2 }

        val committee = TestBackend.open(CommitteeActivity::class.java).get()
        val members = committee.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(members) == 5 })
        assertNoPickerForNoBranches(committee.window.decorView) { count(members) == 2 }

        val donors = annualDonors()
        val donorList = donors.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(donorList) == 4 })
        // The donors live in a fragment, so its view is passed in place of a window's decor view.
        assertNoPickerForNoBranches(donors) { count(donorList) == 2 }
    }

    /** Page 2 fails once: its footer goes, and the next scroll asks for it again. */
    private fun assertAFailedPageComesAgain(list: RecyclerView, route: String, lastName: String) {
        TestBackend.awaitMain({ count(list) == 21 })
        // Status 0 makes ApiCallingHelper call onFailure with "Server busy" in place of onSuccess.
        TestBackend.server.answerNext(route, """{"status":0,"message":"Server busy","data":[]}""")
        scrollToEnd(list)
        // The footer is taken off on the failure, so 21 rows become 20 while paging stays open.
        TestBackend.awaitMain({ count(list) == 20 })
        assertEquals(20, count(list))
        scrollToEnd(list)
        // 21 rows with type 0 at position 20 mean page 2 arrived on the second try, and no new
        // footer was added after it.
        TestBackend.awaitMain({ count(list) == 21 && list.adapter!!.getItemViewType(20) == 0 })
        scrollToEnd(list)
        // The list is scrolled to its end once more, so that row 20 is on screen before row()
        // reads it.
        assertEquals(lastName, text(row(list, 20), R.id.tvName))
    }

    private fun scrollToEnd(list: RecyclerView) {
        // When a footer is present, the last position is the footer.
        list.scrollToPosition(count(list) - 1)
        TestBackend.layout(list.rootView)
    }

    @Test
    fun aLaterPageThatFailsIsAskedForAgain() {
        val committee = TestBackend.open(CommitteeActivity::class.java).get()
        val members = committee.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(members) == 5 })
        pick(committee.findViewById(R.id.rlSelectYear), "2021 - 2023")
        assertAFailedPageComesAgain(members, "CommitteeMember/getCommitteeMembersBybranchIdandyear",
                "Ritu Pannalal Surana")

        val donors = annualDonors()
        TestBackend.awaitMain({ count(donors.findViewById(R.id.recyclerView)) == 4 })
        pick(donors.findViewById(R.id.rlSelectYear), "2024 - 2025")
        assertAFailedPageComesAgain(donors.findViewById(R.id.recyclerView), "Donor/getDonorbyBranchAndYear",
                "Shri Dilip Nahata")
    }

    @Test
    fun aPageAskedForBeforeAResetOrAfterLeavingIsDropped() {
        // The committee year is chosen again while the next page waits its delay: page 1 comes once.
        val committee = TestBackend.open(CommitteeActivity::class.java).get()
        val members = committee.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(members) == 5 })
        pick(committee.findViewById(R.id.rlSelectYear), "2021 - 2023")
        TestBackend.awaitMain({ count(members) == 21 })
        scrollToEnd(members)
        // The same year is picked again while page 2 is pending, which resets the list to page 1.
        pick(committee.findViewById(R.id.rlSelectYear), "2021 - 2023")
        TestBackend.awaitMain(steps = 20)
        // 21 again means the list holds the reloaded page 1 and its footer only: no second copy of
        // page 1, and no page 2 from before the reset.
        assertEquals(21, count(members))

        // Another donor year is chosen while the next page is on its way: that page is not added.
        val donors = annualDonors()
        val list = donors.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(list) == 4 })
        pick(donors.findViewById(R.id.rlSelectYear), "2024 - 2025")
        TestBackend.awaitMain({ count(list) == 21 })
        scrollToEnd(list)
        // Advancing the clock by a second runs the delayed posts due in that time, so the page-2
        // request is sent before the year changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        donors.findViewById<View>(R.id.rlSelectYear).performClick()
        TestBackend.pickEntry("2026 - 2027")
        TestBackend.awaitMain(steps = 20)
        // Only the four donors of the newly chosen year are listed; the page of the previous year
        // that arrived later was not added.
        assertEquals(4, count(list))
        assertEquals("Shah Textiles", text(row(list, 0), R.id.tvName))

        // The drawer leaves the donors while the next page waits its delay: nothing breaks.
        pick(donors.findViewById(R.id.rlSelectYear), "2024 - 2025")
        TestBackend.awaitMain({ count(list) == 21 })
        scrollToEnd(list)
        val main = donors.context as MainActivity
        val fragment = main.supportFragmentManager.fragments.first { it is AnnualDonorFragment }
        // Another drawer item replaces the donors fragment while its page-2 request is still
        // pending.
        main.findViewById<View>(R.id.llJobs).performClick()
        TestBackend.awaitMain({ fragment.view == null })
        // More steps let that pending request run after the view is gone; the test passes if
        // nothing throws.
        TestBackend.awaitMain(steps = 10)
    }

    @Test
    fun aReloadLeavesNoRowOfTheListItReplaces() {
        // A centre list that can't be read leaves no centre of the previous branch on screen.
        val atdc = TestBackend.open(ATDCListActivity::class.java).get()
        val centres = atdc.findViewById<RecyclerView>(R.id.recyclerViewATDCCenter)
        TestBackend.awaitMain({ count(centres) == 2 })
        TestBackend.layout(atdc.window.decorView)
        // The answer for the next branch carries an empty centre list.
        TestBackend.server.answerNext("ATDC/getATDCCenterTestBybranchId/2",
                """{"status":1,"message":"ok","data":{"ATDCCenterList":[]}}""")
        pick(atdc.findViewById(R.id.rlSelectBranch), "Pune")
        // ApiCallingHelper dismisses the loader just before it runs the callback, so a closed
        // loader means the answer has been handled.
        TestBackend.awaitMain({ !LoadingHelper.getInstance().isDialogShowing })
        TestBackend.layout(atdc.window.decorView)
        // childCount counts drawn row views, not adapter items, so this checks that no centre of
        // the previous branch is left on screen.
        assertEquals(0, centres.childCount)

        // A swipe on the packages takes their rows off while the new ones load.
        val app = RuntimeEnvironment.getApplication()
        val packagesScreen = TestBackend.open(ATDCListPackagesActivity::class.java,
                Intent(app, ATDCListPackagesActivity::class.java).putExtra("branchId", 1)).get()
        val packages = packagesScreen.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(packages) == 2 })
        TestBackend.layout(packagesScreen.window.decorView)
        assertEquals(2, packages.childCount)
        val swipe = packagesScreen.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestBackend.layout(packagesScreen.window.decorView)
        // The rows are gone before the looper is pumped, so onRefresh clears them at once, before
        // the new fetch is answered.
        assertEquals(0, packages.childCount)
        TestBackend.awaitMain({ count(packages) == 2 })

        // A branch with no committee years lists none of the previous branch's members.
        val committee = TestBackend.open(CommitteeActivity::class.java).get()
        val members = committee.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ count(members) == 5 })
        // The next branch's list of committee years comes back empty.
        TestBackend.server.answerNext("Committee/getCommitteeBybranchId",
                """{"status":1,"message":"ok","data":[]}""")
        pick(committee.findViewById(R.id.rlSelectBranch), "Pune")
        TestBackend.awaitMain({ committee.findViewById<View>(R.id.tvNoDataFound).isShown })
        // With no year there is nothing to load, yet the previous branch's members are still
        // cleared.
        assertEquals(0, count(members))
    }
}
