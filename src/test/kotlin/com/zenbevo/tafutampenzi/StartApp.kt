/*
 * Opens one activity the way a launcher would and prints the visible screen, for manual runs.
 * System properties choose the screen and seed the signed-in user. The activity then gets three
 * seconds of looper time, after which every shown text, picture, dialog, toast, notification,
 * started screen and closing is printed before the Backend stops.
 */
package com.zenbevo.tafutampenzi

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command: opens one screen of the app as its user would, Robolectric being the host, with the
 * backend stand-in behind it, and prints what the screen shows. Kept out of the test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val backend = Host.startBackend()
        for (key in listOf("userId", "payReference", "jumla", "topUpType", "accountType")) {
            // A key is stored only when its property is set, as an Int if the value parses as one,
            // else as a Double, else as text; userId=1 gives Int 1, and jumla=350.5 gives a
            // Double.
            val value = System.getProperty(key) ?: continue
            Host.signIn(key to (value.toIntOrNull() ?: value.toDoubleOrNull() ?: value))
        }
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent names the manifest's main activity; the activity property, a simple
        // class name, swaps in another class from the app package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("activity")?.let { intent.setClassName(app, app.packageName + "." + it) }
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // A fixed three seconds, with no done check, for network answers and pictures to arrive.
        Host.settle(3000)

        println("== ${screen.simpleName}")
        activity.supportActionBar?.customView?.let { println("action bar: " + it.findViewById<TextView>(R.id.tvTitle).text) }
        show(activity.window.decorView.findViewById(android.R.id.content), "")
        // Only a dialog that is still showing is printed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("dialog: " + it.findViewById<TextView>(android.R.id.message)?.text)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(notifications).allNotifications.forEach {
            println("notification: " + it.extras.getString(Notification.EXTRA_TITLE) + ": " + it.extras.getString(Notification.EXTRA_TEXT))
        }
        started(activity)
        backend.stop()
    }

    private fun show(view: View, indent: String) {
        // isShown also needs every ancestor to be visible, so a hidden layout skips its whole
        // subtree.
        if (!view.isShown) return
        // Only TextViews (buttons included, as subclasses), bitmap pictures and groups print;
        // other views are passed over.
        when (view) {
            is TextView -> println("$indent${view.javaClass.simpleName}: ${view.text}")
            is ImageView -> (view.drawable as? BitmapDrawable)?.bitmap?.let {
                println("${indent}picture ${it.width}x${it.height}")
            }
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
        }
    }

    private fun started(activity: Activity) {
        shadowOf(activity).nextStartedActivity?.let { println("started: " + it.component?.className) }
        if (activity.isFinishing) println("closed: ${activity.javaClass.simpleName}")
    }
}
