/*
 * A Runnable that, by tag, either refreshes the fragment's mode UI (tag 0) or starts the V2Ray
 * service and notifies the fragment.
 */
package unnamed

import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.ui.HomeFragment

class HomeFragmentTask(
    val homeFragment: HomeFragment,
    val tag: Int
): Runnable {
    override fun run() {
        when (tag) {
            0 -> {
                homeFragment.updateModeUi()
            }

            else -> {
                // Any tag other than 0 does nothing once the fragment is detached, which keeps
                // requireContext from throwing.
                if (homeFragment.isAdded) {
                    YunbaoServiceManager.startV2Ray(homeFragment.requireContext())
                    homeFragment.onV2RayStarted()
                }
            }
        }
    }
}
