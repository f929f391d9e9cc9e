package model

// Read by Gson: with every parameter defaulted, a missing field keeps its default.
data class StreamResponse(val status: String = "", val details: StreamDetails = StreamDetails())

data class StreamDetails(
    val token: String = "",
    val userAgent: String = "",
    val referer: String = "",
    val headers: String = "",
    val link: String = "",
    val source: String = "",
    val key: String = "",
    val title: String = ""
)

data class ResolveResponse(val link: String = "", val token: String? = null)
