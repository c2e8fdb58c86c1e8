/*
 * Supplies objects for YunbaoVpnService by mode: 0 returns the system ConnectivityManager, and any
 * other mode returns a new DefaultNetworkCallback created from the service.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import com.belvafen.yfbpd.service.YunbaoVpnService

class VpnServiceProvider(@JvmField val service: YunbaoVpnService, @JvmField val mode: Int) : Function0<Any> {

    override fun invoke(): Any {
        when (mode) {
            0 -> {
                return service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            }
            else -> {
                return service.DefaultNetworkCallback()
            }
        }
    }
}
