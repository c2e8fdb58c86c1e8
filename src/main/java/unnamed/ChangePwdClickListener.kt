package unnamed

import android.text.InputType
import android.view.View
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.ui.menu.ChangePwdActivity
import com.belvafen.yfbpd.util.RequestHelper

/**
 * ChangePwdActivity点击事件监听器
 * 处理密码修改页面的所有点击操作
 */
class ChangePwdClickListener(
    private val activity: ChangePwdActivity,
    private val actionType: Int
) : View.OnClickListener {

    /**
     * 点击事件分发处理
     */
    override fun onClick(v: View?) {
        // actionType picks the single action this listener performs, whichever view was clicked: 0
        // goes back, 1 submits, and any other value toggles password visibility.
        when (actionType) {
            0 -> handleBackAction()
            1 -> handleSubmitAction()
            else -> handleTogglePasswordVisibility()
        }
    }

    /**
     * 处理返回操作
     */
    private fun handleBackAction() {
        activity.finish()
    }

    /**
     * 处理密码可见性切换
     */
    private fun handleTogglePasswordVisibility() {
        val passwordInput = activity.binding.etPassword

        // passwordVisible being true means the password is currently shown. It flips only after the new
        // input type is applied, so each click reverses the one before.
        if (activity.passwordVisible) {
            // 隐藏密码
            passwordInput.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            // 显示密码
            passwordInput.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }

        // 保持光标位置在末尾
        passwordInput.setSelection(passwordInput.text.length)
        activity.passwordVisible = !activity.passwordVisible
    }

    /**
     * 处理提交操作
     * 验证新密码格式后发起修改请求
     */
    private fun handleSubmitAction() {
        val newPassword = activity.binding.etPassword.text.toString()

        // 验证密码是否为空
        if (newPassword.isEmpty()) {
            activity.binding.tvError.apply {
                text = activity.getString(R.string.check_new_pwd)
                visibility = View.VISIBLE
            }
            return
        }

        // 验证密码长度是否符合要求
        if (newPassword.length < 6) {
            activity.binding.tvError.apply {
                text = activity.getString(R.string.check_pwd_length)
                visibility = View.VISIBLE
            }
            return
        }
        // Disabled before the request is posted, so repeated taps cannot post the same change
        // twice.
        activity.binding.btnSubmit.isEnabled = false
        // Assigning urlRequest.value passes the map on. A password of six or more spaces passes
        // both checks above.
        activity.menuViewModel.urlRequest.value = RequestHelper.buildCommonParams(YunbaoApplication.application).apply {
            put("newPassword", newPassword)
        }
    }
}
