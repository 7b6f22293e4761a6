package org.braretec.downAuth.model;

/**
 * A game profile property (e.g. textures) as stored in the cached session.
 */
public class ProfileProperty {
    private String name;
    private String value;
    private String signature;

    public ProfileProperty(String name, String value, String signature) {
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
