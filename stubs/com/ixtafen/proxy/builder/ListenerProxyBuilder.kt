// Publisher helper (proxy library): base of the ad listener proxy builders.
package com.ixtafen.proxy.builder

/**
 * Builds one listener of type L that passes every callback to the proxies added here (bookkeeping
 * such as Adjust LTV events), then to the wrapped listener. A subclass writes createListener, whose
 * callbacks each go through notifyListeners.
 */
abstract class ListenerProxyBuilder<L>(private val listener: L?) {
    private val proxies = ArrayList<L>()

    protected abstract fun createListener(): L

    protected fun notifyListeners(call: L.() -> Unit) {
        proxies.forEach { it.call() }
        listener?.call()
    }

    fun addProxy(proxy: L) {
        proxies.add(proxy)
    }

    fun addAction(action: L) = addProxy(action)

    fun build(): L = createListener()
}
