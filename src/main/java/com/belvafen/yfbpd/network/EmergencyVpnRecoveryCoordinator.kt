/*
 * Runs at most one emergency VPN recovery at a time: concurrent callers of recover share one
 * lazily started job, which tries stored emergency v2ray nodes in order until one connects or the
 * overall time runs out. Each node attempt gets a fresh request id and a pair of start and stop
 * signals from the registry. The service is asked to start or stop V2Ray, and a broadcast receiver
 * on the application context completes those signals by request id. While recovery runs, the
 * foreground BaseActivity shows a loading message and uiState is true; cleanup stops the last
 * attempt and resets both. tearDown unregisters the receiver and cancels the scope.
 */
package com.belvafen.yfbpd.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import androidx.core.content.ContextCompat
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.emergency.EmergencyNodeStore
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.util.AppForegroundTracker
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.Utils
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object EmergencyVpnRecoveryCoordinator {

    /**
     * SupervisorJob keeps one failed recovery from cancelling the scope and with it later
     * recoveries; work runs on IO and hops to Main only for activity calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Guards recoveryJob, receiverContext and receiverRegistered, which different coroutines read
     * and write.
     */
    private val lock = Any()
    private val uiStateHolder = EmergencyRecoveryUiStateHolder()
    private val signalRegistry = EmergencyRecoverySignalRegistry()
    /**
     * Seeded with the current time and only incremented, so request ids are positive and
     * increasing; the receiver drops any id below zero, including the -1 default for a missing
     * extra.
     */
    private val requestCounter = AtomicLong(System.currentTimeMillis())

    /**
     * The shared recovery; callers that arrive while it is active await it rather than starting
     * their own.
     */
    private var recoveryJob: Deferred<Boolean>? = null
    private var receiverContext: Context? = null
    private var receiverRegistered = false

    /**
     * True from the start of a recovery that passed its checks until its cleanup finishes.
     */
    val uiState: StateFlow<Boolean> = uiStateHolder.state

    suspend fun recover(
        lines: List<*>,
        onEmergencyConnected: suspend (List<*>) -> Boolean
    ): Boolean {
        // Fast path: a caller arriving during an active recovery awaits the same result instead of
        // starting another.
        val running = synchronized(lock) { recoveryJob?.takeIf { it.isActive } }
        if (running != null) {
            return running.await()
        }
        // Created lazy so that, if another caller wins the race below, this one is cancelled
        // before performRecovery ever runs.
        val created = scope.async(start = CoroutineStart.LAZY) {
            performRecovery(lines, onEmergencyConnected)
        }
        // Re-checks under the lock because another caller may have installed its job between the
        // fast path and here.
        val active = synchronized(lock) {
            val existing = recoveryJob?.takeIf { it.isActive }
            if (existing != null) {
                existing
            } else {
                recoveryJob = created
                created
            }
        }
        if (active !== created) {
            created.cancel()
        } else {
            created.start()
        }
        return try {
            active.await()
        } finally {
            // Clears the slot only if it still holds this job, so a newer recovery installed
            // meanwhile is left alone.
            synchronized(lock) {
                if (recoveryJob === active) {
                    recoveryJob = null
                }
            }
        }
    }

    private suspend fun performRecovery(
        lines: List<*>,
        onEmergencyConnected: suspend (List<*>) -> Boolean
    ): Boolean {
        // Both checks return before the receiver, loading message or uiState are touched, so they
        // need no cleanup.
        if (YunbaoApplication.launchStateLiveData.value == true) {
            LogUtils.warn("EmergencyVpnRecoveryCoordinator skipped: normal VPN session is already active", null)
            return false
        }
        val activity = AppForegroundTracker.getResumedActivity<BaseActivity>()
        if (activity == null) {
            LogUtils.error("EmergencyVpnRecoveryCoordinator failed: no foreground BaseActivity", null)
            return false
        }
        val appContext = activity.applicationContext
        ensureReceiverRegistered(appContext)
        val loadingMessage = activity.getString(R.string.emergency_recovery_loading)
        withContext(Dispatchers.Main.immediate) {
            activity.showLoading(loadingMessage)
        }
        uiStateHolder.update(true)
        var currentAttempt: EmergencyRecoverySignalRegistry.AttemptSignals? = null
        return try {
            // VpnService.prepare returns null when the app already has VPN consent; otherwise the
            // intent goes to the activity, and a false answer ends recovery with false while the
            // finally block still runs.
            val permissionIntent = withContext(Dispatchers.Main.immediate) {
                VpnService.prepare(activity)
            }
            if (permissionIntent != null && !activity.requestEmergencyVpnPermission(permissionIntent)) {
                return false
            }
            val emergencyNodes = EmergencyNodeStore.repository.loadNodes()
            if (emergencyNodes.isEmpty()) {
                return false
            }
            val defaultSettings = Utils.defaultRoutingConfig()
            // Bounds the whole node loop, including start waits of up to 15 s and stops of up to 5
            // s; if every start wait times out and every stop takes the full 5 s, node three
            // starts at 40 s, the stop after it ends at 60 s, and started is null.
            val started = withTimeoutOrNull(60_000L) {
                // If every node is skipped or unusable the search yields null and the elvis gives
                // false, which is kept apart from the timeout's null.
                emergencyNodes.firstNotNullOfOrNull { node ->
                    // Each stored node is a whole v2ray config.
                    val config = EmergencyV2rayConfig(v2rayConfig = node)
                    val launch = EmergencyNodeConfigStore.prepareLaunch(config, appContext, defaultSettings)
                        ?: return@firstNotNullOfOrNull null
                    // An earlier node that never answered may still be starting: it is stopped and
                    // cleared before the next one starts.
                    currentAttempt?.takeUnless { it.startSignal.isCompleted }?.let {
                        stopEmergencyVpn(appContext, it)
                        signalRegistry.clearAttempt(it.requestId)
                    }
                    val requestId = requestCounter.incrementAndGet()
                    val signals = signalRegistry.registerAttempt(requestId)
                    currentAttempt = signals
                    // STARTED ends the loop with the callback's Boolean, since
                    // firstNotNullOfOrNull stops at any non-null value, even false; NODE_UNUSABLE
                    // yields null so the next node is tried; START_ENVIRONMENT_FAILED abandons the
                    // remaining nodes with false.
                    when (startEmergencyVpn(appContext, launch.v2rayConfig, launch.directConfigure, signals)) {
                        EmergencyStartResult.STARTED -> onEmergencyConnected(lines)
                        EmergencyStartResult.NODE_UNUSABLE -> null
                        EmergencyStartResult.START_ENVIRONMENT_FAILED -> {
                            return@withTimeoutOrNull false
                        }
                    }
                } ?: false
            }
            if (started == null) {
                LogUtils.error("EmergencyVpnRecoveryCoordinator timed out while trying emergency nodes", null)
            }
            started ?: false
        } finally {
            // The most recent attempt is stopped and cleared; an earlier one still starting was
            // before the next start. This also runs after a successful start or a cancellation,
            // so the emergency VPN is always torn down before returning.
            withContext(NonCancellable) {
                val attempt = currentAttempt
                if (attempt != null) {
                    stopEmergencyVpn(appContext, attempt)
                    signalRegistry.clearAttempt(attempt.requestId)
                }
                // Reset after the stop, so uiState stays true until the emergency VPN has been
                // asked to stop.
                uiStateHolder.update(false)
                withContext(Dispatchers.Main.immediate) {
                    activity.dismissLoading()
                }
            }
        }
    }

    /**
     * Unregister failures are swallowed by runCatching; cancelling the scope cancels a recovery in
     * progress, whose finally block still runs under NonCancellable.
     */
    fun tearDown() {
        synchronized(lock) {
            receiverContext?.let { context ->
                runCatching { context.unregisterReceiver(emergencyEventReceiver) }
            }
            receiverContext = null
            receiverRegistered = false
        }
        scope.cancel()
    }

    private fun ensureReceiverRegistered(context: Context) {
        synchronized(lock) {
            // Registered once and kept across recoveries until tearDown clears the flag.
            if (receiverRegistered) {
                return
            }
            // The application context keeps the receiver independent of the activity that started
            // recovery, and is stored so tearDown can unregister from it.
            val appContext = context.applicationContext
            val filter = IntentFilter("com.belvafen.yfbpd.action.activity")
            // Android 13 and later take the not-exported flag directly; ContextCompat covers older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(emergencyEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                ContextCompat.registerReceiver(
                    appContext,
                    emergencyEventReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
            receiverContext = appContext
            receiverRegistered = true
        }
    }

    private val emergencyEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val data = intent ?: return
            // Only broadcasts marked as emergency and carrying a non-negative request id reach the
            // signal registry.
            if (!data.getBooleanExtra("extra_is_emergency", false)) {
                return
            }
            val requestId = data.getLongExtra("extra_emergency_request_id", -1L)
            if (requestId < 0L) {
                return
            }
            // 31: emergency VPN connected, 32: service stopped the VPN, 41: service stopped V2Ray
            when (data.getIntExtra("key", 0)) {
                31 -> {
                    signalRegistry.completeStart(requestId, EmergencyStartResult.STARTED)
                }

                // The remove-node flag decides whether the loop moves to the next node or abandons
                // recovery.
                32 -> {
                    val removeNode = data.getBooleanExtra("extra_emergency_remove_node", false)
                    val result = if (removeNode) {
                        EmergencyStartResult.NODE_UNUSABLE
                    } else {
                        EmergencyStartResult.START_ENVIRONMENT_FAILED
                    }
                    signalRegistry.completeStart(requestId, result)
                }

                41 -> {
                    signalRegistry.completeStop(requestId)
                }
            }
        }
    }

    private suspend fun startEmergencyVpn(
        context: Context,
        v2rayConfig: String,
        directConfigure: String,
        signals: EmergencyRecoverySignalRegistry.AttemptSignals
    ): EmergencyStartResult {
        YunbaoServiceManager.startEmergencyV2Ray(
            context = context,
            nodeConfig = v2rayConfig,
            directConfigure = directConfigure,
            requestId = signals.requestId
        )
        // A node that reports nothing within 15 s counts as unusable, so the loop tries the next
        // node rather than failing outright.
        return withTimeoutOrNull(15_000L) {
            signals.startSignal.await()
        } ?: EmergencyStartResult.NODE_UNUSABLE
    }

    private suspend fun stopEmergencyVpn(
        context: Context,
        signals: EmergencyRecoverySignalRegistry.AttemptSignals
    ) {
        YunbaoServiceManager.stopEmergencyV2Ray(context)
        // The stop confirmation is awaited for at most 5 s and its absence is ignored, so a stop
        // holds up the caller no longer than that.
        withTimeoutOrNull(5_000L) {
            signals.stopSignal.await()
        }
    }

}
