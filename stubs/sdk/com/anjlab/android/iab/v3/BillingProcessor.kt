// Stand-in for the anjlab Google Play billing library (billing is not served here). It answers unpaid:
// every purchase reports a billing error, unless a test's own call set nextPurchasePaid, which lets the next
// purchase through with a fresh order id and purchase token.
package com.anjlab.android.iab.v3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import java.util.UUID

class BillingProcessor(context: Context, licenseKey: String?, merchantId: String?, private val handler: IBillingHandler?) {
    private val owned = ArrayList<String>()

    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: TransactionDetails?)
        fun onPurchaseHistoryRestored()
        fun onBillingError(errorCode: Int, error: Throwable?)
        fun onBillingInitialized()
    }

    val isOneTimePurchaseSupported = true

    /** Binding the billing service is asynchronous: the handler hears of it from the main looper. */
    fun initialize() {
        Handler(Looper.getMainLooper()).post { handler?.onBillingInitialized() }
    }

    /**
     * Calls the handler before returning and shows no purchase screen; the real library opens
     * Google Play's screen and reports the outcome later through handleActivityResult.
     */
    fun purchase(activity: Activity, productId: String): Boolean {
        if (!nextPurchasePaid) {
            handler?.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, Throwable("Purchase of $productId not paid"))
            return false
        }
        nextPurchasePaid = false
        owned.add(productId)
        val data = PurchaseData(productId, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString())
        handler?.onProductPurchased(productId, TransactionDetails(PurchaseInfo(data)))
        return true
    }

    fun consumePurchase(productId: String): Boolean = owned.remove(productId)

    fun listOwnedProducts(): List<String> = ArrayList(owned)

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    /**
     * Empty here; the real library unbinds the billing service.
     */
    fun release() {}

    companion object {
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1

        /** Set only by a test's own call; a purchase clears it. */
        @JvmStatic
        var nextPurchasePaid = false
    }
}

class PurchaseData(val productId: String, val orderId: String, val purchaseToken: String)

class PurchaseInfo(val purchaseData: PurchaseData)

class TransactionDetails(val purchaseInfo: PurchaseInfo)
