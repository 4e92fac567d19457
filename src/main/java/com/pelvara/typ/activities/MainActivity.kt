/*
 * Hosts the signed-in member's main screen: a navigation drawer whose entries swap fragments into
 * one container, a toolbar whose title and right button follow the loaded fragment, and a rotating
 * banner advertisement. On creation it may first show a full-screen ad, then either logs out or
 * checks the server's app version; only a passing version check wires up the drawer and fetches
 * the member's ad timer. The banner list and its position live in the ApplicationLoader singleton
 * and are shared by the startTimer, onPause and onResume steps. Picking and cropping an image runs
 * through onActivityResult and onRequestPermissionsResult, and the resulting file path is handed
 * back through ApplicationLoader.
 */
package com.pelvara.typ.activities

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationConstants
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.cropimage.CropImage
import com.pelvara.typ.cropimage.CropImageView
import com.pelvara.typ.fragments.AboutUsFragment
import com.pelvara.typ.fragments.AnnualDonorFragment
import com.pelvara.typ.fragments.BirthdayReminderFragment
import com.pelvara.typ.fragments.ContactUsFragment
import com.pelvara.typ.fragments.DashboardFragment
import com.pelvara.typ.fragments.EditorFragment
import com.pelvara.typ.fragments.JobsFragment
import com.pelvara.typ.fragments.ProfileTempFragment
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.PermissionHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.AdvertisementListModel
import com.pelvara.typ.utils.Utility

import id.zelory.compressor.Compressor

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * The activity holds little state of its own; the ad list, the rotation position and the user
 * record live in singletons that outlive it.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Set to true by onPause and read then cleared by onResume, so the banner rotation restarts
     * only when the screen comes back after a pause, not on the first resume after creation.
     */
    var status = false
    /**
     * Chooses which of the two image paths a pick and crop fill in: true for selectedImagePath,
     * false for selectedPhotoIdPath. It is set by onClickEditProfile and read again when each
     * later result arrives.
     */
    private var profileImageSelection = true
    /**
     * Holds the picked content uri as a string until the crop finishes, then the cropped or
     * compressed file path.
     */
    private var selectedImagePath = ""
    private var selectedPhotoIdPath = ""
    /**
     * Replaced by startTimer each time the rotation starts, so onPause must remove callbacks from
     * the current instance rather than from one captured earlier.
     */
    var handler = Handler()
    /**
     * Shows one banner per run and reposts itself, cycling through the shared ad list until
     * onPause or the next startTimer removes it.
     */
    private val changeImage: Runnable = object : Runnable {
        override fun run() {
            // Wraps the shared position back to the start once it has passed the last ad; with 3
            // ads, position 3 becomes 0. Callers start the rotation only after checking that the
            // list holds at least one ad.
            if (ApplicationLoader.getInstance().currentPosition == ApplicationLoader.getInstance().advertisementListModels.size) ApplicationLoader.getInstance().currentPosition =
                0

            // Both the disk and memory caches are skipped, so each turn loads the image again from
            // its url.
            Glide.with(this@MainActivity).load(ApplicationLoader.getInstance().advertisementListModels.get(ApplicationLoader.getInstance().currentPosition).imageUrl).thumbnail(0.5f)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(findViewById<ImageView>(R.id.ivAdImage))
            // The listener is set again on every turn, so it always points at the ad that is on
            // screen at that moment.
            ivAdImage.setOnClickListener {
                // the position was already advanced, so the shown ad is the previous one
                var position = ApplicationLoader.getInstance().currentPosition
                if (position == 0) {
                    position = ApplicationLoader.getInstance().advertisementListModels.size - 1
                } else {
                    position--
                }
                // An ad with an empty clickUrl does nothing when tapped.
                if (ApplicationLoader.getInstance().advertisementListModels[position].clickUrl.isNotEmpty()) {
                    val url = if (ApplicationLoader.getInstance().advertisementListModels[position].clickUrl.contains("http")) {
                        ApplicationLoader.getInstance().advertisementListModels[position].clickUrl
                    } else {
                        "http://" + ApplicationLoader.getInstance().advertisementListModels[position].clickUrl
                    }
                    Utility.showUrlInBrowser(this@MainActivity, url)
                }
            }
            // The position is advanced before the repost, which is why the tap handler above steps
            // back by one.
            ApplicationLoader.getInstance().currentPosition++
            handler.postDelayed(this, LoginHelper.getInstance().userData.adTimerSecond)
        }
    }

    /**
     * The order here decides what the user sees first: an optional full-screen ad, then either
     * logout or the version check that gates the rest of the setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A caller that passes a "status" extra skips the full-screen ad; without it,
        // FullAdActivity's OK result under request 1000 is what starts the banner loading in
        // onActivityResult.
        if (!intent.hasExtra("status")) {
            Utility.callActivityForResult(this, FullAdActivity::class.java, 1000)
        }

        // The left toolbar button is the drawer toggle, and the right button stays hidden until a
        // fragment that needs it is loaded.
        ivLeft.setImageResource(R.drawable.ic_action_menu)
        llRight.visibility = View.INVISIBLE

        llLeft.setOnClickListener {
            // The keyboard is hidden first so it does not stay over the drawer as it opens.
            Utility.hideKeyboard(this, it)
            if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawers() else drawerLayout.openDrawer(Gravity.START)
        }

        // An empty flagToLogout sends the member straight to a silent logout; otherwise the
        // dashboard is selected and the version check runs, whose success leads to init.
        if (LoginHelper.getInstance().userData.flagToLogout.isEmpty()) {
            callLogout(false)
        } else {
            onClickDrawerMenus(llDashboard)
            callVersionDetail()
        }
    }

    /**
     * Runs only after the version check finds no newer version, so until then the drawer entries
     * and the right button have no click handlers.
     */
    private fun init() {

        llDashboard.setOnClickListener { onClickDrawerMenus(llDashboard) }
        llJobs.setOnClickListener { onClickDrawerMenus(llJobs) }
        llAnnualDonor.setOnClickListener { onClickDrawerMenus(llAnnualDonor) }
        llBirthdayReminder.setOnClickListener { onClickDrawerMenus(llBirthdayReminder) }
        llProfile.setOnClickListener { onClickDrawerMenus(llProfile) }
        llEditors.setOnClickListener { onClickDrawerMenus(llEditors) }
        llAboutUs.setOnClickListener { onClickDrawerMenus(llAboutUs) }
        llContactUs.setOnClickListener { onClickDrawerMenus(llContactUs) }
        llShareApp.setOnClickListener { onClickDrawerMenus(llShareApp) }
        llLogout.setOnClickListener { onClickDrawerMenus(llLogout) }

        // Selects the dashboard again; onClickDrawerMenus skips the fragment reload when a
        // DashboardFragment is already visible.
        onClickDrawerMenus(llDashboard)

        llRight.setOnClickListener { onClickRight() }

        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            // Refreshes the drawer header picture and name as onResume does, without running the
            // activity's lifecycle callback again (status is false while the screen is resumed).
            override fun onDrawerOpened(drawerView: View) {
                showDrawerHeader()
            }

            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })
        // Fetches isPaid and the ad interval here, so the first banner turns can use whatever
        // interval was saved before this reply arrives.
        callGetPersonalDetail()
    }

    /**
     * Asks the server for the latest Android version and either blocks the app with the update
     * dialog or continues to init. On failure an error dialog is shown and init never runs,
     * leaving the drawer entries without handlers.
     */
    private fun callVersionDetail() {
        val params: HashMap<String, Any> = HashMap()
        // The platform name is lower-cased before it is sent, so the server receives "android".
        params["VersionType"] = "Android".toLowerCase(Locale.getDefault())

        ApiCallingHelper().callPostApi(this, "Version/gerVersionDetails", params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val result = JSONObject(response).getJSONObject("data")

                // The version is read as a number and compared with 1.9; a reply of 2.0 opens the
                // update dialog, while 1.9 or any lower value continues to init.
                val version = result.getDouble("version")
                if (version > "1.9".toDouble()) {
                    openUpdateDialog()
                } else {
                    init()
                }
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayDialog(this@MainActivity, errorMessage)
            }
        })
    }

    /**
     * The dialog cannot be cancelled, so the user must choose either update or exit. Both buttons
     * end in onBackPressed, which finishes the activity when the dashboard is the visible
     * fragment.
     */
    private fun openUpdateDialog() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setCancelable(false)
        alertDialog.setMessage(resources.getString(R.string.str_new_update_available_text))
        alertDialog.setPositiveButton(R.string.str_update) { dialog, _ ->
            dialog.dismiss()
            try {
                // The store app is tried first through a market uri; when no app handles it, the
                // store's web page is opened instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
            }
            onBackPressed()
        }
        alertDialog.setNegativeButton(R.string.str_exit) { dialog, _ ->
            dialog.dismiss()
            onBackPressed()
        }
        alertDialog.create().show()
    }

    /**
     * Restarts the banner rotation after a pause unless the visible fragment is one of the three
     * that hide the banner, and always refreshes the drawer header, for example after the profile
     * picture has changed.
     */
    override fun onResume() {
        super.onResume()

        if (status) {
            if (getVisibleFragment() !is EditorFragment && getVisibleFragment() !is ProfileTempFragment && getVisibleFragment() !is ContactUsFragment) {
                // An empty ad list hides the banner view instead of starting a rotation that would
                // have nothing to show.
                if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
                    ivAdImage.visibility = View.VISIBLE
                    startTimer()
                } else {
                    ivAdImage.visibility = View.GONE
                }
            }
            status = false
        }

        showDrawerHeader()
    }

    /** The drawer header's picture and name, from the saved user. */
    private fun showDrawerHeader() {
        // A missing or failing profile picture falls back to the logo, and both caches are skipped
        // so a newly uploaded picture at the same path still shows.
        Glide.with(this).load(LoginHelper.getInstance().userData.profilePicPath).apply(RequestOptions().transform(CircleCrop()).placeholder(R.drawable.logo).error(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(ivImage)
        tvProfileName.text = LoginHelper.getInstance().userData.fname + " " + LoginHelper.getInstance().userData.lname
    }

    /**
     * Only RESULT_OK results are handled; a cancelled pick, crop or full-screen ad leaves every
     * path and the banner state unchanged.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // profileImageSelection decides which path the pick is written to,
                // selectedImagePath or selectedPhotoIdPath. The second image goes through the same
                // steps.
                CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE -> {
                    if (profileImageSelection) {
                        selectedImagePath = CropImage.getPickImageResultUri(this, data).toString()
                        // When reading the picked uri needs storage permission, the crop waits for
                        // onRequestPermissionsResult, which restarts it from the path saved above.
                        if (CropImage.isReadExternalStoragePermissionsRequired(this, Uri.parse(selectedImagePath))) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
                            }
                        } else {
                            CropImage.activity(Uri.parse(selectedImagePath)).setGuidelines(CropImageView.Guidelines.ON)
                                    .start(this)
                        }
                    } else {
                        selectedPhotoIdPath = CropImage.getPickImageResultUri(this, data).toString()
                        if (CropImage.isReadExternalStoragePermissionsRequired(this, Uri.parse(selectedPhotoIdPath))) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
                            }
                        } else {
                            CropImage.activity(Uri.parse(selectedPhotoIdPath)).setGuidelines(CropImageView.Guidelines.ON)
                                    .start(this)
                        }
                    }
                }
                // Turns the crop result into a file path, shrinking any file over 1 MiB first.
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    val resultUri = result.uri
                    try {
                        if (profileImageSelection) {
                            selectedImagePath = resultUri.path
                            // Files up to 1,048,576 bytes are passed on as they are; a
                            // 2,000,000-byte crop is replaced by the path of the copy that
                            // Compressor writes.
                            if (File(selectedImagePath).length() > 1024 * 1024) {
                                selectedImagePath = Compressor(this).compressToFile(File(selectedImagePath)).absolutePath
                            }
                            // The final path is handed over through ApplicationLoader. imagePath
                            // and photoIdImagePath match the two selection modes.
                            ApplicationLoader.getInstance().imagePath = selectedImagePath
                        } else {
                            selectedPhotoIdPath = resultUri.path
                            if (File(selectedPhotoIdPath).length() > 1024 * 1024) {
                                selectedPhotoIdPath = Compressor(this).compressToFile(File(selectedPhotoIdPath)).absolutePath
                            }
                            ApplicationLoader.getInstance().photoIdImagePath = selectedPhotoIdPath
                        }
                    } catch (e: Exception) {
                        // Compression failed: the cropped file itself is handed on.
                        LogHelper.e(e.message)
                        if (profileImageSelection) ApplicationLoader.getInstance().imagePath = selectedImagePath
                        else ApplicationLoader.getInstance().photoIdImagePath = selectedPhotoIdPath
                    }
                }
                // Request 1000 is the full-screen ad started in onCreate. Ads are fetched only
                // when the shared list is empty; a list kept from earlier in the process starts
                // rotating at once.
                1000 -> if (ApplicationLoader.getInstance().advertisementListModels.size == 0) {
                    loadTypeOneAds()
                } else if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
                    ivAdImage.visibility = View.VISIBLE
                    startTimer()
                } else {
                    ivAdImage.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Records which image the caller wants before any permission prompt, because the pick and crop
     * results arrive later and read profileImageSelection to pick the target path.
     */
    fun onClickEditProfile(selection: Boolean) {
        profileImageSelection = selection
        // When the helper reports both storage permissions as granted, the chooser opens right
        // away; otherwise the approval callback in onRequestPermissionsResult calls this method
        // again with the stored selection.
        if (PermissionHelper.getInstance(this).checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            CropImage.startPickImageActivity(this)
        }
    }

    /**
     * Two permission flows meet here: the helper's callback reopens the image chooser, and the
     * check below resumes an interrupted crop.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this@MainActivity).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                onClickEditProfile(profileImageSelection)
            }
        })
        // Request 201 restarts the crop from the uri saved before the request, once the read
        // permission is granted.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE && permissions.size == 1 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            if (profileImageSelection) {
                CropImage.activity(Uri.parse(selectedImagePath)).setGuidelines(CropImageView.Guidelines.ON)
                        .start(this)
            } else {
                CropImage.activity(Uri.parse(selectedPhotoIdPath)).setGuidelines(CropImageView.Guidelines.ON)
                        .start(this)
            }
        }
    }

    /**
     * The right toolbar button does something only while the jobs list is visible, where
     * loadFragment shows it as an add button.
     */
    private fun onClickRight() {
        if (getVisibleFragment() is JobsFragment) {
            Utility.callActivity(this, AddJobActivity::class.java)
        }
    }

    /**
     * Every entry first clears all highlights, hides the right button, closes the drawer and shows
     * the banner view. The chosen case then highlights its strip, hides the banner view where
     * needed and loads its fragment only if one of that type is not already visible.
     */
    private fun onClickDrawerMenus(view: View) {
        unSelectDrawerMenus()
        llRight.visibility = View.INVISIBLE
        drawerLayout.closeDrawers()
        ivAdImage.visibility = View.VISIBLE
        when (view.id) {
            R.id.llDashboard -> {
                viewDashboard.setBackgroundResource(R.color.colorWhite)
                if (getVisibleFragment() !is DashboardFragment) {
                    loadFragment(DashboardFragment())
                }
            }
            R.id.llJobs -> {
                viewJobs.setBackgroundResource(R.color.colorWhite)
                if (getVisibleFragment() !is JobsFragment) {
                    loadFragment(JobsFragment())
                }
            }
            R.id.llAnnualDonor -> {
                viewAnnualDonor.setBackgroundResource(R.color.colorWhite)
                if (getVisibleFragment() !is AnnualDonorFragment) {
                    loadFragment(AnnualDonorFragment())
                }
            }
            R.id.llBirthdayReminder -> {
                viewBirthdayReminder.setBackgroundResource(R.color.colorWhite)
                if (getVisibleFragment() !is BirthdayReminderFragment) {
                    loadFragment(BirthdayReminderFragment())
                }
            }
            R.id.llProfile -> {
                viewProfile.setBackgroundResource(R.color.colorWhite)
                // Profile, Editors and Contact Us hide the banner view; these are the same three
                // fragments that onResume checks before it restarts the rotation.
                ivAdImage.visibility = View.GONE
                if (getVisibleFragment() !is ProfileTempFragment) {
                    loadFragment(ProfileTempFragment())
                }
            }
            R.id.llEditors -> {
                viewEditors.setBackgroundResource(R.color.colorWhite)
                ivAdImage.visibility = View.GONE
                if (getVisibleFragment() !is EditorFragment) {
                    loadFragment(EditorFragment())
                }
            }
            R.id.llAboutUs -> {
                viewAboutUs.setBackgroundResource(R.color.colorWhite)
                if (getVisibleFragment() !is AboutUsFragment) {
                    loadFragment(AboutUsFragment())
                }
            }
            R.id.llContactUs -> {
                viewContactUs.setBackgroundResource(R.color.colorWhite)
                ivAdImage.visibility = View.GONE
                if (getVisibleFragment() !is ContactUsFragment) {
                    loadFragment(ContactUsFragment())
                }
            }
            // Logout only goes ahead after the user confirms in the dialog, and then shows the
            // server's success message.
            R.id.llLogout -> ToastHelper.displayDialogOkCancel(this, resources.getString(R.string.str_are_you_sure_you_want_to_logout), object : OnItemClickListener {
                override fun onItemClick(pos: Int) {
                    callLogout(true)
                }
            })
            // Any exception from starting the share chooser is swallowed, so the tap just does
            // nothing in that case.
            R.id.llShareApp -> try {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT, "EYC")
                val shareMessage = "Download Example Youth Council, Sample City & Region App https://play.google.com/store/apps/details?id=com.pelvara.typ"
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                startActivity(Intent.createChooser(intent, "Choose one"))
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * showMessage controls only whether the success message is shown. The local user data is cleared and
     * the login screen opens only after the server confirms. On failure the user stays logged in
     * and sees the error.
     */
    private fun callLogout(showMessage: Boolean) {
        // The device token is sent along with the member id and device type.
        val params: HashMap<String, Any> = HashMap()
        params["memberId"] = LoginHelper.getInstance().userData.memberId
        params["deviceType"] = ApplicationConstants.ANDROID
        params["deviceToken"] = ApplicationLoader.getInstance().fcmToken.toString()

        ApiCallingHelper().callPostApi(this, "Member/doLogout", params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (showMessage) ToastHelper.displayInfo(message)
                LoginHelper.getInstance().clearUserData()
                // The logout strip is highlighted just before the login screen opens.
                viewLogOut.setBackgroundResource(R.color.colorWhite)
                Utility.callNewActivity(this@MainActivity,LoginActivity::class.java)
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    /**
     * Sets the toolbar title and right button at once, then swaps the fragment in after 250 ms.
     * During that gap getVisibleFragment still returns the previous fragment.
     */
    private fun loadFragment(fragment: Fragment) {
        if (fragment is DashboardFragment) {
            tvTitle.text = resources.getString(R.string.str_dashboard)
            llRight.visibility = View.INVISIBLE
            ivRight.setImageResource(R.drawable.ic_action_notifications)
        }
        if (fragment is JobsFragment) {
            tvTitle.text = resources.getString(R.string.str_jobs)
            llRight.visibility = View.VISIBLE
            ivRight.setImageResource(R.drawable.ic_action_add)
        }
        if (fragment is AnnualDonorFragment) {
            tvTitle.text = resources.getString(R.string.str_annual_sponsor)
            llRight.visibility = View.INVISIBLE
        }
        if (fragment is BirthdayReminderFragment) {
            tvTitle.text = resources.getString(R.string.str_birthday_anniversary)
            llRight.visibility = View.INVISIBLE
        }
        if (fragment is ProfileTempFragment) {
            // The title depends on the stored member type; the right button is hidden in both
            // branches.
            if (LoginHelper.getInstance().userData.memberType == "Kishore Mandal") {
                tvTitle.text = resources.getString(R.string.str_kishore__mandal)
                llRight.visibility = View.INVISIBLE
            } else {
                tvTitle.text = resources.getString(R.string.str_profile)
                llRight.visibility = View.INVISIBLE
            }
        }
        if (fragment is EditorFragment) {
            tvTitle.text = resources.getString(R.string.str_editors)
            llRight.visibility = View.INVISIBLE
        }
        if (fragment is AboutUsFragment) {
            tvTitle.text = resources.getString(R.string.str_about_us)
            llRight.visibility = View.INVISIBLE
        }
        if (fragment is ContactUsFragment) {
            tvTitle.text = resources.getString(R.string.str_contact_us)
            llRight.visibility = View.INVISIBLE
        }
        Handler().postDelayed({
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit)
            fragmentTransaction.replace(R.id.rlContainer, fragment)
            // Every swap is added to the back stack, but onBackPressed never pops it; it loads a
            // new DashboardFragment instead.
            fragmentTransaction.addToBackStack(null)
            // commitAllowingStateLoss lets the delayed commit go through even if the activity has
            // saved its state in the meantime, where a plain commit would throw.
            fragmentTransaction.commitAllowingStateLoss()
        }, 250)
    }

    /**
     * The back-navigation swap uses the pop animations and sets the header only for a
     * DashboardFragment. It highlights the dashboard strip with colorPrimary, whereas the drawer
     * path uses colorWhite.
     */
    private fun loadFragment(fragment: Fragment, flag: Boolean) { // back animation
        unSelectDrawerMenus()
        llRight.visibility = View.INVISIBLE
        if (fragment is DashboardFragment) {
            tvTitle.text = resources.getString(R.string.str_dashboard)
            viewDashboard.setBackgroundResource(R.color.colorPrimary)
            llRight.visibility = View.INVISIBLE
            ivRight.setImageResource(R.drawable.ic_action_notifications)
            ivAdImage.visibility = View.VISIBLE
        }
        Handler().postDelayed({
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.fragment_pop_enter, R.anim.fragment_pop_exit)
            fragmentTransaction.replace(R.id.rlContainer, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commitAllowingStateLoss()
        }, 250)
    }

    /**
     * Returns the first fragment the manager reports as visible, or null when none is, for example
     * within the 250 ms before the first commit. With null, every "!is" check in this class counts
     * as true.
     */
    private fun getVisibleFragment(): Fragment? {
        val fragmentManager = supportFragmentManager
        val fragments = fragmentManager.fragments
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible) return fragment
        }
        return null
    }

    /**
     * Clears the highlight strip of each of the nine drawer entries, including logout.
     */
    private fun unSelectDrawerMenus() {
        viewDashboard.setBackgroundResource(R.color.colorTransparent)
        viewJobs.setBackgroundResource(R.color.colorTransparent)
        viewAnnualDonor.setBackgroundResource(R.color.colorTransparent)
        viewBirthdayReminder.setBackgroundResource(R.color.colorTransparent)
        viewProfile.setBackgroundResource(R.color.colorTransparent)
        viewEditors.setBackgroundResource(R.color.colorTransparent)
        viewAboutUs.setBackgroundResource(R.color.colorTransparent)
        viewContactUs.setBackgroundResource(R.color.colorTransparent)
        viewLogOut.setBackgroundResource(R.color.colorTransparent)
    }

    /**
     * Back closes an open drawer first, then leaves the app from the dashboard; from any other
     * fragment it returns to a new dashboard with the pop animation.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawers() else {
            if (getVisibleFragment() is DashboardFragment) {
                finish()
            } else {
                loadFragment(DashboardFragment(), true)
            }
        }
    }

    /**
     * Fetches type-1 banner ads for today, appends them to the shared list, shuffles it and starts
     * or hides the rotation.
     */
    private fun loadTypeOneAds() {
        val params: HashMap<String, Any> = HashMap()

        // Branch 1 is sent alone as a number; any other branch is sent as a string joined with 1,
        // so branch 5 becomes "5,1".
        if (LoginHelper.getInstance().userData.branchId == 1) {
            params["branchId"] = LoginHelper.getInstance().userData.branchId
        } else {
            params["branchId"] = "" + LoginHelper.getInstance().userData.branchId + "," + 1
        }

        // Sends today's date in yyyy-MM-dd form, and the paging values are sent empty.
        params["adDate"] = DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        params["pageNumber"] = ""
        params["pageSize"] = ""
        params["adTypeId"] = "1"

        val callback: ApiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonobject = JSONObject(response)
                    if (jsonobject.has("data")) {
                        val dataArray = jsonobject.getJSONArray("data")
                        val adCount = dataArray.length()
                        if (adCount > 0) {
                            for (j in 0 until adCount) {
                                val dataObject = dataArray.getJSONObject(j)
                                val adId = dataObject.getString("adId")
                                val branchId = dataObject.getString("branchId")
                                val adTypeId = dataObject.getString("adTypeId")
                                val adName = dataObject.getString("adName")
                                val imageUrl = dataObject.getString("imageUrl")
                                val clickUrl = dataObject.getString("clickUrl")
                                val startDateTime = dataObject.getString("startDateTime")
                                val endDateTime = dataObject.getString("endDateTime")
                                val isActive = dataObject.getBoolean("isActive")
                                val advertisementDataModel = AdvertisementListModel(adId, branchId, adTypeId, adName, imageUrl, clickUrl, startDateTime, endDateTime, isActive)
                                // Ads are appended, not replacing earlier ones, so a second fetch
                                // adds to whatever the list already holds.
                                ApplicationLoader.getInstance().advertisementListModels.add(advertisementDataModel)
                            }
                        }
                    }

                    // The whole shared list is shuffled, so the banner order changes on each
                    // fetch.
                    Collections.shuffle(ApplicationLoader.getInstance().advertisementListModels)
                    if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
                        ivAdImage.visibility = View.VISIBLE
                        startTimer()
                    } else {
                        ivAdImage.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    LogHelper.e("error", e.message!!)
                }
            }

            // A failed request hides the banner view.
            override fun onFailure(errorMessage: String) {
                ivAdImage.visibility = View.GONE
            }
        }
        ApiCallingHelper().callPostApi(this, "Ad/getActiveAdByBranchId", params, callback)
    }

    /**
     * Same request and handling as loadTypeOneAds, with adTypeId 2.
     */
    private fun setAdvertisements() {
        val params: HashMap<String, Any> = HashMap()

        if (LoginHelper.getInstance().userData.branchId == 1) {
            params["branchId"] = LoginHelper.getInstance().userData.branchId
        } else {
            params["branchId"] = "" + LoginHelper.getInstance().userData.branchId + "," + 1
        }

        params["adDate"] = DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        params["pageNumber"] = ""
        params["pageSize"] = ""
        // Type 2 is the only value that differs from the request built in loadTypeOneAds.
        params["adTypeId"] = "2"

        val callback: ApiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonobject = JSONObject(response)
                    if (jsonobject.has("data")) {
                        val dataArray = jsonobject.getJSONArray("data")
                        val adCount = dataArray.length()
                        if (adCount > 0) {
                            for (j in 0 until adCount) {
                                val dataObject = dataArray.getJSONObject(j)
                                val adId = dataObject.getString("adId")
                                val branchId = dataObject.getString("branchId")
                                val adTypeId = dataObject.getString("adTypeId")
                                val adName = dataObject.getString("adName")
                                val imageUrl = dataObject.getString("imageUrl")
                                val clickUrl = dataObject.getString("clickUrl")
                                val startDateTime = dataObject.getString("startDateTime")
                                val endDateTime = dataObject.getString("endDateTime")
                                val isActive = dataObject.getBoolean("isActive")
                                val advertisementDataModel = AdvertisementListModel(adId, branchId, adTypeId, adName, imageUrl, clickUrl, startDateTime, endDateTime, isActive)
                                ApplicationLoader.getInstance().advertisementListModels.add(advertisementDataModel)
                            }
                        }
                    }

                    Collections.shuffle(ApplicationLoader.getInstance().advertisementListModels)
                    if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
                        ivAdImage.visibility = View.VISIBLE
                        startTimer()
                    } else {
                        ivAdImage.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    LogHelper.e("error", e.message!!)
                }
            }

            override fun onFailure(errorMessage: String) {
                ivAdImage.visibility = View.GONE
            }
        }
        ApiCallingHelper().callPostApi(this, "Ad/getActiveAdByBranchId", params, callback)
    }

    /**
     * Stops a rotation still posted on the old handler before starting on a new one, so only one
     * rotation runs and onPause can stop it.
     */
    fun startTimer() {
        handler.removeCallbacks(changeImage)
        handler = Handler()
        // A delay of 0 runs the first turn on the next pass of the main looper, so the first ad
        // shows almost at once.
        handler.postDelayed(changeImage, 0)
    }

    /**
     * Stops the rotation while the screen is not in front and sets status so onResume can restart
     * it.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(changeImage)
        status = true
    }

    /**
     * The shared ad list and position are reset here, so the next MainActivity starts from an
     * empty list and fetches ads again under request 1000.
     */
    override fun onDestroy() {
        super.onDestroy()
        ApplicationLoader.getInstance().advertisementListModels.clear()
        ApplicationLoader.getInstance().currentPosition = 0
    }

    /**
     * Refreshes two fields of the saved user from the server. A failure is ignored, so both fields
     * keep their stored values.
     */
    private fun callGetPersonalDetail() {
        ApiCallingHelper().callGetApi(this, "Member/getMemberPersonaldetailsById/" + LoginHelper.getInstance().userData.memberId, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val dataArray = JSONObject(response).getJSONArray("data")
                if (dataArray.length() > 0) {
                    val obj = dataArray.getJSONObject(0)
                    val user = LoginHelper.getInstance().userData
                    user.isPaid = obj.getBoolean("isPaid")
                    // The server gives the interval in seconds, while the rotation posts it as
                    // milliseconds: 8 becomes 8000.
                    user.adTimerSecond = obj.getLong("adTimerSecond") * 1000
                    // The edited user object is assigned back through the helper's userData
                    // property.
                    LoginHelper.getInstance().userData = user
                }
            }

            override fun onFailure(errorMessage: String) {}
        })
    }
}
