/*
 * Immutable value pairing an address with its chain and numeric network id.
 */
package world.iskra.android.unity.plugin.web3

data class CoinbaseAccount(
    val chain: String,
    val networkId: Int,
    val address: String
)
