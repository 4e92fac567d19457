/*
 * Drives the drawer's profile screen under Robolectric against TestBackend, and also opens screens
 * that only an explicit intent reaches. openProfile signs in, taps llProfile on MainActivity once
 * it has a listener, and waits for the chosen tab. page() then takes the tab fragments from
 * ProfileTempFragment's child fragment manager. Tests edit by typing, answering list and date
 * dialogs, and returning place-picker and crop results with receiveResult. After a save,
 * TestBackend.stored shows what reached the server.
 */
package com.pelvara.typ

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.places.ui.PlacePickerActivity
import com.pelvara.typ.activities.MainActivity
import com.pelvara.typ.activities.MemberDetailsActivity
import com.pelvara.typ.activities.NotificationsActivity
import com.pelvara.typ.activities.NotificationsDetailsActivity
import com.pelvara.typ.activities.PanchangActivity
import com.pelvara.typ.cropimage.CropImage
import com.pelvara.typ.cropimage.CropImageActivity
import com.pelvara.typ.fragments.ProfileProfessionalInfoFragment
import com.pelvara.typ.fragments.ProfileRegisteredInfoFragment
import com.pelvara.typ.fragments.ProfileTempFragment
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.models.MemberListModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import javax.imageio.ImageIO

/**
 * My profile in the drawer (personal and professional tabs, photo, membership request) against the
 * backend replacement, and the screens that only an intent opens.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun startBackend() {
        // The only step reads TestBackend.server, and this hook relies on that access alone before
        // each test.
        TestBackend.server
    }

    @After
    fun closeScreens() = TestBackend.closeScreens()

    /** Signs the member in, opens Profile from the drawer and waits until the given tab has loaded. */
    private fun openProfile(mobileNo: String, loaded: (MainActivity) -> Boolean = { personal(it).text(R.id.etSurname).isNotEmpty() }): MainActivity {
        // The drawer entry is tapped only after it has a click listener, because a tap before that
        // has nothing to run.
        TestBackend.signIn(mobileNo)
        val main = TestBackend.open(MainActivity::class.java).get()
        TestBackend.awaitMain({ main.findViewById<View>(R.id.llProfile).hasOnClickListeners() })
        main.findViewById<View>(R.id.llProfile).performClick()
        // While the tab fragments or their views do not exist yet, the loaded check throws, from
        // single() or from a null view. runCatching counts that case as not loaded yet.
        TestBackend.awaitMain({ runCatching { loaded(main) }.getOrDefault(false) })
        // Starts made while loading are dropped, so the helpers below read only the starts their
        // own taps make.
        shadowOf(main).clearNextStartedActivities()
        return main
    }

    private inline fun <reified T : Fragment> page(main: MainActivity): View =
        main.supportFragmentManager.fragments.filterIsInstance<ProfileTempFragment>().single()
            .childFragmentManager.fragments.filterIsInstance<T>().single().requireView()

    private fun personal(main: MainActivity) = page<ProfileRegisteredInfoFragment>(main)
    private fun professional(main: MainActivity) = page<ProfileProfessionalInfoFragment>(main)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /** Waits for a message dialog and returns its text. */
    private fun awaitDialogMessage(): String {
        TestBackend.awaitMain({ (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog is dismissed after its message is read, so the next dialog wait does not find
        // it still showing.
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
    }

    private fun awaitToast(): String? {
        // Returns as soon as any toast exists, so callers reset ShadowToast first, or an older
        // toast would end the wait at once.
        TestBackend.awaitMain({ ShadowToast.getTextOfLatestToast() != null })
        return ShadowToast.getTextOfLatestToast()
    }

    /** Taps the place field, types the name on the picker stand-in and hands its result back. */
    private fun pickPlace(main: MainActivity, field: View, name: String) {
        field.performClick()
        // Reads the request the tap started for a result, so its intent can be matched when the
        // result is returned.
        val request = shadowOf(main).nextStartedActivityForResult
        val picker = TestBackend.open(PlacePickerActivity::class.java, request.intent).get()
        // The text field and the confirm button are the first and second children of the picker's
        // content root.
        val form = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText(name)
        form.getChildAt(1).performClick()
        // The result goes to the main activity, which passes it on to the tab that asked for it.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** Taps the edit link, picks a 60x40 PNG as a file:// uri, crops it, and returns the cropped file. */
    private fun pickAndCrop(main: MainActivity, editLink: View): File {
        // Both storage permissions are granted before the tap, because the next lines expect the
        // image chooser request right away.
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        editLink.performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, pick.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = File(main.cacheDir, "picked.png")
        // Writes a real, blank 60x40 RGB image, so that the crop screen has a file to decode.
        ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picked)
        // Returning the picked file's uri makes the app start the crop screen, which is read as
        // the next request below.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val crop = shadowOf(main).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode)
        val cropScreen = TestBackend.open(CropImageActivity::class.java, crop.intent).get()
        cropScreen.findViewById<Button>(R.id.btnCrop).performClick()
        val result = shadowOf(cropScreen).resultIntent
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropScreen).resultCode, result)
        // The cropped image's location is the path of the uri in the crop result.
        return File(result.data!!.path!!)
    }

    @Test
    fun personalTabShowsEditsAndSavesTheMembersDetails() {
        val main = openProfile("9800000024")
        val view = personal(main)
        assertEquals("Sethia", view.text(R.id.etSurname))
        assertEquals("SURAT", view.text(R.id.tvCity))
        assertEquals("4001", view.text(R.id.tvMemberShipNo))
        // Only the year of the birth date is fixed by this check.
        assertTrue(view.text(R.id.tvDOB).matches(Regex("\\d\\d/\\d\\d/1992")))

        view.type(R.id.etSurname, "Sethiya")
        view.type(R.id.etName, "Hemanth")
        view.type(R.id.etEmailAddress, "hemant@example.com")
        view.type(R.id.etAddressOne, "4, Surya Flats")
        view.type(R.id.etAddressTwo, "Ring Road")

        view.click(R.id.tvBloodGroup)
        val bloodGroups = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.str_select_blood_group), bloodGroups.findViewById<TextView>(R.id.tvTitle)!!.text)
        // Position 6 of the blood group list is O+, as the next line confirms.
        bloodGroups.listView.performItemClick(bloodGroups.listView, 6, 6)
        assertEquals("O+", view.text(R.id.tvBloodGroup))

        pickPlace(main, view.findViewById<View>(R.id.tvNative), "Ladnun")
        pickPlace(main, view.findViewById<View>(R.id.tvCity), "Vadodara")
        pickPlace(main, view.findViewById<View>(R.id.tvState), "Gujarat")
        // The tab stores picked place names in capitals.
        assertEquals(listOf("LADNUN", "VADODARA", "GUJARAT"), listOf(R.id.tvNative, R.id.tvCity, R.id.tvState).map { view.text(it) })

        val doa = view.text(R.id.tvDOA)
        view.click(R.id.tvDOA)
        val onDateSet = shadowOf(ShadowDialog.getLatestDialog() as DatePickerDialog).onDateSetListenerCallback
        // A date one year after this year is refused with a toast, and the anniversary field keeps
        // its earlier text.
        onDateSet.onDateSet(null, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1)
        assertEquals(main.getString(R.string.str_please_select_proper_date_of_birth), ShadowToast.getTextOfLatestToast())
        assertEquals(doa, view.text(R.id.tvDOA))
        // Months are zero-based in onDateSet, so 2015, 1, 14 shows as 14/02/2015.
        onDateSet.onDateSet(null, 2015, 1, 14)
        assertEquals("14/02/2015", view.text(R.id.tvDOA))

        view.click(R.id.btnUpdate)
        assertEquals("Profile updated successfully", awaitDialogMessage())
        // The saved record for member 24 holds every edited field. The anniversary date is stored
        // with 12:00 after it.
        val saved = TestBackend.stored("Member/getMemberPersonaldetailsById/", 24)
        assertEquals(listOf("Sethiya", "Hemanth", "hemant@example.com", "4, Surya Flats", "Ring Road", "O+", "LADNUN", "VADODARA", "GUJARAT", "14/02/2015 12:00"),
            listOf("lname", "fname", "email", "resAddress1", "resAddress2", "bloodgroup", "native", "resCity", "resState", "doa").map { saved.getString(it) })
    }

    @Test
    fun personalTabRefusesEachEmptyRequiredField() {
        val view = personal(openProfile("9800000001"))
        val required = listOf(R.id.etSurname to R.string.str_enter_surname, R.id.etName to R.string.str_enter_name,
            R.id.etFatherName to R.string.str_enter_father_name, R.id.etAddressOne to R.string.str_enter_address_line_one,
            R.id.etAddressTwo to R.string.str_enter_address_line_two, R.id.etArea to R.string.str_enter_area)
        for ((field, message) in required) {
            // Each pass empties one field and restores it afterwards, so that exactly one required
            // field is empty when update is tapped.
            val before = view.text(field)
            view.type(field, "")
            // The reset makes sure the toast read next comes from this tap.
            ShadowToast.reset()
            view.click(R.id.btnUpdate)
            assertEquals(view.context.getString(message), ShadowToast.getTextOfLatestToast())
            view.type(field, before)
        }
    }

    @Test
    fun photoIsPickedCroppedSentAndItsSavedPathComesBackIntoTheUser() {
        val main = openProfile("9800000004")
        val view = personal(main)
        val cropped = pickAndCrop(main, view.findViewById<View>(R.id.llEdit))
        // Until update is tapped, the cropped file's path is kept on ApplicationLoader.
        assertEquals(cropped.path, ApplicationLoader.getInstance().imagePath)

        view.click(R.id.btnUpdate)
        assertEquals("Profile updated successfully", awaitDialogMessage())
        val path = LoginHelper.getInstance().userData.profilePicPath
        // After the save, the user's picture path points at a server file named for member 4.
        assertTrue(path, path.contains("/files/member4_"))
        // The bytes served at the saved path equal the cropped file's bytes, so the upload carried
        // the whole image.
        assertArrayEquals(cropped.readBytes(), URL(path).readBytes())
    }

    @Test
    fun membershipRequestIsSentAfterConfirmForAnAgeInRange() {
        val main = openProfile("9800000007")
        val view = personal(main)
        view.type(R.id.etIntroducedBy, "Rakesh Shah")
        // The photo ID goes through llEdit1, the second edit link, which uses the same pick and
        // crop flow as the profile photo.
        pickAndCrop(main, view.findViewById<View>(R.id.llEdit1))

        view.click(R.id.btnRegisterAsMember)
        TestBackend.awaitMain({ (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.str_typ_member_dialog), confirm.findViewById<TextView>(android.R.id.message)!!.text)
        ShadowToast.reset()
        // Only the positive button of the confirm dialog sends the request.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Your membership request has been sent", awaitToast())
        // The member's stored record now has isRequest set.
        assertTrue(TestBackend.stored("Member/getMemberPersonaldetailsById/", 7).getBoolean("isRequest"))
    }

    @Test
    fun membershipRequestNeedsIntroducerAndPhotoIdAndAnAgeInARange() {
        val view = personal(openProfile("9800000011"))
        ShadowToast.reset()
        view.click(R.id.btnRegisterAsMember)
        // The introducer is checked first, and the photo is checked only once an introducer is
        // entered.
        assertEquals(view.context.getString(R.string.str_enter_introdused), awaitToast())
        view.type(R.id.etIntroducedBy, "Rakesh Shah")
        ShadowToast.reset()
        view.click(R.id.btnRegisterAsMember)
        assertEquals(view.context.getString(R.string.str_upload_image), awaitToast())

        val retired = personal(openProfile("9800000017"))
        retired.click(R.id.btnRegisterAsMember)
        // For this member, the button shows a message dialog instead of a toast, and no request is
        // stored.
        assertEquals(retired.context.getString(R.string.str_NonMember_Retired), awaitDialogMessage())
        assertTrue(!TestBackend.stored("Member/getMemberPersonaldetailsById/", 17).getBoolean("isRequest"))
    }

    @Test
    fun professionalTabShowsEditsAndSavesWithAPickedBusinessCategory() {
        // Waits for the professional tab, because its details load separately from the personal
        // tab.
        val main = openProfile("9800000022") { professional(it).text(R.id.etOfficeName).isNotEmpty() }
        val view = professional(main)
        assertEquals("Bothra Engineering", view.text(R.id.etOfficeName))
        assertEquals("Steel & Metals", view.text(R.id.tvSelectBusinessCategory))

        view.type(R.id.etOccupation, "Consulting engineer")
        view.type(R.id.etBusinessWebsite, "bothra.example.com")
        view.click(R.id.rlSelectBusinessCategory)
        TestBackend.awaitMain({ (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val categories = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.str_select_business_category), categories.findViewById<TextView>(R.id.tvTitle)!!.text)
        // Position 4 of the category list is Real Estate, and picking it fills the category field.
        assertEquals("Real Estate", categories.listView.adapter.getItem(4))
        categories.listView.performItemClick(categories.listView, 4, 4)
        assertEquals("Real Estate", view.text(R.id.tvSelectBusinessCategory))

        view.click(R.id.btnUpdate)
        assertEquals("Professional details updated successfully", awaitDialogMessage())
        val saved = TestBackend.stored("Member/getMemberProfessionaldetailsById/", 22)
        // The saved record holds the picked category together with the typed and unchanged fields.
        assertEquals(listOf("Real Estate", "Consulting engineer", "bothra.example.com", "Bothra Engineering"),
            listOf("businessCategory", "occupation", "officeWebsite", "officeName").map { saved.getString(it) })
    }

    @Test
    fun membershipAgeIsInWholeYearsUntilTheBirthday() {
        val view = personal(openProfile("9800000011"))
        // The 46th birthday is three days away: the member is still 45, within the TYP Member
        // range (18 to 45), so the request goes on to ask for the introducer
        val dob = LocalDate.now().plusDays(3).minusYears(46)
        // The date is written straight into tvDOB in the tab's dd/MM/yyyy form, which bypasses the
        // date picker.
        view.findViewById<TextView>(R.id.tvDOB).text = dob.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        ShadowToast.reset()
        view.click(R.id.btnRegisterAsMember)
        // The introducer toast means that the age check passed.
        assertEquals(view.context.getString(R.string.str_enter_introdused), awaitToast())
    }

    @Test
    fun aFailedLoadOfTheProfessionalDetailsSaysSoAndOffersNoUpdate() {
        // The professional details for member 22 fail once, with a message.
        TestBackend.server.answerNext("Member/getMemberProfessionaldetailsById/22", """{"status":0,"message":"Server busy","data":[]}""")
        // The load check here waits for the toast rather than for filled fields, because the
        // fields stay empty.
        val main = openProfile("9800000022") { ShadowToast.showedToast("Server busy") }
        assertTrue(ShadowToast.showedToast("Server busy"))
        // After a failed load, the update button is hidden, so empty details cannot be saved.
        assertEquals(View.GONE, professional(main).findViewById<View>(R.id.btnUpdate).visibility)
    }

    @Test
    fun categoryPickerAsksAgainAfterAnEmptyOrAFailedList() {
        val view = professional(openProfile("9800000022") { professional(it).text(R.id.etOfficeName).isNotEmpty() })
        // An empty category list shows no dialog.
        TestBackend.server.answerNext("Member/getBusinessCategory", """{"status":1,"message":"ok","data":[]}""")
        view.click(R.id.rlSelectBusinessCategory)
        TestBackend.awaitMain({ false }, steps = 10)
        assertTrue((ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing != true)

        // A failing category request shows its message as a toast.
        TestBackend.server.answerNext("Member/getBusinessCategory", """{"status":0,"message":"Server busy","data":[]}""")
        ShadowToast.reset()
        view.click(R.id.rlSelectBusinessCategory)
        assertEquals("Server busy", awaitToast())
        // After both the empty and the failed answer, the next tap asks again and shows all 8
        // categories.
        view.click(R.id.rlSelectBusinessCategory)
        TestBackend.awaitMain({ (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        assertEquals(8, (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.count)
    }

    @Test
    fun aProfileLeftBeforeItsDetailsArriveIsLeftAlone() {
        TestBackend.signIn("9800000001")
        val main = TestBackend.open(MainActivity::class.java).get()
        TestBackend.awaitMain({ main.findViewById<View>(R.id.llProfile).hasOnClickListeners() })
        TestBackend.holdingAnswers {
            main.findViewById<View>(R.id.llProfile).performClick()
            // Both tab fragments exist before the profile is removed. runCatching treats their
            // absence as not yet.
            TestBackend.awaitMain({ runCatching { personal(main); professional(main) }.isSuccess }, steps = 20)
            professional(main)
            val profile = main.supportFragmentManager.fragments.filterIsInstance<ProfileTempFragment>().single()
            // commitNow removes the profile fragment, and its tabs with it, before the block ends
            // and the answers arrive.
            main.supportFragmentManager.beginTransaction().remove(profile).commitNow()
        }
        // Both answers reach the tabs of the profile that was left
        TestBackend.awaitMain({ false }, steps = 10)
    }

    @Test
    fun screensWithoutCallerOpenFromAnIntentNamingThem() {
        val app = RuntimeEnvironment.getApplication()
        for (screen in listOf(NotificationsActivity::class.java, NotificationsDetailsActivity::class.java,
                PanchangActivity::class.java, MemberDetailsActivity::class.java)) {
            // A non-null resolveActivity shows that each screen is declared and can be opened by
            // an intent naming its class.
            assertNotNull(screen.name, app.packageManager.resolveActivity(Intent(app, screen), 0))
        }

        val notifications = TestBackend.open(NotificationsActivity::class.java, Intent(app, NotificationsActivity::class.java)).get()
        assertEquals(app.getString(R.string.str_notifications), notifications.findViewById<TextView>(R.id.tvTitle).text)
        TestBackend.layout(notifications.window.decorView)
        val list = notifications.findViewById<RecyclerView>(R.id.recyclerView)
        // The notifications list shows two items.
        assertEquals(2, list.adapter!!.itemCount)
        // Tapping the first item starts the details screen.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = shadowOf(notifications).nextStartedActivity
        assertEquals(NotificationsDetailsActivity::class.java.name, details.component!!.className)
        val detailsScreen = TestBackend.open(NotificationsDetailsActivity::class.java, details).get()
        assertEquals(app.getString(R.string.str_notifications_details), detailsScreen.findViewById<TextView>(R.id.tvTitle).text)

        val panchang = TestBackend.open(PanchangActivity::class.java, Intent(app, PanchangActivity::class.java)).get()
        assertEquals(app.getString(R.string.str_jain_panchang), panchang.findViewById<TextView>(R.id.tvTitle).text)
        panchang.findViewById<View>(R.id.llLeft).performClick()
        // The back link finishes the Panchang screen.
        assertTrue(panchang.isFinishing)

        val member = MemberListModel(memberId = 5, fName = "Vikram", lName = "Surana", mobileNo = "9800000005",
            branchName = "Mumbai", dob = "05/03/1992 12:00", userType = "Member")
        // The member is passed as the whole model under the memberId extra.
        val memberDetails = TestBackend.open(MemberDetailsActivity::class.java,
            Intent(app, MemberDetailsActivity::class.java).putExtra("memberId", member)).get()
        // The date of birth is shown without its time, as day, short month name and year:
        // 05/03/1992 12:00 becomes 05 Mar 1992.
        assertEquals(listOf("Member", "Mumbai", "Vikram", "Surana", "9800000005", "05 Mar 1992", "Member"),
            listOf(R.id.tvTitle, R.id.tvBranchName, R.id.tvFirstName, R.id.tvLastName, R.id.tvMobileNumber, R.id.tvDateOfBirth, R.id.tvUserType)
                .map { memberDetails.findViewById<TextView>(it).text.toString() })
    }
}
