// Stand-in for Velocity's API (not served by any registry here): registers commands and runs them by alias.
package com.velocitypowered.api.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    public void register(CommandMeta meta, Command command) {
        commands.put(meta.getAlias(), command);
    }

    /** Runs /alias for the source; false when no such command is registered. */
    public boolean execute(CommandSource source, String alias, String[] arguments) {
        Command command = commands.get(alias);
        if (!(command instanceof SimpleCommand simple)) {
            return false;
        }
        simple.execute(new Call(source, arguments));
        return true;
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }
}
