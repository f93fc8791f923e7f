/*
 * Shared test setup: starts a Backend and exposes its address through the baseUrl property that
 * Config reads, writes sign-in values through TinyDB, and steps Robolectric's main looper.
 * startBackend must run before any Config is constructed.
 */
package com.zenbevo.tafutampenzi

import android.os.Looper

import backend.Backend
import java.time.Duration
import com.squareup.picasso.PicassoProvider

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part, for the tests and the start command: the backend stand-in, the signed-in user, waiting. */
object Host {

    fun startBackend(): Backend {
        val backend = Backend()
        System.setProperty("baseUrl", backend.baseUrl)
        // Robolectric creates no manifest providers; Picasso.get() needs its own
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return backend
    }

    /** Stores what the login screen of the larger app stores for the signed-in user. */
    fun signIn(vararg values: Pair<String, Any>) {
        val tinyDB = TinyDB(RuntimeEnvironment.getApplication())
        for ((key, value) in values) {
            // Ints and Doubles go to their own TinyDB types, so getInt and getDouble find them;
            // anything else is stored as its text.
            when (value) {
                is Int -> tinyDB.putInt(key, value)
                is Double -> tinyDB.putDouble(key, value)
                else -> tinyDB.putString(key, value.toString())
            }
        }
    }

    /** Runs the main looper, where Volley and Picasso deliver, until done() holds or the time is up; the clock
     *  moves on with it, as Picasso's dispatcher batches by it. */
    fun settle(millis: Long = 10000, done: () -> Boolean = { false }): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (true) {
            // idleFor advances the looper clock by 20 ms and runs whatever is due; the real sleep
            // below gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
        }
    }
}
