package unnamed

import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.ui.HomeFragment

class HomeFragmentTask(
    val homeFragment: HomeFragment,
    val tag: Int
): Runnable {
    /**
     * Tag 0 only refreshes the mode UI, and any other tag starts V2Ray.
     */
    override fun run() {
        when (tag) {
            0 -> {
                homeFragment.updateModeUi()
            }

            else -> {
                val fragment = homeFragment
                // requireContext throws once the fragment is detached, so a late run does nothing.
                if (fragment.isAdded) {
                    YunbaoServiceManager.startV2Ray(fragment.requireContext())
                    fragment.onV2RayStarted()
                }
            }
        }
    }
}
