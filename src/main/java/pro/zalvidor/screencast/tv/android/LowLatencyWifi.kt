/*
 * Creates one Wi-Fi lock when constructed and toggles it through acquire and release, which check
 * isHeld so repeated calls do nothing extra.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

/**
 * WifiLock for the duration of the stream: LOW_LATENCY mode from API 29, HIGH_PERF before.
 */
class LowLatencyWifi(context: Context) {

    /**
     * Any failure here leaves lock null, and then acquire and release do nothing.
     */
    private val lock = try {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        } else {
            @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
        }
        // Without reference counting, a single release drops the lock however often it was
        // acquired.
        wifi.createWifiLock(mode, "screencast-stream").apply { setReferenceCounted(false) }
    } catch (e: Exception) {
        Log.w("ScreenCast", "WifiLock недоступен: $e")
        null
    }

    fun acquire() {
        if (lock != null && !lock.isHeld) {
            lock.acquire()
            Log.i("ScreenCast", "Wi-Fi: режим низкой задержки включён")
        }
    }

    fun release() {
        if (lock != null && lock.isHeld) lock.release()
    }
}
