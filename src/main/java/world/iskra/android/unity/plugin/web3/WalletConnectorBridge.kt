/*
 * Routes wallet requests by provider id to one of two Web3Connector instances, which are built
 * once with the bridge and shared by all calls. Only requestAccounts first checks, through the
 * package manager, that the wallet app is installed. If it is missing, the store page is opened
 * and a NOT_INSTALLED_WALLET error goes to the callback instead. The other request methods go
 * straight to getWeb3Connector.
 */
package world.iskra.android.unity.plugin.web3

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import java.net.URISyntaxException

class WalletConnectorBridge(val context: Context, val activity: AppCompatActivity, val appName: String, val appUrl: String) {
    companion object {
        val DEFAULT_NAME = "Sample Wallet"
        val DEFAULT_URL = "https://app.example"
        val METAMASK_PKG = "io.metamask"
        val COINBASE_PKG = "org.toshi"
        val OKX_PKG = "com.okinc.okex.gp"
    }

    /**
     * Shared serializer for the JSON error payloads sent to callbacks and put in exception
     * messages.
     */
    private val gson = Gson()
    private val metamaskConnector: MetamaskConnector = MetamaskConnector(context, appName, appUrl)
    private val coinbaseWalletConnector: CoinbaseWalletConnector = CoinbaseWalletConnector(context, activity, appUrl)

    fun requestAccounts(walletProviderId: String, callback: WalletConnectCallback) {
        // Ids that getPackageName does not know throw here before any check runs. "okx" passes
        // this check but then throws in getWeb3Connector.
        if(isExistsWallet(walletProviderId)){
            this.getWeb3Connector(walletProviderId).requestAccounts(callback)
        }else {
            // 월렛 설치 필요
            this.goMarket(walletProviderId)
            val error = world.iskra.android.unity.plugin.data.Error("NOT_INSTALLED_WALLET", "Cannot find wallet ${walletProviderId}")
            // The error goes back through the callback with the flag true and the method name
            // "eth_requestAccounts", so the caller gets JSON rather than an exception.
            callback.callback(true,"eth_requestAccounts", gson.toJson(error))
        }

    }

    fun getChainId(walletProviderId: String, callback: WalletConnectCallback) {
        this.getWeb3Connector(walletProviderId).getChainId(callback)
    }

    fun personalSign(walletProviderId: String, from: String, msg: String, callback: WalletConnectCallback) {
        this.getWeb3Connector(walletProviderId).personalSign(from, msg, callback)
    }

    fun swtichChain(walletProviderId: String, chainId: String, callback: WalletConnectCallback) {
        this.getWeb3Connector(walletProviderId).switchChain(chainId,  callback)
    }

    fun addChain(walletProviderId: String, chainInfoStr: String, callback: WalletConnectCallback) {
        this.getWeb3Connector(walletProviderId).addChain(chainInfoStr,  callback)
    }

    fun sendTransaction(walletProviderId: String, chainId: String, from: String, to: String, data: String, callback: WalletConnectCallback) {
        this.getWeb3Connector(walletProviderId).sendTransaction(chainId, from, to, data, callback)
    }


    /**
     * Only "metamask" and "coinbase" have connectors. Any other id throws
     * IllegalArgumentException, and its message is the JSON of an Error.
     */
    fun getWeb3Connector(walletProviderId: String): Web3Connector {
        when(walletProviderId){
            "metamask" -> return this.metamaskConnector
            "coinbase" -> return this.coinbaseWalletConnector
            else -> throw IllegalArgumentException(gson.toJson(world.iskra.android.unity.plugin.data.Error("NOT_SUPPORTED", "not supported walletProvider:${walletProviderId}")))
        }
    }

    fun getPackageName(walletProviderId: String): String{
        return when(walletProviderId){
            "metamask" -> METAMASK_PKG
            "coinbase" -> COINBASE_PKG
            "okx" -> OKX_PKG
            else -> throw IllegalArgumentException(gson.toJson(world.iskra.android.unity.plugin.data.Error("NOT_SUPPORTED", "not supported walletProvider:${walletProviderId}")))
        }
    }
    
    fun isExistsWallet(walletProviderId: String): Boolean{
        val pkgName = getPackageName(walletProviderId)
        return this.isExistsApp(pkgName)
    }

    fun isExistsApp(packageName: String): Boolean {
        // A package counts as installed only if it has a launch intent, so an app without a
        // launcher activity reports false.
        return context.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    fun goMarket(walletProviderId: String) {

        val packageName = getPackageName(walletProviderId)

        // The market: URI is tried first. If no activity handles it, the https store URL is
        // started instead. If that also fails, the exception propagates to the caller.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) { // if there is no google play on device
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    fun runSchemeIntent(url: String): Boolean {
        // With URI_INTENT_SCHEME, both intent: URIs and plain ones are accepted. A malformed
        // string returns false without starting anything.
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return false
        }

        return try {
            // A result of true only means startActivity returned. It does not mean the target app
            // handled the URL.
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
