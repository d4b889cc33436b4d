/*
 * Replacement for the Coinbase Wallet mobile SDK (the SDK is not served; the wallet app, package
 * org.toshi, is another program). It sends each request to the wallet app as an Intent handed to
 * openIntent, keeps the pending callback under the request's id, and completes it when the
 * wallet's reply URI reaches handleResponse.
 *
 * Request: Intent ACTION_VIEW to package org.toshi, extra "message" holding
 *   {"id":"<uuid>","kind":"handshake"|"request","callback":"<appUrl>",
 *    "actions":[{"method":"personal_sign","params":{"address":"0x..","message":".."}}, ...]}
 * Reply: the data URI of the wallet's result, <appUrl>?p=<json>, the json being either
 *   {"id":"<uuid>","results":[{"result":<any JSON>} or {"error":{"code":4001,"message":".."}}, ...]}
 *   one entry per action, in order, or {"id":"<uuid>","failure":"<why the whole request failed>"}.
 * A handshake's eth_requestAccounts result is the account: {"chain":"eth","networkId":1,"address":"0x.."}.
 */
package com.coinbase.android.nativesdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.coinbase.android.nativesdk.message.request.Action
import com.coinbase.android.nativesdk.message.request.RequestContent
import com.coinbase.android.nativesdk.message.response.Account
import com.coinbase.android.nativesdk.message.response.ActionResult
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.util.UUID

class CoinbaseWalletSDK(
    private val appUrl: Uri,
    activityContext: Context,
    private val openIntent: (Intent) -> Unit
) {
    private val gson = Gson()
    private val pending = mutableMapOf<String, (Result<List<ActionResult>>) -> Unit>()

    fun initiateHandshake(
        initialActions: List<Action>,
        onResponse: (Result<List<ActionResult>>, Account?) -> Unit
    ) {
        send("handshake", initialActions) { result ->
            val index = initialActions.indexOfFirst { it.method == "eth_requestAccounts" }
            val value = (result.getOrNull()?.getOrNull(index) as? ActionResult.Result)?.value
            onResponse(result, value?.let { gson.fromJson(it, Account::class.java) })
        }
    }

    fun makeRequest(request: RequestContent.Request, onResponse: (Result<List<ActionResult>>) -> Unit) {
        send("request", request.actions, onResponse)
    }

    /** Completes the request that the reply names; false when the URI is no reply to a pending one. */
    fun handleResponse(url: Uri): Boolean {
        val reply = url.getQueryParameter("p")?.let { gson.fromJson(it, Reply::class.java) } ?: return false
        val callback = pending.remove(reply.id) ?: return false
        val results = reply.results
        callback(
            if (reply.failure != null || results == null) {
                Result.failure(IllegalStateException(reply.failure ?: "No results"))
            } else {
                Result.success(results.map { it.error ?: ActionResult.Result(it.result.toString()) })
            }
        )
        return true
    }

    private fun send(kind: String, actions: List<Action>, onResponse: (Result<List<ActionResult>>) -> Unit) {
        val id = UUID.randomUUID().toString()
        pending[id] = onResponse
        val message = Message(id, kind, appUrl.toString(), actions)
        openIntent(
            Intent(Intent.ACTION_VIEW).setPackage(WALLET_PACKAGE).putExtra("message", gson.toJson(message))
        )
    }

    private class Message(val id: String, val kind: String, val callback: String, val actions: List<Action>)

    private class Reply(val id: String?, val results: List<ReplyEntry>?, val failure: String?)

    private class ReplyEntry(val result: JsonElement?, val error: ActionResult.Error?)

    companion object {
        const val WALLET_PACKAGE = "org.toshi"
    }
}
