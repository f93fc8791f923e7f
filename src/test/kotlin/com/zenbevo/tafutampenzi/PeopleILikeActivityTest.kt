/*
 * Exercises PeopleILikeActivity against a local Backend: the first page of likes, refreshing,
 * paging by scroll, empty and failed answers, row taps, sharing, chat notifications triggered from
 * a Firebase node, ads, rewards, and listener release across the lifecycle. Each test signs in a
 * user whose data on the Backend decides the outcome, then waits with Host.settle on usersList or
 * on the views. The controller is kept in a field so that the @After step can tear down an
 * activity the test left alive before the Backend stops.
 */
package com.zenbevo.tafutampenzi

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import backend.Backend
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.reward.RewardItem
import com.google.firebase.database.FirebaseDatabase

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PeopleILikeActivityTest {
    private lateinit var backend: Backend
    private lateinit var controller: ActivityController<PeopleILikeActivity>

    @Before
    fun startBackend() {
        backend = Host.startBackend()
    }

    @After
    fun stop() {
        // Skipped when a test has already destroyed the activity itself.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        backend.stop()
    }

    private fun open(userId: Int): PeopleILikeActivity {
        Host.signIn("userId" to userId)
        controller = Robolectric.buildActivity(PeopleILikeActivity::class.java).setup()
        return controller.get()
    }

    /**
     * Reads usersList off the activity directly, so checks see the loaded data whether or not
     * RecyclerView has bound rows for it.
     */
    private fun names(activity: PeopleILikeActivity) = activity.usersList.map { it.userName }

    private fun rows(activity: PeopleILikeActivity) = activity.findViewById<RecyclerView>(R.id.chatsListView)

    /** What the user's pull does: SwipeRefreshLayout tells its listener. */
    private fun pullToRefresh(activity: PeopleILikeActivity): SwipeRefreshLayout {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshChats)
        // Reflection reaches the private listener the activity registered, because the widget
        // calls it only after a touch gesture; setRefreshing(true) alone does not notify it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return swipe
    }

    @Test
    fun opensWithTheLikesNewestFirstInRoundPicturesAndBlocksScreenshots() {
        val activity = open(1)
        // Waits for all three likes of user 1; the order then proves they come newest first.
        assertTrue(Host.settle { names(activity).size == 3 })
        assertEquals(listOf("Neema", "Baraka", "Amina"), names(activity))
        assertEquals("People I Like", activity.supportActionBar!!.customView.findViewById<TextView>(R.id.tvTitle).text)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // The list starts unscrolled, so child 0 is the first row, the newest like.
        val row = rows(activity).getChildAt(0)
        assertEquals("Neema", row.findViewById<TextView>(R.id.tvUserName).text)
        assertEquals("2026-12-10 21:05", row.findViewById<TextView>(R.id.tvChatDate).text)
        val picture = row.findViewById<ImageView>(R.id.imgProfilePic)
        // the stand-in's 64x64 picture, resized to 50x50; Robolectric's legacy graphics draw no pixels, but
        // its description tells the bitmap CircleTransform drew anew from Picasso's scaled copy
        assertTrue(Host.settle { (picture.drawable as? BitmapDrawable)?.bitmap?.width == 50 })
        assertEquals("Bitmap (50 x 50)", shadowOf((picture.drawable as BitmapDrawable).bitmap).description)
    }

    @Test
    fun pullToRefreshShowsTheListAgainWithoutDuplicates() {
        val activity = open(1)
        assertTrue(Host.settle { names(activity).size == 3 })
        val swipe = pullToRefresh(activity)
        // isRefreshing turning false marks the reload as done; the same three names show the old
        // rows were replaced, not appended to.
        assertTrue(Host.settle { !swipe.isRefreshing })
        assertEquals(listOf("Neema", "Baraka", "Amina"), names(activity))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        val activity = open(2)
        // User 2 has more likes than one page of 20 holds, so the first load stops at 20.
        assertTrue(Host.settle { activity.usersList.size == 20 })
        rows(activity).scrollToPosition(19)
        // Scrolling to the last row asks for the page below the smallest id shown, so the list
        // grows to 25 items with chatIds 28 down to 4.
        assertTrue(Host.settle { activity.usersList.size == 25 })
        assertEquals((28 downTo 4).toList(), activity.usersList.map { it.chatId })
    }

    @Test
    fun emptyAndFailedAnswersToast() {
        // User 3 has no likes, so the empty answer toasts; stopping the Backend then makes the
        // next refresh fail at the connection.
        open(3)
        assertTrue(Host.settle { ShadowToast.showedToast("No Likes Found") })
        backend.stop()
        pullToRefresh(controller.get())
        assertTrue(Host.settle { ShadowToast.showedToast("Try to Reload again") })
    }

    @Test
    fun scrollingWhileARefreshLoadsBindsNoRowOfTheEmptiedList() {
        val activity = open(2)
        assertTrue(Host.settle { activity.usersList.size == 20 })
        pullToRefresh(activity)
        // The refresh empties usersList at once, so a scroll before the new page arrives must bind
        // no rows; the list then refills to a full page.
        rows(activity).scrollBy(0, 2000)
        assertEquals(0, rows(activity).childCount)
        assertTrue(Host.settle { activity.usersList.size == 20 && rows(activity).childCount > 0 })
    }

    @Test
    fun tappingARowOpensThatUsersProfile() {
        val activity = open(1)
        assertTrue(Host.settle { rows(activity).childCount == 3 })
        // The second row, Baraka, must store user id 5 as currentUserId before the profile screen
        // starts.
        rows(activity).getChildAt(1).performClick()
        assertEquals(5, TinyDB(activity).getInt("currentUserId"))
        assertEquals(ViewUserProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun shareSendsTheShareMessage() {
        val activity = open(1)
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals(activity.getString(R.string.share_message), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun newChatsAreNotifiedOnceEach() {
        val activity = open(1)
        val manager = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // User 1 has two unread chats; the Backend marks chats read when it answers, so a later
        // fetch finds none new.
        assertTrue(Host.settle { manager.allNotifications.size == 2 })
        val notification = manager.allNotifications.first()
        assertEquals("NEW CHAT", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(setOf("Amina Sent you message", "Neema Sent you message"),
                manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }.toSet())
        assertEquals(PeopleILikeActivity::class.java.name,
                shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // a change of the user's node fetches again; chats already answered are not notified twice
        FirebaseDatabase.getInstance().reference.child("TMMessages").child("UserObject1").setValue("new message")
        // A fixed second of looper time, since success here means that nothing new arrives.
        Host.settle(1000)
        assertEquals(2, manager.allNotifications.size)
    }

    @Test
    fun bannerLoadsAndARewardStoresTheAccount() {
        val activity = open(1)
        // The test reads the AdView's text, expecting "Ad" once the banner loads and empty text
        // after destroy.
        assertEquals("Ad", activity.findViewById<AdView>(R.id.adViewChats).text)
        // A hand-made RewardItem; onRewarded is called directly, as if an ad had rewarded the
        // user.
        val reward = object : RewardItem {
            override val type = "coins"
            override val amount = 1
        }
        activity.onRewarded(reward)
        assertTrue(Host.settle { ShadowToast.showedToast("Rewarded Successfully") })
        // the seeded premium ran out on 2026-01-01: a reward gives one day from today
        val tinyDB = TinyDB(activity)
        assertEquals(LocalDate.now().plusDays(1).toString(), tinyDB.getString("premiumExpireDate"))
        assertEquals("NO", tinyDB.getString("premiumExpired"))
        assertEquals("TM0001", tinyDB.getString("payReference"))

        // The Backend knows no user 99, so the next reward request fails.
        tinyDB.putInt("userId", 99)
        activity.onRewarded(reward)
        assertTrue(Host.settle { ShadowToast.showedToast("Failed to Process Reward, try Again") })
    }

    @Test
    fun pauseResumeAndDestroyReleaseTheListenerAndAds() {
        val node = FirebaseDatabase.getInstance().reference.child("TMMessages").child("UserObject1")
        // Counting from the number found before the test leaves room for listeners already on the
        // shared node.
        val before = node.listeners.size
        open(1)
        assertEquals(before + 1, node.listeners.size)
        controller.pause()
        assertEquals(before, node.listeners.size)
        controller.resume()
        assertEquals(before + 1, node.listeners.size)

        val banner = controller.get().findViewById<AdView>(R.id.adViewChats)
        controller.pause().stop().destroy()
        assertEquals(before, node.listeners.size)
        // Destroy must detach the banner from its parent and clear its text.
        assertNull(banner.parent)
        assertEquals("", banner.text)
    }
}
