/*
 * Stand-in for the player library com.android.wopl (not served): the built-in player as a service, and
 * AudioService beside it. They play nothing; they log the channel, quality and type they were
 * asked to play.
 */
package com.android.wopl.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.android.wopl.model.Channel

fun describe(intent: Intent): String {
    @Suppress("DEPRECATION")
    val channel = intent.getSerializableExtra("data") as Channel?
    return "playing ${channel?.id} quality ${intent.getIntExtra("quality", 0)} type ${intent.getIntExtra("type", 0)}"
}

open class HDPlayerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.i(javaClass.simpleName, describe(intent))
        return START_NOT_STICKY
    }
}

class AudioService : HDPlayerService()
