/*
 * Maps an IP string to GeoInfo; callers treat null as no data.
 */
package org.braretec.downAuth.geo;

public interface GeoService {
    GeoInfo lookup(String ip);
}
