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
     * Only read when createFragment runs. Later changes do not reach a fragment that has already
     * been created.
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
     * The single page has the fixed id 0, and containsItem accepts only 0. Because of this, the
     * existing fragment is kept rather than recreated.
     */
    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun containsItem(itemId: Long): Boolean {
        return itemId == 0L
    }
}
