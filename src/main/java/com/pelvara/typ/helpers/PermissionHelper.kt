/*
 * Checks runtime permissions for one activity and asks the system for any that are missing, all
 * under one request code. The activity must pass its onRequestPermissionsResult into this class,
 * which calls back only when every permission was granted. The flow runs in this order: a check
 * call, then the system dialog, then the forwarded result. getInstance keeps one shared instance,
 * tied to the activity that asked most recently.
 */
package com.pelvara.typ.helpers

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionHelper(private var activity: AppCompatActivity) {
    companion object {

        /**
         * Both check methods use this one code, so the forwarded result can be matched whichever
         * method asked.
         */
        private val REQUEST_CODE: Int = 1000

        private var permissionHelper: PermissionHelper? = null

        /**
         * A call from another activity replaces the kept instance, so a request goes to the screen
         * that asks.
         */
        fun getInstance(appCompatActivity: AppCompatActivity): PermissionHelper {
            // This is an identity comparison, and on the first call the null instance never
            // matches, so an instance is created.
            if (permissionHelper?.activity !== appCompatActivity) {
                permissionHelper = PermissionHelper(appCompatActivity)
            }
            return permissionHelper!!
        }
    }

    fun checkPermission(permission: String): Boolean {
        return if (ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            true

        } else {
            // Returns false at once, and the user's answer arrives later through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_CODE)
            false
        }
    }


    fun checkPermissions(permission: Array<String>): Boolean {
        var result: Boolean = false
        var grantedPermissions = 0
        for (item in permission) {
            if (ContextCompat.checkSelfPermission(activity, item) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                grantedPermissions++
            }
        }
        // For example, with 3 permissions and 2 granted, 2≠3, so all three are requested again. An
        // empty array gives 0 == 0 and returns true without any request.
        if (permission.size == grantedPermissions) {
            result = true

        } else {
            ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE)
        }
        return result
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        onPermissionHelper: OnPermissionHelper
    ) {
        // The callback fires only when every result is granted, and nothing is called on denial.
        // An empty grantResults (a cancelled request) grants nothing.
        if (requestCode == REQUEST_CODE) {
            var grantedPermissions = 0
            for (item in grantResults) {
                if (item == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions++
                }
            }
            if (grantResults.isNotEmpty() && grantResults.size == grantedPermissions) {
                onPermissionHelper.permissionApprove()
            }
        }
    }

    /**
     * The caller implements this, and it is invoked only from onRequestPermissionsResult.
     */
    interface OnPermissionHelper {
        fun permissionApprove()
    }

}
