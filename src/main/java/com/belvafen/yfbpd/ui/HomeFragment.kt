package com.belvafen.yfbpd.ui

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.databinding.FragmentHomeBinding
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.home.HomeViewModel
import com.belvafen.yfbpd.ui.line.LineNodeActivity
import com.belvafen.yfbpd.ui.line.LineNodeViewModel
import com.belvafen.yfbpd.ui.menu.MenuUrlViewModel
import com.belvafen.yfbpd.ui.menu.MenuViewModel
import com.belvafen.yfbpd.ui.product.ProductViewModel
import com.belvafen.yfbpd.util.ButtonAnimationManager
import com.belvafen.yfbpd.util.LoadingHandlerViewModelFactory
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.NodeCheckUiNotifier
import com.belvafen.yfbpd.util.RequestHelper
import com.belvafen.yfbpd.util.SpeedTestManager
import com.belvafen.yfbpd.util.ThumbAnimationManager
import com.belvafen.yfbpd.util.Utils
import com.belvafen.yfbpd.util.doOnLayoutOnce
import kotlinx.coroutines.launch
import unnamed.DispatchRunnable
import unnamed.FragmentResultObserver
import unnamed.HomeFragmentCallback
import unnamed.HomeFragmentTask
import unnamed.HomeModeClickListener
import unnamed.HomeResultCallback
import unnamed.InfoCacheObserver

/**
 * The Home tab (page 1): power button, route mode switch, selected line, VIP or trial time and
 * the system config refresh. Most of its work runs in the helpers it hands itself to.
 */
class HomeFragment : Fragment() {

    var binding: FragmentHomeBinding? = null
    val speedTestManager = SpeedTestManager.shared
    lateinit var buttonAnimationManager: ButtonAnimationManager
    val thumbAnimationManager = ThumbAnimationManager()
    lateinit var powerStatus: TextView
    lateinit var powerIcon: ImageView
    lateinit var modeSwitchThumb: ImageView
    lateinit var modeSwitchTrack: ImageView
    lateinit var tvModeFast: TextView
    lateinit var tvModeGlobal: TextView

    /** 0 = fast (rule-based) routing, 1 = global; kept under ROUTE_MODE. */
    var routeMode = 0
    /** Set while the switch thumb is dragged, from DOWN to UP. */
    var thumbDragging = false
    /** The finger's rawX at DOWN. */
    var thumbStartX = 0f
    /** The thumb's translationX at DOWN. */
    var thumbStartTranslationX = 0f
    var vpnConnectPending = false
    var connecting = false
    var speedTestActive = false
    var wasConnected = false
    var vpnPermissionRequested = false
    var buttonLocked = false
    /** Time of the last Back press, in ms. */
    var lastBackPressTime = 0L
    var proxyDisplay = MmkvDataManager.encryptedStore.getInt("PROXY_DISPLAY", 0)
    /** The invite count of the last getsys reply (RECOMMEND_NUMBER). */
    var retryCount = 0
    /** The invite reward interval of the last getsys reply (RECOMMEND_TIME). */
    var lastSpeedTestTime = 0L

    private val loadingHandlerFactory = { LoadingHandlerViewModelFactory(requireActivity() as RequestHelper.LoadingHandler) }
    val homeViewModel: HomeViewModel by viewModels(factoryProducer = loadingHandlerFactory)
    val lineNodeViewModel: LineNodeViewModel by viewModels(factoryProducer = loadingHandlerFactory)
    val productViewModel: ProductViewModel by viewModels(factoryProducer = loadingHandlerFactory)
    val menuViewModel: MenuViewModel by viewModels(factoryProducer = loadingHandlerFactory)

    /** Shared with MyFragment, so scoped to the activity. */
    val menuUrlViewModel: MenuUrlViewModel by createViewModelLazy(
        MenuUrlViewModel::class,
        ActivityViewModelStoreProvider(this),
        ActivityCreationExtrasProvider(null, this),
        ActivityViewModelFactoryProvider(this)
    )

    private val lineLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), HomeActivityResultHandler(this))
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), HomeResultCallback(this, 0))
    /** Opens sign-up from the trial dialogs (ConfirmCallback); a RESULT_OK reloads. */
    val signupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), HomeResultCallback(this, 1))
    private val exitConfirmCallback = ExitConfirmCallback(this)
    private val vipTimeCallback = HomeFragmentCallback(this, 4)
    /** The running trial countdown; TrialVipCountDownTimer clears it when it ends. */
    var trialTimer: CountDownTimer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding!!
        powerStatus = binding.connectionStatusText
        powerIcon = binding.actionIcon
        modeSwitchThumb = binding.modeSwitchThumb
        modeSwitchTrack = binding.modeSwitchTrack
        tvModeFast = binding.tvModeFast
        tvModeGlobal = binding.tvModeGlobal
        buttonAnimationManager = ButtonAnimationManager(requireContext())
        buttonAnimationManager.hostFragment = ViewCreatedHolder(this)
        routeMode = MmkvDataManager.routeMode
        HomeFragmentCallback(this, 0).invoke(null)
        binding.connectButton.setOnClickListener(HomeModeClickListener(this, 3))
        binding.lineContainer.setOnClickListener {
            lineLauncher.launch(Intent(requireContext(), LineNodeActivity::class.java))
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, exitConfirmCallback)

        YunbaoApplication.launchStateLiveData.observe(viewLifecycleOwner, HomeFragmentObserver(HomeFragmentCallback(this, 1)))
        homeViewModel.resultLiveData.observe(viewLifecycleOwner, FragmentResultObserver(this, 1))
        lineNodeViewModel.listResult.observe(viewLifecycleOwner, InfoCacheObserver(0))
        productViewModel.output.observe(viewLifecycleOwner, InfoCacheObserver(1))
        menuViewModel.reportResult.observe(viewLifecycleOwner, InfoCacheObserver(2))
        viewLifecycleOwner.lifecycleScope.launch { observeEmergencyRecoveryState() }
        // While resumed, the remaining time is worked out again every second.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                remainingTimeTicker().collect { collectRemainingTime { vipTimeCallback(it) } }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        exitConfirmCallback.isEnabled = true
        val serverInfo = MmkvDataManager.useServerInfo
        if (!serverInfo.isNullOrEmpty()) {
            showSelectedLine(serverInfo)
        }
        viewLifecycleOwner.lifecycleScope.launch { refreshOnResume() }
        // The navigation tab's "connect and open" (NavigationFragment.requestConnectNavigation) left
        // this flag: a power tap connects, and NavigationFragment opens the kept site once connected.
        if (MmkvDataManager.userMmkv?.decodeBool("PENDING_NAVIGATION_CONNECT", false) == true) {
            MmkvDataManager.userMmkv?.remove("PENDING_NAVIGATION_CONNECT")
            if (YunbaoApplication.launchStateLiveData.value != true && !connecting) onPowerButtonClick()
        }
    }

    override fun onPause() {
        super.onPause()
        exitConfirmCallback.isEnabled = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        trialTimer?.cancel()
        trialTimer = null
        buttonAnimationManager.stopBreathingAnimation()
        buttonAnimationManager.stopConnectingAnimation()
        binding = null
    }

    /** Power taps go through HomeModeClickListener mode 3 on the connect button. */
    fun onPowerButtonClick() {
        binding?.connectButton?.performClick()
    }

    /**
     * The power tap of a user who still has VIP, trial or local time: connects with the selected
     * line, runs the fastest-line search when auto-match was picked, or asks for a line first.
     */
    fun showRegisterDialog() {
        if (MmkvDataManager.getSelectedServer().isNullOrEmpty()) {
            if (MmkvDataManager.userMmkv?.decodeBool("AUTO_SELECT_ROUTE", false) == true) startSpeedTest() else showNoServerPrompt()
            return
        }
        connecting = true
        showConnectingState()
        startVpnConnection()
    }

    /** No line is stored: the connecting state is dropped and the line list opens. */
    fun showNoServerPrompt() {
        buttonAnimationManager.stopConnectingAnimation()
        connecting = false
        refreshButtonState()
        buttonAnimationManager.startBreathingAnimation(powerStatus, powerIcon, false)
        lineLauncher.launch(Intent(requireContext(), LineNodeActivity::class.java))
    }

    fun showConnectingState() {
        buttonAnimationManager.startConnectingAnimation(powerIcon)
    }

    /** Asks for the VPN permission when the system wants it (HomeResultCallback mode 0), else starts. */
    fun startVpnConnection() {
        val intent = VpnService.prepare(requireContext())
        if (intent == null) {
            connectVpn()
        } else if (!vpnPermissionRequested) {
            vpnPermissionRequested = true
            vpnPermissionLauncher.launch(intent)
        }
    }

    /** Permission given: runs the fastest-line search that asked for it, else starts the VPN. */
    fun connectVpn() {
        if (MmkvDataManager.userMmkv?.decodeBool("SPEED_TEST_PENDING", false) == true) {
            MmkvDataManager.setSpeedTestPending(false)
            speedTestManager.performSpeedTestFlow(requireContext(), HomeFragmentSpeedTestCallback(this))
        } else {
            HomeFragmentTask(this, 1).run()
        }
    }

    fun onV2RayStarted() {
        refreshButtonState()
    }

    /** The power button is usable unless an emergency recovery holds it. */
    fun refreshButtonState() {
        binding?.connectButton?.isEnabled = !buttonLocked
    }

    fun refreshConnectionUi() {
        refreshButtonState()
    }

    /** A node check failed while the app was away: the snackbar is shown now that Home sees it. */
    fun handleNodeCheckFailure(taskId: Long, source: String) {
        LogUtils.info("HomeFragment: node check failed - taskId: $taskId, source: $source")
        if (NodeCheckUiNotifier.showNodeCheckSnackbar(requireActivity())) {
            MmkvDataManager.userMmkv?.remove("NODE_CHECK_FAILED_STATUS")
            MmkvDataManager.userMmkv?.remove("NODE_CHECK_FAILED_TASK_ID")
        }
    }

    /** Shows a USE_SERVER_INFO value, id|country|country_icon|name; id -1 is the auto match. */
    fun showSelectedLine(serverInfo: String) {
        val binding = binding ?: return
        val parts = serverInfo.split("|")
        if (parts.size < 4 || parts[0] == "-1") {
            binding.lineName.text = getString(R.string.auto_match_fastest_line)
            binding.lineIcon.setImageResource(R.drawable.home_line_icon)
        } else {
            binding.lineName.text = parts[1] + "-" + parts[3]
            binding.lineIcon.setImageResource(Utils.getFlagResId(requireContext(), parts[2]))
        }
    }

    /**
     * Runs the fastest-line search once the VPN permission is given, as a power tap asks for it;
     * HomeFragmentSpeedTestCallback connects to its result.
     */
    fun startSpeedTest() {
        connecting = true
        showConnectingState()
        MmkvDataManager.setSpeedTestPending(true)
        startVpnConnection()
    }

    fun updateSpeedTestProgress(progress: Int) {
        requireActivity().findViewById<TextView>(R.id.speed_test_progress_toast)?.apply {
            text = getString(R.string.auto_match_fastest_line) + " $progress%"
            visibility = View.VISIBLE
        }
    }

    fun hideSpeedTestToast() {
        activity?.findViewById<TextView>(R.id.speed_test_progress_toast)?.let { DispatchRunnable(it, 9).run() }
    }

    /** Places the thumb and colours the labels for routeMode once the thumb (laid out after the track) has its width. */
    fun setupModeSwitch() {
        modeSwitchThumb.doOnLayoutOnce(viewLifecycleOwner) { HomeFragmentTask(this, 0).run() }
    }

    fun updateModeUi() {
        val accent = ContextCompat.getColor(requireContext(), R.color.colorAccent)
        val text = ContextCompat.getColor(requireContext(), R.color.colorText)
        modeSwitchThumb.translationX =
            if (routeMode == 0) 0f else (modeSwitchTrack.width - modeSwitchThumb.width).toFloat()
        tvModeFast.setTextColor(if (routeMode == 0) accent else text)
        tvModeGlobal.setTextColor(if (routeMode == 0) text else accent)
    }

    /** A tap on the track or a label: flips and keeps routeMode, as a drag does. */
    fun switchMode() {
        val maxX = (modeSwitchTrack.width - modeSwitchThumb.width).toFloat()
        routeMode = if (routeMode == 0) 1 else 0
        MmkvDataManager.encryptedStore.putInt("ROUTE_MODE", routeMode)
        thumbAnimationManager.animateThumb(
            modeSwitchThumb, modeSwitchTrack, modeSwitchThumb.translationX,
            if (routeMode == 0) 0f else maxX, tvModeFast, tvModeGlobal
        )
        if (YunbaoApplication.launchStateLiveData.value == true) {
            refreshConnection()
        }
    }

    /**
     * The route mode changed while connected: ReconnectDialogListener reconnects with it, or
     * switches the mode back.
     */
    fun refreshConnection() {
        CommonDialogFragment.newInstance(
            getString(R.string.dialog_title), getString(R.string.reconnect_tips),
            getString(R.string.cancel), getString(R.string.confirm), ReconnectDialogListener(this)
        ).show(childFragmentManager, "ReconnectDialogFragment")
    }

    /** Refreshes the VIP or trial time display once. */
    fun checkVipStatus() {
        lifecycleScope.launch { collectRemainingTime { vipTimeCallback(it) } }
    }

    /** On each connected event: the VIP time label shows while some time is left. */
    fun refreshVipState() {
        setVipStatusVisible(Utils.isVipExpired())
    }

    /** Connected as VIP or after the trial: no trial countdown runs. */
    fun showPremiumDialog() {
        trialTimer?.cancel()
        trialTimer = null
    }

    /** Connected in the unused trial: counts down to TRIAL_VIP_END_TIME (TrialVipCountDownTimer). */
    fun startVpnFlow() {
        if (trialTimer != null) return
        val endTime = MmkvDataManager.trialVipEndTime
        trialTimer = TrialVipCountDownTimer((endTime - Utils.currentTimeSeconds()) * 1000, this, endTime).start()
    }

    /** VIP or trial time ran out while connected: the VPN stops. */
    fun onVipActive() {
        context?.let { Utils.stopVService(it) }
    }

    fun setStatusText(text: String) {
        binding?.vipTimeText?.apply {
            visibility = View.VISIBLE
            this.text = text
        }
    }

    fun setVipStatusVisible(visible: Boolean) {
        binding?.vipTimeLabel?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /** After sign-up: the next resume asks for the system config again. */
    fun reloadState() {
        MmkvDataManager.clearMainRefreshTime()
    }

    fun refreshViews() {
        checkVipStatus()
    }

    /** The invite reward: RecommendRewardDialogListener opens the share tab or refreshes the time. */
    fun showShareRewardDialog(text: String) {
        CommonDialogFragment.newInstance(
            getString(R.string.dialog_title), getString(R.string.recommend_reward_tips, text),
            getString(R.string.close), getString(R.string.share_now), RecommendRewardDialogListener(this)
        ).show(childFragmentManager, "RecommendRewardDialogFragment")
    }
}
