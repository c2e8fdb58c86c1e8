/*
 * Binds a list of NavigationWebsite items to cards that show a name, an icon and tag chips, and
 * reports taps through two callbacks: one for the whole card, one for its action view. The list is
 * replaced from outside, and the owner must call notifyDataSetChanged after each change.
 */
package com.belvafen.yfbpd.ui.navigation

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.databinding.ItemWebsiteCardBinding
import com.belvafen.yfbpd.model.NavigationWebsite

class WebsiteCardAdapter(
    private val onCardClick: (NavigationWebsite) -> Unit,
    private val onCardAction: (NavigationWebsite) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var websites: List<NavigationWebsite> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ItemWebsiteCardBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only one view type exists, so every holder is this adapter's ViewHolder and the cast
        // holds.
        val website = websites[position]
        (holder as ViewHolder).bind(website)
    }

    override fun getItemCount(): Int = websites.size

    inner class ViewHolder(private val binding: ItemWebsiteCardBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(website: NavigationWebsite) {
            binding.apply {
                title.text = root.context.getString(website.nameResId)
                icon.setImageResource(website.iconResId)

                // 清除旧的标签视图
                tagContainer.removeAllViews()

                // 动态添加标签
                website.tags.forEach { tag ->
                    val tagView = TextView(root.context).apply {
                        text = context.getString(tag.displayNameResId)
                        textSize = 12f
                        setTextColor(context.getColor(R.color.colorHint))
                        setBackgroundResource(R.drawable.nav_tag_bg)
                        // Converts dp to px by screen density: at density 3.0, 10 dp horizontal
                        // gives 30 px, 4 dp vertical gives 12 px, and the 8 dp end margin gives 24
                        // px; toInt drops any fraction.
                        val paddingH = (10 * resources.displayMetrics.density).toInt()
                        val paddingV = (4 * resources.displayMetrics.density).toInt()
                        setPadding(paddingH, paddingV, paddingH, paddingV)
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            marginEnd = (8 * root.resources.displayMetrics.density).toInt()
                        }
                    }
                    tagContainer.addView(tagView)
                }

                actionView.setOnClickListener { onCardAction(website) }

                // 触摸效果：按下降低透明度，松开恢复
                card.setAlpha(1f)
                // Alpha is reset first because a recycled card may still hold 0.7 from a press.
                // The listener returns true for every event, so the click listener below runs only
                // through performClick on ACTION_UP.
                card.setOnTouchListener { v, event ->
                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> v.alpha = 0.7f
                        android.view.MotionEvent.ACTION_CANCEL -> v.alpha = 1f
                        android.view.MotionEvent.ACTION_UP -> {
                            v.alpha = 1f
                            v.performClick()
                        }
                    }
                    true
                }

                // The lambda captures the website from this bind, so a recycled holder reports its
                // current item.
                card.setOnClickListener {
                    onCardClick(website)
                }
            }
        }
    }
}
