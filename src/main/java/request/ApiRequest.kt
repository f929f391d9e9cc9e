/*
 * An open StringRequest subclass that passes method, URL and both listeners on unchanged.
 */
package request

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

open class ApiRequest(
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener)
