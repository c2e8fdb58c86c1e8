/*
 * Shows an error toast when the fragment has no share URL. When a URL is present, the click starts
 * a coroutine on the IO dispatcher in the fragment's view lifecycle scope, so the work is
 * cancelled when the view is destroyed.
 */
package com.belvafen.yfbpd.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 分享二维码点击监听器，在 IO 线程处理分享二维码
 */
class ShareQrClickListener(private val shareFragment: ShareFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (shareFragment.shareUrl.isEmpty()) {
            Toaster.show(shareFragment.requireContext().getString(R.string.error_share_qr))
        } else {
            shareFragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                return@launch
            }
        }
    }
}
