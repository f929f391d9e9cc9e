package app.ads

import android.content.Context

import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.android.yunk.R
import com.google.gson.Gson

import util.Toaster

class NetworkManager(private val context: Context) {
    val gson = Gson()
    private val queue = Volley.newRequestQueue(context)

    fun add(request: Request<*>) {
        queue.add(request)
    }

    /**
     * Reports an error that the server answered and gives true; without an answer (no
     * connection, time-out) gives false, so the caller shows its own message.
     */
    fun handleError(error: VolleyError): Boolean {
        val response = error.networkResponse ?: return false
        Toaster.showText(context, context.getString(R.string.server_error, response.statusCode))
        return true
    }
}
