/*
 * Robolectric tests for AdManager that are driven through the stored config JSON. They check which
 * provider id yields a banner and an interstitial, that the ads_removed flag blocks both, and how
 * the interval spaces interstitials. Each case commits its config before it builds a new
 * AdManager, so that manager sees exactly that config.
 */
package app.ads

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout

import com.android.yunk.MainActivity
import com.google.gson.Gson

import model.AdConfig
import model.AppConfig

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import server.prefs

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = screen()

    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun config(banner: Int, interstitial: Int, interval: Long, adId: String, startAppId: String, unityId: String) =
        prefs(app).edit().putString("config", Gson().toJson(AppConfig(AdConfig(interval, banner, interstitial, adId, startAppId, unityId))))
            .commit()

    /**
     * A fresh FrameLayout on each call: exactly one child means the provider added its banner
     * view.
     */
    private fun bannerShown(manager: AdManager) = FrameLayout(activity).also { manager.showBanner(activity, it) }.childCount == 1

    // asks for the interstitial and closes it if it shows, as the user does
    private fun showInterstitial(manager: AdManager, on: Activity = activity): Boolean? {
        var shown: Boolean? = null
        manager.showInterstitial(on) { shown = it }
        // Dismissing the dialog is what reports the ad as closed, and idling the main looper lets
        // that callback run; shown stays null if no callback came.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        return shown
    }

    @Test
    fun providersAreChosenByIdAndTheInterstitialIsPreloaded() {
        for (id in 1..4) {
            // provider id's own unit id is set (all of them for the unknown id 4)
            fun unit(of: Int) = if (id == of || id == 4) "unit$of" else ""
            config(id, id, 0, unit(1), unit(2), unit(3))
            val manager = AdManager(activity, PrefsUtil(app))
            // Ids 1 to 3 expect true, and id 4 expects false because an unknown id selects no
            // provider even with every unit filled.
            assertEquals(id < 4, bannerShown(manager))
            assertEquals(id < 4, showInterstitial(manager))
        }

        // unit1 is valid here, so only the ads_removed flag explains the false results.
        prefs(app).edit().putBoolean("ads_removed", true).commit()
        config(1, 1, 0, "unit1", "", "")
        val removed = AdManager(activity, PrefsUtil(app))
        assertEquals(false, bannerShown(removed))
        assertEquals(false, showInterstitial(removed))
    }

    @Test
    fun interstitialsAreThrottledByTheInterval() {
        config(0, 2, 0, "", "unit2", "")
        val unthrottled = AdManager(activity, PrefsUtil(app))
        // With interval 0, two shows in a row both pass.
        assertEquals(true, showInterstitial(unthrottled))
        assertEquals(true, showInterstitial(unthrottled))

        config(0, 2, 1, "", "unit2", "")
        val manager = AdManager(activity, PrefsUtil(app))
        // second is the next whole second; at(s) sleeps until 100 ms past second s, keeping each
        // check clear of a second boundary.
        val second = System.currentTimeMillis() / 1_000 + 1
        fun at(s: Long) = Thread.sleep(s * 1_000 + 100 - System.currentTimeMillis())
        at(second)
        // a failed show starts no wait
        assertEquals(false, showInterstitial(manager, screen().apply { finish() }))
        // This show succeeds right after the failed attempt, and the next one falls inside the
        // one-second interval and is refused.
        assertEquals(true, showInterstitial(manager))
        assertEquals(false, showInterstitial(manager))
        // the comparison is strict: one interval after, it is still refused
        at(second + 1)
        assertEquals(false, showInterstitial(manager))
        at(second + 2)
        // Two whole seconds after the show is more than the one-second interval, so it passes.
        assertEquals(true, showInterstitial(manager))
    }
}
