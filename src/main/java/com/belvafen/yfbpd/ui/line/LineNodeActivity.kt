/*
 * Hosts a one-page ViewPager2 of line lists under a tab strip. It shows any cached line result at
 * once, then refreshes it from the network. loadLines feeds listResult, and ActionRouter case 6
 * passes each result to the pager adapter. On resume the screen reloads if the user has logged in
 * since the last check.
 */
package com.belvafen.yfbpd.ui.line

import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.viewModels
import com.google.android.material.tabs.TabLayoutMediator
import com.belvafen.yfbpd.databinding.ActivityLineNodeBinding
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.ui.BaseBindingActivity
import unnamed.ActionRouter

class LineNodeActivity : BaseBindingActivity<ActivityLineNodeBinding>() {
    companion object {
        const val defaultIndex = 0
    }

    lateinit var lineViewPagerAdapter: LineViewPagerAdapter
    /**
     * Holds the token from the last onCreate or onResume, used to spot a change from logged out to
     * logged in.
     */
    var previousToken: String? = null
    private val lineNodeViewModel: LineNodeViewModel by viewModels(factoryProducer = {
        LineNodeActivityViewModelFactory(
            this
        )
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained model may still hold the activity that built it, so the model is pointed at
        // this instance.
        lineNodeViewModel.loadingHandler = this
        previousToken = MmkvDataManager.getUserToken()
        lineViewPagerAdapter = LineViewPagerAdapter(this)
        val viewPager = binding!!.viewPager
        viewPager.adapter = lineViewPagerAdapter
        // Swiping is off, so the page changes only through the tabs.
        viewPager.setUserInputEnabled(false)
        val tabLayout = binding!!.tabLayout
        val tabLayoutMediator = TabLayoutMediator(
            tabLayout,
            viewPager
        ) { _, _ -> }
        // The configure lambda is empty, so the tabs get no text or icon here.
        tabLayoutMediator.attach()
        binding!!.actionButton.setOnClickListener { finish() }

        // ActionRouter case 6 hands the new result to the pager adapter and caches it.
        lineNodeViewModel.listResult.observe(this) {
            ActionRouter(this, 6)(it)
        }

        val lineInfoResult = MmkvDataManager.getLineInfoResult()
        if (lineInfoResult != null) lineViewPagerAdapter.updateLineResult(lineInfoResult)

        // The loading dialog shows only without a cache. For example, with a cached result the
        // list appears immediately and loadLines(false) refreshes it silently.
        lineNodeViewModel.loadLines(showLoading = lineInfoResult == null)
    }

    override fun onResume() {
        super.onResume()

        val userToken = MmkvDataManager.getUserToken()
        val wasLoggedOut = previousToken.isNullOrEmpty()
        // The list reloads with a dialog only when the previous token was null or empty and the
        // current one is not. onCreate sets previousToken, so the first resume after creation
        // reloads only if the token changed in between.
        if (wasLoggedOut && userToken != null && userToken.isNotEmpty()) lineNodeViewModel.loadLines(true)
        previousToken = userToken

        if (MmkvDataManager.getLineInfoResult() != null) {
            if (!::lineViewPagerAdapter.isInitialized) throw UninitializedPropertyAccessException("lateinit property lineViewPagerAdapter has not been initialized")
        }
    }

    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityLineNodeBinding {
        return ActivityLineNodeBinding.inflate(layoutInflater)
    }

    override fun applyBindingToolbarInset() {
        super.applyBindingToolbarInset()
        // The header sits below the status bar plus 15 dp in pixels; at density 3 that adds 45 px.
        BaseActivity.applyTopMargin(
            binding!!.headerView,
            getStatusBarHeight() + (resources.displayMetrics.density * 15f).toInt()
        )
    }
}
