// Stand-in for the Google Mobile Ads SDK's rewarded video (ads are not served here): it loads at once and,
// when shown, plays through and rewards, telling its listener each step as the SDK does.
package com.google.android.gms.ads.reward

import android.content.Context

import com.google.android.gms.ads.AdRequest

interface RewardItem {
    val type: String
    val amount: Int
}

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdClosed()
    fun onRewarded(rewardedItem: RewardItem)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    /**
     * Loads at once, before returning; the SDK calls back later.
     */
    fun loadAd(adUnitId: String, request: AdRequest) {
        isLoaded = true
        rewardedVideoAdListener?.onRewardedVideoAdLoaded()
    }

    /**
     * Runs all callbacks before returning; the SDK calls them as the user watches.
     */
    fun show() {
        val listener = rewardedVideoAdListener ?: return
        isLoaded = false
        listener.onRewardedVideoAdOpened()
        listener.onRewardedVideoStarted()
        listener.onRewarded(object : RewardItem {
            override val type = "coins"
            override val amount = 1
        })
        listener.onRewardedVideoCompleted()
        listener.onRewardedVideoAdClosed()
    }

    fun pause(context: Context) {}

    fun resume(context: Context) {}

    fun destroy(context: Context) {
        rewardedVideoAdListener = null
        isLoaded = false
    }
}
