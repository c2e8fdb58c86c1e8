package com.belvafen.yfbpd.service

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.util.LogUtils
import java.io.File
import java.lang.ref.SoftReference
import java.net.InetAddress
import unnamed.DispatchRunnable
import unnamed.VpnServiceProvider

/**
 * The VPN service (its own process, ":RunSoLibYunbaoDaemon"). It makes itself known to
 * YunbaoServiceManager, starts a session with the start intent's extras, builds the TUN interface
 * when the core calls setup, and runs tun2socks (libtun2socks.so in the native library directory),
 * which carries the interface's packets to the core's SOCKS inbound.
 */
class YunbaoVpnService : VpnService(), ServiceControl {
    private var mInterface: ParcelFileDescriptor? = null

    /** True from startVpn until stopVpn; while it is true an exited tun2socks is started again. */
    @Volatile
    var isRunning = false
        private set

    @Volatile
    private var stopping = false

    lateinit var process: Process
        private set

    private val connectivity by lazy { VpnServiceProvider(this, 0)() as ConnectivityManager }
    private val defaultNetworkCallback by lazy { VpnServiceProvider(this, 1)() as DefaultNetworkCallback }

    /** Keeps the VPN's own traffic on the current default network. */
    inner class DefaultNetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            setUnderlyingNetworks(arrayOf(network))
        }

        override fun onLost(network: Network) {
            setUnderlyingNetworks(null)
        }
    }

    override fun onCreate() {
        super.onCreate()
        YunbaoServiceManager.serviceControl = SoftReference(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        YunbaoServiceManager.startV2rayPoint(
            nodeConfigOverride = intent?.getStringExtra("extra_emergency_node_config"),
            directConfigureOverride = intent?.getStringExtra("extra_emergency_direct_configure"),
            isEmergency = intent?.getBooleanExtra("extra_is_emergency", false) == true,
            emergencyRequestId = intent?.takeIf { it.hasExtra("extra_emergency_request_id") }
                ?.getLongExtra("extra_emergency_request_id", -1L)
        )
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stopVpn()
    }

    override fun getService() = this

    override fun startVpn() {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(VPN_MTU)
            .addAddress(InetAddress.getByName(TUN_CLIENT_ADDRESS), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build()
            connectivity.requestNetwork(request, defaultNetworkCallback)
        }
        mInterface?.close()
        // establish() gives null when the app is not prepared for VPN (or was revoked); the session
        // then goes on without a tunnel and tun2socks is handed no interface.
        mInterface = builder.establish()
        isRunning = true
        runTun2socks()
        YunbaoServiceManager.onVpnReady()
    }

    override fun stopVpn() {
        // Stopping the core calls its shutdown callback, which comes back here: that call returns.
        if (stopping) return
        stopping = true
        isRunning = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { connectivity.unregisterNetworkCallback(defaultNetworkCallback) }
        }
        if (::process.isInitialized) process.destroy()
        YunbaoServiceManager.stopV2rayPoint()
        runCatching { mInterface?.close() }
        mInterface = null
        stopping = false
        stopSelf()
    }

    private fun runTun2socks() {
        val cmd = listOf(
            File(applicationInfo.nativeLibraryDir, "libtun2socks.so").absolutePath,
            "--netif-ipaddr", TUN_ROUTER_ADDRESS,
            "--netif-netmask", "255.255.255.252",
            "--socks-server-addr", "127.0.0.1:$SOCKS_PORT",
            "--tunmtu", VPN_MTU.toString(),
            "--sock-path", "sock_path",
            "--loglevel", "notice"
        )
        try {
            process = ProcessBuilder(cmd).redirectErrorStream(true).directory(filesDir).start()
            // Waits for tun2socks to exit and starts it again while the VPN is running.
            Thread(DispatchRunnable(this, 0)).start()
            sendFd()
        } catch (e: Exception) {
            LogUtils.info("tun2socks start failed: $e")
        }
    }

    fun onProcessExited() {
        runTun2socks()
    }

    /** Hands the TUN descriptor to tun2socks over its sock_path socket, retrying while it starts. */
    private fun sendFd() {
        val fd = mInterface?.fileDescriptor ?: return
        val path = File(filesDir, "sock_path").absolutePath
        Thread {
            for (tries in 0..5) {
                try {
                    Thread.sleep(50L shl tries)
                    LocalSocket().use { socket ->
                        socket.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
                        socket.setFileDescriptorsForSend(arrayOf(fd))
                        socket.outputStream.write(42)
                    }
                    return@Thread
                } catch (e: Exception) {
                    LogUtils.info("sendFd try $tries failed: $e")
                }
            }
        }.start()
    }

    companion object {
        private const val VPN_MTU = 1500
        private const val TUN_CLIENT_ADDRESS = "10.10.14.1"
        private const val TUN_ROUTER_ADDRESS = "10.10.14.2"

        /** The core's SOCKS inbound port in the node configs. */
        private const val SOCKS_PORT = 10808
    }
}
