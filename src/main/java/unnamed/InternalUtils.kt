package unnamed

// Closes a resource; a null one throws
object InternalUtils {
    /**
     * A null argument matches no branch and throws.
     */
    fun closeResource(c: AutoCloseable?) {
        when (c) {
            is AutoCloseable -> c.close()
            else -> throw IllegalArgumentException()
        }
    }

    // a + b + c, e.g. Build.BRAND ":" Build.VERSION.RELEASE for device_brand
    fun concatThree(a: String?, b: String, c: String?): String = "$a$b$c"

}
