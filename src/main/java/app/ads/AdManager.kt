package app.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

/**
 * With ads removed or no ad config, both providers stay null, so banners do nothing and
 * interstitials report false.
 */
class AdManager(context: Context, private val prefsUtil: PrefsUtil) {
    private var bannerAd: AdProvider? = null
    private var interstitialAd: AdProvider? = null

    /**
     * Zero or a negative value means interstitials are never throttled.
     */
    private var intervalSeconds = 0L

    // timestamp in seconds when interstitial was last shown
    private var shownAt = 0L

    init {
        // do not load if ads are removed
        if (!prefsUtil.isAdsRemoved) {
            // get ad configuration
            prefsUtil.config?.adConfig()?.let { adCfg ->
                intervalSeconds = adCfg.intervalSeconds()

                // pick the banner provider, none for an unknown id
                bannerAd = when (adCfg.bannerProvider()) {
                    1 -> InterstitialAdManager.createFactory(
                        context,
                        adCfg.adId()
                    )
                    2 -> StartAppAdManager.createFactory(
                        context,
                        adCfg.startAppId()
                    )
                    3 -> UnityAdManager.createFactory(
                        context,
                        adCfg.unityId()
                    )
                    else -> null
                }
                // pick the interstitial provider, none for an unknown id
                interstitialAd = when (adCfg.interstitialProvider()) {
                    1 -> InterstitialAdManager.createFactory(
                        context,
                        adCfg.adId()
                    )
                    2 -> StartAppAdManager.createFactory(
                        context,
                        adCfg.startAppId()
                    )
                    3 -> UnityAdManager.createFactory(
                        context,
                        adCfg.unityId()
                    )
                    else -> null
                }
                // only the interstitial ad is preloaded
                interstitialAd?.load()
            }
        }
    }

    fun showBanner(activity: Activity, adLayout: ViewGroup) {
        bannerAd?.showBanner(activity, adLayout)
    }

    fun showInterstitial(activity: Activity, onDone: (Boolean) -> Unit) =
        interstitialAd?.run {
            // With a 60 s interval and shownAt 1000, showing is allowed again from 1061, since the
            // comparison is strict. shownAt starts at 0, so the first request passes.
            when {
                // an interval is set
                intervalSeconds > 0 ->
                    // check if last shown time + interval is lower than current time
                    if ((System.currentTimeMillis() / 1_000) - intervalSeconds > shownAt)
                        // shownAt moves only on success, so a failed attempt does not start a new
                        // wait.
                        showInterstitial(activity) {
                            // if interstitial was shown, store current timestamp
                            if (it) shownAt = System.currentTimeMillis() / 1_000
                            // onDone runs after shownAt is updated, so a request made from the
                            // callback within the interval is refused.
                            onDone(it)
                        }
                    else onDone(false) // cannot show yet
                // no interval, so no wait time
                else -> showInterstitial(activity, onDone)
            }
        } ?: onDone(false) // cannot show ad as no interstitial ad is assigned
}
