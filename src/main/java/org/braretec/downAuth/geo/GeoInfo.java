/*
 * Immutable result of one geo lookup for an IP. Country code, ASN and AS name can each be null
 * when the provider omits them; the ASN is a boxed Integer so that absence is representable.
 */
package org.braretec.downAuth.geo;

public class GeoInfo {
    private final String ip;
    private final String countryCode;
    private final Integer asnNumber;
    private final String asName;

    public GeoInfo(String ip, String countryCode, Integer asnNumber, String asName) {
        this.ip = ip;
        this.countryCode = countryCode;
        this.asnNumber = asnNumber;
        this.asName = asName;
    }

    public String getIp() {
        return ip;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Integer getAsnNumber() {
        return asnNumber;
    }

    public String getAsName() {
        return asName;
    }
}
