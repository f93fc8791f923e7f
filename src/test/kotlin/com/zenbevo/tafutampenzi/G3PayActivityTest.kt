/*
 * Drives G3PayActivity under Robolectric against a local Backend, with BillingProcessor's
 * nextPurchasePaid flag deciding whether the next purchase comes back paid. Each test signs a user
 * in through Host, builds the activity, then runs the main looper with Host.settle until the
 * toast, the stored TinyDB values or the activity finishing shows the outcome.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import backend.Backend
import com.anjlab.android.iab.v3.BillingProcessor

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class G3PayActivityTest {
    private lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Host.startBackend()
    }

    @After
    fun stopBackend() {
        // The flag is shared across tests, so it is reset after each one to keep a paid setting
        // from leaking into the next.
        BillingProcessor.nextPurchasePaid = false
        backend.stop()
    }

    /**
     * Stores the three values the activity reads, then setup() takes the activity through create,
     * start and resume.
     */
    private fun open(userId: Int, topUpType: String, accountType: String): G3PayActivity {
        Host.signIn("userId" to userId, "topUpType" to topUpType, "accountType" to accountType)
        return Robolectric.buildActivity(G3PayActivity::class.java).setup().get()
    }

    /**
     * Retry counts as shown only when both the button and its title are visible; isShown also
     * requires every parent to be visible.
     */
    private fun retryShown(activity: G3PayActivity) = activity.findViewById<Button>(R.id.btnGpay).isShown &&
            activity.findViewById<TextView>(R.id.tvRetryTitle).isShown

    @Test
    fun picksTheProductAndShowsRetryWhenBillingAnswersUnpaid() {
        // Each key is (topUpType, accountType) in the order open takes them, and each value is the
        // payToken the activity must store for that pair.
        val products = mapOf(listOf("Normal", "VIP") to "9001", listOf("Normal", "Normal") to "301",
                listOf("Call", "VIP") to "8001", listOf("Classic", "Normal") to "6001")
        for ((types, token) in products) {
            val activity = open(1, types[0], types[1])
            // No done check is given, so settle always spends the whole 100 ms before the
            // assertions run.
            Host.settle(100)
            assertEquals(token, TinyDB(activity).getString("payToken"))
            // An unpaid answer must still have stored the token, then end in this toast, the retry
            // controls and a hidden progress bar.
            assertTrue(ShadowToast.showedToast("Failed to process payment 5"))
            assertTrue(retryShown(activity))
            assertFalse(activity.findViewById<ProgressBar>(R.id.progressBar).isShown)
        }
    }

    @Test
    fun aPaidPurchaseIsValidatedSavedAndStored() {
        // Paid runs go through validation and saving on the Backend, so the test waits up to the
        // default ten seconds for the activity to finish.
        BillingProcessor.nextPurchasePaid = true
        val activity = open(2, "Call", "VIP")
        assertTrue(Host.settle { activity.isFinishing })
        assertTrue(ShadowToast.showedToast("Paid Successfully"))
        val tinyDB = TinyDB(activity)
        assertEquals("8001", tinyDB.getString("productId"))
        // the stand-in's user 2 had 15 call credits and premium until 2030-06-30; product 8001 adds 60 credits
        assertEquals(75.0, tinyDB.getDouble("callCredits", 0.0), 0.0)
        assertEquals("2030-06-30", tinyDB.getString("premiumExpireDate"))
        assertEquals("NO", tinyDB.getString("premiumExpired"))
        assertEquals("YES", tinyDB.getString("sponsored"))
        // Read straight from SharedPreferences because TinyDB has no boolean getter.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("fromGPay", false))
    }

    @Test
    fun aRefusedOrderShowsWhyAndRetryAndStoresNothing() {
        BillingProcessor.nextPurchasePaid = true
        // Billing pays, but the test expects the Backend to refuse user 99 with "Unknown user", so
        // the refusal comes from validation.
        val activity = open(99, "Normal", "Normal")
        assertTrue(Host.settle { ShadowToast.showedToast("Unknown user") })
        assertTrue(retryShown(activity))
        assertFalse(activity.isFinishing)
        // Empty text means nothing from the refused answer was stored, since TinyDB reads a
        // missing key as empty.
        assertEquals("", TinyDB(activity).getString("premiumExpireDate"))
    }

    @Test
    fun retryHidesItselfAndAsksBillingAgain() {
        val activity = open(1, "Normal", "Normal")
        Host.settle(100)
        // The click must hide retry at once, before any billing answer arrives.
        activity.findViewById<Button>(R.id.btnGpay).performClick()
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnGpay).visibility)
        // The flag is set only after the first unpaid round, so the retried request is the one
        // that pays.
        BillingProcessor.nextPurchasePaid = true
        assertTrue(Host.settle { activity.isFinishing })
        assertEquals("301", TinyDB(activity).getString("productId"))
    }

    @Test
    fun backAsksToConfirmAndOnlyYesCloses() {
        val activity = open(1, "Normal", "Normal")
        activity.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to close?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Even with 0 ms, settle idles the looper at least once, which lets the click handler and
        // the dismissal run before isFinishing is read.
        Host.settle(0)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(0)
        assertTrue(activity.isFinishing)
    }
}
