/*
 * Resolves an IP to country and ASN over HTTP. It puts the IP into a URL template, sends a
 * blocking GET with Java's HttpClient and reads the JSON body with Gson. Successful results are
 * cached per IP in a concurrent map until a fixed expiry. Every failure (bad input, transport
 * error, non-2xx status, a provider "success": false, unparsable JSON) yields null and is neither
 * cached nor thrown, so callers see no geo data and retry on the next call.
 */
package org.braretec.downAuth.geo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class HttpGeoService implements GeoService {
    private final Logger logger;
    private final HttpClient client;
    private final int timeoutMillis;
    private final String providerUrlTemplate;

    /**
     * Cache lifetime in milliseconds; zero turns caching off, because lookup only stores entries
     * when this is positive.
     */
    private final long ttlMillis;
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /**
     * The expiry is an absolute time in milliseconds from System.currentTimeMillis, not a
     * duration.
     */
    private static class CacheEntry {
        final GeoInfo info;
        final long expiry;
        CacheEntry(GeoInfo info, long expiry) { this.info = info; this.expiry = expiry; }
    }

    public HttpGeoService(Logger logger, int timeoutMillis, String providerUrlTemplate, int ttlSeconds) {
        this.logger = logger;
        this.timeoutMillis = timeoutMillis;
        this.providerUrlTemplate = providerUrlTemplate != null ? providerUrlTemplate : "https://ipwho.is/{ip}?fields=ip,country_code,connection";
        // Negative TTLs clamp to 0. The multiply is done in long, so large second counts cannot
        // overflow int; 300 s becomes 300000 ms.
        this.ttlMillis = Math.max(0, ttlSeconds) * 1000L;
        // The same timeout bounds both the connect phase here and the whole request below.
        this.client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(timeoutMillis))
            .build();
    }

    @Override
    public GeoInfo lookup(String ip) {
        // Empty or null input returns at once, without touching the cache or the network.
        if (ip == null || ip.isEmpty()) return null;
        long now = System.currentTimeMillis();
        CacheEntry ce = cache.get(ip);
        // A hit needs now to be strictly before expiry. An entry stored at t=1000 with a 300000 ms
        // TTL expires at 301000, and a lookup at 301000 goes to the network and overwrites it.
        if (ce != null && now < ce.expiry) {
            return ce.info;
        }
        try {
            // The IP is inserted as is, without encoding; if the result is not a valid URI,
            // URI.create throws and the catch below returns null.
            String url = providerUrlTemplate.replace("{ip}", ip);
            URI uri = URI.create(url);
            HttpRequest req = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofMillis(timeoutMillis))
                .GET()
                .build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Non-2xx responses return null and are not cached.
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) return null;
            JsonObject obj = JsonParser.parseString(resp.body()).getAsJsonObject();
            // ipwho.is format: {"success":true, "country_code":"US", "connection":{"asn":15169, "org":"Google"}}
            JsonElement successEl = obj.get("success");
            // Only an explicit false rejects the response; a body with no success field is
            // accepted.
            if (successEl != null && successEl.isJsonPrimitive() && !successEl.getAsBoolean()) {
                return null;
            }
            String country = obj.has("country_code") && !obj.get("country_code").isJsonNull() ? obj.get("country_code").getAsString() : null;
            Integer asn = null;
            String asName = null;
            if (obj.has("connection") && obj.get("connection").isJsonObject()) {
                JsonObject con = obj.getAsJsonObject("connection");
                if (con.has("asn") && !con.get("asn").isJsonNull()) {
                    // A non-numeric ASN leaves asn null instead of failing the whole lookup.
                    try { asn = con.get("asn").getAsInt(); } catch (Exception ignored) {}
                }
                if (con.has("org") && !con.get("org").isJsonNull()) {
                    asName = con.get("org").getAsString();
                }
            }
            GeoInfo info = new GeoInfo(ip, country, asn, asName);
            // Only parsed results reach the cache; an expired entry for the same IP is replaced
            // here.
            if (ttlMillis > 0) cache.put(ip, new CacheEntry(info, now + ttlMillis));
            return info;
        } catch (Exception e) {
            // The logger may be null; failures are logged at debug level only.
            if (logger != null) logger.debug("Geo lookup failed for {}: {}", ip, e.toString());
            return null;
        }
    }
}
