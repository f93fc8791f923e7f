/*
 * Shows a payment-options screen whose state lives in a TinyDB store created in onCreate. The
 * three dialog handlers read the stored payment reference and the "jumla" amount from that store
 * and insert them into fixed step-by-step instruction text. Two other handlers open separate
 * payment activities and close this one. Back navigation reopens PremiumPackageActivity. A menu
 * item shares a plain-text message.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class LipiaActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the dialog handlers read it, so calling them before onCreate would
     * throw UninitializedPropertyAccessException.
     */
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tinyDB = TinyDB(this)

        // Runs before setContentView and dereferences supportActionBar with !!, so a theme without
        // an action bar makes onCreate throw a NullPointerException.
        customBar()

        setContentView(R.layout.activity_lipia)
    }

    override fun onResume() {

        // Runs on every resume and works only because onCreate has already inflated
        // activity_lipia, which contains btnGpay.
        val btnGpay:Button = findViewById(R.id.btnGpay)

        btnGpay.visibility = View.VISIBLE

        super.onResume()
    }

    private fun customBar(){
        val actionBar = supportActionBar;

        actionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar.setDisplayShowCustomEnabled(true)

        actionBar.setCustomView(R.layout.action_bar_layout)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.share_menu,menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the share item gets extra handling; every item, including share, still falls
        // through to the superclass, whose result is returned.
        if (item.itemId == R.id.action_share){
            shareMe()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun shareMe(){
        val intent = Intent()

        val shareText = getString(R.string.share_message)

        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT,shareText)
        intent.type = "text/plain"

        startActivity(intent)
    }

    fun sendMpesa(view: View) {

        // The amount falls back to 200.0 when "jumla" is not stored; as a Double it prints with a
        // decimal, so the message reads "200.0", not "200".
        val payReference = tinyDB.getString("payReference");
        val packPrice = tinyDB.getDouble("jumla",200.0);

        val mpesaTV: String = ("M-PESA (M-LIPA)\n"
                + "1. Kwenye Simu, Piga *150*00#\n"
                + "2. Chagua 4 (Lipa kwa M-PESA)\n"
                + "3. Chagua 4 (Weka namba ya kampuni)\n"
                + "4. Weka namba 400700\n"
                + "5. Weka " + payReference + " kama kumbu kumbu namba\n"
                + "6. Weka kiasi " + packPrice + "\n"
                + "7. Weka PIN yako\n"
                + "8. Weka 1 Kuhakiki\n"
                + "9. Bonyeza “ok” ")

        val mpesaDialog = AlertDialog.Builder(this)
        mpesaDialog.setMessage(mpesaTV)
        // With cancelable off, neither back nor an outside touch closes the dialog; only the Ok
        // button does, through cancel().
        mpesaDialog.setCancelable(false)
        mpesaDialog.setNegativeButton("Ok"){dialogInterface: DialogInterface, _: Int ->

            dialogInterface.cancel()
        }
        val alertDialog = mpesaDialog.create()
        alertDialog.show()
    }

    fun sendTigoPesa(view: View) {

        // Uses the same two keys as sendMpesa, so all three dialogs show the same reference and
        // amount.
        val payReference = tinyDB.getString("payReference")
        val packPrice = tinyDB.getDouble("jumla",200.0)

        val tigopesaTV: String = ("TIGO PESA (M-LIPA)\n"
                + "1. Kwenye simu, Piga *150*01#\n"
                + "2. Chagua 4 (Lipa bili)\n"
                + "3. Chagua 3 (Weka namba ya kampuni)\n"
                + "4. Weka namba 400700\n"
                + "5. Weka " + payReference + " kumbu kumbu yako\n"
                + "6. Weka kiasi " + packPrice + "\n"
                + "7. Weka PIN yako\n"
                + "8. Bonyeza “ok” ")

        val tigopesaDialog = AlertDialog.Builder(this)
        tigopesaDialog.setMessage(tigopesaTV)
        tigopesaDialog.setCancelable(false)
        tigopesaDialog.setNegativeButton("Ok"){dialogInterface: DialogInterface, _: Int ->

            dialogInterface.cancel()
        }
        val alertDialog = tigopesaDialog.create()
        alertDialog.show()
    }

    fun sendAirtelMoney(view: View) {

        val payReference = tinyDB.getString("payReference");
        val packPrice = tinyDB.getDouble("jumla",200.0);

        val airtelMoneyTV: String = ("Airtel Money (M-LIPA)\n"
                + "1. Kwenye simu, piga *150*60#\n"
                + "2. Chagua 5 (Fanya Malipo)\n"
                + "3. Chagua 4 (Weka namba ya kampuni)\n"
                + "4. Weka namba 400700\n"
                + "5. Weka kiasi (" + packPrice + ")\n"
                + "6. Weka  " + payReference + " kama kumbu kumbu yako\n"
                + "7. Weka PIN Yako\n"
                + "8. Bonyeza “ok” ")

        val airtelMoneyDialog = AlertDialog.Builder(this)
        airtelMoneyDialog.setMessage(airtelMoneyTV)
        airtelMoneyDialog.setCancelable(false)
        airtelMoneyDialog.setNegativeButton("Ok"){dialogInterface: DialogInterface, which: Int ->

            dialogInterface.cancel()
        }
        val alertDialog = airtelMoneyDialog.create()
        alertDialog.show()
    }

    fun sendGPayment(v: View) {
        // Finishing right after starting means back from the payment screen does not return here.
        startActivity(Intent(this,G3PayActivity::class.java))
        finish()
    }

    fun sendAmazonPayment(v: View) {
        startActivity(Intent(this,AmazonPayActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        // The super call already finishes this activity; PremiumPackageActivity is then started
        // explicitly, so back always leads there rather than to whatever screen opened this one.
        super.onBackPressed()

        val intent = Intent(this,PremiumPackageActivity::class.java)
        startActivity(intent)
        finish()
    }
}
