/*
 * Bridges the Web3Connector calls to the MetaMask Android SDK. Each public call stores its
 * callback and JSON-RPC method name in shared fields. It then builds an EthereumRequest, or starts
 * a connect, and hands it to the EthereumViewModel. Results arrive asynchronously: a RequestError
 * is serialized with Gson and reported with error set to true, while success reports the result
 * string or an empty string. The view model gets this object as its disconnect listener, so
 * onDisconnect can fail the latest call through the stored fields, and only the most recent caller
 * receives that error.
 */
package world.iskra.android.unity.plugin.web3

import android.content.Context
import com.google.gson.Gson
import io.github.amuyu.metamasksdk.MetamaskDisconnectEvent
import io.metamask.androidsdk.ApplicationRepository
import io.metamask.androidsdk.Dapp
import io.metamask.androidsdk.EthereumMethod
import io.metamask.androidsdk.EthereumRequest
import io.metamask.androidsdk.EthereumViewModel
import io.metamask.androidsdk.Network
import io.metamask.androidsdk.RequestError
import java.io.IOException
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException

class MetamaskConnector @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    CertificateException::class
) constructor(
    val context: Context,
    val appName: String,
    val appUrl: String
) : Web3Connector, MetamaskDisconnectEvent {

    /**
     * Created in init, and every request and the connect flow go through this one instance.
     */
    private val ethereumViewModel: EthereumViewModel
    /**
     * Callback of the most recent call, kept so onDisconnect can report to it, and null until the
     * first call.
     */
    private var walletConnectCallback: WalletConnectCallback? = null
    /**
     * JSON-RPC name of the most recent call. Result lambdas capture it when their call starts, so
     * a newer call started before the result arrives does not change the name they report.
     */
    private var method: String? = null
    /**
     * Serializes RequestError objects into the data string that callbacks receive.
     */
    private val gson = Gson()

    init {
        val appRepository = ApplicationRepository(context)
        // Passing this registers the connector as the disconnect listener that drives
        // onDisconnect.
        ethereumViewModel = EthereumViewModel(appRepository, this)
    }


    /**
     * Synchronous: reads the chain id the view model already holds, with no wallet round trip, and
     * calls back before returning.
     */
    override fun getChainId(callback: WalletConnectCallback) {
        this.walletConnectCallback = callback
        method = "eth_chainId"
        // The wallet reports a hex chain id; pass it on in decimal form
        val chainId = BigInteger(
            ethereumViewModel.getChainId().replace("0x", ""), 16
        ).toString()
        // With a reported "0x89", the digits "89" parse as hex to 137, so "137" is sent, while an
        // empty or non-hex value throws NumberFormatException before this line.
        callback.callback(false, method!!, chainId)
    }

    /**
     * The one-second sleep below blocks the calling thread, and its InterruptedException
     * propagates to the caller.
     */
    @Throws(InterruptedException::class)
    override fun requestAccounts(callback: WalletConnectCallback) {
        this.walletConnectCallback = callback
        method = "eth_requestAccounts"
        val requestMethod = method!!
        val dapp = Dapp(name = appName, url = appUrl)
        // Drop any previous session before connecting again
        ethereumViewModel.disconnect()
        // Gives the disconnect a second before connect starts, and the connect result comes back
        // later through the lambda.
        Thread.sleep(1000L)
        // A success result is cast to String, so any other type throws ClassCastException inside
        // this lambda.
        ethereumViewModel.connect(dapp) { result ->
            when (result) {
                is RequestError -> callback.callback(true, requestMethod, gson.toJson(result))

                else -> callback.callback(false, requestMethod, result as String)
            }
        }
    }

    override fun switchChain(chainId: String, callback: WalletConnectCallback) {
        this.walletConnectCallback = callback
        method = "wallet_switchEthereumChain"
        val requestMethod = method!!
        // The request takes one object holding the chainId string exactly as the caller passed it,
        // with no conversion.
        val params: List<Any?> = listOf(
            mapOf(
                "chainId" to chainId
            )
        )
        val switchEthereumChainRequest = EthereumRequest(
            method = EthereumMethod.SWITCH_ETHEREUM_CHAIN.value,
            params = params
        )
        // Success carries no payload, so callers get an empty data string.
        ethereumViewModel.sendRequest(switchEthereumChainRequest) { result ->
            when (result) {
                is RequestError -> callback.callback(true, requestMethod, gson.toJson(result))
                else -> callback.callback(false, requestMethod, "")
            }
        }
    }

    override fun addChain(chainInfoStr: String, callback: WalletConnectCallback) {
        this.walletConnectCallback = callback
        method = "wallet_addEthereumChain"
        val requestMethod = method!!
        // Gson returns null for empty input, which makes the field reads below throw
        // NullPointerException.
        val chainInfo = gson.fromJson(chainInfoStr, ChainInfo::class.java)
        // Copies the parsed fields into a single param object, rebuilding nativeCurrency as a
        // nested map of name, symbol and decimals.
        val params: List<Any?> = listOf(
            mapOf(
                "chainId" to chainInfo.chainId,
                "chainName" to chainInfo.chainName,
                "rpcUrls" to chainInfo.rpcUrls,
                "blockExplorerUrls" to chainInfo.blockExplorerUrls,
                "nativeCurrency" to mapOf(
                    "name" to chainInfo.nativeCurrency.name,
                    "symbol" to chainInfo.nativeCurrency.symbol,
                    "decimals" to chainInfo.nativeCurrency.decimals
                )
            )
        )
        val addEthereumChainRequest = EthereumRequest(
            method = EthereumMethod.ADD_ETHEREUM_CHAIN.value,
            params = params
        )
        // As with switchChain, success reports an empty data string.
        ethereumViewModel.sendRequest(addEthereumChainRequest) { result ->
            when (result) {
                is RequestError -> callback.callback(true, requestMethod, gson.toJson(result))
                else -> callback.callback(false, requestMethod, "")
            }
        }
    }

    override fun personalSign(
        from: String,
        msg: String,
        callback: WalletConnectCallback
    ) {
        this.walletConnectCallback = callback
        method = "personal_sign"
        val requestMethod = method!!

        // The message goes first and the signing address second, so swapping them changes the
        // request.
        val params: List<Any?> = listOf(
            msg,
            from
        )

        val signRequest = EthereumRequest(
            method = EthereumMethod.PERSONAL_SIGN.value,
            params = params
        )
        // On success, the wallet's string result is passed back unchanged.
        ethereumViewModel.sendRequest(signRequest) { result ->
            when (result) {
                is RequestError -> callback.callback(true, requestMethod, gson.toJson(result))

                else -> callback.callback(false, requestMethod, result as String)
            }
        }
    }

    override fun sendTransaction(
        chainId: String,
        from: String,
        to: String,
        data: String,
        callback: WalletConnectCallback
    ) {
        this.walletConnectCallback = callback
        method = "eth_sendTransaction"
        val requestMethod = method!!

        // One transaction object with from, to, data and chainId, and no value or gas fields are
        // included here.
        val params: List<Any?> = listOf(
            mutableMapOf(
                "from" to from,
                "to" to to,
                "data" to data,
                "chainId"  to chainId
            )
        )

        val sendTransactionRequest = EthereumRequest(
            method = EthereumMethod.ETH_SEND_TRANSACTION.value,
            params = params
        )
        ethereumViewModel.sendRequest(sendTransactionRequest) { result ->
            when (result) {
                is RequestError -> callback.callback(true, requestMethod, gson.toJson(result))

                else -> callback.callback(false, requestMethod, result as String)
            }
        }
    }

    /**
     * Adds a chain from the SDK's Network table by its integer id, looking up its name and RPC
     * URLs, and reports through the two lambdas instead of the stored callback.
     */
    private fun addEthereumChain(
        chain: Int,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val params: List<Any?> = listOf(
            mapOf(
                "chainId" to chain,
                "chainName" to Network.chainNameFor(chain.toString()),
                "rpcUrls" to Network.rpcUrls(Network.fromChainId(chain.toString()))
            )
        )

        val addEthereumChainRequest = EthereumRequest(
            method = EthereumMethod.ADD_ETHEREUM_CHAIN.value,
            params = params
        )

        ethereumViewModel.sendRequest(addEthereumChainRequest) {
            when (it) {
                is RequestError -> {
                    onError(
                        "Add chain error: ${it.message}"
                    )
                }

                else -> {
                    // Compares the decimal text of chain with the id the view model holds to
                    // choose between a switched and an added message, and both branches call
                    // onSuccess.
                    if (chain.toString() == ethereumViewModel.getChainId()) {
                        onSuccess(
                            "Successfully switched to ${
                                Network.chainNameFor(
                                    chain.toString()
                                )
                            }" +
                                    " (${chain})"
                        )
                    } else {
                        onSuccess(
                            "Successfully added ${
                                Network.chainNameFor(
                                    chain.toString()
                                )
                            }" +
                                    " (${chain})"
                        )
                    }
                }
            }
        }
    }

    /**
     * Called by the view model on disconnect, and reports error code 4001 with the rejection
     * message for whatever call ran last. It does nothing if no call has stored a callback yet.
     */
    override fun onDisconnect() {
        val stringError = "User rejected the request."
        val error = RequestError(4001, stringError)
        if (walletConnectCallback != null) {
            walletConnectCallback!!.callback(
                true,
                method ?: "unknown",
                gson.toJson(error)
            )
        }
    }
}
