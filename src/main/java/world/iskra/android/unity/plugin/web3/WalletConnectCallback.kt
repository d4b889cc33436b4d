/*
 * Receives every connector result as an error flag, method name and data.
 */
package world.iskra.android.unity.plugin.web3

interface WalletConnectCallback {
    fun callback(
        error: Boolean,
        method: String,
        data: String
    )
}
