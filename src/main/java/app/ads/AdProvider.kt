/*
 * Contract AdManager drives: loads interstitials up front, shows banners, and reports interstitial
 * success through a callback.
 */
package app.ads

import android.app.Activity
import android.view.ViewGroup

interface AdProvider {
    fun load()
    fun showBanner(activity: Activity, adLayout: ViewGroup)
    /**
     * Passing true to onDone marks the ad as shown, which restarts AdManager's interval wait.
     */
    fun showInterstitial(activity: Activity, onDone: (Boolean) -> Unit)
}
