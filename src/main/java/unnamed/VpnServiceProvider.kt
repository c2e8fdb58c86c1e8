package unnamed

import android.net.ConnectivityManager
import com.belvafen.yfbpd.service.YunbaoVpnService

/**
 * Mode 0 returns the service's ConnectivityManager; any other mode builds a new
 * DefaultNetworkCallback on each call.
 */
class VpnServiceProvider(@JvmField val service: YunbaoVpnService, @JvmField val mode: Int) : Function0<Any> {

    override fun invoke(): Any {
        val vpnService = service
        when (mode) {
            0 -> {
                val manager = vpnService.getSystemService("connectivity") as ConnectivityManager
                return manager
            }
            else -> {
                return vpnService.DefaultNetworkCallback()
            }
        }
    }
}
