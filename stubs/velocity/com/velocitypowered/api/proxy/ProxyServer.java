// Stand-in for Velocity's API (not served by any registry here): the proxy as plugins see it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;

/**
 * Velocity's also finds a player by name or UUID; only the full list is here.
 */
public interface ProxyServer {
    EventManager getEventManager();

    Scheduler getScheduler();

    CommandManager getCommandManager();

    Collection<Player> getAllPlayers();
}
