/*
 * Each method builds an Intent from a screen class, or takes one ready-made, and hands it to the
 * given Activity or Context. No state is kept between calls. The overloads that accept a nullable
 * Context use !!, so a null context throws NullPointerException before anything starts. Extras go
 * in under the caller's keys, with Int or String values as the overload's types say.
 */
package com.pelvara.typ.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Screen navigation shared by the activities and fragments: starting screens with their extras,
 * replacing the back stack, closing a screen, opening links and hiding the keyboard.
 */
object Utility {

    /**
     * A fragment that is not attached passes null here, and the !! then throws.
     */
    fun callActivity(context: Context?, cls: Class<*>) {
        context!!.startActivity(Intent(context, cls))
    }

    fun callActivity(context: Context?, intent: Intent) {
        context!!.startActivity(intent)
    }

    /**
     * The receiving screen must read the key with the getter for the same type; getIntExtra finds
     * nothing under a key that holds a String.
     */
    fun callActivity(activity: Activity, cls: Class<*>, key: String, value: Int) {
        activity.startActivity(Intent(activity, cls).putExtra(key, value))
    }

    fun callActivity(activity: Activity, cls: Class<*>, key: String, value: Int, key2: String, value2: String) {
        activity.startActivity(Intent(activity, cls).putExtra(key, value).putExtra(key2, value2))
    }

    fun callActivity(activity: Activity, cls: Class<*>, key: String, value: String, key2: String, value2: String) {
        activity.startActivity(Intent(activity, cls).putExtra(key, value).putExtra(key2, value2))
    }

    /**
     * Starts the screen on a cleared task, so Back cannot return to the screens before it.
     */
    fun callNewActivity(activity: Activity, cls: Class<*>) {
        activity.startActivity(Intent(activity, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * CLEAR_TASK takes effect only together with NEW_TASK, so both flags are set, as in the
     * overload above.
     */
    fun callNewActivity(activity: Activity, cls: Class<*>, key: String, value: String) {
        activity.startActivity(Intent(activity, cls).putExtra(key, value)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * The answer arrives in the activity's onActivityResult under the same requestCode.
     */
    fun callActivityForResult(activity: Activity, cls: Class<*>, requestCode: Int) {
        activity.startActivityForResult(Intent(activity, cls), requestCode)
    }

    fun callActivityForResult(activity: Activity, intent: Intent, requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
    }

    fun killActivity(activity: Activity) {
        activity.finish()
    }

    /**
     * Uri.parse does not check the text, and the system picks the app from the uri's scheme.
     */
    fun showUrlInBrowser(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * The view's windowToken picks the window whose keyboard closes; 0 passes no hide flags.
     */
    fun hideKeyboard(activity: Activity, view: View) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
    }
}
