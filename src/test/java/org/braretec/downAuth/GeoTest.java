/*
 * Drives DownAuth's geo/ASN features against a loopback HttpServer acting as the provider, where
 * NETWORKS maps each known IP to a country and ASN and any other IP gets a success:false body.
 * Each test starts a fresh server on a free port and appends a geo line pointing at it to the
 * harness yaml. Covered: geo alerts on online logins, ASN blocks and network-change kicks during
 * an outage, per-subnet and per-ASN failure limits, and the lookup cache.
 */
package org.braretec.downAuth;

import static org.braretec.downAuth.Harness.ADMIN;
import static org.braretec.downAuth.Harness.P1;
import static org.braretec.downAuth.Harness.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.braretec.downAuth.geo.GeoInfo;
import org.braretec.downAuth.geo.HttpGeoService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Geo/ASN jobs against a loopback provider answering like the geo stand-in; 192.0.2.99 answers HTTP 500. */
class GeoTest {
    private static final String P2 = "22222222-2222-3333-4444-555555555555";
    private static final Map<String, String> NETWORKS = Map.of(
            "203.0.113.5", "DE 64512", "203.0.113.6", "DE 64512", "203.0.113.7", "DE 64512",
            "203.0.113.200", "DE 64513", "198.51.100.5", "FR 64512", "198.51.100.9", "FR 64512", "192.0.2.1", "US 64514");

    @TempDir Path root;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private String geo;

    @BeforeEach
    void startProvider() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String ip = exchange.getRequestURI().getPath().substring(1);
            // An unknown IP maps to "", which splits into one element, so net.length < 2 selects
            // the failure body.
            String[] net = NETWORKS.getOrDefault(ip, "").split(" ");
            byte[] body = (net.length < 2 ? "{\"success\":false}" : "{\"success\":true,\"ip\":\"" + ip + "\",\"country_code\":\""
                    + net[0] + "\",\"connection\":{\"asn\":" + net[1] + ",\"org\":\"Example\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ip.equals("192.0.2.99") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The two-space indent places the key under monitoring:, so it must directly follow UP or
        // DOWN and come before any other section, as the tests append it.
        geo = "  geo-provider-url: \"http://127.0.0.1:" + server.getAddress().getPort() + "/{ip}\"\n";
    }

    @AfterEach
    void stopProvider() {
        server.stop(0);
    }

    @Test
    void onlineLoginRecordsGeoAndAlertsOnChange() throws Exception {
        try (Harness h = new Harness(root, Harness.UP + geo)) {
            // Admin connects first so the alert has a recipient; p1's first login records DE
            // 64512.
            h.run(login("admin", ADMIN, "192.0.2.1 admin"), login("p1", P1, "203.0.113.5"));
            assertEquals("joined p1 " + P1 + " online properties=1\nadmin <- DownAuth: Geo/ASN change for p1 (DE->DE, ASN 64512->64513)\n",
                    h.run(login("p1", P1, "203.0.113.200")));
            assertTrue(h.audit().contains("GEO_CHANGE username=p1 uuid=" + P1
                    + " ip=203.0.113.200 fromCountry=DE toCountry=DE fromASN=64512 toASN=64513"));
            h.close();
            assertEquals("DE 64513", h.session(P1).get("countryCode").getAsString() + " " + h.session(P1).get("asnNumber"));
        }
    }

    @Test
    void outageDeniesBlockedAsnAndKicksFallbackFromChangedAsn() throws Exception {
        String p1 = login("p1", P1, "203.0.113.5");
        String p2 = login("p2", P2, "192.0.2.1");
        // geo is set while seeding so each cached session stores the network it was seen on.
        Harness.seed(root, geo, p1, p1, p1, p2, p2, p2);
        try (Harness h = new Harness(root, Harness.DOWN + geo + "security:\n  deny-on-geo-change: true\n  blocked-asns: [64514]\n")) {
            // p2 has three logins but its ASN 64514 is blocked. The player sees a generic denial
            // while the listener reason names the ASN.
            assertEquals("denied p2: Connection denied (network policy).\n", h.run(p2));
            assertEquals(List.of("onMojangAuthFailed p2: Blocked ASN 64514"), h.recorder.seen);
            String kicked = "joined p1 " + P1 + " offline properties=1\n"
                    + "kicked p1: Connection denied due to location or network change. Please try again later.\n";
            assertEquals(kicked, h.run(login("p1", P1, "203.0.113.200")));
            // The kicked login did not overwrite the stored network, which the DE 64512 read after
            // close confirms.
            assertEquals(kicked, h.run(login("p1", P1, "203.0.113.200")), "the reconnect is still a change");
            h.close();
            assertEquals("DE 64512", h.session(P1).get("countryCode").getAsString() + " " + h.session(P1).get("asnNumber"));
        }
    }

    @Test
    void failuresPerSubnetAndPerAsnAreRateLimited() throws Exception {
        Harness.seed(root, geo, login("p1", P1, "203.0.113.5"));
        try (Harness h = new Harness(root, Harness.DOWN + geo
                + "security:\n  max-failed-attempts-per-subnet: 2\n  max-failed-attempts-per-asn: 3\n")) {
            // p1 has only one cached login, so both attempts fail, counting two failures for
            // 203.0.113.x and for ASN 64512.
            h.run(login("p1", P1, "203.0.113.5"), login("p1", P1, "203.0.113.6"));
            assertEquals("denied q: Rate limited. Try later.\n", h.run("login q - 203.0.113.7"));
            assertTrue(h.run(login("p1", P1, "198.51.100.5")).contains("session has expired"), "another subnet is not limited");
            // 198.51.100.x has one failure, under the subnet limit of 2, so this denial comes from
            // ASN 64512 reaching its limit of 3.
            assertEquals("denied q: Rate limited. Try later.\n", h.run("login q - 198.51.100.9"));
        }
    }

    @Test
    void lookupsAreCachedForTheTtlAndFailuresGiveNothing() {
        HttpGeoService service = new HttpGeoService(null, 2000, "http://127.0.0.1:" + server.getAddress().getPort() + "/{ip}", 60);
        GeoInfo first = service.lookup("203.0.113.5");
        assertEquals("DE 64512", first.getCountryCode() + " " + first.getAsnNumber());
        // The repeat lookup returns an equal result without a second request, as the counter
        // checks.
        assertEquals(first, service.lookup("203.0.113.5"));
        assertEquals(1, requests.get());
        // Both the success:false body for an unknown IP and the error status give null.
        assertNull(service.lookup("10.1.2.3"));
        assertNull(service.lookup("192.0.2.99"));
    }
}
