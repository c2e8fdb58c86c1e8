/*
 * A LiveData observer whose tag sets both its role and how first and second are cast; a mismatched
 * pair throws ClassCastException on the first change. With tag 0 it waits for the launch state to
 * emit false, then unregisters itself and starts the VPN connection on the fragment. With any
 * other tag it takes a Result carrying NodeInfo. On success it stores the node id and server in
 * the default MMKV, records the chosen line in the server MMKV and finishes the hosting activity
 * with RESULT_OK. On failure it clears the user cache and shows the kicked dialog, or opens an
 * error page.
 */
package unnamed

import android.app.Activity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.exception.BusinessKickedException
import com.belvafen.yfbpd.exception.ClientException
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.model.NodeInfo
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.HomeFragment
import com.belvafen.yfbpd.ui.line.LineListAdapter
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.Utils
import kotlin.Result
import kotlin.jvm.internal.Ref

class NodeSelectionObserver(
    val tag: Int,
    val first: Any?,
    val second: Any?
) : Observer<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(result: Any?) {
        when (tag) {
            0 -> {
                // The Ref must already hold this observer's registration before the first change,
                // or the !! below throws.
                val observerRef = first as Ref.ObjectRef<*>
                val fragment = second as HomeFragment
                // 值为 false 时才启动连接
                if (!(result as Boolean)) {
                    // 移除观察者，避免后续多次触发
                    YunbaoApplication.launchStateLiveData.removeObserver(observerRef.element!! as Observer<Any?>)
                    // A true value leaves the observer registered and keeps waiting, so the
                    // connection starts on the first false only.
                    fragment.startVpnConnection()
                }
                return
            }
            else -> {
                val view = first as RecyclerView
                val adapter = second as LineListAdapter
                // A Result holding a null value has neither a NodeInfo nor an exception, so
                // neither branch does anything.
                val result2 = result as Result<*>

                // Kotlin Result 包装
                val nodeInfo = result2.getOrNull() as NodeInfo?
                if (nodeInfo != null) {
                    LogUtils.info("==== nodeLiveData: " + nodeInfo.result.nodedata)
                    val nodeId = nodeInfo.result.nodeid
                    MmkvDataManager.defaultMmkv()?.encode("SELECTED_NODE_ID", nodeId)
                    val server = nodeInfo.result.nodedata
                    MmkvDataManager.defaultMmkv()?.encode("SELECTED_SERVER", server)

                    // Safe cast: if the view's context is not an Activity, setResult and finish
                    // are skipped but the MMKV writes still happen.
                    val currentActivity = view.context as? Activity

                    // 保存 USE_SERVER_INFO，格式：id|country|country_icon|name
                    val pos: Int = adapter.selectedPosition
                    val lineVips = adapter.lineVips

                    // Position 0 writes no line info and -1 only logs; a positive position maps to
                    // lineVips[pos - 1], so pos 3 reads lineVips[2].
                    when (pos) {
                        0 -> Unit
                        -1 -> LogUtils.error("LineListAdapter: 意外的服务器选择状态 - selectedPosition: $pos", null)
                        else -> {
                            val vipIndex = pos - 1
                            if (vipIndex >= 0 && vipIndex < lineVips.size) {
                                val vip: LineInfo.Vip = lineVips[vipIndex]
                                // The line index is looked up by the adapter position, not by
                                // vipIndex.
                                val lineIndex = adapter.selectedLineIndexes[pos]
                                // A missing or out-of-range line index falls back to the first
                                // line; an empty linelist writes nothing.
                                if (lineIndex != null &&
                                    lineIndex >= 0 &&
                                    lineIndex < vip.linelist.size
                                ) {
                                    val vline = vip.linelist[lineIndex]
                                    // For example, line id 7, country name "JP", icon "jp.png" and
                                    // line name "Tokyo 1" give "7|JP|jp.png|Tokyo 1".
                                    val serverInfo =
                                        "${vline.id}|${vip.country.name}|${vip.country.icon}|${vline.name}"
                                    MmkvDataManager.serverMmkv()?.encode("USE_SERVER_INFO", serverInfo)
                                    // Storing a concrete line also turns automatic route selection
                                    // off.
                                    MmkvDataManager.serverMmkv()?.encode("AUTO_SELECT_ROUTE", false)
                                } else if (vip.linelist.isNotEmpty()) {
                                    val vline = vip.linelist[0]
                                    val serverInfo =
                                        "${vline.id}|${vip.country.name}|${vip.country.icon}|${vline.name}"
                                    MmkvDataManager.serverMmkv()?.encode("USE_SERVER_INFO", serverInfo)
                                    MmkvDataManager.serverMmkv()?.encode("AUTO_SELECT_ROUTE", false)
                                }
                            }
                        }
                    }
                    // Reached on every success, whether or not USE_SERVER_INFO was written.
                    currentActivity?.setResult(Activity.RESULT_OK)
                    currentActivity?.finish()
                } else {
                    // 失败：按需要显示错误
                    val error = result2.exceptionOrNull()
                    if (error != null) {
                        if (error is BusinessKickedException) {
                            // 业务踢下线，清除缓存并显示提示
                            Utils.clearUserCache(view.context)
                            Utils.showKickedDialog(
                                view.context, adapter.fragmentManager,
                                error.message ?: view.context.getString(R.string.user_kicked)
                            )
                        } else if (error !is ClientException) {
                            Utils.openUrlWithFallback(
                                view.context,
                                result2.exceptionOrNull()?.message,
                                view.context.getString(R.string.error_connect)
                            )
                        }
                        error.printStackTrace()
                    }
                }
            }
        }
    }
}
