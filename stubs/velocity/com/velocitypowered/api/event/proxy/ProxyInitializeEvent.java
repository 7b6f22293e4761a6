// Stand-in for Velocity's API (not served by any registry here): fired once all plugins are loaded.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
