package com.pelvara.typ

import android.os.Looper
import backend.BackendServer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The backend replacement, started once per test JVM, with the app's Retrofit base URL pointed at it.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty("typ.api.baseUrl", it.baseUrl()) }
    }

    /**
     * Lets requests run on OkHttp's threads while the main looper (and its clock) moves on, until
     * the condition holds or about ten seconds have passed.
     */
    fun awaitMain(condition: () -> Boolean = { false }, steps: Int = 100) {
        for (i in 0 until steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(100)
        }
    }
}
