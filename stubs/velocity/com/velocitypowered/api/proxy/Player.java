// Stand-in for Velocity's API (not served by any registry here): a connected player.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.util.GameProfile;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * Velocity's Player has far more, such as getGameProfile; only these four are declared.
 */
public interface Player extends CommandSource, InboundConnection {
    UUID getUniqueId();

    String getUsername();

    List<GameProfile.Property> getGameProfileProperties();

    void disconnect(Component reason);
}
