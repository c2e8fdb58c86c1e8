/*
 * Produces one value from a stored source object on demand, as a Function0 that can be passed
 * wherever a () -> Any? is expected. The single invoke branches on mode. Some modes cast the
 * source and return it or an iterator over it. Mode 5 turns a TLS handshake's peer certificates
 * into an X509Certificate list, mode 8 calls another Function0 and falls back on an empty list,
 * and mode 17 builds a SavedStateRegistryController.
 */
package unnamed

import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import com.belvafen.yfbpd.ui.ShareFragment
import com.belvafen.yfbpd.ui.ShareMenuViewModelFactory
import com.belvafen.yfbpd.ui.line.LineListFragment
import com.belvafen.yfbpd.ui.line.LineListFragmentViewModelFactory
import com.belvafen.yfbpd.ui.line.LineNodeActivity
import com.belvafen.yfbpd.ui.line.LineNodeActivityViewModelFactory
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.login.LoginViewModelFactory
import com.belvafen.yfbpd.ui.login.SignupActivity
import com.belvafen.yfbpd.ui.menu.ChangePwdActivity
import com.belvafen.yfbpd.ui.menu.DeleteAccountActivity
import com.belvafen.yfbpd.util.LoadingHandlerViewModelFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Handshake
import retrofit2.Call

/**
 * mode decides what invoke builds from source, and source must match the cast for that mode. Modes
 * 3, 7, 11, 12, 13, 20 and every unlisted mode build the view-model factory of a screen;
 * unlisted modes assume a SignupActivity.
 */
class LazyInitFunction(
    private val source: Any,
    private val mode: Int,
) : Function0<Any?> {

    /**
     * Nothing is cached, so each call evaluates its branch again and factory modes return a new
     * factory every time.
     */
    override fun invoke(): Any? =
        when (mode) {

            // Modes 1, 9 and 18 return the source itself. Modes 1 and 9 only check its type, and
            // mode 18 does no check.
            1 -> source as Call<*>

            // Modes 2 and 4 return a fresh iterator on each call, starting from the first element.
            2 -> (source as Array<*>).iterator()

            3 -> {
                val activity = source as ChangePwdActivity

                LoadingHandlerViewModelFactory(activity)
            }

            4 -> (source as Iterable<*>).iterator()

            // Each certificate is cast, so a peer certificate of another type throws
            // ClassCastException. An empty certificate list yields an empty list.
            5 -> (source as Handshake).peerCertificates.map { it as X509Certificate }

            // Modes 7, 13 and the default branch all build a LoginViewModelFactory, each from a
            // different activity type.
            7 ->{
                val activity = source as DeleteAccountActivity

                LoginViewModelFactory(activity)
            }

            // 获取证书列表失败时返回空列表
            8-> {
                // Only SSLPeerUnverifiedException is caught. Any other exception thrown by the
                // function, or a result that is not a List, still propagates.
                val function = source as Function0<Any?>
                try {
                    function() as List<*>
                } catch (e: SSLPeerUnverifiedException) {
                    emptyList<Any?>()
                }

            }

            9 -> {
                 (source) as List<*>
            }

            11->{
                val activity = source as LineListFragment

                LineListFragmentViewModelFactory(activity)
            }

            12-> {
                val activity = (source) as LineNodeActivity

                LineNodeActivityViewModelFactory(activity)
            }

            13 -> {
                val activity = source as LoginActivity

                LoginViewModelFactory(activity)
            }

            // Creates a new controller on every call.
            17 -> SavedStateRegistryController.create(source as SavedStateRegistryOwner)

            18 -> source

            20 ->{
                val activity = source as ShareFragment

                ShareMenuViewModelFactory(activity)
            }


            else -> {
                val activity = source as SignupActivity

                LoginViewModelFactory(activity)
            }

        }
}
