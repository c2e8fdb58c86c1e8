package com.belvafen.yfbpd.ui.menu

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belvafen.yfbpd.databinding.ActivityChangePasswordBinding
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.ui.MainActivity
import unnamed.ActionRouter
import unnamed.ChangePwdClickListener

/**
 * The new password is typed here and sent through menuViewModel.urlRequest (ChangePwdClickListener);
 * the reply arrives on menuViewModel.urlResult and goes to ActionRouter 1.
 */
class ChangePwdActivity : BaseActivity() {

    lateinit var binding: ActivityChangePasswordBinding
    /** True while the password is shown in plain text (ChangePwdClickListener's toggle). */
    var passwordVisible = false

    val menuViewModel: MenuViewModel by viewModels {
        object : ViewModelProvider.Factory {

            override fun <T : ViewModel> create(modelClass: Class<T>): T {

                return MenuViewModel(this@ChangePwdActivity) as T

            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        binding.ivHome.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }

        binding.btnSubmit.setOnClickListener(ChangePwdClickListener(this, 1))
        menuViewModel.urlResult.observe(this){
            // Success clears the user and opens the login screen with the name filled in; an error
            // is shown under the field.
            ActionRouter(this, 1)(it)
        }

        // This reloads the current page only and does not request the address again.
        binding.tvRefresh.setOnClickListener { binding.webView.reload() }
    }

}
