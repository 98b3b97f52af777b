package net.lorletix.control.ai;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON POST for the AI providers and the licence claim. It never throws: {@link AiProvider#ask}
 * promises that failures come back as a reply, and the providers do not catch.
 */
public final class HttpJson {

    /**
     * What came back.
     *
     * @param status the HTTP status, or {@code -1} when no answer came
     * @param body the answer's text, or {@code null} when no answer came
     * @param error why no answer came, or {@code null} when one did
     */
    public record Answer(int status, String body, String error) {
        public boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    private final Duration timeout;
    private final String userAgent;
    private final HttpClient client;

    public HttpJson(Duration timeout, String userAgent) {
        this.timeout = timeout;
        this.userAgent = userAgent;
        this.client = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    /** Name/value pairs in turn, e.g. {@code headers("Authorization", "Bearer " + key)}. */
    static Map<String, String> headers(String... pairs) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            headers.put(pairs[i], pairs[i + 1]);
        }
        return headers;
    }

    /** Blocks for the round trip; call it off the global thread. */
    public Answer post(String url, Map<String, String> headers, String json) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", userAgent)
                    .POST(HttpRequest.BodyPublishers.ofString(json));
            headers.forEach(request::header);
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Answer(response.statusCode(), response.body(), null);
        } catch (InterruptedException interrupted) {
            // The flag is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            return new Answer(-1, null, "interrupted");
        } catch (Exception failed) {
            // Timeouts, refused connections and bad addresses alike: no HTTP answer.
            return new Answer(-1, null, failed.getClass().getSimpleName()
                    + (failed.getMessage() == null ? "" : ": " + failed.getMessage()));
        }
    }
}
