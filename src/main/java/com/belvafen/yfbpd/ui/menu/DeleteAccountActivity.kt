package com.belvafen.yfbpd.ui.menu

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.databinding.ActivityDeleteAccountBinding
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.BaseActivity
import com.belvafen.yfbpd.ui.login.LoginViewModel
import com.belvafen.yfbpd.util.RequestHelper

/**
 * Deletes the account after a confirmation dialog, using the stored username and the typed
 * password.
 */
class DeleteAccountActivity : BaseActivity() {

    private val loginViewModel: LoginViewModel by viewModels{
        object : ViewModelProvider.Factory {

            override fun <T : ViewModel> create(modelClass: Class<T>): T {

                return LoginViewModel(this@DeleteAccountActivity) as T

            }

        }
    }

    private lateinit var binding: ActivityDeleteAccountBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeleteAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        binding.tvChangePwd.setOnClickListener {
            startActivity(Intent(this, ChangePwdActivity::class.java))
            finish()
        }

        binding.btnDelete.setOnClickListener {
            val pwd = binding.etPassword.text.toString().trim()
            // The request is sent from onCancel, and onConfirm does nothing.
            val dialog = TipsFragment.newInstance("删除帐号提醒", "删除后将无法恢复您的个人信息、资金明细、下注信息等，您确定要删除吗？", "取消", "确定", object : CommonDialogFragment.DialogClickListener {

                override fun onCancel() {

                    // The button stays disabled until thirdResult arrives, so repeated taps cannot
                    // send duplicate requests.
                    binding.btnDelete.isEnabled = false
                    // 以当前用户名和输入的密码提交删除帐号请求
                    loginViewModel.thirdTrigger.value = RequestHelper.buildCommonParams(YunbaoApplication.instance).also {
                        // The !! throws if no username is stored.
                        it["username"] = MmkvDataManager.userName!!
                        it["password"] = pwd
                        // The one-time code is always sent empty.
                        it["otpcode"] = ""
                    }

                }

                override fun onConfirm() {}

            })
            dialog.show(supportFragmentManager, "tips")
        }

        // Success and failure are handled the same way: show the "msg" part and re-enable the
        // button.
        loginViewModel.thirdResult.observe(this){
            alert(this, true, it.toString().splice("msg"))
            binding.btnDelete.isEnabled = true
        }

    }

}
