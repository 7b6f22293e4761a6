// Stand-in for Velocity's API (not served by any registry here): a command's alias.
package com.velocitypowered.api.command;

public final class CommandMeta {
    private final String alias;

    CommandMeta(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public static final class Builder {
        private final String alias;

        Builder(String alias) {
            this.alias = alias;
        }

        public CommandMeta build() {
            return new CommandMeta(alias);
        }
    }
}
