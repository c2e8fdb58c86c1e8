/*
 * Shows one RecyclerView list that mixes subscription offers and text info rows in a single
 * ArrayList<Any>. getItemViewType maps each element's runtime class to a view type,
 * onCreateViewHolder inflates the matching binding, and onBindViewHolder casts the element back
 * and fills the views. A subscription row takes its selected look only when its position equals
 * selectedPosition. Subscription holders get their click handler once, when they are created.
 */
package com.belvafen.yfbpd.ui.product

import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.databinding.ItemInfoBinding
import com.belvafen.yfbpd.databinding.ItemSubscriptionBinding
import com.belvafen.yfbpd.model.ProductInfo
import unnamed.ListClickHandler

class ProductListAdapter(
    val items: ArrayList<Any>,
    val listener: OnItemSelectedListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val DEFAULT_TYPE = 0
    }

    /**
     * Position of the highlighted subscription row. -1 matches no adapter position, so every row
     * draws its default look until this changes, and a change shows only after the affected rows
     * are bound again.
     */
    var selectedPosition = -1

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Vip maps to 1 and String to DEFAULT_TYPE (0); onCreateViewHolder must accept exactly
        // these two values.
        return when (items[position]) {
            is ProductInfo.Vip -> 1
            is String -> DEFAULT_TYPE
            else -> throw IllegalArgumentException("Invalid type of data $position")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SubscriptionViewHolder -> {
                val vip = items[position] as ProductInfo.Vip
                // For currency "$" and price 9.9 this gives "$9.90"; the two spans below cover
                // only index 0, so just the first character is shrunk to 60% and raised.
                val price = "${vip.currency}${"%.2f".format(vip.price)}"
                val priceSpannable = SpannableString(price)
                priceSpannable.setSpan(RelativeSizeSpan(0.6f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                priceSpannable.setSpan(SuperscriptSpan(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.binding.run {
                    this.tvPrize.text = priceSpannable
                    // OR-ing the flag keeps the strike-through set when a recycled view is bound
                    // again, instead of toggling it.
                    this.tvUnit.paintFlags = this.tvUnit.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    this.tvUnit.text = holder.itemView.context.getString(
                        R.string.regular_price, vip.currency, vip.originalPrice.toString()
                    )
                    // Price spread over the plan's days, e.g. 30.0 over 30 days formats as "1.00",
                    // placed between the currency and the days suffix.
                    val perDay = "${vip.currency}${"%.2f".format(vip.price / vip.useDay)}${holder.itemView.context.getString(R.string.days)}"
                    tvPerDayPrice.text = perDay
                    // Each styled property is set in both branches, because a recycled holder may
                    // still carry the other look.
                    if (position == selectedPosition) {
                        // 选中时的 UI
                        this.root.setBackgroundResource(R.drawable.vip_item_bg_active)
                        this.tvPrize.setTextColor(Color.WHITE)
                        this.tvUnit.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorHint))
                        this.tvPerDayPrice.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorHint))
                        this.tvPerDayPrice.setBackgroundResource(R.drawable.vip_day_active)
                        // Only 7, 30, 90 and 360-or-more days set a name background; for any other
                        // duration tvVipName keeps the background from its previous binding.
                        when {
                            vip.useDay == 7 -> this.tvVipName.setBackgroundResource(R.drawable.vip_name_week_active)
                            vip.useDay == 30 -> this.tvVipName.setBackgroundResource(R.drawable.vip_name_month_active)
                            vip.useDay == 90 -> this.tvVipName.setBackgroundResource(R.drawable.vip_name_season_active)
                            vip.useDay >= 360 -> this.tvVipName.setBackgroundResource(R.drawable.vip_name_year_active)
                        }
                    } else {
                        // 未选中时的 UI
                        this.root.setBackgroundResource(R.drawable.vip_item_bg_default)
                        this.tvPrize.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorItem))
                        this.tvUnit.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorTitle))
                        this.tvPerDayPrice.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorTitle))
                        this.tvPerDayPrice.setBackgroundResource(R.drawable.vip_day_default)
                        when {
                            vip.useDay == 7 -> this.tvVipName.setBackgroundResource(R.drawable.vip_name_week_default)
                            vip.useDay == 30 -> this.tvVipName.setBackgroundResource(R.drawable.vip_name_month_default)
                            vip.useDay == 90 -> this.tvVipName.setBackgroundResource(R.drawable.vip_name_season_default)
                            vip.useDay >= 360 -> this.tvVipName.setBackgroundResource(R.drawable.vip_name_year_default)
                        }
                    }
                }
            }
            is InfoViewHolder -> {
                // The string needs at least three "|"-separated parts, e.g. "Title|Body|Note";
                // with fewer, info[2] throws.
                val info = (items[position] as String).split("|")
                holder.binding.apply {
                    this.tvHeader.text = info[0]
                    this.tvContent.text = info[1]
                    this.tvFooter.text = info[2]
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inverse of getItemViewType; any other value throws.
        when (viewType) {
            DEFAULT_TYPE -> {
                val binding = ItemInfoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return InfoViewHolder(binding)
            }
            1 -> {
                val binding = ItemSubscriptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return SubscriptionViewHolder(binding)
            }
            else -> {
                throw IllegalArgumentException("Invalid view type")
            }
        }
    }

    /**
     * The click listener is attached once, at creation, not on each bind, and it receives the
     * holder and the adapter rather than a position.
     */
    inner class SubscriptionViewHolder(val binding: ItemSubscriptionBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener(ListClickHandler(1, this, this@ProductListAdapter))
        }
    }

    inner class InfoViewHolder(val binding: ItemInfoBinding) : RecyclerView.ViewHolder(binding.root)

    interface OnItemSelectedListener {
        fun onSelectionChanged(id: Int, tips: String, enable: Int, payUrl: String)
    }

}
