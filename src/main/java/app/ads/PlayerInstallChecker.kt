/*
 * Read-only checks against the package manager and activity manager that decide how a channel may
 * be played, plus a device key that stays the same for one device build.
 */
package app.ads

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import com.android.wopl.HDPlayer
import com.android.wopl.core.HDPlayerService

import java.util.UUID

object PlayerInstallChecker {
    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which maps to false; its
     * returned info is ignored.
     */
    fun isInstalled(context: Context, pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    // an HDPlayer screen of this app is running now
    fun isHdPlayerActive(context: Context): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks.any {
            it.taskInfo.topActivity?.className == HDPlayer::class.java.name
        }

    /**
     * A null from resolveService means no service matches the intent, for example after it is
     * removed from the package manager.
     */
    fun isHdServiceAvailable(context: Context): Boolean =
        context.packageManager.resolveService(Intent(context, HDPlayerService::class.java), 0) != null

    /**
     * A name-based UUID of brand, model and build id, so the same device build always gives the
     * same key rather than a random one.
     */
    fun deviceKey(): String =
        UUID.nameUUIDFromBytes("${Build.BRAND}/${Build.MODEL}/${Build.ID}".toByteArray()).toString()
}
