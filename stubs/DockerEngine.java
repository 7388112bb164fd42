/*
 * A plain stand-in for the Docker engine, which does not run on these machines. JDK only: start it with
 * `java stubs/DockerEngine.java [port]` (default 2375) and reach it through DOCKER_HOST=tcp://localhost:<port>.
 * It answers the two calls the plugin makes: POST /build, which reads the Dockerfile from the build context,
 * checks it as the engine does and keeps the tags, and POST /images/{name}/push, which pushes a kept tag.
 * It runs no container and stores no layers; each build and each push is printed as one line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DockerEngine {

    private static final Set<String> images = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2375;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // docker-java keeps its connections open, so each one gets a thread of its own.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DockerEngine::handle);
        server.start();
        System.out.println("Docker engine stand-in listening on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // An /v1.NN prefix is stripped and any API version is accepted; the real engine rejects
        // versions it does not support.
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v1\\.\\d+", "");
        List<String> lines = new ArrayList<>();
        try {
            if (path.equals("/build")) {
                // The context is always gunzipped here, whereas the real engine also accepts an
                // uncompressed tar.
                build(query(exchange, "t"), new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), lines);
            } else if (path.startsWith("/images/") && path.endsWith("/push")) {
                String name = path.substring("/images/".length(), path.length() - "/push".length());
                push(name, query(exchange, "tag").get(0), exchange.getRequestHeaders().getFirst("X-Registry-Auth"), lines);
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (IllegalArgumentException e) {
            lines.add(String.format("{\"error\": %1$s, \"errorDetail\": {\"message\": %1$s}}", json(e.getMessage())));
        }
        byte[] body = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void build(List<String> tags, byte[] tar, List<String> lines) {
        Set<String> context = new HashSet<>();
        String dockerfile = null;
        for (int at = 0; at + 512 <= tar.length && tar[at] != 0; ) {
            String name = contextPath(field(tar, at, 100));
            int size = Integer.parseInt(field(tar, at + 124, 12).trim(), 8);
            context.add(name);
            // Only a file named Dockerfile at the context root is read; the dockerfile query
            // parameter the real engine honours is ignored.
            if (name.equals("Dockerfile")) {
                dockerfile = new String(tar, at + 512, size, StandardCharsets.UTF_8);
            }
            at += 512 + (size + 511) / 512 * 512;
        }
        if (dockerfile == null) {
            throw new IllegalArgumentException("Cannot locate specified Dockerfile: Dockerfile");
        }
        List<String> instructions = new ArrayList<>();
        for (String line : dockerfile.split("\n")) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                instructions.add(line.trim());
            }
        }
        for (int step = 0; step < instructions.size(); step++) {
            String[] words = instructions.get(step).split("\\s+");
            String command = words[0].toUpperCase();
            // Only FROM-first, EXPOSE ports and COPY sources are checked and nothing is executed;
            // the real engine runs each instruction and also allows ARG before FROM.
            if (step == 0 && !command.equals("FROM")) {
                throw new IllegalArgumentException("Dockerfile parse error: the first instruction must be FROM");
            }
            for (int i = 1; command.equals("EXPOSE") && i < words.length; i++) {
                if (!words[i].matches("\\d+(/(tcp|udp))?")) {
                    throw new IllegalArgumentException("Invalid containerPort: " + words[i]);
                }
            }
            for (int i = 1; command.equals("COPY") && i < words.length - 1; i++) {
                String source = contextPath(words[i]);
                if (context.stream().noneMatch(name -> name.equals(source) || name.startsWith(source + "/"))) {
                    throw new IllegalArgumentException("COPY failed: file not found in build context: " + words[i]);
                }
            }
        }
        for (int i = 0; i < instructions.size(); i++) {
            lines.add(stream(String.format("Step %d/%d : %s", i + 1, instructions.size(), instructions.get(i))));
        }
        String id = "sha256:" + sha256(tar);
        lines.add(String.format("{\"aux\": {\"ID\": %s}}", json(id)));
        lines.add(stream("Successfully built " + id.substring(7, 19)));
        for (String tag : tags) {
            lines.add(stream("Successfully tagged " + tag));
        }
        images.addAll(tags);
        System.out.println("built " + String.join(" ", tags));
    }

    /**
     * No registry is contacted and credentials are never verified, so any auth header, or none,
     * succeeds for a kept tag.
     */
    private static void push(String name, String tag, String auth, List<String> lines) {
        if (!images.contains(name + ":" + tag)) {
            throw new IllegalArgumentException("An image does not exist locally with the tag: " + name + ":" + tag);
        }
        String user = "anonymous";
        if (auth != null) {
            Matcher matcher = Pattern.compile("\"username\"\\s*:\\s*\"([^\"]*)\"")
                    .matcher(new String(Base64.getDecoder().decode(auth.replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8));
            if (matcher.find()) {
                user = matcher.group(1);
            }
        }
        lines.add(String.format("{\"status\": %s}", json("The push refers to repository [" + name + "]")));
        lines.add(String.format("{\"status\": %s}", json(tag + ": digest: sha256:" + sha256((name + ":" + tag).getBytes(StandardCharsets.UTF_8)))));
        System.out.println("pushed " + name + ":" + tag + " as " + user);
    }

    private static List<String> query(HttpExchange exchange, String key) {
        List<String> values = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue[0].equals(key) && keyValue.length == 2) {
                values.add(URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String contextPath(String path) {
        return path.replaceFirst("^\\./", "").replaceFirst("/$", "");
    }

    private static String field(byte[] tar, int offset, int length) {
        String value = new String(tar, offset, length, StandardCharsets.ISO_8859_1);
        return value.indexOf(0) < 0 ? value : value.substring(0, value.indexOf(0));
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String stream(String text) {
        return String.format("{\"stream\": %s}", json(text + "\n"));
    }

    private static String json(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + '"';
    }
}
