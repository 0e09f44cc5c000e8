/*
 * A stand-in for the URL shortener service that ShareUrlTask calls, for this machine only: a small
 * HTTP server that keeps short codes in memory. POST <root>urlshortener/v1/url?key=... with the
 * JSON body {"longUrl": "..."} stores the long URL under a new code and answers JSON with "id"
 * (the short URL on this server) and "longUrl"; GET of a short URL redirects to its long URL;
 * an unknown code answers 404.
 *
 * Start: java stubs/urlshortener/UrlShortenerStub.java PORT
 */
package urlshortener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class UrlShortenerStub {

    private static final Pattern LONG_URL = Pattern.compile("\"longUrl\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("URL shortener stub at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Map<String, String> longUrls = new ConcurrentHashMap<>();
        AtomicInteger nextCode = new AtomicInteger();
        server.createContext("/urlshortener/v1/url", exchange -> {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher longUrl = LONG_URL.matcher(body);
            String query = exchange.getRequestURI().getQuery();
            // Any non-empty key value is accepted here, while the public URL shortener API rejects
            // API keys it does not recognise.
            if (!"POST".equals(exchange.getRequestMethod()) || query == null || !query.matches("(.*&)?key=[^&]+.*")
                    || !longUrl.find()) {
                answer(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Bad Request\"}}");
                return;
            }
            String url = unescape(longUrl.group(1));
            String code = Integer.toString(nextCode.getAndIncrement(), 36);
            longUrls.put(code, url);
            String id = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + code;
            answer(exchange, 200, "{\"kind\":\"urlshortener#url\",\"id\":\"" + escape(id) + "\",\"longUrl\":\""
                    + escape(url) + "\"}");
        });
        server.createContext("/", exchange -> {
            String longUrl = longUrls.get(exchange.getRequestURI().getPath().substring(1));
            if (longUrl == null) {
                answer(exchange, 404, "Not Found");
            } else {
                exchange.getResponseHeaders().set("Location", longUrl);
                exchange.sendResponseHeaders(301, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String unescape(String json) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c != '\\') {
                text.append(c);
                continue;
            }
            c = json.charAt(++i);
            switch (c) {
                case 'n': text.append('\n'); break;
                case 't': text.append('\t'); break;
                case 'r': text.append('\r'); break;
                case 'b': text.append('\b'); break;
                case 'f': text.append('\f'); break;
                case 'u': text.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                default: text.append(c);
            }
        }
        return text.toString();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
