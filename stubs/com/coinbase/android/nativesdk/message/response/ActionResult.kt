/*
 * Replacement for the Coinbase Wallet SDK's reply values (the SDK is not served): one ActionResult
 * per action, and the account that a handshake's eth_requestAccounts result carries.
 */
package com.coinbase.android.nativesdk.message.response

sealed class ActionResult {
    /** value is the wallet's result as JSON text: a string result keeps its quotes. */
    data class Result(val value: String) : ActionResult()

    data class Error(val code: Int, val message: String) : ActionResult()
}

data class Account(val chain: String, val networkId: Long, val address: String)
