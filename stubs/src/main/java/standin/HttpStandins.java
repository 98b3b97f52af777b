// Stand-in for the outside servers the plug-in talks to (update repository, licence server, AI service, game panel); local tests only, never shipped in the plug-in jar.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.control.core.json.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One loopback HTTP server with four routes, each doing the small real work the outside server
 * would do with what the plug-in sends: static files under /repo/, a licence server that refuses
 * every claim, an OpenAI-shaped chat service that answers from the request, and a Pterodactyl
 * power endpoint.
 */
public final class HttpStandins implements AutoCloseable {

    private final HttpServer server;
    private final Path repository;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private HttpStandins(HttpServer server, Path repository) {
        this.server = server;
        this.repository = repository;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        Path folder = Path.of(args.length > 1 ? args[1] : "repo");
        HttpStandins standins = start(port, folder);
        String base = "http://127.0.0.1:" + standins.port();
        System.out.println("[standin] repository " + base + "/repo/ serves " + standins.repository);
        System.out.println("[standin] licence    " + base + "/license/claim");
        System.out.println("[standin] ai         " + base + "/v1/chat/completions");
        System.out.println("[standin] panel      " + base + "/api/client/servers/<id>/power");
    }

    /** Port 0 takes any free port; {@link #port()} tells which one. */
    public static HttpStandins start(int port, Path repositoryFolder) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        HttpStandins standins = new HttpStandins(server, repositoryFolder.toAbsolutePath().normalize());
        server.createContext("/repo/", standins::repository);
        server.createContext("/license/claim", standins::claim);
        server.createContext("/v1/chat/completions", standins::chat);
        server.createContext("/api/client/servers/", standins::panel);
        server.start();
        return standins;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every line logged so far, oldest first. */
    public List<String> log() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void note(String line) {
        log.add(line);
        System.out.println(line);
    }

    // ---- update repository ----

    private void repository(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path file = repository.resolve(path.substring("/repo/".length())).normalize();
        int status;
        if (!ex.getRequestMethod().equals("GET")) {
            status = 405;
            send(ex, status, "text/plain", "GET only\n");
        } else if (!file.startsWith(repository) || !Files.isRegularFile(file)) {
            // A path that climbs out of the folder is answered like a missing file.
            status = 404;
            send(ex, status, "text/plain", "not found: " + path + "\n");
        } else {
            status = 200;
            String name = file.getFileName().toString();
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".jar") ? "application/java-archive" : "application/octet-stream");
            ex.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = ex.getResponseBody(); InputStream in = Files.newInputStream(file)) {
                in.transferTo(out);
            }
        }
        note("[repo] " + ex.getRequestMethod() + " " + path + " " + status + " key-header=" + keyHeaders(ex));
    }

    /** Names (never values) of the headers that carry a credential, or "no". */
    private static String keyHeaders(HttpExchange ex) {
        List<String> names = new ArrayList<>();
        for (String name : ex.getRequestHeaders().keySet()) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals("authorization") || lower.contains("key") || lower.contains("licen")) {
                names.add(name);
            }
        }
        return names.isEmpty() ? "no" : String.join(",", names);
    }

    // ---- licence server ----

    private void claim(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "application/json", "{\"error\":\"POST only\"}");
            note("[license] " + ex.getRequestMethod() + " claim 405");
            return;
        }
        String code = Json.asString(object(body(ex)).get("code"), "");
        String reason = "this licence server stand-in issues no keys (code " + code + ")";
        send(ex, 403, "application/json", "{\"error\":" + Json.quote(reason) + "}");
        note("[license] claim for code " + code + ": 403");
    }

    // ---- AI service (OpenAI chat completions) ----

    private void chat(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "application/json", error("POST only"));
            note("[ai] " + ex.getRequestMethod() + " 405");
            return;
        }
        // Any non-blank Authorization value passes, while the real OpenAI service also checks the
        // key and answers 401 when it is wrong.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isBlank()) {
            send(ex, 401, "application/json", error("No API key provided in the Authorization header."));
            note("[ai] chat 401 (no Authorization)");
            return;
        }
        Map<String, Object> request = object(body(ex));
        String system = "";
        String question = null;
        int promptWords = 0;
        for (Object entry : Json.asArray(request.get("messages"))) {
            Map<String, Object> message = Json.asObject(entry);
            String role = Json.asString(message.get("role"), "");
            String content = Json.asString(message.get("content"), null);
            if (content == null) continue;
            // Usage counts whitespace-separated words of every message with text content, where
            // the real service counts tokens from its tokenizer.
            promptWords += words(content);
            if (role.equals("system")) system = content;
            if (role.equals("user")) question = content;
        }
        if (question == null) {
            send(ex, 400, "application/json", error("messages must end with a user message"));
            note("[ai] chat 400 (no user message)");
            return;
        }
        String reply = answer(system, question);
        int completionWords = words(reply);
        String json = "{\"id\":\"chatcmpl-standin-" + System.nanoTime() + "\",\"object\":\"chat.completion\","
                + "\"created\":" + System.currentTimeMillis() / 1000 + ","
                + "\"model\":" + Json.quote(Json.asString(request.get("model"), "standin")) + ","
                + "\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":" + Json.quote(reply)
                + "},\"finish_reason\":\"stop\"}],"
                + "\"usage\":{\"prompt_tokens\":" + promptWords + ",\"completion_tokens\":" + completionWords
                + ",\"total_tokens\":" + (promptWords + completionWords) + "}}";
        send(ex, 200, "application/json", json);
        note("[ai] answer 200 -> " + reply.replace('\n', ' '));
    }

    /** A short answer quoting the question and naming the plugins the context documents. */
    private static String answer(String system, String question) {
        List<String> plugins = new ArrayList<>();
        for (String line : system.split("\n")) {
            if (line.startsWith("## ")) plugins.add(line.substring(3).trim());
        }
        return "You asked: \"" + question.strip() + "\". "
                + (plugins.isEmpty() ? "That is a general Minecraft question; this stand-in has no game knowledge."
                : "The notes I was given cover " + String.join(", ", plugins) + ".");
    }

    private static int words(String text) {
        String trimmed = text.strip();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + Json.quote(message) + ",\"type\":\"invalid_request_error\"}}";
    }

    // ---- game panel (Pterodactyl client API) ----

    private void panel(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        // /api/client/servers/<id>/power splits into "", api, client, servers, <id>, power.
        if (parts.length != 6 || !parts[5].equals("power") || !ex.getRequestMethod().equals("POST")) {
            send(ex, 404, "application/json", "{\"errors\":[{\"code\":\"NotFoundHttpException\"}]}");
            note("[panel] " + ex.getRequestMethod() + " " + path + " 404");
            return;
        }
        // As on the AI route, any non-blank key is accepted, while the real panel checks that the
        // key may control that server.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isBlank()) {
            send(ex, 401, "application/json", "{\"errors\":[{\"code\":\"AuthenticationException\"}]}");
            note("[panel] power signal for server " + parts[4] + " refused: 401 (no API key)");
            return;
        }
        // Any signal and any server id get 204 here and nothing changes state, while the real
        // panel accepts only start, stop, restart or kill and acts on the server.
        String signal = Json.asString(object(body(ex)).get("signal"), "?");
        ex.sendResponseHeaders(204, -1);
        ex.close();
        note("[panel] power " + signal + " for server " + parts[4]);
    }

    // ---- small HTTP and JSON helpers ----

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The request body as a JSON object; one that does not parse reads as empty. */
    private static Map<String, Object> object(String json) {
        try {
            return Json.asObject(Json.parse(json));
        } catch (IllegalArgumentException broken) {
            return Map.of();
        }
    }
}
