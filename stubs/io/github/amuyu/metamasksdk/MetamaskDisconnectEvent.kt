/*
 * Replacement for the MetaMask SDK variant's disconnect listener (no package of it is served):
 * EthereumViewModel calls it when the wallet ends the session.
 */
package io.github.amuyu.metamasksdk

interface MetamaskDisconnectEvent {
    fun onDisconnect()
}
