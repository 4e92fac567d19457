/*
 * Shows a full-screen ad for a few seconds and then closes, always reporting RESULT_OK to the
 * caller. onCreate sets the window flags and calls refresh, which posts the user's branch id,
 * today's date and ad type id 2 to the active-ad endpoint. Only the first ad in the response is
 * used: its image is shown, and tapping it opens its click address. A failed call, a response with
 * no image, the three-second timer or any pause ends the screen.
 */
package com.pelvara.typ.activities

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.utils.Utility
import org.json.JSONObject
import java.util.Calendar
import java.util.HashMap

class FullAdActivity : AppCompatActivity() {

    /**
     * Both stay empty until a response is parsed, and an empty imageUrl afterwards means there is
     * no ad to show.
     */
    var imageUrl = ""
    var clickUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Full screen, drawn behind the system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // super.onCreate and setContentView run only after the flags are set, so the first layout
        // already uses them.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_ad)

        refresh()
    }

    override fun onPause() {
        super.onPause()
        // Any pause, including the browser opened by tapping the ad, finishes the screen, so the
        // ad never shows again when the user returns.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Left empty, so the back key cannot dismiss the ad early.
     */
    override fun onBackPressed() {

    }

    private fun refresh() {

        val hashMap: HashMap<String, Any?> = HashMap()
        hashMap["branchId"] = LoginHelper.getInstance().getUserData().branchId
        hashMap["adDate"] = DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        hashMap["pageNumber"] = ""
        hashMap["pageSize"] = ""
        hashMap["adTypeId"] = "2"
        ApiCallingHelper().callPostApi(this, "Ad/getActiveAdByBranchId", hashMap, object : ApiCallingInterface {
            override fun onFailure(errorMessage: String) {
                setResult(Activity.RESULT_OK)
                Utility.killActivity(this@FullAdActivity)
            }

            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.has("data")) {
                        val jsonArray = jsonObject.getJSONArray("data")
                        if (jsonArray.length() > 0) {
                            // getString throws when a key is missing; the catch below logs it, and
                            // if imageUrl stayed empty the screen closes.
                            imageUrl = jsonArray.getJSONObject(0).getString("imageUrl")
                            clickUrl = jsonArray.getJSONObject(0).getString("clickUrl")
                        }
                    }
                } catch (ex: Exception) {
                    LogHelper.e("error", ex.message!!)
                }
                if (imageUrl.isEmpty()) {
                    setResult(Activity.RESULT_OK)
                    Utility.killActivity(this@FullAdActivity)
                } else {
                    Glide.with(this@FullAdActivity)
                        .load(imageUrl)
                        .apply(
                            RequestOptions()
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                        )
                        .into(findViewById<ImageView>(R.id.ivFullAd))

                    findViewById<ImageView>(R.id.ivFullAd).setOnClickListener {
                        if (clickUrl.isNotEmpty()) {
                            if (!clickUrl.contains("http"))
                                // The prefixed value is stored back into clickUrl, so later taps
                                // find "http" and do not prefix it again.
                                clickUrl = "http://$clickUrl"

                            Utility.showUrlInBrowser(this@FullAdActivity, clickUrl)
                        }
                    }

                    // Close the ad automatically after three seconds
                    val handler = Handler()
                    handler.postDelayed({
                        setResult(Activity.RESULT_OK)
                        Utility.killActivity(this@FullAdActivity)
                    }, 3000)
                }
            }
        })
    }
}
