/*
 * Shows the line list in a RecyclerView from the "data" argument that LineViewPagerAdapter puts
 * in. If that list is empty, the fragment loads the lines itself without a loading dialog. Results
 * from its own LineNodeViewModel's listResult go through ActionRouter. The binding is set from
 * onCreateView until onDestroyView, and every !! in onViewCreated depends on that window.
 */
package com.belvafen.yfbpd.ui.line

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvafen.yfbpd.databinding.FragmentLineListBinding
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.util.LogUtils
import com.belvafen.yfbpd.util.RequestHelper
import unnamed.ActionRouter

class LineListFragment : Fragment() {
    /**
     * The model is owned by this fragment, not the activity, so its list requests are separate
     * from LineNodeActivity's. The factory calls requireActivity, so the model must first be read
     * while the fragment is attached.
     */
    private val lineNodeViewModel: LineNodeViewModel by viewModels(ownerProducer = { this }, factoryProducer = {
        LineListFragmentViewModelFactory(this)
    })
    var binding: FragmentLineListBinding? = null
    var lineListAdapter: LineListAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        this.binding = FragmentLineListBinding.inflate(inflater, container, false)
        return this.binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The handler is set again on every view creation so the retained model reports to the
        // current activity. The cast throws ClassCastException if the host does not implement
        // LoadingHandler.
        this.lineNodeViewModel.loadingHandler = requireActivity() as RequestHelper.LoadingHandler

        // 获取传入的 Line 数据
        val incomingLines = arguments?.getParcelableArrayList<LineInfo.Vip>("data") ?: emptyList()
        LogUtils.info("LineListFragment onViewCreated: data size: ${incomingLines.size}")

        // The adapter gets its own ArrayList copy, which LineViewPagerAdapter later clears and
        // refills in place. That leaves the arguments list untouched.
        this.lineListAdapter = LineListAdapter(
            ArrayList(incomingLines),
            binding!!.recyclerView,
            this.childFragmentManager,
            this.lineNodeViewModel,
            this
        )

        binding!!.recyclerView.layoutManager = LinearLayoutManager(this.context)
        binding!!.recyclerView.adapter = this.lineListAdapter

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed and the
        // binding is null. The adapter is assigned above, so the !! holds. ActionRouter case 5
        // puts the new list into the adapter and caches it (LINE_INFO_LIST).
        this.lineNodeViewModel.listResult.observe(viewLifecycleOwner) {
            ActionRouter(this, 5)(it)
        }

        // 没有传入的数据时，加载线路列表
        if (incomingLines.isEmpty()) {
            // With showLoading false the request gets no loading handler, so no dialog covers the
            // first empty screen.
            this.lineNodeViewModel.loadLines(showLoading = false)
        } else {
            LogUtils.info("LineListFragment: 使用传入的初始数据，数据量: ${incomingLines.size}")
        }
    }
}
