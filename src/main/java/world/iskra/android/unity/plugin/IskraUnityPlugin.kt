/*
 * Bridges Unity calls to native Android auth-token storage and wallet operations through one
 * shared object returned by instance(). initialize must run first: it fills the lateinit fields
 * from UnityPlayer.currentActivity, and any other call made before it throws
 * UninitializedPropertyAccessException. Token methods pass straight through to AuthTokenManager.
 * Wallet methods pass through to WalletConnectorBridge, which reports results to the caller's
 * WalletConnectCallback. Only runSchemeIntent and isExistsWallet add their own checks, error
 * payloads and fallback behaviour.
 */
package world.iskra.android.unity.plugin

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.unity3d.player.UnityPlayer

import kotlin.jvm.JvmStatic

import world.iskra.android.unity.plugin.auth.AuthTokenManager
import world.iskra.android.unity.plugin.data.Error
import world.iskra.android.unity.plugin.web3.WalletConnectCallback
import world.iskra.android.unity.plugin.web3.WalletConnectorBridge

class IskraUnityPlugin {
    private lateinit var context: Context
    private lateinit var authTokenManager: AuthTokenManager
    /**
     * Used only to turn Error objects into JSON strings for the callback's error payload.
     */
    private val gson = Gson()

    /**
     * Set once in initialize and then used by every wallet method, so the appName and appUrl given
     * there apply to all later calls.
     */
    private lateinit var walletConnectorBridge: WalletConnectorBridge

    /**
     * Reads the current Unity activity, so it must be called after Unity has created one. Calling
     * it again replaces both helpers.
     */
    fun initialize(appName: String, appUrl: String) {
        val activity = UnityPlayer.currentActivity
        context = activity.applicationContext
        authTokenManager = AuthTokenManager(context)
        // The cast throws ClassCastException unless the Unity activity is an AppCompatActivity.
        walletConnectorBridge = WalletConnectorBridge(
            context, activity as AppCompatActivity, appName, appUrl
        )
    }


    /**
     * Stores the auth token.
     */
    fun storeAuthToken(token: String) {
        authTokenManager.put(token)
    }

    /**
     * Reads the auth token.
     */
    fun readAuthToken(): String? {
        return authTokenManager.get()
    }

    /**
     * Removes the auth token.
     */
    fun removeAuthToken() {
        authTokenManager.clear()
    }

    /**
     * Connects to the wallet.
     *
     * @param walletProviderId The ID of the wallet provider.
     * @param callback The callback to handle the result of the operation.
     */
    fun requestAccounts(walletProviderId:String, callback: WalletConnectCallback) {
        // The wallet methods from here through sendTransaction return nothing. Their outcome
        // arrives later through the callback that WalletConnectorBridge is given.
        walletConnectorBridge.requestAccounts(walletProviderId, callback)
    }

    /**
     * Gets the current chain ID.
     *
     * @param callback The callback to handle the result of the operation.
     */
    fun getChainId(walletProviderId:String, callback: WalletConnectCallback) {
        walletConnectorBridge.getChainId(walletProviderId, callback)
    }

    /**
     * Signs a personal message.
     *
     * @param from The address to sign the message from.
     * @param msg The message to sign.
     * @param callback The callback to handle the result of the operation.
     */
    fun personalSign(walletProviderId:String, from: String, msg: String, callback: WalletConnectCallback) {
        walletConnectorBridge.personalSign(walletProviderId, from, msg, callback)
    }

    /**
     * Switches to a different chain.
     *
     * @param chainId The ID of the chain to switch to.
     * @param callback The callback to handle the result of the operation.
     */
    fun swtichChain(walletProviderId:String, chainId: String, callback: WalletConnectCallback) {
        walletConnectorBridge.swtichChain(walletProviderId, chainId, callback)
    }

    /**
     * Adds a new chain.
     *
     * @param chainInfoStr The information of the chain to add.
     * @param callback The callback to handle the result of the operation.
     */
    fun addChain(walletProviderId:String, chainInfoStr: String, callback: WalletConnectCallback) {
        walletConnectorBridge.addChain(walletProviderId, chainInfoStr, callback)
    }

    /**
     * Sends a transaction.
     *
     * @param from The address to send the transaction from.
     * @param to The address to send the transaction to.
     * @param data The data to include in the transaction.
     * @param callback The callback to handle the result of the operation.
     */
    fun sendTransaction(walletProviderId:String, chainId: String, from: String, to: String, data: String, callback: WalletConnectCallback) {
        walletConnectorBridge.sendTransaction(walletProviderId, chainId, from, to, data, callback)
    }

    /**
     * Runs the scheme intent.
     *
     * @param url The url to run the scheme intent on.
     * @param callback The callback to handle the result of the operation.
     */
    fun runSchemeIntent(walletProviderId:String, url: String, callback: WalletConnectCallback) {
        try {
            // Checks first so a missing wallet produces a NOT_INSTALLED_WALLET error instead of an
            // attempt to open the url.
            if (!walletConnectorBridge.isExistsWallet(walletProviderId)) {
                val error = gson.toJson(
                    Error(
                        "NOT_INSTALLED_WALLET",
                        "Cannot find wallet $walletProviderId"
                    )
                )
                // In this method the first argument is true with a JSON error string on failure.
                // On success it is false with an empty string, as on the next lines.
                callback.callback(true, "runSchemeIntent", error)
                return
            }
            walletConnectorBridge.runSchemeIntent(url)
            callback.callback(false, "runSchemeIntent", "")
        } catch (e: Exception) {
            // The payload is not always JSON. An exception with message "boom" sends "boom" as is.
            // Only when the message is null is Error("INTERNAL_ERROR", e.toString()) serialized.
            val error =
                e.message ?: gson.toJson(Error("INTERNAL_ERROR", e.toString()))
            callback.callback(true, "runSchemeIntent", error)
        }
    }

    /**
     * Checks if a wallet with the specified wallet provider ID exists.
     *
     * @param walletProviderId The ID of the wallet provider.
     * @return True if the wallet exists, false otherwise.
     */
    fun isExistsWallet(walletProviderId: String): Boolean {
        // This check has a side effect: when the wallet is absent it also calls goMarket for that
        // provider before returning false.
        try {
            val result = walletConnectorBridge.isExistsWallet(walletProviderId)
            if (result) {
                return true
            }
            // If the wallet does not exist, redirect to the market to download it.
            walletConnectorBridge.goMarket(walletProviderId)
            return false
        } catch (e: Exception) {
            // Exceptions from either the check or goMarket also give false, so callers cannot tell
            // a failure apart from a missing wallet.
            return false
        }
    }

    companion object {
        /**
         * Created lazily by instance() and kept for the life of the process.
         */
        private var mInstance: IskraUnityPlugin? = null

        /**
         * Returns the singleton instance of IskraUnityPlugin.
         */
        @JvmStatic
        fun instance(): IskraUnityPlugin {
            // The first call creates the object and later calls return the same one, so state set
            // by initialize is shared across calls.
            if (null == mInstance) {
                mInstance = IskraUnityPlugin()
            }

            return mInstance!!
        }
    }
}
