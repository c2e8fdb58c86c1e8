// Stand-in for go.Seq (the gomobile runtime bridge that the v2ray core library ships with): the
// core stand-in is plain Kotlin, so the context is only kept.
package go

import android.content.Context

object Seq {
    private var context: Context? = null

    @JvmStatic
    fun setContext(ctx: Context?) {
        context = ctx
    }
}
