package app.ads

import android.content.Context

import com.android.yunk.R
import com.google.gson.Gson

import model.AppConfig

class PrefsUtil(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    // purchase flag: nothing in the app sets it
    val isAdsRemoved: Boolean
        get() = prefs.getBoolean("ads_removed", false)

    // the stored app config JSON, null when absent
    val config: AppConfig?
        get() = prefs.getString("config", null)?.let { Gson().fromJson(it, AppConfig::class.java) }

    // "0" asks each time, else a player type
    val playerChoice: String
        get() = prefs.getString("player_choice", "0") ?: "0"

    val useHdService: Boolean
        get() = prefs.getBoolean("use_hd_service", false)

    val apiUrl: String
        get() = prefs.getString("api_url", null) ?: context.getString(R.string.api_url)
}
