/*
 * Keeps one access token in a private SharedPreferences file, encrypted with StringCipher. put
 * encrypts and stores the token, get reads and decrypts it, and clear empties the whole file. A
 * failed decryption wipes the stored data before the error is rethrown, so the next get returns
 * null rather than failing again.
 */
package world.iskra.android.unity.plugin.auth

import android.content.Context
import world.iskra.android.unity.plugin.utils.StringCipher

class AuthTokenManager(val context: Context) {
    private val SHARED_PREFERENCE_KEY_PREFIX = "world.iskra.android.unity.plugin.accesstoken"
    private val ENCRYPTION_SALT_SHARED_PREFERENCE_NAME =
        "world.iskra.android.unity.plugin.sharedpreference.encryptionsalt"

    private val DATA_KEY_ACCESS_TOKEN = "accessToken"

    /**
     * Resolves to the prefix unchanged, so the preferences file name is exactly that string.
     */
    private val sharedPreferenceKey: String by lazy { SHARED_PREFERENCE_KEY_PREFIX }

    private val cipher = StringCipher(salt = ENCRYPTION_SALT_SHARED_PREFERENCE_NAME)

    fun clear() {
        // Clears every key in the file, not just the token. apply writes asynchronously.
        context.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    fun put(token: String) {
        context.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE)
            .edit()
            .putString(DATA_KEY_ACCESS_TOKEN, encryptString(token))
            .apply()
    }

    /**
     * @throws RuntimeException Occurs when token could not be decrypted.
     */
    fun get(): String? {
        val sharedPreferences = context.getSharedPreferences(
            sharedPreferenceKey, Context.MODE_PRIVATE
        )
        return try {
            decryptToString(
                sharedPreferences.getString(
                    DATA_KEY_ACCESS_TOKEN, null
                )
            )
        } catch (e: RuntimeException) {
            // Wiping the undecryptable value before rethrowing makes later calls return null,
            // while this call still reports the failure.
            clear()
            throw e
        }
    }

    private fun encryptString(target: String): String {
        return cipher.encrypt(context, target)
    }

    private fun decryptToString(target: String?): String? {
        // An absent token yields null without calling the cipher.
        return if (target == null) null else cipher.decrypt(context, target)
    }
}
