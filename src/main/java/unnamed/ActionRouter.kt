/*
 * Runs one of several callbacks, chosen by the integer caseId given at construction, against the
 * target object given with it. Each invoke casts target and its argument to the types that case
 * expects. Most cases take a Result from a screen's request: on success they write user or line
 * data to MmkvDataManager and update the UI or finish; on failure they re-enable a button and pass
 * the error message to Utils.openUrlWithFallback. Cases 0, 9, 3, 13 and 14 return a value. Every
 * other case returns Unit, and the router keeps no state besides its two constructor values.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.view.View
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.exception.BusinessKickedException
import com.belvafen.yfbpd.exception.ClientException
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.model.LoginUser
import com.belvafen.yfbpd.model.NoResult
import com.belvafen.yfbpd.repository.HomeRepository
import com.belvafen.yfbpd.repository.ProductRepository
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.home.HomeViewModel
import com.belvafen.yfbpd.ui.line.LineListAdapter
import com.belvafen.yfbpd.ui.line.LineListFragment
import com.belvafen.yfbpd.ui.line.LineNodeActivity
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.login.SignupActivity
import com.belvafen.yfbpd.ui.menu.ChangePwdActivity
import com.belvafen.yfbpd.ui.menu.DeleteAccountActivity
import com.belvafen.yfbpd.ui.product.ProductViewModel
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.Utils
import com.belvafen.yfbpd.util.showToast

/**
 * 规则分发器，根据索引执行具体动作
 */
class ActionRouter(
    val target: Any?,
    val caseId: Int,
) : (Any?) -> Any? {

    /**
     * Each caseId fixes what target and p1 must be, and a mismatched type throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        // Cases that produce a value return from inside their branch; every other branch, and any
        // caseId with no branch at all, falls through to the final Unit.
        when (caseId) {
            0 -> { // 集合 toString 中渲染单个元素
                // The identity check (===), not equals, is what lets a collection that contains
                // itself print a placeholder instead of recursing into its own toString; a null p1
                // renders as "null" through Kotlin's Any?.toString.
                return if (p1 === target) "(this Collection)" else p1.toString()
            }

            1 -> { // ChangePwdActivity
                (target as ChangePwdActivity).run {
                    // p1 must be a Result; a successful one is expected to hold a NoResult, and a
                    // failed one yields null here and takes the else branch.
                    val resultPwd = p1 as Result<*>
                    // The submit button is re-enabled before branching, so it is usable again
                    // whether the change succeeded or failed.
                    binding.btnSubmit.isEnabled = true
                    val data = resultPwd.getOrNull() as NoResult?
                    if (data != null) {
                        binding.etPassword.text.clear()
                        binding.tvError.visibility = View.GONE
                        Toaster.showLong(R.string.pwd_modify_success)
                        // The username is read before Utils.clearUserCache runs, so the value is
                        // captured first and can prefill the login screen started next.
                        val username = MmkvDataManager.getUserName()
                        Utils.clearUserCache(this)
                        Intent(this, LoginActivity::class.java).apply {
                            putExtra("extra_prefill_username", username)
                        }.let { startActivity(it) }
                        // finish() after startActivity removes this screen from the back stack, so
                        // Back from the login screen does not return here.
                        finish()
                    } else {
                        binding.tvError.visibility = View.VISIBLE
                        resultPwd.exceptionOrNull()?.printStackTrace()
                        // 有非空白的错误信息时显示它，否则显示通用失败文案
                        val errorMessage = resultPwd.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                        binding.tvError.text = errorMessage ?: getString(R.string.pwd_modify_fail)
                    }
                }
            }

            2 -> { // DeleteAccountActivity
                (target as DeleteAccountActivity).run {
                    val resultDel = p1 as Result<*>
                    val okDel = resultDel.getOrNull() as NoResult?
                    if (okDel != null) {
                        // The server message is used only when it is non-null and non-empty; for
                        // example a NoResult whose message is "" shows
                        // R.string.delete_account_success instead.
                        val msg = okDel.takeIf {
                            !it.message.isNullOrEmpty()
                        }?.let {
                            it.message
                        } ?: getString(R.string.delete_account_success)
                        showToast(this@run, msg)
                        Utils.clearUserCache(this@run)
                        // The caller that launched this screen for a result receives RESULT_OK,
                        // set before finish() so it is delivered.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        binding.btnDelete.isEnabled = true
                        // A null message, as when the Result carries no exception, is passed
                        // through and the error_delete_account string serves as the fallback.
                        Utils.openUrlWithFallback(
                            this@run,
                            resultDel.exceptionOrNull()?.message,
                            getString(R.string.error_delete_account)
                        )
                        resultDel.exceptionOrNull()?.printStackTrace()
                    }
                }
            }

            3 -> { // HomeViewModel
                return (target as HomeViewModel).run {
                    // The generic types of the Pair are erased at runtime, so only Pair itself is
                    // checked by this cast; wrong key or value types surface later where they are
                    // used.
                    val (params, showResult) = p1 as Pair<Map<String, String>, Boolean>
                    // showResult picks whether the view model's loadingHandler is handed to the
                    // repository or null is passed, and the repository call's return value becomes
                    // the result of invoke.
                    HomeRepository.getSystemConf(params, if (showResult) loadingHandler else null)
                }
            }

            4 -> { // LineListAdapter
                (target as LineListAdapter).run {
                    // p1 is ignored; the list scrolls to whatever expandedPosition the adapter
                    // holds at the moment of the call.
                    recyclerView.smoothScrollToPosition(expandedPosition)
                }
            }

            5 -> { // LineListFragment
                (target as LineListFragment).run {
                    val lineInfo = p1 as Result<*>
                    val newData = lineInfo.getOrNull() as LineInfo?

                    if (newData != null) {
                        val result = newData.result
                        val vip = result.vip
                        // The !! throws NullPointerException if the fragment's adapter has not
                        // been set when a successful result arrives.
                        with(lineListAdapter!!) {
                            // Clearing before addAll replaces the whole list rather than
                            // appending, and notifyDataSetChanged then redraws every row.
                            lineVips.clear()
                            lineVips.addAll(vip)
                            notifyDataSetChanged()
                        }
                        // Stored under the same "LINE_INFO_LIST" key that case 6 writes; if
                        // lineInfoMmkv is null the write is skipped silently.
                        MmkvDataManager.lineInfoMmkv?.encode("LINE_INFO_LIST", result)
                        LogUtils.info("LineListFragment lineInfoData updated: newData size: ${vip.size}")
                    } else {
                        lineInfo.exceptionOrNull()?.let {
                            // BusinessKickedException clears the user cache and shows the kicked
                            // dialog, any exception that is not a ClientException goes to
                            // openUrlWithFallback, and a ClientException shows nothing; the stack
                            // trace is printed in all three cases.
                            when (it) {
                                is BusinessKickedException -> {
                                    Utils.clearUserCache(requireContext())
                                    Utils.showKickedDialog(
                                        requireContext(),
                                        parentFragmentManager,
                                        it.message ?: getString(R.string.user_kicked)
                                    )
                                }

                                !is ClientException -> Utils.openUrlWithFallback(context, it.message, getString(R.string.error_get_line))
                                else -> null
                            }
                            it.printStackTrace()
                        }
                    }
                }
            }

            6 -> { // LineNodeActivity
                (target as LineNodeActivity).run {
                    val lineInfo = p1 as Result<*>
                    val newData = lineInfo.getOrNull() as LineInfo?

                    if (newData != null) {
                        // Same flow as case 5, except the whole result object goes to the view
                        // pager adapter instead of only its vip list.
                        lineViewPagerAdapter.updateLineResult(newData.result)
                        MmkvDataManager.lineInfoMmkv?.encode("LINE_INFO_LIST", newData.result)
                    } else {
                        lineInfo.exceptionOrNull()?.let {
                            when (it) {
                                is BusinessKickedException -> {
                                    Utils.clearUserCache(this@run)
                                    Utils.showKickedDialog(
                                        this@run, supportFragmentManager, it.message ?: getString(R.string.user_kicked)
                                    )
                                }

                                // This activity passes itself as the context, where the fragment
                                // in case 5 passes its nullable context.
                                !is ClientException -> Utils.openUrlWithFallback(this@run, it.message, getString(R.string.error_get_line))
                                else -> null
                            }
                            it.printStackTrace()
                        }
                    }
                }
            }

            7 -> {// LoginActivity
                (target as LoginActivity).run {
                    val resultLogin = p1 as Result<*>
                    val loginRes = resultLogin.getOrNull() as LoginUser?
                    if (loginRes != null) {
                        Toaster.show(getString(R.string.login_success))
                        // On login the main refresh time is cleared and the MANUAL_LOGOUT flag
                        // removed before the new token and profile fields are stored.
                        MmkvDataManager.clearMainRefreshTime()
                        MmkvDataManager.getUserMmkv()?.remove("MANUAL_LOGOUT")
                        MmkvDataManager.setUserToken(loginRes.result.token)
                        MmkvDataManager.setUserName(loginRes.result.userInfo.username)
                        MmkvDataManager.setShareCode(loginRes.result.userInfo.code)
                        MmkvDataManager.setVipType(loginRes.result.userInfo.vipType)
                        // The reward flag comes from codeInfo, while the fields above come from
                        // userInfo.
                        MmkvDataManager.handleRegisterReward(loginRes.result.codeInfo.registerRewardUsed)

                        val userLevel = loginRes.result.userInfo.level
                        MmkvDataManager.setUserLevel(userLevel)
                        val endTime = loginRes.result.userInfo.endTime
                        // 等级为 2 时，VIP 到期时间只在更晚时更新，并标记试用 VIP 已使用；其他等级只在更晚时更新本地到期时间。
                        if (userLevel == 2) {
                            // Only a later time overwrites the stored one: with 1000 stored,
                            // endTime 900 leaves 1000 and endTime 1200 writes 1200. The value is
                            // written straight into encryptedStore under VIP_END_TIME.
                            if (endTime > MmkvDataManager.getVipEndTime()) {
                                MmkvDataManager.encryptedStore.putLong("VIP_END_TIME", endTime)
                            }
                            // The trial is marked used at level 2 even when endTime was not later
                            // than the stored time.
                            MmkvDataManager.setTrialVipUsed(true)
                        } else {
                            if (endTime > MmkvDataManager.getLocalEndTime()) {
                                MmkvDataManager.setLocalEndTime(endTime)
                            }
                        }
                        finish()
                    } else {
                        // On failure the screen stays open with its login button enabled again so
                        // the user can retry.
                        binding.btnLogin.isEnabled = true
                        Utils.openUrlWithFallback(
                            this@run,
                            resultLogin.exceptionOrNull()?.message,
                            getString(R.string.error_login)
                        )
                        resultLogin.exceptionOrNull()?.printStackTrace()
                    }
                }
            }

            8 -> { // MainActivity
                (target as MainActivity).run {
                    val containerPadding = bottomNavigationView.paddingStart + bottomNavigationView.paddingEnd
                    // Integer division over four tabs drops any remainder: width 1080 with 20 px
                    // padding on each side gives (1080 - 40) / 4 = 260.
                    tabWidth = (bottomNavigationView.width - containerPadding) / 4
                    tabIndicator.run {
                        layoutParams.width = tabWidth
                        // requestLayout is needed for the new layoutParams width to take effect on
                        // the next layout pass.
                        requestLayout()
                        // The indicator is shifted by exactly one tab width from its laid-out
                        // position, so it starts one tab slot to the right.
                        translationX = tabWidth.toFloat()
                    }
                }
            }

            9 -> { // 正则匹配分组按序号取值
                // p1 must be an Int group index; the result is a nullable MatchGroup, null when
                // that group did not take part in the match.
                return (target as MatchGroupCollection)[p1 as Int]
            }

            13 -> { // ProductViewModel
                return (target as ProductViewModel).run {
                    val (params, showResult) = p1 as Pair<Map<String, Any>, Boolean>
                    ProductRepository.getProductInfo(params, if (showResult) loadingHandler else null)
                }
            }

            14 -> {
                // The target must be a function taking no arguments; p1 is ignored and the
                // function's own result is returned.
                return (target as () -> Any?).run {
                    invoke()
                }
            }

            16 -> { // SignupActivity
                (target as SignupActivity).run {
                    val resultRegister = p1 as Result<*>
                    val registerRes = resultRegister.getOrNull() as LoginUser?

                    if (registerRes != null) {
                        Toaster.show(getString(R.string.signup_success))
                        MmkvDataManager.clearMainRefreshTime()
                        MmkvDataManager.getUserMmkv()?.remove("MANUAL_LOGOUT")
                        MmkvDataManager.setUserToken(registerRes.result.token)
                        // Unlike login, signup stores the server end time without comparing it
                        // with the local value first.
                        MmkvDataManager.setLocalEndTime(registerRes.result.userInfo.endTime)
                        MmkvDataManager.setShareCode(registerRes.result.codeInfo.code)
                        MmkvDataManager.getUserMmkv()?.encode(
                            "RECOMMEND_CODE",
                            registerRes.result.codeInfo.recommCode ?: ""
                        )
                        MmkvDataManager.setUserName(registerRes.result.userInfo.username)
                        MmkvDataManager.setUserLevel(registerRes.result.userInfo.level)

                        // When the response has no registerReward, the whole reward block is
                        // skipped.
                        registerRes.result.userInfo.registerReward?.let { duration ->
                            val seconds = duration.toInt()

                            // 检查是否已经使用过注册奖励
                            val isRegisterRewardUsed = MmkvDataManager.encryptedStore.getBoolean(
                                "REGISTER_REWARD_USED", false
                            )

                            // The REGISTER_REWARD_USED flag in encryptedStore makes this block run
                            // at most once for as long as that flag stays stored.
                            if (!isRegisterRewardUsed) {
                                // 格式化奖励时长
                                val formattedDuration = Utils.formatDuration(this@run, seconds)
                                showToast(this@run, String.format(getString(R.string.toast_register_reward_tips), formattedDuration))
                                // 标记注册奖励已使用
                                MmkvDataManager.encryptedStore.putBoolean(
                                    "REGISTER_REWARD_USED", true
                                )
                                // The trial flag is set to unused here, which is the opposite of
                                // the level-2 login path in case 7.
                                MmkvDataManager.setTrialVipUsed(false)
                                // 试用 VIP 未过期时，把剩余时长加到本地到期时间上
                                var newVipEnd = MmkvDataManager.getLocalEndTime()
                                val trialVipEnd = MmkvDataManager.getTrialVipEndTime()
                                // Example: local end 5000, trial end 3000, now 2000; the trial has
                                // not expired, so the new end is 5000 + (3000 - 2000) = 6000. If
                                // the trial has expired, the local end is written unchanged to
                                // TRIAL_VIP_END_TIME.
                                if (!Utils.isTimeExpired(trialVipEnd)) {
                                    newVipEnd += trialVipEnd - Utils.currentTimeSeconds()
                                    MmkvDataManager.setLocalEndTime(newVipEnd)
                                }
                                // 更新TRIAL_VIP_END_TIME为新的到期时间
                                MmkvDataManager.encryptedStore.putLong("TRIAL_VIP_END_TIME", newVipEnd)
                            }
                        }
                        // This runs whether or not registerReward was present in the response.
                        MmkvDataManager.handleRegisterReward(registerRes.result.codeInfo.registerRewardUsed)
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        // On failure the signup button is re-enabled, and the exception message,
                        // or the error_signup string when there is none, goes to
                        // openUrlWithFallback.
                        binding.btnSignup.isEnabled = true
                        Utils.openUrlWithFallback(this@run, resultRegister.exceptionOrNull()?.message, getString(R.string.error_signup))
                        resultRegister.exceptionOrNull()?.printStackTrace()
                    }
                }
            }
        }
        // The callback type returns Any?, so the cases that only have side effects still return an
        // explicit Unit.
        return Unit
    }
}
