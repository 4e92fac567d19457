/*
 * Drives the events screens of the app under Robolectric against TestBackend, checking what each
 * list, details, photo and PDF screen shows for the data the backend serves. The small helpers lay
 * out a RecyclerView, read row texts, open the screen an intent names and pick a branch in the
 * picker dialog, and every test is built from them. Each test starts signed in and ends with the
 * screens closed. Several tests queue one-off server answers with answerNext before the screen
 * asks, to steer a single page or lookup into a failure, an empty result or a broken event.
 */
package com.pelvara.typ

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelvara.typ.activities.EventDetailsActivity
import com.pelvara.typ.activities.EventsActivity
import com.pelvara.typ.activities.PDFActivity
import com.pelvara.typ.activities.PdfViewActivity
import com.pelvara.typ.activities.PhotoActivity
import com.pelvara.typ.activities.PhotoPagerActivity
import com.pelvara.typ.api.LoadingHelper
import com.pelvara.typ.fragments.PastEventsFragment
import com.pelvara.typ.fragments.UpcomingEventsFragment
import com.pelvara.typ.helpers.FileHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The events tile against the backend replacement: upcoming and past lists of a branch, event
 * details, the photo grid and pager, the event's PDFs downloaded and viewed.
 */
@RunWith(RobolectricTestRunner::class)
class EventsTest {

    @Before
    fun signIn() {
        // The bare read of TestBackend.server comes before signIn, so whatever setup that read
        // triggers is done before the member signs in.
        TestBackend.server
        TestBackend.signIn("9800000001")
    }

    @After
    fun closeScreens() = TestBackend.closeScreens()

    /**
     * A RecyclerView only binds holders for positions laid out on screen, so the layout, scroll
     * and second layout make the position's holder exist; without them
     * findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun row(activity: Activity, list: RecyclerView, position: Int): View {
        TestBackend.layout(activity.window.decorView)
        list.scrollToPosition(position)
        TestBackend.layout(activity.window.decorView)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Throws if the view has no TextView with that id.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Reads tvName from every adapter position, so it only works on a list with no loading footer,
     * whose row has no tvName.
     */
    private fun names(activity: Activity, list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { text(row(activity, list, it), R.id.tvName) }

    private fun events(): EventsActivity = TestBackend.open(EventsActivity::class.java).get()

    /**
     * single() fails unless exactly one fragment of type T is attached, and requireView fails if
     * that fragment has no view yet.
     */
    private inline fun <reified T : Fragment> tab(screen: EventsActivity): View =
        screen.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()

    /**
     * The picker is a dialog, so the pick waits until an AlertDialog is the latest one; the final
     * check proves the branch label took the picked name.
     */
    private fun pickBranch(tab: View, name: String) {
        tab.findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.awaitMain({ ShadowDialog.getLatestDialog() is AlertDialog })
        TestBackend.pickEntry(name)
        assertEquals(name, text(tab, R.id.tvSelectBranch))
    }

    /** An events page as the server answers it, of plain events with the given names. */
    private fun eventPage(total: Int, names: List<String>) = JSONObject().put("status", 1).put("message", "ok")
        .put("data", JSONObject().put("Totalrecords", total).put("eventResult", JSONArray(names.map {
            // Every event gets id 90, branch "1" and the same 2030 dates. Totalrecords is set
            // apart from the names, so eventPage(30, twenty names) gives 20 rows plus a loading
            // footer, 21 items, because 30 records remain more than 20.
            JSONObject().put("eventId", 90).put("branchId", "1").put("eventName", it).put("startDateTime", "01/01/2030 10:00")
                .put("endDateTime", "01/01/2030 11:00").put("eventVenue", "Hall").put("description", "").put("sponsorName", "")
                .put("conventName", "").put("coConverner", "").put("eventPhotoPath", "")
        }))).toString()

    /**
     * Status 0 with an empty data array, used to make a single page request fail.
     */
    private val failed = """{"status":0,"message":"Server busy","data":[]}"""

    /**
     * The three past events listed for Mumbai, the signed-in member's branch.
     */
    private val mumbaiPast = listOf("Eye Check-up Camp", "Tree Plantation Drive", "Samvatsari Pratikraman")

    /**
     * Expected dates are relative to today; Locale.US keeps the month abbreviation English
     * whatever the JVM default, e.g. day(7) is a week from today as "dd MMM yyyy".
     */
    private fun day(daysFromToday: Long) =
        DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US).format(LocalDate.now().plusDays(daysFromToday))

    /** Opens an event of the signed-in member's branch from its tab, through the list row. */
    private inline fun <reified T : Fragment> openEvent(position: Int): EventDetailsActivity {
        val screen = events()
        val list = tab<T>(screen).findViewById<RecyclerView>(R.id.recyclerView)
        // Only the default branch shows three events in each tab, so this waits for that before
        // tapping a row.
        TestBackend.awaitMain({ list.adapter!!.itemCount == 3 })
        row(screen, list, position).findViewById<View>(R.id.llParent).performClick()
        // The row tap starts EventDetailsActivity; its intent is taken from the shadow and
        // launched for real.
        return TestBackend.open(EventDetailsActivity::class.java, shadowOf(screen).nextStartedActivity).get()
    }

    /** The photo screen of the Eye Check-up Camp (past, event 4: a picture, three photos, two PDFs). */
    private fun openPhotos(): PhotoActivity {
        val details = openEvent<PastEventsFragment>(0)
        // llRight on the details screen starts the photo screen.
        details.findViewById<View>(R.id.llRight).performClick()
        val photos = TestBackend.open(PhotoActivity::class.java, shadowOf(details).nextStartedActivity).get()
        // Four items: the event picture and its three photos.
        TestBackend.awaitMain({ photos.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 4 })
        return photos
    }

    @Test
    fun tabsListTheBranchUpcomingAndPastEventsAndThePickerChangesTheBranch() {
        val screen = events()
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(screen.getString(R.string.str_upcoming_events), tabs.getTabAt(0)!!.text)
        assertEquals(screen.getString(R.string.str_past_events), tabs.getTabAt(1)!!.text)
        val upcoming = tab<UpcomingEventsFragment>(screen)
        val past = tab<PastEventsFragment>(screen)
        val upcomingList = upcoming.findViewById<RecyclerView>(R.id.recyclerView)
        val pastList = past.findViewById<RecyclerView>(R.id.recyclerView)
        // Both tabs load together, so the wait covers both lists.
        TestBackend.awaitMain({ upcomingList.adapter!!.itemCount == 3 && pastList.adapter!!.itemCount == 3 })
        assertEquals("Mumbai", text(upcoming, R.id.tvSelectBranch))
        assertEquals(listOf("Blood Donation Camp", "Youth Leadership Workshop", "Kishore Mandal Quiz"), names(screen, upcomingList))
        // The list shows start as "date - time": the first upcoming event is seven days ahead at
        // 09:00 AM.
        assertEquals("${day(7)} - 09:00 AM", text(row(screen, upcomingList, 0), R.id.tvStartDate))
        assertEquals(listOf("Eye Check-up Camp", "Tree Plantation Drive", "Samvatsari Pratikraman"), names(screen, pastList))
        // The first past event began fourteen days ago at 09:30 AM.
        assertEquals("${day(-14)} - 09:30 AM", text(row(screen, pastList, 0), R.id.tvStartDate))

        pickBranch(upcoming, "Pune")
        // Pune has a single upcoming event, so the list shrinks to one row.
        TestBackend.awaitMain({ upcomingList.adapter!!.itemCount == 1 })
        assertEquals(listOf("Pune Health Talk"), names(screen, upcomingList))

        pickBranch(past, "Surat")
        // Surat has no past events: the empty text shows, the adapter is emptied and the list is
        // hidden.
        TestBackend.awaitMain({ past.findViewById<View>(R.id.tvNoDataFound).visibility == View.VISIBLE })
        assertEquals(0, pastList.adapter!!.itemCount)
        assertEquals(View.GONE, pastList.visibility)
    }

    @Test
    fun pastEventsComeTwentyAPageAndTheNextPageOnScroll() {
        val screen = events()
        val past = tab<PastEventsFragment>(screen)
        val list = past.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ list.adapter!!.itemCount == 3 })
        pickBranch(past, "Pune")
        // Page one: 20 of the 21 Pune events, then the loading footer
        TestBackend.awaitMain({ list.adapter!!.itemCount == 21 })
        // Row 0 and row 19 bound the first page of 20 events.
        assertEquals("Pune Sports Day", text(row(screen, list, 0), R.id.tvName))
        assertEquals("Pune Weekly Satsang 19", text(row(screen, list, 19), R.id.tvName))
        // Position 20 is the loading footer, whose view has no tvName.
        assertNull(row(screen, list, 20).findViewById<TextView>(R.id.tvName))

        // Scrolling far past the end asks for page two.
        list.scrollBy(0, 100000)
        // The footer is replaced by the 21st event: still 21 items, and position 20 now has view
        // type 0, that of an event row.
        TestBackend.awaitMain({ list.adapter!!.itemCount == 21 && list.adapter!!.getItemViewType(20) == 0 })
        assertEquals("Pune Weekly Satsang 20", text(row(screen, list, 20), R.id.tvName))
    }

    @Test
    fun aRowOpensTheEventWithItsDatesVenueSponsorAndConveners() {
        val details = openEvent<UpcomingEventsFragment>(0)
        // Details has its own title, the str_event string.
        assertEquals(details.getString(R.string.str_event), text(details.window.decorView, R.id.tvTitle))
        assertEquals("Blood Donation Camp", text(details.window.decorView, R.id.tvName))
        // Details joins date and time with " and ", not the " - " of the list row.
        assertEquals("${day(7)} and 09:00 AM", text(details.window.decorView, R.id.tvStartDate))
        // The venue keeps its line break.
        assertEquals("Terapanth Bhawan\nGokhale Road, Dadar, Mumbai", text(details.window.decorView, R.id.tvVenue))
        assertEquals("Annual blood donation camp with ATDC.", text(details.window.decorView, R.id.tvDescription))
        assertEquals("Shah Textiles", text(details.window.decorView, R.id.tvSponsorName))
        assertEquals("Vikram Surana", text(details.window.decorView, R.id.tvConvenerName))
        assertEquals("Priya Bothra", text(details.window.decorView, R.id.tvCoConventName))

        // An event without a sponsor or co-convener hides those values with their labels
        val noSponsor = openEvent<PastEventsFragment>(2)
        assertEquals("Samvatsari Pratikraman", text(noSponsor.window.decorView, R.id.tvName))
        // The convener still shows while the sponsor and co-convener are hidden.
        assertEquals("Deepak Baid", text(noSponsor.window.decorView, R.id.tvConvenerName))
        for (id in listOf(R.id.tvSponsorName, R.id.tvSpouseNameText, R.id.tvCoConventName, R.id.tvCoConventNameText)) {
            assertEquals(View.GONE, noSponsor.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun photosShowThePictureAndTheServerPhotosInThreeColumnsAndOpenThePagerAtTheTappedPhoto() {
        val photos = openPhotos()
        val grid = photos.findViewById<RecyclerView>(R.id.recyclerView)
        // The photo grid lays out in three columns.
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        val shown = (0 until 4).map { row(photos, grid, it) }
        // Positions 0 and 2 share a top, so they sit in the first row; position 3 wraps to the
        // second.
        assertEquals(shown[0].top, shown[2].top)
        assertEquals(true, shown[3].top > shown[0].top)

        // Tapping the third item opens the pager at that same index, 2.
        shown[2].findViewById<View>(R.id.ivImage).performClick()
        val pagerIntent = shadowOf(photos).nextStartedActivity
        assertEquals(PhotoPagerActivity::class.java.name, pagerIntent.component!!.className)
        val pager = TestBackend.open(PhotoPagerActivity::class.java, pagerIntent).get()
        val viewPager = pager.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(4, viewPager.adapter!!.count)
        assertEquals(2, viewPager.currentItem)
        // The pager's images are held in ApplicationLoader.photoModels in grid order; only the
        // part after "/files/" is compared, so the host part of the URL is ignored.
        assertEquals(listOf("event_gold.png", "gallery_coral.png", "gallery_indigo.png", "gallery_mint.png"),
            ApplicationLoader.getInstance().photoModels.map { it.image.substringAfterLast("/files/") })
    }

    private fun openPdfs(photos: PhotoActivity): PDFActivity {
        // llRight on the photo screen starts the PDF screen, which lists the event's two PDFs.
        photos.findViewById<View>(R.id.llRight).performClick()
        val pdf = TestBackend.open(PDFActivity::class.java, shadowOf(photos).nextStartedActivity).get()
        TestBackend.awaitMain({ pdf.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 })
        return pdf
    }

    /**
     * Waiting for the file alone could read the row labels while the loading dialog is still up.
     */
    private fun awaitDownload(file: File) =
        TestBackend.awaitMain({ file.exists() && !LoadingHelper.getInstance().isDialogShowing })

    @Test
    fun aPdfTapAsksForStorageDownloadsOnTheGrantAndATapOnADownloadedOneOpensIt() {
        val photos = openPhotos()
        // Copies left on disk from earlier runs are deleted, so both rows start as Download.
        val report = File(FileHelper.getPdfFilePath("Camp report")).apply { delete() }
        val agenda = File(FileHelper.getPdfFilePath("Camp agenda")).apply { delete() }
        // A first PDF screen asks and is left unanswered; the next one must get its own prompt
        val first = openPdfs(photos)
        // The permission prompt from this tap is never answered before the screen finishes.
        row(first, first.findViewById(R.id.recyclerView), 0).findViewById<Button>(R.id.btnView).performClick()
        first.finish()

        val pdf = openPdfs(photos)
        val list = pdf.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("Camp report", text(row(pdf, list, 0), R.id.tvPdf))
        assertEquals("Camp agenda", text(row(pdf, list, 1), R.id.tvPdf))
        assertEquals("Download", text(row(pdf, list, 0), R.id.btnView))
        row(pdf, list, 0).findViewById<Button>(R.id.btnView).performClick()
        // Robolectric shows no permission prompt; the shadow records what was asked, and the grant
        // is then given and delivered to the screen by hand.
        val asked = shadowOf(pdf).lastRequestedPermission
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Both write and read storage are asked for, in that order.
        assertArrayEquals(storage, asked.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        pdf.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        awaitDownload(report)
        // The saved file must match, byte for byte, the stub the server serves.
        assertArrayEquals(File("stubs/server/files/event_report.pdf").readBytes(), report.readBytes())
        assertEquals("View", text(row(pdf, list, 0), R.id.btnView))
        // Only the downloaded row switches to View; the agenda stays Download.
        assertEquals("Download", text(row(pdf, list, 1), R.id.btnView))

        row(pdf, list, 0).findViewById<Button>(R.id.btnView).performClick()
        // Tapping a downloaded PDF starts the viewer with its path in the "file" extra.
        val viewIntent = shadowOf(pdf).nextStartedActivity
        assertEquals(PdfViewActivity::class.java.name, viewIntent.component!!.className)
        assertEquals(report.absolutePath, viewIntent.getStringExtra("file"))
        val viewer = TestBackend.open(PdfViewActivity::class.java, viewIntent).get()
        // The viewer's text names the PDF and the byte length of the file on disk.
        assertEquals("PDF: Camp report (${report.length()} bytes)", text(viewer.window.decorView, R.id.pdfView))

        // The labels follow the disk when the list binds again: the report is gone, the agenda fetched
        report.delete()
        row(pdf, list, 1).findViewById<Button>(R.id.btnView).performClick()
        awaitDownload(agenda)
        // The report reads Download again because its file was deleted before the rebind.
        assertEquals("Download", text(row(pdf, list, 0), R.id.btnView))
        assertEquals("View", text(row(pdf, list, 1), R.id.btnView))
    }

    @Test
    fun anEventTheServerDoesNotFindShowsNoDetailsAndOpensNoPhotos() {
        // The next event/getEventbyId answer is an empty data array, as for an id the server does
        // not know.
        TestBackend.server.answerNext("event/getEventbyId", """{"status":1,"message":"ok","data":[]}""")
        // The details screen is opened straight from an intent with type "event" and id "1", not
        // through a list row.
        val intent = Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity::class.java)
            .putExtra("type", "event").putExtra("eventId", "1")
        val details = TestBackend.open(EventDetailsActivity::class.java, intent).get()
        TestBackend.awaitMain({ !LoadingHelper.getInstance().isDialogShowing })
        assertEquals("", text(details.window.decorView, R.id.tvName))
        // Drains any activities already started, so the check after the tap sees only what the tap
        // starts.
        while (shadowOf(details).nextStartedActivity != null) Unit
        details.findViewById<View>(R.id.llRight).performClick()
        // With no event loaded, the photos button starts nothing.
        assertNull(shadowOf(details).nextStartedActivity)
    }

    @Test
    fun anEmptyBranchListOpensNoPickerAndIsFetchedAgainOnlyOnTheNextTap() {
        val screen = events()
        val upcoming = tab<UpcomingEventsFragment>(screen)
        val past = tab<PastEventsFragment>(screen)
        val lists = listOf(upcoming, past).map { it.findViewById<RecyclerView>(R.id.recyclerView) }
        TestBackend.awaitMain({ lists.all { it.adapter!!.itemCount == 3 } })
        for (tab in listOf(upcoming, past)) {
            // Each tab gets one empty branch list for its next picker tap.
            TestBackend.server.answerNext("Branch/getAllBranch", """{"status":1,"message":"ok","data":[]}""")
            tab.findViewById<View>(R.id.rlSelectBranch).performClick()
            TestBackend.awaitMain({ !LoadingHelper.getInstance().isDialogShowing })
            // A few more main-looper steps give a late dialog time to appear before checking there
            // is none.
            TestBackend.awaitMain(steps = 5)
            // as? yields null both when no dialog was shown and when the latest is not an
            // AlertDialog.
            assertNull(ShadowDialog.getLatestDialog() as? AlertDialog)
        }
        // The next tap fetches the branches again, gets the normal list and opens the picker.
        past.findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.awaitMain({ ShadowDialog.getLatestDialog() is AlertDialog })
        assertEquals(true, ShadowDialog.getLatestDialog() is AlertDialog)
    }

    @Test
    fun aPastPageIsAskedForAgainAfterAFailureAndDroppedAfterABranchChangeOrTheScreenClosing() {
        val screen = events()
        val past = tab<PastEventsFragment>(screen)
        val list = past.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ list.adapter!!.itemCount == 3 })
        pickBranch(past, "Pune")
        TestBackend.awaitMain({ list.adapter!!.itemCount == 21 })
        // Page two fails: its footer goes, and scrolled to the end again the list asks for it again
        TestBackend.server.answerNext("Event/getPastEvent/", failed)
        list.scrollBy(0, 100000)
        // Twenty items means the footer was removed after the failure.
        TestBackend.awaitMain({ list.adapter!!.itemCount == 20 })
        // Scrolling up and back to the end again triggers the retry.
        list.scrollBy(0, -500)
        list.scrollBy(0, 100000)
        TestBackend.awaitMain({ list.adapter!!.itemCount == 21 && list.adapter!!.getItemViewType(20) == 0 })
        // The retried page brings the 21st Pune event.
        assertEquals("Pune Weekly Satsang 20", text(row(screen, list, 20), R.id.tvName))

        // Mumbai is picked while the Pune page two is on its way: that page is dropped
        pickBranch(past, "Pune")
        TestBackend.awaitMain({ list.adapter!!.itemCount == 21 })
        // The picker opens first, and the scroll behind it asks for Pune page two.
        past.findViewById<View>(R.id.rlSelectBranch).performClick()
        list.scrollBy(0, 100000)
        // Moves the main clock 1050 ms, just past the one second the later comment gives before
        // page two is asked for, so that request is out before Mumbai is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050))
        TestBackend.pickEntry("Mumbai")
        // Twenty steps let the late Pune reply arrive; the list must still show only Mumbai's
        // three events.
        TestBackend.awaitMain(steps = 20)
        assertEquals(mumbaiPast, names(screen, list))

        // The screen closes within the second before page two is asked for
        pickBranch(past, "Pune")
        TestBackend.awaitMain({ list.adapter!!.itemCount == 21 })
        list.scrollBy(0, 100000)
        // Screens close right after the scroll; the steps that follow must run without failing
        // once page two's time comes.
        TestBackend.closeScreens()
        TestBackend.awaitMain(steps = 15)
    }

    @Test
    fun anUpcomingPageIsAskedForAgainAfterAFailureAndNotAfterTheScreenCloses() {
        val route = "Event/getUpcomingEvent"
        // Page one holds 20 of 30 records, so a footer follows.
        TestBackend.server.answerNext(route, eventPage(30, (1..20).map { "Camp $it" }))
        val screen = events()
        val list = tab<UpcomingEventsFragment>(screen).findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ list.adapter!!.itemCount == 21 })
        TestBackend.server.answerNext(route, failed)
        list.scrollBy(0, 100000)
        // The failed page two drops the footer, leaving 20 events.
        TestBackend.awaitMain({ list.adapter!!.itemCount == 20 })
        // The retry gets a page with one more camp.
        TestBackend.server.answerNext(route, eventPage(30, listOf("Camp 21")))
        list.scrollBy(0, -500)
        list.scrollBy(0, 100000)
        // 21 events plus a footer, since 30 records still exceed 21.
        TestBackend.awaitMain({ list.adapter!!.itemCount == 22 && list.adapter!!.getItemViewType(20) == 0 })
        assertEquals("Camp 21", text(row(screen, list, 20), R.id.tvName))

        // This scroll asks for page three, and the screen closes before it can be shown.
        list.scrollBy(0, 100000)
        TestBackend.closeScreens()
        TestBackend.awaitMain(steps = 15)
    }

    @Test
    fun aBranchPickedBeforeTheNextUpcomingPageIsAskedForListsThatBranchOnce() {
        TestBackend.server.answerNext("Event/getUpcomingEvent", eventPage(30, (1..20).map { "Camp $it" }))
        val screen = events()
        val upcoming = tab<UpcomingEventsFragment>(screen)
        val list = upcoming.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.awaitMain({ list.adapter!!.itemCount == 21 })
        // The picker is opened before the scroll, so the branch is picked while page two is
        // pending.
        upcoming.findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.awaitMain({ ShadowDialog.getLatestDialog() is AlertDialog })
        list.scrollBy(0, 100000)
        TestBackend.pickEntry("Mumbai")
        TestBackend.awaitMain(steps = 20)
        // Only Mumbai's three events remain, each once, with no Camp rows from the old page.
        assertEquals(listOf("Blood Donation Camp", "Youth Leadership Workshop", "Kishore Mandal Quiz"), names(screen, list))
    }

    @Test
    fun aPageWithAnEventMissingAFieldShowsTheEmptyStateInsteadOfABlankTab() {
        // The single event loses its coConverner field.
        val broken = JSONObject(eventPage(1, listOf("Broken"))).apply {
            getJSONObject("data").getJSONArray("eventResult").getJSONObject(0).remove("coConverner")
        }.toString()
        // Both tabs get the broken page as their first answer.
        TestBackend.server.answerNext("Event/getUpcomingEvent", broken)
        TestBackend.server.answerNext("Event/getPastEvent/", broken)
        val screen = events()
        for (tab in listOf(tab<UpcomingEventsFragment>(screen), tab<PastEventsFragment>(screen))) {
            // Each tab falls back to the empty text with its list hidden, rather than staying
            // blank.
            TestBackend.awaitMain({ tab.findViewById<View>(R.id.tvNoDataFound).visibility == View.VISIBLE })
            assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.tvNoDataFound).visibility)
            assertEquals(View.GONE, tab.findViewById<View>(R.id.recyclerView).visibility)
        }
    }
}
