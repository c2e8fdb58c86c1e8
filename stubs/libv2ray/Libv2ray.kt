// Stand-in for libv2ray.Libv2ray (the gomobile-built v2ray proxy core): creates the plain-Kotlin
// V2RayPoint stand-in; the core keeps no assets here.
package libv2ray

object Libv2ray {
    @JvmStatic
    fun initV2Env(envPath: String) {
    }

    @JvmStatic
    fun newV2RayPoint(supportSet: V2RayVPNServiceSupportsSet, adns: Boolean): V2RayPoint = V2RayPoint(supportSet)
}
