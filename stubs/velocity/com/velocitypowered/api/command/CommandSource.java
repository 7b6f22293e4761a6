// Stand-in for Velocity's API (not served by any registry here): who runs a command.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/**
 * Velocity gets hasPermission from PermissionSubject, which also has getPermissionValue; that is
 * absent here.
 */
public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
