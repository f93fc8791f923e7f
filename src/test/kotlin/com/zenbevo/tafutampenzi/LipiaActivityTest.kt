/*
 * Checks LipiaActivity's payment menu under Robolectric. It covers the visible bar and buttons,
 * the mobile-money instruction dialogs built from TinyDB values, and the screen that each button,
 * the back press and the share action starts.
 */
package com.zenbevo.tafutampenzi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LipiaActivityTest {

    private fun open() = Robolectric.buildActivity(LipiaActivity::class.java).setup()

    /**
     * The !! fails the test when no activity was started or the intent names no explicit
     * component.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun opensWithItsBarAndButtonsAndShowsGooglePayOnEveryResume() {
        val controller = open()
        val activity = controller.get()
        assertTrue(activity.supportActionBar!!.customView.findViewById<TextView>(R.id.tvTitle).isShown)
        for (id in listOf(R.id.btnMpesa, R.id.btnTigoPesa, R.id.btnAirtelMoney, R.id.btnGpay, R.id.btnAmazon)) {
            assertTrue(activity.findViewById<Button>(id).isShown)
        }
        // Hiding the button and cycling pause and resume checks that the activity makes it visible
        // again in onResume, not only at creation.
        activity.findViewById<Button>(R.id.btnGpay).visibility = View.GONE
        controller.pause().resume()
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnGpay).visibility)
    }

    @Test
    fun mobileMoneyButtonsShowTheirStepsWithReferenceAndAmount() {
        // Stored before the activity opens, so the same reference appears in every dialog.
        Host.signIn("payReference" to "TM0001")
        val activity = open().get()
        // mapOf keeps insertion order, so M-Pesa runs first and shows the default 200.0; the later
        // dialogs show 350.0, stored by the signIn at the end of each pass.
        val steps = mapOf(R.id.btnMpesa to "5. Weka TM0001 kama kumbu kumbu namba\n6. Weka kiasi 200.0\n",
                R.id.btnTigoPesa to "5. Weka TM0001 kumbu kumbu yako\n6. Weka kiasi 350.0\n",
                R.id.btnAirtelMoney to "5. Weka kiasi (350.0)\n6. Weka  TM0001 kama kumbu kumbu yako\n")
        for ((button, step) in steps) {
            activity.findViewById<Button>(button).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(step))
            // The test expects back to leave the dialog open, so only the negative button closes
            // it.
            dialog.onBackPressed()
            assertTrue(dialog.isShowing)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            Host.settle(0)
            assertFalse(dialog.isShowing)
            // the first dialog shows the default amount, the others the stored one
            Host.signIn("jumla" to 350.0)
        }
    }

    @Test
    fun paymentButtonsBackAndShareOpenTheirScreens() {
        var activity = open().get()
        // Each payment button starts its screen and finishes this one, so a fresh activity is
        // opened for every case.
        activity.findViewById<Button>(R.id.btnGpay).performClick()
        assertEquals(G3PayActivity::class.java.name, started(activity))
        assertTrue(activity.isFinishing)

        activity = open().get()
        activity.findViewById<Button>(R.id.btnAmazon).performClick()
        assertEquals(AmazonPayActivity::class.java.name, started(activity))
        assertTrue(activity.isFinishing)

        activity = open().get()
        // Back is expected to open PremiumPackageActivity and finish, rather than just close.
        activity.onBackPressed()
        assertEquals(PremiumPackageActivity::class.java.name, started(activity))
        assertTrue(activity.isFinishing)

        activity = open().get()
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(activity.getString(R.string.share_message), sent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
