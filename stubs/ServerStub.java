/*
 * Stand-in for the web server at SERVERURL, which is outside code: it lets the program's POSTs be
 * seen and answered here. Run it with `java stubs/ServerStub.java [port]` (default 8080, the port
 * in config.properties). Each POST's form fields are decoded and printed on one line, and the
 * answer is made from what was received.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            // The program form-encodes with ISO-8859-1, so it is decoded with the same charset.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.ISO_8859_1));
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + fields);
            byte[] answer = ("received " + fields.get("data") + " from " + fields.get("ip") + " port " + fields.get("port"))
                    .getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Stand-in web server listening on port " + port);
    }
}
