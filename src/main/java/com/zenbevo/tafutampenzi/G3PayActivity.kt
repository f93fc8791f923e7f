/*
 * Runs a one-time in-app purchase through the anjlab BillingProcessor, then confirms it with the
 * app's backend in two steps. onCreate stores a product id as payToken and starts the processor.
 * Once it reports ready, onBillingInitialized launches the purchase, and the result comes back
 * through onActivityResult into onProductPurchased or onBillingError. onProductPurchased saves the
 * order data and calls validatePayment. A SUCCESS reply there triggers sendPaymentToServer, which
 * records the payment, stores the returned premium and credit fields, and closes the screen.
 * TinyDB carries state between these steps: each request reads its form fields from stored keys,
 * not from arguments.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails

import org.json.JSONArray

class  G3PayActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    /**
     * Replaced by sendGPay with a freshly initialized processor; every callback below is tied to
     * whichever instance is current.
     */
    lateinit var bp: BillingProcessor
    /**
     * Holds the keys passed between steps (payToken, productId, orderId, purchaseToken, userId),
     * plus the account fields written on success.
     */
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tinyDB=TinyDB(this)

        setContentView(R.layout.activity_gpay)
        // Must run before bp.initialize, because onBillingInitialized reads payToken to decide
        // what to buy; it also needs the layout set above, since it shows the progress bar.
        getToken()
        bp = BillingProcessor(this,getString(R.string.licenceKey),getString(R.string.merchantId),this)
        // Initialization ends in onBillingInitialized or onBillingError, which either start the
        // purchase or restore the button.
        bp.initialize()



    }

    /**
     * For example, topUpType Normal with any accountType other than VIP falls to the second branch
     * and stores the non-VIP product id.
     */
    private fun getToken() {
        showProgress()

        val accountType= tinyDB.getString("accountType")
        val topUpType= tinyDB.getString("topUpType")

        // Pick the product id for the chosen top-up; unknown types leave the stored token as it is
        if(topUpType=="Normal" && accountType=="VIP"){
            tinyDB.putString("payToken","9001")
        }else if (topUpType=="Normal" && accountType!="VIP"){
            tinyDB.putString("payToken","301")
        }else if(topUpType=="Call"){
            tinyDB.putString("payToken","8001")
        }
        else if(topUpType=="Classic"){
            tinyDB.putString("payToken","6001")
        }
    }

    /**
     * Retry handler: hides and disables the button first so a second tap cannot start another
     * flow, then rebuilds the processor so its new onBillingInitialized callback launches the
     * purchase again.
     */
    fun sendGPay(view: View) {
        hideButton()

         try {
        bp.release()
        bp= BillingProcessor(this,getString(R.string.licenceKey),getString(R.string.merchantId),this)
        bp.initialize()
    } catch (e: Exception) {

        println( "Error: ${e.message}")
    }
    }

    /**
     * Second server step, reached only after validatePayment reports SUCCESS; records the payment
     * for the stored payToken and userId.
     */
    private fun sendPaymentToServer() {
        toastMsg("Wait finalizing payment....")

        val url = Config().baseUrl + "index.php/payment/saveGPayments"

        val queue = Volley.newRequestQueue(this@G3PayActivity)
        val sendRequest= object: StringRequest(Request.Method.POST, url,

            Response.Listener { response ->
                println("RESULT_PAYMENT $response")
                try {
                    val jsonArr = JSONArray(response)
                    val size = jsonArr.length()

                    // An empty array counts as failure; otherwise each element's status decides
                    // the outcome.
                    if (size > 0) {
                        for (i in 0 until size) {

                            val jsonObj = jsonArr.getJSONObject(i)
                            val status = jsonObj.getString("status")
                            jsonObj.getString("message")
                            val premiumExpired=jsonObj.getString("premiumExpired")
                            val premiumExpiredDate=jsonObj.getString("premiumExpireDate")
                            val sponsored=jsonObj.getString("sponsored")
                            val callCredits= jsonObj.getDouble("callCredits")


                            when(status){
                                "SUCCESS"->{
                                    // Stores the returned account state; fromGPay is set true so
                                    // the stored values are flagged as coming from this purchase.
                                    tinyDB.putString("premiumExpired",premiumExpired)
                                    tinyDB.putString("premiumExpireDate",premiumExpiredDate)
                                    tinyDB.putString("sponsored",sponsored)
                                    tinyDB.putDouble("callCredits",callCredits)
                                    tinyDB.putBoolean("fromGPay",true)
                                    toastMsg( "Paid Successfully")
                                    finish()
                                }
                                "NOT_FOUND" ->{
                                    toastMsg("Try again please")
                                    showButton()
                                }
                                else ->{
                                    toastMsg("Failed to finalize payment")
                                    showButton()
                                }

                            }


                        }

                    } else {
                        toastMsg("Failed to process payment, try again")
                        showButton()
                    }


                }catch (e: Exception){
                    println("ERROR: ${e.message}")
                    toastMsg( "Failed to process payment, try again")
                }

            },
            Response.ErrorListener { er ->

            })
        {


            // Volley calls this when it builds the POST body, so the values are read from TinyDB
            // at send time, not when the request object is created.
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()

                params["token"]= tinyDB.getString("payToken")
                params["userId"]=tinyDB.getInt("userId").toString()


                return params
            }
        }
        // The timeout starts at 50 seconds with up to 10 retries; with the default backoff
        // multiplier of 1, each retry doubles the previous timeout (50 s, then 100 s, then 200 s).
        sendRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            10,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(sendRequest)

    }

    /**
     * First server step: sends the Play purchase data saved by onProductPurchased, along with this
     * app's package name, so the backend can check it.
     */
    private fun validatePayment() {

        showProgress()

        val packageName=this.packageName
        toastMsg("Wait finalizing payment....")

        val url = Config().baseUrl + "index.php/nkunda/validateNkundaPay"

        val queue = Volley.newRequestQueue(this@G3PayActivity)
        val sendRequest= object: StringRequest(Request.Method.POST, url,

            Response.Listener { response ->
                println("RESULT_PAYMENT $response")
                hideProgress()
                try {
                    val jsonArr = JSONArray(response)
                    val size = jsonArr.length()

                    if (size > 0) {
                        for (i in 0 until size) {

                            val jsonObj = jsonArr.getJSONObject(i)
                            val status = jsonObj.getString("status")
                            val message = jsonObj.getString("message")


                            // Only SUCCESS moves on to the second request; any other status shows
                            // the server's own message and lets the user retry.
                            when(status){
                                "SUCCESS"->{
                                    sendPaymentToServer()
                                }
                                else ->{
                                    toastMsg(message)
                                    showButton()
                                }

                            }


                        }

                    } else {
                        toastMsg("Failed to process payment, try again")
                        showButton()
                    }


                }catch (e: Exception){

                    showButton()
                    toastMsg( "Failed to process payment, try again")

                }

            },
            Response.ErrorListener { er ->

                toastMsg(  "Failed to process payment, try again")
                // Network or HTTP failures reach this listener once retries are used up; it clears
                // the progress bar and brings back the retry button.
                hideProgress()
                showButton()
            })
        {


            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()

                params["token"]= tinyDB.getString("payToken")
                params["packageName"]=packageName
                params["productId"]=tinyDB.getString("productId")
                params["orderId"]=tinyDB.getString("orderId")
                params["purchaseToken"]=tinyDB.getString("purchaseToken")
                params["userId"]=tinyDB.getInt("userId").toString()


                return params
            }
        }

        sendRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            10,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(sendRequest)

    }

    /**
     * The button is hidden and disabled together with its retry label, so nothing can be tapped
     * while a purchase or request is in flight.
     */
    private fun hideButton() {
        val btn=findViewById<Button>(R.id.btnGpay)
        btn.visibility=View.GONE

        val tvRetry=findViewById<TextView>(R.id.tvRetryTitle)
        tvRetry.visibility=View.GONE
        btn.isEnabled=false
    }

    /**
     * Inverse of hideButton; called on each failure path that should let the user start over
     * through sendGPay.
     */
    private fun showButton() {
        val btn=findViewById<Button>(R.id.btnGpay)
        btn.visibility=View.VISIBLE

        val tvRetry=findViewById<TextView>(R.id.tvRetryTitle)
        tvRetry.visibility=View.VISIBLE
        btn.isEnabled=true

    }
    private fun showProgress(){
        val loader=findViewById<ProgressBar>(R.id.progressBar)
        loader.visibility=View.VISIBLE
    }
    private fun hideProgress(){
        val loader=findViewById<ProgressBar>(R.id.progressBar)
        loader.visibility=View.GONE
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this@G3PayActivity, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Back never closes the screen directly; it opens a confirmation dialog instead.
     */
    override fun onBackPressed() {
        confirmGoBack()
    }

    private fun confirmGoBack() {

        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle("Confirm")
        alertBuilder.setMessage("Are you sure you want to close?")
        // Not cancelable, so tapping outside or pressing back does not dismiss the dialog; only
        // Yes or No does.
        alertBuilder.setCancelable(false)
        alertBuilder.setIcon(R.drawable.logo)

        alertBuilder.setPositiveButton(
            "Yes",
            DialogInterface.OnClickListener { dialog, which -> finish() })
        alertBuilder.setNegativeButton(
            "No",
            DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })

        val alert = alertBuilder.create()
        alert.show()
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        try {
            // Consumed right away so the same product id can be bought again on a later top-up.
            bp.consumePurchase(productId)

            // If details is null this line throws, and the catch below restores the button without
            // validating.
            val productIdGpay=details!!.purchaseInfo.purchaseData.productId
            val orderId=details.purchaseInfo.purchaseData.orderId
            val purchaseToken=details.purchaseInfo.purchaseData.purchaseToken

            // Saved to TinyDB because validatePayment's getParams reads them from there rather
            // than taking arguments.
            tinyDB.putString("productId",productIdGpay)
            tinyDB.putString("orderId",orderId)
            tinyDB.putString("purchaseToken",purchaseToken)

            validatePayment()

        } catch (e: java.lang.Exception) {
            showButton()
            println("ERROR:1 ${e.message}")
        }
    }

    override fun onPurchaseHistoryRestored() {
        // Consumes every owned product so that none stays owned and blocks a new purchase of the
        // same id.
        for (sku in  bp.listOwnedProducts()) {
            println("PRODUCT: $sku")
            bp.consumePurchase(sku)
        }
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        hideProgress()
        toastMsg("Failed to process payment 5")

        println("ERROR: ${error!!.message} CODE: $errorCode")

        showButton()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        try {
            // handleActivityResult returns true when the billing processor claims the result and
            // answers through its callbacks; only results it does not claim reach the resultCode
            // checks.
            if (!bp.handleActivityResult(requestCode, resultCode, data)) {
                if(resultCode==0){
                    toastMsg("DONE")
                }

                if(resultCode==1){
                    showButton()
                    toastMsg("CANCELED")
                }
            }else{
            println("ERROR: CODE: $resultCode DATA: $data")
        }

        } catch (e: java.lang.Exception) {
           println("ERROR: ${e.message}")
        }
    }

    override fun onBillingInitialized() {
       hideProgress()
        try {
             // Without one-time purchase support the screen closes, since no product can be
             // bought.
             if( bp.isOneTimePurchaseSupported) {

                    // Consuming payToken before purchasing clears any earlier owned copy, so the
                    // purchase is not refused as already owned.
                    bp .consumePurchase(tinyDB.getString("payToken"))
                    bp .purchase(this,tinyDB.getString("payToken"))
             }
             else{
               toastMsg( "Failed to process payment")
               finish()
             }
    }catch (e: java.lang.Exception){
    println("FAILED: ${e.message}")
    showButton()
    toastMsg( "Failed to process payment")
}
}

    override fun onDestroy() {
        try {
            // Releases the billing connection before the activity goes away; errors are only
            // logged, so super.onDestroy still runs.
            bp.release()
        }  catch (e: java.lang.Exception) {
            println("ERROR: ${e.message}")
        }
        super.onDestroy()
    }

}
