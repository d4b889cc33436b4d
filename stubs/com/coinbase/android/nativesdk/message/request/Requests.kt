/*
 * Replacement for the Coinbase Wallet SDK's request messages (the SDK is not served): each
 * Web3JsonRPC names its JSON-RPC method and becomes an Action whose params are its fields as JSON.
 * See CoinbaseWalletSDK for the message format.
 */
package com.coinbase.android.nativesdk.message.request

import com.google.gson.Gson
import com.google.gson.JsonElement

data class Action(val method: String, val params: JsonElement)

data class AddChainNativeCurrency(val name: String, val symbol: String, val decimals: Int)

sealed class RequestContent {
    data class Request(val actions: List<Action>) : RequestContent()
}

sealed class Web3JsonRPC(@Transient private val method: String) {
    fun action(): Action = Action(method, Gson().toJsonTree(this))

    class RequestAccounts : Web3JsonRPC("eth_requestAccounts")

    data class SwitchEthereumChain(val chainId: String) : Web3JsonRPC("wallet_switchEthereumChain")

    data class AddEthereumChain(
        val chainId: String,
        val blockExplorerUrls: List<String>?,
        val chainName: String?,
        val nativeCurrency: AddChainNativeCurrency?,
        val rpcUrls: List<String>
    ) : Web3JsonRPC("wallet_addEthereumChain")

    data class PersonalSign(val address: String, val message: String) : Web3JsonRPC("personal_sign")

    data class SendTransaction(
        val fromAddress: String,
        val to: String?,
        val value: String,
        val data: String,
        val nonce: Int?,
        val gasPriceInWei: String?,
        val maxFeePerGas: String?,
        val maxPriorityFeePerGas: String?,
        val gasLimit: String?,
        val chainId: String
    ) : Web3JsonRPC("eth_sendTransaction")
}
