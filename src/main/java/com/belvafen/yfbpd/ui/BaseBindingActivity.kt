/*
 * Activity base that inflates a ViewBinding in onCreate, sets its root as content, and reapplies
 * the toolbar inset once that content exists. Subclasses only supply inflateBinding.
 */
package com.belvafen.yfbpd.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.belvafen.yfbpd.R

abstract class BaseBindingActivity<VB : ViewBinding> : BaseActivity() {
    /**
     * Null before onCreate and after onDestroy.
     */
    protected var binding: VB? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutInflater.let {
            val inflated = inflateBinding(it)
            binding = inflated
            setContentView(inflated.root)
        }
        // Needed because BaseActivity.onCreate ran before setContentView and so found no toolbar.
        applyBindingToolbarInset()
    }

    abstract fun inflateBinding(inflater: LayoutInflater): VB

    final override fun onDestroy() {
        super.onDestroy()
        // Cleared after super.onDestroy so the view tree is not kept alive.
        binding = null
    }

    protected open fun applyBindingToolbarInset() {
        // Safe to dereference only after onCreate assigned binding.
        val root = binding!!.root
        if (root is ViewGroup) {
            val topInset =
                getStatusBarHeight() +
                    (15 * resources.displayMetrics.density).toInt()
            // 支持的Toolbar ID列表
            listOf(R.id.toolbar, R.id.title_bar).find { root.findViewById<View>(it) != null }?.let { toolbarId ->
                BaseActivity.applyTopMargin(root.findViewById<View>(toolbarId), topInset)
            }
        }
    }
}
