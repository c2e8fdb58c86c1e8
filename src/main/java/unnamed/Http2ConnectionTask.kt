package unnamed

import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.http2.Http2Stream
import okhttp3.internal.http2.Settings
import okhttp3.internal.platform.Platform

/**
 * genId selects the task and fixes how the other two arguments are cast. 0 takes a connection and
 * a new stream, 1 takes a ReaderRunnable and received Settings, and any other value takes a
 * connection and a Ref holding Settings.
 */
class Http2ConnectionTask( private val genId: Int,  private val fixedId: Any,  private val streamId: Any) : Function0<Unit> {
    override fun invoke() {
        when (genId){
            0-> {
                try {
                    (fixedId as Http2Connection).listener.onStream(streamId as Http2Stream)
                } catch (e: IOException) {
                    // A listener IOException is logged at level 4 and the stream is closed with
                    // PROTOCOL_ERROR. A failure of that close is ignored.
                    Platform.get().log("Http2Connection.Listener failure for " + (fixedId as Http2Connection).connectionName, 4, e)
                    try {
                        (streamId as Http2Stream).close(ErrorCode.PROTOCOL_ERROR, e)
                    } catch (ignored: IOException) {
                    }
                }
            }
            1-> {
                var delta = 0L
                val connection = (fixedId as Http2Connection.ReaderRunnable).`this$0`
                var streamsToNotify: Array<Http2Stream>? = null
                var modifiedSettings: Settings? = null
                // writer stays locked through applyAndAckSettings, so other code locking writer
                // cannot write between adopting the settings and acknowledging them.
                synchronized(connection.writer) {
                    synchronized(connection) {

                        val old = connection.peerSettings
                        modifiedSettings = Settings().apply {
                            // The new values are merged over the old ones, so settings the peer
                            // did not send keep their previous values.
                            merge(old)
                            merge(streamId as Settings)
                        }

                        // For example, an initial window going from 65535 to 100000 gives a delta
                        // of 34465. Streams are snapshotted only when the delta is nonzero.
                        delta = modifiedSettings!!.initialWindowSize.toLong() - old.initialWindowSize
                        if (delta != 0L && connection.streams.isNotEmpty()) {
                            streamsToNotify = connection.streams.values.toTypedArray()
                        }
                        connection.peerSettings = modifiedSettings!!
                        // The listener is queued rather than called while both locks are held.
                        connection.settingsListenerQueue.execute(
                            "${connection.connectionName} onSettings"
                        ) {
                            connection.listener.onSettings(connection, modifiedSettings!!)
                        }
                    }

                    try {
                        connection.writer.applyAndAckSettings(modifiedSettings!!)
                    } catch (e: IOException) {
                        connection.close(
                            ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e
                        )
                    }
                }
                // Stream windows are adjusted outside the connection locks. Waiting threads are
                // woken only when the window grew.
                streamsToNotify?.let { streams ->
                    for (stream in streams) {
                        synchronized(stream) {
                            stream.e += delta
                            if (delta > 0) stream.notifyAll()
                        }
                    }
                }
            }
            else -> {
                val connection = fixedId as Http2Connection
                val settingsRef = streamId as Ref.ObjectRef<*>
                connection.listener.onSettings(connection, settingsRef.element as Settings)
            }
        }
    }
}
