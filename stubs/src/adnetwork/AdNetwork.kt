/*
 * Stand-in for the ad network SDKs (one for all three networks the app picks from): an ad loads
 * when its unit id is not empty; a banner is a plain solid view with the word "Ad"; an
 * interstitial is a plain full-screen dialog, reported as shown when it is closed, and as not
 * shown over a finishing screen.
 */
package adnetwork

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

object AdNetwork {
    fun banner(context: Context, unitId: String?): View? =
        if (unitId.isNullOrEmpty()) null else adView(context)

    fun loadInterstitial(context: Context, unitId: String?, onLoaded: (Interstitial?) -> Unit) =
        onLoaded(if (unitId.isNullOrEmpty()) null else Interstitial())

    class Interstitial {
        // onDone(true) when the ad is closed; a finishing screen can't show it
        fun show(activity: Activity, onDone: (Boolean) -> Unit) {
            if (activity.isFinishing) return onDone(false)
            Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                setContentView(adView(activity))
                setOnDismissListener { onDone(true) }
            }.show()
        }
    }

    private fun adView(context: Context) = TextView(context).apply {
        text = "Ad"
        gravity = Gravity.CENTER
        minHeight = 150
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0x6a, 0x1b, 0x9a))
    }
}
