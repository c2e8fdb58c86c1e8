/*
 * Shows a tabbed list of website cards, one tab per NavigationCategory, and opens a chosen site in
 * the browser either at once or after a connection is made. Tapping a tab sets selectedCategory,
 * restyles the four tabs and reloads the adapter's list. A site that waits for the connection is
 * kept in pendingWebsite or as URL and title in MMKV. requestConnectNavigation switches the bottom
 * bar to the home tab. openPendingNavigation is called directly and on each launchStateLiveData
 * change; it opens the site only when launch state is true and a connection was requested, then
 * clears all pending data. launchLineNodeActivity opens LineNodeActivity for a result, which is
 * passed to TaggedCallback.
 */
package com.belvafen.yfbpd.ui.navigation

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.databinding.FragmentNavigationBinding
import com.belvafen.yfbpd.model.NavigationCategory
import com.belvafen.yfbpd.model.NavigationWebsite
import com.belvafen.yfbpd.storage.MmkvDataManager
import unnamed.NavigationWebsiteHandler
import unnamed.TaggedCallback
import com.belvafen.yfbpd.ui.line.LineNodeActivity

class NavigationFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; every !! below relies on being called
     * inside that window.
     */
    private var binding: FragmentNavigationBinding? = null
    private lateinit var websiteAdapter: WebsiteCardAdapter
    /**
     * Created disabled in onCreate and enabled only between onResume and onPause, so back is
     * intercepted only while this fragment is in front.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Lives on the fragment rather than the view, so onViewCreated can restore the highlighted tab
     * from it after the view is recreated.
     */
    private var selectedCategory = NavigationCategory.SOCIAL

    /**
     * The order must match the indexes in updateCategoryTabs: social 0, video 1, news 2, other 3.
     */
    private val categoryTabs = mutableListOf<TextView>()

    companion object {
        // Keys for the pending site: URL and title go to the primary MMKV store, the connect flag
        // to the user store.
        private const val KEY_PENDING_NAVIGATION_URL = "PENDING_NAVIGATION_URL"
        private const val KEY_PENDING_NAVIGATION_TITLE = "PENDING_NAVIGATION_TITLE"
        private const val KEY_PENDING_NAVIGATION_CONNECT = "PENDING_NAVIGATION_CONNECT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                try {
                    // 返回键切换到首页导航
                    activity?.findViewById<BottomNavigationView>(R.id.bottomNavigation)?.let { bottomNav ->
                        bottomNav.post { bottomNav.selectedItemId = R.id.nav_home }
                    }
                } catch (e: Exception) {
                    // If switching tabs throws, the callback turns itself off and dispatches back
                    // again, so the next callback or the activity handles it.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        // Opens the kept site once the connection asked for by requestConnectNavigation is up.
        YunbaoApplication.launchStateLiveData.observe(this) { openPendingNavigation() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentNavigationBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no reference to the destroyed views.
        binding = null
    }

    override fun onPause() {
        super.onPause()
        backPressedCallback.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        backPressedCallback.isEnabled = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The back callback is registered with viewLifecycleOwner below, so it is removed with
        // each view and added again for the next one.
        super.onViewCreated(view, savedInstanceState)

        // 注册返回按键回调
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)

        // 初始化分类标签
        categoryTabs.clear()
        // The list was just cleared, so after a view recreation it holds only the new view's tabs,
        // in index order.
        categoryTabs.add(binding!!.tabSocial)
        categoryTabs.add(binding!!.tabVideo)
        categoryTabs.add(binding!!.tabNews)
        categoryTabs.add(binding!!.tabOther)

        // 设置分类标签点击事件
        binding!!.tabSocial.setOnClickListener { selectCategory(NavigationCategory.SOCIAL) }
        binding!!.tabVideo.setOnClickListener { selectCategory(NavigationCategory.VIDEO) }
        binding!!.tabNews.setOnClickListener { selectCategory(NavigationCategory.NEWS) }
        binding!!.tabOther.setOnClickListener { selectCategory(NavigationCategory.OTHER) }

        // 设置网站卡片列表
        websiteAdapter = WebsiteCardAdapter(
            onCardClick = NavigationWebsiteHandler(this@NavigationFragment, 0),
            onCardAction = NavigationWebsiteHandler(this@NavigationFragment, 1)
        )
        // The two callbacks are NavigationWebsiteHandler instances that differ only in the number
        // passed: 0 for a card tap, 1 for the action view.
        binding!!.websiteList.layoutManager = LinearLayoutManager(requireContext())
        binding!!.websiteList.adapter = websiteAdapter

        // 根据屏幕尺寸设置分类栏顶部间距
        val topPaddingRes = if (resources.configuration.screenHeightDp <= 720) {
            // screenHeightDp is the current height in dp, so a height of 720 picks the compact
            // padding and 721 the regular one.
            R.dimen.nav_category_top_padding_compact
        } else {
            R.dimen.nav_category_top_padding_regular
        }
        val topPadding = resources.getDimensionPixelSize(topPaddingRes)
        // Only the top padding changes; start, end and bottom keep the values from the layout.
        ViewCompat.setPaddingRelative(
            binding!!.categoryScroll,
            binding!!.categoryScroll.paddingStart,
            topPadding,
            binding!!.categoryScroll.paddingEnd,
            binding!!.categoryScroll.paddingBottom
        )

        // 更新当前分类的选中状态
        updateCategoryTabs(selectedCategory)
    }


    /**
     * 选择分类
     */
    fun selectCategory(category: NavigationCategory) {
        // Needs onViewCreated to have run, since websiteAdapter is lateinit and updateCategoryTabs
        // styles the tab views.
        selectedCategory = category
        updateCategoryTabs(category)

        // 更新网站列表
        websiteAdapter.websites = NavigationWebsite.getWebsitesForCategory(category)
        websiteAdapter.notifyDataSetChanged()
    }

    /**
     * 更新分类标签选中状态
     */
    fun updateCategoryTabs(category: NavigationCategory) {
        // The when expression must cover every category, so a new category will not compile until
        // it gets an index here and a tab in categoryTabs.
        val selectedIndex = when (category) {
            NavigationCategory.SOCIAL -> 0
            NavigationCategory.VIDEO -> 1
            NavigationCategory.NEWS -> 2
            NavigationCategory.OTHER -> 3
        }

        // Exactly one tab gets bold text, colorText and the background; the rest lose the
        // background and use colorHint. For example, NEWS highlights index 2 and resets 0, 1 and
        // 3.
        categoryTabs.forEachIndexed { index, textView ->
            if (index == selectedIndex) {
                textView.setTextColor(requireContext().getColor(R.color.colorText))
                textView.setTypeface(null, Typeface.BOLD)
                textView.setBackgroundResource(R.drawable.line_item_bg_default)
            } else {
                textView.setTextColor(requireContext().getColor(R.color.colorHint))
                textView.setTypeface(null, Typeface.NORMAL)
                textView.background = null
            }
        }

        // 更新网站列表
        websiteAdapter.websites = NavigationWebsite.getWebsitesForCategory(category)
        websiteAdapter.notifyDataSetChanged()
    }

    /**
     * 保存待导航数据
     */
    fun savePendingNavigation(website: NavigationWebsite) {
        // Each write is skipped when getPrimaryMmkv returns null; the title is stored as resolved
        // display text, not as a resource id.
        val url = website.url
        MmkvDataManager.getPrimaryMmkv()?.encode(KEY_PENDING_NAVIGATION_URL, url)
        val title = getString(website.nameResId)
        MmkvDataManager.getPrimaryMmkv()?.encode(KEY_PENDING_NAVIGATION_TITLE, title)
    }

    /**
     * 请求导航连接标记
     */
    fun requestConnectNavigation() {
        // The flag goes to the user store and is removed by clearPendingNavigation. The tab switch
        // below is posted, so it runs after this method returns, after any immediate open.
        MmkvDataManager.getUserMmkv()?.encode(KEY_PENDING_NAVIGATION_CONNECT, true)
        // 通过 Activity 切换到首页导航
        activity?.findViewById<BottomNavigationView>(R.id.bottomNavigation)?.let { bottomNav ->
            bottomNav.post { bottomNav.selectedItemId = R.id.nav_home }
        }
        // Already connected: the kept site opens now, otherwise once the home tab has connected.
        connectRequested = true
        openPendingNavigation()
    }

    /** Set by requestConnectNavigation until the kept site opens or the pending data is cleared. */
    private var connectRequested = false

    /**
     * Opens the kept site (pendingWebsite, else the stored URL) and clears the pending data, once
     * the VPN is up and requestConnectNavigation has asked for it.
     */
    fun openPendingNavigation() {
        // Both conditions must hold. A launch-state change without a request, or a request while
        // launch state is false or null, returns here and keeps the pending data.
        if (YunbaoApplication.launchStateLiveData.value != true || !connectRequested) return
        // pendingWebsite wins over the stored URL; with neither, url is null.
        val url = pendingWebsite?.url ?: MmkvDataManager.getPrimaryMmkv()?.decodeString(KEY_PENDING_NAVIGATION_URL)
        // Cleared before opening, so a later launch-state change finds connectRequested false and
        // cannot open the site twice. With no URL, the call still clears everything and opens
        // nothing.
        clearPendingNavigation()
        if (!url.isNullOrEmpty()) openUrl(url)
    }

    /**
     * Opens the site straight away, with no connection check and no pending state.
     */
    fun openWebsite(website: NavigationWebsite) = openUrl(website.url)

    /** As VpnConnectDialogListener.onConfirm: the browser, or a toast when none opens. */
    private fun openUrl(url: String) {
        try {
            // When no app handles ACTION_VIEW for this URI, startActivity throws and the catch
            // shows a toast instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            // The toast is skipped when the fragment is no longer attached.
            if (context != null) {
                Toaster.show(R.string.toast_open_browser_failed)
            }
        }
    }

    /**
     * Takes precedence over the stored URL in openPendingNavigation and is reset by
     * clearPendingNavigation.
     */
    var pendingWebsite: NavigationWebsite? = null

    /**
     * True from launchLineNodeActivity until the launch fails or clearPendingNavigation runs.
     */
    var launchingLineNode = false

    /**
     * Resets all in-memory pending state and removes the three keys from both MMKV stores; with
     * nothing pending, the call changes nothing.
     */
    fun clearPendingNavigation() {
        launchingLineNode = false
        connectRequested = false
        pendingWebsite = null
        MmkvDataManager.getPrimaryMmkv()?.remove(KEY_PENDING_NAVIGATION_URL)
        MmkvDataManager.getPrimaryMmkv()?.remove(KEY_PENDING_NAVIGATION_TITLE)
        MmkvDataManager.getUserMmkv()?.remove(KEY_PENDING_NAVIGATION_CONNECT)
    }

    /**
     * 启动线路节点页面
     */
    fun launchLineNodeActivity() {
        // Set before launching, so it is already true when the picker returns.
        launchingLineNode = true
        try {
            val intent = Intent(context, LineNodeActivity::class.java)
            lineNodeLauncher.launch(intent)
        } catch (e: Exception) {
            launchingLineNode = false
            clearPendingNavigation()
            e.printStackTrace()
        }
    }

    /**
     * Registered in a property initializer, that is, during construction, which the Activity
     * Result API requires to happen before the fragment is created.
     */
    private val lineNodeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // A picked line (RESULT_OK) requests the connection; back or cancel drops the pending site.
        TaggedCallback(this, 2).onActivityResult(it)
    }
}
