// Stand-in for Velocity's API (not served by any registry here): a player's UUID, name and profile properties.
package com.velocitypowered.api.util;

import java.util.List;
import java.util.UUID;

public final class GameProfile {
    private final UUID id;
    private final String name;
    private final List<Property> properties;

    public GameProfile(UUID id, String name, List<Property> properties) {
        // A null id or name is stored here without a check, unlike Velocity, which rejects either
        // with a NullPointerException.
        this.id = id;
        this.name = name;
        this.properties = List.copyOf(properties);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public static final class Property {
        private final String name;
        private final String value;
        private final String signature;

        public Property(String name, String value, String signature) {
            this.name = name;
            this.value = value;
            this.signature = signature;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getSignature() {
            return signature;
        }
    }
}
