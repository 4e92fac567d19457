/*
 * Drives the jobs board and the birthday and anniversary reminders end to end: each test signs a
 * member in, opens the main screen, taps a drawer item and then reads the fragments' lists, branch
 * pickers, toasts and recorded intents. The private helpers form one path: openFromDrawer waits
 * until the drawer is wired, fragment waits for the shown fragment, and rows or awaitRows lay the
 * screen out before reading bound rows. The paging tests seed 21 jobs straight over HTTP with
 * postJob before the screen opens, so the first fetch already sees them. Some tests have no
 * assertion and pass by not throwing when replies land after closeScreens.
 */
package com.pelvara.typ

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelvara.typ.activities.AddJobActivity
import com.pelvara.typ.activities.JobDetailsActivity
import com.pelvara.typ.activities.MainActivity
import com.pelvara.typ.fragments.ActiveJobsFragment
import com.pelvara.typ.fragments.BirthdayReminderFragment
import com.pelvara.typ.fragments.PostedJobsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * The drawer's jobs board (active jobs of a branch, the member's posted jobs, add / edit, job details)
 * and the birthday and anniversary reminders, against the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class JobsAndRemindersTest {

    @Before
    fun startBackend() {
        // Only reads the property, so the shared server object exists before any screen or postJob
        // needs it.
        TestBackend.server
    }

    /**
     * Runs after every test, including those whose last step already called closeScreens.
     */
    @After
    fun closeScreens() = TestBackend.closeScreens()

    /** Signs in, starts the main screen past its full-screen ad and picks a drawer item once init() has wired it. */
    private fun openFromDrawer(mobileNo: String, itemId: Int): ActivityController<MainActivity> {
        // Sign-in comes before open, because the main screen reads the saved user as it is
        // created.
        TestBackend.signIn(mobileNo)
        val intent = Intent().putExtra("status", "status")
        val controller = TestBackend.open(MainActivity::class.java, intent)
        val main = controller.get()
        // A click on a view with no listener does nothing, so the tap waits for the listener
        // instead of being lost.
        TestBackend.awaitMain({ main.findViewById<View>(itemId).hasOnClickListeners() })
        main.findViewById<View>(itemId).performClick()
        return controller
    }

    /**
     * Looks in the activity's fragments and one level of their child fragments, so fragments held
     * inside another fragment are found too; deeper nesting is not searched. It waits until a
     * fragment of type T exists and has a view, so callers can use requireView at once.
     */
    private inline fun <reified T : Fragment> fragment(main: MainActivity): T {
        // Set from inside the wait condition; reading it before the condition has held would
        // throw.
        lateinit var found: T
        TestBackend.awaitMain({
            val top = main.supportFragmentManager.fragments
            val all = top + top.flatMap { it.childFragmentManager.fragments }
            // Only the first match counts, and the assignment runs only when that match has a
            // view, so the condition is true exactly when found is set.
            all.filterIsInstance<T>().firstOrNull()?.takeIf { it.view != null }?.also { found = it } != null
        })
        return found
    }

    /**
     * The job fragments and the reminder fragment all keep their list under this one id, so one
     * helper serves all three.
     */
    private fun list(fragment: Fragment) = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /** Lays the screen out so the rows bind, and returns the text of [id] in each bound row. */
    private fun rows(rv: RecyclerView, id: Int): List<String> {
        // Rows only get view holders after a layout pass; without it the list would read as empty.
        TestBackend.layout(rv.rootView)
        // mapNotNull drops positions with no bound holder or no view of that id, so the result can
        // be shorter than itemCount.
        return (0 until rv.adapter!!.itemCount).mapNotNull {
            rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text?.toString()
        }
    }

    private fun awaitRows(rv: RecyclerView, id: Int, expected: List<String>): List<String> {
        // The condition lays the list out again on each check, so rows bound from a late reply are
        // seen.
        TestBackend.awaitMain({ rows(rv, id) == expected })
        // Returns a fresh read, so a failing assertEquals in the caller prints the rows actually
        // shown, not the expected list.
        return rows(rv, id)
    }

    /**
     * Throws when that position has no bound holder, so callers use it only after rows or
     * awaitRows has laid the list out.
     */
    private fun row(rv: RecyclerView, position: Int) = rv.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * False when no dialog has been shown yet or the latest one is not an AlertDialog.
     */
    private fun pickerShown() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true

    /** Lays the list out, scrolls it to its end and lays it out again, so its listener asks for the next page. */
    private fun scrollToEnd(rv: RecyclerView) {
        TestBackend.layout(rv.rootView)
        // With 21 items this scrolls to position 20, where page one keeps its footer.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        TestBackend.layout(rv.rootView)
    }

    @Test
    fun activeJobsOfTheBranchOpenDetailsThatDialAndEmail() {
        val main = openFromDrawer("9800000001", R.id.llJobs).get()
        val active = fragment<ActiveJobsFragment>(main)
        // The branch label already reads Mumbai for this member before any pick is made.
        assertEquals("Mumbai", active.requireView().findViewById<TextView>(R.id.tvSelectBranch).text.toString())
        // Today's active jobs of Mumbai, newest first; the inactive and the ended one are left out
        assertEquals(listOf("Android Developer", "Shop Salesman", "Accounts Assistant"),
                awaitRows(list(active), R.id.tvName, listOf("Android Developer", "Shop Salesman", "Accounts Assistant")))

        // Position 2 is the third row; a started activity is only recorded, so the test opens
        // JobDetailsActivity itself with the captured intent.
        row(list(active), 2).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(JobDetailsActivity::class.java.name, opened.component!!.className)
        val details = TestBackend.open(JobDetailsActivity::class.java, opened).get()
        assertEquals("Accounts Assistant", details.findViewById<TextView>(R.id.tvJobTitle).text.toString())
        assertEquals("9800000001", details.findViewById<TextView>(R.id.tvMobileNumber).text.toString())

        details.findViewById<Button>(R.id.btnMobileNumberCall).performClick()
        val dial = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9800000001", dial.dataString)

        details.findViewById<Button>(R.id.btnEmailCall).performClick()
        // The send action comes wrapped in a chooser, so it is read from the chooser's
        // EXTRA_INTENT.
        val mail = shadowOf(details).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("rakesh.shah@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Accounts Assistant", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun postedJobsTabListsTheMembersOwnJobs() {
        val main = openFromDrawer("9800000001", R.id.llJobs).get()
        // Found before its tab is selected: the wait needs the fragment to exist with a view, not
        // to be on screen.
        val posted = fragment<PostedJobsFragment>(main)
        // Tab 1 is the second tab, the member's posted jobs.
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        // Inactive jobs too, and none posted by other members
        val own = listOf("Delivery Driver", "Shop Salesman", "Accounts Assistant")
        assertEquals(own, awaitRows(list(posted), R.id.tvTitle, own))
    }

    @Test
    fun addedJobShowsInBothTabsAndAnEditIsSaved() {
        val controller = openFromDrawer("9800000022", R.id.llJobs)
        val main = controller.get()
        val active = fragment<ActiveJobsFragment>(main)
        val posted = fragment<PostedJobsFragment>(main)
        // This member starts with one posted job, so the new job's place in both lists is plain to
        // check.
        awaitRows(list(posted), R.id.tvTitle, listOf("Site Engineer"))

        // The right-hand toolbar view starts AddJobActivity while the jobs screen is shown.
        main.findViewById<View>(R.id.llRight).performClick()
        // Pausing the main screen stands for it being covered by the add screen; the resume after
        // saving is the step the lists are then checked after.
        controller.pause()
        val add = TestBackend.open(AddJobActivity::class.java, shadowOf(main).nextStartedActivity).get()
        add.findViewById<EditText>(R.id.etJobTitle).setText("Store Keeper")
        add.findViewById<EditText>(R.id.etMoreDetails).setText("Warehouse at Hadapsar.")
        add.findViewById<EditText>(R.id.etMobileNumber).setText("9800000022")
        add.findViewById<EditText>(R.id.etEmailAddress).setText("ashok.bothra@example.com")
        // "Active" starts unticked; an inactive job shows only under Posted Jobs
        add.findViewById<CheckBox>(R.id.cbActive).isChecked = true
        add.findViewById<Button>(R.id.btnAddJob).performClick()
        // The add screen finishes itself once the save is answered; waiting for that keeps the
        // resume after the save.
        TestBackend.awaitMain({ add.isFinishing })
        assertTrue(add.isFinishing)

        controller.resume()
        // The new job comes first in both tabs, as the lists are newest first.
        assertEquals(listOf("Store Keeper", "Site Engineer"),
                awaitRows(list(active), R.id.tvName, listOf("Store Keeper", "Site Engineer")))
        assertEquals(listOf("Store Keeper", "Site Engineer"),
                awaitRows(list(posted), R.id.tvTitle, listOf("Store Keeper", "Site Engineer")))

        // A tap on a posted row reopens AddJobActivity filled from that job, with the update label
        // on its button.
        row(list(posted), 0).performClick()
        controller.pause()
        val edit = TestBackend.open(AddJobActivity::class.java, shadowOf(main).nextStartedActivity).get()
        assertEquals("Store Keeper", edit.findViewById<EditText>(R.id.etJobTitle).text.toString())
        assertEquals("ashok.bothra@example.com", edit.findViewById<EditText>(R.id.etEmailAddress).text.toString())
        assertEquals(edit.getString(R.string.str_update_job), edit.findViewById<Button>(R.id.btnAddJob).text.toString())
        edit.findViewById<EditText>(R.id.etJobTitle).setText("Senior Store Keeper")
        edit.findViewById<Button>(R.id.btnAddJob).performClick()
        TestBackend.awaitMain({ edit.isFinishing })

        controller.resume()
        assertEquals(listOf("Senior Store Keeper", "Site Engineer"),
                awaitRows(list(posted), R.id.tvTitle, listOf("Senior Store Keeper", "Site Engineer")))
    }

    @Test
    fun addJobRefusesEmptyTitleInvalidEmailAndEmptyDetails() {
        // Opened with no sign-in or extras; each refused save only shows a toast and leaves the
        // screen open.
        val add = TestBackend.open(AddJobActivity::class.java).get()
        val save = add.findViewById<Button>(R.id.btnAddJob)
        // The checks run in order: title first, then e-mail, then details, and each toast shows
        // only once the earlier fields pass.
        save.performClick()
        assertEquals(add.getString(R.string.str_please_enter_job_title), ShadowToast.getTextOfLatestToast())

        add.findViewById<EditText>(R.id.etJobTitle).setText("Cashier")
        // An address ending in @ with no domain fails the e-mail check.
        add.findViewById<EditText>(R.id.etEmailAddress).setText("cashier@")
        save.performClick()
        assertEquals(add.getString(R.string.str_please_enter_valid_email_address), ShadowToast.getTextOfLatestToast())

        // An empty e-mail is allowed; the details are not
        add.findViewById<EditText>(R.id.etEmailAddress).setText("")
        save.performClick()
        assertEquals(add.getString(R.string.str_please_enter_more_details), ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
    }

    @Test
    fun activeJobsOfAPickedBranchComeTwentyAPageWithTheNextOnScroll() {
        // With 20 jobs to a page and newest first, jobs 21 down to 2 fill page one and job 1 is
        // left alone for page two.
        for (n in 1..21) postJob("""{"memberId":24,"branchId":3,"jobTitle":"Surat job $n","description":"d","isActive":true}""")
        val controller = openFromDrawer("9800000001", R.id.llJobs)
        val main = controller.get()
        val active = fragment<ActiveJobsFragment>(main)
        val rv = list(active)
        // Waits for Mumbai's rows first, so the Surat checks below cannot be met by the opening
        // load.
        awaitRows(rv, R.id.tvName, listOf("Android Developer", "Shop Salesman", "Accounts Assistant"))

        active.requireView().findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.awaitMain({ ShadowDialog.getLatestDialog() is AlertDialog })
        // The picker lists branches in server order; index 2 is Surat.
        val picker = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("Surat", picker.adapter.getItem(2))
        picker.performItemClick(picker, 2, 2)
        assertEquals("Surat", active.requireView().findViewById<TextView>(R.id.tvSelectBranch).text.toString())

        // 20 rows and the loading footer, then the 21st row after a scroll
        TestBackend.awaitMain({ rv.adapter!!.itemCount == 21 && rv.adapter!!.getItemViewType(20) == 1 })
        assertEquals(21, rv.adapter!!.itemCount)
        assertEquals(1, rv.adapter!!.getItemViewType(20))

        assertPageTwoComesOnceAfterAResumeAndAgainAfterAFailure(controller, rv, "Job/getJobByBranchId")
        // Newest first, so the oldest job, number 1, is the one row page two adds.
        assertEquals("Surat job 1", rows(rv, R.id.tvName).last())
    }

    /**
     * With page one and the footer shown: back on the screen within the second before page two is
     * asked for, page one is loaded once; then a failed page two takes its footer away, and the next
     * scroll asks for it again.
     */
    private fun assertPageTwoComesOnceAfterAResumeAndAgainAfterAFailure(
            controller: ActivityController<MainActivity>, rv: RecyclerView, route: String) {
        scrollToEnd(rv)
        // Pausing and resuming while page two is still due is the case where page one must not be
        // loaded again.
        controller.pause().resume()
        // Scrolling back to the top keeps a further end-of-list scroll from asking for page two
        // while the count is checked.
        rv.scrollToPosition(0)
        TestBackend.awaitMain(steps = 20)
        assertEquals(21, rv.adapter!!.itemCount)
        assertEquals(1, rv.adapter!!.getItemViewType(20))

        // Only the next answer on this route is the failure, so the page two asked for by the
        // following scroll fails and the retry gets the normal reply.
        TestBackend.server.answerNext(route, BUSY)
        scrollToEnd(rv)
        // The failed page takes the footer away and adds no row: 20 items.
        TestBackend.awaitMain({ rv.adapter!!.itemCount == 20 })
        scrollToEnd(rv)
        // The retry adds job 1 as the 21st item, a row of type 0, with no footer after it.
        TestBackend.awaitMain({ rv.adapter!!.itemCount == 21 && rv.adapter!!.getItemViewType(20) == 0 })
        // One more scroll to the end adds neither a footer nor a row, since a short page two ends
        // the list.
        scrollToEnd(rv)
        assertEquals(21, rv.adapter!!.itemCount)
        assertEquals(0, rv.adapter!!.getItemViewType(20))
    }

    private fun postJob(json: String) {
        // Posts straight to the server, not through the app, so the jobs exist before any screen
        // asks for them.
        val c = URL(TestBackend.server.baseUrl() + "Job/addJob").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        // Reading responseCode sends the request; any answer but 200 fails the test during setup.
        assertEquals(200, c.responseCode)
    }

    @Test
    fun postedJobsPageTwoComesOnceAfterAResumeAndAgainAfterAFailure() {
        // Inactive jobs show only under this member's posted jobs, split 20 and 1 between the two
        // pages as in the Surat test.
        for (n in 1..21) postJob("""{"memberId":25,"branchId":3,"jobTitle":"Rekha job $n","description":"d","isActive":false}""")
        val controller = openFromDrawer("9800000025", R.id.llJobs)
        val main = controller.get()
        val posted = fragment<PostedJobsFragment>(main)
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val rv = list(posted)
        TestBackend.awaitMain({ rv.adapter!!.itemCount == 21 && rv.adapter!!.getItemViewType(20) == 1 })

        assertPageTwoComesOnceAfterAResumeAndAgainAfterAFailure(controller, rv, "Job/getJobByMemberId")
        assertEquals("Rekha job 1", rows(rv, R.id.tvTitle).last())
    }

    @Test
    fun aJobsPageAndBranchListDueAfterTheScreenIsGoneAreDropped() {
        // 21 jobs so the posted-jobs list has a page two to ask for.
        for (n in 1..21) postJob("""{"memberId":23,"branchId":2,"jobTitle":"Pooja job $n","description":"d","isActive":false}""")
        val jobs = openFromDrawer("9800000023", R.id.llJobs).get()
        val active = fragment<ActiveJobsFragment>(jobs)
        val rv = list(fragment<PostedJobsFragment>(jobs))
        jobs.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        TestBackend.awaitMain({ rv.adapter!!.itemCount == 21 && rv.adapter!!.getItemViewType(20) == 1 })
        // Page two of the posted jobs is due in a second and the branch list is on its way
        scrollToEnd(rv)
        // Asks for the branch list, whose reply is still on its way when the screens close.
        active.requireView().findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.closeScreens()
        // Runs the main thread after closing, so both late replies land on screens that are gone;
        // nothing may throw.
        TestBackend.awaitMain(steps = 15)
    }

    @Test
    fun aReminderReplyDueAfterTheScreenIsGoneIsDropped() {
        val main = openFromDrawer("9800000023", R.id.llBirthdayReminder).get()
        val reminders = fragment<BirthdayReminderFragment>(main)
        reminders.requireView().findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.awaitMain({ pickerShown() })
        // A failed reply for the picked branch comes after the screen is gone
        TestBackend.server.answerNext("Member/getMemberBirthdayReminder", BUSY)
        TestBackend.pickEntry("Mumbai")
        TestBackend.closeScreens()
        // Lets the failed reply arrive after the screens are closed.
        TestBackend.awaitMain(steps = 5)
    }

    @Test
    fun anEmptyBranchListOpensNoPickerAndTheNextTapFetchesItAgain() {
        val main = openFromDrawer("9800000001", R.id.llJobs).get()
        val jobsBranch = fragment<ActiveJobsFragment>(main).requireView().findViewById<View>(R.id.rlSelectBranch)
        // An answer with status 1 and no branches is a success with an empty list, not a failure.
        TestBackend.server.answerNext("Branch/getAllBranch", NO_BRANCHES)
        jobsBranch.performClick()
        TestBackend.awaitMain(steps = 10)
        // An empty branch list opens no picker.
        assertFalse(pickerShown())
        // The second tap asks the server again, now with its usual answer, so the empty result was
        // not kept.
        jobsBranch.performClick()
        TestBackend.awaitMain({ pickerShown() })
        assertTrue(pickerShown())
        ShadowDialog.getLatestDialog().dismiss()

        // The reminders screen fetches its own branch list, so the same check is repeated there.
        main.findViewById<View>(R.id.llBirthdayReminder).performClick()
        val remindersBranch = fragment<BirthdayReminderFragment>(main).requireView().findViewById<View>(R.id.rlSelectBranch)
        TestBackend.server.answerNext("Branch/getAllBranch", NO_BRANCHES)
        remindersBranch.performClick()
        TestBackend.awaitMain(steps = 10)
        assertFalse(pickerShown())
        remindersBranch.performClick()
        TestBackend.awaitMain({ pickerShown() })
        assertTrue(pickerShown())
    }

    @Test
    fun todaysBirthdaysAndAnniversariesUnderTheirHeadingsCallAndSendTheGreeting() {
        val main = openFromDrawer("9800000001", R.id.llBirthdayReminder).get()
        val reminders = fragment<BirthdayReminderFragment>(main)
        val rv = list(reminders)
        // Each name carries its greeting in front; the heading text sits in tvType.
        val names = listOf("Happy Birthday Sunita Jain", "Happy Marriage Anniversary Manoj Kothari")
        assertEquals(names, awaitRows(rv, R.id.tvName, names))
        assertEquals(listOf("Birthday", "Anniversary"), rows(rv, R.id.tvType))
        // Row 1 starts a new heading, so its type label is shown.
        assertEquals(View.VISIBLE, row(rv, 1).findViewById<View>(R.id.tvType).visibility)

        row(rv, 0).findViewById<Button>(R.id.btnCall).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9800000002", dial.dataString)

        row(rv, 1).findViewById<Button>(R.id.btnSms).performClick()
        // The SMS comes wrapped in a chooser too, with the number in the address extra.
        val sms = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sms.action)
        assertEquals(main.getString(R.string.str_anniversary_message), sms.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("9800000003", sms.getStringExtra("address"))

        // Pune has no birthday or anniversary today
        reminders.requireView().findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.awaitMain({ ShadowDialog.getLatestDialog() is AlertDialog })
        val picker = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Index 1 of the picker is Pune.
        picker.performItemClick(picker, 1, 1)
        val empty = reminders.requireView().findViewById<View>(R.id.tvNoDataFound)
        TestBackend.awaitMain({ empty.visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(0, rv.adapter!!.itemCount)

        // Mumbai picked, then Pune before Mumbai's reply has come: Mumbai's reply is not shown under Pune
        reminders.requireView().findViewById<View>(R.id.rlSelectBranch).performClick()
        // Mumbai and then Pune are picked back to back, so Mumbai's reply, which has rows, is
        // still pending when Pune becomes the shown branch.
        TestBackend.pickEntry("Mumbai")
        reminders.requireView().findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.pickEntry("Pune")
        // Ten steps let both replies arrive; the screen must still show Pune's empty result.
        TestBackend.awaitMain(steps = 10)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(0, rv.adapter!!.itemCount)
    }

    companion object {
        /**
         * Status 0 marks a failed answer, with an empty data list.
         */
        private const val BUSY = """{"status":0,"message":"Server busy","data":[]}"""
        /**
         * Status 1 with an empty data list: a successful answer that holds nothing.
         */
        private const val NO_BRANCHES = """{"status":1,"message":"ok","data":[]}"""
    }
}
