/*
 * Replacement for the MetaMask Android SDK's transport (the SDK is not served; the MetaMask app,
 * package io.metamask, is another program): requests go to the wallet app as an Intent, and the
 * wallet's replies come back as broadcasts. See EthereumViewModel for the message format.
 */
package io.metamask.androidsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

class ApplicationRepository(context: Context) {
    private val context: Context = context.applicationContext

    fun send(message: String) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setPackage(WALLET_PACKAGE)
                .putExtra(EXTRA_MESSAGE, message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun onReply(receive: (String) -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.getStringExtra(EXTRA_MESSAGE)?.let(receive)
            }
        }
        val filter = IntentFilter(ACTION_REPLY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    companion object {
        const val WALLET_PACKAGE = "io.metamask"
        const val ACTION_REPLY = "io.metamask.androidsdk.REPLY"
        const val EXTRA_MESSAGE = "message"
    }
}
