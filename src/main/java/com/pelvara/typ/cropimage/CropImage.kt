package com.pelvara.typ.cropimage

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/**
 * Picks an image and crops it in [CropImageActivity], with the request codes and results the
 * profile and registration screens expect: 200 for the pick, 201 for their read-permission
 * request, 203 for the crop.
 */
object CropImage {

    /**
     * The screens match these codes in their result and permission handlers, so a changed value
     * must change there too.
     */
    const val PICK_IMAGE_CHOOSER_REQUEST_CODE = 200
    const val PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    /** Opens the system's image picker; the picked uri comes back as request 200. */
    fun startPickImageActivity(activity: Activity) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(intent, PICK_IMAGE_CHOOSER_REQUEST_CODE)
    }

    /** The picked uri, or null when the picker returned none. */
    @Suppress("UNUSED_PARAMETER")
    fun getPickImageResultUri(activity: Activity, data: Intent?): Uri? = data?.data

    /**
     * True for a content:// uri while READ_EXTERNAL_STORAGE is not granted. Before API 23 the
     * permission is granted at install, so it is never required there.
     */
    fun isReadExternalStoragePermissionsRequired(activity: Activity, uri: Uri): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            uri.scheme == ContentResolver.SCHEME_CONTENT &&
            activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED

    /**
     * setGuidelines may be called before start; the image is not read until the crop screen opens.
     */
    fun activity(uri: Uri): ActivityBuilder = ActivityBuilder(uri)

    /** The cropped image's file uri; Uri.EMPTY (its path is "") when the result carried none. */
    fun getActivityResult(data: Intent?): ActivityResult = ActivityResult(data?.data ?: Uri.EMPTY)

    /** Opens the crop screen for one image. */
    class ActivityBuilder(private val uri: Uri) {

        /** The crop screen draws no guidelines, so the choice is not kept. */
        @Suppress("UNUSED_PARAMETER")
        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = this

        /** The cropped image comes back as request 203. */
        fun start(activity: Activity) {
            // The image travels as the intent's data. The crop screen closes as cancelled when it
            // cannot read it, and then the caller gets no data uri.
            val intent = Intent(activity, CropImageActivity::class.java).setData(uri)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    /** What the crop screen returned: the uri of the cropped JPEG file. */
    class ActivityResult(val uri: Uri)
}
