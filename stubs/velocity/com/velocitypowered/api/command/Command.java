// Stand-in for Velocity's API (not served by any registry here): a registered command.
package com.velocitypowered.api.command;

public interface Command {
}
