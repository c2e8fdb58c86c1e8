/*
 * Runs one deferred action on an untyped target that is cast according to type: 9 hides a
 * TextView, 12 returns a bottom bar to home, and other values wait on a VPN process.
 */
package unnamed

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.service.YunbaoVpnService

class DispatchRunnable(private val target: Any?, private val type: Int) :
    Runnable {
    override fun run() {
        when (type) {
            9 -> (target as TextView).visibility = View.GONE
            12 -> {
                val n = target as BottomNavigationView
                if (n.selectedItemId != R.id.nav_home) {
                    n.selectedItemId = R.id.nav_home
                }
            }
            else -> {
                val s = target as YunbaoVpnService
                // This call blocks the running thread until the process ends.
                s.process.waitFor()
                if (s.isRunning) s.onProcessExited()
            }
        }
    }
}
