/*
 * Builds a NetworkAdProvider for the given context and unit id.
 */
package app.ads

import android.content.Context

object StartAppAdManager {
    fun createFactory(context: Context, id: String?): AdProvider = NetworkAdProvider(context, id)
}
