package unnamed

import androidx.activity.result.ActivityResultCallerLauncher
import androidx.lifecycle.CoroutineLiveData
import androidx.lifecycle.SavedStateHandlesProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import com.belvafen.yfbpd.ui.ShareFragment
import com.belvafen.yfbpd.ui.ShareMenuViewModelInitializer
import com.belvafen.yfbpd.ui.line.LineListFragment
import com.belvafen.yfbpd.ui.line.LineListLineNodeViewModelInitializer
import com.belvafen.yfbpd.ui.line.LineNodeActivity
import com.belvafen.yfbpd.ui.line.LineNodeLineNodeViewModelInitializer
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.ui.login.LoginLoginViewModelInitializer
import com.belvafen.yfbpd.ui.login.SignupActivity
import com.belvafen.yfbpd.ui.login.SignupLoginViewModelInitializer
import com.belvafen.yfbpd.ui.menu.ChangePwdActivity
import com.belvafen.yfbpd.ui.menu.ChangePwdMenuViewModelInitializer
import com.belvafen.yfbpd.ui.menu.DeleteAccountActivity
import com.belvafen.yfbpd.ui.menu.DeleteAccountLoginViewModelInitializer
import java.io.IOException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.withContext
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.hashCodeImpl
import okhttp3.Handshake
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection
import retrofit2.Call

/**
 * mode decides what invoke builds from source, and source must match the cast for that mode. Modes
 * 3, 7, 11, 12, 13, 20 and every unlisted mode build a view-model initializer for a screen;
 * unlisted modes assume a SignupActivity.
 */
@OptIn(InternalSerializationApi::class)
class LazyInitFunction(
    private val source: Any,
    private val mode: Int,
) : Function0<Any?> {

    override fun invoke(): Any? =
        when (mode) {

            0-> ActivityResultCallerLauncher.a(source as ActivityResultCallerLauncher)

            1 -> source as Call<*>

            // Modes 2 and 4 return a fresh iterator on every call.
            2 -> (source as Array<*>).iterator()

            3 -> {
                val activity = source as ChangePwdActivity

                ChangePwdMenuViewModelInitializer(activity)
            }

            4 -> (source as Iterable<*>).iterator()

            // Every peer certificate must be an X509Certificate, or the map throws.
            5 -> (source as Handshake).peerCertificates.map { it as X509Certificate }

            6 ->{
                val liveData = source as CoroutineLiveData
                CoroutineLiveData.a(liveData)}

            7 ->{
                val activity = source as DeleteAccountActivity

                DeleteAccountLoginViewModelInitializer(activity)
            }

            // 获取证书列表失败时返回空列表
            8-> {
                // Only SSLPeerUnverifiedException is caught; other exceptions propagate. The
                // result of function must be a List.
                val function = source as Function0<Any?>
                try {
                    function() as List<*>
                } catch (e: SSLPeerUnverifiedException) {
                    emptyList<Any?>()
                }

            }

            // This only checks the type; the same list is returned.
            9 -> {
                 (source) as List<*>
            }

            10 -> {
                val connection = source as Http2Connection
                // An IOException from this write closes the whole connection with PROTOCOL_ERROR
                // as both codes.
                try {connection.writer.i(2, 0, false)} catch (e: IOException) {connection.close(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e)}
            }

            11->{
                val activity = source as LineListFragment

                LineListLineNodeViewModelInitializer(activity)
            }

            12-> {
                val activity = (source) as LineNodeActivity

                LineNodeLineNodeViewModelInitializer(activity)
            }

            13 -> {
                val activity = source as LoginActivity

                LoginLoginViewModelInitializer(activity)
            }

            14-> {
                val serializer  = source as ObjectSerializer

                val descriptors = emptyArray<SerialDescriptor>()
                // This builds the descriptor named kotlin.Unit, of object kind with no type
                // parameters. Element setup is left to ActionRouter code 10.
                val builder = ActionRouter(serializer, 10)


                buildSerialDescriptor("kotlin.Unit", StructureKind.OBJECT, *descriptors, builder = builder)

            }

            15->{
                val serializer = source as PolymorphicSerializer<*>

                val descriptors = emptyArray<SerialDescriptor>()
                val builder = ActionRouter(serializer, 12)



                // The open polymorphic descriptor is tied to serializer.baseClass, so serializers
                // with different base classes get distinct descriptors.
                buildSerialDescriptor("kotlinx.serialization.Polymorphic", PolymorphicKind.OPEN, *descriptors, builder = builder).withContext(serializer.baseClass)
            }

            16 -> SavedStateHandlesProvider.a(source as ViewModelStoreOwner)

            17 -> SavedStateRegistryController.create(source as SavedStateRegistryOwner)

            // source is returned as is, without any cast.
            18 -> source

            // The hash covers the descriptor together with its type-parameter descriptors.
            19 ->   (source as SerialDescriptorImpl).typeParametersDescriptors.let { table ->
    
                    source.hashCodeImpl(table)
                }

            20 ->{
                val activity = source as ShareFragment

                ShareMenuViewModelInitializer(activity)
            }


            else -> {
                val activity = source as SignupActivity

                SignupLoginViewModelInitializer(activity)
            }

        }
}
