// Stand-in for Velocity's API (not served by any registry here): fired when the proxy stops.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
