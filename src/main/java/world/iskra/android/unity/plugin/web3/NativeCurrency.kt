/*
 * Holds the name, symbol and decimals of a chain's native currency.
 */
package world.iskra.android.unity.plugin.web3

data class NativeCurrency(
    val name: String,
    val symbol: String,
    val decimals: Int
)
