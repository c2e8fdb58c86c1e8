package com.belvafen.yfbpd.ui.menu

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belvafen.yfbpd.databinding.ActivityChangePasswordBinding
import com.belvafen.yfbpd.ui.BaseActivity

/**
 * The password change happens in a WebView. Its page address comes from menuViewModel.urlResult.
 */
class ChangePwdActivity : BaseActivity() {

    private lateinit var binding: ActivityChangePasswordBinding

    private val menuViewModel: MenuViewModel by viewModels {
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
            startActivity(HomeActivity.newIntent(this))
            finish()
        }

        menuViewModel.urlResult.observe(this){
            // The action is added to the address returned by result() as a query string that
            // starts with "?".
            binding.webView.loadUrl(result(it,{},false)+"?action=editpwd")
        }

        // This reloads the current page only and does not request the address again.
        binding.tvRefresh.setOnClickListener { binding.webView.reload() }
    }

}
