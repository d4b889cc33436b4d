/*
 * Replacement for the MetaMask Android SDK's view model (the SDK is not served). It keeps the
 * session: the pending callbacks by request id and the chain id the wallet last reported.
 *
 * Request: Intent ACTION_VIEW to package io.metamask, extra "message" holding the EthereumRequest
 *   as JSON, {"id":"<uuid>","method":"personal_sign","params":["<message>","<address>"]}; connect
 *   sends eth_requestAccounts with params [{"name":"<dapp name>","url":"<dapp url>"}].
 * Reply: a broadcast, action io.metamask.androidsdk.REPLY, extra "message" holding
 *   {"id":"<uuid>","result":<any JSON>,"chainId":"0x89"} or {"id":"<uuid>","error":{"code":4001,"message":".."}};
 *   chainId is optional in any reply. eth_requestAccounts answers the accounts, ["0x.."].
 *   {"event":"terminate"} ends the session from the wallet's side.
 */
package io.metamask.androidsdk

import com.google.gson.Gson
import com.google.gson.JsonElement
import io.github.amuyu.metamasksdk.MetamaskDisconnectEvent

class EthereumViewModel(
    private val repository: ApplicationRepository,
    private val disconnectEvent: MetamaskDisconnectEvent
) {
    private val gson = Gson()
    private val pending = mutableMapOf<String, (Any?) -> Unit>()
    private var chainId = ""

    init {
        repository.onReply(::receive)
    }

    fun connect(dapp: Dapp, callback: (Any?) -> Unit) {
        val request = EthereumRequest(method = EthereumMethod.ETH_REQUEST_ACCOUNTS.value, params = listOf(dapp))
        sendRequest(request) { result ->
            callback(
                when (result) {
                    is String -> gson.fromJson(result, Array<String>::class.java).first()
                    null -> ""
                    else -> result
                }
            )
        }
    }

    /** Ends the session here only: the wallet is not told and the listener is not called. */
    fun disconnect() {
        pending.clear()
        chainId = ""
    }

    fun sendRequest(request: EthereumRequest, callback: (Any?) -> Unit) {
        pending[request.id] = callback
        repository.send(gson.toJson(request))
    }

    /** The chain id the wallet last reported, in hex, or "" before any. */
    fun getChainId(): String = chainId

    private fun receive(message: String) {
        val reply = gson.fromJson(message, Reply::class.java)
        if (reply.event == "terminate") {
            disconnect()
            disconnectEvent.onDisconnect()
            return
        }
        val callback = pending.remove(reply.id) ?: return
        reply.chainId?.let { chainId = it }
        val result = reply.result?.takeUnless { it.isJsonNull }
        callback(reply.error ?: result?.let { if (it.isJsonPrimitive) it.asString else it.toString() })
    }

    private class Reply(
        val id: String?,
        val result: JsonElement?,
        val error: RequestError?,
        val chainId: String?,
        val event: String?
    )
}
