/*
 * Handles row clicks for two lists, picked by kind: 0 handles LineListAdapter rows and 1 handles
 * ProductListAdapter subscription rows. target and arg are cast to the holder and the adapter for
 * that kind, so a mismatched pair throws ClassCastException. In the line list, row 0 is the auto
 * mode entry and row n stands for lineVips[n - 1]. Each selection change notifies both the old and
 * new rows so both rebind.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.model.ProductInfo
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.line.LineListAdapter
import com.belvafen.yfbpd.ui.product.ProductListAdapter
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.Utils
import com.belvafen.yfbpd.util.doOnNextLayout

class ListClickHandler(private val kind: Int, private val target: Any, private val arg: Any) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            // LineListAdapter: item click
            0 -> {
                val holder = target as LineListAdapter.ViewHolder
                val adapter = arg as LineListAdapter
                val lineVipList = adapter.lineVips
                val fm = adapter.fragmentManager
                val recyclerViewRef = adapter.recyclerView
                if (holder.adapterPosition == 0) {
                    // Auto mode clicked
                    if (!Utils.isVipExpired()) {
                        val ctx = recyclerViewRef.context
                        Utils.checkVipStatusAndShowDialog(ctx, fm, null)
                        return
                    }
                    // Set auto-select mode for server line
                    MmkvDataManager.userMmkv?.encode("AUTO_SELECT_ROUTE", true)
                    MmkvDataManager.userMmkv?.encode("USE_SERVER_INFO", "-1|自动匹配最快线路||")
                    val oldPos = adapter.selectedPosition
                    adapter.selectedPosition = 0
                    // The old row is notified so it rebinds unselected; if it was already row 0,
                    // row 0 is just notified twice.
                    adapter.notifyItemChanged(oldPos)
                    adapter.notifyItemChanged(adapter.selectedPosition)
                    val oldExpanded = adapter.expandedPosition
                    // -1 means no group is open; any open group is collapsed and its sub-list
                    // selection cleared so no single line stays marked while auto mode is on.
                    if (oldExpanded != -1) {
                        adapter.expandedPosition = -1
                        val oldSubAdapter = adapter.subAdapters[oldExpanded]
                        // A missing sub adapter for that row is skipped, and only the parent row
                        // is rebound.
                        if (oldSubAdapter != null) {
                            val prevSubPos = oldSubAdapter.selectedIndex
                            oldSubAdapter.selectedIndex = -1
                            oldSubAdapter.notifyItemChanged(prevSubPos)
                        }
                        adapter.notifyItemChanged(oldExpanded)
                    }
                    // Ask the calling activity to run a speed test
                    val activity = recyclerViewRef.context as? Activity
                    val resultIntent = Intent().apply {
                        putExtra("trigger_speed_test", true)
                    }
                    activity?.setResult(Activity.RESULT_OK, resultIntent)
                    activity?.finish()
                } else {
                    // Example: a click on row 3 reads lineVips[2].
                    val vipIdx = holder.adapterPosition - 1
                    val linelistSize = lineVipList[vipIdx].linelist.size
                    // Groups with several lines toggle open or closed. If row 3 is open, clicking
                    // it gives -1; clicking row 5 instead opens 5 and rebinds both 3 and 5.
                    if (linelistSize > 1) {
                        val oldExpanded = adapter.expandedPosition
                        adapter.expandedPosition = if (oldExpanded == holder.adapterPosition) -1 else holder.adapterPosition
                        adapter.notifyItemChanged(oldExpanded)
                        adapter.notifyItemChanged(holder.adapterPosition)
                        LogUtils.info("==== LineListAdapter click: ${holder.adapterPosition}")
                        if (adapter.expandedPosition == holder.adapterPosition) {
                            // The arrow is rotated only after the next layout, once the rebind
                            // above has run.
                            recyclerViewRef.doOnNextLayout(adapter.fragment) { findViewById<View>(R.id.layline_ic_arrow)?.rotation = 180f }
                        }
                    } else {
                        if (!Utils.isVipExpired()) {
                            val ctx = recyclerViewRef.context
                            Utils.checkVipStatusAndShowDialog(ctx, fm, null)
                            return
                        }
                        // A group with one line selects that line right away, at sub-index 0,
                        // without expanding.
                        val clickLine = lineVipList[vipIdx].linelist[0]
                        adapter.onLineClicked(clickLine, 0, holder.adapterPosition)
                    }
                }
            }

            // ProductListAdapter: subscription item click
            1 -> {
                val holder = target as ProductListAdapter.SubscriptionViewHolder
                val adapter = arg as ProductListAdapter
                // NO_POSITION means the holder is no longer bound to a row, so the click is
                // ignored.
                if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                    // The old row is notified before selectedPosition changes so it redraws as
                    // unselected.
                    adapter.notifyItemChanged(adapter.selectedPosition)
                    adapter.selectedPosition = holder.adapterPosition
                    adapter.notifyItemChanged(adapter.selectedPosition)
                    // The item at this position must be ProductInfo.Vip, or the cast throws.
                    val item = adapter.items[holder.adapterPosition] as ProductInfo.Vip
                    adapter.listener.onSelectionChanged(item.id, item.tips, item.enable, item.payUrl)
                }
            }
        }
    }
}
