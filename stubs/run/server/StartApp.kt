/*
 * The app's start here (README, "Start"): Robolectric hosts it, the stand-in API server runs, and
 * what pressing a button of MainActivity starts, or what the app says, is printed.
 */
package server

import android.app.Application
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.wopl.model.Channel
import com.android.yunk.MainActivity
import com.android.yunk.R
import com.google.gson.Gson

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = ApiServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        prefs(app).edit().putString("api_url", server.url).putString("config", System.getProperty("config"))
            .putString("player_choice", System.getProperty("player", "1")).commit()
        installPlayers(app, "com.mxtech.videoplayer.ad", "video.player.videoplayer")
        val channel = channelOf(server, System.getProperty("channel", "news"))
        val activity = startMain(app, channel, Integer.getInteger("quality", 1), Integer.getInteger("type", 1))
        println("banner: " + (activity.findViewById<ViewGroup>(R.id.ad_container)!!.getChildAt(0) as TextView?)?.text)
        activity.findViewById<Button>(if (System.getProperty("button") == "listen") R.id.listen else R.id.play)!!.performClick()
        ShadowDialog.getLatestDialog()?.takeIf { it !is AlertDialog && it !is ProgressDialog && it.isShowing }?.let {
            println("interstitial shown; closed")
            it.dismiss()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // stored choice 0: the chooser is shown; row -Dpick (0 unless given) is picked
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.let { list ->
            println("chooser: " + (0 until list.adapter.count).map { list.adapter.getItem(it) })
            list.performItemClick(null, Integer.getInteger("pick", 0), 0)
        }
        val started = idleUntil { shadowOf(app).peekNextStartedActivity() ?: shadowOf(app).peekNextStartedService() ?: ShadowToast.getLatestToast() } as? Intent
        val extras = started?.extras?.let { e -> e.keySet().map { "$it=" + e.get(it).let { v -> (v as? Array<*>)?.toList() ?: v } } }
        println("started: ${started?.component?.className} data=${started?.data} extras=$extras")
        println("said: ${ShadowToast.getTextOfLatestToast()}")
    }
}

fun prefs(app: Application) = app.getSharedPreferences("app_prefs", 0)

fun installPlayers(app: Application, vararg packages: String) = packages.forEach {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
}

// the channel as the app lists it: Gson reads the server's entry; an id it lacks gets no player flags
fun channelOf(server: ApiServer, id: String): Channel =
    server.channel(id)?.let { Gson().run { fromJson(toJson(it), Channel::class.java) } } ?: Channel(id, listOf())

fun startMain(app: Application, channel: Channel?, quality: Int, type: Int): MainActivity = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(app, MainActivity::class.java).putExtra("data", channel).putExtra("quality", quality).putExtra("type", type)
).setup().get()

// runs the main looper, where Volley answers arrive, until the result is there (10 s at most)
fun <T> idleUntil(result: () -> T?): T? {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        result()?.let { return it }
        Thread.sleep(20)
    }
    return null
}
