/*
 * Plays Unity's part in the tests: starts the host activity as the game would and initializes the
 * plug-in as the game's scripts do. Also installs wallet apps on the Robolectric device, and records
 * what reaches a WalletConnectCallback as "error method data".
 */
package world.iskra.android.unity.plugin

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.iskra.android.unity.plugin.web3.WalletConnectCallback

object TestGame {
    /** A ChainInfo as a game passes it to addChain. */
    const val CHAIN_INFO = """{"chainId":"0x89","chainName":"Polygon","rpcUrls":["https://rpc.example"],
        "blockExplorerUrls":["https://scan.example"],"nativeCurrency":{"name":"POL","symbol":"POL","decimals":18}}"""

    fun start(): UnityPlayerAppcompatActivity {
        val activity = Robolectric.buildActivity(UnityPlayerAppcompatActivity::class.java).setup().get()
        IskraUnityPlugin.instance().initialize("Test Game", "https://game.example")
        return activity
    }

    /** The five calls that reach a wallet, by the method name they report. */
    fun walletCalls(provider: String, callback: WalletConnectCallback): List<Pair<String, () -> Unit>> {
        val plugin = IskraUnityPlugin.instance()
        return listOf(
            "eth_requestAccounts" to { plugin.requestAccounts(provider, callback) },
            "personal_sign" to { plugin.personalSign(provider, "0xabc", "hello", callback) },
            "eth_sendTransaction" to { plugin.sendTransaction(provider, "0x89", "0xabc", "0xdef", "0x01", callback) },
            "wallet_switchEthereumChain" to { plugin.swtichChain(provider, "0x89", callback) },
            "wallet_addEthereumChain" to { plugin.addChain(provider, CHAIN_INFO, callback) }
        )
    }

    fun installWallet(packageName: String) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val launcher = ComponentName(packageName, "$packageName.MainActivity")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }
}

class RecordingCallback : WalletConnectCallback {
    val calls = mutableListOf<String>()

    override fun callback(error: Boolean, method: String, data: String) {
        calls += "$error $method $data"
    }
}
