/*
 * Creates AES keys inside the Android key store and uses them to encrypt and decrypt strings with
 * AES/GCM. createKey must run for an alias before encryptData or decryptData, since both look the
 * key up by that alias and cast it to SecretKey; isKeyExisting can check first. encryptData
 * returns the Base64 ciphertext and Base64 IV as a pair, and decryptData needs both back to
 * rebuild the same GCM parameters.
 */
package net.dorletia.app.zetacore.common

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.annotation.RequiresApi

import java.security.KeyStore
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object ZTSecureKeyStore {
    const val KEY_STORE_NAME = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    /**
     * Create a new key in android key store
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun createKey(alias: String) {
        KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE_NAME)
            .apply {
                // The key may encrypt and decrypt, only in GCM mode without padding, and the key
                // store lets the caller supply the IV instead of generating one.
                init(KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build()
                )
            }.generateKey()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun encryptData(alias: String, value: String): Pair<String, String> {
        val keyStore = KeyStore.getInstance(KEY_STORE_NAME).apply { load(null) }
        // getKey returns null for an unknown alias, so this cast fails if createKey was never run
        // for it.
        val secretKey = keyStore.getKey(alias, null) as SecretKey
        // A cipher instance created for encryption mode
        val randomByteArray = ByteArray(12)
        // A fresh 12-byte IV on each call, because GCM must never reuse an IV with the same key;
        // decryptData needs this exact value back.
        SecureRandom().nextBytes(randomByteArray)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // 128 is the authentication tag length in bits; doFinal appends that tag, so a 5-byte
        // UTF-8 input gives 21 bytes of ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, randomByteArray))
        // Encrypt data here
        val encryptedData = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // NO_PADDING drops trailing '=' characters, so decryptData decodes with the same flag;
        // without NO_WRAP, long outputs also contain line breaks, which decoding skips.
        val encodedData = Base64.encodeToString(encryptedData, Base64.NO_PADDING)
        val iv = Base64.encodeToString(randomByteArray, Base64.NO_PADDING)
        return Pair(encodedData, iv)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun decryptData(
        alias: String,
        encryptedData: String,
        iv: String
    ): String {
        val keyStore = KeyStore.getInstance(KEY_STORE_NAME).apply { load(null) }
        val secretKey = keyStore.getKey(alias, null) as SecretKey
        // A cipher instance created for decryption mode
        val cipher =  Cipher.getInstance(TRANSFORMATION)
        val byteArray = Base64.decode(iv, Base64.NO_PADDING)
        // The tag length must match encryption; doFinal throws AEADBadTagException if the
        // ciphertext, IV or key differ from those used to encrypt.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, byteArray))
        // Decrypt data here
        return String(cipher.doFinal(Base64.decode(encryptedData, Base64.NO_PADDING)), Charsets.UTF_8)
    }

    fun isKeyExisting(key: String): Boolean {
        val keyStore = KeyStore.getInstance(KEY_STORE_NAME).apply { load(null) }
        // Compares against each stored alias exactly, including case.
        for (item in keyStore.aliases()) if (key.contentEquals(item)) return true
        return false
    }


}
