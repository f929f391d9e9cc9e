/*
 * Robolectric tests that start MainActivity through startMain with a channel extra. They check
 * what its buttons start and what the stored ad config puts on screen. Each test writes its
 * preferences first, because onCreate builds PrefsUtil, the ad manager and the launcher and shows
 * the banner right away.
 */
package com.android.yunk

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.android.wopl.HDPlayer
import com.android.wopl.core.AudioService
import com.android.wopl.model.Channel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import server.prefs
import server.startMain

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A channel with id news and three 1.0 values; each started intent must carry this equal
     * channel back as data.
     */
    private val channel = Channel("news", listOf(1.0, 1.0, 1.0))

    @Test
    fun playStartsTheStoredPlayerWithTheChannel() {
        // Stored choice 1 launches the built-in player directly, and with no config no
        // interstitial stands in the way, so the click starts HDPlayer at once.
        prefs(app).edit().putString("player_choice", "1").commit()
        startMain(app, channel, 2, 3).findViewById<Button>(R.id.play)!!.performClick()

        assertAskedToPlay(HDPlayer::class.java, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun listenStartsTheAudioServiceWithTheChannel() {
        startMain(app, channel, 2, 3).findViewById<Button>(R.id.listen)!!.performClick()
        // Listen goes straight to the audio service with the same extras and no ad step.
        assertAskedToPlay(AudioService::class.java, shadowOf(app).nextStartedService)
    }

    /**
     * The player must get the channel, quality 2 and type 3 exactly as MainActivity received them.
     */
    private fun assertAskedToPlay(player: Class<*>, intent: Intent) {
        assertEquals(player.name, intent.component?.className)
        assertEquals(channel, intent.getSerializableExtra("data"))
        assertEquals(2, intent.getIntExtra("quality", 0))
        assertEquals(3, intent.getIntExtra("type", 0))
    }

    @Test
    fun theStoredAdConfigShowsTheBannerAndTheInterstitialBeforeThePlayer() {
        prefs(app).edit().putString("player_choice", "1")
            .putString("config", """{"adConfig":{"bannerProvider":3,"interstitialProvider":3,"unityId":"u"}}""").commit()
        val activity = startMain(app, channel, 2, 3)
        // The banner is the network's "Ad" text view, added as the first child of ad_container.
        assertEquals("Ad", (activity.findViewById<ViewGroup>(R.id.ad_container)!!.getChildAt(0) as TextView).text)

        activity.findViewById<Button>(R.id.play)!!.performClick()
        // While the interstitial is open, the player has not started yet.
        assertNull(shadowOf(app).nextStartedActivity)
        ShadowDialog.getLatestDialog().dismiss()
        // Dismissing the ad and idling the looper runs the close callback, which only then
        // launches HDPlayer.
        shadowOf(Looper.getMainLooper()).idle()
        assertAskedToPlay(HDPlayer::class.java, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutAChannelTheButtonsStayDisabledAndWithoutAdConfigNoBanner() {
        // A null channel makes onCreate return before it enables the buttons, and with no stored
        // config the banner container stays empty.
        val activity = startMain(app, null, 0, 0)
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.ad_container)!!.childCount)
        assertFalse(activity.findViewById<Button>(R.id.play)!!.isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.listen)!!.isEnabled)
    }
}
