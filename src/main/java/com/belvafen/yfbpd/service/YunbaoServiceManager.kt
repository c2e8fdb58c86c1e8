/*
 * Drives the v2ray core that runs inside the VPN service and reports each session's state to the
 * UI. Callers start the service with intent extras; the service then calls startV2rayPoint, which
 * picks a node config (the stored selection, or an emergency override), sets routing, runs the
 * core and publishes the result through messages, LiveData and a foreground notification. The
 * session fields are shared under sessionLock, and an emergency session clears them when it ends
 * or fails to start. For a normal session, one health-check job runs once the VPN has reported
 * ready and the core is running: it saves a working node on success, and on failure stores flags,
 * stops the VPN and alerts the user. serviceControl must be set before any start, because
 * callbacks, notifications and the receiver all reach the service through it.
 */
package com.belvafen.yfbpd.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.emergency.EmergencyNodePolicy
import com.belvafen.yfbpd.emergency.EmergencyNodeStore
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.util.AppForegroundTracker
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.MessageUtil
import com.belvafen.yfbpd.util.NodeCheckUiNotifier
import com.belvafen.yfbpd.util.NodeHealthCheckPolicy
import com.belvafen.yfbpd.util.NotificationUtil
import com.belvafen.yfbpd.util.TimeUtils
import com.belvafen.yfbpd.util.Utils
import go.Seq
import java.lang.ref.SoftReference
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import libv2ray.Libv2ray
import libv2ray.V2RayPoint
import libv2ray.V2RayVPNServiceSupportsSet
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.ErrorLogger

/**
 * The lint suppression covers the notification builder and manager, which the object takes from
 * the service and keeps for the life of the process.
 */
@SuppressLint("StaticFieldLeak")
object YunbaoServiceManager {
    /**
     * Holds the status code and the full body text of one probe; the body is an empty string when
     * the response has none.
     */
    data class NodeHealthCheckResponse(
        val code: Int,
        val body: String
    )

    /**
     * The foreground notification id passed to startForeground and later removed by
     * stopForeground.
     */
    private const val NOTIFICATION_ID = 1
    /**
     * The request codes for the two PendingIntents built in showNotification: the content tap and
     * the stop action.
     */
    private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    private const val NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1
    /**
     * How long stopV2rayPoint waits for stopLoop before it logs a warning and finishes the
     * teardown anyway.
     */
    private const val STOP_LOOP_TIMEOUT_MS = 3000L
    /**
     * Set to the wall-clock time each time the core's setup callback starts the VPN.
     */
    private var lastQueryTime = 0L
    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: NotificationManager? = null
    /**
     * A single receiver instance, registered on each successful trip through startV2rayPoint and
     * unregistered in stopV2rayPoint.
     */
    private val mMsgReceive = ReceiveMessageHandler()
    /**
     * The emergency fields are written together under sessionLock in startV2rayPoint. Receiver key
     * 5 reads them back to restart the core with the same overrides.
     */
    private var currentEmergencyNodeConfig: String? = null
    private var currentEmergencyDirectConfigure: String? = null
    private var currentEmergencyRequestId: Long? = null
    /**
     * Cancelled before a new check is scheduled and on stop, so that at most one check job is live
     * at a time.
     */
    private var nodeCheckJob: Job? = null
    /**
     * SupervisorJob keeps a failed check or failure-handling coroutine from cancelling the scope,
     * so later launches still run.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val sessionLock = Any()
    private var currentSessionMode: VpnSessionMode = VpnSessionMode.NORMAL
    /**
     * The config of the running normal session. A passing health check saves it as a working node
     * only if it is still equal to this value. It is null in emergency sessions.
     */
    private var pendingNormalNodeConfig: String? = null
    /**
     * Each health probe fails after at most 4 seconds for connect, read or write.
     */
    private val nodeCheckClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .build()

    /**
     * Every caller in this file holds sessionLock. It returns the state to NORMAL with no
     * emergency data and no pending node.
     */
    private fun clearEmergencySessionLocked() {
        currentSessionMode = VpnSessionMode.NORMAL
        currentEmergencyNodeConfig = null
        currentEmergencyDirectConfigure = null
        currentEmergencyRequestId = null
        pendingNormalNodeConfig = null
    }

    /**
     * Each assignment, null included, points the Go runtime at the service's application context
     * and re-initialises the v2ray environment with an asset directory.
     */
    var serviceControl: SoftReference<ServiceControl>? = null
        set(value) {
            field = value
            Seq.setContext(value?.get()?.getService()?.applicationContext)
            val service = value?.get()?.getService()
            // Asset directory for the v2ray core; external storage preferred, internal as fallback
            val assetPath = if (service == null) {
                ""
            } else {
                // getExternalFilesDir returns null when external storage is unavailable. getDir
                // then creates or returns a private internal directory instead.
                service.getExternalFilesDir("assets")?.absolutePath
                    ?: service.getDir("assets", Context.MODE_PRIVATE).absolutePath
            }
            // Runs on every assignment; clearing the reference passes an empty path.
            Libv2ray.initV2Env(assetPath)
        }

    /**
     * A single core instance created when the object initialises and reused by every session. The
     * second argument is true on API 25 and above.
     */
    val v2rayPoint: V2RayPoint =
        Libv2ray.newV2RayPoint(V2RayCallback(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)

    /**
     * Always returns the same non-null point; only the declared type is nullable.
     */
    fun getV2RayPoint(): V2RayPoint? = v2rayPoint

    /**
     * Handles broadcasts that carry an int "key". The screen on, off and user-present actions
     * carry no key, so getIntExtra yields 0 and no branch matches. Nothing is done while
     * serviceControl is unset.
     */
    class ReceiveMessageHandler : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val serviceControl = serviceControl?.get() ?: return
            // A null intent makes the subject null, and no branch runs.
            when (intent?.getIntExtra("key", 0)) {
                1 -> {
                    // Answers 11 only when the core is running in a normal session; an emergency
                    // session answers 12 even while the core runs.
                    if (v2rayPoint.isRunning && currentSessionMode == VpnSessionMode.NORMAL) {
                        MessageUtil.sendFromVpnService(serviceControl.getService(), 11)
                    } else {
                        MessageUtil.sendFromVpnService(serviceControl.getService(), 12)
                    }
                }

                // Keys 2 and 3 are accepted and ignored.
                2,
                3 -> {
                }

                5 -> {
                    // Takes the four values under one lock so they all come from the same session.
                    // startV2rayPoint is then called outside the lock; it takes the lock itself
                    // and may block.
                    val startConfig = synchronized(sessionLock) {
                        Triple(
                            currentEmergencyNodeConfig,
                            currentEmergencyDirectConfigure,
                            currentEmergencyRequestId
                        ) to (currentSessionMode == VpnSessionMode.EMERGENCY)
                    }
                    startV2rayPoint(
                        nodeConfigOverride = startConfig.first.first,
                        directConfigureOverride = startConfig.first.second,
                        isEmergency = startConfig.second,
                        emergencyRequestId = startConfig.first.third
                    )
                }

                // Key 4 is what the notification's stop action sends.
                4 -> {
                    serviceControl.stopVpn()
                }
            }
        }
    }

    /**
     * The node config, direct rules and request id reach the service as intent extras; they are
     * added only on this emergency path.
     */
    fun startEmergencyV2Ray(context: Context, nodeConfig: String, directConfigure: String, requestId: Long) {
        startServiceInternal(context, true, nodeConfig, directConfigure, requestId)
    }

    /**
     * Sends only extra_is_emergency=false, so the service takes the stored selection.
     */
    fun startV2Ray(context: Context) {
        startServiceInternal(context)
    }

    /**
     * Turns the stored AUTO_CONFIGURE JSON into a compact routing block. It returns null on an
     * empty value, a missing routing or rules entry, no usable domains, or any parse error. For
     * example, rules [{proxy:["A.com","a.com"]},{direct:["b.com"]},{direct:["B.com","c.com"]}]
     * become one proxy rule ["a.com"] followed by one direct rule ["b.com","c.com"], provided
     * Utils.isValidHost accepts those hosts.
     */
    private fun buildGlobalDirectConfigure(): String? {
        val raw = MmkvDataManager.getPrimaryMmkv()
            ?.decodeString("AUTO_CONFIGURE", "")
            ?.trim()
            .orEmpty()
        if (raw.isEmpty()) {
            return null
        }
        return try {
            val source = JsonParser.parseString(raw).asJsonObject
            // If routing or rules exists but is not of the expected JSON type, the cast throws and
            // the catch below returns null.
            val routing = source.getAsJsonObject("routing") ?: return null
            val rules = routing.getAsJsonArray("rules") ?: return null
            val proxyRules = JsonArray()
            val directRules = JsonArray()
            val directDomains = JsonArray()
            val directDomainSet = HashSet<String>()

            rules.forEach { element ->
                if (!element.isJsonObject) return@forEach
                val rule = element.asJsonObject
                val tag = rule.get("outboundTag")?.asString ?: return@forEach
                val domains = rule.getAsJsonArray("domain") ?: return@forEach
                when (tag) {
                    "proxy" -> {
                        // Proxy domains are de-duplicated within each rule only, and each source
                        // rule keeps its own output rule in the original order.
                        val normalized = JsonArray()
                        val seen = HashSet<String>()
                        domains.forEach { domainElement ->
                            val domain = domainElement.asString.trim().lowercase(Locale.US)
                            if (Utils.isValidHost(domain) && seen.add(domain)) {
                                normalized.add(domain)
                            }
                        }
                        if (normalized.size() > 0) {
                            val proxyRule = JsonObject()
                            proxyRule.addProperty("type", "field")
                            proxyRule.add("domain", normalized)
                            proxyRule.addProperty("outboundTag", "proxy")
                            proxyRules.add(proxyRule)
                        }
                    }

                    "direct" -> {
                        // Direct domains are de-duplicated across every direct rule through the
                        // shared set, then gathered into a single rule.
                        domains.forEach { domainElement ->
                            val domain = domainElement.asString.trim().lowercase(Locale.US)
                            if (Utils.isValidHost(domain) && directDomainSet.add(domain)) {
                                directDomains.add(domain)
                            }
                        }
                    }
                }
            }

            if (directDomains.size() > 0) {
                val directRule = JsonObject()
                directRule.addProperty("type", "field")
                directRule.add("domain", directDomains)
                directRule.addProperty("outboundTag", "direct")
                directRules.add(directRule)
            }

            // All proxy rules come before the direct rule. A domain listed under both tags is
            // therefore matched as proxy, since the core checks routing rules in list order.
            val mergedRules = JsonArray()
            proxyRules.forEach(mergedRules::add)
            directRules.forEach(mergedRules::add)
            // An empty result gives null. startV2rayPoint then clears directConfigure instead of
            // keeping the old rules.
            if (mergedRules.size() <= 0) {
                return null
            }

            val routingObject = JsonObject()
            routingObject.addProperty("domainStrategy", "IPIfNonMatch")
            routingObject.add("rules", mergedRules)
            val output = JsonObject()
            output.add("routing", routingObject)
            Gson().toJson(output)
        } catch (e: Exception) {
            ErrorLogger.log("buildGlobalDirectConfigureFromStoredConfig failed: ", e.message, null)
            null
        }
    }

    /**
     * Builds an explicit intent for YunbaoVpnService. Emergency extras are added only when
     * isEmergency is true, and the request id only when it is non-null. Any exception from
     * startService, such as a refused start from the background on newer Android versions, is
     * logged and swallowed, so callers get no failure signal.
     */
    private fun startServiceInternal(
        context: Context,
        isEmergency: Boolean = false,
        nodeConfig: String? = null,
        directConfigure: String? = null,
        requestId: Long? = null
    ) {
        try {
            val intent = Intent(context.applicationContext, YunbaoVpnService::class.java).apply {
                putExtra("extra_is_emergency", isEmergency)
                if (isEmergency) {
                    putExtra("extra_emergency_node_config", nodeConfig)
                    putExtra("extra_emergency_direct_configure", directConfigure)
                    requestId?.let { putExtra("extra_emergency_request_id", it) }
                }
            }
            context.startService(intent)
        } catch (e: Exception) {
            LogUtils.info(e.toString())
        }
    }

    /**
     * Calls the same Utils.stopVService that handleNodeCheckFailed uses.
     */
    fun stopEmergencyV2Ray(context: Context) {
        Utils.stopVService(context)
    }

    /**
     * Callbacks from the core. Status reports and prepare are acknowledged with 0 and do nothing
     * else.
     */
    class V2RayCallback : V2RayVPNServiceSupportsSet {
        override fun onEmitStatus(code: Long, status: String?): Long {
            return 0
        }

        override fun prepare() = 0L

        override fun protect(fd: Long): Boolean {
            // Exempts the core's socket from the VPN through VpnService.protect, so its own
            // traffic does not loop back into the tunnel. It reports true when no service is
            // attached.
            return serviceControl?.get()?.getService()?.protect(fd.toInt()) ?: true
        }

        /**
         * Returns 0 after the service starts the VPN, and -1 when the service is gone or startVpn
         * throws.
         */
        override fun setup(conf: String): Long {
            val control = serviceControl?.get() ?: return -1L
            return try {
                control.startVpn()
                lastQueryTime = System.currentTimeMillis()
                0
            } catch (e: Exception) {
                LogUtils.info(e.toString())
                -1L
            }
        }

        /**
         * Mirrors setup: it asks the service to stop the VPN and returns -1 when the service is
         * gone or the call throws.
         */
        override fun shutdown(): Long {
            val control = serviceControl?.get() ?: return -1L
            return try {
                control.stopVpn()
                0
            } catch (e: Exception) {
                LogUtils.info(e.toString())
                -1L
            }
        }
    }

    /**
     * Called with no arguments for a normal start, or with overrides for an emergency start.
     * VpnStartGate decides whether to go on, return quietly, or signal an emergency failure. After
     * a start attempt, the outcome is judged only by v2rayPoint.isRunning.
     */
    fun startV2rayPoint(
        nodeConfigOverride: String? = null,
        directConfigureOverride: String? = null,
        isEmergency: Boolean = false,
        emergencyRequestId: Long? = null
    ) {
        val sessionMode = if (isEmergency) VpnSessionMode.EMERGENCY else VpnSessionMode.NORMAL
        val service = serviceControl?.get()?.getService()
        // An emergency session uses only the override and never falls back to the stored
        // selection.
        val selectedConfig = when (sessionMode) {
            VpnSessionMode.EMERGENCY -> nodeConfigOverride
            VpnSessionMode.NORMAL -> MmkvDataManager.getSelectedServer()
        }
        when (
            val outcome = VpnStartGate.evaluate(
                isEmergency = isEmergency,
                hasService = service != null,
                hasSelectedConfig = !selectedConfig.isNullOrEmpty(),
                isRunning = v2rayPoint.isRunning
            )
        ) {
            VpnStartGate.Outcome.PROCEED -> Unit

            VpnStartGate.Outcome.RETURN_SILENTLY -> {
                return
            }

            VpnStartGate.Outcome.SIGNAL_EMERGENCY_ENVIRONMENT_FAILURE,
            VpnStartGate.Outcome.SIGNAL_EMERGENCY_NODE_FAILURE -> {
                // Falls back to the application context when the service is gone. If reading the
                // application throws, runCatching yields null and the failure signal is skipped
                // with a warning.
                val failureContext: Context? =
                    service ?: runCatching { YunbaoApplication.application }.getOrNull()
                sendEmergencyStartFailureImmediately(
                    context = failureContext,
                    requestId = emergencyRequestId,
                    removeNode = outcome == VpnStartGate.Outcome.SIGNAL_EMERGENCY_NODE_FAILURE
                )
                return
            }
        }

        // Checks again after the gate. If the core is already running, an emergency start reports
        // failure without removing its node, and a normal start returns quietly.
        val normalizedService = service ?: return
        val normalizedSelection = selectedConfig ?: return
        if (v2rayPoint.isRunning) {
            if (isEmergency) {
                sendEmergencyStartFailureImmediately(normalizedService, emergencyRequestId, removeNode = false)
                return
            }
            return
        }

        // All session fields are replaced together. Only a normal session records a pending node
        // for the health check to save.
        synchronized(sessionLock) {
            currentSessionMode = sessionMode
            currentEmergencyNodeConfig = nodeConfigOverride
            currentEmergencyDirectConfigure = directConfigureOverride
            currentEmergencyRequestId = emergencyRequestId
            pendingNormalNodeConfig = if (!isEmergency) normalizedSelection else null
        }
        // Resetting the flags means the new session needs a fresh onVpnReady and a successful
        // start before it can schedule. Clearing lastNodeCheckTaskId makes any job left from the
        // last session see itself as stale and do nothing.
        isVpnReadyForCheck = false
        isVpnRunningForCheck = false
        hasScheduledNodeCheck = false
        lastNodeCheckTaskId = null

        try {
            // Listens for the app's service action and for screen events. A failed registration is
            // logged and the start goes on without the receiver.
            val mFilter = IntentFilter("com.belvafen.yfbpd.action.service").apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // FLAG_RECEIVER_NOT_EXPORTED補助
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                normalizedService.registerReceiver(mMsgReceive, mFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                ContextCompat.registerReceiver(
                    normalizedService,
                    mMsgReceive,
                    mFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
        } catch (e: Exception) {
            LogUtils.info(e.toString())
        }

        v2rayPoint.configureFileContent = normalizedSelection
        // Route mode 0 uses AUTO_CONFIGURE unchanged, and mode 1 uses the filtered rules. For any
        // other mode on a normal start, directConfigure keeps whatever value the shared point
        // already holds.
        val routeMode = MmkvDataManager.getRouteMode()
        v2rayPoint.setRoutingMode(routeMode.toLong())

        if (isEmergency) {
            v2rayPoint.directConfigure = directConfigureOverride.orEmpty()
        } else if (routeMode == 0) {
            // With a default of "", decodeString gives null only when the primary store is
            // unavailable. The start then ends here, before the core loop runs.
            val autoConfigure = MmkvDataManager.getPrimaryMmkv()
                ?.decodeString("AUTO_CONFIGURE", "")
                ?: return
            v2rayPoint.directConfigure = autoConfigure
        } else if (routeMode == 1) {
            val globalDirectConfigure = buildGlobalDirectConfigure()
            if (!globalDirectConfigure.isNullOrEmpty()) {
                v2rayPoint.directConfigure = globalDirectConfigure
            } else {
                // No usable rules: the previous session's rules on the shared core are dropped.
                v2rayPoint.directConfigure = ""
            }
        }

        try {
            // An exception from runLoop is only logged; the isRunning check below decides the
            // outcome.
            v2rayPoint.runLoop(false)
        } catch (e: Exception) {
            LogUtils.info(e.toString())
        }

        // On success the notification is shown. A normal session sends 31, posts true, marks
        // itself running and tries to schedule the check, which happens only if onVpnReady has
        // already arrived.
        if (v2rayPoint.isRunning) {
            showNotification()
            if (sessionMode == VpnSessionMode.NORMAL) {
                MessageUtil.sendFromVpnService(normalizedService, 31)
                YunbaoApplication.launchStateLiveData.postValue(true)
                isVpnRunningForCheck = true
                tryScheduleNodeHealthCheck()
            } else {
                sendEmergencyStateToUi(normalizedService, 31, emergencyRequestId)
            }
        } else {
            // On failure the notification is removed. A normal session sends 32 and posts false.
            // An emergency session clears its state and sends 32 asking the UI to remove the node.
            cancelNotification()
            if (sessionMode == VpnSessionMode.NORMAL) {
                MessageUtil.sendFromVpnService(normalizedService, 32)
                YunbaoApplication.launchStateLiveData.postValue(false)
                isVpnRunningForCheck = false
            } else {
                synchronized(sessionLock) {
                    clearEmergencySessionLocked()
                }
                sendEmergencyStateToUi(normalizedService, 32, emergencyRequestId, removeNode = true)
            }
        }
    }

    /**
     * Sends 32 straight to the activity with the emergency extras. Unlike sendEmergencyStateToUi,
     * the remove flag is always included here.
     */
    private fun sendEmergencyStartFailureImmediately(context: Context?, requestId: Long?, removeNode: Boolean) {
        if (context == null) {
            LogUtils.warn("skip emergency start failure signal: no context, requestId=$requestId", null)
            return
        }
        MessageUtil.sendToActivity(context, 32) { putEmergencyStateExtras(requestId, removeNode, this) }
    }

    /**
     * Always marks the intent as emergency and always writes the remove flag. The request id is
     * added only when present.
     */
    fun putEmergencyStateExtras(requestId: Long?, removeNode: Boolean, intent: Intent) {
        intent.putExtra("extra_is_emergency", true)
        requestId?.let {
            intent.putExtra("extra_emergency_request_id", it)
        }
        intent.putExtra("extra_emergency_remove_node", removeNode)
    }

    /**
     * Reads the session mode before any state is cleared, then cancels the check job and resets
     * the check flags before stopping the core. The remaining steps run even if stopLoop times out
     * or throws.
     */
    fun stopV2rayPoint() {
        val serviceControl = serviceControl?.get() ?: return
        val service = serviceControl.getService()
        val sessionMode = synchronized(sessionLock) { currentSessionMode }
        nodeCheckJob?.cancel()
        nodeCheckJob = null
        lastNodeCheckTaskId = null
        isVpnReadyForCheck = false
        isVpnRunningForCheck = false
        hasScheduledNodeCheck = false
        if (v2rayPoint.isRunning) {
            try {
                // A false result is taken to mean stopLoop did not finish within the timeout. The
                // teardown goes on regardless.
                val stopResult = BlockingOperationAwaiter.await(STOP_LOOP_TIMEOUT_MS) { v2rayPoint.stopLoop() }
                if (!stopResult) {
                    LogUtils.warn("stopV2rayPoint timed out after ${STOP_LOOP_TIMEOUT_MS}ms", null)
                }
            } catch (e: Exception) {
                LogUtils.info("stopV2rayPoint error: ${e.message}")
            }
        }
        cancelNotification()
        if (sessionMode == VpnSessionMode.NORMAL) {
            MessageUtil.sendFromVpnService(service, 41)
            YunbaoApplication.launchStateLiveData.postValue(false)
            synchronized(sessionLock) {
                pendingNormalNodeConfig = null
            }
        } else {
            // The request id is read before the emergency state is cleared, so the stop message
            // can still carry it.
            val requestId = synchronized(sessionLock) { currentEmergencyRequestId }
            sendEmergencyStateToUi(service, 41, requestId)
            synchronized(sessionLock) {
                clearEmergencySessionLocked()
            }
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, such as when registration failed at start. The exception is logged here.
            service.unregisterReceiver(mMsgReceive)
        } catch (e: Exception) {
            LogUtils.info("Failed to unregister receiver: ${e.message}")
        }
    }

    /**
     * The remove flag is written only when a value is given. The success (31) and stop (41)
     * messages therefore carry no remove flag.
     */
    private fun sendEmergencyStateToUi(service: Service, what: Int, requestId: Long? = null, removeNode: Boolean? = null) {
        MessageUtil.sendToActivity(service, what) {
            putExtra("extra_is_emergency", true)
            requestId?.let {
                putExtra("extra_emergency_request_id", it)
            }
            removeNode?.let {
                putExtra("extra_emergency_remove_node", it)
            }
        }
    }

    /**
     * Promotes the service to the foreground with a tappable notification that has a stop action.
     * Channels exist only from Android O, so older versions pass an empty channel id.
     */
    private fun showNotification() {
        val serviceControl = serviceControl?.get() ?: return
        val service = serviceControl.getService()
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        } else {
            ""
        }

        // Activity起動用Intent
        val startMainIntent = Intent(service, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above; FLAG_UPDATE_CURRENT
        // refreshes any existing intent's extras.
        val contentPendingIntent = PendingIntent.getActivity(
            service,
            NOTIFICATION_PENDING_INTENT_CONTENT,
            startMainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BroadcastReceiver向けIntent（VPN停止用）
        val stopV2RayIntent = Intent("com.belvafen.yfbpd.action.service").apply {
            // Limiting the broadcast to this package lets the non-exported receiver get it, and
            // key 4 makes the receiver stop the VPN.
            setPackage("com.belvafen.yfbpd")
            putExtra("key", 4)
        }
        val stopV2RayPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_STOP_V2RAY,
            stopV2RayIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val useServerInfo = MmkvDataManager.getUseServerInfo()
        val conInfo = if (!useServerInfo.isNullOrEmpty()) {
            // The title uses the fourth "|"-separated field. For example, "a|b|c|name" gives the
            // connected text followed by "name".
            val serverInfo = useServerInfo.split("|")
            service.getString(R.string.connected) + serverInfo[3]
        } else {
            service.getString(R.string.connected) + service.getString(R.string.free_line)
        }
        mBuilder = NotificationCompat.Builder(service, channelId)
            .setSmallIcon(R.drawable.ic_launcher_round)
            .setContentTitle(conInfo)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent)
            .addAction(
                R.drawable.ic_delete_24dp,
                service.getString(R.string.notification_action_stop),
                stopV2RayPendingIntent
            )

        service.startForeground(NOTIFICATION_ID, mBuilder!!.build())
    }

    /**
     * Removes the foreground notification, using STOP_FOREGROUND_REMOVE from API 24 and the
     * boolean overload below it. mBuilder is cleared only if that call succeeds; errors are
     * logged.
     */
    fun cancelNotification() {
        val serviceControl = serviceControl?.get() ?: return
        val service = serviceControl.getService()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            } else {
                service.stopForeground(true)
            }
            mBuilder = null
        } catch (e: Exception) {
            LogUtils.info("cancelNotification error: ${e.message}")
        }
    }

    /**
     * The manager is fetched once and cached. The result is null only while no service is attached
     * and nothing has been cached yet.
     */
    private fun getNotificationManager(): NotificationManager? {
        if (mNotificationManager == null) {
            val serviceControl = serviceControl?.get() ?: return null
            val service = serviceControl.getService()
            mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return mNotificationManager
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelId = "YUNBAO_M_CH_ID"
        val channelName = "YunBao Background Service"
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        chan.lightColor = Color.DKGRAY
        chan.importance = NotificationManager.IMPORTANCE_NONE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        getNotificationManager()?.createNotificationChannel(chan)
        return channelId
    }

    // ノード死活監視用変数
    @Volatile
    private var hasScheduledNodeCheck = false

    /**
     * Identifies the current check job, using the time it was scheduled. Jobs compare their own id
     * with it before each step, so any newer schedule, start or stop makes them stop acting.
     */
    @Volatile
    internal var lastNodeCheckTaskId: Long? = null

    /**
     * Set by onVpnReady; cleared on start and stop.
     */
    @Volatile
    private var isVpnReadyForCheck = false

    /**
     * Set only after a normal session's core reports running; cleared on start failure and on
     * stop.
     */
    @Volatile
    internal var isVpnRunningForCheck = false

    // ノード死活監視メソッド
    private suspend fun isNodeHealthCheckOk(target: NodeHealthCheckPolicy.HealthCheckTarget): Boolean {
        val response = fetchNodeHealthCheck(target.url)
        return when (target.type) {
            NodeHealthCheckPolicy.HealthCheckTargetType.SERVER_OK_BODY -> {
                response.code in 200..299 && response.body.trim().contains("OK")
            }

            NodeHealthCheckPolicy.HealthCheckTargetType.HTTP_204 -> {
                response.code == 204
            }
        }
    }

    /**
     * Runs the blocking call on the caller's thread, which is the IO dispatcher for scheduled
     * checks. Cancelling the coroutine cancels the call, which makes execute throw. The isActive
     * checks stop a cancelled continuation from being resumed, and use closes the response after
     * the body is read in full.
     */
    private suspend fun fetchNodeHealthCheck(url: String): NodeHealthCheckResponse {
        val request = Request.Builder().url(url).build()
        return suspendCancellableCoroutine { continuation ->
            val call = nodeCheckClient.newCall(request)
            // Abort the blocking request when the coroutine is cancelled
            continuation.invokeOnCancellation { call.cancel() }
            try {
                call.execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (continuation.isActive) {
                        continuation.resume(NodeHealthCheckResponse(code = response.code, body = body))
                    }
                }
            } catch (e: Exception) {
                if (continuation.isActive) {
                    continuation.resumeWithException(e)
                }
            }
        }
    }

    /**
     * On the JVM, the imported CancellationException is the one coroutines use, so cancelling the
     * job still cancels the probe. Any other error is logged and counts as a failed probe.
     */
    internal suspend fun performNodeHealthCheck(target: NodeHealthCheckPolicy.HealthCheckTarget): Boolean {
        return try {
            isNodeHealthCheckOk(target)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorLogger.log("Error in node health check: ", e.message, null)
            false
        }
    }

    /**
     * Builds one body-checking target per base URL, with the query appended, plus a 204 fallback
     * taken from the configured URL or a public generate_204 endpoint. Each probe returns false
     * without a request once the task is stale or the VPN has stopped.
     */
    internal suspend fun performAnyNodeHealthCheck(
        domains: List<String>,
        queryParams: String,
        taskId: Long
    ): Boolean {
        val prioritizedTargets = NodeHealthCheckPolicy.buildBaseUrls(domains)
            .map { baseUrl ->
                NodeHealthCheckPolicy.HealthCheckTarget(
                    url = "$baseUrl$queryParams",
                    type = NodeHealthCheckPolicy.HealthCheckTargetType.SERVER_OK_BODY
                )
            }
        val fallbackTarget = NodeHealthCheckPolicy.HealthCheckTarget(
            url = NodeHealthCheckPolicy.fallbackUrlSetting ?: "http://www.gstatic.com/generate_204",
            type = NodeHealthCheckPolicy.HealthCheckTargetType.HTTP_204
        )
        return NodeHealthCheckPolicy.checkAnyTarget(prioritizedTargets, fallbackTarget) { target ->
            if (lastNodeCheckTaskId != taskId || !isVpnRunningForCheck) {
                false
            } else {
                performNodeHealthCheck(target)
            }
        }
    }

    /**
     * The task id is the current time in milliseconds. The candidate node is read when the check
     * is scheduled, not when it finishes, so a node change in between keeps it from being saved.
     */
    private fun scheduleNodeHealthCheck(domains: List<String>) {
        val serviceControl = serviceControl?.get() ?: return
        val service = serviceControl.getService()
        val taskId = System.currentTimeMillis()
        val candidateNode =
            synchronized(sessionLock) {
                pendingNormalNodeConfig
            }
        lastNodeCheckTaskId = taskId

        nodeCheckJob?.cancel()
        nodeCheckJob = serviceScope.launch(Dispatchers.IO) {
            // Exits before any work if a newer task replaced this one or the VPN stopped between
            // launch and run.
            if (lastNodeCheckTaskId != taskId || !isVpnRunningForCheck) {
                return@launch
            }

            // Any of these stored values being null ends this check job.
            val uuid = MmkvDataManager.getClientId() ?: return@launch
            val code = MmkvDataManager.getShareCode() ?: return@launch
            val recommCode = MmkvDataManager.getRecommendCode() ?: return@launch
            val version = Utils.getAppVersionName(YunbaoApplication.application)
            val installTime = TimeUtils.formatDate(MmkvDataManager.getInstallTime() ?: return@launch)
            val questTime = System.currentTimeMillis().toString()
            val routeMode = MmkvDataManager.getRouteMode()
            val nodeId = MmkvDataManager.getPrimaryMmkv()?.decodeInt("SELECTED_NODE_ID", 0)
            // A missing primary store makes node_id the text "null", since a null Int renders that
            // way in a string template.
            val queryParams = "/healthcheck/howareyou.txt?" +
                    "uuid=$uuid&" +
                    "code=$code&" +
                    "recomm_code=$recommCode&" +
                    "version=$version&" +
                    "install_time=$installTime&" +
                    "quest_time=$questTime&" +
                    "platform=android&" +
                    "protocol=1&" +
                    "route_mode=$routeMode&" +
                    "node_id=$nodeId"

            // Success or failure is acted on only while this task is still current and the VPN
            // still running; a stale task's result is dropped.
            val isAnyNodeOk = performAnyNodeHealthCheck(domains, queryParams, taskId)
            if (isAnyNodeOk && lastNodeCheckTaskId == taskId && isVpnRunningForCheck) {
                learnPendingNormalNodeAfterHealthCheck(isAnyNodeOk, candidateNode)
            }

            if (!isAnyNodeOk && lastNodeCheckTaskId == taskId && isVpnRunningForCheck) {
                LogUtils.info("Node health check failed, handling failure (taskId=$taskId)")
                handleNodeCheckFailed(service.applicationContext, taskId)
            }
        }
    }

    /**
     * Under the lock, it returns early unless the session is normal, the VPN is running and the
     * trimmed candidate equals the trimmed pending node. The return inside synchronized leaves the
     * whole function.
     */
    internal fun learnPendingNormalNodeAfterHealthCheck(
        healthCheckOk: Boolean,
        candidateNode: String?
    ) {
        val learnedNode = synchronized(sessionLock) {
            if (currentSessionMode != VpnSessionMode.NORMAL || !isVpnRunningForCheck) {
                return
            }
            val normalizedCandidate = candidateNode?.trim().orEmpty()
            if (
                !healthCheckOk ||
                normalizedCandidate.isEmpty() ||
                normalizedCandidate != pendingNormalNodeConfig?.trim().orEmpty()
            ) {
                return
            }
            candidateNode?.trim() ?: return
        }
        val repository = EmergencyNodeStore.repository
        val normalizedNode = learnedNode.trim()
        // The normalized list is saved back even when nothing is added. Adding to a full list
        // drops the new node: [A,B,C] plus D becomes [A,B,C,D], and take(3) leaves [A,B,C].
        var nodes = EmergencyNodePolicy.normalizeNodes(repository.loadNodes())
        // Remember at most three working nodes
        if (normalizedNode.isNotEmpty() && !nodes.contains(normalizedNode)) {
            nodes = (nodes + listOf(normalizedNode)).distinct().take(3)
        }
        repository.store.saveNodes(nodes)
    }

    /**
     * Ignored in emergency sessions. Either this call or a successful start may arrive second, and
     * whichever does triggers the scheduling.
     */
    fun onVpnReady() {
        if (currentSessionMode == VpnSessionMode.EMERGENCY) {
            return
        }
        isVpnReadyForCheck = true
        tryScheduleNodeHealthCheck()
    }

    @Synchronized
    private fun tryScheduleNodeHealthCheck() {
        // VPN起動準備完了、通常VPNが起動している、まだ実行されていない場合のみ実行
        if (isVpnReadyForCheck &&
            isVpnRunningForCheck &&
            !hasScheduledNodeCheck
        ) {
            val healthCheckDomains = MmkvDataManager.getHealthCheckDomains()
            hasScheduledNodeCheck = true
            scheduleNodeHealthCheck(healthCheckDomains)
        }
    }

    fun handleNodeCheckFailed(context: Context, taskId: Long) {
        // Runs on the main thread, where LiveData.value and the resumed activity are read.
        serviceScope.launch(Dispatchers.Main) {
            LogUtils.info("YunbaoServiceManager handleNodeCheckFailed - taskId: $taskId")

            // MMKVにステータス保存
            MmkvDataManager.getUserMmkv()?.encode("NODE_CHECK_FAILED_STATUS", true)
            // The failure flags are kept unless a snackbar is shown below, so the notification
            // path leaves them for later handling.
            MmkvDataManager.getUserMmkv()?.encode("NODE_CHECK_FAILED_TASK_ID", taskId)

            // FASTEST_NODEに関するすべての情報をクリア
            MmkvDataManager.encryptedStore.remove("FASTEST_NODE_ID")
            MmkvDataManager.encryptedStore.remove("FASTEST_NODE_DATA")
            MmkvDataManager.encryptedStore.remove("FASTEST_NODE_CACHE_TIME")
            MmkvDataManager.encryptedStore.remove("FASTEST_NODE_CACHE_DURATION")

            // Android 13以上の場合は通知権限フラグを設定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a missing notification permission is also recorded, since the
                // notification below needs it.
                if (!NotificationUtil.hasNotificationPermission(context)) {
                    MmkvDataManager.getUserMmkv()?.encode("NOTIFICATION_PERMISSION_NEEDED", true)
                }
            }

            // VPNが接続されている場合は切断
            if (YunbaoApplication.launchStateLiveData.value == true) {
                // Stops the VPN only when the last launch state is true.
                Utils.stopVService(context)
            }

            // 優先順位: フォアグラウンド時はSnackbar、非フォアグラウンド時はプッシュ通知
            val isAppInForeground = AppForegroundTracker.isForeground
            // Counts as shown only when the app is in the foreground, the resumed activity is
            // still reachable, and the notifier returns true.
            val snackbarShown =
                isAppInForeground &&
                        AppForegroundTracker.resumedActivity?.get()?.let { activity ->
                            NodeCheckUiNotifier.showNodeCheckSnackbar(activity)
                        } == true

            if (snackbarShown) {
                MmkvDataManager.getUserMmkv()?.remove("NODE_CHECK_FAILED_STATUS")
                MmkvDataManager.getUserMmkv()?.remove("NODE_CHECK_FAILED_TASK_ID")
            } else {
                // 非フォアグラウンド時のプッシュ通知のみ表示
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From Android 13 the notification is shown only with permission; without it,
                    // the stored flags are the only record of the failure.
                    if (NotificationUtil.hasNotificationPermission(context)) {
                        NotificationUtil.showNodeCheckNotification(context)
                    }
                } else {
                    NotificationUtil.showNodeCheckNotification(context)
                }
            }
        }
    }
}
