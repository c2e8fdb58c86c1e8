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
import unnamed.ActionRouter
import unnamed.DeleteAccountClickListener

/**
 * Deletes the account after a confirmation dialog, using the stored username and the typed
 * password.
 */
class DeleteAccountActivity : BaseActivity() {

    val loginViewModel: LoginViewModel by viewModels{
        object : ViewModelProvider.Factory {

            override fun <T : ViewModel> create(modelClass: Class<T>): T {

                return LoginViewModel(this@DeleteAccountActivity) as T

            }

        }
    }

    lateinit var binding: ActivityDeleteAccountBinding
    /** True while the password is shown in plain text (DeleteAccountClickListener kind 1). */
    var passwordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeleteAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        binding.tvChangePwd.setOnClickListener {
            startActivity(Intent(this, ChangePwdActivity::class.java))
            finish()
        }

        binding.passwordToggle.setOnClickListener(DeleteAccountClickListener(this, 1))
        // The password is checked, then the confirmation dialog (DeleteAccountConfirmListener) sends the request.
        binding.btnDelete.setOnClickListener(DeleteAccountClickListener(this, 2))

        // Success shows the server's message, clears the user and closes the screen with RESULT_OK;
        // an error is shown and the button enabled again (ActionRouter 2).
        loginViewModel.thirdResult.observe(this){
            ActionRouter(this, 2)(it)
        }

    }

}

/**
 * The delete confirmation. The request is sent from onCancel (the confirm-labelled button), and
 * onConfirm does nothing.
 */
class DeleteAccountConfirmListener(private val activity: DeleteAccountActivity, private val pwd: String) :
    CommonDialogFragment.DialogClickListener {

    override fun onCancel() {

        // The button stays disabled until thirdResult arrives, so repeated taps cannot
        // send duplicate requests.
        activity.binding.btnDelete.isEnabled = false
        // 以当前用户名和输入的密码提交删除帐号请求
        activity.loginViewModel.thirdTrigger.value = RequestHelper.buildCommonParams(YunbaoApplication.application).also {
            // The !! throws if no username is stored.
            it["username"] = MmkvDataManager.userName!!
            it["password"] = pwd
            // The one-time code is always sent empty.
            it["otpcode"] = ""
        }

    }

    override fun onConfirm() {}
}
