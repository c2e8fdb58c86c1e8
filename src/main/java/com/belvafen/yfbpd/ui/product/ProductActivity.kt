/*
 * Shows the product plans and runs the purchase loop. The single pager page is built from the
 * PRODUCT_INFO entry in MMKV: it is shown from cache on resume and rebuilt when productViewModel's
 * output brings new data. A pay click sets pendingPayAction and, for an unpaid user, goes to
 * ProductClickListener. openPayPage rebuilds the chosen plan's URL with current auth values and
 * opens it in WebViewActivity. Returning starts a paid-member sync whose detailResult observer
 * updates the cache, then shows the verification dialog or hands over to ProductActivityDelegate.
 */
package com.belvafen.yfbpd.ui.product

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.google.android.material.tabs.TabLayoutMediator
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.databinding.ActivityProductBinding
import com.belvafen.yfbpd.model.MemberInfo
import com.belvafen.yfbpd.model.ProductInfo
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.WebViewActivity
import com.belvafen.yfbpd.ui.line.LineNodeViewModel
import com.belvafen.yfbpd.util.LoadingHandlerViewModelFactory
import com.belvafen.yfbpd.util.RequestHelper
import com.belvafen.yfbpd.util.TimeUtils
import com.belvafen.yfbpd.util.Utils
import java.util.Date
import unnamed.ProductActivityDelegate
import unnamed.ProductClickListener
import unnamed.ProductResultHandler

class ProductActivity : BaseActivity(), ProductListAdapter.OnItemSelectedListener {

    companion object {
        const val DEFAULT_INT = 0
    }

    /**
     * Both are assigned in onCreate. The dialog listeners reach the view tree through binding, so
     * they must not run before onCreate.
     */
    lateinit var binding: ActivityProductBinding
    lateinit var viewPagerAdapter: ProductViewPagerAdapter

    val mainLazy = lazy { MmkvDataManager.instance }
    val productViewModel by viewModels<ProductViewModel> { LoadingHandlerViewModelFactory(this) }
    /**
     * Public so that ProductPayDialogListener can start the member sync; its detailResult drives
     * the dialogs after payment.
     */
    val lineNodeViewModel by viewModels<LineNodeViewModel> { LoadingHandlerViewModelFactory(this) }
    /**
     * pendingOrderType, pendingTitle and targetUrl hold the plan from the last onSelectionChanged
     * and stay null until a plan is chosen. openPayPage shows an error toast when targetUrl is
     * null or blank.
     */
    var pendingOrderType: Int? = null
    var pendingTitle: String? = null
    /**
     * Set to 1 by each pay click and read as a flag by the detailResult observer and
     * ProductPayActionDialogListener.
     */
    var pendingPayAction: Int? = null
    var targetUrl: String? = null
    /**
     * Set by ProductPayDialogListener before a sync. Cleared by a successful sync or by any
     * product result that came from a refresh.
     */
    var needsRefresh: Boolean = false
    /**
     * Registered while the activity is constructed. The result code and data are ignored, so any
     * return from the pay page, including the back button, triggers a sync.
     */
    val payActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            val currentUsername = MmkvDataManager.userName
            // Guests have no stored username and skip the sync. The pay button then stays disabled
            // until the next onResume.
            if (!currentUsername.isNullOrEmpty()) {
                // The outcome arrives in the detailResult observer set up in onCreate.
                lineNodeViewModel.fetchLatestLineNodesForPaidMembers(
                    RequestHelper.buildCommonParams(YunbaoApplication.application),
                    isPendingPaySync = true
                )
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProductBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewPagerAdapter = ProductViewPagerAdapter(this)
        binding.viewPager.adapter = viewPagerAdapter
        // Swiping is off, so pages change only through the tabs or code.
        binding.viewPager.isUserInputEnabled = false
        // The empty configure block leaves tab titles and icons unset; the mediator only keeps
        // tabs and pages in step.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { _, _ -> }.attach()

        // Stores each getproducts answer as PRODUCT_INFO before the observer below reads it back.
        productViewModel.output.observe(this) { ProductResultHandler(this, 0).invoke(it) }
        // Each emission is a getproducts Result; the view model tells whether it came from a refresh.
        productViewModel.output.observe(this) { result ->
            runOnUiThread {
                // مسح طلب التحديث المعلق عند اكتمال التحديث
                if (productViewModel.isFromRefresh && needsRefresh) {
                    // This runs before the success check, so a refresh result clears the pending
                    // request even when it failed.
                    needsRefresh = false
                }

                // On success the value inside the result is not used. The page is rebuilt from the
                // PRODUCT_INFO entry that the first observer wrote, so that observer has to be
                // registered first.
                if ((result as Result<*>).isSuccess) {
                    val resultV3 =
                        MmkvDataManager.lineInfoMmkv?.decodeParcelable(
                            "PRODUCT_INFO",
                            ProductInfo.Result::class.java
                        )
                            ?: run {
                                // If there is no stored entry, a toast is shown and the lambda is
                                // left with the adapter unchanged.
                                Toaster.show(getString(R.string.error_get_product))
                                return@runOnUiThread
                            }

                    // تحديث المحوّل بالبيانات الجديدة في حال كانت مختلفة
                    if (viewPagerAdapter.result != resultV3) {
                        // The comparison uses equals of ProductInfo.Result; when it reports equal,
                        // the page is not rebound.
                        viewPagerAdapter.result = resultV3
                        // Rebinding the single page replaces it with one made from the new result.
                        viewPagerAdapter.notifyItemRangeChanged(0, 1)
                    }
                } else if (result.isFailure) {
                    Toaster.show(getString(R.string.error_get_product))
                }
            }
        }

        lineNodeViewModel.detailResult.observe(this) { result ->
            runOnUiThread {
                when {
                    (result as Result<*>).isSuccess -> {
                        // This is cleared only on success; a failed sync leaves a pending refresh
                        // flagged.
                        needsRefresh = false

                        // The synced member is stored first, a paid one only (as ProductResultHandler does).
                        val userInfo = (result.getOrNull() as MemberInfo).result.userInfo
                        // Only level 2 is written. The end time is the later of the stored and
                        // returned values: stored 1700000000 and returned 1690000000 keep
                        // 1700000000, so this write never shortens the local end time.
                        if (userInfo.level == 2) {
                            MmkvDataManager.updateUserInfo(
                                userInfo.username, userInfo.level, true, userInfo.vipType,
                                maxOf(MmkvDataManager.vipEndTime, userInfo.endTime)
                            )
                        }

                        val resultV3 =
                            MmkvDataManager.lineInfoMmkv?.decodeParcelable(
                                "PRODUCT_INFO",
                                ProductInfo.Result::class.java
                            )

                        if (resultV3 != null) {
                            // Re-submits the cached product info with fresh common params. This is
                            // skipped when nothing is cached.
                            productViewModel.updateStroage(
                                resultV3,
                                RequestHelper.buildCommonParams(YunbaoApplication.application)
                            )
                        }

                        val newUserName = MmkvDataManager.userName
                        val newUserLevel = MmkvDataManager.userLevel
                        val newVipType = MmkvDataManager.vipType
                        val newVipEndTime = MmkvDataManager.vipEndTime

                        // Every successful sync writes the just-read member fields back with
                        // markTrialVipUsed = true, so the trial counts as used even for a member
                        // who is not level 2.
                        MmkvDataManager.updateUserInfo(
                            username = newUserName,
                            userLevel = newUserLevel,
                            markTrialVipUsed = true,
                            vipType = newVipType,
                            vipEndTime = newVipEndTime
                        )

                        // Read after the writes above, so it reflects this sync.
                        val newPaidStatus = MmkvDataManager.isPaid

                        // A paid user gets the verification dialog and no pay page. Otherwise, while
                        // a pay click is pending, the payment dialog asks whether the order was paid
                        // (its "paid" button syncs again).
                        if (newPaidStatus) {
                            CommonDialogFragment.newInstance(
                                title = getString(R.string.verification_in_progress),
                                message = getString(
                                    R.string.your_order_is_currently_being_verified_wait_a_moment_and_refresh_the_page_to_check_your_status
                                ),
                                cancelText = getString(R.string.i_understand),
                                confirmText = null,
                                listener = null
                            ).show(supportFragmentManager, CommonDialogFragment.TAG)
                        } else if (pendingPayAction == 1) {
                            // The result is built here with RESULT_OK and no Intent data rather
                            // than coming from a launched activity.
                            ProductActivityDelegate(this).onActivityResult(ActivityResult(RESULT_OK, null))
                        }
                    }

                    else -> {
                        // Re-enables the button that openPayPage disabled.
                        binding.btnPay.isEnabled = true
                        Toaster.show(getString(R.string.error_get_product))
                    }
                }
            }
        }

        binding.btnBack.setOnClickListener {
            // العودة إلى الصفحة الرئيسية
            startActivity(Intent(this, MainActivity::class.java).apply {
                // With CLEAR_TOP, an existing MainActivity in the task has the activities above it
                // removed instead of a second copy stacking up.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
            // Finishing here keeps the product page from staying in the back stack.
            finish()
        }

        binding.btnPay.setOnClickListener {
            // Set before the branch, so paid users who only see the notice are also marked as
            // having a pending pay action.
            pendingPayAction = 1
            val dialogTitle: String
            val dialogMessage: String
            // The paid check uses the cached status, so a purchase that has not been synced yet
            // still takes the else branch.
            if (MmkvDataManager.isPaid) {
                dialogTitle = getString(R.string.notice)
                dialogMessage =
                    getString(R.string.you_are_already_a_premium_member_you_do_not_need_to_purchase_again_please_check_your_subscription_status_or_contact_support)
                CommonDialogFragment.newInstance(
                    title = dialogTitle,
                    message = dialogMessage,
                    cancelText = getString(R.string.i_understand),
                    confirmText = null,
                    listener = null
                ).show(supportFragmentManager, CommonDialogFragment.TAG)
            } else {
                // A guest is asked to log in and a plan must be chosen before the pay page opens.
                ProductClickListener(this, 1).onClick(it)
            }
        }
    }

    /** The chosen plan: its id, its confirmation text and its pay page. */
    override fun onSelectionChanged(id: Int, tips: String, enable: Int, payUrl: String) {
        // The enable argument is not stored. Each call replaces the previous plan.
        pendingOrderType = id
        pendingTitle = tips
        targetUrl = payUrl
    }

    override fun onResume() {
        super.onResume()
        // The cached products are shown at once; the fetch below delivers fresh data later through
        // the output observers.
        val result =
            MmkvDataManager.lineInfoMmkv?.decodeParcelable(
                "PRODUCT_INFO",
                ProductInfo.Result::class.java
            )
        if (result != null) {
            if (viewPagerAdapter.result != result) {
                viewPagerAdapter.result = result
                viewPagerAdapter.notifyItemRangeChanged(0, 1)
            }
        }

        // جلب بيانات المنتجات المحدثة
        productViewModel.fetchLatestProductInfoInMemory(
            RequestHelper.buildCommonParams(
                YunbaoApplication.application
            )
        )

        // In this branch, badge and text both come from vipType, but unknown types split:
        // "lifetime" shows vip_badge_month with vip_type_default text.
        if (Utils.isPremiumExpired()) {
            // عضوية مدفوعة: عرض نوع العضوية وتاريخ انتهائها المخزنين
            val vipType = MmkvDataManager.vipType
            val vipBadgeResId = when (vipType) {
                "week" -> R.drawable.vip_badge_week
                "month" -> R.drawable.vip_badge_month
                "quarter" -> R.drawable.vip_badge_quarter
                "year" -> R.drawable.vip_badge_year
                else -> R.drawable.vip_badge_month
            }
            binding.ivVipBadge.setImageResource(vipBadgeResId)
            val vipText = when (vipType) {
                "week" -> getString(R.string.vip_type_weekly)
                "month" -> getString(R.string.vip_type_monthly)
                "quarter" -> getString(R.string.vip_type_quarterly)
                "year" -> getString(R.string.vip_type_yearly)
                else -> getString(R.string.vip_type_default)
            }
            binding.tvUserName.text = String.format("%s • %s", vipText, MmkvDataManager.userName)

            val format = getString(R.string.vip_end_time)
            // vipEndTime is in seconds while Date takes milliseconds: 1700000000 becomes
            // 1700000000000.
            val date = TimeUtils.fullDateTimeFormat.format(
                Date(MmkvDataManager.vipEndTime * 1000)
            )
            binding.tvVipEndTime.text = String.format(format, date)
        } else {
            binding.ivVipBadge.setImageResource(R.drawable.vip_badge_default)

            val userName = MmkvDataManager.userName
            if (!userName.isNullOrEmpty()) {
                binding.tvUserName.text =
                    String.format(getString(R.string.member), MmkvDataManager.userName)
            } else {
                binding.tvUserName.text = getString(R.string.guest)
            }

            // Checked in order: a paid end time that has passed wins over a running trial. A
            // vipEndTime of 0 means no paid end time, and the trial checks decide.
            if (MmkvDataManager.vipEndTime > 0 && Utils.isTimeExpired(MmkvDataManager.vipEndTime)) {
                binding.tvVipEndTime.text = getString(R.string.vip_expired)
            } else if (!Utils.isTimeExpired(MmkvDataManager.getLocalEndTime())) {
                binding.tvVipEndTime.text = getString(R.string.try_vip)
            } else {
                binding.tvVipEndTime.text = getString(R.string.try_vip_expired)
            }
        }
        // Undoes openPayPage's disable when the user comes back from the pay page or any other
        // screen.
        binding.btnPay.isEnabled = true
    }

    fun openPayPage() {
        // Disabled to block double launches. It is re-enabled on the error path below, in
        // onResume, or when a sync fails.
        binding.btnPay.isEnabled = false

        val url =
            targetUrl
                ?.trim()
                .orEmpty()
                .takeIf { it.isNotEmpty() }
                ?.let { rawUrl ->
                    try {
                        val parsed = Uri.parse(rawUrl)
                        // The query is cleared and rebuilt, so stale auth keys in payUrl are
                        // dropped: "plan=3&token=old" becomes "plan=3&token=" followed by the
                        // current token.
                        val builder = parsed.buildUpon().clearQuery()

                        val authKeys = setOf("token", "code", "uuid", "version", "platform")

                        // 1) احتفظ بالمعاملات الأصلية في الرابط عدا مفاتيح المصادقة
                        parsed.queryParameterNames.forEach { key ->
                            if (key !in authKeys) {
                                val values = parsed.getQueryParameters(key)
                                // A key with no values is still kept, with an empty value.
                                if (values.isEmpty()) {
                                    builder.appendQueryParameter(key, "")
                                } else {
                                    // Repeated keys keep all their values in their original order.
                                    values.forEach { value ->
                                        builder.appendQueryParameter(key, value)
                                    }
                                }
                            }
                        }

                        // 2) أضف بيانات المصادقة الحالية من المعاملات المشتركة
                        val commonParams = RequestHelper.buildCommonParams(this)

                        // Keys are appended in the set's declared order. A blank current value
                        // leaves that key out of the URL entirely.
                        authKeys.forEach { key ->
                            val value = commonParams[key]?.trim().orEmpty()
                            if (value.isNotEmpty()) {
                                builder.appendQueryParameter(key, value)
                            }
                        }

                        builder.build().toString()
                    } catch (e: Exception) {
                        // Any failure while parsing or building makes url null, which takes the
                        // error path below.
                        null
                    }
                }

        if (!url.isNullOrEmpty()) {
            val intent = Intent(this, WebViewActivity::class.java).apply {
                putExtra("extra_url", url)
                putExtra("extra_title", getString(R.string.pay))
            }
            // When the web page closes, the launcher callback starts the member sync.
            payActivityResultLauncher.launch(intent)
        } else {
            // The button is re-enabled so that the user can pick a plan and try again.
            binding.btnPay.isEnabled = true
            Toaster.show(getString(R.string.error_get_product))
        }
    }
}
