/*
 * Stores what a proxy remembers about one player's past authentication: identity, last address,
 * timestamps, a login count, profile properties, optional network details and an optional PIN
 * hash. isValid, matchesIp and matchesUsername test a stored record against a new connection.
 * toGameProfile and setPropertiesFromGameProfile convert between the Velocity profile property
 * type and the stored ProfileProperty list, so a cached record can be turned back into a full
 * profile. Fields are plain mutable state with no synchronization, so callers share and update one
 * instance through the setters.
 */
package org.braretec.downAuth.model;

import com.velocitypowered.api.util.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class CachedSession {

    private UUID playerUuid;
    private String username;
    private String lastKnownIp;
    private long firstAuthTimestamp;
    private long lastAuthTimestamp;
    private long lastSeenTimestamp;
    private int successfulLogins;

    /**
     * Starts as an empty list so toGameProfile can iterate a freshly built record;
     * setProperties(null) would make toGameProfile throw a NullPointerException.
     */
    private List<ProfileProperty> properties = new ArrayList<>();

    // Optional enrichment fields
    private String countryCode;
    private Integer asnNumber;
    private String asName;

    // Optional per-account PIN hash (hex-encoded SHA-256)
    private String pinHash;

    /**
     * Leaves the UUID and username null and every timestamp at zero, so isValid passes only when
     * maxAgeMillis covers the whole time since the epoch.
     */
    public CachedSession() {
    }

    /**
     * All three timestamps get the same instant and successfulLogins starts at zero, so a new
     * record fails any positive login-history minimum until it is incremented.
     */
    public CachedSession(UUID playerUuid, String username) {
        this.playerUuid = playerUuid;
        this.username = username;
        long now = System.currentTimeMillis();
        this.firstAuthTimestamp = now;
        this.lastAuthTimestamp = now;
        this.lastSeenTimestamp = now;
    }

    /**
     * Only lastAuthTimestamp counts, not lastSeenTimestamp, and the boundary is inclusive; with
     * maxAgeMillis 86,400,000 (24 hours), a record authenticated exactly 24 hours ago still
     * passes.
     */
    public boolean isValid(long maxAgeMillis) {
        long cutoff = System.currentTimeMillis() - maxAgeMillis;
        return lastAuthTimestamp >= cutoff;
    }

    /**
     * With strict checking off every address matches. Objects.equals also treats two nulls as a
     * match. Otherwise a range match falls back to comparing the first three dot-separated parts.
     */
    public boolean matchesIp(String ip, boolean strictIpCheck, boolean allowRangeMatch) {
        if (!strictIpCheck) {
            return true;
        }

        if (Objects.equals(lastKnownIp, ip)) {
            return true;
        }

        if (allowRangeMatch) {
            return isSame24(lastKnownIp, ip);
        }

        return false;
    }

    /**
     * The comparison ignores case, and a null argument gives false because equalsIgnoreCase(null)
     * is false.
     */
    public boolean matchesUsername(String username) {
        return this.username != null && this.username.equalsIgnoreCase(username);
    }

    private boolean isSame24(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String[] p1 = a.split("\\.");
        String[] p2 = b.split("\\.");
        if (p1.length < 3 || p2.length < 3) {
            return false;
        }
        return p1[0].equals(p2[0]) && p1[1].equals(p2[1]) && p1[2].equals(p2[2]);
    }

    /**
     * Builds a new profile and property list on each call from the stored UUID, username and
     * properties.
     */
    public GameProfile toGameProfile() {
        List<GameProfile.Property> props = new ArrayList<>();
        for (ProfileProperty p : properties) {
            props.add(new GameProfile.Property(p.getName(), p.getValue(), p.getSignature()));
        }
        return new GameProfile(playerUuid, username, props);
    }

    public void incrementSuccessfulLogins() {
        this.successfulLogins++;
    }

    /**
     * Replaces the list instead of mutating the old one, and a null argument leaves an empty list.
     */
    public void setPropertiesFromGameProfile(List<GameProfile.Property> props) {
        List<ProfileProperty> list = new ArrayList<>();
        if (props != null) {
            for (GameProfile.Property p : props) {
                list.add(new ProfileProperty(p.getName(), p.getValue(), p.getSignature()));
            }
        }
        this.properties = list;
    }

    // Getters / Setters

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public void setPlayerUuid(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLastKnownIp() {
        return lastKnownIp;
    }

    public void setLastKnownIp(String lastKnownIp) {
        this.lastKnownIp = lastKnownIp;
    }

    public long getFirstAuthTimestamp() {
        return firstAuthTimestamp;
    }

    public void setFirstAuthTimestamp(long firstAuthTimestamp) {
        this.firstAuthTimestamp = firstAuthTimestamp;
    }

    public long getLastAuthTimestamp() {
        return lastAuthTimestamp;
    }

    public void setLastAuthTimestamp(long lastAuthTimestamp) {
        this.lastAuthTimestamp = lastAuthTimestamp;
    }

    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    public void setLastSeenTimestamp(long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public int getSuccessfulLogins() {
        return successfulLogins;
    }

    public void setSuccessfulLogins(int successfulLogins) {
        this.successfulLogins = successfulLogins;
    }

    /**
     * Returns the stored list itself, so changes by the caller are seen by toGameProfile.
     */
    public List<ProfileProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<ProfileProperty> properties) {
        this.properties = properties;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getAsnNumber() {
        return asnNumber;
    }

    public void setAsnNumber(Integer asnNumber) {
        this.asnNumber = asnNumber;
    }

    public String getAsName() {
        return asName;
    }

    public void setAsName(String asName) {
        this.asName = asName;
    }

    public String getPinHash() {
        return pinHash;
    }

    public void setPinHash(String pinHash) {
        this.pinHash = pinHash;
    }
}
