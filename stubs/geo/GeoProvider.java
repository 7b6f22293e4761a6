// Stand-in for the public geo/ASN provider (ipwho.is), which no machine here can reach.
// Answers GET /<ip> on 127.0.0.1 from the network table (networks.txt), in the shape HttpGeoService reads:
// {"success":true,"ip":...,"country_code":...,"connection":{"asn":...,"org":...}}, or {"success":false}.
// Run from the project root: java stubs/geo/GeoProvider.java <port> [table file]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class GeoProvider {

    record Network(byte[] prefix, int bits, String country, int asn, String org) {
        boolean contains(byte[] address) {
            if (address.length != prefix.length) return false;
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((address[i / 8] & mask) != (prefix[i / 8] & mask)) return false;
            }
            return true;
        }
    }

    public static void main(String[] args) throws IOException {
        List<Network> table = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/geo/networks.txt"))) {
            String[] f = line.trim().split("\\s+", 4);
            if (f.length < 4 || f[0].startsWith("#")) continue;
            String[] cidr = f[0].split("/");
            table.add(new Network(InetAddress.getByName(cidr[0]).getAddress(), Integer.parseInt(cidr[1]),
                    f[1], Integer.parseInt(f[2]), f[3]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring(1);
            String body = "{\"success\":false}";
            // literal addresses only: a name must not trigger a DNS lookup
            try {
                byte[] address = ip.matches("[0-9.]+|.*:.*") ? InetAddress.getByName(ip).getAddress() : new byte[0];
                // Only networks in the table are known, and the first matching line answers, so
                // any other address gets success false even where the public service would locate
                // it.
                for (Network n : table) {
                    if (n.contains(address)) {
                        body = "{\"success\":true,\"ip\":\"" + ip + "\",\"country_code\":\"" + n.country()
                                + "\",\"connection\":{\"asn\":" + n.asn() + ",\"org\":\"" + n.org() + "\"}}";
                        break;
                    }
                }
            } catch (IOException e) {
                // not an address: not found
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Geo provider stand-in on http://127.0.0.1:" + args[0] + "/{ip} with " + table.size() + " networks");
    }
}
