package com.belvafen.yfbpd.ui.product

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.model.ProductInfo

class ProductViewPagerAdapter(
    val activity: ProductActivity,
) : FragmentStateAdapter(activity) {

    /**
     * Read when createFragment runs. A new value gives the page a new id, so the next rebind
     * replaces the page with one created from it.
     */
    var result: ProductInfo.Result? = null

    override fun getItemCount(): Int {
        return 1
    }

    override fun createFragment(position: Int): Fragment {
        val type = activity.getString(R.string.vip_desc)
        val info = result
        return ProductListFragment().apply {
            arguments = Bundle().apply {
                putString("type", type)
                putParcelable("data", info)
            }
        }
    }

    /**
     * The single page's id is derived from result, and containsItem accepts only the current one.
     * Because of this, a page made from an older result is removed rather than kept.
     */
    override fun getItemId(position: Int): Long {
        return result.hashCode().toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        return itemId == getItemId(0)
    }
}
