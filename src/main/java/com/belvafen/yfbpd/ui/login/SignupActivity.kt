package com.belvafen.yfbpd.ui.login

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.databinding.ActivitySignupBinding
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.util.showToast
import java.util.Locale
import unnamed.ActionRouter
import unnamed.SignupClickListener

/**
 * Signup screen: it refuses signup on devices that match emulator build markers, checks that the
 * account is a phone number or an email, then sends account, password and invite code
 * (LoginViewModel.requestSignup); the reply goes to ActionRouter 16.
 */
class SignupActivity : BaseActivity() {

    /**
     * Set once in onCreate from Build fields and read on every signup tap.
     */
    var isEmulator = false
        private set
    val loginViewModel: LoginViewModel by viewModels<LoginViewModel> {
        object : ViewModelProvider.Factory {

            override fun <T : ViewModel> create(modelClass: Class<T>): T {

                return LoginViewModel(this@SignupActivity) as T

            }

        }
    }
    lateinit var binding: ActivitySignupBinding
    var fromHomeFragment = false
    /** The invite box's text at the last SignupClickListener submit. */
    var inviteCode: String? = null
    /** True while the password is shown in plain text (SignupClickListener kind 2). */
    var passwordVisible = false
    /**
     * Set only when a non-empty recommend code is stored. When set, it takes priority over
     * whatever the invite box holds.
     */
    private var savedAccount: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fromHomeFragment = intent.getBooleanExtra("from_home_fragment", false)


        // 判断是否是模拟器
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        val device = Build.DEVICE.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        val fingerprint = Build.FINGERPRINT.lowercase()

        // Each field is lowercased first, so every check is a case-insensitive substring match,
        // and one match is enough. Build.TAGS is checked as-is for "test-keys".
        isEmulator = fingerprint.contains("generic") || fingerprint.contains("unknown") ||
                model.contains("google_sdk") ||
                model.contains("droid4x") ||
                model.contains("emulator") ||
                model.contains("sdk") ||
                model.contains("simulator") ||
                product.contains("sdk") ||
                product.contains("sdk_x86") ||
                product.contains("sdk_google") ||
                product.contains("vbox86p") ||
                hardware.contains("goldfish") ||
                hardware.contains("vbox") ||
                hardware.contains("ranchu") ||
                device.contains("emulator") ||
                device.contains("generic") ||
                manufacturer.contains("genymotion") ||
                manufacturer.contains("netease") ||
                manufacturer.contains("andy") ||
                manufacturer.contains("nox") ||
                manufacturer.contains("bluestacks") ||
                model.contains("emulator") ||
                model.contains("simulator") ||
                (Build.TAGS != null && Build.TAGS.contains("test-keys"))

        binding.ivBack.setOnClickListener {
            finish()
        }
        binding.passwordToggle.setOnClickListener(SignupClickListener(this, 2))

        val recommendCode = MmkvDataManager.recommendCode
        // A null or empty stored code leaves the invite box empty and editable.
        if (!recommendCode.isNullOrEmpty()) {
            savedAccount = recommendCode
            // 有保存的邀请码时填入并锁定邀请码输入框
            binding.etInviteCode.setText(recommendCode)
            binding.etInviteCode.setTextColor(Color.GRAY)
            // With focus turned off, the prefilled code cannot be edited.
            binding.etInviteCode.isFocusable = false
        }

        binding.btnSignup.setOnClickListener {

            // ========== 模拟器检测 ==========
            if (isEmulator) {
                Toast.makeText(
                    this@SignupActivity,
                    getString(R.string.error_emulator),
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // 获取输入框中的邀请码
            val inputCode = binding.etInviteCode.text.toString().trim()
            // Input that is only whitespace is treated as empty because of the trim above.
            val code: String? = when {
                // 情况 A: 有保存的邀请码 (最高优先级，锁定为存储的账号)
                !savedAccount.isNullOrEmpty() -> savedAccount

                // 情况 B: 没有保存，但输入框有识别码 -> 【使用输入码】
                inputCode.isNotEmpty() -> inputCode

                // 情况 C: 都没有 -> null
                else -> null
            }

            // ... 后续获取 account/pwd 并调用注册接口 ...
            val account = binding.etAccount.text.toString().trim()
            val pwd = binding.etPassword.text.toString().trim()

            // 手机号和邮箱输入校验
            if (!isPhoneNumber(account) && !isEmail(account)) {
                showToast(this, "手机号邮箱格式不正确")
                return@setOnClickListener

            }

            // The button stays disabled until the reply; ActionRouter 16 enables it again on an error.
            binding.btnSignup.isEnabled = false
            loginViewModel.requestSignup(account, pwd, code)
        }

        // Success stores the token, user info and invite codes, sets RESULT_OK and closes the screen.
        loginViewModel.firstResult.observe(this) {
            ActionRouter(this@SignupActivity, 16)(it)
        }

        binding.tvLogin.setOnClickListener {
            startActivity(
                LoginActivity.newIntent(
                    this
                )
            )
            finish()
        }
        val text = getString(R.string.has_account)
        val style = SpannableStringBuilder(text)
        // The offsets are fixed character counts into has_account: the first 6 (zh) or 24 (en)
        // characters get the hint colour and the rest get the accent colour. Each translation must
        // be at least that long, or setSpan throws. Other languages show the text with no colour.
        if (Locale.getDefault().language == "zh") {
            style.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorHint)),
                0,
                6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            style.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)),
                6,
                text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (Locale.getDefault().language == "en") {
            style.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorHint)),
                0,
                24,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            style.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)),
                24,
                text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        binding.tvHasAccount.text = style
        binding.tvHasAccount.setOnClickListener {
            startActivity(LoginActivity.newIntent(this))
            finish()
        }

        // ========== 注册赠送优惠区域显示逻辑 ==========
        val prefs = MmkvDataManager.mmkv
        // A missing flag counts as unused, so the reward area is shown until the flag is stored as
        // true.
        val isUsed = prefs.getBoolean("REGISTER_REWARD_USED", false)

        if (isUsed) {
            binding.llReward.visibility = View.GONE   // 已使用 → 隐藏整个赠送区域
        } else {
            binding.llReward.visibility = View.VISIBLE  // 未使用 → 显示
        }
        // =============================================
    }

    private fun isEmail(email:String):Boolean{
        val pattern="^[A-Za-z0-9+_.-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$"
        return Regex(pattern).matches(email)

    }
    private fun isPhoneNumber(phoneNumber:String):Boolean{
        // Example: "13812345678" matches. The number must be exactly 11 digits, starting with 1
        // and then a digit from 3 to 9.
        val pattern="^1[3456789]\\d{9}\$"//简单判断11位手机号码
        return Regex(pattern).matches(phoneNumber)
    }
}
