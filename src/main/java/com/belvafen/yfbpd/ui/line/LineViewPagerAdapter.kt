/*
 * Serves one list page and keeps the latest LineInfo.Result. New results are copied into the
 * existing page's list adapter, so the fragment instance stays. If no page exists yet, the adapter
 * asks ViewPager2 to build one, and that page receives the vip lines as its "data" argument.
 */
package com.belvafen.yfbpd.ui.line

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.util.LogUtils

class LineViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    var listFragment: LineListFragment? = null
    var lineResult: LineInfo.Result? = null

    fun updateLineResult(newResult: LineInfo.Result?) {
        val oldResult = this.lineResult
        this.lineResult = newResult

        val currentFragment = listFragment

        // An equal result changes nothing. A different one goes into the live list when the page
        // exists, or triggers a page rebind otherwise.
        if (oldResult != newResult && currentFragment != null) {
            // 仅更新 fragment 中 Adapter 的内部数据，保持 fragment 实例
            val newLines = newResult?.vip ?: emptyList()

            currentFragment.lineListAdapter?.let { adapter ->
                // 直接修改 adapter 的内部数据并刷新
                adapter.lineVips.clear()
                adapter.lineVips.addAll(newLines)
                adapter.notifyDataSetChanged()
                LogUtils.info("LineListFragment updateLineData: 外部更新数据，数据量: ${newLines.size}")
            }
        } else if (oldResult != newResult) {
            // 如果 fragment 还不存在，则通知 ViewPager 重新创建
            notifyItemRangeChanged(0, 1)
        }
    }

    override fun createFragment(position: Int): Fragment {
        // A null result or null vip gives the page an empty list, which makes the page load lines
        // on its own.
        val lines = lineResult?.vip ?: emptyList()
        val fragment = LineListFragment()

        // 将数据通过 Bundle 传递给 Fragment
        val bundle = Bundle()
        bundle.putParcelableArrayList("data", ArrayList(lines))
        fragment.arguments = bundle

        if (position == 0) listFragment = fragment
        return fragment
    }

    override fun getItemId(position: Int): Long {
        // Every page has ID 0, and containsItem accepts only that ID. FragmentStateAdapter
        // therefore treats position 0 as the same item across notifications and keeps its
        // fragment.
        return 0L
    }

    override fun containsItem(itemId: Long): Boolean = itemId == 0L

    override fun getItemCount(): Int = 1
}
