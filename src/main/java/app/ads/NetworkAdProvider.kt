package app.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

import adnetwork.AdNetwork

/**
 * The logic the three ad managers share, over their ad network.
 */
class NetworkAdProvider(private val context: Context, private val unitId: String?) : AdProvider {
    private var interstitial: AdNetwork.Interstitial? = null

    override fun load() {
        AdNetwork.loadInterstitial(context, unitId) { interstitial = it }
    }

    override fun showBanner(activity: Activity, adLayout: ViewGroup) {
        AdNetwork.banner(activity, unitId)?.let {
            adLayout.removeAllViews()
            adLayout.addView(it)
        }
    }

    override fun showInterstitial(activity: Activity, onDone: (Boolean) -> Unit) {
        val ad = interstitial ?: return onDone(false)
        // an interstitial is shown once; the next one is loaded after it closes
        interstitial = null
        ad.show(activity) { shown ->
            if (shown) load() else interstitial = ad
            onDone(shown)
        }
    }
}
