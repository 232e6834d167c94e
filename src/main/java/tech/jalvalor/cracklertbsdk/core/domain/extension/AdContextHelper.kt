package tech.jalvalor.cracklertbsdk.core.domain.extension

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.security.MessageDigest
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk

/** Network facts and hashing for the request data. */
internal object AdContextHelper {
    private var connectivity: ConnectivityManager? = null

    fun prepare(context: Context) {
        connectivity = context.getSystemService(ConnectivityManager::class.java)
    }

    /** Nothing is kept: the connection is read each time that it is asked for. */
    fun collect(context: Context) {}

    /** 0 unknown or none, 1 ethernet, 2 wifi, 3 cellular. */
    fun getConnectionType(context: Context): Int {
        return try {
            val manager = connectivity ?: context.getSystemService(ConnectivityManager::class.java)
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return 0
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
                else -> 0
            }
        } catch (e: Throwable) {
            0
        }
    }

    fun isNetworkAvailable(context: Context): Boolean = try {
        val manager = connectivity ?: context.getSystemService(ConnectivityManager::class.java)
        manager.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (e: Throwable) {
        false
    }

    /** Whether an ad can be shown now: the SDK has started and the device is online. */
    fun isAdContextReady(context: Context): Boolean = CrackleRtbSdk.isInitialized.get() && isNetworkAvailable(context)

    /** The connection type's name and number, logged with the ad's display events. */
    fun contextLabel(context: Context): String = listOf("none", "ethernet", "wifi", "cellular")[getConnectionType(context)]
    fun contextCode(context: Context): Int = getConnectionType(context)

    /** Lower-case hex digest of [value], or "" for an empty value. */
    fun hash(context: Context, value: String, algorithm: String): String {
        if (value.isEmpty()) return ""
        return MessageDigest.getInstance(algorithm).digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}

fun isNetworkAvailable(context: Context): Boolean = AdContextHelper.isNetworkAvailable(context)
