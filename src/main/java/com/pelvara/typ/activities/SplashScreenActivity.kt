/*
 * Shows a full-screen splash image and, after a delay, opens either the main screen or the login
 * screen, depending on LoginHelper's login state when the delay ends. The window flags are set
 * before super.onCreate and setContentView, so they are in place before the layout is inflated.
 * The activity finishes itself as soon as it is paused and ignores the back button, so a new
 * activity can only be started by the delayed callback.
 */
package com.pelvara.typ.activities

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.utils.Utility

class SplashScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // These window flags are only applied on KitKat and above; FLAG_TRANSLUCENT_NAVIGATION
        // needs API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // The placeholder and the error image are the same drawable as the source, so the view
        // shows the splash image even if the load fails; both caches are skipped.
        Glide.with(this)
            .load(R.drawable.splashscreen)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.splashscreen)
                    .error(R.drawable.splashscreen)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            )
            .into(findViewById<View>(R.id.ivSplashScreen) as ImageView)

        // The 3000 ms delay runs on the main thread; the login check happens when it fires, not
        // when the activity is created. A splash left before then (finished in onPause) routes nowhere.
        Handler().postDelayed({
            if (isFinishing) return@postDelayed
            if (LoginHelper.getInstance().isLoggedIn) {
                Utility.callNewActivity(this@SplashScreenActivity, MainActivity::class.java)
            } else {
                Utility.callNewActivity(this@SplashScreenActivity, LoginActivity::class.java)
            }
        }, 3000)
    }

    override fun onPause() {
        super.onPause()
        finish()
    }

    /**
     * The empty body swallows the back press, so the user cannot leave the splash with the back
     * button.
     */
    override fun onBackPressed() {
    }

}
