/*
 * Checks the shared plug-in instance through its public calls on a Robolectric device. It covers
 * wallet detection and the store page opened for a missing wallet, the encrypted auth token from
 * storage through removal, and how requestAccounts and runSchemeIntent report a missing or
 * unsupported wallet. Each test first runs TestGame.start, which creates the host activity and
 * initializes the plug-in. Outcomes are read from the activity's started intents, from
 * SharedPreferences, and from the "error method data" lines that RecordingCallback collects.
 */
package world.iskra.android.unity.plugin

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IskraUnityPluginTest {
    /**
     * instance() returns the same object on each call, as the first test asserts, so this field
     * and the plug-in that TestGame initializes are one object.
     */
    private val plugin = IskraUnityPlugin.instance()
    private val calls = RecordingCallback()
    /**
     * The error payload for a provider the plug-in does not support. requestAccounts throws it as
     * an exception message, while runSchemeIntent passes it to the callback.
     */
    private val notSupported = """{"code":"NOT_SUPPORTED","message":"not supported walletProvider:phantom"}"""

    /**
     * The private preferences file where storeAuthToken keeps the encrypted token under the key
     * "accessToken". Reading it directly shows the stored form, not the decrypted one.
     */
    private fun tokenStore() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("world.iskra.android.unity.plugin.accesstoken", Context.MODE_PRIVATE)

    @Test
    fun `initialize joins the one plug-in to the activity Unity started`() {
        // Only this package gets a launcher activity, so "metamask" counts as installed and
        // "coinbase" does not.
        TestGame.installWallet("io.metamask")
        val activity = TestGame.start()
        assertSame(plugin, IskraUnityPlugin.instance())
        assertTrue(plugin.isExistsWallet("metamask"))
        // Checking an installed wallet starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        assertFalse(plugin.isExistsWallet("coinbase"))
        // A missing supported wallet opens its market page; "coinbase" maps to the package
        // org.toshi.
        assertEquals(Uri.parse("market://details?id=org.toshi"), shadowOf(activity).nextStartedActivity.data)
        assertFalse(plugin.isExistsWallet("phantom"))
    }

    @Test
    fun `without a market app the store page opens on the web`() {
        val activity = TestGame.start()
        // Only the web store URL gets a resolver, and activity checks are on, so the market: URI
        // cannot be started and the plug-in has to fall back to this page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=io.metamask"))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        assertFalse(plugin.isExistsWallet("metamask"))
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun `the auth token is stored encrypted, read back and removed`() {
        TestGame.start()
        assertNull(plugin.readAuthToken())
        plugin.storeAuthToken("token-123")
        val stored = tokenStore().getString("accessToken", null)!!
        // The plaintext must not appear in the stored value.
        assertFalse(stored.contains("token-123"))
        assertEquals("token-123", plugin.readAuthToken())
        plugin.storeAuthToken("token-123")
        // Storing the same token again gives a different stored string, so encryption is not
        // deterministic.
        assertNotEquals(stored, tokenStore().getString("accessToken", null))

        plugin.removeAuthToken()
        assertNull(plugin.readAuthToken())
    }

    @Test
    fun `an undecryptable token is wiped and the error reaches the caller`() {
        TestGame.start()
        plugin.storeAuthToken("token-123")
        // Losing the salt loses the key that the stored token was encrypted with.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("world.iskra.android.unity.plugin.sharedpreference.encryptionsalt", Context.MODE_PRIVATE)
            .edit().clear().commit()

        // The first read after the key is lost throws. The second read returns null, which shows
        // that the failed read also removed the stored token.
        assertThrows(RuntimeException::class.java) { plugin.readAuthToken() }
        assertNull(plugin.readAuthToken())
    }

    @Test
    fun `requestAccounts sends a missing wallet to the store and rejects an unknown one`() {
        val activity = TestGame.start()
        // A missing wallet is reported through the callback with error=true and
        // NOT_INSTALLED_WALLET, and its store page is also opened.
        plugin.requestAccounts("metamask", calls)
        assertEquals(
            listOf("""true eth_requestAccounts {"code":"NOT_INSTALLED_WALLET","message":"Cannot find wallet metamask"}"""),
            calls.calls
        )
        assertEquals(Uri.parse("market://details?id=io.metamask"), shadowOf(activity).nextStartedActivity.data)

        // An unsupported provider is not reported through the callback; requestAccounts throws
        // IllegalArgumentException carrying the error JSON.
        val unknown = assertThrows(IllegalArgumentException::class.java) { plugin.requestAccounts("phantom", calls) }
        assertEquals(notSupported, unknown.message)
    }

    @Test
    fun `runSchemeIntent starts the url for an installed wallet only`() {
        TestGame.installWallet("io.metamask")
        val activity = TestGame.start()
        plugin.runSchemeIntent("metamask", "intent://dapp/game.example#Intent;scheme=metamask;package=io.metamask;end", calls)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("io.metamask", started.`package`)
        assertEquals(Uri.parse("metamask://dapp/game.example"), started.data)

        plugin.runSchemeIntent("coinbase", "cbwallet://dapp", calls)
        plugin.runSchemeIntent("phantom", "phantom://dapp", calls)
        assertEquals(
            listOf(
                "false runSchemeIntent ",
                """true runSchemeIntent {"code":"NOT_INSTALLED_WALLET","message":"Cannot find wallet coinbase"}""",
                "true runSchemeIntent $notSupported"
            ),
            calls.calls
        )
        // Unlike requestAccounts, a missing wallet here opens no store page, and the failing calls
        // start nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
