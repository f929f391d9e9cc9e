/*
 * Builds a NetworkAdProvider for the given context and ad unit id.
 */
package app.ads

import android.content.Context

object InterstitialAdManager {
    fun createFactory(context: Context, id: String?): AdProvider = NetworkAdProvider(context, id)
}
