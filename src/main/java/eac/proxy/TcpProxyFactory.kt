/*
 * Supplies TcpProxy instances for a port; subclasses may override create.
 */
package eac.proxy

import eac.common.TcpProxy

open class TcpProxyFactory {

    open fun create(port: Int): TcpProxy {
        return TcpProxy(
            port = port
        )
    }

}
