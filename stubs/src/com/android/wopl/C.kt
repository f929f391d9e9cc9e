/*
 * Stand-in for the player library com.android.wopl (not served): builds a playable URL from a link, its two
 * tokens, the channel key and the device key, one layout per stream source.
 */
package com.android.wopl

object C {
    // source "wms"
    fun wma(link: String, token: String, key: String, expiry: String, device: String) =
        "$link?auth=$token&key=$key&exp=$expiry&device=$device"

    // source "hd"
    fun sa(link: String, token: String, key: String, expiry: String, device: String) =
        "$link/$token/$expiry/$key.m3u8?device=$device"
}
