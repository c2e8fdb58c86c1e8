/*
 * Shows an auto-match row at adapter position 0, followed by one row per LineInfo.Vip country; a
 * country with several lines expands into a nested LineSubListAdapter. Both the main selection and
 * each sub-list's checked line start from the server id stored in MmkvDataManager.useServerInfo.
 * Picking a line goes through onLineClicked, which moves the row and sub-list selection and opens
 * a dialog. The dialog's onCancel callback posts a node request to lineNodeViewModel.nodeTrigger,
 * and the answer arrives on nodeResult, which is observed only while the adapter is attached.
 * Throughout, adapter positions sit one above the matching lineVips indexes.
 */
package com.belvafen.yfbpd.ui.line

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.common.LastItemDividerItemDecoration
import com.belvafen.yfbpd.databinding.ServerListItemBinding
import com.belvafen.yfbpd.databinding.SubListItemBinding
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.RequestHelper
import com.belvafen.yfbpd.util.SpeedTestManager
import com.belvafen.yfbpd.util.Utils
import unnamed.ListClickHandler
import unnamed.NodeSelectionObserver

class LineListAdapter(
    val lineVips: ArrayList<LineInfo.Vip>,
    val recyclerView: RecyclerView,
    val fragmentManager: FragmentManager,
    private val lineNodeViewModel: LineNodeViewModel,
    val fragment: LineListFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * 主列表选中位置
     * */
    var selectedPosition = -1
    /**
     * Holds the adapter position of the open multi-line country, or -1 when none is open; because
     * it is a single Int, at most one country is open at a time.
     */
    var expandedPosition = -1
    /**
     * Holds the country position from the previous onLineClicked call, and it is updated only
     * after the dialog has been created.
     */
    private var previousSelectedPosition = -1
    // 子列表Adapter及各子列表的选中项索引
    val subAdapters = mutableMapOf<Int, LineSubListAdapter>()
    /**
     * Maps a country's adapter position to the sub-list index last clicked there; onLineClicked
     * writes it.
     */
    val selectedLineIndexes = mutableMapOf<Int, Int>()

    /**
     * Restores the main selection from the stored "id|..." string; return@run leaves the block at
     * the first decision, so later lookups cannot overwrite it.
     */
    init { run {
        val useServerInfo = MmkvDataManager.useServerInfo
        if (useServerInfo != null) {
            LogUtils.info("==== LineListAdapter init: 读取到的UseServerInfo = $useServerInfo")
            val parts = useServerInfo.split("|")
            if (parts.isNotEmpty()) {
                try {
                    // A non-numeric first field throws NumberFormatException, which is caught
                    // below, and selectedPosition then stays -1.
                    val serverId = parts[0].toInt()
                    LogUtils.info("==== LineListAdapter init: 解析出的serverId = $serverId")

                    // 特殊处理默认服务器
                    if (serverId == -1) {
                        // A stored id of -1 selects the auto-match row at position 0.
                        selectedPosition = AUTO_MATCH_POSITION
                        return@run
                    }

                    // 查找并设置选中项
                    for (i in lineVips.indices) {
                        // If the id appears in more than one country, the first match wins;
                        // country index i maps to row i + 1, so an id found in lineVips[2] selects
                        // position 3.
                        val line = lineVips[i].linelist.find { it.id == serverId }
                        if (line != null) {
                            selectedPosition = i + 1
                            LogUtils.info("==== LineListAdapter init: 找到对应服务器，设置selectedPosition为 $selectedPosition")
                            return@run
                        }
                    }
                } catch (e: NumberFormatException) {
                    LogUtils.error("==== LineListAdapter init: 解析serverId失败 - ${parts[0]}", null)
                }
            }
        }
    } }

    // 线路可用时弹出连接确认框，否则弹出试用到期提示
    private fun showConnectDialogAndHandleClick(line: LineInfo.Line, subIndex: Int, vipPosition: Int) {
        // Only lines with enable equal to 1 get the connect dialog; any other value shows the
        // trial-expired dialog instead, although onLineClicked has already moved the selection by
        // then.
        if (line.enable == 1) {
            // This is captured now because onLineClicked overwrites previousSelectedPosition as
            // soon as show returns; for example, a previous country at 2 and a click at 3 give 2
            // here and 3 in vipPosition.
            val oldVipPosition = previousSelectedPosition
            CommonDialogFragment.newInstance(
                recyclerView.context.getString(R.string.dialog_title),
                recyclerView.context.getString(R.string.line_connect_tips),
                recyclerView.context.getString(R.string.cancel),
                recyclerView.context.getString(R.string.connect_now),
                object : CommonDialogFragment.DialogClickListener {
                    override fun onCancel() {
                        // Before switching lines, any running speed test is stopped, the pending
                        // speed-test flag is cleared, and the service is stopped if
                        // launchStateLiveData reports true.
                        SpeedTestManager.shared.stopSpeedTestIfRunning()
                        MmkvDataManager.setSpeedTestPending(false)
                        if (YunbaoApplication.launchStateLiveData.value == true) {
                            Utils.stopVService(recyclerView.context)
                        }
                        LogUtils.info("==== LineSubListAdapter click: $subIndex")
                        val oldSelectedPosition = selectedPosition
                        selectedPosition = vipPosition
                        notifyItemChanged(oldSelectedPosition)
                        notifyItemChanged(selectedPosition)

                        // 如果当前选中的子项与之前不同，则更新之前的子项选中状态
                        if (vipPosition != oldVipPosition) {
                            // Runs only when the pick moved to another country: the open sub-list
                            // is collapsed and its checked item cleared, and rebinding that row
                            // removes its entry from subAdapters.
                            val oldExpandedPosition = expandedPosition
                            if (oldExpandedPosition != -1) {
                                // 重置之前的子项的选中状态
                                expandedPosition = -1
                                subAdapters[oldExpandedPosition]?.let { adapter ->
                                    val oldIndex = adapter.selectedIndex
                                    // The old index is read before clearing, so exactly that row
                                    // redraws with the default icon.
                                    adapter.selectedIndex = -1
                                    adapter.notifyItemChanged(oldIndex)
                                }
                                notifyItemChanged(oldExpandedPosition)
                            }
                        }
                        // postValue hands the common params, plus line_id and true, to the view
                        // model; the outcome comes back through nodeResult to the observer added
                        // in onAttachedToRecyclerView.
                        lineNodeViewModel.nodeTrigger.postValue(
                            Pair(
                                RequestHelper.buildCommonParams(YunbaoApplication.application).apply {
                                    put("line_id", line.id.toString())
                                },
                                true
                            )
                        )

                    }

                    // This callback is left empty, so only onCancel changes the selection or
                    // requests a node.
                    override fun onConfirm() {
                    }
                }
            ).show(fragmentManager, "ConnectDialogFragment")
        } else {
            Utils.showTrialExpiredDialog(recyclerView.context, fragmentManager)
        }
    }


    /**
     * A line picked in a sub-list, or the only line of a single-line country (ListClickHandler).
     */
    fun onLineClicked(line: LineInfo.Line, selectedSubIndex: Int, vipPosition: Int) {
        // Moves the main highlight first, then the sub-list check; subAdapters has no entry for a
        // single-line country, so the ?. calls skip the sub-list there.
        val old = selectedPosition
        selectedPosition = vipPosition
        notifyItemChanged(old)
        notifyItemChanged(selectedPosition)
        // 更新 selectedIndex 并通知子列表刷新
        subAdapters[vipPosition]?.selectedIndex = selectedSubIndex
        subAdapters[vipPosition]?.notifyItemChanged(selectedSubIndex)
        selectedLineIndexes[vipPosition] = selectedSubIndex
        showConnectDialogAndHandleClick(line, selectedSubIndex, vipPosition)
        // This is written after the dialog is shown, so the dialog's captured oldVipPosition still
        // holds the previous country.
        previousSelectedPosition = vipPosition
    }

    override fun getItemCount(): Int {
        // 增加1个项用于默认列表项
        return lineVips.size + 1
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The observer is bound to the fragment's lifecycle and removed in
        // onDetachedFromRecyclerView. NodeSelectionObserver stores the picked line's node and
        // finishes the screen with RESULT_OK.
        lineNodeViewModel.nodeResult.observe(fragment, NodeSelectionObserver(1, recyclerView, this))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val binding = viewHolder.binding

        // Position 0 is always the auto-match row, and its check icon follows selectedPosition
        // just as a single-line country's does.
        if (position == AUTO_MATCH_POSITION) {
            binding.name.text =
                recyclerView.context.getString(R.string.auto_match_fastest_line)
            binding.icon.setImageResource(R.drawable.home_line_icon)
            binding.checkIcon.setImageResource(
                if (position == selectedPosition) R.drawable.line_icon_select_checked else R.drawable.line_icon_select_default
            )
            binding.arrow.visibility = View.GONE // 默认项没有箭头
            binding.container.setBackgroundResource(R.drawable.line_item_bg_default)
            binding.name.setTextColor(
                ContextCompat.getColor(binding.root.context, R.color.colorItem)
            )

        } else {
            // Country rows read lineVips at one below their adapter position.
            val lineVip = lineVips[position - 1]
            binding.name.text = lineVip.country.name

            // A country with more than one line uses the check icon as an open or closed marker
            // instead of a selection mark.
            if (lineVip.linelist.size > 1) {
                binding.icon.setImageResource(
                    Utils.getFlagResId(
                        holder.itemView.context,
                        lineVip.country.icon
                    )
                )

                val isExpanded = position == expandedPosition
                binding.arrow.visibility = if (isExpanded) View.VISIBLE else View.GONE
                binding.checkIcon.setImageResource(
                    if (isExpanded) R.drawable.line_icon_open else R.drawable.line_icon_close
                )

                if (isExpanded) {
                    binding.container.setBackgroundResource(R.drawable.line_item_bg_active)
                    binding.name.setTextColor(
                        ContextCompat.getColor(binding.root.context, R.color.colorItem)
                    )
                    // A new LineSubListAdapter is built on every bind of the open row, so its
                    // selectedIndex is read again from the stored server id rather than kept from
                    // an earlier click.
                    binding.subList.layoutManager = LinearLayoutManager(binding.root.context)
                    val lineSubListAdapter = LineSubListAdapter(
                        lines = lineVip.linelist,
                        fragmentManager = fragmentManager,
                        vipPosition = position,
                        clickCallback = ::onLineClicked
                    )
                    binding.subList.adapter = lineSubListAdapter
                    // 保存子列表Adapter
                    subAdapters[position] = lineSubListAdapter

                    // The view holder may be recycled with its decoration already added, so the
                    // count check keeps the divider from being added twice.
                    if (binding.subList.itemDecorationCount == 0) {
                        binding.subList.addItemDecoration(LastItemDividerItemDecoration(binding.root.context))
                    }
                } else {
                    binding.container.setBackgroundResource(R.drawable.line_item_bg_default)
                    binding.name.setTextColor(
                        ContextCompat.getColor(binding.root.context, R.color.colorItem)
                    )
                    // Dropping the entry on a collapsed bind keeps subAdapters limited to rows
                    // that were last bound as open.
                    subAdapters.remove(position)
                }
            } else {
                binding.icon.setImageResource(
                    Utils.getFlagResId(
                        holder.itemView.context,
                        lineVip.country.icon
                    )
                )
                // Single-line countries have no sub-list, so the check icon marks selection
                // directly.
                binding.checkIcon.setImageResource(
                    if (position == selectedPosition) R.drawable.line_icon_select_checked else R.drawable.line_icon_select_default
                )
                binding.arrow.visibility = View.GONE // 对于只有一个线路的项，没有箭头
                binding.container.setBackgroundResource(R.drawable.line_item_bg_default)
                binding.name.setTextColor(
                    ContextCompat.getColor(binding.root.context, R.color.colorItem)
                )
            }
        }
    }

    /**
     * Every row, including auto-match, uses the same ServerListItemBinding layout, so no view
     * types are needed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding =
            ServerListItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        return ViewHolder(binding)
    }

    /**
     * removeObservers(fragment) drops every observer that fragment owns on nodeResult, not only
     * the one added in onAttachedToRecyclerView.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        lineNodeViewModel.nodeResult.removeObservers(fragment)
    }

    inner class ViewHolder(val binding: ServerListItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            // Clicking a country row with several lines toggles it open or closed; opening one
            // row also rebinds the previously open row so it closes. The auto-match row and a
            // single-line row select directly (ListClickHandler kind 0).
            binding.root.setOnClickListener(ListClickHandler(0, this, this@LineListAdapter))
        }
    }

    /**
     * vipPosition is the parent row's adapter position, so lineVips[vipPosition - 1] is the
     * country whose lines are listed; onBindViewHolder passes onLineClicked as clickCallback.
     */
    inner class LineSubListAdapter(
        private val lines: List<LineInfo.Line>,
        val fragmentManager: FragmentManager,
        val vipPosition: Int,
        val clickCallback: (LineInfo.Line, Int, Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // 选中逻辑
        var selectedIndex = -1


        /**
         * selectedIndex stays -1 when the stored id does not parse or is not in this country,
         * because indexOfFirst returns -1 when nothing matches.
         */
        init {
            // 从 UseServerInfo 获取选中 serverId 并更新 selectedIndex
            val useServerInfo = MmkvDataManager.useServerInfo
            // With no stored server info, nothing is checked in this sub-list.
            if (useServerInfo != null) {
                val parts = useServerInfo.split("|")
                val serverId = parts[0].toIntOrNull()

                // 获取 vipPosition - 1 确保在有效范围内
                val vipIndex = vipPosition - 1 // vipPosition 减去1得到对应 vip 的索引
                // A sub-list under row 3 searches lineVips[2].linelist, the same list that
                // onBindViewHolder passed in as lines.
                if (vipIndex in lineVips.indices) {
                    selectedIndex = lineVips[vipIndex].linelist.indexOfFirst { it.id == serverId }
                }
            }
        }

        override fun getItemCount(): Int {
            return lines.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val line = lines[position]
            val binding = viewHolder.binding

            binding.name.text = line.name
            // 设置选中状态图标
            binding.apply {
                // -1 never equals a position, so in that case every row shows the default icon.
                if (selectedIndex != -1) {
                    /*
                    * 不为-1时选中项显示选中图标
                    * */
                    if (position == selectedIndex) {
                        icon.setImageResource(R.drawable.line_icon_select_checked)
                    } else {
                        icon.setImageResource(R.drawable.line_icon_select_default)
                    }
                } else {
                    icon.setImageResource(R.drawable.line_icon_select_default)
                }
            }

            // A listener is set on every bind with this row's position and line, so a recycled
            // view never keeps the previous row's values.
            binding.root.setOnClickListener(SubListClickListener(this, position, this@LineListAdapter, line))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding =
                SubListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ViewHolder(binding)
        }


        inner class ViewHolder(val binding: SubListItemBinding) :
            RecyclerView.ViewHolder(binding.root)

    }

    companion object {
        /**
         * Adapter position of the auto-match row; because of it, country rows start at 1.
         */
        private const val AUTO_MATCH_POSITION = 0
    }
}
