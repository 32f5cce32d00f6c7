/*
 * Stand-in for the met server (https://www.met.gov.kw), which can't be reached here. A small file
 * server: GET <path> answers with the file of the same path under its data folder (the query string
 * is ignored) and 404 when there is none. Its data in stubs/data is made up. In a .json file,
 * ${today} is answered as the day's date in Kuwait (GMT+3), yyyy/MM/dd, as the met server dates the
 * day's prayer times.
 *
 * Run by hand from the project's root: java stubs/MetServer.java [port] [folder]
 * (defaults: 8080 and stubs/data). The tests and the run start it in-process through start().
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class MetServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = start(port, folder);
        System.out.println("Met server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ serving " + folder.toAbsolutePath());
    }

    /** Starts serving folder on this machine's loopback; port 0 takes a free port. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            if (file.toString().endsWith(".json")) {
                String today = LocalDate.now(ZoneOffset.ofHours(3)).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                body = new String(body, StandardCharsets.UTF_8).replace("${today}", today).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
