/*
 * Shows one page of subscription offers: onViewCreated reads the parceled result under "data",
 * lists its vip entries followed by one description string, and hands that list to a
 * ProductListAdapter with the host's selection listener. onAttach must set that listener first,
 * and binding is non-null only between onCreateView and onDestroyView.
 */
package com.belvafen.yfbpd.ui.product

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.databinding.FragmentProductListBinding
import com.belvafen.yfbpd.model.ProductInfo

class ProductListFragment : Fragment() {

    private var binding: FragmentProductListBinding? = null
    private lateinit var productListAdapter: ProductListAdapter

    private lateinit var itemSelectedListener: ProductListAdapter.OnItemSelectedListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ProductListAdapter.OnItemSelectedListener) {
            itemSelectedListener = context
        } else {
            throw RuntimeException("$context must implement OnItemSelectedListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentProductListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views while the fragment instance may outlive them.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments or data leave info null, so the list then holds only the description
        // row.
        val info = arguments?.getParcelable<ProductInfo.Result>("data")
        binding!!.rvList.layoutManager = LinearLayoutManager(context)
        val items = arrayListOf<Any>()
        items.addAll(info?.vip ?: emptyList())
        // The adapter splits this string on "|" and reads three parts, so the resource text needs
        // at least two separators.
        items.add(getString(R.string.product_vip_desc))
        productListAdapter = ProductListAdapter(items, itemSelectedListener)
        binding!!.rvList.adapter = productListAdapter
    }

}
