/*
 * Shows the login screen: a ViewPager2 with a single password-login page and its tab, a two-color
 * sign-up prompt, and the login and customer-service buttons. Login results flow from
 * LoginViewModel.loginResult into ActionRouter, and login clicks go to LoginClickListener. Sign-up
 * starts through loginLauncher, whose result goes to TaggedCallback. The page-change callback is
 * registered in onCreate and removed in onDestroy.
 */
package com.belvafen.yfbpd.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.databinding.ActivityLoginBinding
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.util.Utils
import java.util.Locale
import unnamed.ActionRouter
import unnamed.LoginClickListener
import unnamed.TaggedCallback

class LoginActivity : BaseActivity() {
    lateinit var binding: ActivityLoginBinding
    /**
     * Created lazily on first access; the factory receives this activity as the loading handler,
     * so the activity must be a RequestHelper.LoadingHandler.
     */
    val loginViewModel by viewModels<LoginViewModel> { LoginViewModelFactory(this) }

    /**
     * Registered as a property initializer because the launcher has to exist before the activity
     * reaches STARTED. Only RESULT_OK from the sign-up screen (signed up and logged in) closes
     * this screen too (TaggedCallback 11).
     */
    val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> TaggedCallback(this, 11).onActivityResult(result) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // May be null; the fragment then falls back to the cached user name.
        val prefillUsername = intent.getStringExtra("extra_prefill_username")
        // One page only, so titles must match fragments index by index for the tab labels.
        val fragments = listOf(
            PwdLoginFragment().apply {
                arguments = Bundle().apply {
                    putString("prefill_username", prefillUsername)
                }
            }
        )
        val titles = listOf(getString(R.string.pwd_login))

        binding.viewPager.adapter = object : FragmentStateAdapter(this@LoginActivity) {
            override fun getItemCount() = fragments.size
            override fun createFragment(position: Int) = fragments[position]
        }
        binding.viewPager.registerOnPageChangeCallback(pageChangeCallback)
        // Swiping is off, so the page changes only from the tab strip.
        binding.viewPager.isUserInputEnabled = false
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = titles[position]
        }.attach()

        val fullString = getString(R.string.no_account)
        // In Chinese, characters 0 to 5 take the hint color and 5 to the end the accent; in
        // English the split is at 11. The resource must be at least that long or setSpan throws,
        // and any other language gets no colors.
        val spannable = SpannableStringBuilder(fullString)
        // Hint color for the leading prompt, accent color for the rest
        if (Locale.getDefault().language == "zh") {
            val normalColor = ContextCompat.getColor(this, R.color.colorHint)
            spannable.setSpan(
                ForegroundColorSpan(normalColor), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val highlightColor = ContextCompat.getColor(this, R.color.colorAccent)
            spannable.setSpan(
                ForegroundColorSpan(highlightColor), 5, fullString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (Locale.getDefault().language == "en") {
            val normalColor = ContextCompat.getColor(this, R.color.colorHint)
            spannable.setSpan(
                ForegroundColorSpan(normalColor), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val highlightColor = ContextCompat.getColor(this, R.color.colorAccent)
            spannable.setSpan(
                ForegroundColorSpan(highlightColor), 11, fullString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        binding.tvNoAccount.text = spannable
        binding.tvNoAccount.setOnClickListener {
            openEasySignUp()
        }

        // A toast is shown for every result (ActionRouter 7): success stores the token and user
        // info and closes the screen, an error is shown and the login button enabled again.
        loginViewModel.loginResult.observe(this@LoginActivity) { result ->
            ActionRouter(this@LoginActivity, 7)(result)
        }
        binding.btnLogin.setOnClickListener(LoginClickListener(this, 2))

        // There is no password-reset form or request: a forgotten password goes to customer service.
        binding.tvForgetPassword.setOnClickListener { Utils.openCustomerService(this@LoginActivity) }
        binding.tvCustomerService.setOnClickListener { Utils.openCustomerService(this@LoginActivity) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration from onCreate; binding is set by then because onCreate assigns
        // it before registering.
        binding.viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
    }

    private fun openEasySignUp() {
        loginLauncher.launch(Intent(this, SignupActivity::class.java))
    }

    /**
     * Declared after onCreate, but property initializers run at construction, so the callback
     * exists before onCreate registers it.
     */
    private val pageChangeCallback: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Any page selection makes the sign-up prompt visible.
            binding.tvNoAccount.isVisible = true
        }
    }

    companion object {
        const val INITIAL_TAB = 0

        /**
         * Carries no prefill extra, so the page shows the cached user name, if any.
         */
        fun newIntent(context: Context) = Intent(context, LoginActivity::class.java)
    }
}
