// Stand-in for Velocity's API (not served by any registry here): a client connection.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

/**
 * Velocity's also gives virtual host, activity and protocol version.
 */
public interface InboundConnection {
    InetSocketAddress getRemoteAddress();
}
