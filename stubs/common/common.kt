// Stands in for the connectivity plugin's holder of a value, and its naming of a connection.
package common

import android.net.NetworkCapabilities

class ValueHolder(val value: Any?) {
    companion object {
        /** Names the connection by its transport: "none" for null or none of those named. */
        @JvmStatic
        fun describeCapabilities(capabilities: NetworkCapabilities?): String = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
            else -> "none"
        }
    }
}
