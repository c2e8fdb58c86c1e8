/*
 * Base activity that wraps the context in the app locale, makes the status bar transparent with
 * dark icons, moves the toolbar below the status bar, and offers a loading dialog and a suspending
 * VPN-permission request. The loading dialog is stored in LoadingDialogManager, not in the
 * activity, so repeated shows reuse one instance and each show re-arms a 20 s auto-dismiss. The
 * permission flow keeps one continuation in pendingPermission and launches the system intent
 * through vpnPermissionLauncher. It resumes that continuation from the result callback, a launch
 * failure or onDestroy, all on the main thread.
 */
package com.belvafen.yfbpd.ui

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.common.LoadingDialogManager
import com.belvafen.yfbpd.common.MyContextWrapper
import com.belvafen.yfbpd.util.RequestHelper
import com.belvafen.yfbpd.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import unnamed.ErrorLogger
import unnamed.MultiInterfaceAdapter

abstract class BaseActivity : AppCompatActivity(), RequestHelper.LoadingHandler {
    /**
     * Registered in a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // Only RESULT_OK counts as granted; a refusal or back press resumes the caller with false.
        pendingPermission?.resume(it.resultCode == RESULT_OK)
        // Clearing here lets the next requestEmergencyVpnPermission call proceed instead of being
        // refused as a duplicate.
        pendingPermission = null
    }
    /**
     * At most one outstanding permission request; non-null means a caller is suspended waiting for
     * the result.
     */
    var pendingPermission: CancellableContinuation<Boolean>? = null

    /**
     * Final so subclasses cannot skip the locale wrapping; below API N the base context is passed
     * through unchanged, and a null newBase stays null.
     */
    final override fun attachBaseContext(newBase: Context?) {
        // 应用语言设置
        val wrappedContext =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newBase?.let {
                    MyContextWrapper.wrapWithLocale(
                        it,
                        Utils.getCurrentLocale(),
                    )
                }
            } else {
                newBase
            }
        super.attachBaseContext(wrappedContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 状态栏透明
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Content now draws under the status bar, which is why the toolbar gets an explicit
            // top inset below.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            statusBarColor = Color.TRANSPARENT
        }

        // 设置深色状态栏图标
        WindowCompat.getInsetsController(window, window.decorView).run {
            // Light-status-bar appearance means dark icons over the transparent bar.
            isAppearanceLightStatusBars = true
        }

        setupWindowInsets()
    }

    protected open fun setupWindowInsets() {
        val rootView = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(rootView, MultiInterfaceAdapter())

        // 通过布局参数处理不同结构的XML
        applyToolbarInset()
    }

    /**
     * With density 2.75 and a 66 px status bar: 15 × 2.75 = 41.25 → 41, so the inset is 107 px;
     * toolbar wins over title_bar when both exist.
     */
    protected fun applyToolbarInset() {
        val topInset =
            (15 * resources.displayMetrics.density).toInt() +
                getStatusBarHeight()

        // 支持的Toolbar ID
        val toolbarViews = listOf(findViewById<View>(R.id.toolbar), findViewById<View>(R.id.title_bar))
        toolbarViews.firstOrNull { it != null }?.let { applyTopMargin(it, topInset) }
    }

    protected fun getStatusBarHeight(): Int {
        resources.getIdentifier("status_bar_height", "dimen", "android").let {
            // getIdentifier returns 0 when the system dimen is not found, so only a positive id is
            // used.
            if (it > 0) return resources.getDimensionPixelSize(it)
        }
        // Fallback is 24 dp rounded; at density 2.75: 66 + 0.5 → 66 px.
        return (24 * resources.displayMetrics.density + 0.5f).toInt()
    }

    override fun onDestroy() {
        // Resumes a still-waiting caller with false so it does not hang after the activity is
        // gone; a cancelled continuation is skipped.
        pendingPermission?.takeIf { it.isActive }?.resume(false)
        pendingPermission = null
        LoadingDialogManager.dismiss()
        super.onDestroy()
    }


    companion object {
        /**
         * @param view 目标视图
         * @param topMargin 顶部边距值
         */
        @JvmStatic
        fun applyTopMargin(view: View, topMargin: Int) {
            // ConstraintLayout children get a real top margin, and reassigning layoutParams
            // requests a relayout; any other parent gets top padding instead, replacing the
            // existing top padding.
            when (val params = view.layoutParams) {
                is ConstraintLayout.LayoutParams -> {
                    params.topMargin = topMargin
                    view.layoutParams = params
                }
                else -> {
                    // 保留其余padding，仅设置顶部padding
                    view.setPadding(
                        view.paddingLeft,
                        topMargin,
                        view.paddingRight,
                        view.paddingBottom,
                    )
                }
            }
        }
    }

    fun showLoadingDialog() {
        // The dialog is built once, with this activity as its context, and reused while
        // LoadingDialogManager keeps it non-null.
        if (LoadingDialogManager.dialog == null) {
            val builder = AlertDialog.Builder(this)
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null)
            builder.setView(dialogView)
            builder.setCancelable(false)
            LoadingDialogManager.dialog = builder.create()
            // 设置对话框背景
            LoadingDialogManager.dialog?.window?.setBackgroundDrawableResource(R.drawable.shape_common_info_bg)
        }

        LoadingDialogManager.dialog?.apply {
            setCanceledOnTouchOutside(false)
            try {
                if (!isShowing) {
                    show()
                }
                // 更新加载文字
                val loadingText = findViewById<TextView>(R.id.loading_text)
                // Resets to the default text so a message from an earlier showLoading does not
                // stick.
                loadingText?.text = getString(R.string.loading)

                window?.apply {
                    attributes = WindowManager.LayoutParams().apply {
                        copyFrom(attributes) // 保留原始属性
                        width = Utils.dpToPx(this@BaseActivity, 180)
                        gravity = Gravity.CENTER
                    }
                }
            } catch (e: Exception) {
                // Clearing the dialog makes the next call build a fresh one.
                ErrorLogger.log("LoadingDialogManager: Error showing dialog - ", e.message, null)
                // 确保show未成功时对话框为null
                LoadingDialogManager.dialog = null
            }

            // 超时自动关闭，防止无限等待
            val dismissTask = Runnable { LoadingDialogManager.dismiss() }
            // Every call schedules its own 20000 ms (20 s) auto-dismiss, replacing the earlier one.
            LoadingDialogManager.dismissTask?.let { LoadingDialogManager.handler.removeCallbacks(it) }
            // Kept so the next call can remove this callback before posting its own.
            LoadingDialogManager.dismissTask = dismissTask
            LoadingDialogManager.handler.postDelayed(
                dismissTask,
                20000L,
            )
        }
    }

    /** The loading dialog with its own text (EmergencyVpnRecoveryCoordinator). */
    fun showLoading(message: String) {
        showLoadingDialog()
        // Must run after showLoadingDialog, which has just reset the text to the default string.
        LoadingDialogManager.dialog?.findViewById<TextView>(R.id.loading_text)?.text = message
    }

    fun dismissLoading() {
        LoadingDialogManager.dismiss()
    }

    /**
     * 协程方式启动紧急VPN授权：
     * - 在主线程运行。
     * - 返回授权结果；当前有待处理请求或启动失败时返回 false。
     * - 通过 invokeOnCancellation 防止 pendingPermission 卡死。
     */
    suspend fun requestEmergencyVpnPermission(intent: Intent): Boolean = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            // 如果已经有一个待处理的请求，立即拒绝本次请求。
            if (pendingPermission != null) {
                cont.resume(false)
                return@suspendCancellableCoroutine
            }
            pendingPermission = cont

            // 协程取消时清理挂起状态。
            cont.invokeOnCancellation {
                // The identity check stops a cancelled continuation from clearing a newer request
                // that replaced it.
                if (pendingPermission === cont) {
                    pendingPermission = null
                }
            }

            try {
                // The result arrives asynchronously in vpnPermissionLauncher's callback, which
                // resumes cont.
                vpnPermissionLauncher.launch(intent)
            } catch (e: ActivityNotFoundException) { // 处理找不到授权界面的情况。
                ErrorLogger.log("BaseActivity failed to launch emergency VPN permission: ", e.message, null)
                pendingPermission = null
                cont.resume(false)
            }
        }
    }
}
