// Stand-in for Velocity's API (not served by any registry here): a command taking its arguments as strings.
package com.velocitypowered.api.command;

/**
 * Velocity's version also has suggest and hasPermission defaults; this one lacks them.
 */
public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
