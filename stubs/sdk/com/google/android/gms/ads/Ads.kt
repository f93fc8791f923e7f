// Stand-in for the Google Mobile Ads SDK (ads are not served here): a banner that shows a plain "Ad" label
// once loaded, and the rewarded video in com.google.android.gms.ads.reward.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {}

    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = RewardedVideoAd()
}

class AdRequest private constructor() {
    class Builder {
        fun addTestDevice(deviceId: String): Builder = this

        fun build() = AdRequest()
    }
}

abstract class AdListener

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var adListener: AdListener? = null

    /**
     * Only sets a label; the SDK fetches an ad over the network and tells adListener.
     */
    fun loadAd(request: AdRequest) {
        text = "Ad"
    }

    fun destroy() {
        text = ""
    }
}
