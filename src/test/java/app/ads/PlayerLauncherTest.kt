/*
 * Robolectric tests for PlayerLauncher against the local ApiServer. They cover the chooser for
 * stored choice "0", the built-in player and its service route, the links handed to external
 * players, and the message that each failure ends in. Each test points api_url at the server
 * before it builds the launcher. Server answers arrive on the main looper, so the asynchronous
 * cases wait in idleUntil.
 */
package app.ads

import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.ComponentName
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.wopl.C
import com.android.wopl.HDPlayer
import com.android.wopl.core.HDPlayerService
import com.android.yunk.MainActivity
import com.android.yunk.R
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import server.ApiServer
import server.channelOf
import server.idleUntil
import server.installPlayers
import server.prefs

@RunWith(RobolectricTestRunner::class)
class PlayerLauncherTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free
     * loopback port, stopped in tearDown.
     */
    private val server = ApiServer()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private lateinit var launcher: PlayerLauncher

    @Before
    fun setUp() {
        // apiUrl falls back to a string resource when this key is absent, so the launcher reaches
        // the local server only through this entry.
        prefs(app).edit().putString("api_url", server.url).commit()
        val pref = PrefsUtil(app)
        launcher = PlayerLauncher(app, UrlUtil(pref), pref, NetworkManager(app))
    }

    @After
    fun tearDown() = server.close()

    // plays a channel of the server's data with that stored player choice
    private fun play(id: String, choice: String) {
        prefs(app).edit().putString("player_choice", choice).commit()
        // Reset so said() and the wait in playAndWait see only the toast from this play.
        ShadowToast.reset()
        // Quality 1 and type 2 are passed; the service test reads type 2 back from the started
        // intent.
        launcher.play(activity, channelOf(server, id), 1, 2)
    }

    // then runs until a player starts or the app says why not; the progress dialog is closed
    private fun playAndWait(id: String, choice: String) {
        play(id, choice)
        // Returns on the first started activity or toast, after at most ten seconds of looper
        // runs.
        idleUntil { shadowOf(app).peekNextStartedActivity() ?: ShadowToast.getLatestToast() }
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(dialog is ProgressDialog && dialog.isShowing)
    }

    /**
     * nextStartedActivity consumes the intent, unlike peekNextStartedActivity in the wait, so each
     * call sees the next launch.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    private fun said() = ShadowToast.getTextOfLatestToast()

    @Test
    fun chooserOffersThePlayersOfTheChannelFlagsAndPlaysThePickedOne() {
        play("movies", "0")
        // Choice "0" makes play show a list dialog at once, with no server round.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The flags of the movies channel offer these two players in this order; adapter items
        // print as names through PlayerOption.toString.
        assertEquals(listOf("HD STREAMZ", "X Player"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        val row = list.adapter.getView(1, null, list)
        assertEquals("X Player", row.findViewById<TextView>(R.id.title)!!.text)
        // The row's icon must be created from the vp drawable resource.
        assertEquals(R.drawable.vp, shadowOf(row.findViewById<ImageView>(R.id.image)!!.drawable).createdFromResId)

        // No player package is installed in this test, so picking row 1 ends in the not-installed
        // toast.
        list.performItemClick(null, 1, 1)
        assertEquals("Player not installed", said())
    }

    @Test
    fun onlyTheBuiltInPlaysAtOnceAndAnUnknownStoredTypeAsksForAPlayer() {
        // Even with choice "0", kids starts HDPlayer directly with no chooser.
        play("kids", "0")
        assertEquals(HDPlayer::class.java.name, started().component?.className)

        // Stored type 7 matches no player, so the user is asked to pick one and nothing launches.
        play("news", "7")
        assertEquals("Please select a player", said())
    }

    @Test
    fun builtInPlayerGoesToTheServiceWhenPreferredAndNotRunning() {
        prefs(app).edit().putBoolean("use_hd_service", true).commit()
        // With the service preferred and no HDPlayer task on top, play starts HDPlayerService and
        // passes type 2 through.
        play("news", "1")
        val service = shadowOf(app).nextStartedService
        assertEquals(HDPlayerService::class.java.name, service.component?.className)
        assertEquals(2, service.getIntExtra("type", 0))

        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        val task = ShadowAppTask.newInstance()
        shadowOf(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply { topActivity = ComponentName(app, HDPlayer::class.java) })
        // An app task whose top activity is HDPlayer makes isHdPlayerActive true, and then the
        // activity is started instead of the service.
        activityManager.setAppTasks(listOf(task))
        play("news", "1")
        assertEquals(HDPlayer::class.java.name, started().component?.className)

        activityManager.setAppTasks(listOf())
        // With no tasks and the service no longer resolving, neither a service nor an activity is
        // started.
        shadowOf(app.packageManager).removeService(ComponentName(app, HDPlayerService::class.java))
        play("news", "1")
        assertNull(shadowOf(app).nextStartedService ?: started())
    }

    @Test
    fun externalPlayersGetTheLinkComputedFromTheServerWithTitleAndHeaders() {
        // Two of these package ids serve choice 2; the started component shows that the pro
        // package wins over the ad package, and the third serves choice 3.
        installPlayers(app, "com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.pro", "video.player.videoplayer")
        playAndWait("news", "2")
        started().let {
            assertEquals("com.mxtech.videoplayer.pro.ActivityScreen", it.component?.className)
            // The plain link becomes the intent data, the title gains a suffix, and headers arrive
            // as a flat array of alternating names and values.
            assertEquals("http://cdn.test/live/news.m3u8", it.dataString)
            assertEquals("News 24 - HD STREAMZ", it.getStringExtra("title"))
            assertEquals(listOf("User-Agent", "YunkTV/1.0", "Referer", "http://news.test/", "Origin", "http://news.test"),
                it.getStringArrayExtra("headers")!!.toList())
        }
        // Choice 3 starts the other installed player, whose link goes in a path extra built by
        // C.wma from the link, the channel's values and the device key.
        playAndWait("sports", "3")
        started().let {
            assertEquals("com.inshot.xplayer.activities.PlayerActivity", it.component?.className)
            assertEquals(C.wma("http://cdn.test/live/sports.m3u8", "a1b2", "k7", "1767225600", PlayerInstallChecker.deviceKey()),
                it.getStringExtra("path"))
        }
        playAndWait("movies", "2")
        // For movies, the expected data is C.sa over its values instead of the plain link.
        assertEquals(C.sa("http://cdn.test/hd/movies", "c3d4", "k9", "1767225600", PlayerInstallChecker.deviceKey()), started().dataString)
        // "self": two token rounds through the origin and the resolve endpoint
        playAndWait("music", "2")
        // The auth value is the origin's final reply, session then colon then the round=2 body,
        // URL-encoded by the resolve endpoint.
        assertEquals("http://cdn.test/live/music.m3u8?auth=s42%3Around%3D2", started().dataString)
    }

    @Test
    fun everyErrorPathEndsInItsMessage() {
        // A player is installed, so each failure below comes from the server's data and not from a
        // missing player.
        installPlayers(app, "com.mxtech.videoplayer.ad")
        // unknown channel, empty link, too few tokens, an HTTP error status (no channel id)
        listOf("nope" to "No data found", "kids" to "No data found", "docs" to "Some errors occurred, please try again",
            "" to "Server error (400)").forEach { (id, message) ->
            playAndWait(id, "2")
            // For the empty id the server answers 400, which NetworkManager.handleError formats
            // into the server_error string with that code.
            assertEquals(message, said())
        }

        // A second loopback server answers 200 with an HTML body, so the reply is not JSON and
        // parsing ends in the generic message.
        val notJson = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<html>".toByteArray()) } }
            start()
        }
        prefs(app).edit().putString("api_url", "http://${notJson.address.hostString}:${notJson.address.port}/").commit()
        playAndWait("news", "2")
        assertEquals("Some errors occurred, please try again", said())

        // Once it is stopped, the URL points at a closed port and no response arrives, so
        // handleError gives false and the launcher shows its connection message.
        notJson.stop(0)
        playAndWait("news", "2")
        assertEquals("Connection error, please check your network", said())
    }
}
