// Stand-in for a Nacos naming server: keeps instances in memory, serving the calls nacos-client 1.4.2
// makes under /nacos/v1/ns/instance. Run: java stubs/nacos/NacosServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NacosServer {
    // serviceName as sent -> "ip:port" -> the instance as JSON
    private static final Map<String, Map<String, String>> SERVICES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8848), 0);
        server.createContext("/nacos/v1/ns/instance", NacosServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery(), path = exchange.getRequestURI().getPath();
        for (String pair : String.valueOf(query).split("&")) {
            String[] kv = (pair + "=").split("=", -1);
            q.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        String name = q.get("serviceName"), key = q.get("ip") + ":" + q.get("port"), body = "ok";
        Map<String, String> instances = SERVICES.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
        // Beats get a fixed interval and are never recorded, so instances stay until a DELETE.
        // Nacos, by contrast, drops an ephemeral instance whose beats stop.
        if (path.endsWith("/beat")) {
            body = "{\"clientBeatInterval\":5000}";
        } else if (path.endsWith("/list")) {
            body = "{\"name\":\"" + name + "\",\"hosts\":[" + String.join(",", instances.values()) + "]}";
        } else if ("POST".equals(exchange.getRequestMethod())) {
            instances.put(key, String.format("{\"ip\":\"%s\",\"port\":%s,\"serviceName\":\"%s\",\"clusterName\":\"%s\",\"ephemeral\":%s,"
                    + "\"metadata\":%s}", q.get("ip"), q.get("port"), name,
                    q.getOrDefault("clusterName", "DEFAULT"), q.getOrDefault("ephemeral", "true"), q.getOrDefault("metadata", "{}")));
        } else if ("DELETE".equals(exchange.getRequestMethod())) {
            instances.remove(key);
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
