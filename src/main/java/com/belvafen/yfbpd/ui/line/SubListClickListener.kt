/*
 * Handles a click on one row of a sub-list. When Utils.isVipExpired() returns false, it shows the
 * VIP status dialog and leaves the selection alone. Otherwise it moves the sub-adapter's
 * selectedIndex to this row, redraws the old and new rows, and passes the line, position and
 * vipPosition to clickCallback.
 */
package com.belvafen.yfbpd.ui.line

import android.view.View
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.Utils

class SubListClickListener(
    private val subAdapter: LineListAdapter.LineSubListAdapter,
    private val position: Int,
    private val listAdapter: LineListAdapter,
    private val line: LineInfo.Line
) : View.OnClickListener {
    override fun onClick(v: View) {
        val oldParentPosition = subAdapter.vipPosition
        LogUtils.info("==== LineListAdapter sublist click: $oldParentPosition, $position")
        if (!Utils.isVipExpired()) {
            Utils.checkVipStatusAndShowDialog(
                listAdapter.recyclerView.context, subAdapter.fragmentManager, null
            )
            return
        }
        val currentPosition = subAdapter.selectedIndex
        subAdapter.selectedIndex = position
        // Both rows are refreshed so the old one loses its highlight; clicking the selected row
        // again notifies the same row twice.
        subAdapter.notifyItemChanged(currentPosition)
        subAdapter.notifyItemChanged(subAdapter.selectedIndex)
        subAdapter.clickCallback.invoke(line, position, oldParentPosition)
    }
}
