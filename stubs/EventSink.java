// Stand-in for Segment's ingestion API, which can't be reached from here. Start it as
// `java stubs/EventSink.java PORT`: it listens on localhost, prints each request's method, path and
// JSON body (gunzipped when the request says Content-Encoding: gzip), and answers 200 with a small
// JSON body that the Segment client accepts.
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class EventSink {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            System.out.println(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://localhost:" + server.getAddress().getPort());
    }
}
