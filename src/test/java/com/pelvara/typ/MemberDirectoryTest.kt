/*
 * Drives the member list, the filter screen and the member profile under Robolectric against
 * TestBackend, and checks what they show and which intents they start. Each test signs a member in
 * and calls openList, which waits for the first page. The helpers then bind rows through the
 * list's own adapter, lay out and scroll to real view holders, and pick entries in list dialogs.
 * They also carry the filter screen's result back into the list by hand with receiveResult, since
 * nothing delivers it otherwise. Single canned answers queued with answerNext, and holdingAnswers
 * blocks, set up the failure and race cases.
 */
package com.pelvara.typ

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelvara.typ.activities.MemberListActivity
import com.pelvara.typ.activities.SearchMemberActivity
import com.pelvara.typ.activities.SearchProfileActivity
import com.pelvara.typ.api.RetrofitClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The member directory against the backend replacement: the paged list of a branch, the search
 * filters, call / WhatsApp from a row and the member profile tabs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MemberDirectoryTest {

    /**
     * The only step reads TestBackend.server. That access alone is what this hook relies on to
     * have the server available before each test.
     */
    @Before
    fun startBackend() {
        TestBackend.server
    }

    @After
    fun closeScreens() = TestBackend.closeScreens()

    /** Signs the member in and opens the member list once its first page has arrived. */
    private fun openList(mobileNo: String = "9800000001"): MemberListActivity {
        // The default number signs in a member whose list opens on the Mumbai branch, as the first
        // test asserts.
        TestBackend.signIn(mobileNo)
        // Drops activity starts queued before this point, so that a later nextStartedActivity read
        // sees only starts made by the test's own taps.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val list = TestBackend.open(MemberListActivity::class.java).get()
        // Returns only once at least one row is bound, so callers never see the list while its
        // first request is still open.
        TestBackend.awaitMain({ rows(list).isNotEmpty() })
        return list
    }

    private fun recycler(list: Activity): RecyclerView = list.findViewById(R.id.recyclerView)

    /** The names the rows show, each row bound by the list's own adapter (the footer has none). */
    private fun rows(list: Activity): List<String> {
        val rv = recycler(list)
        val adapter = rv.adapter!!
        // Every position gets a fresh holder that is created and bound here, rather than read from
        // the screen, so positions that are not laid out count too. mapNotNull drops positions
        // whose view has no tvName, such as the loading footer. For example, 20 members and a
        // footer give itemCount 21 but 20 names.
        return (0 until adapter.itemCount).mapNotNull { i ->
            val holder = adapter.createViewHolder(rv, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(R.id.tvName)?.text?.toString()
        }
    }

    private fun row(list: Activity, position: Int): View {
        // The first layout gives the RecyclerView a size so it can scroll. The second layout
        // attaches the holder at the target position. The !! then fails the test if that position
        // still has no holder.
        TestBackend.layout(list.window.decorView)
        recycler(list).scrollToPosition(position)
        TestBackend.layout(list.window.decorView)
        return recycler(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Picks the item of the list dialog the tap opened, once it is shown. */
    private fun pick(item: String) {
        // The list for the dialog may come from a request, so the wait covers the network round
        // trip before the entry is picked.
        TestBackend.awaitMain({ (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        TestBackend.pickEntry(item)
        // Dismissing afterwards keeps a later isShowing or pickerShown check from seeing this
        // dialog still up.
        ShadowDialog.getLatestDialog().dismiss()
    }

    /** Opens the filter screen from the list's filter button. */
    private fun openSearch(list: MemberListActivity): Pair<Intent, SearchMemberActivity> {
        // The intent the tap started is kept alongside the screen it opened, because returnFilters
        // must hand the same intent to receiveResult.
        list.findViewById<View>(R.id.llRight).performClick()
        val intent = shadowOf(list).nextStartedActivity
        return intent to TestBackend.open(SearchMemberActivity::class.java, intent).get()
    }

    /** Hands the filter screen's result back to the list, as the system does when it closes. */
    private fun returnFilters(list: MemberListActivity, opened: Pair<Intent, SearchMemberActivity>) {
        val search = opened.second
        // The filter screen has to have closed itself, by search or back, before its result means
        // anything to the list.
        assertTrue(search.isFinishing)
        // Delivers the filter screen's result code and data to the list as the answer to the
        // request that opened it.
        shadowOf(list).receiveResult(opened.first, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        // The condition never holds, so this call is used only for its five steps, which let the
        // list act on the result.
        TestBackend.awaitMain({ false }, steps = 5)
    }

    @Test
    fun listsTheBranchPageByPageUntilTotalrecordsAndChangesBranch() {
        val list = openList()
        assertEquals("Mumbai", list.findViewById<TextView>(R.id.tvSelectBranch).text.toString())
        // 20 rows and the footer of the page still to come
        assertEquals(21, recycler(list).adapter!!.itemCount)
        // rows() gives 20 while itemCount is 21, because the footer has no tvName.
        assertEquals(20, rows(list).size)
        assertEquals("Rakesh Shah", rows(list)[0])

        TestBackend.layout(list.window.decorView)
        // A scroll far past the end reaches the footer, which makes the list ask for its next
        // page.
        recycler(list).scrollBy(0, 100000)
        TestBackend.awaitMain({ rows(list).size == 21 })
        // Still 21 items, but now all of them are members: the second page added one row and took
        // the footer away.
        assertEquals(21, recycler(list).adapter!!.itemCount)
        assertEquals("Gaurav Dugar", rows(list)[20])
        // Totalrecords reached: scrolling back down asks for nothing more
        TestBackend.layout(list.window.decorView)
        // Scrolling up and back down makes the list pass its end check again. Over 15 steps no
        // footer or row appears, because the total is already reached.
        recycler(list).scrollBy(0, -100000)
        recycler(list).scrollBy(0, 100000)
        TestBackend.awaitMain({ false }, steps = 15)
        assertEquals(21, recycler(list).adapter!!.itemCount)

        // The branch picker replaces the whole list with the chosen branch's first page.
        list.findViewById<View>(R.id.rlSelectBranch).performClick()
        pick("Pune")
        TestBackend.awaitMain({ rows(list) == listOf("Ashok Bothra", "Pooja Chordia") })
        assertEquals(listOf("Ashok Bothra", "Pooja Chordia"), rows(list))
        assertEquals("Pune", list.findViewById<TextView>(R.id.tvSelectBranch).text.toString())
    }

    @Test
    fun aFailedNextPageIsAskedForAgainOnTheNextScroll() {
        val list = openList()
        // Only the next searchMember call gets this status 0 answer, and that call is the second
        // page's request.
        TestBackend.server.answerNext("Member/searchMember", """{"status":0,"message":"Server busy","data":[]}""")
        TestBackend.layout(list.window.decorView)
        recycler(list).scrollBy(0, 100000)
        // The footer of the failed page goes away
        TestBackend.awaitMain({ recycler(list).adapter!!.itemCount == 20 }, steps = 30)
        // 20 means the footer was removed and no row was added for the failed page.
        assertEquals(20, recycler(list).adapter!!.itemCount)

        TestBackend.layout(list.window.decorView)
        // Passing the end again makes the list ask for the same page a second time. That retry
        // gets the regular answer, so the 21st row arrives.
        recycler(list).scrollBy(0, -100000)
        recycler(list).scrollBy(0, 100000)
        TestBackend.awaitMain({ rows(list).size == 21 })
        assertEquals("Gaurav Dugar", rows(list)[20])
    }

    @Test
    fun aNextPageAskedForBeforeABranchChangeStaysOutOfTheNewList() {
        val list = openList()
        TestBackend.layout(list.window.decorView)
        // The next page is requested and the branch is changed right after, before the list has
        // bound that page.
        recycler(list).scrollBy(0, 100000)
        list.findViewById<View>(R.id.rlSelectBranch).performClick()
        pick("Pune")
        TestBackend.awaitMain({ false }, steps = 20)
        // Only the new branch's rows are present, so the old branch's second page was not appended
        // to them.
        assertEquals(listOf("Ashok Bothra", "Pooja Chordia"), rows(list))

        // The same with the next page's request already sent
        val branches = list.findViewById<View>(R.id.rlSelectBranch)
        branches.performClick()
        pick("Mumbai")
        TestBackend.awaitMain({ rows(list).size == 20 })
        TestBackend.layout(list.window.decorView)
        recycler(list).scrollBy(0, 100000)
        // Inside holdingAnswers, 12 steps let the scroll's page request go out, and then the
        // branch is changed. The 20 steps after the block let every answer through, and only the
        // new branch's two rows may remain.
        TestBackend.holdingAnswers {
            TestBackend.awaitMain({ false }, steps = 12)
            branches.performClick()
            TestBackend.awaitMain({ (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }, steps = 5)
            TestBackend.pickEntry("Pune")
        }
        TestBackend.awaitMain({ false }, steps = 20)
        assertEquals(listOf("Ashok Bothra", "Pooja Chordia"), rows(list))
    }

    /** True while a picker (a list dialog) is on screen. */
    private fun pickerShown() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true

    @Test
    fun anEmptyBranchOrCategoryListShowsNoPickerAndTheNextTapAsksAgain() {
        val empty = """{"status":1,"message":"ok","data":[]}"""
        val list = openList()
        // Only the next branch request answers with an empty list.
        TestBackend.server.answerNext("Branch/getAllBranch", empty)
        list.findViewById<View>(R.id.rlSelectBranch).performClick()
        TestBackend.awaitMain({ false }, steps = 10)
        // An empty branch list opens no picker at all.
        assertTrue(!pickerShown())
        // A second tap asks the server again rather than reusing the empty answer, and this time
        // the picker shows.
        list.findViewById<View>(R.id.rlSelectBranch).performClick()
        pick("Pune")
        TestBackend.awaitMain({ rows(list) == listOf("Ashok Bothra", "Pooja Chordia") })

        val search = openSearch(list).second
        // Both requests are queued empty before their taps, so neither the branch picker nor the
        // category picker may open.
        TestBackend.server.answerNext("Branch/getAllBranch", empty)
        search.findViewById<View>(R.id.rlSelectBranchName).performClick()
        TestBackend.server.answerNext("Member/getBusinessCategory", empty)
        search.findViewById<View>(R.id.rlSelectBusinessCategory).performClick()
        TestBackend.awaitMain({ false }, steps = 10)
        assertTrue(!pickerShown())
        // Both pickers fetch again after the empty answers and then show their full lists.
        search.findViewById<View>(R.id.rlSelectBranchName).performClick()
        pick("Mumbai")
        assertEquals("Mumbai", search.findViewById<TextView>(R.id.tvSelectBranchName).text.toString())
        search.findViewById<View>(R.id.rlSelectBusinessCategory).performClick()
        pick("Real Estate")
        assertEquals("Real Estate", search.findViewById<TextView>(R.id.tvSelectBusinessCategory).text.toString())
    }

    @Test
    fun searchFiltersNarrowTheListAndBackLeavesThem() {
        val list = openList()
        var opened = openSearch(list)
        var search = opened.second
        // The filter screen opens with the list's current branch already selected.
        assertEquals("Mumbai", search.findViewById<TextView>(R.id.tvSelectBranchName).text.toString())
        search.findViewById<EditText>(R.id.etSurname).setText("kothari")
        search.findViewById<EditText>(R.id.etName).setText("San")
        // The mobile number filter is only a prefix of the members' numbers.
        search.findViewById<EditText>(R.id.etMobileNumber).setText("98000000")
        search.findViewById<EditText>(R.id.etArea).setText("Girgaon")
        search.findViewById<View>(R.id.rlSelectBloodGroup).performClick()
        pick("B+")
        search.findViewById<View>(R.id.rlSelectBusinessCategory).performClick()
        pick("Real Estate")
        assertEquals("Real Estate", search.findViewById<TextView>(R.id.tvSelectBusinessCategory).text.toString())
        // Native place through the place picker
        search.findViewById<View>(R.id.tvNative).performClick()
        // The class of the place picker is taken from the started intent by name, so the test
        // opens whatever screen the tap asked for.
        val pickerIntent = shadowOf(search).nextStartedActivity
        val placePicker = TestBackend.open(Class.forName(pickerIntent.component!!.className)
                .asSubclass(Activity::class.java), pickerIntent).get()
        // The picker's form is the first child of the content view. Its first child is the text
        // field and its second is the confirm button, and both are reached by index.
        val placeRoot = placePicker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (placeRoot.getChildAt(0) as EditText).setText("Ladnun")
        placeRoot.getChildAt(1).performClick()
        // Hands the picker's result to the filter screen, which writes the place name into
        // tvNative.
        shadowOf(search).receiveResult(pickerIntent, shadowOf(placePicker).resultCode, shadowOf(placePicker).resultIntent)
        assertEquals("Ladnun", search.findViewById<TextView>(R.id.tvNative).text.toString())
        search.findViewById<CheckBox>(R.id.cbTYPMember).isChecked = true
        search.findViewById<Button>(R.id.btnSearch).performClick()
        returnFilters(list, opened)
        // Together the filters leave exactly one member.
        TestBackend.awaitMain({ rows(list) == listOf("Sanjay Kothari") })
        assertEquals(listOf("Sanjay Kothari"), rows(list))

        // Back leaves the filters as they were: the list and the next filter screen keep them
        opened = openSearch(list)
        search = opened.second
        assertEquals("kothari", search.findViewById<EditText>(R.id.etSurname).text.toString())
        assertEquals("Ladnun", search.findViewById<TextView>(R.id.tvNative).text.toString())
        assertEquals("B+", search.findViewById<TextView>(R.id.tvSelectBloodGroup).text.toString())
        assertTrue(search.findViewById<CheckBox>(R.id.cbTYPMember).isChecked)
        // The cleared surname must not reach the list, because the screen is then left with back
        // and RESULT_CANCELED.
        search.findViewById<EditText>(R.id.etSurname).setText("")
        search.findViewById<View>(R.id.llLeft).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).resultCode)
        returnFilters(list, opened)
        // The list keeps the earlier filtered row after a cancelled filter screen.
        assertEquals(listOf("Sanjay Kothari"), rows(list))
        // The next filter screen still shows the old surname, so the edit made before back was
        // thrown away.
        assertEquals("kothari", openSearch(list).second.findViewById<EditText>(R.id.etSurname).text.toString())
    }

    @Test
    fun kishoreMandalCheckAndBranchFilterAndNoMatchShowsTheEmptyState() {
        val list = openList()
        var opened = openSearch(list)
        // Changing the branch on the filter screen, rather than on the list, also moves the list
        // to that branch, as the label check below shows.
        opened.second.findViewById<View>(R.id.rlSelectBranchName).performClick()
        pick("Pune")
        opened.second.findViewById<CheckBox>(R.id.cbKishoreMandal).isChecked = true
        opened.second.findViewById<Button>(R.id.btnSearch).performClick()
        returnFilters(list, opened)
        TestBackend.awaitMain({ rows(list) == listOf("Pooja Chordia") })
        assertEquals(listOf("Pooja Chordia"), rows(list))
        assertEquals("Pune", list.findViewById<TextView>(R.id.tvSelectBranch).text.toString())

        opened = openSearch(list)
        // A surname that no member has, so the search returns no rows.
        opened.second.findViewById<EditText>(R.id.etSurname).setText("Zzz")
        opened.second.findViewById<Button>(R.id.btnSearch).performClick()
        returnFilters(list, opened)
        // With no rows, the empty-state text shows and the RecyclerView is hidden.
        TestBackend.awaitMain({ list.findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tvNoData).visibility)
        assertEquals(View.GONE, recycler(list).visibility)
    }

    @Test
    fun businessCategoriesAreAskedAgainAfterAFailedRequest() {
        val list = openList()
        val search = openSearch(list).second
        // The current address is kept so that the finally block can restore it whatever the
        // assertions do.
        val baseUrl = System.getProperty("typ.api.baseUrl")
        // Points the client at an address where the category request fails, as the toast awaited
        // below shows.
        useBaseUrl("http://127.0.0.1:1/api/")
        try {
            ShadowToast.reset()
            search.findViewById<View>(R.id.rlSelectBusinessCategory).performClick()
            TestBackend.awaitMain({ ShadowToast.getTextOfLatestToast() != null })
            // A failed category request shows a toast and opens no dialog.
            assertNull(ShadowDialog.getLatestDialog() as? AlertDialog)
        } finally {
            useBaseUrl(baseUrl)
        }
        // After the address is restored, the same tap asks again, so the failure left nothing
        // cached that would stop the request.
        search.findViewById<View>(R.id.rlSelectBusinessCategory).performClick()
        TestBackend.awaitMain({ ShadowDialog.getLatestDialog() is AlertDialog })
        val picker = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The category list has 8 entries here, and the first is the one asserted next.
        assertEquals(8, picker.adapter.count)
        assertEquals("Chartered Accountant", picker.adapter.getItem(0))
    }

    /** Points the app's REST client at another address (the client is built once, on first use). */
    private fun useBaseUrl(url: String) {
        // The system property is set first, so that the client rebuilt on the next request reads
        // the new address.
        System.setProperty("typ.api.baseUrl", url)
        // The private retrofit field on the RetrofitClient object is set to null through
        // reflection. Without this, requests would keep going to the address of the client already
        // built.
        RetrofitClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(RetrofitClient, null)
    }

    @Test
    fun rowCallsAndWhatsAppsTheMember() {
        val list = openList()
        // Row 1, the second member, dials that member's own number.
        row(list, 1).findViewById<View>(R.id.btnCall).performClick()
        val dial = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9800000002", dial.dataString)

        // The WhatsApp start is read through the application's shadow rather than the list's.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        row(list, 1).findViewById<View>(R.id.whatsappbtn).performClick()
        val whatsApp = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsApp.action)
        assertEquals("com.whatsapp", whatsApp.`package`)
        // The link carries the row's number with +91 put in front of it.
        assertEquals("https://api.whatsapp.com/send?phone=+919800000002", whatsApp.dataString)

        // Without WhatsApp on the phone the screen says so
        app.checkActivities(true)
        row(list, 1).findViewById<View>(R.id.whatsappbtn).performClick()
        assertEquals("Whatsapp not installed in your device.", ShadowToast.getTextOfLatestToast())
    }

    /** Taps the row and opens the profile screen it asks for, once both tabs have their details. */
    private fun openProfile(list: MemberListActivity, position: Int): ActivityController<SearchProfileActivity> {
        // The profile screen is opened from the intent the row tap started, and it waits until its
        // surname field is filled.
        row(list, position).performClick()
        val screen = TestBackend.open(SearchProfileActivity::class.java, shadowOf(list).nextStartedActivity)
        TestBackend.awaitMain({ screen.get().findViewById<EditText>(R.id.etSurname).text.isNotEmpty() })
        // The controller, not the activity, is returned so that tests can drive the screen's
        // lifecycle, such as pause and resume.
        return screen
    }

    private fun tab(profile: SearchProfileActivity, position: Int): View =
            profile.supportFragmentManager.fragments[position].requireView()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun photoColour(view: View): Int {
        // GraphicsMode NATIVE on the class gives bitmaps real pixels, so the centre pixel reports
        // the colour of the loaded photo.
        val bitmap = (view.findViewById<ImageView>(R.id.ivProfile).drawable as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    @Test
    fun rowOpensTheProfileWithPersonalAndProfessionalTabs() {
        val screen = openProfile(openList(), 1)
        val profile = screen.get()
        val tabs = profile.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Profile", "Professional Info"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Profile", text(profile.window.decorView, R.id.tvTitle))
        // The professional tab loads its details separately, so the test waits for them as well.
        TestBackend.awaitMain({ text(tab(profile, 1), R.id.etOfficeName).isNotEmpty() })

        val personal = tab(profile, 0)
        assertEquals(listOf("Jain", "Sunita", "Pannalal", "O+", "Ladnun", "9800000002", "02223800002", "Vikas Jain", "1002"),
                listOf(R.id.etSurname, R.id.etName, R.id.etFatherName, R.id.tvBloodGroup, R.id.etNative, R.id.etMobileNumber,
                        R.id.etAlternateContactNumber, R.id.etSpouseName, R.id.tvMemberShipNo).map { text(personal, it) })
        // Only the year of the birth date is fixed by this check.
        assertTrue(text(personal, R.id.tvDOB).endsWith("/1988"))
        val professional = tab(profile, 1)
        assertEquals(listOf("Jain & Associates", "Chartered accountant", "Chartered Accountant"),
                listOf(R.id.etOfficeName, R.id.etOccupation, R.id.etBusinessCategory).map { text(professional, it) })

        // The member's own photo (orange), also after the screen comes back from the dialer
        TestBackend.awaitMain({ photoColour(personal) == Color.rgb(255, 140, 0) })
        personal.findViewById<View>(R.id.btnMobileNumberCall).performClick()
        assertEquals("tel:9800000002", shadowOf(profile).nextStartedActivity.dataString)
        // Pausing and resuming the screen, as after a return from the dialer, must not replace the
        // photo, as the last check shows.
        screen.pause().resume()
        TestBackend.awaitMain({ false }, steps = 10)
        assertEquals(Color.rgb(255, 140, 0), photoColour(personal))
    }

    @Test
    fun aProfileLeftBeforeItsDetailsArriveIsLeftAlone() {
        val list = openList()
        row(list, 1).performClick()
        val intent = shadowOf(list).nextStartedActivity
        TestBackend.holdingAnswers {
            // The screen is built directly inside the block, so both tab requests are made while
            // the block is active.
            val screen = Robolectric.buildActivity(SearchProfileActivity::class.java, intent).setup()
            // Both tab fragments have their views before the screen is taken down.
            TestBackend.awaitMain({ screen.get().supportFragmentManager.fragments.count { it.view != null } == 2 }, steps = 20)
            assertEquals(2, screen.get().supportFragmentManager.fragments.count { it.view != null })
            // The screen is destroyed before the block ends. The test passes if the late answers
            // that follow throw nothing.
            screen.pause().stop().destroy()
        }
        // Both answers reach the closed screen's tabs
        TestBackend.awaitMain({ false }, steps = 10)
    }

    @Test
    fun aWebsiteWithoutSchemeOpensAsHttp() {
        val profile = openProfile(openList(), 0).get()
        TestBackend.awaitMain({ text(tab(profile, 1), R.id.etBusinessWebsite).isNotEmpty() })
        tab(profile, 1).findViewById<View>(R.id.btnBusinessWebSiteCall).performClick()
        val web = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("http://www.shahtextiles.example", web.dataString)
        tab(profile, 1).findViewById<View>(R.id.btnFacebookUrlCall).performClick()
        // A link that already has https is opened as it is.
        assertEquals("https://facebook.com/shahtextiles", shadowOf(profile).nextStartedActivity.dataString)
    }

    @Test
    fun kishoreMandalMemberHasOnlyThePersonalTabAndUnpaidUsersOpenNoProfile() {
        // Row 3 is a Kishore Mandal member. The title names that group, the tab strip is hidden,
        // the pager has one page and the spouse field is gone.
        val profile = openProfile(openList(), 3).get()
        assertEquals("Kishore Mandal", text(profile.window.decorView, R.id.tvTitle))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.tabLayout).visibility)
        assertEquals(1, profile.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals("Mehta", text(tab(profile, 0), R.id.etSurname))
        assertEquals(View.GONE, tab(profile, 0).findViewById<View>(R.id.etSpouseName).visibility)

        // A second member is signed in and gets a new list. For this user, a row tap starts no
        // screen at all.
        val unpaid = openList("9800000017")
        row(unpaid, 0).performClick()
        assertNull(shadowOf(unpaid).nextStartedActivity)
    }
}
