// Stand-in for libv2ray.V2RayVPNServiceSupportsSet (the v2ray core's callback into the VPN service).
package libv2ray

interface V2RayVPNServiceSupportsSet {
    fun onEmitStatus(code: Long, status: String?): Long

    fun prepare(): Long

    fun protect(fd: Long): Boolean

    fun setup(conf: String): Long

    fun shutdown(): Long
}
