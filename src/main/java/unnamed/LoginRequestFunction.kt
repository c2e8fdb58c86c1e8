package unnamed

import com.belvafen.yfbpd.repository.LoginRepository
import com.belvafen.yfbpd.ui.login.LoginViewModel
import kotlin.jvm.functions.Function1

class LoginRequestFunction(
    private val viewModel: LoginViewModel,
    private val mode: Int,
) : Function1<Map<*, *>, Any?> {
    /**
     * Mode 0 signs up, 1 logs in, and any other value deletes the account. All use the view
     * model's loadingHandler. The map is the common params plus the request's own fields.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(map: Map<*, *>): Any? = when (mode) {
        0 -> LoginRepository.doSignup(map as Map<String, String>, viewModel.loadingHandler)

        1 -> LoginRepository.doLogin(map as Map<String, String>, viewModel.loadingHandler)

        else -> LoginRepository.doDeleteAccount(map as Map<String, String>, viewModel.loadingHandler)
    }
}
