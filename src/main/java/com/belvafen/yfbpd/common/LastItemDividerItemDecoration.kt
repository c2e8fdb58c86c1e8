/*
 * Adds a divider under every RecyclerView item except the adapter's last one. getItemOffsets
 * reserves the divider's intrinsic height below each other item. onDrawOver paints the drawable
 * into that space across the parent's width minus its horizontal padding.
 */
package com.belvafen.yfbpd.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belvafen.yfbpd.R

class LastItemDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * If this is null, the decoration adds no offset of its own and draws nothing.
     */
    private val divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.divider)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Needs an attached adapter; with 5 items, only position 4 gets an empty rect, and
        // positions 0 to 3 get bottom space.
        val isLastItem = position == parent.adapter!!.itemCount - 1

        if (isLastItem) {
            outRect.setEmpty()
        } else {
            divider?.let {
                outRect.set(0, 0, 0, it.intrinsicHeight)
            }
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        divider?.let { d ->
            val left = parent.paddingLeft
            val right = parent.width - parent.paddingRight

            // Skips only the adapter's last item, as getItemOffsets does, not the last visible row.
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (parent.getChildAdapterPosition(child) == parent.adapter!!.itemCount - 1) continue
                val params = child.layoutParams as RecyclerView.LayoutParams
                // Starts below the bottom margin, where RecyclerView places the space from
                // getItemOffsets.
                val top = child.bottom + params.bottomMargin
                val bottom = top + d.intrinsicHeight

                d.setBounds(left, top, right, bottom)
                d.draw(c)
            }
        }
    }
}
