/*
 * Sets up the process-wide application object. attachBaseContext publishes the instance, and
 * onCreate initializes MMKV, then stops early unless
 * AppSecurityManager.performSecurityCheckAndExit returns true. Past that check it registers a
 * DeviceIdentifier callback. While the first-launch flag holds, that callback picks a client id
 * through a fallback chain and passes it, with the install time, to
 * MmkvDataManager.initFirstLaunchIdentity. Setup then starts network monitoring, toasts,
 * foreground tracking and a receiver for clock, time zone and date changes, which onTerminate
 * releases along with the API and recovery resources.
 */
package com.belvafen.yfbpd

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IRegisterCallback
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.common.TimeChangedReceiver
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.network.EmergencyVpnRecoveryCoordinator
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.AppForegroundTracker
import com.belvafen.yfbpd.util.AppSecurityManager
import com.belvafen.yfbpd.util.FirebaseInitializer
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.NetworkMonitor
import com.belvafen.yfbpd.util.Utils
import com.tencent.mmkv.MMKV
import java.util.UUID
import kotlinx.coroutines.cancel
import unnamed.ErrorLogger

class YunbaoApplication : MultiDexApplication() {

    companion object {
        /**
         * Set in attachBaseContext, so it can be read from onCreate onward; because it is
         * lateinit, any read before that throws.
         */
        lateinit var application: YunbaoApplication
        val launchStateLiveData: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    }

    /**
     * Result of resolveFirstLaunchClientId; allSourcesInvalid is true only in the random UUID
     * case, and it is passed on as allowInvalidClientIdFallback.
     */
    private data class FirstLaunchClientIdResolution(
        val clientId: String,
        val allSourcesInvalid: Boolean
    )

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        application = this
    }

    private lateinit var networkMonitor: NetworkMonitor

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        // A false result ends onCreate here, so identifier registration, monitoring, toasts,
        // trackers and the time receiver are all skipped.
        if (!AppSecurityManager.performSecurityCheckAndExit(this)) {
            return
        }
        DeviceIdentifier.register(
            this, false,
            IRegisterCallback { clientId, e ->
                val application = this@YunbaoApplication
                val manager = MmkvDataManager

                val mmkv = MmkvDataManager.getUserMmkv()
                // A null user store or a stored false skips identity setup; an absent key counts
                // as a first launch.
                val isFirstLaunch = mmkv?.decodeBool("IS_FIRST_LAUNCH", true) == true

                if (isFirstLaunch) {
                    val resolvedClientId = resolveFirstLaunchClientId(clientId)
                    val normalizedClientId = resolvedClientId.clientId.trim()

                    if (normalizedClientId.isEmpty()) {
                        LogUtils.warn("skip first launch identity init: empty clientId", null)
                        e?.let { LogUtils.warn("clientId callback error: ${it.message}", it) }
                        return@IRegisterCallback
                    }

                    if (resolvedClientId.allSourcesInvalid) {
                        LogUtils.warn(
                            "all first-launch clientId sources are invalid, use fallback value=$normalizedClientId",
                            null
                        )
                    }

                    // Falls back to the current time only when the package lookup throws
                    // NameNotFoundException.
                    val installTime = try {
                        application.packageManager
                            .getPackageInfo(application.packageName, 0)
                            .firstInstallTime
                    } catch (packageManagerException: PackageManager.NameNotFoundException) {
                        LogUtils.warn(
                            "failed to query firstInstallTime, fallback to current time",
                            packageManagerException
                        )
                        System.currentTimeMillis()
                    }

                    // The returned flag only decides whether the success line is logged; any
                    // callback error is still logged afterward either way.
                    val isInitialized = manager.initFirstLaunchIdentity(
                        clientId = normalizedClientId,
                        installTime = installTime,
                        allowInvalidClientIdFallback = resolvedClientId.allSourcesInvalid
                    )

                    if (isInitialized) {
                        LogUtils.info("first launch identity initialized, clientId=$normalizedClientId")
                    }

                    e?.let { LogUtils.warn("clientId callback warning: ${it.message}", it) }
                }
            })
        networkMonitor = NetworkMonitor.getInstance(applicationContext)
        networkMonitor.startMonitoring()
        Toaster.init(this)
        MmkvDataManager.clearMainRefreshTime()
        // AppForegroundTracker is added both as a process lifecycle observer and as activity
        // lifecycle callbacks, so it receives both kinds of events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppForegroundTracker)
        registerActivityLifecycleCallbacks(AppForegroundTracker)
        launchStateLiveData.value = false

        timeChangedReceiver = TimeChangedReceiver()

        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
        }

        // Registered on the application for the life of the process; onTerminate unregisters it.
        registerReceiver(timeChangedReceiver, intentFilter)
    }


    override fun onTerminate() {
        super.onTerminate()
        unregisterReceiver(timeChangedReceiver)
        networkMonitor.stopMonitoring()
        FirebaseInitializer.cancelInitialization()

        // These three steps share one try, so an exception is logged through ErrorLogger instead
        // of leaving onTerminate; a throw from an earlier step skips the later ones.
        try {
            ApiProvider.scope.cancel()
            EmergencyVpnRecoveryCoordinator.tearDown()

            ApiProvider.currentBaseUrl.remove()
        } catch (e: Exception) {
            ErrorLogger.log("ApiProvider release error: ", e.message, null)
        }
    }

    // Sources in order: md5 of the callback id, SDK client id, md5 of the Android ID, then a random UUID.
    private fun resolveFirstLaunchClientId(callbackClientId: String?): FirstLaunchClientIdResolution {
        // Null or whitespace-only input becomes empty text, which then goes through the same
        // validity check as any other id.
        val normalizedCallbackClientId = callbackClientId?.trim().orEmpty()
        // An id that fails the check is replaced by empty text instead of being hashed, and the
        // hash is checked again before it is used.
        val hashedCallbackClientId = if (!MmkvDataManager.isClientIdInvalid(normalizedCallbackClientId)) {
            Utils.md5(normalizedCallbackClientId)
        } else {
            ""
        }
        if (!MmkvDataManager.isClientIdInvalid(hashedCallbackClientId)) {
            return FirstLaunchClientIdResolution(
                clientId = hashedCallbackClientId,
                allSourcesInvalid = false
            )
        }

        // Unlike the callback id and the Android ID, this id is used as returned, trimmed but not
        // hashed.
        val sdkClientId = DeviceIdentifier.getClientId().trim()
        if (!MmkvDataManager.isClientIdInvalid(sdkClientId)) {
            return FirstLaunchClientIdResolution(
                clientId = sdkClientId,
                allSourcesInvalid = false
            )
        }

        val androidId = DeviceIdentifier.getAndroidID(this).trim()
        // Same check, hash, check-again pattern as the callback id; null means either check
        // failed, and the chain moves on to the random id.
        val androidIdFallback = androidId
            .takeIf { !MmkvDataManager.isClientIdInvalid(it) }
            ?.let { Utils.md5(it) }
            ?.takeIf { !MmkvDataManager.isClientIdInvalid(it) }
        if (androidIdFallback != null) {
            LogUtils.warn("fallback to AndroidID-md5 as first launch clientId", null)
            return FirstLaunchClientIdResolution(
                clientId = androidIdFallback,
                allSourcesInvalid = false
            )
        }

        // The 36-character UUID string loses its 4 dashes, leaving 32 hex characters; only this
        // branch reports allSourcesInvalid.
        val randomClientId = UUID.randomUUID().toString().replace("-", "")
        LogUtils.warn("all clientId sources invalid, generated random fallback=$randomClientId", null)
        return FirstLaunchClientIdResolution(
            clientId = randomClientId,
            allSourcesInvalid = true
        )
    }

    lateinit var timeChangedReceiver: TimeChangedReceiver
}
