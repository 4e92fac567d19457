/*
 * Holds constants shared across the app: the base address for web API requests, integer request
 * codes for permission and place-autocomplete requests, and a platform name string.
 */
package com.pelvara.typ

object ApplicationConstants {
    const val WEB_API_BASE_URL = "https://api.donorapp.example/api/"


    const val REQUEST_PERMISSIONS_STORAGE = 22
    const val REQUEST_PERMISSIONS_SMS = 23
    const val REQUEST_PERMISSIONS_CALL = 24
    const val REQUEST_PERMISSIONS_CALL_PHONE = 25
    const val REQUEST_PERMISSIONS_MOBILE_ONE_CALL = 32
    const val REQUEST_PERMISSIONS_MOBILE_TWO_CALL = 33
    const val PLACE_AUTOCOMPLETE_REQUEST_CODE = 37
    const val REQUEST_PERMISSIONS_CONTACT = 38
    const val PLACE_AUTOCOMPLETE_REQUEST_CODE_NATIVE = 39
    const val ANDROID = "Android"
}
