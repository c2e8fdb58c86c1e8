package unnamed

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import okhttp3.Address
import okhttp3.CertificatePinner
import okhttp3.Handshake

class CertificatePinnerTask(private val pinner: CertificatePinner, private val certificateSource: Any?, private val hostSource: Any?, private val type: Int) : () -> Any? {
    override fun invoke(): Any? {
        if (type == 0) {
            val certs = certificateSource as List<Certificate>
            val hostname = hostSource as String
            // If the null-safe call gives null, the original list is used. The cast throws if any
            // certificate is not X509.
            return (pinner.b?.a(hostname, certs) ?: certs).map { it as X509Certificate }
        }
        // Any non-zero type needs b set, an Address and a Handshake.
        return pinner.b!!.a((hostSource as Address).url.d, (certificateSource as Handshake).a())
    }
}
