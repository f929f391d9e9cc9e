/*
 * Screen that wires the ad manager and player launcher around one channel taken from its start
 * intent. The banner goes up first, then the channel extra is read. Play shows an interstitial and
 * launches the player in its callback, while Listen starts audio directly. The buttons are enabled
 * only after a channel is found.
 */
package com.android.yunk

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import app.ads.AdManager
import app.ads.NetworkManager
import app.ads.PlayerLauncher
import app.ads.PrefsUtil
import app.ads.UrlUtil

import com.android.wopl.model.Channel

/**
 * Plays the channel it was started with (extras "data", "quality", "type"); without one both
 * buttons stay disabled.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = PrefsUtil(this)
        val adManager = AdManager(this, prefs)
        val launcher = PlayerLauncher(applicationContext, UrlUtil(prefs), prefs, NetworkManager(this))
        // This runs before the channel check, so a screen started without a channel still shows
        // the banner.
        adManager.showBanner(this, findViewById<ViewGroup>(R.id.ad_container)!!)

        @Suppress("DEPRECATION")
        val channel = intent.getSerializableExtra("data") as Channel? ?: return
        val quality = intent.getIntExtra("quality", 0)
        val type = intent.getIntExtra("type", 0)

        findViewById<Button>(R.id.play)!!.apply {
            isEnabled = true
            // the player follows the interstitial, shown or not
            setOnClickListener {
                adManager.showInterstitial(this@MainActivity) {
                    launcher.play(this@MainActivity, channel, quality, type)
                }
            }
        }
        findViewById<Button>(R.id.listen)!!.apply {
            isEnabled = true
            // Listen has no ad step and hands the same channel, quality and type to audio
            // playback.
            setOnClickListener { launcher.playAudio(channel, quality, type) }
        }
    }
}
