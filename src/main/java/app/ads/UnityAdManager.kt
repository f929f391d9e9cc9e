/*
 * Builds a NetworkAdProvider from the given context and unit id.
 */
package app.ads

import android.content.Context

object UnityAdManager {
    fun createFactory(context: Context, id: String?): AdProvider = NetworkAdProvider(context, id)
}
