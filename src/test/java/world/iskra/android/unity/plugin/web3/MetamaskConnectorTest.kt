/*
 * Drives the plug-in's "metamask" provider with io.metamask installed. Each test plays the wallet:
 * it reads the JSON-RPC request from the "message" extra of the intent started from the
 * application, and broadcasts a reply with the action io.metamask.androidsdk.REPLY. The tests
 * check each method's params layout and how results become callback data. They also check that a
 * reply is matched to its request by id, not by the latest call. Finally they check that wallet
 * errors pass through and that a terminate event rejects the pending call.
 */
package world.iskra.android.unity.plugin.web3

import android.content.Intent
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.iskra.android.unity.plugin.IskraUnityPlugin
import world.iskra.android.unity.plugin.RecordingCallback
import world.iskra.android.unity.plugin.TestGame

@RunWith(RobolectricTestRunner::class)
class MetamaskConnectorTest {
    private val plugin = IskraUnityPlugin.instance()
    private val calls = RecordingCallback()
    /**
     * A getter, so each use reads the application of the currently running test.
     */
    private val application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startGame() {
        TestGame.installWallet("io.metamask")
        TestGame.start()
    }

    /** Plays the MetaMask app: takes the request it was sent and broadcasts reply(id). */
    private fun walletAnswers(reply: (String) -> String): JsonObject =
        walletRequest().also { walletSends(reply(it["id"].asString)) }

    /** The latest request that reached the MetaMask app. */
    private fun walletRequest(): JsonObject {
        // MetaMask requests are started from the application context, not from the game's
        // activity.
        val started = shadowOf(application).nextStartedActivity
        assertEquals("io.metamask", started.`package`)
        return JsonParser.parseString(started.getStringExtra("message")).asJsonObject
    }

    private fun walletSends(message: String) {
        application.sendBroadcast(Intent("io.metamask.androidsdk.REPLY").putExtra("message", message))
        // The broadcast is delivered on the main looper; idling it runs the plug-in's receiver
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `requestAccounts gives the address and getChainId the wallet's chain in decimal`() {
        plugin.requestAccounts("metamask", calls)
        // The first element of the result array becomes the address. The reply's hex chainId
        // "0x89" is kept, and getChainId later gives it as decimal 137.
        val request = walletAnswers { id -> """{"id":"$id","result":["0xabc"],"chainId":"0x89"}""" }
        plugin.getChainId("metamask", calls)

        assertEquals("eth_requestAccounts", request["method"].asString)
        // The request's params carry the dapp name and URL that were passed to initialize.
        assertEquals("""[{"name":"Test Game","url":"https://game.example"}]""", request["params"].toString())
        assertEquals(listOf("false eth_requestAccounts 0xabc", "false eth_chainId 137"), calls.calls)
    }

    @Test
    fun `personalSign and sendTransaction give the wallet's result`() {
        plugin.personalSign("metamask", "0xabc", "hello", calls)
        val sign = walletAnswers { id -> """{"id":"$id","result":"0xsignature"}""" }
        plugin.sendTransaction("metamask", "0x89", "0xabc", "0xdef", "0x01", calls)
        val send = walletAnswers { id -> """{"id":"$id","result":"0xhash"}""" }

        // The personal_sign params put the message first and the address second.
        assertEquals("""["hello","0xabc"]""", sign["params"].toString())
        // The hex chainId is passed through as given, and no value field is sent.
        assertEquals("""[{"from":"0xabc","to":"0xdef","data":"0x01","chainId":"0x89"}]""", send["params"].toString())
        assertEquals(listOf("false personal_sign 0xsignature", "false eth_sendTransaction 0xhash"), calls.calls)
    }

    @Test
    fun `a result keeps its own call's name when a newer call started before it came`() {
        plugin.personalSign("metamask", "0xabc", "hello", calls)
        val sign = walletRequest()
        plugin.swtichChain("metamask", "0x89", calls)
        // The reply's id belongs to the sign request, so it is reported as personal_sign even
        // though the switch started later. The switch gets no callback.
        walletSends("""{"id":"${sign["id"].asString}","result":"0xsignature"}""")
        assertEquals(listOf("false personal_sign 0xsignature"), calls.calls)
    }

    @Test
    fun `swtichChain and addChain send their params and give an empty success`() {
        plugin.swtichChain("metamask", "0x89", calls)
        val switch = walletAnswers { id -> """{"id":"$id","result":null}""" }
        plugin.addChain("metamask", TestGame.CHAIN_INFO, calls)
        val add = walletAnswers { id -> """{"id":"$id","result":null}""" }

        assertEquals("wallet_switchEthereumChain", switch["method"].asString)
        assertEquals("""[{"chainId":"0x89"}]""", switch["params"].toString())
        assertEquals("wallet_addEthereumChain", add["method"].asString)
        assertEquals(
            """[{"chainId":"0x89","chainName":"Polygon","rpcUrls":["https://rpc.example"],""" +
                """"blockExplorerUrls":["https://scan.example"],"nativeCurrency":{"name":"POL","symbol":"POL","decimals":18}}]""",
            add["params"].toString()
        )
        // A null result gives a success with empty data.
        assertEquals(listOf("false wallet_switchEthereumChain ", "false wallet_addEthereumChain "), calls.calls)
    }

    @Test
    fun `a wallet error reaches every caller as an error`() {
        val walletCalls = TestGame.walletCalls("metamask", calls)
        for ((_, call) in walletCalls) {
            call()
            // The wallet's error object passes unchanged into each method's error callback.
            walletAnswers { id -> """{"id":"$id","error":{"code":4100,"message":"Unauthorized"}}""" }
        }
        assertEquals(walletCalls.map { """true ${it.first} {"code":4100,"message":"Unauthorized"}""" }, calls.calls)
    }

    @Test
    fun `the wallet ending the session rejects the latest call`() {
        plugin.personalSign("metamask", "0xabc", "hello", calls)
        // The terminate event carries no id, yet it rejects the latest pending call with code
        // 4001.
        walletSends("""{"event":"terminate"}""")
        assertEquals(listOf("""true personal_sign {"code":4001,"message":"User rejected the request."}"""), calls.calls)
    }
}
