/*
 * Starts playback of a channel, either in the app's own player and services or by resolving a
 * stream URL and handing it to one of two external player apps. play picks a player type from a
 * saved preference or a chooser dialog. playWithType stores that type in playerType, which
 * launchPlayer reads later to build the intent. For external players, requestStream fetches stream
 * details, decodes the token and header payloads through StreamCodec and Base64, and branches on
 * details.source; the "self" source chains fetchTokenizedStream and fetchSourceStream, and that
 * chain can repeat. A progress dialog tied to the stored activity is shown before the first
 * request, and the failure branches dismiss it and show a toast.
 */
package app.ads

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf

import com.android.volley.Request
import com.android.volley.Response
import com.android.wopl.C
import com.android.wopl.HDPlayer
import com.android.wopl.StreamCodec
import com.android.wopl.core.AudioService
import com.android.wopl.core.HDPlayerService
import com.android.wopl.model.Channel
import com.android.yunk.R

import org.json.JSONException
import org.json.JSONObject

import request.ApiRequest

import util.Toaster

import model.PlayerOption
import model.ResolveResponse
import model.StreamDetails
import model.StreamResponse

class PlayerLauncher(
    private val context: Context,
    private val urlUtil: UrlUtil,
    private val pref: PrefsUtil,
    private val network: NetworkManager
) {
    /**
     * Set by play and used to host the chooser and progress dialogs; while it is null,
     * requestStream shows no progress dialog and the chooser shows nothing.
     */
    private var activity: Activity? = null
    /**
     * Created by requestStream; dismissProgress cancels it only while the activity is alive.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The last chosen player type: 1 is the in-app player, 2 and 3 are the external apps.
     * launchPlayer reads it, so playWithType must set it before any request starts; any other
     * value leaves launchPlayer sending a bare ACTION_VIEW intent.
     */
    private var playerType: Int = 1

    /**
     * Audio skips player selection and starts AudioService with the same three extras the video
     * paths use.
     */
    fun playAudio(channel: Channel, quality: Int, type: Int) {
        val intent = Intent(context, AudioService::class.java).apply {
            putExtra("data", channel)
            putExtra("quality", quality)
            putExtra("type", type)
        }
        context.startService(intent)
    }

    /**
     * A stored preference of "0" means ask every time; any other value is parsed as the player
     * type. Note that playWithType takes its stream type and quality in the opposite order from
     * this method.
     */
    fun play(activity: Activity, channel: Channel, quality: Int, type: Int) {
        this.activity = activity
        if (pref.playerChoice == "0") {
            showPlayerChooser(channel, quality, type)
        } else {
            playWithType(pref.playerChoice.toInt(), channel, type, quality)
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun launchPlayer(path: String, title: String, headers: ArrayList<String>) {
        // Launching ends the request chain, so the progress dialog is closed here whichever branch
        // led to it.
        dismissProgress()
        val intent = Intent(Intent.ACTION_VIEW)
        // The stored context may not be an Activity, so a new task is needed to start another
        // app's activity from it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        when (playerType) {
            // Type 2 sends the stream as the intent data and the headers as a string array extra.
            // It prefers the pro package when installed, otherwise the ad package, and targets the
            // activity named package + ".ActivityScreen".
            2 -> {
                intent.putExtras(
                    bundleOf(
                        "title" to "$title - HD STREAMZ",
                        "secure_uri" to true,
                        "sticky" to false,
                        "video_zoom" to 0,
                        "headers" to headers.toTypedArray()
                    )
                )
                intent.data = Uri.parse(path)
                val pkg = if (PlayerInstallChecker.isInstalled(context, MX_PLAYER_PRO_PACKAGE)) {
                    MX_PLAYER_PRO_PACKAGE
                } else {
                    MX_PLAYER_AD_PACKAGE
                }
                intent.setClassName(pkg, "$pkg.ActivityScreen")
            }
            // Type 3 passes the stream as a "path" extra rather than intent data and targets a
            // fixed activity class.
            3 -> {
                intent.putExtras(
                    bundleOf(
                        "path" to path,
                        "name" to "$title - HD STREAMZ",
                        "private" to true,
                        "headers" to headers.toTypedArray()
                    )
                )
                intent.setClassName(VP_PLAYER_PACKAGE, VP_PLAYER_ACTIVITY)
            }
        }
        // If the target package or activity cannot be resolved, the user gets a toast instead of a
        // crash.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toaster.showResource(context, R.string.player_err_select)
        }
    }

    /**
     * Both branches send action "stm" plus the channel, quality and type extras; the service
     * branch has no activity flag because it starts a service.
     */
    private fun playInternally(channel: Channel, type: Int, quality: Int) {
        // Example: if the HD player is not active and useHdService is on, the service is started,
        // but only when isHdServiceAvailable agrees; otherwise nothing happens at all.
        if (!PlayerInstallChecker.isHdPlayerActive(context) && pref.useHdService) {
            if (PlayerInstallChecker.isHdServiceAvailable(context)) {
                val intent = Intent(context, HDPlayerService::class.java).apply {
                    action = "stm"
                    putExtra("data", channel)
                    putExtra("quality", quality)
                    putExtra("type", type)
                }
                context.startService(intent)
            }
        } else {
            val intent = Intent(context, HDPlayer::class.java).apply {
                action = "stm"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("data", channel)
                putExtra("quality", quality)
                putExtra("type", type)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The in-app option is always offered. Flags at indexes 1 and 2 of channel.player enable types
     * 2 and 3, and index 0 is not read. Elements are cast to Number and converted with toInt, so a
     * value parsed as 1.0 still counts as enabled.
     */
    private fun showPlayerChooser(channel: Channel, quality: Int, type: Int) {
        val players = ArrayList<PlayerOption>()
        players.add(PlayerOption(1, "HD STREAMZ", R.mipmap.ic_launcher_round))
        if (channel.player.isNotEmpty()) {
            if ((channel.player[1] as Number).toInt() == 1) {
                players.add(PlayerOption(2, "MX Player", R.drawable.mx))
            }
            if ((channel.player[2] as Number).toInt() == 1) {
                players.add(PlayerOption(3, "X Player", R.drawable.vp))
            }
        }
        // With a single option the dialog is skipped. Example: player = [x, 0, 0] leaves only type
        // 1, so playback starts in-app at once.
        if (players.size > 1) {
            // The dialog needs a live activity; if it is null or finishing, the user sees nothing.
            activity?.let {
                if (!it.isFinishing) {
                    val adapter = PlayerChooserAdapter(players, it)
                    AlertDialog.Builder(it).apply {
                        setTitle("Choose Player")
                        setAdapter(adapter) { _, which ->
                            playWithType(players[which].type, channel, type, quality)
                        }
                        setNegativeButton("Cancel") { _, _ -> }
                    }.create().show()
                }
            }
        } else {
            playWithType(players[0].type, channel, type, quality)
        }
    }

    private fun playWithType(type: Int, channel: Channel, streamType: Int, quality: Int) {
        playerType = type
        when (type) {
            1 -> playInternally(channel, streamType, quality)
            // External types check that their package is installed before any network request or
            // progress dialog.
            2 -> runIfPlayerInstalled { requestStream(channel, streamType, quality) }
            3 -> runIfVideoPlayerInstalled { requestStream(channel, streamType, quality) }
            else -> Toaster.showText(context, "Please select a player")
        }
    }

    private fun requestStream(channel: Channel, type: Int, quality: Int) {
        activity?.let {
            progressDialog = ProgressDialog(it).apply {
                setMessage("Please wait....")
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
        }

        // The channel id is appended directly after the prefix from buildUrl(1), so that prefix
        // must already end where an id is expected.
        val request = ApiRequest(
            Request.Method.GET,
            "${urlUtil.buildUrl(1)}${channel.id}&quality=$quality&type=$type",
            Response.Listener { res ->
                val result = try {
                    network.gson.fromJson(res, StreamResponse::class.java)
                } catch (e: Exception) { null }

                // A body that Gson cannot parse yields null here rather than an exception escaping
                // the listener.
                if (result == null) {
                    dismissProgress()
                    Toaster.showResource(context, R.string.errors_occurred)
                    return@Listener
                }

                if (result.status != "ok") {
                    dismissProgress()
                    Toaster.showResource(context, R.string.no_data_found)
                    return@Listener
                }

                // Tokens go through three steps: StreamCodec.decode, then Base64, then a JSON
                // string array. A failure at any step leaves tokens null, and each source branch
                // below treats null as an error.
                val decoded = StreamCodec.decode(result.details.token)
                val tokens = decoded?.let {
                    try {
                        network.gson.fromJson(
                            String(Base64.decode(it, Base64.NO_WRAP)),
                            Array<String>::class.java
                        )
                    } catch (e: Exception) { null }
                }

                // Headers are passed to the external players as alternating name/value entries
                val headers = ArrayList<String>()
                // Example: userAgent "UA" and referer "R" give ["User-Agent", "UA", "Referer",
                // "R"].
                if (result.details.userAgent.isNotEmpty()) {
                    headers.add("User-Agent")
                    headers.add(result.details.userAgent)
                }
                if (result.details.referer.isNotEmpty()) {
                    headers.add("Referer")
                    headers.add(result.details.referer)
                }
                // Extra headers from the encoded map are appended after the fixed ones. A decode
                // or parse failure is swallowed, so playback still goes ahead with the headers
                // already collected.
                val headerDecoded = StreamCodec.decode(result.details.headers)
                if (headerDecoded != null) {
                    try {
                        val headerJson = String(Base64.decode(headerDecoded, Base64.NO_WRAP))
                        val headerMap = network.gson.fromJson(
                            headerJson,
                            Map::class.java
                        ) as Map<String, String>
                        headerMap.forEach { (k, v) ->
                            headers.add(k)
                            headers.add(v)
                        }
                    } catch (e: Exception) { /* ignore */ }
                }

                val details = result.details
                // The link check runs only after header decoding, so an empty link still ends with
                // no data found, not with an error.
                if (details.link.isEmpty()) {
                    dismissProgress()
                    Toaster.showResource(context, R.string.no_data_found)
                    return@Listener
                }

                // "self" needs at least 4 tokens and resolves the stream over the network. "wms"
                // and "hd" need at least 2 and build the final URL locally from the link, the key,
                // two tokens and the device key. Any other source plays the link unchanged.
                when (details.source) {
                    "self" -> {
                        if (tokens != null && tokens.size >= 4) {
                            fetchTokenizedStream(details, details.link, tokens, headers)
                        } else {
                            dismissProgress()
                            Toaster.showResource(context, R.string.errors_occurred)
                        }
                    }
                    "wms" -> {
                        if (tokens != null && tokens.size >= 2) {
                            launchPlayer(
                                C.wma(
                                    details.link, tokens[0], details.key,
                                    tokens[1], PlayerInstallChecker.deviceKey()
                                ),
                                details.title, headers
                            )
                        } else {
                            dismissProgress()
                            Toaster.showResource(context, R.string.errors_occurred)
                        }
                    }
                    "hd" -> {
                        if (tokens != null && tokens.size >= 2) {
                            launchPlayer(
                                C.sa(
                                    details.link, tokens[0], details.key,
                                    tokens[1], PlayerInstallChecker.deviceKey()
                                ),
                                details.title, headers
                            )
                        } else {
                            dismissProgress()
                            Toaster.showResource(context, R.string.errors_occurred)
                        }
                    }
                    else -> {
                        dismissProgress()
                        launchPlayer(details.link, details.title, headers)
                    }
                }
            },
            Response.ErrorListener {
                if (!network.handleError(it)) Toaster.showResource(context, R.string.conn_error)
                dismissProgress()
            }
        )
        network.add(request)
    }

    /**
     * Token layout: tokens[0] is a source name passed on to the resolve step, tokens[2] is a
     * Volley method constant, and the link decodes to a comma-separated list.
     */
    private fun fetchTokenizedStream(
        details: StreamDetails,
        encodedLink: String,
        tokens: Array<String>,
        headers: ArrayList<String>
    ) {
        // Example: a link decoding to "a,b" sends the request to "a" and forwards the whole "a,b"
        // as the resolve step's source field.
        val decodedLink = String(
            Base64.decode(StreamCodec.decode(encodedLink), Base64.NO_WRAP)
        )
        val domainParts = decodedLink.split(",")
        val sourceName = tokens[0]
        // tokens[1] becomes the header JSON and tokens[3] becomes the request body.
        val headersJson = String(
            Base64.decode(
                StreamCodec.decode(tokens[1]),
                Base64.NO_WRAP
            )
        )
        val method = tokens[2].toInt()
        val encodedBody = tokens[3]
        val baseUrl = domainParts[0]

        val tokenRequest = TokenizedRequest(
            body = String(
                Base64.decode(
                    StreamCodec.decode(encodedBody),
                    Base64.NO_WRAP
                )
            ),
            headersJson = headersJson,
            method = method,
            url = baseUrl,
            listener = Response.Listener { res ->
                fetchSourceStream(res, sourceName, decodedLink, details, headers)
            },
            errorListener = Response.ErrorListener {
                dismissProgress()
                Toaster.showResource(context, R.string.conn_error)
            }
        )
        network.add(tokenRequest)
    }

    /**
     * The raw response of the tokenized request is posted to buildUrl(4) together with the source
     * name and the decoded link. The answer either holds a final link or a further token.
     */
    private fun fetchSourceStream(
        resp: String,
        sourceName: String,
        fallbackLink: String,
        details: StreamDetails,
        headers: ArrayList<String>
    ) {
        val sourceRequest = SourceRequest(
            type = sourceName,
            data = resp,
            source = fallbackLink,
            url = urlUtil.buildUrl(4),
            listener = Response.Listener { sourceRes ->
                val response = try {
                    network.gson.fromJson(sourceRes, ResolveResponse::class.java)
                } catch (e: Exception) { null }

                if (response == null) {
                    dismissProgress()
                    Toaster.showResource(context, R.string.errors_occurred)
                    return@Listener
                }
                // A new token starts another tokenized round using response.link. This code sets
                // no limit on how many rounds can follow.
                if (response.token != null) {
                    val decodedToken = StreamCodec.decode(response.token)
                    val tokenArray = decodedToken?.let {
                        try {
                            network.gson.fromJson(
                                String(Base64.decode(it, Base64.NO_WRAP)),
                                Array<String>::class.java
                            )
                        } catch (e: Exception) { null }
                    }
                    if (tokenArray != null && tokenArray.size >= 4) {
                        fetchTokenizedStream(details, response.link, tokenArray, headers)
                    } else {
                        dismissProgress()
                        Toaster.showResource(context, R.string.errors_occurred)
                    }
                } else {
                    // The dialog is closed before either outcome, because the no-link branch shows
                    // only a toast.
                    dismissProgress()
                    if (response.link.isNotEmpty()) {
                        launchPlayer(response.link, details.title, headers)
                    } else {
                        Toaster.showResource(context, R.string.no_data_found)
                    }
                }
            },
            errorListener = Response.ErrorListener {
                dismissProgress()
                Toaster.showResource(context, R.string.conn_error)
            }
        )
        network.add(sourceRequest)
    }

    /**
     * The field is never cleared, so later calls cancel the same dialog again. When the activity
     * is null or finishing, the dialog is left alone.
     */
    private fun dismissProgress() {
        activity?.let {
            if (!it.isFinishing && progressDialog != null) {
                progressDialog?.cancel()
            }
        }
    }

    /**
     * Either variant of the package is enough, matching launchPlayer's pro-or-ad choice.
     */
    private fun runIfPlayerInstalled(action: () -> Unit) {
        val installed = PlayerInstallChecker.isInstalled(context, MX_PLAYER_PRO_PACKAGE) ||
                PlayerInstallChecker.isInstalled(context, MX_PLAYER_AD_PACKAGE)
        if (installed) action() else Toaster.showText(context, "Player not installed")
    }

    private fun runIfVideoPlayerInstalled(action: () -> Unit) {
        if (PlayerInstallChecker.isInstalled(context, VP_PLAYER_PACKAGE)) action()
        else Toaster.showText(context, "Player not installed")
    }

    // ── Inner request subclasses ──────────────────────────────────────────────

    // Sends the decoded token payload as body, with headers taken from a JSON object
    private class TokenizedRequest(
        private val body: String,
        private val headersJson: String,
        method: Int,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : ApiRequest(method, url, listener, errorListener) {

        /**
         * The body is the UTF-8 bytes of the decoded tokens[3] string.
         */
        override fun getBody(): ByteArray = body.toByteArray()

        /**
         * Returns only the headers parsed from the JSON object, replacing any headers ApiRequest
         * would supply. Each value is read as a string. Malformed JSON gives an empty map, so the
         * request is still sent, just without headers.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val map = HashMap<String, String>()
            try {
                val json = JSONObject(headersJson)
                json.keys().forEach { key -> map[key] = json.getString(key) }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return map
        }
    }

    /**
     * Always POSTs the three fields as form parameters to the resolve URL.
     */
    private class SourceRequest(
        private val type: String,
        private val data: String,
        private val source: String,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : ApiRequest(Request.Method.POST, url, listener, errorListener) {

        /**
         * Volley form-encodes this map as the POST body.
         */
        override fun getParams(): Map<String, String> = HashMap<String, String>().apply {
            put("type", type)
            put("data", data)
            put("source", source)
        }
    }

    /**
     * ArrayAdapter puts each PlayerOption's toString into R.id.title in R.layout.list_player;
     * getView adds that option's icon to the same row.
     */
    private class PlayerChooserAdapter(
        private val items: ArrayList<PlayerOption>,
        activity: Activity
    ) : ArrayAdapter<PlayerOption>(activity, R.layout.list_player, R.id.title, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            // The safe call lets a row without an image view show just its text.
            view.findViewById<ImageView>(R.id.image)?.setImageResource(items[position].icon)
            return view
        }
    }

    /**
     * Package names for the external players. VP_PLAYER_ACTIVITY is combined with
     * VP_PLAYER_PACKAGE in setClassName, even though its namespace differs from that package.
     */
    private companion object {
        const val MX_PLAYER_PRO_PACKAGE = "com.mxtech.videoplayer.pro"
        const val MX_PLAYER_AD_PACKAGE = "com.mxtech.videoplayer.ad"
        const val VP_PLAYER_PACKAGE = "video.player.videoplayer"
        const val VP_PLAYER_ACTIVITY = "com.inshot.xplayer.activities.PlayerActivity"
    }
}
