/*
 * Encrypts strings with AES-GCM under a key derived by PBKDF2 from the app's package name and a
 * random salt. The salt is made on first use and kept in the private SharedPreferences file named
 * by the constructor's argument. Each value carries its own random IV: Base64(iv + ciphertext).
 * A value that cannot be decrypted throws a RuntimeException.
 */
package world.iskra.android.unity.plugin.utils

import android.content.Context
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class StringCipher(private val salt: String) {
    private val random = SecureRandom()

    fun encrypt(context: Context, plainText: String): String {
        val iv = ByteArray(IV_LENGTH).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(context), GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(context: Context, encrypted: String): String {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        return try {
            cipher.init(Cipher.DECRYPT_MODE, key(context), GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH))
            String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw IllegalStateException("Cannot decrypt the value", e)
        }
    }

    private fun key(context: Context): SecretKey {
        val preferences = context.getSharedPreferences(salt, Context.MODE_PRIVATE)
        val saltBytes = preferences.getString(KEY_SALT, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: ByteArray(SALT_LENGTH).also {
                random.nextBytes(it)
                preferences.edit().putString(KEY_SALT, Base64.encodeToString(it, Base64.NO_WRAP)).commit()
            }
        val spec = PBEKeySpec(context.packageName.toCharArray(), saltBytes, ITERATIONS, KEY_BITS)
        val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(encoded, "AES")
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SALT = "salt"
        private const val SALT_LENGTH = 16
        private const val IV_LENGTH = 12
        private const val TAG_BITS = 128
        private const val KEY_BITS = 256
        private const val ITERATIONS = 10000
    }
}
