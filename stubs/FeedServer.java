/*
 * Stand-in for the podcast's feed and episode host (https://podcast-feed.example/...) and for its
 * site's cover (https://podcast-site.example/cover.jpg), which can't be reached here. It serves
 * the files of one folder over HTTPS: the bytes of the file asked for, with single byte ranges
 * as a media player asks for them, and 404 for anything else. The query string is ignored, so
 * several episode URLs can share one audio file.
 *
 *   java stubs/FeedServer.java <folder> <keystore.p12> <password> [port]
 *
 * The keystore holds the certificate for both host names; the client JVM trusts it and maps
 * them to 127.0.0.1 (see README). The server stops when its standard input closes.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Pattern range = Pattern.compile("bytes=(\\d+)-(\\d*)");
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            int from = 0, to = bytes.length - 1, status = 200;
            String asked = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = asked == null ? null : range.matcher(asked);
            if (m != null && m.matches()) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".rss") ? "application/rss+xml"
                : file.toString().endsWith(".jpg") ? "image/jpeg" : "audio/mpeg");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, head ? -1 : to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) out.write(bytes, from, to - from + 1);
            }
        });
        server.start();
        System.out.println("FeedServer: serving " + root + " on 127.0.0.1:" + port);
        while (System.in.read() != -1) { }
        server.stop(0);
    }
}
