// Stand-in for libv2ray.V2RayPoint (the v2ray proxy core, not rebuilt here). runLoop parses the
// config and starts the session through the service callback without proxying traffic; the delay
// measurement times a TCP connect to each node's outbound address and port. A run may name one
// address that only a session reaches (system property libv2ray.tunnel, see openTunnel).
package libv2ray

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class V2RayPoint internal constructor(private val supportSet: V2RayVPNServiceSupportsSet) {
    @Volatile
    var isRunning = false
        private set
    var configureFileContent = ""
    var directConfigure = ""

    @Volatile
    private var measureCancelled = false

    @Volatile
    private var measureSocket: Socket? = null

    private var tunnel: ServerSocket? = null
    /** The connections the tunnel carries; guarded by itself. */
    private val carried = ArrayList<Socket>()

    /** The core routes by this mode; the stand-in proxies nothing, so it is not kept. */
    fun setRoutingMode(mode: Long) {
    }

    /** A malformed config throws, as the core's config loader does, and the point stays stopped. */
    @Synchronized
    fun runLoop(preferIPv6: Boolean) {
        if (isRunning) return
        JSONObject(configureFileContent)
        supportSet.prepare()
        supportSet.setup("")
        tunnel = System.getProperty("libv2ray.tunnel")?.let(::openTunnel)
        isRunning = true
        supportSet.onEmitStatus(0, "Running")
    }

    @Synchronized
    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        tunnel?.close()
        tunnel = null
        synchronized(carried) {
            carried.forEach(Socket::close)
            carried.clear()
        }
        supportSet.shutdown()
        supportSet.onEmitStatus(0, "Closed")
    }

    /**
     * On a device the session carries the device's traffic; the stand-in can't take the host's, so a
     * run names the one address a session reaches as "port:host:hostport" (as ssh -L does). While the
     * session runs 127.0.0.1:port is open and each connection to it is carried to host:hostport;
     * stopping the session closes it and the connections it carries.
     */
    private fun openTunnel(spec: String): ServerSocket {
        val (port, host, hostPort) = spec.split(':')
        val entrance = ServerSocket(port.toInt(), 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "v2ray-tunnel-$port") {
            while (true) {
                val inbound = try { entrance.accept() } catch (e: IOException) { break }
                synchronized(carried) { if (entrance.isClosed) inbound.close() else carried += inbound }
                thread(isDaemon = true) {
                    runCatching {
                        Socket(host, hostPort.toInt()).use { outbound ->
                            synchronized(carried) { carried += outbound }
                            thread(isDaemon = true) {
                                runCatching { outbound.getInputStream().copyTo(inbound.getOutputStream()) }
                                inbound.close()
                            }
                            inbound.getInputStream().copyTo(outbound.getOutputStream())
                        }
                    }
                    inbound.close()
                }
            }
        }
        return entrance
    }

    /** Fills each line's nodeInfo with its nodeData when that is a config with an outbound server. */
    fun processLineDataList(json: String): String {
        val lines = JSONArray(json)
        for (i in 0 until lines.length()) {
            val line = lines.getJSONObject(i)
            val nodeData = line.optString("nodeData")
            if (runCatching { outboundServer(nodeData) }.getOrNull() != null) line.put("nodeInfo", nodeData)
        }
        return lines.toString()
    }

    /**
     * Measures each line in turn within timeoutMs in all; the core fetches url through the proxy,
     * this stand-in times the TCP connect to the node only. Lines left when cancelled are not reported.
     */
    fun batchMeasureDelayWithTimeout(json: String, url: String, concurrency: Long, timeoutMs: Long): String {
        measureCancelled = false
        val deadline = System.currentTimeMillis() + timeoutMs
        val lines = JSONArray(json)
        val results = JSONArray()
        for (i in 0 until lines.length()) {
            if (measureCancelled) break
            val line = lines.getJSONObject(i)
            val result = JSONObject()
                .put("lineId", line.optString("lineId"))
                .put("nodeId", line.opt("nodeId"))
                .put("nodeData", line.opt("nodeData"))
                .put("nodeInfo", line.opt("nodeInfo"))
            try {
                val server = outboundServer(line.optString("nodeInfo").ifEmpty { line.optString("nodeData") })
                    ?: throw IllegalArgumentException("no outbound server in config")
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) throw IllegalStateException("timeout")
                val start = System.nanoTime()
                Socket().use { socket ->
                    measureSocket = socket
                    if (measureCancelled) throw IllegalStateException("cancelled")
                    socket.connect(server, remaining.toInt().coerceAtLeast(1))
                }
                result.put("delay", (System.nanoTime() - start) / 1_000_000).put("success", true)
            } catch (e: Exception) {
                result.put("delay", -1).put("success", false).put("error", if (measureCancelled) "cancelled" else e.toString())
            } finally {
                measureSocket = null
            }
            results.put(result)
        }
        return results.toString()
    }

    fun cancelBatchMeasureDelay() {
        measureCancelled = true
        runCatching { measureSocket?.close() }
    }

    /** The first outbound's server: settings.vnext[0] (vmess/vless) or settings.servers[0] (others). */
    private fun outboundServer(config: String): InetSocketAddress? {
        val outbounds = JSONObject(config).optJSONArray("outbounds") ?: return null
        for (i in 0 until outbounds.length()) {
            val settings = outbounds.getJSONObject(i).optJSONObject("settings") ?: continue
            val server = (settings.optJSONArray("vnext") ?: settings.optJSONArray("servers"))?.optJSONObject(0) ?: continue
            return InetSocketAddress(server.getString("address"), server.getInt("port"))
        }
        return null
    }
}
