/*
 * Stand-in for the player library com.android.wopl (not served): a channel as the API lists it.
 * player holds numeric flags as Gson reads them: index 1 MX Player, index 2 X Player.
 */
package com.android.wopl.model

import java.io.Serializable

data class Channel(val id: String, val player: List<Any>) : Serializable
