package unnamed

import java.io.IOException
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection
import kotlin.text.Regex

/**
 * Holds one of two deferred calls, chosen by the constructor. number is the stream ID or the start
 * index.
 */
class DeferredAction : () -> Any? {
    private val TYPE_ERROR = 0
    private val RESET_PATTERN = 1
    private val type: Int
    private var target: Any?
    private var argument: Any?
    private var number: Int

    constructor(connection: Http2Connection, streamId: Int, errorCode: ErrorCode) {
        this.type = TYPE_ERROR
        this.target = connection
        this.number = streamId
        this.argument = errorCode
    }

    constructor(regex: Regex, input: CharSequence, startIndex: Int) {
        this.type = RESET_PATTERN
        this.target = regex
        this.argument = input
        this.number = startIndex
    }

    override fun invoke(): Any? {
        if (type == TYPE_ERROR) {
            val connection = target as Http2Connection
            val errorCode = argument as ErrorCode
            try {
                connection.writer.rstStream(number, errorCode)
            } catch (e: IOException) {
                val protocol_error = ErrorCode.PROTOCOL_ERROR
                // A failed reset write is reported on the connection as a protocol error instead
                // of propagating.
                connection.a(protocol_error, protocol_error, e)
            }
            return Unit
        }
        // Returns the first match at or after number, or null if there is none.
        return (target as Regex).find(argument as CharSequence, number)
    }
}
