// Stand-in for the announcements web page, which cannot be reached here: a small HTTP server on 127.0.0.1
// that answers GET /announcement.txt with an announcement text file (UTF-8, read anew on each request, so
// an edit shows at once), and 404 for any other path or while the file is missing. The file's form: [id:N], [expiration:ddMMMyyyy],
// [ui-width:N] and the like, [snlist:0,1,...] lines, ### comment lines, and the HTML of the message.
// Start: java -cp target/classes announceserver.AnnounceServer [PORT [FILE]] (port 8642, the file
// announcement.txt beside this class); the plug-ins reach it through the UI text ANNOUNCEMENT_POPUP_URL
// (Resource.properties, or the system property fendanex.ui.ANNOUNCEMENT_POPUP_URL).
package announceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AnnounceServer {

    public static final String PATH = "/announcement.txt";

    /** Starts serving {@code file} (null: the announcement.txt beside this class); port 0 takes a free port. */
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, file));
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, Path file) throws IOException {
        byte[] body;
        int status = 200;
        if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())
                || file != null && !Files.isRegularFile(file)) {
            status = 404;
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        } else if (file != null) {
            body = Files.readAllBytes(file);
        } else {
            try (InputStream in = AnnounceServer.class.getResourceAsStream("announcement.txt")) {
                body = in.readAllBytes();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = start(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("announcements at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}
