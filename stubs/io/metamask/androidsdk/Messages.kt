/*
 * Replacement for the MetaMask Android SDK's message types (the SDK is not served). See
 * EthereumViewModel for the message format.
 */
package io.metamask.androidsdk

import java.util.UUID

data class Dapp(val name: String, val url: String)

data class EthereumRequest(
    val id: String = UUID.randomUUID().toString(),
    val method: String,
    val params: Any? = null
)

enum class EthereumMethod(val value: String) {
    ETH_REQUEST_ACCOUNTS("eth_requestAccounts"),
    SWITCH_ETHEREUM_CHAIN("wallet_switchEthereumChain"),
    ADD_ETHEREUM_CHAIN("wallet_addEthereumChain"),
    PERSONAL_SIGN("personal_sign"),
    ETH_SEND_TRANSACTION("eth_sendTransaction")
}

data class RequestError(val code: Int, val message: String)

/** A small table of networks by decimal chain id. */
enum class Network(val chainId: String, val chainName: String, val rpcUrls: List<String>) {
    ETHEREUM("1", "Ethereum Mainnet", listOf("https://mainnet.infura.io/v3")),
    POLYGON("137", "Polygon Mainnet", listOf("https://polygon-rpc.com"));

    companion object {
        fun fromChainId(chainId: String): Network? = values().firstOrNull { it.chainId == chainId }

        fun chainNameFor(chainId: String): String = fromChainId(chainId)?.chainName ?: ""

        fun rpcUrls(network: Network?): List<String> = network?.rpcUrls ?: emptyList()
    }
}
