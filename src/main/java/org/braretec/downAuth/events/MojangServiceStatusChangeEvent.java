package org.braretec.downAuth.events;

/**
 * Immutable pair of a Mojang availability flag and a timestamp, both set only by the constructor
 * and read through getters.
 */
public final class MojangServiceStatusChangeEvent {
    private final boolean available;
    private final long timestamp;

    public MojangServiceStatusChangeEvent(boolean available, long timestamp) {
        this.available = available;
        this.timestamp = timestamp;
    }

    public boolean isAvailable() {
        return available;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
