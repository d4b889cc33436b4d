/*
 * Defines the operations every wallet connector provides. Results always arrive asynchronously
 * through the WalletConnectCallback, never as return values.
 */
package world.iskra.android.unity.plugin.web3

interface Web3Connector {
    fun getChainId(callback: WalletConnectCallback)

    fun requestAccounts(callback: WalletConnectCallback)

    fun personalSign(from: String, msg: String, callback: WalletConnectCallback)

    fun switchChain(chainId: String, callback: WalletConnectCallback)

    fun addChain(chainInfoStr: String, callback: WalletConnectCallback)

    fun sendTransaction(chainId: String, from: String, to: String, data: String, callback: WalletConnectCallback)
}
