/*
 * Loads the native aes_whitebox library when the object is first used, then exposes that library's
 * CTR encrypt and decrypt functions.
 */
package com.belvafen.yfbpd.util

object SecurityUtils {
    init {
        System.loadLibrary("aes_whitebox")
    }

    // Native functions called in Kotlin
    external fun decryptAESWhiteboxCTR(nonce: ByteArray, ciphertext: ByteArray, len: Int, plaintext: ByteArray)

    external fun encryptAESWhiteboxCTR(nonce: ByteArray, plaintext: ByteArray, len: Int, ciphertext: ByteArray)
}
