/*
 * Connects the Unity plugin to the Coinbase Wallet native SDK. Each Web3Connector call becomes one
 * SDK action, and its outcome goes back through WalletConnectCallback as an error flag, the RPC
 * method name and a string payload. requestAccounts runs the handshake and caches the returned
 * account, which getChainId later reads. The other calls send a Request through makeRequest. The
 * SDK opens the wallet with an Intent through LauncherManager, and the reply URI is fed back into
 * handleResponse, which completes the pending SDK callback.
 */
package world.iskra.android.unity.plugin.web3

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.coinbase.android.nativesdk.CoinbaseWalletSDK
import com.coinbase.android.nativesdk.message.request.AddChainNativeCurrency
import com.coinbase.android.nativesdk.message.request.RequestContent.Request
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC.AddEthereumChain
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC.PersonalSign
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC.RequestAccounts
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC.SendTransaction
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC.SwitchEthereumChain
import com.coinbase.android.nativesdk.message.response.ActionResult
import com.google.gson.Gson

import world.iskra.android.unity.plugin.LauncherManager

/**
 * Failures reach the callback as JSON of ActionResult.Error. Errors returned by the SDK are
 * serialized as they are. Exceptions become code -1 with the exception message, or an empty string
 * when the message is null.
 */
class CoinbaseWalletConnector(
    val context: Context,
    val activity: AppCompatActivity,
    val appUrl: String
) : Web3Connector {
    /**
     * Only a successful requestAccounts sets this, and nothing here clears it. While it is null,
     * getChainId answers with error 4900. A later failed handshake leaves the previous account in
     * place.
     */
    private var currentAccount: CoinbaseAccount? = null
    /**
     * The openIntent lambda from processIntent reads coinbaseWalletSDK only when it is invoked,
     * not when it is created. So referring to this field from inside its own initializer works, as
     * long as no intent is launched during construction.
     */
    private val coinbaseWalletSDK: CoinbaseWalletSDK =
        CoinbaseWalletSDK(
            appUrl = Uri.parse(appUrl),
            activityContext = context,
            openIntent = processIntent()
        )

    private val gson: Gson = Gson()

    /**
     * Answers from the cached account without contacting the wallet. The chain id therefore
     * reflects the network of the last handshake; for example, networkId 1 is reported as the
     * string "1".
     */
    override fun getChainId(callback: WalletConnectCallback) {
        currentAccount
            ?.let { account -> callback.callback(false, "eth_chainId", account.networkId.toString()) }
            ?: callback.callback(
                true, "eth_chainId",
                gson.toJson(ActionResult.Error(4900, "Ethereum provider not connected"))
            )
    }

    /**
     * Starts a handshake that carries a single RequestAccounts action. The reply value is parsed
     * as CoinbaseAccount, cached in currentAccount, and its address becomes the payload.
     */
    override fun requestAccounts(callback: WalletConnectCallback) {
        val actions = listOf(RequestAccounts().action())

        coinbaseWalletSDK.initiateHandshake(actions) { result, account ->
            if (result.isSuccess) {
                // The callback fires once per response in the list, so a single action normally
                // produces one call.
                for (response in result.getOrNull()!!) {
                    when (response) {
                        is ActionResult.Result -> {
                            val addr =
                                gson.fromJson(
                                    response.value,
                                    CoinbaseAccount::class.java
                                )
                                    .also { currentAccount = it }
                            callback.callback(false, "eth_requestAccounts", addr.address)
                        }

                        is ActionResult.Error -> {
                            callback.callback(
                                true,
                                "eth_requestAccounts",
                                gson.toJson(response)
                            )
                        }
                    }
                }
            }
            // On success exceptionOrNull is null, so this block runs only when the loop above was
            // skipped, and the two branches never both report.
            result.exceptionOrNull()?.let { exception ->
                callback.callback(
                    true, "eth_requestAccounts",
                    gson.toJson(
                        ActionResult.Error(
                            -1,
                            exception.message ?: ""
                        )
                    )
                )
            }
        }
    }

    /**
     * Passes chainId to the wallet unchanged. Success carries an empty payload. currentAccount is
     * not updated, so getChainId keeps reporting the handshake's network id.
     */
    override fun switchChain(chainId: String, callback: WalletConnectCallback) {
        val actions = listOf(
            SwitchEthereumChain(
                chainId = chainId
            ).action()
        )

        // The exception is checked first, and a failed result reports once with code -1. Otherwise
        // getOrNull is non-null, and each response is reported in turn.
        coinbaseWalletSDK.makeRequest(Request(actions)) { result ->
            result.exceptionOrNull()?.let { exception ->
                callback.callback(
                    true, "wallet_switchEthereumChain",
                    gson.toJson(
                        ActionResult.Error(
                            -1,
                            exception.message ?: ""
                        )
                    )
                )
            }
                ?: run {
                    for (response in result.getOrNull()!!) {
                        when (response) {
                            is ActionResult.Result -> {
                                callback.callback(false, "wallet_switchEthereumChain", "")
                            }

                            is ActionResult.Error -> {
                                callback.callback(
                                    true,
                                    "wallet_switchEthereumChain",
                                    gson.toJson(response)
                                )
                            }
                        }
                    }
                }
        }
    }

    override fun addChain(chainInfoStr: String, callback: WalletConnectCallback) {
        // chainInfoStr must be JSON that matches ChainInfo. Gson throws on malformed input before
        // any request is made, and that exception never reaches the callback.
        val chainInfo = gson.fromJson(chainInfoStr, ChainInfo::class.java)

        // Copies the parsed fields into an AddEthereumChain action. The native currency is rebuilt
        // as AddChainNativeCurrency from name, symbol and decimals, in that order.
        val actions = listOf(
            AddEthereumChain(
                chainId = chainInfo.chainId,
                blockExplorerUrls = chainInfo.blockExplorerUrls,
                chainName = chainInfo.chainName,
                nativeCurrency =
                AddChainNativeCurrency(
                    chainInfo.nativeCurrency.name,
                    chainInfo.nativeCurrency.symbol,
                    chainInfo.nativeCurrency.decimals
                ),
                rpcUrls = chainInfo.rpcUrls
            )
                .action()
        )

        coinbaseWalletSDK.makeRequest(Request(actions)) { result ->
            result.exceptionOrNull()?.let { exception ->
                callback.callback(
                    true, "wallet_addEthereumChain",
                    gson.toJson(
                        ActionResult.Error(
                            -1,
                            exception.message ?: ""
                        )
                    )
                )
            }
                ?: run {
                    for (response in result.getOrNull()!!) {
                        when (response) {
                            is ActionResult.Result -> {
                                callback.callback(false, "wallet_addEthereumChain", "")
                            }

                            is ActionResult.Error -> {
                                callback.callback(
                                    true,
                                    "wallet_addEthereumChain",
                                    gson.toJson(response)
                                )
                            }
                        }
                    }
                }
        }
    }

    /**
     * Asks the wallet to sign msg with the from address. The signature is returned as the payload.
     */
    override fun personalSign(from: String, msg: String, callback: WalletConnectCallback) {
        val actions = listOf(
            PersonalSign(
                address = from,
                message = msg
            ).action()
        )

        coinbaseWalletSDK.makeRequest(Request(actions)) { result ->
            result.exceptionOrNull()?.let { exception ->
                callback.callback(
                    true, "personal_sign",
                    gson.toJson(
                        ActionResult.Error(
                            -1,
                            exception.message ?: ""
                        )
                    )
                )
            }
                ?: run {
                    for (response in result.getOrNull()!!) {
                        when (response) {
                            is ActionResult.Result -> {
                                // The returned value is a JSON string; strip its quotes
                                callback.callback(
                                    false, "personal_sign",
                                    response.value.replace("\"", "")
                                )
                            }

                            is ActionResult.Error -> {
                                callback.callback(
                                    true, "personal_sign",
                                    gson.toJson(response)
                                )
                            }
                        }
                    }
                }
        }
    }

    /**
     * Builds a transaction with value "0", so the call carries only data and moves no native coin.
     * The five unnamed optional fields are passed as null.
     */
    override fun sendTransaction(
        chainId: String,
        from: String,
        to: String,
        data: String,
        callback: WalletConnectCallback
    ) {
        val actions = listOf(
            SendTransaction(
                fromAddress = from,
                to = to,
                value = "0",
                data = data,
                null,
                null,
                null,
                null,
                null,
                chainId = chainId
            ).action()
        )

        coinbaseWalletSDK.makeRequest(Request(actions)) { result ->
            result.exceptionOrNull()?.let { exception ->
                callback.callback(
                    true, "eth_sendTransaction",
                    gson.toJson(
                        ActionResult.Error(
                            -1,
                            exception.message ?: ""
                        )
                    )
                )
            }
                ?: run {
                    for (response in result.getOrNull()!!) {
                        when (response) {
                            is ActionResult.Result -> {
                                // Strips the JSON quotes from the returned value, as in
                                // personalSign. For example, "\"0x12ab\"" becomes 0x12ab.
                                callback.callback(
                                    false, "eth_sendTransaction",
                                    response.value.replace("\"", "")
                                )
                            }

                            is ActionResult.Error -> {
                                callback.callback(
                                    true, "eth_sendTransaction",
                                    gson.toJson(response)
                                )
                            }
                        }
                    }
                }
        }
    }

    /**
     * Returns the intent handler given to the SDK. LauncherManager launches the wallet intent, and
     * when a result arrives its data URI goes to handleResponse. A result without data is dropped,
     * so handleResponse is not called for it.
     */
    private fun processIntent(): (Intent) -> Unit {
        return { it ->
            LauncherManager.launch(it) { result ->
                result.data?.data?.let {
                    coinbaseWalletSDK.handleResponse(it)
                }
            }
        }
    }
}
