/*
 * Advertises the receiver over DNS-SD through NsdManager and withdraws it again. start builds the
 * service record with platform, version and caps attributes and registers it. The listener field
 * marks a pending or active registration and is cleared by stop or by a failure. registeredName
 * holds the name reported by the registration callback.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

const val NSD_SERVICE_TYPE = "_screencast._tcp"

/**
 * Анонс приёмника в локалке: mDNS/DNS-SD `_screencast._tcp`.
 */
class NsdAnnouncer(context: Context) {

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var listener: NsdManager.RegistrationListener? = null
    var registeredName: String? = null
        private set

    fun start(name: String, port: Int, version: String, caps: String) {
        // A repeated start while a registration is pending or active is ignored, so stop must run
        // first to announce again.
        if (listener != null) return
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = NSD_SERVICE_TYPE
            this.port = port
            setAttribute("platform", "androidtv")
            setAttribute("ver", version)
            setAttribute("caps", caps)
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                // The name is taken from the callback, because the system may rename the service
                // on a conflict.
                registeredName = info.serviceName
                Log.i(TAG, "анонс mDNS: ${info.serviceName} на порту $port")
            }

            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "анонс mDNS не удался: код $errorCode")
                listener = null
            }

            override fun onServiceUnregistered(info: NsdServiceInfo) {
                registeredName = null
            }

            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "снятие анонса не удалось: код $errorCode")
            }
        }
        // Stored before registering so that stop can find it and the catch below can clear it.
        listener = l
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "NSD отказал: ${e.message}")
            listener = null
        }
    }

    fun stop() {
        val l = listener ?: return
        // Cleared before unregistering, so a second stop returns early and start may register
        // again at once; registeredName is reset only by the unregistered callback.
        listener = null
        try {
            nsd.unregisterService(l)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "NSD уже снят: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "ScreenCastNsd"
    }
}
