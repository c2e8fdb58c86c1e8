/*
 * One class serves as an activity-result callback, a tab-title strategy and a bottom-navigation
 * listener, and which object target must be depends on the method the framework calls. Within
 * onActivityResult, tag 0 resumes a suspended permission request on a BaseActivity, tag 11 closes
 * a LoginActivity on success, and other tags finish a line-node launch on a NavigationFragment.
 * onConfigureTab reads target as a list of titles, and onNavigationItemSelected reads it as a
 * MainActivity whose pager and tab indicator it moves.
 */
package unnamed

import android.animation.ObjectAnimator
import android.app.Activity
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.navigation.NavigationFragment

// The tag selects which of the callbacks this instance carries out on its target.
@Suppress("UNCHECKED_CAST")
public class TaggedCallback : ActivityResultCallback<Any?>,
        TabLayoutMediator.TabConfigurationStrategy, NavigationBarView.OnItemSelectedListener {
    val target: Any?
    val tag: Int

    constructor(target: Any?, tag: Int) {
        this.tag = tag
        this.target = target
    }

    override fun onActivityResult(result: Any?) {
        when (tag) {
            0 -> {
                val activity = target as BaseActivity
                val activityResult = result as ActivityResult
                val continuation = activity.pendingPermission
                // The field is cleared before resuming, so each continuation is resumed at most
                // once and a later result finds nothing to resume.
                activity.pendingPermission = null
                // The suspended caller receives true only for RESULT_OK; a cancel or any other
                // code gives false.
                continuation?.resumeWith(Result.success(activityResult.resultCode == Activity.RESULT_OK))
            }
            11 -> {
                val activity = target as LoginActivity
                val activityResult = result as ActivityResult
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    activity.finish()
                }
            }
            else -> {
                val fragment = target as NavigationFragment
                val activityResult = result as ActivityResult
                // A result that arrives while no line-node launch is pending is ignored.
                if (fragment.launchingLineNode) {
                    fragment.launchingLineNode = false
                    if (activityResult.resultCode == Activity.RESULT_OK) {
                        val website = fragment.pendingWebsite
                        if (website != null) {
                            fragment.openWebsite(website)
                        }
                        // pendingWebsite is cleared on both paths, so a stored site is opened at
                        // most once.
                        fragment.pendingWebsite = null
                        fragment.requestConnectNavigation()
                    } else {
                        fragment.pendingWebsite = null
                        fragment.clearPendingNavigation()
                    }
                }
            }
        }
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        val titles = target as List<*>
        // position indexes straight into the list, so a list shorter than the tab count throws.
        tab.setText(titles[position] as CharSequence?)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val activity = target as MainActivity
        // Menu ids map to pager pages 0 to 3; an unknown id gives -1.
        val position = when (item.itemId) {
            R.id.nav_profile -> 0
            R.id.nav_home -> 1
            R.id.nav_navigation -> 2
            R.id.nav_share -> 3
            else -> -1
        }
        if (position >= 0) {
            activity.viewPager.setCurrentItem(position, false)
            val tabWidth = activity.tabWidth
            // Before the tab width is known, the page still switches and the selection is
            // accepted, but the indicator stays where it is.
            if (tabWidth <= 0) {
                return true
            }
            // For example, a tab width of 200 px and position 2 slide the indicator to 400 px.
            val translationX = (tabWidth * position).toFloat()
            val animator = ObjectAnimator.ofFloat(activity.tabIndicator, "translationX", translationX)
            animator.duration = 250L
            animator.interpolator = FastOutSlowInInterpolator()
            animator.start()
            return true
        }
        // Returning false for unknown ids tells NavigationBarView not to mark the item as
        // selected.
        return false
    }
}
