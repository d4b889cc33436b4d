/*
 * Drives the plug-in's "coinbase" provider with org.toshi installed. Each test plays the wallet
 * app: it reads the request from the intent the activity started for result and returns a reply
 * URI as that activity result. The tests check the request JSON (kind, callback URL, action
 * methods and params), how action results become callback data, and how per-action errors and
 * whole-request failures become error callbacks. walletAnswers must follow each call, because each
 * call leaves exactly one request waiting to be answered.
 */
package world.iskra.android.unity.plugin.web3

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import world.iskra.android.unity.plugin.IskraUnityPlugin
import world.iskra.android.unity.plugin.RecordingCallback
import world.iskra.android.unity.plugin.TestGame

@RunWith(RobolectricTestRunner::class)
class CoinbaseWalletConnectorTest {
    private val plugin = IskraUnityPlugin.instance()
    private val calls = RecordingCallback()
    private lateinit var activity: Activity

    /**
     * The lambdas call the plug-in only when invoked, so building the list before startGame runs
     * is fine.
     */
    private val walletCalls = TestGame.walletCalls("coinbase", calls)

    @Before
    fun startGame() {
        TestGame.installWallet("org.toshi")
        activity = TestGame.start()
    }

    /** Plays the wallet app: reads the request it was sent and answers with reply(id). */
    private fun walletAnswers(reply: (String) -> String): JsonObject {
        // Requests go to the wallet through startActivityForResult from the game's activity.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("org.toshi", started.intent.`package`)
        val message = JsonParser.parseString(started.intent.getStringExtra("message")).asJsonObject
        // The reply is the request's callback URL with query parameter p holding the reply JSON,
        // which is the form CoinbaseWalletSDK.handleResponse reads.
        val uri = Uri.parse(message["callback"].asString).buildUpon()
            .appendQueryParameter("p", reply(message["id"].asString)).build()
        // Returns the URI to the plug-in as the data of a RESULT_OK activity result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return message
    }

    /**
     * Builds a reply with one entry per action. For example, results("A") with id "x" gives
     * {"id":"x","results":[A]}.
     */
    private fun results(vararg results: String) = { id: String -> """{"id":"$id","results":[${results.joinToString()}]}""" }

    @Test
    fun `requestAccounts runs the handshake and getChainId gives its network id`() {
        // Called before any handshake, this gets error 4900 "not connected".
        plugin.getChainId("coinbase", calls)
        plugin.requestAccounts("coinbase", calls)
        // The handshake's account supplies both answers: its address becomes the requestAccounts
        // data, and its networkId 137 becomes getChainId's answer.
        val message = walletAnswers(results("""{"result":{"chain":"polygon","networkId":137,"address":"0xabc"}}"""))
        plugin.getChainId("coinbase", calls)

        assertEquals("handshake", message["kind"].asString)
        // The callback URL is the dapp URL that was passed to initialize.
        assertEquals("https://game.example", message["callback"].asString)
        assertEquals("eth_requestAccounts", message["actions"].asJsonArray[0].asJsonObject["method"].asString)
        assertEquals(
            listOf(
                """true eth_chainId {"code":4900,"message":"Ethereum provider not connected"}""",
                "false eth_requestAccounts 0xabc",
                "false eth_chainId 137"
            ),
            calls.calls
        )
    }

    @Test
    fun `personalSign and sendTransaction give the unquoted value`() {
        plugin.personalSign("coinbase", "0xabc", "hello", calls)
        val sign = walletAnswers(results("""{"result":"0xsignature"}"""))
        // The chain id "137" goes into the params unchanged. The call has no value argument, and
        // the params carry value "0".
        plugin.sendTransaction("coinbase", "137", "0xabc", "0xdef", "0x01", calls)
        val send = walletAnswers(results("""{"result":"0xhash"}"""))

        assertEquals("""{"address":"0xabc","message":"hello"}""", sign["actions"].asJsonArray[0].asJsonObject["params"].toString())
        assertEquals(
            """{"fromAddress":"0xabc","to":"0xdef","value":"0","data":"0x01","chainId":"137"}""",
            send["actions"].asJsonArray[0].asJsonObject["params"].toString()
        )
        assertEquals(listOf("false personal_sign 0xsignature", "false eth_sendTransaction 0xhash"), calls.calls)
    }

    @Test
    fun `swtichChain and addChain give an empty success`() {
        plugin.swtichChain("coinbase", "0x89", calls)
        // A null result gives a success with empty data.
        val switch = walletAnswers(results("""{"result":null}"""))
        plugin.addChain("coinbase", TestGame.CHAIN_INFO, calls)
        val add = walletAnswers(results("""{"result":null}"""))

        assertEquals("""{"chainId":"0x89"}""", switch["actions"].asJsonArray[0].asJsonObject["params"].toString())
        // addChain parses CHAIN_INFO into typed fields, including nativeCurrency with its numeric
        // decimals.
        val params = add["actions"].asJsonArray[0].asJsonObject["params"].asJsonObject
        assertEquals("Polygon", params["chainName"].asString)
        assertEquals("""{"name":"POL","symbol":"POL","decimals":18}""", params["nativeCurrency"].toString())
        assertEquals(listOf("false wallet_switchEthereumChain ", "false wallet_addEthereumChain "), calls.calls)
    }

    @Test
    fun `a wallet error reaches every caller as an error`() {
        // Each of the five wallet calls is answered before the next one starts.
        for ((_, call) in walletCalls) {
            call()
            // A per-action error object reaches the callback unchanged as the error data.
            walletAnswers(results("""{"error":{"code":4001,"message":"User denied"}}"""))
        }
        assertEquals(walletCalls.map { """true ${it.first} {"code":4001,"message":"User denied"}""" }, calls.calls)
    }

    @Test
    fun `a failed request reports code -1`() {
        for ((_, call) in walletCalls) {
            call()
            // A failure of the whole request is reported as code -1, with the failure text as the
            // message.
            walletAnswers { id -> """{"id":"$id","failure":"Wallet locked"}""" }
        }
        assertEquals(walletCalls.map { """true ${it.first} {"code":-1,"message":"Wallet locked"}""" }, calls.calls)
    }
}
