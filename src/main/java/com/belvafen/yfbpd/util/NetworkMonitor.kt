/*
 * Exposes connectivity as LiveData. The constructor sets the current state synchronously, and
 * registered callbacks later post updates from connectivity threads. One shared instance comes
 * from getInstance, built on the application context. startMonitoring and stopMonitoring register
 * and unregister the same callback object, so updates arrive only between those calls. Outside
 * them the value stays whatever was last set.
 */
package com.belvafen.yfbpd.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import unnamed.ErrorLogger

/**
 *网络状态监听器
 *
 *用于监听网络连接状态变化。
 *
 *使用示例：
 *```kotlin
 *val networkMonitor = NetworkMonitor(context)
 *networkMonitor.isNetworkAvailable.observe(lifecycleOwner) { isAvailable ->
 *    if (isAvailable) {
 *        // 网络恢复，重新加载数据
 *    }
 *}
 *networkMonitor.startMonitoring()
 *```
 */
class NetworkMonitor(private val context: Context) {
    
    companion object {
        @Volatile
        var INSTANCE: NetworkMonitor? = null

        /**
         * One monitor per process, built on the application context. The first call must come
         * from the main thread (the constructor uses setValue).
         */
        fun getInstance(context: Context): NetworkMonitor =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock keeps two racing threads from each
                // building a monitor, and applicationContext keeps the monitor from holding an
                // Activity.
                INSTANCE ?: NetworkMonitor(context.applicationContext).also { INSTANCE = it }
            }
    }
    
    private val _isNetworkAvailable = MutableLiveData<Boolean>()
    val isNetworkAvailable: LiveData<Boolean> = _isNetworkAvailable

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Posts true before capabilities are known; a following onCapabilitiesChanged can lower it
        // to false when the network lacks validation.
        override fun onAvailable(network: Network) {
            // Network connected
            _isNetworkAvailable.postValue(true)
        }
        
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Counts as available only with both INTERNET and VALIDATED, a stricter test than
            // FirebaseInitializer.isNetworkAvailable.
            _isNetworkAvailable.postValue(hasInternet && isValidated)
        }
        
        override fun onLost(network: Network) {
            // Network disconnected
            _isNetworkAvailable.postValue(false)
        }
    }
    
    init {
        // 初始化时检查当前网络状态
        checkInitialNetworkState()
    }
    
    private fun checkInitialNetworkState() {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        val isConnected = capabilities?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: false
        // setValue must run on the main thread, which is why the first getInstance call has to
        // come from there. With no active network the capabilities are null and the value becomes
        // false.
        _isNetworkAvailable.value = isConnected
    }
    
    /**
     * 开始监听网络状态变化
     *
     * API 24+ 注册默认网络回调，否则按具备网络能力的请求注册回调
     */
    fun startMonitoring() {
        // From API 24 only the system default network is tracked. Older versions receive events
        // from any network with INTERNET, so an onLost for one network posts false even if another
        // one is still up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            return
        }
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }
    
    /**
     * 停止监听网络状态变化
     *
     * 取消注册 NetworkCallback
     */
    fun stopMonitoring() {
        try {
            // A failure here, for example when the callback was never registered, is logged rather
            // than rethrown.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            ErrorLogger.log("NetworkMonitor: Error unregistering network callback: ", e.message, e)
        }
    }
}
