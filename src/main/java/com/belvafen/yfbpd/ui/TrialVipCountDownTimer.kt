/*
 * Counts down the trial VIP in one-second ticks, writing the status text each tick. On finish it
 * clears the fragment's timer, calls onVipActive, then, if still added, shows the expired dialog
 * when the register reward was used, or marks the trial used and offers the register dialog.
 */
package com.belvafen.yfbpd.ui

import android.os.CountDownTimer
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.TimeUtils
import com.belvafen.yfbpd.util.Utils
import unnamed.ConfirmCallback

class TrialVipCountDownTimer(
    millisInFuture: Long,
    private val fragment: HomeFragment,
    private val endTime: Long
) : CountDownTimer(millisInFuture, 1000) {

    override fun onFinish() {
        fragment.apply {
            // An ended countdown does not keep the next one from starting (startVpnFlow).
            trialTimer = null
            onVipActive()
            // The dialogs need a context and child fragment manager, so a detached fragment stops
            // here.
            if (!isAdded) return

            val used = MmkvDataManager.mmkv.getBoolean("REGISTER_REWARD_USED", false)
            if (used) {
                Utils.showTrialExpiredDialog(requireContext(), childFragmentManager)
                return
            }

            MmkvDataManager.setTrialVipUsed(true)
            Utils.showRegisterTrialVipDialog(
                requireContext(),
                childFragmentManager,
                ConfirmCallback(fragment, 2)
            )
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        val seconds = millisUntilFinished / 1000
        fragment.setStatusText(
            // More than a day left: show the end date instead of a countdown
            if (seconds > 86400) {
                TimeUtils.formatDate(endTime * 1000)
            } else {
                TimeUtils.formatDuration(seconds)
            }
        )
    }
}
