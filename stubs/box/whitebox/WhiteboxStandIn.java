/*
 * Stand-in for the whitebox, the box that the app registers with and uploads to; no box exists
 * here. It listens on 127.0.0.1 only.
 * Run: java stubs/box/whitebox/WhiteboxStandIn.java PORT PASSWORD DIR
 * POST /totem/register with {"psk": PASSWORD} answers 200, any other psk 401; each answer is {}.
 * POST /totem/upload stores each multipart file part under its filename in DIR and answers 200.
 */
package whitebox;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhiteboxStandIn {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("Register at http://127.0.0.1:" + server.getAddress().getPort() + "/totem/register");
    }

    public static HttpServer start(int port, String password, Path dir) throws IOException {
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            int status = 404;
            if (post && path.equals("/totem/register")) {
                Matcher psk = Pattern.compile("\"psk\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(request, StandardCharsets.UTF_8));
                status = psk.find() && psk.group(1).equals(password) ? 200 : 401;
            } else if (post && path.equals("/totem/upload")) {
                // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
                String body = new String(request, StandardCharsets.ISO_8859_1);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                for (String part : body.split(Pattern.quote(boundary))) {
                    int headersEnd = part.indexOf("\r\n\r\n");
                    Matcher filename = Pattern.compile("filename=\"([^\"]+)\"").matcher(part);
                    if (headersEnd >= 0 && filename.find() && filename.start() < headersEnd) {
                        byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                        Files.write(dir.resolve(Paths.get(filename.group(1)).getFileName()), content);
                    }
                }
                status = 200;
            }
            // Every answer has a body: Volley cannot read an error answer without one.
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }
}
