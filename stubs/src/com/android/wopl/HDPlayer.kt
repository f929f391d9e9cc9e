/*
 * Stand-in for the player library com.android.wopl (not served): the built-in player screen. It plays
 * nothing; it shows which channel, quality and type it was asked to play.
 */
package com.android.wopl

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

import com.android.wopl.core.describe

class HDPlayer : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = describe(intent) })
    }
}
