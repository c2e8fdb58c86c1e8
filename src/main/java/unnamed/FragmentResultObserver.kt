/*
 * Routes one network result to one of three handlers, chosen by the branch number fixed at
 * construction, and writes what it learns into the MmkvDataManager stores and the host fragment's
 * fields. Branch 0 merges member info into the VIP fields of a HomeFragment. Branch 1 handles
 * system configuration: a clock check, session and token reconciliation, upgrade prompts, end-time
 * merges, the invite reward, server domain lists, menu links, notices and a routing config, and
 * then starts any loads whose cached results are missing. Any other branch fills a ShareFragment
 * with the share code, link, QR image and rules. Branches 0 and other open a fallback with the
 * error message on failure, while branch 1 only prints the stack trace.
 */
package unnamed

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.common.CustomDialogFragment
import com.belvafen.yfbpd.common.UpgradeDialogFragment
import com.belvafen.yfbpd.model.MemberInfo
import com.belvafen.yfbpd.model.ShareInfo
import com.belvafen.yfbpd.model.SystemConf
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.ui.DateSettingsListener
import com.belvafen.yfbpd.ui.SecondaryUpgradeDialogListener
import com.belvafen.yfbpd.ui.UpgradeDialogListener
import com.belvafen.yfbpd.ui.ShareFragment
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.NodeHealthCheckPolicy
import com.belvafen.yfbpd.util.QRUtils
import com.belvafen.yfbpd.util.RequestHelper
import com.belvafen.yfbpd.util.TimeUtils
import com.belvafen.yfbpd.util.Utils

/**
 * The fragment must be a HomeFragment for branches 0 and 1 and a ShareFragment for any other
 * value, or the cast in onChanged throws ClassCastException; the result must carry the matching
 * Result payload type.
 */
class FragmentResultObserver(private val fragment: Fragment, private val branch: Int) :
    Observer<Any?> {
    @Suppress("DEPRECATION")
    override fun onChanged(result: Any?) {
        // Only one branch runs per emission, and each reads the payload through getOrNull, which
        // is null when the Result holds a failure.
        when (branch) {
            0 -> {
                val f = fragment as HomeFragment
                val r = result as Result<MemberInfo>
                val info = r.getOrNull()
                if (info != null) {
                    val userInfo = info.result.userInfo
                    // Members below or above level 2 leave storage untouched in this branch; only
                    // level 2 updates the VIP fields.
                    if (userInfo != null && userInfo.level == 2) {
                        // The stored VIP end time only moves forward: server 1000 against stored
                        // 1200 keeps 1200, while server 1500 replaces it.
                        val serverEndTime = userInfo.endTime
                        // 优先使用服务器时间
                        if (serverEndTime > MmkvDataManager.vipEndTime) {
                            MmkvDataManager.setVipEndTime(serverEndTime)
                        }
                        MmkvDataManager.setUserLevel(userInfo.level)
                        // Each level 2 response marks the trial as used, whatever the end times
                        // are.
                        MmkvDataManager.setTrialVipUsed(true)
                        MmkvDataManager.setVipType(userInfo.vipType)
                        // Called after every write above, so the status check reads the values
                        // merged from this response.
                        f.checkVipStatus()
                    }
                } else {
                    // The exception message can be null, in which case the error_server string is
                    // what is passed on.
                    Utils.openUrlWithFallback(
                        f.requireContext(),
                        r.exceptionOrNull()?.message,
                        f.getString(R.string.error_server)
                    )
                    r.exceptionOrNull()?.printStackTrace()
                }
            }

            1 -> {
                val f = fragment as HomeFragment
                val r = result as Result<SystemConf>
                val data = r.getOrNull()
                if (data != null) {
                    val connect = data.result.connect
                    // 检查系统时间是否正确，0表示错误
                    if (connect != null && connect.enable == 0) {
                        // A zero enable flag shows only this dialog, with an empty cancel label,
                        // and skips every step in the else block, so no token, end time or domain
                        // is updated until an emission with another enable value arrives.
                        CommonDialogFragment.newInstance(
                            title = f.getString(R.string.dialog_title),
                            message = f.getString(R.string.error_system_time),
                            cancelText = "",
                            confirmText = f.getString(R.string.go_adjust),
                            listener = DateSettingsListener(f)
                        ).show(f.childFragmentManager, "SystemTimeDialogFragment")
                    } else {
                        val newToken = data.result.token
                        // Read once before any write, so every decision below compares against the
                        // token stored before this response.
                        val currentToken = MmkvDataManager.getUserToken()

                        // 判断是否为手动登出（存在登出标记且本地token为空）
                        val isManualLogout =
                            MmkvDataManager.userMmkv?.decodeBool("MANUAL_LOGOUT", false) == true &&
                                    currentToken.isNullOrEmpty()
                        
                        // 只有在username不为空时才处理userInfo
                        var userInfo = if (isManualLogout) {
                            // 手动登出后，强制设置userInfo为null
                            null
                        } else {
                            // 检查userInfo是否有效，如果username为空则不处理
                            val userInfoFromServer = data.result.userInfo
                            // A null userInfo and a blank username both yield null, and the rest
                            // of the branch then treats the user as absent.
                            if (userInfoFromServer?.username.isNullOrBlank()) {
                                null
                            } else {
                                userInfoFromServer
                            }
                        }

                        // 只有在服务器返回了新token且userInfo有效时，才更新token
                        val shouldUpdateToken = if (newToken != null && !newToken.isBlank() &&
                            userInfo != null
                        ) {
                            // 如果当前token为空，或者token不同，则更新
                            currentToken.isNullOrEmpty() || currentToken != newToken
                        } else {
                            // A null or blank token or a null userInfo never updates; with all
                            // present, a stored "a" and a new "b" update, while a stored "b" and a
                            // new "b" do not.
                            false
                        }

                        // 服务器未返回有效userInfo而本地有token时，清除本地用户信息
                        // 注意：如果是手动登出，不清除缓存
                        val shouldClearData = !isManualLogout && userInfo == null &&
                                !currentToken.isNullOrEmpty()

                        // 如果服务器返回了有效token和userInfo（username不为空），清除登出标记
                        val shouldClearManualLogout = newToken != null &&
                                !newToken.isBlank() && userInfo != null

                        // 只有在需要更新token时才更新
                        val tokenToSave = if (shouldUpdateToken) {
                            // While a manual logout stands, userInfo is forced to null, so this
                            // branch writes no token, keeps the logout flag and clears nothing.
                            newToken
                        } else {
                            null
                        }

                        if (tokenToSave != null) {
                            // Written before the cache clear below, though both never happen in
                            // one pass: a token is only saved when userInfo is non-null, and
                            // clearing needs it null.
                            MmkvDataManager.setUserToken(tokenToSave)
                        }

                        // 清除登出标记
                        if (shouldClearManualLogout) {
                            // Needs a non-blank token and a non-null userInfo, the same inputs
                            // that allow a token update.
                            MmkvDataManager.userMmkv?.remove("MANUAL_LOGOUT")
                        }

                        if (shouldClearData) {
                            // requireContext throws if the fragment is not attached when the
                            // result arrives.
                            Utils.clearUserCache(f.requireContext())
                        }
                        val upgrade = data.result.upgrade
                        if (upgrade != null) {
                            // Model 1 is an optional upgrade that can be dismissed, model 2 is one
                            // that cannot, and any other model shows nothing.
                            if (upgrade.model == 1) {
                                val now = System.currentTimeMillis()
                                val lastShown =
                                    MmkvDataManager.userMmkv?.decodeLong("OPTIONAL_UPGRADE_LAST_SHOWN", 0L) ?: 0L
                                // 3 × 24 × 60 × 60 × 1000 gives 259,200,000 ms, which is compared
                                // against a millisecond difference of System.currentTimeMillis
                                // values.
                                val threeDays = 3 * 24 * 60 * 60 * 1000L

                                // A missing timestamp reads as 0, so the first prompt always
                                // shows; one shown two days earlier (172,800,000 ms) is skipped,
                                // and since the test is strict, exactly three days is still
                                // skipped.
                                if (now - lastShown > threeDays) {
                                    UpgradeDialogFragment.newInstance(
                                        title = f.getString(R.string.dialog_update),
                                        message = upgrade.tips,
                                        confirmText = f.getString(R.string.upgrade_now),
                                        isCancelable = true,
                                        listener = UpgradeDialogListener(f, upgrade),
                                        action = upgrade.action
                                    ).show(f.childFragmentManager, "UpgradeDialogFragment")
                                    // Recorded only after a show; if userMmkv is null nothing is
                                    // saved, lastShown keeps reading 0 and the prompt shows on
                                    // every emission.
                                    MmkvDataManager.userMmkv?.encode("OPTIONAL_UPGRADE_LAST_SHOWN", now)
                                }
                            } else if (upgrade.model == 2) {
                                // The forced prompt has no throttle and is shown on every emission
                                // with model 2, after the main refresh time is cleared.
                                MmkvDataManager.clearMainRefreshTime()
                                UpgradeDialogFragment.newInstance(
                                    title = f.getString(R.string.dialog_update),
                                    message = upgrade.tips,
                                    confirmText = f.getString(R.string.upgrade_now),
                                    isCancelable = false,
                                    listener = SecondaryUpgradeDialogListener(f, upgrade),
                                    action = upgrade.action
                                ).show(f.childFragmentManager, "UpgradeDialogFragment")
                            }
                        }

                        // 获取当前本地保存的到期时间
                        var localTime = MmkvDataManager.localEndTime
                        // Both values are snapshots taken before the merges below. The reward
                        // check compares against them, not against the updated store: with stored
                        // local 500 and server end 800, the store becomes 800 but localTime stays
                        // 500.
                        var trialEndTime = MmkvDataManager.vipEndTime

                        if (userInfo != null) {
                            // Level 2 merges into the VIP end time and marks the trial used; any
                            // other level merges into the local end time instead, and both only
                            // move forward.
                            if (userInfo.level == 2) {
                                val serverEndTime = userInfo.endTime
                                // 优先使用服务器时间
                                if (serverEndTime > MmkvDataManager.vipEndTime) {
                                    MmkvDataManager.setVipEndTime(serverEndTime)
                                }
                                MmkvDataManager.setTrialVipUsed(true)
                                MmkvDataManager.setVipType(userInfo.vipType)
                            } else {
                                val serverEndTime = userInfo.endTime
                                if (serverEndTime > MmkvDataManager.localEndTime) {
                                    MmkvDataManager.setLocalEndTime(serverEndTime)
                                }
                            }
                            MmkvDataManager.setUserName(userInfo.username ?: "")
                            MmkvDataManager.setUserLevel(userInfo.level)
                            // Runs only for a valid userInfo, after the username and level have
                            // been stored.
                            f.checkVipStatus()
                        }

                        val codeInfo = data.result.codeInfo
                        if (codeInfo != null) {
                            // Everything below in this block, including the invite reward, runs
                            // only when the response carries codeInfo.
                            LogUtils.info("HomeActivity codeInfo: $codeInfo")

                            // The register reward flag is passed on every emission that carries
                            // codeInfo.
                            MmkvDataManager.handleRegisterReward(codeInfo.registerRewardUsed)

                            val serverCodeEndTime = codeInfo.endTime
                            
                            // 确保code.endTime即使未超过localEndTime也能被正常保存
                            MmkvDataManager.encryptedStore.putLong("SERVER_CODE_END_TIME", serverCodeEndTime)
                            
                            // The raw server value was saved just above even when it is older;
                            // only a later value replaces the local end time.
                            if (serverCodeEndTime > MmkvDataManager.localEndTime) {
                                MmkvDataManager.setLocalEndTime(serverCodeEndTime)
                            }
                            codeInfo.installReward?.let {
                                // Stored only when installReward is present; otherwise the
                                // previous value stays.
                                MmkvDataManager.encryptedStore.putInt("INSTALL_REWARD_TIME", it.toInt())
                            } // 保存安装赠送时间

                            // 检查是否显示安装赠送试用弹框
                            if(!Utils.isTimeExpired(serverCodeEndTime) && !MmkvDataManager.isTrialVipUsed &&
                                MmkvDataManager.trialVipEndTime == 0L &&
                                MmkvDataManager.userMmkv?.decodeBool("INSTALL_TRIAL_OFFERED", false) != true) {
                                // Offered only while the server code time is unexpired, the trial
                                // is unused, no trial end time exists and the offered flag is not
                                // true; this block never sets that flag itself.
                                Utils.showInstallTrialVipDialog(f.requireContext(), f.childFragmentManager)
                            }


                            val currentShareCode = MmkvDataManager.getShareCode()
                            val newShareCode = codeInfo.code
                            // 只有在新code有效且有变化时才更新shareCode
                            if (!newShareCode.isNullOrBlank() && newShareCode != currentShareCode) {
                                // A null, blank or unchanged code leaves the stored share code as
                                // it is.
                                MmkvDataManager.setShareCode(newShareCode)
                            }

                            // 本地没有推荐码时，保存服务器返回的recommCode
                            val currentRecommendCode = MmkvDataManager.getRecommendCode()
                            if (currentRecommendCode.isNullOrEmpty() && codeInfo.recommCode?.isNotEmpty() == true) {
                                // An existing local recommend code is never overwritten by the
                                // server value.
                                MmkvDataManager.userMmkv?.encode("RECOMMEND_CODE", codeInfo.recommCode)
                            }
                            val newProxyDisplay = codeInfo.proxyDisplay

                            // 代理显示状态有变化时更新
                            if (f.proxyDisplay != newProxyDisplay) {
                                f.proxyDisplay = newProxyDisplay
                                // Written only on a change, so the fragment field and
                                // PROXY_DISPLAY stay in step.
                                MmkvDataManager.encryptedStore.putInt("PROXY_DISPLAY", f.proxyDisplay)
                            }


                            // recommNum goes into f.retryCount and recommInterval into
                            // f.lastSpeedTestTime; both are read back below to save
                            // RECOMMEND_NUMBER and RECOMMEND_TIME.
                            f.retryCount = codeInfo.recommNum
                            f.lastSpeedTestTime = codeInfo.recommInterval

                            // 奖励推荐间隔，服务器未返回时使用 recommInterval
                            var rewardRecommInterval = codeInfo.rewardRecommInterval ?: f.lastSpeedTestTime
                            // 从 RECOMMEND_REWARD_TIME 读取上次保存的推荐间隔
                            val serverRecommendReward = MmkvDataManager.encryptedStore.getLong("RECOMMEND_REWARD_TIME", 0L)
                            // Holds the owner saved by the previous emission, or an empty string
                            // if none was saved.
                            val previousIntervalOwner =
                                MmkvDataManager.userMmkv?.decodeString("RECOMMEND_INTERVAL_OWNER", "") ?: ""
                            // 使用username+code作为owner标识
                            val currentUserName = userInfo?.username?.trim() ?: ""
                            // Builds an owner such as "user1|AB12". Without a username, for
                            // example after a manual logout, the owner is empty, and both the
                            // reward logic and the baseline save below are skipped.
                            val currentIntervalOwner = if (currentUserName.isNotEmpty()) {
                                "$currentUserName|${codeInfo.code}"
                            } else {
                                ""
                            }
                            // Any non-empty claimed owner blocks the re-show case below, whichever
                            // owner it names.
                            val claimedInviteCodeOwner =
                                MmkvDataManager.userMmkv?.decodeString("RECOMMEND_REWARD_CLAIMED_OWNER", "") ?: ""
                            // These defaults cannot reach the reward check, because a null
                            // userInfo leaves the owner empty.
                            val userEndTime = userInfo?.endTime ?: 0L
                            val userLevel = userInfo?.level

                            // Set to true only when a dialog for this interval is shown or a
                            // reward is applied; it decides whether the claimed owner is saved
                            // below.
                            var shouldProcessReward = false
                            // 防止 owner 切换绕过已有奖励判断导致重置
                            if (currentIntervalOwner.isNotEmpty() && serverRecommendReward >= 0)  {
                                // The cases are tried in order: no baseline yet, a changed owner,
                                // an equal and unclaimed interval, and then the difference. The
                                // first two only log, but the save below still stores the interval
                                // and owner, so they set up the baseline for the next emission.
                                if (serverRecommendReward <= 0 && previousIntervalOwner.isEmpty()) {
                                    LogUtils.info(
                                        "skip recommend reward because local baseline is missing: " +
                                            "previousInterval=$serverRecommendReward, currentOwner=$currentIntervalOwner"
                                    )
                                } else if (previousIntervalOwner.isNotEmpty() && previousIntervalOwner != currentIntervalOwner) {
                                    LogUtils.info(
                                        "skip recommend reward because interval owner changed: " +
                                            "previousOwner=$previousIntervalOwner, currentOwner=$currentIntervalOwner"
                                    )
                                } else if (rewardRecommInterval > 0 && rewardRecommInterval == serverRecommendReward && claimedInviteCodeOwner.isEmpty()) {
                                    // Shows the stored reward again without adding time. Because
                                    // the claimed owner is then saved, a later emission with the
                                    // same interval falls to the difference case, where a
                                    // difference of 0 is skipped.
                                    shouldProcessReward = true
                                    // 当 rewardRecommInterval 等于保存的间隔时，使用原奖励值再次显示弹窗，不重复发放
                                    val reuseReward = rewardRecommInterval
                                    val rewardDisplay = TimeUtils.formatHours(reuseReward)
                                    f.showShareRewardDialog(rewardDisplay)
                                } else {
                                    // Stored 48 and new 72 give a difference of 24; a new value of
                                    // 48 or 40 gives 0 or less and is skipped without a dialog.
                                    shouldProcessReward = true
                                    // 计算差值
                                    var diff = rewardRecommInterval - serverRecommendReward
                                    if (diff <= 0) {
                                        // diff <= 0 的情况说明 rewardRecommInterval <= serverRecommendReward，跳过
                                        shouldProcessReward = false
                                    } else {
                                        // 转换差值为小时显示
                                        val realDiff = diff
                                        // Only this formatted string is used to work out the time
                                        // added, so the amount depends on how formatHours renders
                                        // the difference.
                                        val diffDisplay = TimeUtils.formatHours(realDiff)

                                        // 将 diffDisplay 按小时数转换为秒
                                        val diffHoursLong = diffDisplay.toLongOrNull() ?: 0L
                                        // A string that does not parse as a whole number becomes
                                        // 0. Otherwise each hour becomes 3600 seconds, so "24"
                                        // gives days = 86,400.
                                        val days = diffHoursLong * 60 * 60

                                        // When days is 0, no time is added, but the reward dialog
                                        // below still shows diffDisplay.
                                        if (days > 0) {
                                            // 未提供等级或到期时间，或服务器到期时间不晚于本地保存的到期时间时才允许领取
                                            val shouldAllowReward = userLevel == null || userEndTime <= 0 ||
                                                    (if (userLevel >= 2) userEndTime <= trialEndTime else userEndTime <= localTime)

                                            // Allowed when the server end time is 0 or not later
                                            // than the pre-merge snapshot: level 1 with server 800
                                            // and snapshot 500 is refused, while server 400 is
                                            // allowed.
                                            if (shouldAllowReward) {
                                                // 只有 level < 2 的用户才能添加天数
                                                val currentLevel =
                                                    MmkvDataManager.userMmkv?.decodeInt("USER_LEVEL", 0) ?: 0
                                                // Reads USER_LEVEL straight from userMmkv,
                                                // defaulting to 0 when it is missing or the store is
                                                // null.
                                                if (currentLevel < 2) {
                                                    // 检查 localEndTime 是否已过期，如果已过期，使用当前时间作为基础
                                                    val currentLocalEndTime = MmkvDataManager.localEndTime
                                                    // An expired local end starts the reward from now:
                                                    // now 1,000,000 plus 86,400 gives 1,086,400.
                                                    if (Utils.isTimeExpired(currentLocalEndTime)) {
                                                        // localEndTime 已过期，奖励天数应该从当前时间开始计算
                                                        val newEndTime =
                                                            Utils.currentTimeSeconds() + days
                                                        MmkvDataManager.setLocalEndTime(newEndTime)
                                                    } else if (!MmkvDataManager.isTrialVipUsed) {
                                                        // 如果有未使用的试用时间，累加到trialVipEndTime
                                                        var trialEnd = MmkvDataManager.trialVipEndTime
                                                        // 如果还没有trialVipEndTime，基于当前时间
                                                        if (trialEnd == 0L) {
                                                            // With no trial end yet, the trial is counted from
                                                            // now. The extended trial end is then written both
                                                            // as the trial end and as the local end time.
                                                            trialEnd = Utils.currentTimeSeconds()
                                                        }
                                                        trialEnd += days
                                                        MmkvDataManager.encryptedStore.putLong(
                                                            "TRIAL_VIP_END_TIME",
                                                            trialEnd
                                                        )
                                                        MmkvDataManager.setLocalEndTime(trialEnd)
                                                    } else {
                                                        // 试用已使用，累加到localEndTime
                                                        var value = MmkvDataManager.localEndTime
                                                        value += days
                                                        // With the trial already used and the local end
                                                        // still in the future, the reward is added to that
                                                        // end: 2,000,000 plus 86,400 gives 2,086,400.
                                                        MmkvDataManager.setLocalEndTime(value)
                                                    }
                                                } else {
                                                    // 用户等级 >= 2，检查是否为非正式VIP（VIP已过期但账号存在）
                                                    if (Utils.isPremiumExpired()) {
                                                        // Level 2 and above gain time only when
                                                        // isPremiumExpired is true, and the new value is
                                                        // written straight to VIP_END_TIME.
                                                        val vipEndTime = MmkvDataManager.vipEndTime
                                                        val newEndTime = vipEndTime + days
                                                        MmkvDataManager.encryptedStore.putLong(
                                                            "VIP_END_TIME",
                                                            newEndTime
                                                        )
                                                    }
                                                    // 正常VIP用户不添加天数
                                                }
                                                // 刷新VIP状态显示
                                                f.checkVipStatus()
                                            }
                                        }

                                        // 显示奖励弹窗
                                        f.showShareRewardDialog(diffDisplay)
                                    }
                                }
                            }

                            // 保存推荐间隔和 owner，奖励已处理时同时保存 claimedOwner
                            if (currentIntervalOwner.isNotEmpty()) {
                                // The save runs for any non-empty owner, whichever case ran and
                                // whether or not a reward was given, so the next emission's
                                // difference is measured from this rewardRecommInterval.
                                val currentInterval = f.lastSpeedTestTime
                                
                                MmkvDataManager.encryptedStore.putLong("RECOMMEND_TIME", currentInterval)
                                MmkvDataManager.encryptedStore.putLong("RECOMMEND_REWARD_TIME", rewardRecommInterval)
                                MmkvDataManager.userMmkv?.encode(
                                    "RECOMMEND_INTERVAL_OWNER",
                                    currentIntervalOwner
                                )
                                // The claimed owner is recorded only when a reward dialog or grant
                                // happened here; skipped cases leave it as it was.
                                if (shouldProcessReward) {
                                    MmkvDataManager.userMmkv?.encode(
                                        "RECOMMEND_REWARD_CLAIMED_OWNER",
                                        currentIntervalOwner
                                    )
                                }
                            }


                            val recommendCount = f.retryCount
                            // Saved on every emission that carries codeInfo, reusing the value
                            // that was copied into f.retryCount above.
                            MmkvDataManager.userMmkv?.encode("RECOMMEND_NUMBER", recommendCount)

                        }

                        val onlineDomain = data.result.onlineDomain
                        if (!onlineDomain.isNullOrEmpty()) {
                            val domainUrls = onlineDomain.map { it.domain }
                            LogUtils.info("HomeFragment updating activeUrls with server response: $domainUrls")
                            // Replaces the active URLs with the domains in the order the server
                            // sent them; a null or empty list keeps the current ones.
                            ApiProvider.setActiveUrls(domainUrls)
                        }

                        val menuList = data.result.menuList
                        var newHomeUrl: String? = null
                        var newHomeQQ: String? = null
                        if (menuList != null) {
                            // When several entries share an icon, the last one wins; entries with
                            // other icons are ignored.
                            for (menu in menuList) {
                                if (menu.icon == "menu_home") {
                                    newHomeUrl = menu.url
                                } else if (menu.icon == "menu_help") {
                                    newHomeQQ = menu.url
                                }
                            }
                            val viewModel = f.menuUrlViewModel
                            if (newHomeUrl != null) {
                                // A missing entry leaves the current view model value unchanged
                                // rather than clearing it.
                                viewModel.url.value = newHomeUrl
                            }
                            if (newHomeQQ != null) {
                                viewModel.title.value = newHomeQQ
                                // The help link is set as the view model's title and also saved
                                // under MENU_HELP.
                                MmkvDataManager.userMmkv?.encode("MENU_HELP", newHomeQQ)
                            }
                        }

                        val notice = data.result.notice
                        if (notice != null && !notice.content.isNullOrEmpty()) {
                            val currentNoticeId =
                                MmkvDataManager.userMmkv?.decodeInt("NOTICE_ID", 0)!!
                            // Each notice shows once: stored 5 and notice 6 show it and save 6,
                            // while a repeat of 5 or 6 is skipped.
                            if (notice.id > currentNoticeId) {
                                CustomDialogFragment().apply {
                                    // The dialog reads its background, title, message and confirm
                                    // text from these argument keys.
                                    arguments = Bundle().apply {
                                        putInt(
                                            "background",
                                            R.drawable.dialog_notice_bg
                                        )
                                        putString("title", f.getString(R.string.system_notice))
                                        putString("message", notice.content)
                                        putString(
                                            "confirm_text",
                                            f.getString(R.string.close)
                                        )
                                    }
                                }.show(
                                    f.childFragmentManager,
                                    "NoticeDialogFragment"
                                )
                                MmkvDataManager.userMmkv?.encode("NOTICE_ID", notice.id)
                            }
                        }

                        val healthcheckDomains = data.result.healthcheckDomain
                        if (!healthcheckDomains.isNullOrEmpty()) {
                            val currentList = MmkvDataManager.healthCheckDomains
                            
                            // 提取新域名列表并过滤
                            val newDomainUrls = healthcheckDomains.map { it.domain }
                            // If filtering leaves nothing, or the result equals the current list,
                            // the stored list and the ApiProvider state stay as they are.
                            val filteredDomains = NodeHealthCheckPolicy.filterDomains(newDomainUrls)
                            
                            // 如果过滤后的列表有效，且与当前列表不同，则更新
                            if (filteredDomains.isNotEmpty() && currentList != filteredDomains) {
                                // 保存过滤后的域名到本地存储
                                MmkvDataManager.primaryMmkv?.encode(
                                    "HEALTH_CHECK_DOMAIN",
                                    NodeHealthCheckPolicy.gson.toJson(NodeHealthCheckPolicy.filterDomains(filteredDomains))
                                )
                                
                                // 使用 synchronized 确保线程安全
                                synchronized(ApiProvider.lock) {
                                    // 重置 ApiProvider 以确保从已经是新数据的 MMKV 中读取
                                    ApiProvider.resetActiveUrls()
                                }
                            }
                        }

                        // 快速模式的路由规则：API 域名直连，健康检查域名走代理（检查的是节点）
                        MmkvDataManager.primaryMmkv?.encode(
                            "AUTO_CONFIGURE",
                            Utils.buildRoutingConfig(
                                YunbaoApplication.application,
                                ArrayList(onlineDomain.orEmpty().map { it.domain }),
                                ArrayList(MmkvDataManager.healthCheckDomains.map(Utils::extractHost))
                            )
                        )

                        // 请求数据
                        if(MmkvDataManager.lineInfoResult == null) {
                            // Each of the three loads below starts only while its cached result is
                            // null, so later emissions do not repeat them.
                            f.lineNodeViewModel.loadLines(false)
                        }

                        if (MmkvDataManager.productInfoResult == null) {
                            val paramMap: HashMap<String, String> = RequestHelper.buildCommonParams(
                                YunbaoApplication.application!!
                            )
                            // The common params and the false flag go to the product view model
                            // through its input value.
                            f.productViewModel.input.value = Pair(paramMap, false)
                        }

                        if (MmkvDataManager.shareInfoResult == null) {
                            f.menuViewModel.sendRequest(false)
                        }
                    }

                } else {
                    val e = r.exceptionOrNull()
                    // Unlike the other branches, a failure here shows nothing to the user and only
                    // prints the stack trace.
                    e?.printStackTrace()
                }
            }

            else -> {
                val f = fragment as ShareFragment
                val r = result as Result<ShareInfo>
                val info = r.getOrNull()
                if (info != null) {
                    val codeInfo = info.result.codeInfo
                    // The code may be null when the response has no codeInfo; showShareCode
                    // receives it as it is.
                    f.showShareCode(codeInfo?.code)
                    f.shareUrl=info.result.share.url
                    try {

                        // Both offset lambdas centre the QR code: a 600-wide container and a
                        // 396-wide code give an offset of 102.
                        val qrCodeBitmap = QRUtils.createQrCodeBitmap(
                            f.requireContext(),
                            f.shareUrl,
                            R.drawable.share_qrcode_bg,
                            0.66,
                            { containWidth, qrcodeWidth -> (containWidth - qrcodeWidth) / 2 },
                            { containHeight, qrcodeHeight -> (containHeight - qrcodeHeight) / 2 }
                        )


                        // Both a null bitmap and a thrown exception fall back to the home_logo
                        // image.
                        if (qrCodeBitmap != null) {
                            f.binding.shareQrCode.setImageBitmap(qrCodeBitmap)
                        } else {
                            f.binding.shareQrCode.setImageResource(R.drawable.home_logo)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        f.binding.shareQrCode.setImageResource(R.drawable.home_logo)
                    }

                    val rule = info.result.share.rule
                    f.binding.shareRule.setText(rule)
                    f.shareContent=info.result.share.content
                    // The whole share result is stored under SHARE_INFO in lineInfoMmkv, after the
                    // UI fields have been filled.
                    MmkvDataManager.lineInfoMmkv?.encode("SHARE_INFO", info.result)
                } else {
                    // As in branch 0, a null exception message falls back to the error_server
                    // string.
                    Utils.openUrlWithFallback(
                        f.requireContext(),
                        r.exceptionOrNull()?.message,
                        f.getString(R.string.error_server)
                    )
                    r.exceptionOrNull()?.printStackTrace()
                }
            }
        }
    }

}
