/*
 * Shows short toasts from a string resource id or ready text; NetworkManager reports server errors
 * through it.
 */
package util

import android.content.Context
import android.widget.Toast

object Toaster {
    fun showResource(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    fun showText(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
