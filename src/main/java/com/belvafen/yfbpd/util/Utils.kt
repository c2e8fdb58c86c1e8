/*
 * Gathers helpers around the shared stores in MmkvDataManager: clearing session keys, reading VIP
 * and trial end times to pick a membership dialog, and building a routing JSON string. The dialog
 * path starts in checkVipStatusAndShowDialog, which tests four cases in order and stops at the
 * first match. Each case is handled by a show…Dialog method built on CommonDialogFragment. Routing
 * JSON comes from buildRoutingConfig, which picks a builder by SDK level. Both builders put the
 * rule from prependProxyRule first, then add direct rules from the host list and from text assets
 * read through readAssetFile. Smaller helpers cover time in seconds, hashing, durations, host
 * checks, restarts and browser links, and the top-level functions at the end forward to this
 * object.
 */
package com.belvafen.yfbpd.util

import android.app.AlarmManager
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.line.LineNodeActivity
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.login.SignupActivity
import com.belvafen.yfbpd.ui.product.ProductActivity
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Keeps no fields of its own; the values it reads and clears live in MmkvDataManager and
 * YunbaoApplication, so results depend on what those hold at call time.
 */
object Utils {

    // 优先使用 host，如果 host 为空或只包含空白字符，则使用 ip
    // Every caller passes (error message, default error text), so the chosen text is shown.
    fun openUrlWithFallback(context: Context?, host: String?, ip: String?) {
        // When host is blank and ip is null, nothing is shown.
        val url = host?.takeIf { it.isNotBlank() } ?: ip
        // The chosen text goes to showToast and is not opened. Host wins whenever it has a
        // non-whitespace character, so host "  " with ip "backup" toasts "backup". A null context
        // skips the toast.
        url?.let { context?.showToast(it) }
    }

    fun currentTimeSeconds(): Long {
        // Integer division drops the milliseconds, so 1999 ms gives 1. Every expiry check in this
        // object compares stored end times with this value, so those times must be stored in
        // seconds.
        return System.currentTimeMillis() / 1000
    }

    fun stopVService(context: Context) {
        // Failures are only logged, so clearUserCache and other callers carry on even when the
        // message cannot be sent.
        try {
            // 4：通知服务停止
            MessageUtil.sendToService(context, 4)
        } catch (e: Exception) {
            LogUtils.info("stopVService error: ${e.message}")
        }
    }

    fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        // Signum 1 makes the digest read as a positive number. toString(16) then drops leading
        // zero digits, and padStart restores them, so the result is always 32 hex characters; for
        // example, a digest starting 0x0f would otherwise lose its first '0'.
        val bigInt = BigInteger(1, digest)
        return bigInt.toString(16).padStart(32, '0')
    }

    /**
     * The primary, line-info and user stores are nullable, and their removals are skipped without
     * error when a store is null. encryptedStore is called directly.
     */
    fun clearUserCache(context: Context) {
        // 清理主存储中的选择信息
        MmkvDataManager.primaryMmkv?.remove("SELECTED_SERVER")
        MmkvDataManager.primaryMmkv?.remove("SELECTED_NODE_ID")

        // 清理用户缓存数据
        MmkvDataManager.lineInfoMmkv?.remove("PRODUCT_INFO")
        MmkvDataManager.userMmkv?.remove("USER_TOKEN")
        MmkvDataManager.userMmkv?.remove("USER_NAME")
        MmkvDataManager.userMmkv?.remove("USER_LEVEL")
        MmkvDataManager.userMmkv?.remove("USE_SERVER_INFO")
        MmkvDataManager.userMmkv?.remove("MAIN_REFRESH_TIME")
        MmkvDataManager.userMmkv?.remove("AUTO_SELECT_ROUTE")
        MmkvDataManager.userMmkv?.remove("EVER_CONNECTED_VPN")
        MmkvDataManager.userMmkv?.remove("NOTIFICATION_PERMISSION_NEEDED")
        MmkvDataManager.userMmkv?.remove("NOTIFICATION_PERMISSION_PROMPTED")

        // 清理加密存储的 VIP 相关信息
        MmkvDataManager.encryptedStore.remove("VIP_TYPE")
        MmkvDataManager.encryptedStore.remove("VIP_END_TIME")
        MmkvDataManager.encryptedStore.remove("LOCAL_END_TIME")

        // 清理最快节点缓存
        MmkvDataManager.encryptedStore.remove("FASTEST_NODE_ID")
        MmkvDataManager.encryptedStore.remove("FASTEST_NODE_DATA")
        MmkvDataManager.encryptedStore.remove("FASTEST_NODE_CACHE_TIME")
        MmkvDataManager.encryptedStore.remove("FASTEST_NODE_CACHE_DURATION")


        // The service is told to stop only when the launch state is exactly true; a null or false
        // value leaves it alone. The keys above are removed either way.
        if (YunbaoApplication.launchStateLiveData.value == true) {
            stopVService(context)
        }
    }

    fun defaultRoutingConfig(): String {
        // Produces {"routing":{"domainStrategy":"IPIfNonMatch","rules":[]}}, which has the same
        // shape as the Android 15+ builder's output when it has no rules.
        val routing = JsonObject()
        routing.addProperty("domainStrategy", "IPIfNonMatch")
        val rules = JsonArray()
        routing.add("rules", rules)

        val mainObject = JsonObject()
        mainObject.add("routing", routing)
        val gson = Gson()
        return gson.toJson(mainObject)
    }

    fun restartApp(context: Context) {
        val packageName = context.packageName
        // Null when the package has no launch activity; the safe call then skips the flag.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // 启动时清除之前的任务
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent made here. A
        // mutability flag such as FLAG_IMMUTABLE is required on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The launch is scheduled 100 ms ahead in wall-clock time. It has to be set before
        // exitProcess, because nothing after that call runs.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        exitProcess(0)
    }

    /**
     * 把 dp（例如 30）转换成当前设备的真实像素（px）
     * 用法：Utils.dpToPx(context, 30)
     */
    fun dpToPx(context: Context, dp: Int): Int {
        // 拿当前设备的屏幕“密度系数” (例如 2.75 表示这是高分辨率屏幕)
        val density = context.resources.displayMetrics.density
        // px = dp × density  （因为 1 dp == 1/160 inch，在不同设备上真实像素数量不同）
        return (dp * density).toInt()  // 强转 Int，UI 需要像素而不是浮点数
    }

    /**
     * 根据节点编号（如 JP_1, HK_1）获取旗帜资源ID
     */
    fun getFlagResId(context: Context, number: String): Int {
        // 例如 number = "JP_1" -> flag_JP_1
        val resName = "flag_$number"
        // 检查资源是否存在
        val resId = context.resources.getIdentifier(resName, "drawable", context.packageName)
        // getIdentifier returns 0 when no drawable has that name, for example "flag_XX_9" with no
        // matching file. Unknown node codes therefore get the generic icon instead of an invalid
        // ID.
        return if (resId != 0) resId else R.drawable.home_line_icon // 默认旗帜
    }

    /**
     * 将秒数格式化成 “XX秒/小时/天”
     * @param context 用于获取字符串资源
     * @param totalSeconds 总秒数
     * @return 格式化的时间字符串
     */
    fun formatDuration(context: Context, totalSeconds: Int): String {
        // Only whole units are kept and the remainder is dropped: 90000 s gives 1 day, 5400 s
        // gives 1 hour, and 3599 s stays 3599 seconds. The count is passed twice, once to pick the
        // plural form and once as the format argument. Zero and negative values fall into the
        // seconds branch.
        return when {
            totalSeconds >= 86400 -> {
                // 转换为天
                val days = totalSeconds / 86400
                // 获取复数形式的时间单位，并格式化
                context.resources.getQuantityString(R.plurals.time_day, days, days)
            }
            totalSeconds >= 3600 -> {
                // 转换为小时
                val hours = totalSeconds / 3600
                context.resources.getQuantityString(R.plurals.time_hour, hours, hours)
            }
            else -> {
                // 单位为秒
                context.resources.getQuantityString(R.plurals.time_second, totalSeconds, totalSeconds)
            }
        }
    }

    /**
     * 校验主机名：非空、不带端口，且只包含小写字母、数字、点（.）和横杠（-）
     */
    fun isValidHost(domain: String): Boolean {
        // 必须不包含端口
        if (domain.isEmpty() || domain.contains(":")) {
            // The colon check rejects "host:8080". An empty string is refused here because the
            // character loop below would accept it.
            return false
        }

        // 每个字符必须为小写字母、数字、点或横杠
        for (ch in domain) {
            // Uppercase letters, underscores and spaces fail here, so "Example.com" is rejected
            // while "example.com" passes.
            if (ch !in 'a'..'z' && ch !in '0'..'9' && ch != '.' && ch != '-') {
                return false
            }
        }

        // 所有字符都有效，返回true
        return true
    }

    fun getAppVersionName(context: Context): String {
        return try {
            // versionName may be null, which also maps to "", so callers never receive null.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "" // 错误处理：如果包名未找到返回空字符串
        }
    }


    /**
     * 检查用户是否正在使用免费服务，以及免费服务是否可以被升级，并显示相应的对话框。
     *
     *  1. **VIP 服务过期**:
     *     - 如果用户是高级用户（VIP），则检查其 VIP 服务是否已过期。
     *     - 如果 VIP 服务已过期，显示服务过期对话框。
     *
     *  2. **注册奖励试用**:
     *     - 如果用户未登录，检查是否已经使用过注册奖励。
     *     - 如果试用服务已经过期，显示注册奖励试用对话框。
     *
     *  3. **安装奖励试用**:
     *     - 如果用户没有兑换码时长、没有安装奖励且未使用过试用，且尚未提供过安装奖励、本地时长未过期，显示安装奖励试用对话框。
     *
     *  4. **试用到期**:
     *     - 如果以上条件都不满足，说明用户试用已到期，显示试用到期对话框，提醒用户升级到付费版本。
     *
     * @param context 上下文，用于访问资源和启动 Activity。
     * @param fragmentManager 用于显示对话框的 FragmentManager。
     * @param callback 可选的回调函数，表示某个特定操作完成后执行。
     */
    fun checkVipStatusAndShowDialog(context: Context, fragmentManager: FragmentManager, callback: (() -> Unit)?) {
        // Both values are end timestamps in seconds, not flags: the trial end time, where 0 is
        // treated as unset below, and the local end time.
        val isInstallVipExpired = MmkvDataManager.trialVipEndTime
        val isLocalExpired = MmkvDataManager.localEndTime
        val serverCodeEndTime = MmkvDataManager.encryptedStore.getLong(
            "SERVER_CODE_END_TIME", 0)
        // True only when a server code end time is stored and the trial end time is 0. Step 3
        // requires this to be false and also requires the trial end time to be 0, so in effect it
        // requires SERVER_CODE_END_TIME to be 0 or less.
        val isLocalServerCodeExpired = serverCodeEndTime > 0 && MmkvDataManager.trialVipEndTime == 0L

        // **=========== 1. VIP 服务过期 ===========**
        if (isPremiumUser() && isTimeExpired(MmkvDataManager.vipEndTime)) {
            // Step 1 overrides the rest: a level-2 user whose vipEndTime has passed gets this
            // dialog, and nothing below runs, whatever the trial state.
            val msg = context.getString(R.string.dialog_vip_end_msg)
            val content = context.getString(R.string.dialog_vip_end_confirm)
            showUseExpiredDialog(context, fragmentManager, msg, content)
            return
        }

        // **=========== 2. 注册奖励试用 ===========**
        // 检查用户是否已注册并使用过服务
        val userToken = MmkvDataManager.userToken
        // True when the token is null or empty; only in that case is the register reward
        // considered.
        val isRegistered = userToken.isNullOrEmpty()  // 判断用户是否未注册

        // 如果用户尚未使用注册奖励，并且服务已过期，显示注册奖励试用对话框
        if (isRegistered && !MmkvDataManager.encryptedStore.getBoolean(
                "REGISTER_REWARD_USED", false)) {

            // 检查是否过期
            val trialEndTime = MmkvDataManager.trialVipEndTime
            val codeEndTime = MmkvDataManager.encryptedStore.getLong("SERVER_CODE_END_TIME", 0)
            // The trial end time decides the result when it is set; the server code time counts
            // only when no trial time is stored. For example, trial 0, code end 1000 and now 2000
            // gives expired, so the register dialog shows and the method returns.
            val isExpired = (trialEndTime > 0 && isTimeExpired(trialEndTime)) ||
                (trialEndTime == 0L && codeEndTime > 0 && isTimeExpired(codeEndTime))

            if (isExpired) {
                // callback is passed through, and the dialog runs it instead of opening the signup
                // screen.
                showRegisterTrialVipDialog(context, fragmentManager, callback)
                return
            }
        }

        // **=========== 3. 安装奖励试用 ===========**
        // 只有在没有试用服务且用户未使用试用且没有过期的情况下才显示安装奖励试用
        if (!isLocalServerCodeExpired && isInstallVipExpired == 0L && !MmkvDataManager.isTrialVipUsed) {
            // 检查是否已经提供过安装奖励，若未提供则显示
            val isInstallOfferProvided = MmkvDataManager.userMmkv?.decodeBool("INSTALL_TRIAL_OFFERED", false) ?: false
            // INSTALL_TRIAL_OFFERED is written in the install dialog's onCancel handler, so once
            // that handler has run the offer is not shown again. A local end time that has already
            // passed also skips the offer.
            if (!isInstallOfferProvided && !isTimeExpired(isLocalExpired)) {
                showInstallTrialVipDialog(context, fragmentManager)
                return
            }
        }

        // **=========== 4. 试用到期 ===========**
        // 如果以上条件都不满足，说明试用已经到期
        showTrialExpiredDialog(context, fragmentManager)
    }

    // 注册奖励试用到期对话框
    fun showRegisterTrialVipDialog(context: Context, fragmentManager: FragmentManager, callback: (() -> Unit)?) {
        val title = context.getString(R.string.dialog_title)
        val message = context.getString(R.string.dialog_register_reward_msg)
        val cancel =  context.getString(R.string.cancel)
        val ok = context.getString(R.string.register_now)

        // Only onCancel acts. It runs the callback when one is given and otherwise opens
        // SignupActivity with from_home_fragment set. onConfirm does nothing.
        CommonDialogFragment.newInstance(title, message, cancel, ok, object : CommonDialogFragment.DialogClickListener {
            override fun onCancel() {
                if (callback != null) {
                    callback()
                } else {
                    val intent = Intent(context, SignupActivity::class.java).apply {
                        putExtra("from_home_fragment", true)
                    }
                    context.startActivity(intent)
                }
            }

            override fun onConfirm() {}
        }).show(fragmentManager, "RegisterRewardDialog")
    }

    // 试用到期对话框
    fun showTrialExpiredDialog(context: Context, fragmentManager: FragmentManager) {
        val title = context.getString(R.string.dialog_title)
        val message = context.getString(R.string.dialog_free_end_msg)
        val cancel = context.getString(R.string.share_now)
        val ok = context.getString(R.string.buy_vip)

        // 回调处理
        CommonDialogFragment.newInstance(title, message, cancel, ok, object : CommonDialogFragment.DialogClickListener {
            override fun onCancel() {
                // 跳转到购买页面
                val intent = Intent(context, ProductActivity::class.java)
                context.startActivity(intent)
            }

            override fun onConfirm() {
                // The tab switch only works when context is an Activity whose layout contains
                // bottomNavigation; from any other context it does nothing.
                val activity = if (context is Activity) context else null
                activity?.findViewById<BottomNavigationView>(R.id.bottomNavigation)?.selectedItemId = R.id.nav_share
            }
        }).show(fragmentManager, "TrialExpiredDialog")
    }

    // 试用服务到期对话框
    fun showInstallTrialVipDialog(context: Context, fragmentManager: FragmentManager) {
        // Defaults to 3600 seconds when no reward time is stored, which formatDuration renders
        // with the one-hour plural.
        val formattedTime = formatDuration(context,
            MmkvDataManager.encryptedStore.getInt("INSTALL_REWARD_TIME", 3600))

        val title = context.getString(R.string.dialog_try_vip)
        val message = String.format(context.getString(R.string.dialog_try_vip_msg), formattedTime)
        val cancel = context.getString(R.string.cancel)
        val ok = context.getString(R.string.try_now)

        // 回调处理
        CommonDialogFragment.newInstance(title, message, cancel, ok, object : CommonDialogFragment.DialogClickListener {
            override fun onCancel() {
                // The flag is stored before navigating, so checkVipStatusAndShowDialog skips step
                // 3 from then on. onConfirm leaves the flag unset, so after that path the offer
                // can appear again.
                MmkvDataManager.userMmkv?.encode("INSTALL_TRIAL_OFFERED", true)
                Intent(context, LineNodeActivity::class.java).apply {
                    context.startActivity(this)
                }
            }

            override fun onConfirm() {

            }
        }).show(fragmentManager, "TrialVipDialog")
    }

    fun showKickedDialog(context: Context, supportFragmentManager: FragmentManager, msg: String) {
        val title = context.getString(R.string.dialog_title)
        val ok = context.getString(R.string.relogin)
        // An empty cancel label is passed. onCancel is the only handler that does anything, and it
        // opens LoginActivity.
        CommonDialogFragment.newInstance(title, msg, "", ok, object : CommonDialogFragment.DialogClickListener {
            override fun onCancel() {
                Intent(context, LoginActivity::class.java).apply {
                    context.startActivity(this)
                }
            }

            override fun onConfirm() {

            }
        }).show(supportFragmentManager, "KickedDialogFragment")
    }

    // VIP 到期对话框
    fun showUseExpiredDialog(context: Context, fragmentManager: FragmentManager, msg: String, ok: String) {
        val title = context.getString(R.string.dialog_title)
        val cancel = context.getString(R.string.cancel)
        // msg and ok come from the caller, such as the VIP-end texts in step 1 of
        // checkVipStatusAndShowDialog. onCancel opens ProductActivity.
        CommonDialogFragment.newInstance(title, msg, cancel, ok, object : CommonDialogFragment.DialogClickListener {
            override fun onCancel() {
                context.startActivity(Intent(context, ProductActivity::class.java))
            }

            override fun onConfirm() {}
        }).show(fragmentManager, "VipExpiredDialogFragment")
    }

    /**
     * 判断当前是否已过期
     */
    fun isTimeExpired(expireTs: Long): Boolean {
        // The comparison is strictly less than: an end time equal to the current second still
        // counts as active, while 0 or any negative value is always expired.
        return expireTs < currentTimeSeconds()
    }

    /** 是否为 VIP 未过期的高级用户 */
    fun isPremiumExpired(): Boolean {
        // True for a level-2 user whose vipEndTime is now or later. It is the isPremiumUser level
        // test plus the time check.
        return MmkvDataManager.userMmkv?.decodeInt("USER_LEVEL", 0)!! == 2 && !isTimeExpired(MmkvDataManager.vipEndTime)
    }

    fun isPremiumUser(): Boolean {
        return MmkvDataManager.userMmkv?.decodeInt("USER_LEVEL", 0)!! == 2
    }

    fun isVipExpired(): Boolean {
        // The result is true when any one of three windows is still open: a level-2 VIP period, a
        // stored trial period (a trial time of 0 is ignored), or the local end time. For example,
        // level 0, trial 0 and a local end one hour ahead give true.
        val isInstallTimeExpired = isPremiumUser() && !isTimeExpired(MmkvDataManager.vipEndTime)
        // 检查安装奖励时长是否存在且未过期
        val isInstallVipExpired = MmkvDataManager.trialVipEndTime > 0 && !isTimeExpired(MmkvDataManager.trialVipEndTime)
        return isInstallTimeExpired || isInstallVipExpired || !isTimeExpired(MmkvDataManager.localEndTime)
    }

    fun getCurrentLocale(): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above, the first entry of the user's preferred locale list is used;
            // older levels expose only one default locale.
            LocaleList.getDefault().get(0)
        } else {
            Locale.getDefault()
        }
    }

    /**
     * The choice depends only on SDK level: API 35 and above get the plain-text builder, and lower
     * levels get the geosite/geoip template.
     */
    fun buildRoutingConfig(application: YunbaoApplication, hostList: ArrayList<String>, proxyList: ArrayList<String>): String {
        // 根据Android版本选择不同的处理方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return buildRoutingConfigForAndroid15Plus(application, hostList, proxyList)
        } else {
            return buildRoutingConfigForOlderVersions(application, hostList, proxyList)
        }
    }

    /**
     * Android 15+ 版本的 routing 配置构建
     * 使用资源文件中的纯文本域名和 IP，而不是 geosite: 和 geoip: 引用
     */
    private fun buildRoutingConfigForAndroid15Plus(application: YunbaoApplication, hostList: ArrayList<String>, proxyList: ArrayList<String>): String {
        // Android 15+ 使用纯文本域名列表，不依赖 .dat 文件
        val routingConfig = JsonObject()
        // Rules are appended in a fixed order: the proxy rule, hostList domains, domain and then
        // IP rules from android15_routing_direct, and finally domains from custom_routing_direct.
        // Each group is added only when it is non-empty.
        val routing = JsonObject().apply {
            addProperty("domainStrategy", "IPIfNonMatch")
        }

        // 构建 rules 数组，并添加代理域名白名单规则
        val rules = prependProxyRule(JsonArray(), proxyList)

        // 2. 添加自定义客户直连规则
        if (hostList.isNotEmpty()) {
            val customDirectDomains = JsonArray()
            for (host in hostList) {
                // Each entry is reduced to its bare host, and entries that come out blank are
                // dropped.
                val cleanHost = extractHost(host)
                if (cleanHost.isNotBlank()) {
                    customDirectDomains.add(cleanHost)
                }
            }

            if (customDirectDomains.size() > 0) {
                val customRule = JsonObject().apply {
                    addProperty("type", "field")
                    add("domain", customDirectDomains)
                    addProperty("outboundTag", "direct")
                }
                rules.add(customRule)
            }
        }

        // 3. 从 android15_routing_direct 文件读取规则并转换为纯文本格式
        val routingRulesContent = readAssetFile(application, "android15_routing_direct")
        LogUtils.info("Android 15 rules content length: ${routingRulesContent.length}")

        if (routingRulesContent.isNotBlank()) {
            val domainList = JsonArray()
            val ipList = JsonArray()

            // 解析文件中的规则行
            for (line in routingRulesContent.lines()) {
                val trimmedLine = line.trim()
                when {
                    trimmedLine.startsWith("domain:") -> {
                        val domain = trimmedLine.removePrefix("domain:").substringBefore(',')
                        if (domain.isNotBlank()) {
                            domainList.add(domain)
                        }
                    }
                    trimmedLine.startsWith("ip:") -> {
                        val ip = trimmedLine.removePrefix("ip:").substringBefore(',')
                        if (ip.isNotBlank()) {
                            ipList.add(ip)
                        }
                    }
                    // 跳过空行和注释行
                    trimmedLine.isEmpty() || trimmedLine.startsWith("#") -> continue
                }
            }

            // 添加域名规则
            if (domainList.size() > 0) {
                val routingRule = JsonObject().apply {
                    addProperty("type", "field")
                    add("domain", domainList)
                    addProperty("outboundTag", "direct")
                }
                rules.add(routingRule)
                LogUtils.info("Added domain rule with ${domainList.size()} domains")
            }

            // 添加IP规则
            if (ipList.size() > 0) {
                val routingRule = JsonObject().apply {
                    addProperty("type", "field")
                    add("ip", ipList)
                    addProperty("outboundTag", "direct")
                }
                rules.add(routingRule)
                LogUtils.info("Added IP rule with ${ipList.size()} IP ranges")
            }
        }

        // 4. 解析 custom_routing_direct 文件中的域名（针对 Android 15+ 只支持 domain，不支持 ip 和 geosite）
        val customRoutingContent = readAssetFile(application, "custom_routing_direct")
        if (customRoutingContent.isNotBlank()) {
            val customDomainList = JsonArray()

            // This asset is split on commas, not lines, so "domain:a.org, domain:b.org" gives two
            // entries after trimming. Items without a domain: prefix are not added.
            val lines = customRoutingContent.split(',')
            for (line in lines) {
                val trimmedLine = line.trim()
                when {
                    trimmedLine.startsWith("domain:") -> {
                        val domain = trimmedLine.removePrefix("domain:")
                        if (domain.isNotBlank()) {
                            customDomainList.add(domain)
                        }
                    }
                    // Android 15+ 不支持 geosite 引用，跳过该格式
                    trimmedLine.startsWith("geosite:") -> {
                        LogUtils.info("Skipping geosite rule on Android 15+: $trimmedLine")
                        continue
                    }
                }
            }

            // 添加自定义域名规则
            if (customDomainList.size() > 0) {
                val customDomainRule = JsonObject().apply {
                    addProperty("type", "field")
                    add("domain", customDomainList)
                    addProperty("outboundTag", "direct")
                }
                rules.add(customDomainRule)
                LogUtils.info("Added additional domains from custom_routing_direct: ${customDomainList.size()} domains")
            }
        }

        // 序列化最终配置
        return if (rules.size() > 0) {
            // rules is attached only here, after all appends, because prependProxyRule returned a
            // new array that routing did not yet hold.
            routing.add("rules", rules)
            routingConfig.add("routing", routing)
            val result = Gson().toJson(routingConfig)
            // Only the first 500 characters are logged; the whole string is still returned.
            LogUtils.info("Android 15+ routing config generated: ${result.take(500)}...")
            LogUtils.info("Total rules: ${rules.size()}")
            result
        } else {
            // Reached only when no proxy, host or asset rule was produced. The result has the same
            // shape as defaultRoutingConfig.
            LogUtils.warn("No routing rules generated for Android 15+", null)
            // 如果没有生成任何规则,返回最小配置
            val minConfig = JsonObject().apply {
                add("routing", JsonObject().apply {
                    addProperty("domainStrategy", "IPIfNonMatch")
                    add("rules", JsonArray())
                })
            }
            Gson().toJson(minConfig)
        }
    }

    /**
     * 旧版本 (Android 14及以下) 的 routing 配置构建
     * 使用 geosite 和 geoip 引用
     */
    private fun buildRoutingConfigForOlderVersions(application: YunbaoApplication, hostList: ArrayList<String>, proxyList: ArrayList<String>): String {
        // 中国大陆域名与 IP 走直连
        val routingContent = """
{
	"routing": {
		"domainStrategy": "IPIfNonMatch",
		"rules": [{
				"type": "field",
				"domain": [
					"geosite:cn"
				],
				"outboundTag": "direct"
			},
			{
				"type": "field",
				"ip": [
					"geoip:cn"
				],
				"outboundTag": "direct"
			}
		]
	}
}
    """
        // 解析 JSON 字符串为 JsonObject
        val jsonObject = JsonParser.parseString(routingContent).asJsonObject
        // 获取 "routing" 字段中的 rules 数组
        val routingObject = jsonObject.getAsJsonObject("routing")
        // Holds the template's geosite:cn and geoip:cn direct rules. They end up after the proxy
        // rule and before every rule added below.
        var rulesArray = routingObject.getAsJsonArray("rules")
        if (rulesArray == null) {
            rulesArray = JsonArray()
        }
        // 将代理白名单规则加入到规则列表头部
        rulesArray = prependProxyRule(rulesArray, proxyList)
        // prependProxyRule returns a new array, so it must be put back into routingObject. The
        // later add calls change that same array, which is why their rules reach the serialized
        // output without another put.
        routingObject.add("rules", rulesArray) // 更新 rules 数组

        hostList.let {
            if (it.isNotEmpty()) {
                // 第一条规则用于处理自定义客户的自定义域名白名单
                val customUrlsDirectRule = JsonArray().apply {
                    hostList.forEach { host ->
                        val cleanHost = extractHost(host)
                        if (cleanHost.isNotBlank()) {
                            add(cleanHost)
                        }
                    }
                }

                // 处理客户自定义 URL 白名单规则
                if (customUrlsDirectRule.size() > 0) {
                    val customRule = JsonObject().apply {
                        addProperty("type", "field")
                        add("domain", customUrlsDirectRule) // 添加自定义 URL 白名单
                        addProperty("outboundTag", "direct")
                    }
                    rulesArray.add(customRule)
                }
            }
        }

        // 指定直连链接规则列表
        val config = readAssetFile(application, "custom_routing_direct")

        // A missing or unreadable asset reads as "" and skips this block. The final order is:
        // proxy rule, geosite:cn, geoip:cn, hostList domains, custom geosite rule, custom
        // plain-domain rule; empty groups are left out.
        if (config.isNotBlank()) {
            // geosite 名称与普通域名分别存放
            val geositeList = JsonArray()
            val plainDomainList = JsonArray()

            // 解析配置中的 geosite 与 domain
            config.split(',').forEach {
                // Items are comma-separated, as in the Android 15+ builder, but here geosite:
                // items are kept along with domain: items. Anything else is ignored.
                val trimmed = it.trim()
                when {
                    // The "geosite:" prefix is stripped here and added back when the rule is
                    // built.
                    trimmed.startsWith("geosite:") -> geositeList.add(trimmed.removePrefix("geosite:"))
                    trimmed.startsWith("domain:") -> plainDomainList.add(trimmed.removePrefix("domain:"))
                }
            }

            // 如果存在 geosite，添加到规则数组中
            if (geositeList.size() > 0) {
                // Custom geosite names form one rule and plain domains a second, in that order.
                val routingRule = JsonObject().apply {
                    addProperty("type", "field")
                    add("domain", JsonArray().apply {
                        geositeList.forEach { domain ->
                            add("geosite:" + domain.asString)
                        }
                    })
                    addProperty("outboundTag", "direct")
                }
                rulesArray.add(routingRule) // 加入域名规则
            }

            // 如果存在普通域名，添加到规则数组中
            if (plainDomainList.size() > 0) {
                val routingRule = JsonObject().apply {
                    addProperty("type", "field")
                    add("domain", plainDomainList) // 加入域名规则
                    addProperty("outboundTag", "direct")
                }
                rulesArray.add(routingRule)
            }
        }

        // 返回更新后的 JSON
        return Gson().toJson(jsonObject) // 将更新后的 JSON 对象转换为字符串
    }

    /**
     * 在规则列表头部加入走代理的域名规则
     */
    fun prependProxyRule(rulesArray: JsonArray, proxyList: ArrayList<String>): JsonArray {
        // resolveProxyDomains supplies the domain list. When that list is empty, no proxy rule is
        // built and whitelistRule stays null.
        val whitelistRule: JsonObject? = NodeHealthCheckPolicy.resolveProxyDomains(proxyList).takeIf { it.isNotEmpty() }?.let { nonBlankHosts ->
            val domain = JsonArray().apply {
                nonBlankHosts.forEach { add(it) }
            }
            // For example, a result of two domains d1 and d2 becomes
            // {"type":"field","domain":[d1,d2],"outboundTag":"proxy"} at index 0, followed by the
            // original rules.
            JsonObject().apply {
                addProperty("type", "field")
                add("domain", domain)
                addProperty("outboundTag", "proxy") // 标记为代理
            }
        }
        // A new array is built and the input array is only read, so callers must use the returned
        // array.
        val modifiedRulesArray = JsonArray()
        // 将新规则添加到列表的头部
        whitelistRule?.let {
            modifiedRulesArray.add(it)
        }
        // 将其他规则加入到修改后的数组中
        rulesArray.forEach {
            modifiedRulesArray.add(it)
        }
        return modifiedRulesArray
    }

    fun  extractHost(url: String): String {
        try {
            // 移除协议前缀（http://、https://）和 www
            var domain = url.removePrefix("http://").removePrefix("https://")
                .removePrefix("www.")
            // 移除端口号、路径及其后的内容
            domain = domain.substringBefore(":").substringBefore("/")
            // 保留原始域名结构
            return domain
        } catch (e: Exception) {
            return url // 解析失败返回原始值
        }
    }

    fun readAssetFile(application: YunbaoApplication, fileName: String): String {
        // Any failure, such as a missing asset, is logged and becomes "". Each caller in this
        // object checks isNotBlank, so a missing file adds no rules.
        return try {
            // use closes the reader, and the stream it wraps, whether or not readText throws.
            application.assets.open(fileName).bufferedReader().use { reader ->
                val content = reader.readText()
                LogUtils.info("Successfully read asset file: $fileName, length: ${content.length}")
                content
            }
        } catch (e: Exception) {
            LogUtils.error("Failed to read asset file: $fileName", e)
            ""  // 出错时返回空字符串
        }
    }

    /** 使用浏览器打开链接 */
    fun openInBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // NEW_DOCUMENT with MULTIPLE_TASK opens the page as a separate task entry each time. The
        // chooser lets the user pick among apps that handle the link.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        // 打开所有可用的浏览器
        context.startActivity(Intent.createChooser(intent, "Open Browser"))
    }

    /**
     * Customer service is the help page getsys names (menu_help, kept as MENU_HELP so that screens
     * outside MainActivity reach it too), opened in the browser; nothing happens while it is unknown.
     */
    fun openCustomerService(activity: ComponentActivity) {
        val url = MmkvDataManager.userMmkv?.decodeString("MENU_HELP", "")
        if (!url.isNullOrEmpty()) openInBrowser(activity, url)
    }

}

// Top-level forms imported by name elsewhere; each hands on to the member that does the job.
fun Context.showToast(msg: String) {
    Toaster.show(msg)
}

/**
 * Context.showToast compiles to a static showToast(Context, String) in the same file class, so
 * this overload needs a different JVM name to avoid a signature clash.
 */
@JvmName("showToastFor")
fun showToast(context: Context, msg: String) = context.showToast(msg)

fun currentTimeSeconds(): Long = Utils.currentTimeSeconds()

fun stopVService(context: Context) = Utils.stopVService(context)

fun Context.checkVipStatusAndShowDialog(fragmentManager: FragmentManager, callback: (() -> Unit)?) =
    Utils.checkVipStatusAndShowDialog(this, fragmentManager, callback)

fun Context.isNetworkAvailable(): Boolean = FirebaseInitializer.isNetworkAvailable(this)
