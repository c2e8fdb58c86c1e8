/*
 * Shows the URL passed in "extra_url" in a WebView, under the "extra_title" text. A loading dialog
 * appears on start, and MyWebViewClient dismisses it when the page finishes or fails. Back presses
 * walk the WebView history before leaving, and WebView state is saved and restored along with the
 * activity. MyWebViewClient holds the activity weakly and hands Alipay and WeChat links to
 * external apps instead of loading them.
 */
package com.belvafen.yfbpd.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.core.net.toUri
import com.belvafen.yfbpd.common.LoadingDialogManager
import com.belvafen.yfbpd.databinding.ActivityWebviewBinding
import com.belvafen.yfbpd.util.LogUtils
import java.lang.ref.WeakReference

class WebViewActivity : BaseActivity() {
    private lateinit var binding: ActivityWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        //启动加载进度条
        showLoadingDialog()

        with(binding.webView.settings) {
            javaScriptEnabled = true// 开启 JavaScript 支持
            domStorageEnabled = true// 开启 DOM 存储支持
            useWideViewPort = true// 将图片调整到适合 WebView 的大小
            loadWithOverviewMode = true// 缩放至屏幕的大小
            builtInZoomControls = true// 设置内置的缩放控件
            displayZoomControls = false// 隐藏原生的缩放控件
            cacheMode = WebSettings.LOAD_DEFAULT// 根据网络状况自动调整缓存策略
            allowFileAccess = true// 开启文件访问支持
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW // 安全页面不加载 HTTP 资源
        }

        // 设置页面加载完成的监听
        binding.webView.webViewClient = MyWebViewClient(this)

        // A missing extra becomes an empty string, which is still passed to loadUrl.
        val url = intent.getStringExtra("extra_url").orEmpty()
        LogUtils.info("WebViewActivity url: $url")
        val title = intent.getStringExtra("extra_title").orEmpty()


        binding.webView.apply {
            loadUrl(url)
            binding.titleView.text = title
        }

        binding.backView.setOnClickListener {
            finish()
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else {
                        // Disabling this callback first makes the re-dispatch reach the default
                        // handling, which closes the activity; left enabled, the callback would
                        // just call itself again.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        )
    }


    override fun onDestroy() {
        // Loading is stopped and history, cache and child views are dropped before destroy() frees
        // the WebView.
        binding.webView.apply {
            stopLoading()
            clearHistory()
            clearCache(true)
            webChromeClient = null
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }

    /**
     * 恢复状态（视图被销毁）
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.webView.restoreState(savedInstanceState)

    }

    /**
     * 保存状态（视图被销毁）
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webView.saveState(outState)

    }

    /**
     * Holding the activity through a WeakReference keeps this client from keeping a finished
     * activity reachable.
     */
    private class MyWebViewClient(activity: WebViewActivity) : WebViewClient() {
        private val activityRef = WeakReference(activity)
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // WebView页面加载完成，关闭进度条
            activityRef.get()?.let {
                LoadingDialogManager.dismiss()
            }

        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // WebView加载错误，关闭进度条
            activityRef.get()?.let {
                LoadingDialogManager.dismiss()
            }

        }

        /**
         * Returning true tells the WebView not to load the URL itself. Every handled case returns
         * true, even when no app could be started, and all other URLs fall through to the default
         * behaviour.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val activity = activityRef.get()
            // With the activity gone, nothing can be launched, so the navigation is simply
            // blocked.
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return true
            }

            val url: String = request.url.toString()
            LogUtils.info("MyWebViewClient url: $url")
            // 拦截 alipays://platformapi/startApp 类型的URL
            if (url.startsWith("alipays://") || url.startsWith("alipay://")|| url.startsWith("alipayqr://")) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                    return true // 返回true，表示由WebView拦截处理URL
                } catch (e: Exception) {
                    e.printStackTrace()
                    return true
                }
            }else if (isAlipayWebUri(request.url) && url.contains("platformapi") && url.contains("startapp")) {
                // For an http(s) Alipay page whose URL contains "platformapi" and "startapp", the
                // app link is read from its "scheme" query parameter. If that parameter is absent,
                // or no app can open the link, the original URL is opened externally instead.
                val schemeUrl = Uri.parse(url).getQueryParameter("scheme")
                if (schemeUrl != null) {
                    // 解码
                    val finalUrl = Uri.decode(schemeUrl)
                    val intent = Intent(Intent.ACTION_VIEW, finalUrl.toUri())
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                    }

                } else {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                }
                return true
            } else if (url.startsWith("weixin://")) {  // 微信支付
                // WeChat pay links go to the WeChat app the same way, with failures printed and
                // the URL still consumed.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    return true
                }
            }

            return super.shouldOverrideUrlLoading(view, request)
        }

        private fun isAlipayWebUri(uri: Uri): Boolean {
            val scheme = uri.scheme?.lowercase() ?: return false
            if (scheme != "https" && scheme != "http") {
                return false
            }
            val host = uri.host?.lowercase() ?: return false
            // The leading dot limits the match to subdomains: "m.alipay.com" passes,
            // "fakealipay.com" does not.
            return host == "alipay.com" || host.endsWith(".alipay.com")
        }
    }


    companion object {

        const val DEFAULT_CODE = 0

    }
}
