package com.belvafen.yfbpd.storage

import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.model.ProductInfo
import com.belvafen.yfbpd.model.ShareInfo
import com.belvafen.yfbpd.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/**
 * 本地存储入口，四个存储：
 * - primary：所选节点、健康检查域名等（SELECTED_SERVER、SELECTED_NODE_ID、HEALTH_CHECK_DOMAIN、AUTO_CONFIGURE）
 * - user：用户信息与标记（USER_TOKEN、USER_NAME、USER_LEVEL、USE_SERVER_INFO、IS_FIRST_LAUNCH …）
 * - lineInfo：接口结果缓存（LINE_INFO_LIST、PRODUCT_INFO、SHARE_INFO）
 * - encrypted：VIP 时长、最快节点、路由模式等（VIP_TYPE、VIP_END_TIME、LOCAL_END_TIME、ROUTE_MODE …）
 *
 * Callers use both the property and the getX() form of the same value, so each property getter
 * carries another JVM name. MMKV.initialize must run first (YunbaoApplication.onCreate); each
 * access asks MMKV for the store by id (MMKV keeps the opened instances).
 */
object MmkvDataManager {

    private const val ENCRYPTED_STORE_KEY = "yfbpd_store_key"
    private val gson = Gson()

    @get:JvmName("primaryMmkvProp")
    val primaryMmkv: MMKV? get() = MMKV.defaultMMKV()
    @get:JvmName("userMmkvProp")
    val userMmkv: MMKV? get() = MMKV.mmkvWithID("user")
    @get:JvmName("lineInfoMmkvProp")
    val lineInfoMmkv: MMKV? get() = MMKV.mmkvWithID("line_info")
    @get:JvmName("encryptedStoreProp")
    val encryptedStore: MMKV
        get() = MMKV.mmkvWithID("encrypted", MMKV.SINGLE_PROCESS_MODE, ENCRYPTED_STORE_KEY)

    fun getPrimaryMmkv(): MMKV? = primaryMmkv
    fun getUserMmkv(): MMKV? = userMmkv
    fun getLineInfoMmkv(): MMKV? = lineInfoMmkv
    fun getEncryptedStore(): MMKV = encryptedStore
    fun defaultMmkv(): MMKV? = primaryMmkv
    fun serverMmkv(): MMKV? = userMmkv
    val mmkv: MMKV get() = encryptedStore
    val kv: MMKV get() = encryptedStore
    val instance: MmkvDataManager get() = this

    // ---- user ----
    @get:JvmName("userTokenProp")
    val userToken: String? get() = getUserToken()
    fun getUserToken(): String? = userMmkv?.decodeString("USER_TOKEN", "")
    fun setUserToken(token: String) { userMmkv?.encode("USER_TOKEN", token) }

    @get:JvmName("userNameProp")
    val userName: String? get() = getUserName()
    fun getUserName(): String? = userMmkv?.decodeString("USER_NAME", "")
    fun setUserName(name: String?) { userMmkv?.encode("USER_NAME", name ?: "") }

    /** 2 = premium (Utils.isPremiumUser). */
    val userLevel: Int get() = userMmkv?.decodeInt("USER_LEVEL", 0) ?: 0
    fun setUserLevel(level: Int) { userMmkv?.encode("USER_LEVEL", level) }

    @get:JvmName("clientIdProp")
    val clientId: String? get() = getClientId()
    fun getClientId(): String? = userMmkv?.decodeString("CLIENT_ID", "")

    /** Epoch milliseconds of the first install; null until the first-launch identity is stored. */
    @get:JvmName("installTimeProp")
    val installTime: Long? get() = getInstallTime()
    fun getInstallTime(): Long? =
        userMmkv?.takeIf { it.containsKey("INSTALL_TIME") }?.decodeLong("INSTALL_TIME", 0L)

    @get:JvmName("shareCodeProp")
    val shareCode: String? get() = getShareCode()
    fun getShareCode(): String? = userMmkv?.decodeString("SHARE_CODE", "")
    fun setShareCode(code: String) { userMmkv?.encode("SHARE_CODE", code) }

    @get:JvmName("recommendCodeProp")
    val recommendCode: String? get() = getRecommendCode()
    fun getRecommendCode(): String? = userMmkv?.decodeString("RECOMMEND_CODE", "")

    /** "id|country|country_icon|name"; the auto row stores "-1|…"; null until a line is picked. */
    @get:JvmName("useServerInfoProp")
    val useServerInfo: String? get() = getUseServerInfo()
    fun getUseServerInfo(): String? = userMmkv?.decodeString("USE_SERVER_INFO")

    /** A fastest-line search waiting for the VPN permission (HomeFragment); picking a line drops it. */
    fun setSpeedTestPending(pending: Boolean) { userMmkv?.encode("SPEED_TEST_PENDING", pending) }

    /** Removed so that the next Home resume refreshes the system config (OnResumeRefresh). */
    fun clearMainRefreshTime() { userMmkv?.remove("MAIN_REFRESH_TIME") }

    // ---- primary ----
    fun getSelectedServer(): String? = primaryMmkv?.decodeString("SELECTED_SERVER", "")

    /** HEALTH_CHECK_DOMAIN holds a JSON list (NodeHealthCheckPolicy.gson); empty when unset or unreadable. */
    @get:JvmName("healthCheckDomainsProp")
    val healthCheckDomains: List<String> get() = getHealthCheckDomains()
    fun getHealthCheckDomains(): List<String> =
        parseStringList(primaryMmkv?.decodeString("HEALTH_CHECK_DOMAIN", ""))

    // ---- line info ----
    @get:JvmName("lineInfoResultProp")
    val lineInfoResult: LineInfo.Result? get() = getLineInfoResult()
    fun getLineInfoResult(): LineInfo.Result? =
        lineInfoMmkv?.decodeParcelable("LINE_INFO_LIST", LineInfo.Result::class.java)
    val productInfoResult: ProductInfo.Result?
        get() = lineInfoMmkv?.decodeParcelable("PRODUCT_INFO", ProductInfo.Result::class.java)
    val shareInfoResult: ShareInfo.Result?
        get() = lineInfoMmkv?.decodeParcelable("SHARE_INFO", ShareInfo.Result::class.java)

    // ---- encrypted: all times are epoch seconds ----
    val vipType: String? get() = encryptedStore.getString("VIP_TYPE", "")
    fun setVipType(type: String?) { encryptedStore.putString("VIP_TYPE", type ?: "") }

    @get:JvmName("vipEndTimeProp")
    val vipEndTime: Long get() = getVipEndTime()
    fun getVipEndTime(): Long = encryptedStore.getLong("VIP_END_TIME", 0L)
    fun setVipEndTime(time: Long) { encryptedStore.putLong("VIP_END_TIME", time) }

    @get:JvmName("localEndTimeProp")
    @set:JvmName("localEndTimePropSet")
    var localEndTime: Long
        get() = getLocalEndTime()
        set(value) = setLocalEndTime(value)
    fun getLocalEndTime(): Long = encryptedStore.getLong("LOCAL_END_TIME", 0L)
    fun setLocalEndTime(time: Long) { encryptedStore.putLong("LOCAL_END_TIME", time) }

    /** 0 = no trial recorded. */
    @get:JvmName("trialVipEndTimeProp")
    val trialVipEndTime: Long get() = getTrialVipEndTime()
    fun getTrialVipEndTime(): Long = encryptedStore.getLong("TRIAL_VIP_END_TIME", 0L)

    @get:JvmName("isTrialVipUsedProp")
    val isTrialVipUsed: Boolean get() = isTrialVipUsed()
    fun isTrialVipUsed(): Boolean = encryptedStore.getBoolean("TRIAL_VIP_USED", false)
    fun setTrialVipUsed(used: Boolean) { encryptedStore.putBoolean("TRIAL_VIP_USED", used) }

    /** An active premium member: the same rule as Utils.isPremiumExpired. */
    val isPaid: Boolean get() = Utils.isPremiumExpired()

    /** 0 = fast (AUTO_CONFIGURE rules), 1 = global. */
    @get:JvmName("routeModeProp")
    val routeMode: Int get() = getRouteMode()
    fun getRouteMode(): Int = encryptedStore.getInt("ROUTE_MODE", 0)

    /** The server's register_reward_used (1 = used); null leaves the stored flag unchanged. */
    fun handleRegisterReward(registerRewardUsed: Int?) {
        registerRewardUsed?.let { encryptedStore.putBoolean("REGISTER_REWARD_USED", it == 1) }
    }

    fun updateUserInfo(
        username: String?,
        userLevel: Int,
        markTrialVipUsed: Boolean,
        vipType: String?,
        vipEndTime: Long
    ) {
        setUserName(username)
        setUserLevel(userLevel)
        setVipType(vipType)
        setVipEndTime(vipEndTime)
        if (markTrialVipUsed) setTrialVipUsed(true)
    }

    // ---- first launch ----
    /** Blank ids and the all-zero ids that identifier SDKs report when no id is available. */
    fun isClientIdInvalid(id: String): Boolean = id.all { it == '0' || it == '-' || it.isWhitespace() }

    /**
     * Stores the client id and install time (epoch ms) and clears IS_FIRST_LAUNCH. An invalid id is
     * stored only when [allowInvalidClientIdFallback] is set (the random UUID case).
     */
    fun initFirstLaunchIdentity(
        clientId: String,
        installTime: Long,
        allowInvalidClientIdFallback: Boolean
    ): Boolean {
        if (isClientIdInvalid(clientId) && !allowInvalidClientIdFallback) return false
        val store = userMmkv ?: return false
        store.encode("CLIENT_ID", clientId)
        store.encode("INSTALL_TIME", installTime)
        store.encode("IS_FIRST_LAUNCH", false)
        return true
    }

    // ---- emergency nodes: a Gson list of whole node configs ----
    fun parseEmergencyNodes(json: String?): List<String> = parseStringList(json)

    private fun parseStringList(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type).orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
