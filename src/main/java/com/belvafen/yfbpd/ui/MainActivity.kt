package com.belvafen.yfbpd.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.databinding.ActivityMainBinding
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.home.BroadcastViewModel
import com.belvafen.yfbpd.ui.navigation.NavigationFragment
import unnamed.ActionRouter
import unnamed.CompositeCallbacks
import unnamed.DispatchRunnable
import unnamed.TaggedCallback

/**
 * The launcher screen: four tabs in a pager (My, Home, Navigation, Share) switched only by the
 * bottom navigation, with an indicator that slides under the selected item.
 */
class MainActivity : BaseActivity() {

    companion object {
        const val EXTRA_AUTO_SELECT_LINE = "auto_select_line"
    }

    lateinit var viewPager: ViewPager2
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var tabIndicator: View
    /** One tab's width in px; 0 until the bottom navigation is laid out (ActionRouter 8). */
    var tabWidth = 0

    private val broadcastViewModel: BroadcastViewModel by viewModels()
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { CompositeCallbacks(0).onActivityResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewPager = binding.viewPager
        bottomNavigationView = binding.bottomNavigation
        tabIndicator = binding.tabIndicator

        viewPager.isUserInputEnabled = false
        // All four pages stay alive, so Home keeps its state while another tab is shown.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 4
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> MyFragment()
                1 -> HomeFragment()
                2 -> NavigationFragment()
                else -> ShareFragment()
            }
        }
        bottomNavigationView.setOnItemSelectedListener(TaggedCallback(this, 0))
        bottomNavigationView.doOnLayout { ActionRouter(this, 8).invoke(it) }
        bottomNavigationView.post(DispatchRunnable(bottomNavigationView, 12))

        // Launch state follows the service from here on.
        broadcastViewModel.registerReceiver2()
        // A node check that could not post its notification asks once for the permission.
        val userMmkv = MmkvDataManager.userMmkv
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && userMmkv?.decodeBool("NOTIFICATION_PERMISSION_NEEDED", false) == true &&
            !userMmkv.decodeBool("NOTIFICATION_PERMISSION_PROMPTED", false)
        ) {
            userMmkv.encode("NOTIFICATION_PERMISSION_PROMPTED", true)
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        handleNodeCheckIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNodeCheckIntent(intent)
    }

    /**
     * Both node-check senders lead to the Home tab; the snackbar's "change line" also opens the
     * line list from Home, whose result handler connects with the chosen line.
     */
    private fun handleNodeCheckIntent(intent: Intent) {
        val autoSelectLine = intent.getBooleanExtra(EXTRA_AUTO_SELECT_LINE, false)
        if (autoSelectLine || intent.getBooleanExtra("from_node_check_notification", false)) {
            bottomNavigationView.post(DispatchRunnable(bottomNavigationView, 12))
        }
        if (autoSelectLine) {
            bottomNavigationView.post { findViewById<View>(R.id.line_container)?.performClick() }
        }
    }
}
