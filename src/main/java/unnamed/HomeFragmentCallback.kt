/*
 * Runs one HomeFragment reaction, chosen by the mode fixed at construction, and always returns
 * Unit. Mode 0 wires the route-mode switch, mode 1 applies a connected or disconnected state, and
 * modes 2 and 4 show a time in seconds. Mode 5 only rebuilds the switch, and mode 3 and every
 * other value run the power-button handler. The argument must be a Boolean for mode 1 and a Long
 * for modes 2 and 4, or the cast throws; the other modes ignore it.
 */
package unnamed

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.util.TimeUtils
import com.belvafen.yfbpd.util.Utils
import com.belvafen.yfbpd.util.currentTimeSeconds
import com.belvafen.yfbpd.util.stopVService
import kotlin.Unit
import kotlin.jvm.functions.Function1

/* Fragment callbacks */
class HomeFragmentCallback(
    private val fragment: HomeFragment,
    private val mode: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p: Any?): Any? {
        when (mode) {
            0 -> {
                fragment.setupModeSwitch()
                fragment.modeSwitchThumb.setOnTouchListener(ModeSwitchTouchListener(fragment, 1))
                // The track toggles on every tap. The fast and global labels, through
                // HomeModeClickListener modes 1 and 2, toggle only when routeMode is not already 0
                // or 1 respectively.
                fragment.modeSwitchTrack.setOnClickListener(HomeModeClickListener(fragment, 0))
                fragment.tvModeFast.setOnClickListener(HomeModeClickListener(fragment, 1))
                fragment.tvModeGlobal.setOnClickListener(HomeModeClickListener(fragment, 2))
            }

            1 -> {
                // True means connected: any running speed test is stopped and its progress toast
                // is hidden if showing, before the connected icon, text and green color are set.
                if (p as Boolean) {
                    fragment.speedTestManager.stopSpeedTestIfRunning()
                    fragment.speedTestActive = false
                    fragment.activity?.let { activity ->
                        val toastView = activity.findViewById<TextView>(R.id.speed_test_progress_toast)
                        toastView?.let {
                            if (it.visibility == View.VISIBLE) {
                                fragment.hideSpeedTestToast()
                            }
                        }
                    }
                    // Marks that a connection has happened, but only when the user store exists.
                    MmkvDataManager.userMmkv?.encode("EVER_CONNECTED_VPN", true)
                    fragment.buttonAnimationManager.stopBreathingAnimation()
                    fragment.buttonAnimationManager.stopConnectingAnimation()
                    fragment.binding!!.actionIcon.setImageResource(R.drawable.action_icon_on)
                    fragment.binding!!.connectionStatusText.setText(fragment.getString(R.string.connected))
                    fragment.binding!!.connectionStatusText.setTextColor(
                        ContextCompat.getColor(fragment.requireContext(), R.color.signal_green),
                    )
                    val serverInfo = MmkvDataManager.useServerInfo
                    if (!serverInfo.isNullOrEmpty()) {
                        // Segments are split on "|". For "-1|a|b|c" the toast names the auto-match
                        // fastest line, while "5|a|b|Line A" names "Line A" from the fourth
                        // segment.
                        val infoSegments = serverInfo.split("|")
                        // wasConnected limits the line toast to once per connection; the
                        // disconnected branch resets it.
                        if (infoSegments.size >= 4 && !fragment.wasConnected) {
                            val line = if (infoSegments[0] == "-1") {
                                fragment.getString(R.string.auto_match_fastest_line)
                            } else {
                                infoSegments[3]
                            }

                            val message = fragment.requireContext().getString(
                                R.string.line_switch_tips,
                                line,
                            )
                            Toaster.show(message)
                            fragment.wasConnected = true
                        }
                        // Runs for any non-empty info, even with fewer than four segments or when
                        // the toast was already shown.
                        fragment.showSelectedLine(serverInfo)
                    }
                    fragment.refreshVipState()
                    // Utils.isPremiumExpired is true for a VIP whose time still runs: no trial then.
                    // An unused trial starts the VPN flow, first storing a trial end time if none is
                    // set yet.
                    when {
                        Utils.isPremiumExpired() ->
                            fragment.showPremiumDialog()

                        !MmkvDataManager.isTrialVipUsed -> {
                            if (MmkvDataManager.trialVipEndTime > 0) {
                                fragment.startVpnFlow()
                            } else {
                                // The trial length is INSTALL_REWARD_TIME seconds, or 3600 if
                                // unset. A start at second 1000 stores 4600 as the end, both in
                                // the encrypted store and in localEndTime.
                                val endTime = currentTimeSeconds() +
                                    MmkvDataManager.encryptedStore.getInt(
                                        "INSTALL_REWARD_TIME",
                                        3600,
                                    )
                                MmkvDataManager.encryptedStore.putLong("TRIAL_VIP_END_TIME", endTime)
                                MmkvDataManager.localEndTime = endTime
                                fragment.startVpnFlow()
                            }
                        }

                        else ->
                            fragment.showPremiumDialog()
                    }
                } else {
                    // False means not connected: the connecting flags are cleared so a later tap
                    // can start again, and the breathing animation restarts with false as its last
                    // argument.
                    fragment.buttonAnimationManager.stopConnectingAnimation()
                    fragment.buttonAnimationManager.isConnecting = false
                    fragment.connecting = false
                    fragment.vpnConnectPending = false
                    fragment.binding!!.connectionStatusText.setText(fragment.getString(R.string.disconnected))
                    fragment.binding!!.connectionStatusText.setTextColor(
                        ContextCompat.getColor(fragment.requireContext(), R.color.white),
                    )
                    fragment.buttonAnimationManager.startBreathingAnimation(
                        fragment.powerStatus,
                        fragment.powerIcon,
                        false,
                    )
                    fragment.wasConnected = false
                    // A node-check failure stored earlier is passed on with its task id (0 when
                    // absent) and the reason "disconnect".
                    if (MmkvDataManager.userMmkv?.decodeBool(
                            "NODE_CHECK_FAILED_STATUS",
                            false,
                        ) == true
                    ) {
                        fragment.handleNodeCheckFailure(
                            MmkvDataManager.userMmkv?.decodeLong("NODE_CHECK_FAILED_TASK_ID", 0L)
                                ?: 0L,
                            "disconnect",
                        )
                    }
                }

                // Runs after either branch, so the UI refresh follows whichever state was just
                // applied.
                fragment.refreshConnectionUi()
            }

            2 -> {
                val timeInSeconds = p as Long
                // Over one day (86400 s), the value goes to formatDate as milliseconds, so 90000
                // becomes 90000000. Up to one day, for example 3600, it is shown as a duration.
                if (timeInSeconds > 24 * 60 * 60) {
                    fragment.setStatusText(TimeUtils.formatDate(timeInSeconds * 1000L))
                } else {
                    fragment.setStatusText(TimeUtils.formatDuration(timeInSeconds))
                }
            }

            3 -> {
                fragment.onPowerButtonClick()
            }

            4 -> {
                // Uses the same one-day split as mode 2 and also shows the VIP status. -1 makes
                // the VIP time views invisible and clears the text. Zero or any other negative
                // shows the end tips and stops the VPN service if it is running.
                val timeInSeconds = p as Long
                when {
                    timeInSeconds > 24 * 60 * 60 -> {
                        fragment.setVipStatusVisible(true)
                        fragment.setStatusText(TimeUtils.formatDate(timeInSeconds * 1000L))
                    }

                    timeInSeconds > 0 -> {
                        fragment.setVipStatusVisible(true)
                        fragment.setStatusText(TimeUtils.formatDuration(timeInSeconds))
                    }

                    timeInSeconds == -1L -> {
                        fragment.binding?.let {
                            it.vipTimeLabel.visibility = View.INVISIBLE
                            it.vipTimeText.visibility = View.INVISIBLE
                            it.vipTimeText.text = ""
                        }
                    }

                    else -> {
                        fragment.setVipStatusVisible(false)
                        fragment.setStatusText(fragment.getString(R.string.end_time_tips))
                        if (YunbaoApplication.launchStateLiveData.value == true) {
                            stopVService(fragment.requireContext())
                        }
                    }
                }
            }

            5 -> {
                fragment.setupModeSwitch()
            }

            else -> {
                fragment.onPowerButtonClick()
            }
        }
        return Unit
    }
}
