/*
 * Immutable value describing a network: its id, name, RPC and explorer URLs, and currency.
 */
package world.iskra.android.unity.plugin.web3

data class ChainInfo(
    val chainId: String,
    val chainName: String,
    val rpcUrls: List<String>,
    val blockExplorerUrls: List<String>,
    val nativeCurrency: NativeCurrency
)
