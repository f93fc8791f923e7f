/*
 * Shows the signed-in user's list of liked people, loaded page by page from a web endpoint, and
 * also turns new chat messages into system notifications. loadLikes fills usersList through
 * Volley, and ChatAdapter renders that list, asking for the next page when the last row is bound.
 * The swipe-refresh spinner also serves as the in-flight flag that stops duplicate page requests.
 * A Firebase listener on the user's message node calls fetchUserChats on every change; it is
 * attached in onCreate and onResume and detached in onPause and onDestroy. Banner and
 * rewarded-video ads load only when a network is present, and a completed reward is recorded by
 * the server and copied into TinyDB.
 */
package com.zenbevo.tafutampenzi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_my_likes.*
import kotlinx.android.synthetic.main.chat_list_item.view.*

import org.json.JSONArray

/**
 * Implements RewardedVideoAdListener itself, so the ad callbacks further down receive the events
 * of mRewardedVideoAd, which initAds registers with this activity.
 */
class PeopleILikeActivity : AppCompatActivity(), RewardedVideoAdListener {

    private var mAdView: AdView? = null
    /**
     * The single backing list for ChatAdapter: loadLikes clears it on a fresh load and appends
     * each page to it, and the adapter reads it directly by position.
     */
    var usersList: MutableList<Chat> = ArrayList()
    lateinit var tinyDB: TinyDB
    /**
     * Paging gate: set false when a page comes back empty, and set true again only when a fresh
     * (not load-more) load returns rows, so once the end is reached scrolling requests nothing
     * until a pull-to-refresh.
     */
    var hasMoreChats = true
    /**
     * Index of the last fully visible row, saved just before a page is appended and scrolled back
     * to after notifyDataSetChanged.
     */
    var scrollPosition: Int = 0
    /**
     * Row count taken just before a page is appended.
     */
    var currentSize: Int = 0
    private var mRewardedVideoAd: RewardedVideoAd? = null
    private lateinit var database: DatabaseReference
    /**
     * Non-null only after checkNewMessages has run once; onResume and onPause use this to tell
     * whether a listener was ever set up.
     */
    private var myReference: DatabaseReference? = null
    private lateinit var messageListener: ValueEventListener
    /**
     * Created on first use; all three request methods share it, and onDestroy stops its
     * dispatchers.
     */
    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_likes)
        chatsListView.setHasFixedSize(true)
        chatsListView.layoutManager = LinearLayoutManager(this, LinearLayout.VERTICAL, false)
        tinyDB = TinyDB(this)

        customBar() // this method will display the custom toolbar
        initAds() // Method to init ads
        // First page: lastId 0 and not load-more, so any old rows are cleared and a new adapter is
        // installed when rows arrive.
        loadLikes(0, false)

        // Pull-to-refresh restarts from the first page; the spinner this gesture shows is also
        // what the adapter treats as a request in flight.
        swipeRefreshChats.setOnRefreshListener {
            loadLikes(0, false)
        }
        // Because myReference is set here, the onResume that follows onCreate calls
        // checkNewMessages again.
        checkNewMessages()
        preventScreenShot()
    }

    private fun preventScreenShot() {
        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks it in the
        // recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the share item is handled here; every item still falls through to the superclass.
        if (item.itemId == R.id.action_share) {
            shareMe()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun shareMe() {
        // A plain ACTION_SEND text intent carrying the share_message string, started directly
        // rather than through a chooser.
        val sendIntent = Intent()
        val msg = getString(R.string.share_message)
        sendIntent.run {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, msg)
            type = "text/plain"
        }
        startActivity(sendIntent)
    }

    private fun checkNewMessages() {
        // onResume calls this again after onCreate: drop the listener already added, so only one listens
        if (myReference != null) {
            myReference!!.removeEventListener(this.messageListener)
        }
        // The node key is "UserObject" followed by the stored id; for example, userId 42 watches
        // TMMessages/UserObject42.
        val userObject = "UserObject" + tinyDB.getInt("userId")
        database = FirebaseDatabase.getInstance().reference
        myReference = database.child("TMMessages").child(userObject)
        // A Firebase value listener fires once with the current data right after it is attached,
        // and again on each change under the node, so every attach and every change triggers a
        // server fetch of chats.
        messageListener = myReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                fetchUserChats(this@PeopleILikeActivity)
            }

            // Read errors are dropped; no check happens until the listener is attached again.
            override fun onCancelled(dbError: DatabaseError) {

            }

        })
    }

    private fun customBar() {
        // supportActionBar!! requires a theme that provides an action bar. Setting the display
        // options to DISPLAY_SHOW_CUSTOM alone hides the default title, so only the inflated
        // layout shows.
        supportActionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)

        val view = supportActionBar!!.customView
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        tvTitle.text = "People I Like"
    }

    /**
     * True whenever any network is active, including one without working internet access; it says
     * nothing about whether the server can be reached.
     */
    val isConnected: Boolean
        get() {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            return activeNetwork != null
        }

    private fun initAds() {
        // Without a network at start neither ad is created, so mRewardedVideoAd stays null and
        // showRewardedAd later reports a failure instead of crashing.
        if (isConnected) {
            MobileAds.initialize(this, this.getString(R.string.appId))

            mAdView = findViewById<AdView>(R.id.adViewChats)
            val adRequest = AdRequest.Builder().addTestDevice("2841D71AFFEC5A3F974D89B073D96859")
                    .addTestDevice("99B5D57E725FCE691AF7C6C85F544E49").build()

            mAdView!!.loadAd(adRequest)

            // An empty listener, so load failures and clicks on the banner are ignored.
            mAdView!!.adListener = object : AdListener() {}

            // Use an activity context to get the rewarded video instance.
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
            // The listener is registered before the load starts, so the load result reaches this
            // activity's callbacks.
            mRewardedVideoAd!!.rewardedVideoAdListener = this
            loadRewardedVideoAd()
        }
    }

    private fun loadRewardedVideoAd() {
        // Null only when initAds found no network, which is the only case that shows this toast.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd!!.loadAd(this.getString(R.string.rewardedAdUnit),
                    AdRequest.Builder().addTestDevice("2841D71AFFEC5A3F974D89B073D96859")
                            .addTestDevice("99B5D57E725FCE691AF7C6C85F544E49").build())
        } else {
            toastMsgShort("Failed to Load Video Ad")
        }
    }

    override fun onDestroy() {
        // The banner is detached from its parent before it is destroyed; the cast assumes it still
        // sits in a ViewGroup.
        if (mAdView != null) {
            val parent = mAdView!!.parent as ViewGroup
            parent.removeView(mAdView)
            mAdView!!.destroy()
        }
        // messageListener is lateinit; a non-null myReference guarantees it was assigned, because
        // checkNewMessages sets both together.
        if (myReference != null) {
            myReference!!.removeEventListener(this.messageListener)
        }

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd!!.destroy(this)
        }
        requestQueue.stop()
        super.onDestroy()
    }


    override fun onResume() {
        // myReference is normally set by onCreate, so the listener is rebuilt here after every
        // pause, including the first resume right after onCreate.
        if (myReference != null) {
            checkNewMessages()
        }

        // The rewarded-video object is paused and resumed along with the activity; it is null when
        // no network was present at creation.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd!!.resume(this)
        }
        super.onResume()
    }

    override fun onPause() {
        // Detaching while paused stops Firebase changes from starting notification fetches while
        // the screen is not in front; onResume attaches it again.
        if (myReference != null) {
            myReference!!.removeEventListener(this.messageListener)
        }
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd!!.pause(this)
        }
        super.onPause()
    }

    private fun setRefreshingSwipeFalse() {
        // These guards make spinner changes idempotent. loadLikes shows the spinner at the start
        // and every response path hides it, which also reopens paging in onBindViewHolder.
        if (swipeRefreshChats.isRefreshing) {
            swipeRefreshChats.isRefreshing = false
        }
    }

    private fun setRefreshingSwipeTrue() {
        if (!swipeRefreshChats.isRefreshing) {
            swipeRefreshChats.isRefreshing = true
        }
    }

    internal fun viewUser(userId: Int) {
        // The chosen id travels only through the TinyDB key "currentUserId", not as an Intent
        // extra.
        tinyDB.putInt("currentUserId", userId)
        startActivity(Intent(this, ViewUserProfileActivity::class.java))
    }

    private fun loadLikes(chatId: Int, isLoadMore: Boolean) {
        // Turning the spinner on first marks a request in flight, so binding the last row again
        // cannot start a second page request.
        setRefreshingSwipeTrue()
        // On a fresh load the old rows are dropped and the adapter is told at once, so it never
        // binds positions beyond the emptied list.
        if (usersList.size > 0 && !isLoadMore) {
            usersList.clear()
            chatsListView.adapter?.notifyDataSetChanged()
        }

        val url = Config().baseUrl + "index.php/app/usersILike"
        // A POST form request; getParams supplies the user id and lastId, which is 0 for the first
        // page or the likeId of the last shown row when paging.
        val stringRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener<String> { response ->
                    if (isLoadMore) {
                        // ChatAdapter is inner, so a fresh instance reads the same usersList; its
                        // count here is the size before this page is appended.
                        this@PeopleILikeActivity.currentSize = ChatAdapter().itemCount
                        val layoutManager = chatsListView.layoutManager as LinearLayoutManager
                        // Save current position of RecyclerView
                        this@PeopleILikeActivity.scrollPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    }
                    try {
                        // The reply is expected to be a JSON array of like objects. A body that is
                        // not an array, or any missing key, throws into the catch, and rows parsed
                        // before the failure stay in usersList.
                        val chatsArray = JSONArray(response)
                        val totalUsers = chatsArray.length()
                        if (totalUsers > 0) {
                            for (i in 0 until totalUsers) {
                                val chatObject = chatsArray.getJSONObject(i)
                                // likeId becomes Chat.chatId, which the adapter later sends back
                                // as lastId for the next page; theUserId is the profile opened on
                                // tap.
                                val intChatId = chatObject.getInt("likeId")
                                val userName = chatObject.getString("userName")
                                val profilePic = chatObject.getString("profilePic")
                                val theUserId = chatObject.getInt("theUserId")
                                val lastUpdate = chatObject.getString("lastUpdate")
                                val locLat = chatObject.getDouble("locLat")
                                val locLon = chatObject.getDouble("locLon")
                                val locName = chatObject.getString("locName")

                                usersList.add(Chat(intChatId, userName, profilePic, theUserId, lastUpdate, locLat, locLon, locName))
                            }

                            // A fresh load installs a new adapter instead of notifying the old
                            // one, and reopens paging in case an earlier empty page had closed it.
                            if (!isLoadMore) {
                                hasMoreChats = true
                                chatsListView.adapter = ChatAdapter()
                            }

                            // Load-more keeps the existing adapter and returns to the row saved
                            // before appending.
                            if (isLoadMore) {
                                chatsListView.adapter?.notifyDataSetChanged()
                                chatsListView.scrollToPosition(scrollPosition)
                            }
                        } else {
                            // An empty array is handled the same way on both paths. On a fresh
                            // load the list was already cleared above, so the screen ends up empty
                            // and paging is closed.
                            toastMsg("No Likes Found")
                            hasMoreChats = false
                        }
                        setRefreshingSwipeFalse()
                    } catch (e: Exception) {
                        toastMsg("Error loading likes, try again")
                        setRefreshingSwipeFalse()
                    }
                },
                Response.ErrorListener { error ->
                    toastMsg("Try to Reload again")
                    setRefreshingSwipeFalse()
                }) {
            override fun getParams(): Map<String, String> {
                // lastId 0 asks for the first page; any other value is the likeId that the next
                // page follows.
                return mapOf("userId" to tinyDB.getInt("userId").toString(), "lastId" to chatId.toString())
            }
        }
        // A 50000 ms timeout with up to 10 retries. With Volley's default multiplier of 1, the
        // timeout doubles on each retry: 50 s, 100 s, 200 s and so on.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

    private fun toastMsgShort(msg: String) {
        Toast.makeText(this@PeopleILikeActivity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun getCountry(myLocation: String): String {
        // The country is the last space-separated word of the stored location, with "USA" when the
        // location is blank.
        var country = "USA"
        if (myLocation.isNotBlank()) {
            // Example: "Arusha Tanzania " splits into Arusha, Tanzania and a trailing empty
            // string, which dropLastWhile removes, so "Tanzania" is returned.
            val locationArray = myLocation.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            country = locationArray[locationArray.size - 1]
        }

        return country
    }

    /**
     * A recharge dialog that can be left only through its buttons; the positive button picks the
     * payment screen from the country in TinyDB's "myLocation".
     */
    private fun confirmRecharge(title: String, msg: String) {
        val builder = AlertDialog.Builder(this@PeopleILikeActivity)
        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setCancelable(false)// set dialog not cancelable by touch
        builder.setIcon(R.drawable.logo)

        builder.setPositiveButton("Recharge") { dialog, which ->
            val myLocation = tinyDB.getString("myLocation")
            val myCountry = getCountry(myLocation)
            // The seven listed countries go to PremiumPackageActivity. Every other value,
            // including the "USA" fallback for a blank location, goes to G3PayActivity; for
            // example, "Lusaka Zambia" opens PremiumPackageActivity.
            if (myCountry != "Tanzania"
                    && myCountry != "Kenya"
                    && myCountry != "Uganda"
                    && myCountry != "Rwanda"
                    && myCountry != "Zambia"
                    && myCountry != "Zimbabwe"
                    && myCountry != "Malawi") {
                val intentActivity = Intent(this@PeopleILikeActivity, G3PayActivity::class.java)
                startActivity(intentActivity)
            } else {
                val intentActivity = Intent(this@PeopleILikeActivity, PremiumPackageActivity::class.java)
                startActivity(intentActivity)
            }
        }


        builder.setNegativeButton("Close") { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()

        dialog.show()
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this@PeopleILikeActivity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun fetchUserChats(context: Context) {
        // A separate TinyDB over the passed context; the user id is read from it when the request
        // body is built.
        val tinyDB: TinyDB = TinyDB(context)
        val url = Config().baseUrl + "index.php/app/userChats"
        // The reply is a JSON array with one object per chat to announce, and each element posts
        // its own notification, so three entries give three notifications.
        val stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
            try {
                val chatsArray = JSONArray(response)
                val totalMessages = chatsArray.length()
                if (totalMessages > 0) {
                    for (i in 0 until totalMessages) {
                        val chatObject = chatsArray.getJSONObject(i)
                        val fromUserId = chatObject.getInt("fromUserId")
                        val fromUserName = chatObject.getString("fromUserName")

                        // Tapping any of these notifications reopens this activity; fromUserId is
                        // read, but only the sender's name reaches the text.
                        notificationMessage("NEW CHAT", "$fromUserName Sent you message", Intent(context, PeopleILikeActivity::class.java), context)
                    }
                }
            } catch (e: Exception) {

            }
        }, Response.ErrorListener { }) {
            // Only the user id is posted. Both the catch above and the empty error listener drop
            // failures, so a missed check waits for the next Firebase change.
            override fun getParams(): Map<String, String> {
                return mapOf("userId" to tinyDB.getInt("userId").toString())
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

    private fun notificationMessage(title: String, msg: String, intent: Intent, context: Context) {
        val bm = BitmapFactory.decodeResource(context.resources, R.drawable.logo)

        // The notification and its PendingIntent share this id: the low 32 bits of the current
        // time plus a counter that rises on every call. Two calls in the same millisecond t, with
        // counter 0 and then 1, get ids t and t+1, so neither replaces the other.
        val unique_int_number = System.currentTimeMillis().toInt() + notificationCount++
        val pendingIntent = PendingIntent.getActivity(context, unique_int_number, intent, 0)
        val style = NotificationCompat.BigTextStyle()
        style.bigText(msg)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val mBuilder: NotificationCompat.Builder
        // From Android O on, a notification must name an existing channel, so the "TM" channel is
        // registered before building; the id set below must match the one in createChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            createChannel(notificationManager)
            mBuilder = NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(bm)
                    .setContentTitle(title)
                    .setChannelId("TM")
                    .setContentText(msg)
                    .setStyle(style)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

        } else {

            // Older versions have no channels, so this builder skips setChannelId.
            mBuilder = NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(bm)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(style)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
        }
        // A fresh id on every call makes notifications stack instead of updating a single one.
        notificationManager.notify(unique_int_number, mBuilder.build())
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createChannel(notificationManager: NotificationManager) {
        val name = "TM"
        // Create the channel for the notification
        val mChannel = NotificationChannel("TM", name, NotificationManager.IMPORTANCE_HIGH)

        // Channel configuration
        mChannel.enableLights(true)
        mChannel.setLightColor(Color.RED)
        mChannel.enableVibration(true)
        // A 0 ms delay followed by a 100 ms vibration.
        mChannel.vibrationPattern = longArrayOf(0, 100)

        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * The same last-word rule as getCountry, but it reads the location from TinyDB itself.
     */
    private fun myCountry() : String{
        val myLocation = tinyDB.getString("myLocation")
        var country = "USA"
        if (myLocation.isNotBlank()) {
            val locationArray = myLocation.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            country = locationArray[locationArray.size - 1]
        }
        return country
    }

    /**
     * A variant of confirmRecharge in which only Tanzania routes to PremiumPackageActivity, so
     * "Lusaka Zambia" opens G3PayActivity here; a third button offers a rewarded video instead of
     * paying.
     */
    private fun confirmRechargeGlobal(title: String, msg: String) {
        val builder = AlertDialog.Builder(this@PeopleILikeActivity)
        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setCancelable(false)// set dialog not cancelable by touch
        builder.setIcon(R.drawable.logo)

        builder.setPositiveButton("Recharge") { dialog, which ->
            val myLocation = tinyDB.getString("myLocation")
            val myCountry = getCountry(myLocation)
            if (myCountry == "Tanzania") {
                val intentActivity = Intent(this@PeopleILikeActivity, PremiumPackageActivity::class.java)
                startActivity(intentActivity)
            } else {
                val intentActivity = Intent(this@PeopleILikeActivity, G3PayActivity::class.java)
                startActivity(intentActivity)
            }
        }
        // Shows the preloaded video if it is ready; the reward itself is handled in onRewarded.
        builder.setNegativeButton("Watch Video") { dialog, _ ->
            showRewardedAd()
        }

        builder.setNeutralButton("Close") { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()

        dialog.show()
    }

    override fun onRewardedVideoAdClosed() {
        // The next video is preloaded as soon as one closes, so a later "Watch Video" finds
        // isLoaded true.
        loadRewardedVideoAd()
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

    }

    override fun onRewardedVideoAdLoaded() {

    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewarded(rewardedItem: RewardItem) {
        // The only path that calls sendRewardToServer.
        sendRewardToServer()
    }

    override fun onRewardedVideoStarted() {
        toastMsgShort("Video Started")
    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoCompleted() {

    }

    private fun showRewardedAd() {
        if (mRewardedVideoAd != null) {
            // isLoaded stays false until the load started in initAds or onRewardedVideoAdClosed
            // completes, so an early tap only shows a toast.
            if (mRewardedVideoAd!!.isLoaded) {
                mRewardedVideoAd!!.show()
            } else {
                toastMsgShort("Failed to Load Ad")
            }
        } else {
            toastMsgShort("Failed to Load Video Ad")
        }
    }

    /**
     * The server answers with the refreshed account record, and on SUCCESS its fields overwrite
     * the cached profile in TinyDB, including userId, which later requests read.
     */
    private fun sendRewardToServer() {
        toastMsg("Processing Your Reward. Wait..")
        val url = Config().baseUrl + "index.php/app/recordReward"
        val stringRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener<String> { response ->
                    try {
                        // Every listed key must be present in each object, even for NOT_FOUND,
                        // because the getters throw on a missing key and the catch turns that into
                        // the failure toast.
                        val loginArray = JSONArray(response)
                        val total = loginArray.length()
                        if (total > 0) {
                            for (i in 0 until total) {
                                val loginObject = loginArray.getJSONObject(i)
                                val userId = loginObject.getInt("userId")
                                val dobYear = loginObject.getInt("dobYear")
                                val status = loginObject.getString("status")
                                val message = loginObject.getString("message")
                                val name = loginObject.getString("name")
                                val profilePic = loginObject.getString("profileImage")
                                val emailAddress = loginObject.getString("emailAddress")
                                val payRef = loginObject.getString("payRef")
                                val premiumExpired = loginObject.getString("premiumExpired")
                                val accountType = loginObject.getString("accountType")
                                val sex = loginObject.getString("sex")
                                val premiumExpiredDate = loginObject.getString("premiumExpireDate")
                                // Each array element is handled on its own, so several elements
                                // can show several toasts.
                                when (status) {
                                    "NOT_FOUND" ->
                                        toastMsgShort("Failed to Process Reward, try Again")

                                    "SUCCESS" -> {
                                        // Save data to SP
                                        tinyDB.putInt("userId", userId)
                                        tinyDB.putInt("dobYear", dobYear)
                                        tinyDB.putString("payReference", payRef)
                                        tinyDB.putString("sex", sex)
                                        tinyDB.putString("premiumExpired", premiumExpired)
                                        tinyDB.putString("accountType", accountType)
                                        tinyDB.putString("premiumExpireDate", premiumExpiredDate)
                                        tinyDB.putString("profileImage", profilePic)
                                        tinyDB.putString("emailAddress", emailAddress)
                                        tinyDB.putString("name", name)

                                        toastMsgShort("Rewarded Successfully")
                                    }

                                    else ->
                                        toastMsgShort("Failed to Process Reward, try Again")
                                }
                            }
                        } else {
                            toastMsgShort("Failed to Process Reward, try Again")
                        }
                    } catch (e: Exception) {
                        toastMsgShort("Failed to Process Reward, try Again")
                    }
                },
                Response.ErrorListener { error -> toastMsgShort("Failed to Process Reward, try Again") }) {
            override fun getParams(): Map<String, String> {
                return mapOf("userId" to tinyDB.getInt("userId").toString())
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

    /**
     * Shared by all instances, so ids stay apart even across separate instances of this activity.
     */
    companion object {
        private var notificationCount = 0 // keeps ids apart for notifications posted in the same millisecond
    }

    /**
     * Inner so it can read usersList, hasMoreChats and the spinner, and call loadLikes and
     * viewUser.
     */
    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {

            val chat = usersList[position]
            val chatId = chat.chatId
            val userName = chat.userName
            val profilePic = chat.profilePic
            val theUserId = chat.theUserId
            val lastUpdate = chat.lastUpdate
            holder.card.tvUserName.text = userName
            holder.card.tvChatDate.text = lastUpdate

            val config = Config()
            // The picture field is a file name appended to the server's image folder.
            val imgUrl = config.baseUrl + "images/userimages/" + profilePic
            // Now we are using Picasso to load images from the URLs into our ImageView
            Picasso.get().load(imgUrl).placeholder(R.drawable.progress_animation).
                    resize(50, 50).
                    error(R.mipmap.ic_launcher_round).
                    centerCrop(Gravity.CENTER)
                    .transform(CircleTransform())
                    .into(holder.card.imgProfilePic)
            // A tap opens theUserId's profile, not the likeId.
            holder.card.setOnClickListener { viewUser(theUserId) }

            // The infinite-scroll trigger fires when the last row binds, the list holds at least
            // 20 rows, paging is open and no request is running. With 20 rows, binding position 19
            // requests the page after that row's likeId; lists shorter than 20 never page.
            if(position >= itemCount -1 && itemCount >= 20 && hasMoreChats && !swipeRefreshChats.isRefreshing){
                loadLikes(chatId, true)
            }
        }

        /**
         * Rows use chat_list_item, whose synthetic views are reached through holder.card.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.chat_list_item, parent, false)
            return MessageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return usersList.size
        }

        inner class MessageViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }
}
