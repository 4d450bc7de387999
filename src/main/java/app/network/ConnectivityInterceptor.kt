/*
 * OkHttp interceptor that fails a call before it is sent when the device's active network lacks
 * cellular, Wi-Fi or Ethernet transport, and otherwise passes the request down the chain
 * unchanged.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belvania.fieldtrials.mvvm.network.interceptors.NoConnectivityException
import okhttp3.Interceptor
import okhttp3.Response

class ConnectivityInterceptor(
    context: Context
) : Interceptor {
    /**
     * Looked up once at construction; the Context itself is not kept.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun hasNetwork(): Boolean {
        // Null capabilities, or any transport other than the three checked, count as no network.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return true
            }
        }
        return false
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Throwing here ends the chain, so no later interceptor or network call runs.
        if (!hasNetwork()) {
            throw NoConnectivityException()
        }

        return chain.proceed(chain.request())
    }
}
