/*
 * Handles speed-test events for a HomeFragment by reading and changing its flags, binding and
 * animation manager directly. When the test starts or progresses, it updates the fragment's
 * progress display. When the test completes, it saves the chosen server and node id to primary
 * MMKV and starts V2Ray. When the test fails, it picks a random enabled line from the cached line
 * info and fetches that line's node over a signed, encrypted request off the main thread. It then
 * stores that node as both the selected and the cached fastest node and connects. If no connection
 * can be made while the fragment is attached, the UI returns to the disconnected state and an
 * error toast is shown.
 */
package com.belvafen.yfbpd.ui

import com.google.gson.Gson
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.model.NodeInfo
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.service.YunbaoServiceManager
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.RequestHelper
import com.belvafen.yfbpd.util.SpeedTestManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own; every callback reads and changes members of the given fragment.
 */
class HomeFragmentSpeedTestCallback(
    private val fragment: HomeFragment
) : SpeedTestManager.SpeedTestCallback {

    /**
     * The success path needs an attached fragment, a live binding and non-null data, and it
     * returns before the failure handling below.
     */
    override fun onSpeedTestComplete(data: SpeedTestManager.LineNodeData?) {
        // Cleared before the attachment check, so a detached fragment does not keep the active
        // flag set.
        fragment.speedTestActive = false
        fragment.hideSpeedTestToast()
        if (fragment.isAdded && fragment.binding != null && data != null) {
            val nodeData = data.nodeData
            if (nodeData != null) {
                // Written only when present; a null nodeData leaves the previously saved
                // SELECTED_SERVER unchanged.
                MmkvDataManager.getPrimaryMmkv()?.encode(
                    "SELECTED_SERVER",
                    nodeData
                )
            }
            val nodeId = data.nodeId
            if (nodeId != null) {
                // Converted with toInt so SELECTED_NODE_ID is stored as an Int, the same form the
                // failure path writes from nodeid.
                MmkvDataManager.getPrimaryMmkv()?.encode(
                    "SELECTED_NODE_ID",
                    nodeId.toInt()
                )
            }
            val binding = fragment.binding!!
            // Shows the generic auto-match label instead of a specific line name, unlike the
            // random fallback, which shows "country-line".
            binding.lineName.text = fragment.getString(R.string.auto_match_fastest_line)
            binding.lineIcon.setImageResource(R.drawable.home_line_icon)
            YunbaoServiceManager.startV2Ray(fragment.requireContext())
            return
        }
        // Reached when data is null; it does the same reset as resetToDisconnected, and nothing
        // runs if the fragment is detached.
        if (fragment.isAdded && fragment.binding != null) {
            fragment.buttonAnimationManager.stopConnectingAnimation()
            fragment.buttonAnimationManager.isConnecting = false
            fragment.connecting = false
            fragment.vpnConnectPending = false
            val binding = fragment.binding!!
            binding.connectionStatusText.text = fragment.getString(R.string.disconnected)
            fragment.buttonAnimationManager.startBreathingAnimation(
                fragment.powerStatus,
                fragment.powerIcon,
                false
            )
            // Throws if the fragment is no longer attached
            fragment.requireContext()
            Toaster.show(R.string.error_line)
        }
    }

    /**
     * A progress event can arrive after the manager has stopped; in that case it is treated as the
     * end of the test, and the toast is hidden instead of updated.
     */
    override fun onSpeedTestProgress(progress: Int) {
        if (!fragment.isAdded || fragment.binding == null) {
            return
        }
        if (!fragment.speedTestManager.isSpeedTestRunning()) {
            fragment.speedTestActive = false
            fragment.hideSpeedTestToast()
            return
        }
        fragment.updateSpeedTestProgress(progress)
    }

    /**
     * Marks the test active and shows 0% so the progress display appears before the first progress
     * event.
     */
    override fun onSpeedTestStart() {
        if (!fragment.isAdded || fragment.binding == null) {
            return
        }
        fragment.speedTestActive = true
        fragment.updateSpeedTestProgress(0)
    }

    /**
     * The flags are cleared before the attachment check, so they are reset even if the view is
     * gone.
     */
    override fun onSpeedTestFailed(error: String) {
        LogUtils.error("HomeFragment: 测速失败 - $error，尝试随机选择线路连接", null)
        fragment.speedTestActive = false
        fragment.hideSpeedTestToast()
        if (!fragment.isAdded || fragment.binding == null) {
            return
        }
        // Flattens every VIP group into (line id, "country-line name") pairs and keeps only lines
        // whose enable is 1; for example, country X with lines A (enable 1) and B (enable 0)
        // yields only (A.id, "X-A").
        val lineInfoResult = MmkvDataManager.getLineInfoResult()
        if (lineInfoResult != null) {
            val linesList = mutableListOf<Pair<String, String>>()
            lineInfoResult.vip.forEach { vipItem ->
                vipItem.linelist.forEach { lineItem ->
                    if (lineItem.enable == 1) {
                        linesList.add(
                            Pair(
                                lineItem.id.toString(),
                                vipItem.country.name + "-" + lineItem.name
                            )
                        )
                    }
                }
            }
            if (linesList.isNotEmpty()) {
                val randomLine = linesList.random()
                val lineId = randomLine.first
                val lineName = randomLine.second
                LogUtils.info("HomeFragment: 随机选择线路 - ID: $lineId, 名称: $lineName")
                // Runs in the view lifecycle scope, so the fetch is cancelled with the view; this
                // method returns right after launching it.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // Signing, the network call and decryption run on IO; the nValue produced
                        // by signing is reused to decrypt the response.
                        withContext(Dispatchers.IO) {
                            val requestMap = RequestHelper.buildCommonParams(fragment.requireContext().applicationContext)
                            requestMap["line_id"] = lineId
                            val signedData = RequestHelper.buildSignedRequest(requestMap)
                            val encryptedResponse =
                                ApiProvider.execute(ApiProvider.api.getNodes(signedData.nValue, signedData.body))
                            val decryptedJson =
                                RequestHelper.decryptResponse(encryptedResponse.bytes(), signedData.nValue)
                            val nodeInfoResult = Gson().fromJson(
                                decryptedJson,
                                NodeInfo::class.java
                            )
                            // Only code 200 with a non-null result counts as success; anything
                            // else throws, so the catch below handles it the same way as a network
                            // error.
                            if (nodeInfoResult.code == 200 && nodeInfoResult.result != null) {
                                // Switches back to Main for storage and UI work and checks
                                // attachment again, because the fragment may have detached during
                                // the request.
                                withContext(Dispatchers.Main) {
                                    if (!fragment.isAdded || fragment.binding == null) {
                                        return@withContext
                                    }
                                    MmkvDataManager.getPrimaryMmkv()?.encode(
                                        "SELECTED_SERVER",
                                        nodeInfoResult.result.nodedata
                                    )
                                    MmkvDataManager.getPrimaryMmkv()?.encode(
                                        "SELECTED_NODE_ID",
                                        nodeInfoResult.result.nodeid
                                    )
                                    // Besides the selected node, the same node is cached as the
                                    // fastest node with the current time and a lifetime of
                                    // 86,400,000 ms (24 hours).
                                    MmkvDataManager.getEncryptedStore().putInt(
                                        "FASTEST_NODE_ID",
                                        nodeInfoResult.result.nodeid
                                    )
                                    MmkvDataManager.getEncryptedStore().putString(
                                        "FASTEST_NODE_DATA",
                                        nodeInfoResult.result.nodedata
                                    )
                                    MmkvDataManager.getEncryptedStore().putLong(
                                        "FASTEST_NODE_CACHE_TIME",
                                        System.currentTimeMillis()
                                    )
                                    MmkvDataManager.getEncryptedStore().putLong(
                                        "FASTEST_NODE_CACHE_DURATION",
                                        86400000L
                                    )
                                    val binding = fragment.binding!!
                                    binding.lineName.text = lineName
                                    binding.lineIcon.setImageResource(R.drawable.home_line_icon)
                                    YunbaoServiceManager.startV2Ray(fragment.requireContext())
                                }
                            } else {
                                throw Exception("获取节点信息失败: ${nodeInfoResult.message}")
                            }
                        }
                    } catch (e: Exception) {
                        // Covers request, decryption, parsing and non-200 failures; the reset runs
                        // only when the fragment is still attached, because resetToDisconnected
                        // uses binding!!.
                        LogUtils.error("HomeFragment: 随机线路获取节点信息失败 - ${e.message}", null)
                        if (fragment.isAdded && fragment.binding != null) {
                            resetToDisconnected()
                        }
                    }
                }
                return
            }
        }
        // Reached when no line info is cached or no line has enable set to 1.
        LogUtils.warn("HomeFragment: 没有可用线路进行随机选择", null)
        resetToDisconnected()
    }

    /**
     * Callers must make sure the fragment is attached and its binding is non-null, because
     * binding!! throws otherwise; it clears the connecting flags, shows the disconnected text,
     * restarts the idle breathing animation and shows the line error toast.
     */
    fun resetToDisconnected() {
        fragment.buttonAnimationManager.stopConnectingAnimation()
        fragment.buttonAnimationManager.isConnecting = false
        fragment.connecting = false
        fragment.vpnConnectPending = false
        val binding = fragment.binding!!
        binding.connectionStatusText.text = fragment.getString(R.string.disconnected)
        fragment.buttonAnimationManager.startBreathingAnimation(
            fragment.powerStatus,
            fragment.powerIcon,
            false
        )
        // Throws if the fragment is no longer attached
        fragment.requireContext()
        Toaster.show(R.string.error_line)
    }
}
