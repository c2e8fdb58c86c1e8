/*
 * Starts Firebase in the background only when the launch state in
 * YunbaoApplication.launchStateLiveData is true, the process name does not contain the daemon
 * marker, and no run has started or succeeded. initializeAfterVpnConnected checks these guards,
 * then initializeWithRetry launches one coroutine on an IO scope. That coroutine checks
 * connectivity, switches to the main dispatcher for FirebaseApp.initializeApp and Crashlytics
 * setup, and backs off between tries. isInitialized and initializationJob are the shared state.
 * The running job blocks new runs until it ends or cancelInitialization clears it.
 */
package com.belvafen.yfbpd.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.firebase.FirebaseApp
import com.belvafen.yfbpd.YunbaoApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ErrorLogger

/**
 *Firebase初始化工具类
 *负责在VPN连接成功后异步初始化Firebase服务
 *实现非阻塞式Firebase初始化流程：
 *- 网络可用后初始化Firebase
 *- 失败时延迟重试
 */
object FirebaseInitializer {

    private const val TAG = "FirebaseInitializer"
    private const val RETRY_DELAY_MS = 5000L
    /**
     * Together with RETRY_DELAY_MS the wait grows linearly: 5000 ms after the first failed try,
     * 10000 ms after the second and none after the third, so a fully failed run waits about 15 s
     * in total.
     */
    private const val MAX_RETRY_ATTEMPTS = 3

    // 初始化状态标记
    private var isInitialized = false

    // 初始化协程Job，便于取消
    private var initializationJob: kotlinx.coroutines.Job? = null

    // 专用协程作用域，生命周期与应用一致
    private val initializationScope = CoroutineScope(Dispatchers.IO + kotlinx.coroutines.SupervisorJob())

    /**
     *配置Crashlytics设置
     *启用Crashlytics，设置自定义键值
     */
    internal fun configureCrashlytics() {
        // Runs inside the main-dispatcher block right after FirebaseApp.initializeApp.
        // SecurityException only warns, and any other exception goes to ErrorLogger, so nothing
        // propagates to the caller.
        try {
            val crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)

            // 设置自定义键值
            crashlytics.setCustomKey("app_version", "1.2.4")
            crashlytics.setCustomKey("build_type", "release")
        } catch (e: SecurityException) {
            LogUtils.warn("FirebaseInitializer: Crashlytics unavailable: ${e.message}")
        } catch (e: Exception) {
            ErrorLogger.log("FirebaseInitializer: Failed to configure Crashlytics: ", e.message, e)
        }
    }

    /**
     * 禁用 Crashlytics 的网络请求和通知
     *
     *设置 `setCrashlyticsCollectionEnabled(false)` 以禁用 Crashlytics 的数据收集
     *
     *@param context 应用上下文
     */
    private fun disableCrashlyticsNetworkRequests(context: Context) {
        try {
            // Crashlytics is touched only when at least one FirebaseApp already exists; without
            // one, collection is left as it is, and any failure is logged and swallowed.
            val firebaseApps = com.google.firebase.FirebaseApp.getApps(context)
            if (firebaseApps.isNotEmpty()) {
                val crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                crashlytics.setCrashlyticsCollectionEnabled(false)
            }
        } catch (e: Exception) {
            ErrorLogger.log("FirebaseInitializer: Failed to disable Crashlytics: ", e.message, e)
        }
    }

    /**
     *获取当前进程名称
     *
     *@param context Context实例
     *@return 进程名称，如果无法获取则返回null
     */
    private fun getProcessName(context: Context): String? {
        // Matches this pid against the running app process list. It returns null when the
        // ActivityManager or the list is unavailable or no entry matches, and isVpnServiceProcess
        // then treats the process as not the daemon.
        val pid = android.os.Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE)
            as? android.app.ActivityManager
        manager?.runningAppProcesses?.forEach { process ->
            if (process.pid == pid) return process.processName
        }
        return null
    }
    
    /**
     * 使用重试机制初始化Firebase
     */
    private fun initializeWithRetry(context: Context) {
        // ========== 第一层防护 排除VPN服务进程初始化Firebase ==========
        if (isVpnServiceProcess(context)) {
            // Returning here leaves isInitialized false and no job, so a process whose name
            // contains the daemon marker never starts Firebase.
            return
        }
        
        // ========== 第二层防护：检查是否已初始化或正在初始化 ==========
        if (isInitialized()) {
            return
        }
        
        // An active job means a retry loop is already running, so a second loop is not launched.
        if (isInitializing()) {
            return
        }
        
        // 在异步线程中执行初始化
        initializationJob = initializationScope.launch {
            // attempt counts both offline passes and thrown failures, so at most
            // MAX_RETRY_ATTEMPTS passes run whichever way each one fails.
            var attempt = 0

            while (attempt < MAX_RETRY_ATTEMPTS && !isInitialized()) {
                try {
                    LogUtils.info("FirebaseInitializer: Attempting Firebase initialization (attempt ${attempt + 1})")

                    // Being offline throws nothing; it falls through to attempt++ and the same
                    // backoff a failure gets.
                    if (isNetworkAvailable(context)) {
                        // isInitialized is set only after initializeApp and configureCrashlytics
                        // both return on the main dispatcher. An exception from initializeApp
                        // leaves the flag false and lands in the catch below.
                        withContext(Dispatchers.Main) {
                            FirebaseApp.initializeApp(context)
                            // ========== 第三层防护：Crashlytics 在 Firebase 初始化后配置 ==========
                            try {
                                // configureCrashlytics already catches its own exceptions, so this
                                // outer SecurityException handler rarely fires.
                                configureCrashlytics()
                            } catch (se: SecurityException) {
                                LogUtils.warn("FirebaseInitializer: Crashlytics skipped (SecurityException): ${se.message}")
                            }
                            isInitialized = true
                        }
                        break
                    }

                    attempt++
                    if (attempt < MAX_RETRY_ATTEMPTS) {
                        // Example: a first offline pass sets attempt to 1 and waits 5000 ms, the
                        // second sets 2 and waits 10000 ms, and the third sets 3, skips the delay
                        // and ends the loop.
                        delay(RETRY_DELAY_MS * attempt)
                    }
                } catch (e: Exception) {
                    // Firebase initialization failed
                    attempt++
                    LogUtils.error("FirebaseInitializer: Firebase initialization failed (attempt $attempt): ${e.message}", e)
                    if (attempt < MAX_RETRY_ATTEMPTS) {
                        delay(RETRY_DELAY_MS * attempt)
                    }
                }
            }

            // Reached after every exit from the loop; it logs only when no attempt succeeded.
            if (!isInitialized()) {
                LogUtils.error("FirebaseInitializer: Failed to initialize Firebase after $MAX_RETRY_ATTEMPTS attempts")
            }
        }
    }
    
    /**
     * 检查是否正在初始化
     */
    private fun isInitializing(): Boolean {
        // A null, finished or cancelled job reads as false, so once a run ends or is cancelled a
        // later call may launch again unless isInitialized is already true.
        return initializationJob?.isActive == true
    }

    /**
     * 检查网络是否可用
     */
    internal fun isNetworkAvailable(context: Context): Boolean {
        // Looks only at the active network and requires NET_CAPABILITY_INTERNET, not validation. A
        // missing manager, no active network or no capabilities all give false.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) 
            as? ConnectivityManager ?: return false
        
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) 
            ?: return false
        
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    
    /**
     *判断当前是否为后台 VPN 服务进程
     *
     *通过检查进程名称是否包含特定的VPN服务标识符来判断。
     *
     *@param context Context实例
     *@return 如果是VPN服务进程返回true，否则返回false
     */
    private fun isVpnServiceProcess(context: Context): Boolean {
        // An unknown process name yields false, so initialization may proceed in that case.
        val currentProcessName = getProcessName(context) ?: return false
        return currentProcessName.contains("RunSoLibYunbaoDaemon")
    }
    
    /**
     * 取消正在进行的初始化
     */
    fun cancelInitialization() {
        // Cancels the coroutine and drops the reference, so isInitializing becomes false.
        // isInitialized is not reset, so a finished success stays recorded.
        initializationJob?.cancel()
        initializationJob = null
    }
    
    /**
     *VPN连接成功后初始化Firebase
     */
    fun initializeAfterVpnConnected(context: Context) {
        // Fast exit before the process-list lookup.
        if (isInitialized() || isInitializing()) {
            return
        }

        // ========== 第一层防护：对VPN服务进程跳过所有初始化 ==========
        val isVpnProcess = isVpnServiceProcess(context)

        // ========== 第二层防护：仅在VPN已连接时初始化 ==========
        val isVpnConnected = YunbaoApplication.launchStateLiveData.value == true
        // Proceeds only when launchStateLiveData holds exactly true; a null or false value both
        // count as not connected.
        if (!isInitialized && !isInitializing()
            && isVpnConnected
            && !isVpnProcess
        ) {
            initializeWithRetry(context)
        } else {
            // LogUtils.info writes nothing, so this skip reason never reaches logcat.
            LogUtils.info(
                "FirebaseInitializer: Skipping Firebase initialization, " +
                        "vpnRunning=$isVpnConnected " +
                        "initialized=$isInitialized initializing=${isInitializing()} " +
                        "vpnProcess=$isVpnProcess"
            )
        }
    }

    /**
     *检查Firebase是否已初始化
     *
     *@return true表示已初始化，false表示未初始化
     */
    fun isInitialized(): Boolean {
        return isInitialized
    }
}
