#define AES_WHITEBOX_KEY { 0xcc, 0xf1, 0xb3, 0x18, 0x9f, 0x95, 0x7c, 0x38, 0x65, 0xb4, 0xc3, 0x0a, 0x7d, 0x67, 0x2a, 0x8c }

/* libaes_whitebox: the app's native cipher for util/SecurityUtils. AES-128 in CTR mode, IV = the
 * 16 nonce bytes (shorter nonces are zero-padded), key kept in this library; OpenSSL does the cipher.
 * CTR is symmetric, so encrypt and decrypt run the same operation. */
#include <jni.h>
#include <stdlib.h>
#include <openssl/evp.h>

static void aes_ctr(JNIEnv *env, jbyteArray nonce, jbyteArray in, jint len, jbyteArray out) {
    static const unsigned char key[16] = AES_WHITEBOX_KEY;
    unsigned char iv[16] = {0};
    jsize nonceLen = (*env)->GetArrayLength(env, nonce);
    if (len < 0 || len > (*env)->GetArrayLength(env, in) || len > (*env)->GetArrayLength(env, out)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException"), "len");
        return;
    }
    (*env)->GetByteArrayRegion(env, nonce, 0, nonceLen < 16 ? nonceLen : 16, (jbyte *) iv);
    unsigned char *src = malloc(len + 16), *dst = malloc(len + 16);
    int outLen = 0, finalLen = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    (*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *) src);
    if (src && dst && ctx && EVP_EncryptInit_ex(ctx, EVP_aes_128_ctr(), NULL, key, iv)
        && EVP_EncryptUpdate(ctx, dst, &outLen, src, len) && EVP_EncryptFinal_ex(ctx, dst + outLen, &finalLen)) {
        (*env)->SetByteArrayRegion(env, out, 0, outLen + finalLen, (jbyte *) dst);
    } else {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "AES-CTR failed");
    }
    EVP_CIPHER_CTX_free(ctx);
    free(src);
    free(dst);
}

JNIEXPORT void JNICALL Java_com_belvafen_yfbpd_util_SecurityUtils_encryptAESWhiteboxCTR(
        JNIEnv *env, jobject thiz, jbyteArray nonce, jbyteArray plaintext, jint len, jbyteArray ciphertext) {
    aes_ctr(env, nonce, plaintext, len, ciphertext);
}

JNIEXPORT void JNICALL Java_com_belvafen_yfbpd_util_SecurityUtils_decryptAESWhiteboxCTR(
        JNIEnv *env, jobject thiz, jbyteArray nonce, jbyteArray ciphertext, jint len, jbyteArray plaintext) {
    aes_ctr(env, nonce, ciphertext, len, plaintext);
}
