/*
 * The start: does Unity's part, and no more, on Robolectric's stand-in device. It launches
 * UnityPlayerAppcompatActivity as the game would, then calls the plug-in as the game's scripts do
 * and prints each answer. Not part of the test run: the README gives its command.
 */
package world.iskra.android.unity.plugin.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import world.iskra.android.unity.plugin.IskraUnityPlugin
import world.iskra.android.unity.plugin.UnityPlayerAppcompatActivity
import world.iskra.android.unity.plugin.web3.WalletConnectCallback

@RunWith(RobolectricTestRunner::class)
class UnityGameExample {
    @Test
    fun play() {
        Robolectric.buildActivity(UnityPlayerAppcompatActivity::class.java).setup()
        val plugin = IskraUnityPlugin.instance()
        plugin.initialize("Example Game", "https://game.example")
        println("initialize(\"Example Game\", \"https://game.example\")")
        println("No wallet app is installed on this stand-in device.")

        plugin.storeAuthToken("example-token")
        println("storeAuthToken(\"example-token\")")
        println("readAuthToken() = ${plugin.readAuthToken()}")
        plugin.removeAuthToken()
        println("removeAuthToken(); readAuthToken() = ${plugin.readAuthToken()}")
        println("isExistsWallet(\"metamask\") = ${plugin.isExistsWallet("metamask")}")
        println("requestAccounts(\"coinbase\"):")
        plugin.requestAccounts("coinbase", object : WalletConnectCallback {
            override fun callback(error: Boolean, method: String, data: String) {
                println("  callback(error=$error, method=$method, data=$data)")
            }
        })
    }
}
