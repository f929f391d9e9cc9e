package app.ads

class UrlUtil(private val pref: PrefsUtil) {
    // 1: stream endpoint, the channel id follows; 4: resolve endpoint
    fun buildUrl(endpoint: Int): String = pref.apiUrl + when (endpoint) {
        1 -> "stream?id="
        4 -> "resolve"
        else -> throw IllegalArgumentException("unknown endpoint $endpoint")
    }
}
