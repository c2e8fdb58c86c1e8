/*
 * Shows the account page that sits behind a bottom-navigation tab. Views are bound in
 * onViewCreated, and each onResume rebuilds the membership text from the stored token, VIP type
 * and end times. Row clicks open product, login, web, password or delete-account screens, or
 * switch tabs; the delete and logout rows first open a confirm dialog. A back-press callback,
 * enabled only while resumed, sends the user to the home tab. The activity-scoped view model
 * supplies the website address, which also decides whether the website row is shown.
 */
package com.belvafen.yfbpd.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hjq.toast.Toaster
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.menu.ChangePwdActivity
import com.belvafen.yfbpd.ui.menu.DeleteAccountActivity
import com.belvafen.yfbpd.ui.menu.MenuUrlViewModel
import com.belvafen.yfbpd.ui.product.ProductActivity
import com.belvafen.yfbpd.util.TimeUtils
import com.belvafen.yfbpd.util.Utils
import java.util.Date

class MyFragment : Fragment() {

    /**
     * Created disabled in onCreate, then enabled in onResume and disabled in onPause, so back
     * presses are only intercepted while this page is in front.
     */
    lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Scoped to the host activity, so values posted to it by the activity or other fragments reach
     * this page.
     */
    private val viewModel: MenuUrlViewModel by activityViewModels<MenuUrlViewModel>()

    /**
     * These views are assigned in onViewCreated. onResume reads them, which works because it
     * always runs after the view exists.
     */
    lateinit var tvUsername: TextView
    lateinit var tvExpiryDate: TextView
    lateinit var tvVersion: TextView
    lateinit var ivVipIcon: ImageView
    lateinit var llWebsite: LinearLayout
    lateinit var llVip: LinearLayout
    lateinit var llShare: LinearLayout
    lateinit var llService: LinearLayout
    lateinit var llPassword: LinearLayout
    lateinit var llDeleteAccount: LinearLayout
    lateinit var llLogout: LinearLayout
    lateinit var llAccountBlock: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                // The host activity must contain this navigation view, or the lookup fails;
                // selecting the home item switches tabs as if the user tapped it.
                val nav = requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)
                nav.selectedItemId = R.id.nav_home
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    override fun onPause() {
        super.onPause()
        backPressedCallback.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        backPressedCallback.isEnabled = true
        // Logged-in state is judged only by a non-empty stored token; an empty token counts as
        // logged out.
        val isLoggedIn = !MmkvDataManager.getUserToken().isNullOrEmpty()
        if (isLoggedIn) {
            llAccountBlock.visibility = View.VISIBLE
            tvExpiryDate.visibility = View.VISIBLE
            if (Utils.isPremiumExpired()) {
                val vipType = MmkvDataManager.encryptedStore.getString("VIP_TYPE", "")
                // Both VIP_TYPE mappings below accept the same four keys. Any other value,
                // including the empty default, falls to the default label and icon.
                val vipLabel = when (vipType) {
                    "week" -> getString(R.string.vip_type_weekly)
                    "month" -> getString(R.string.vip_type_monthly)
                    "quarter" -> getString(R.string.vip_type_quarterly)
                    "year" -> getString(R.string.vip_type_yearly)
                    else -> getString(R.string.vip_type_default)
                }
                // Builds the label and name joined by a bullet, for example "Monthly • name".
                tvUsername.text = String.format("%s • %s", vipLabel, MmkvDataManager.getUserName())
                val expiryTime = getString(R.string.vip_end_time)
                // the stored end time is in seconds
                val vipEndTime = TimeUtils.fullDateTimeFormat.format(Date(MmkvDataManager.getVipEndTime() * 1000))
                // vip_end_time is used as a format string whose one placeholder receives the
                // formatted date.
                tvExpiryDate.text = String.format(expiryTime, vipEndTime)
                val vipIconRes = when (vipType) {
                    "week" -> R.drawable.icon_week
                    "month" -> R.drawable.icon_month
                    "quarter" -> R.drawable.icon_quarter
                    "year" -> R.drawable.icon_year
                    else -> R.drawable.icon_default
                }
                ivVipIcon.setImageResource(vipIconRes)
                ivVipIcon.visibility = View.VISIBLE
            } else {
                tvUsername.text = String.format(getString(R.string.member), MmkvDataManager.getUserName())
                val vipEndTime = MmkvDataManager.getVipEndTime()
                // A zero end time means no paid period was stored, so it skips the expired message
                // and falls through to the trial check.
                if (vipEndTime > 0 && Utils.isTimeExpired(vipEndTime)) {
                    tvExpiryDate.text = getString(R.string.vip_expired)
                } else {
                    val localEndTime = MmkvDataManager.getLocalEndTime()
                    // The trial text depends only on the local end time: not yet past gives
                    // try_vip, past gives try_vip_expired.
                    if (!Utils.isTimeExpired(localEndTime)) {
                        tvExpiryDate.text = getString(R.string.try_vip)
                    } else {
                        tvExpiryDate.text = getString(R.string.try_vip_expired)
                    }
                }
                ivVipIcon.visibility = View.GONE
            }
        } else {
            // Logged out: the account rows, expiry line and icon are hidden, and the name line
            // becomes the login prompt.
            llAccountBlock.visibility = View.GONE
            tvExpiryDate.visibility = View.GONE
            ivVipIcon.visibility = View.GONE
            tvUsername.text = getString(R.string.login_or_signup)
        }
    }

    /**
     * Click handlers read content while the fragment is resumed and apiErrorMessage otherwise; an
     * empty value lets the VIP row open the product screen.
     */
    var content = ""
    var apiErrorMessage: String? = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering with viewLifecycleOwner removes the callback when the view is destroyed, and
        // it is added again for each new view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
        tvUsername = view.findViewById(R.id.tv_username)
        tvExpiryDate = view.findViewById(R.id.tv_expiry_date)
        tvVersion = view.findViewById(R.id.tv_version)
        ivVipIcon = view.findViewById(R.id.iv_vip_icon)
        llWebsite = view.findViewById(R.id.ll_website)
        llVip = view.findViewById(R.id.ll_vip)
        llShare = view.findViewById(R.id.ll_share)
        llService = view.findViewById(R.id.ll_service)
        llPassword = view.findViewById(R.id.ll_password)
        llDeleteAccount = view.findViewById(R.id.ll_delete_account)
        llLogout = view.findViewById(R.id.ll_logout)
        llAccountBlock = view.findViewById(R.id.ll_account_block)
        // The version shown is a fixed literal formatted into version_name.
        tvVersion.text = getString(R.string.version_name, "1.2.4")

        tvUsername.setOnClickListener {
            if (!MmkvDataManager.getUserToken().isNullOrEmpty()) {
                startActivity(Intent(context, ProductActivity::class.java).apply {
                    // A null apiErrorMessage is passed as an empty string, so the extra is never
                    // null.
                    putExtra("placeholder", if (isResumed) content else apiErrorMessage ?: "")
                })
            } else {
                startActivity(Intent(context, LoginActivity::class.java))
            }
        }
        llWebsite.setOnClickListener {
            // Clicks before the view model has an address do nothing. The observer below also
            // hides the row when the address is null or empty.
            if (viewModel.url.value == null) return@setOnClickListener
            startActivity(Intent(context, WebViewActivity::class.java).apply {
                putExtra("extra_url", viewModel.url.value)
                putExtra("extra_title", viewModel.title.value)
            })
        }
        llVip.setOnClickListener {
            // An empty or null value opens the product screen. Any other text is shown as a toast
            // instead; for example, content "" leads to ProductActivity.
            val type = if (isResumed) content else apiErrorMessage
            if (type.isNullOrEmpty()) {
                startActivity(Intent(context, ProductActivity::class.java))
            } else {
                Toaster.show(type)
            }
        }
        llShare.setOnClickListener {
            // The Share tab shows the invite QR code and shares it.
            requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_share
        }
        llService.setOnClickListener {
            Utils.openCustomerService(requireActivity())
        }
        llPassword.setOnClickListener {
            // ChangePwdActivity requests its own page address.
            startActivity(Intent(context, ChangePwdActivity::class.java))
        }
        llDeleteAccount.setOnClickListener {
            // The confirm-labelled button reports onCancel (see DialogButtonClickListener).
            CommonDialogFragment.newInstance(getString(R.string.confirm_delete_account), "", getString(R.string.cancel), getString(R.string.confirm),
                object : CommonDialogFragment.DialogClickListener {
                    override fun onConfirm() {}
                    override fun onCancel() {
                        startActivity(Intent(context, DeleteAccountActivity::class.java))
                    }
                })
                .show(requireActivity().supportFragmentManager, null)
        }
        llLogout.setOnClickListener {
            // Log out is the confirm-labelled button, whose click reaches LogoutDialogListener.onCancel.
            val dialog = CommonDialogFragment.newInstance("Logout", getString(R.string.logout), getString(R.string.cancel),
                getString(R.string.logout), LogoutDialogListener(this@MyFragment))
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost of the dialog not being restored if that state is reused.
            requireActivity().supportFragmentManager.beginTransaction().add(dialog, "dialog").commitAllowingStateLoss()
        }

        // Each new address sets the website row's visibility: shown for a non-empty value, hidden
        // for null or empty.
        viewModel.url.observe(viewLifecycleOwner, Observer<String> { tourl ->
            if (tourl.isNullOrEmpty()) {
                llWebsite.visibility = View.GONE
            } else {
                llWebsite.visibility = View.VISIBLE
            }
        })

        // The title is read directly when the website row is clicked; this observer takes no
        // action.
        viewModel.title.observe(viewLifecycleOwner, Observer<String> { })
    }
}
