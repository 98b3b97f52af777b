/*
 * Sends one Request to Anthropic's Messages API and turns the HTTP result into a Reply. ask builds
 * the JSON body by hand, posts it through HttpJson with the key and version headers, then picks a
 * path. A transport error is passed straight through, a non-success status goes to describe, and a
 * success body goes to read. No state changes between calls, so one instance can serve concurrent
 * async questions.
 */
package net.lorletix.control.ai;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.lorletix.control.core.json.Json;

/**
 * Anthropic's Messages API, kept to the essentials: the headers, the request body and
 * the reading of the answer.
 */
final class ClaudeProvider implements AiProvider {

    private static final String ENDPOINT = "https://api.anthropic.com/v1/messages";

    /** Sent in the anthropic-version header. */
    private static final String VERSION = "2023-06-01";

    private final String apiKey;
    private final String model;
    private final HttpJson http;

    /**
     * Timeout and user agent are fixed into the HttpJson for this instance's lifetime;
     * AiService.configure builds a new provider to apply changed settings.
     */
    ClaudeProvider(String apiKey, String model, Duration timeout, String userAgent) {
        this.apiKey = apiKey;
        this.model = model;
        this.http = new HttpJson(timeout, userAgent);
    }

    @Override
    public String name() { return "claude"; }

    @Override
    public String model() { return model; }

    @Override
    public Reply ask(Request request) {
        String body = body(request);

        HttpJson.Answer answer = http.post(ENDPOINT,
                HttpJson.headers("x-api-key", apiKey, "anthropic-version", VERSION), body);

        // The transport error is checked before the status, because an answer with an error has no
        // usable status or body to describe.
        if (answer.error() != null) return Reply.failed(answer.error());
        if (!answer.ok()) return Reply.failed(describe(answer));

        return read(answer.body());
    }

    private String body(Request request) {
        StringBuilder json = new StringBuilder(512);
        json.append('{');
        json.append("\"model\":").append(Json.quote(model)).append(',');
        // Raised to a floor of 64, so a request for 10 tokens goes out as 64; the routing call's
        // 120 and the configured answer limit (64 to 4000) pass unchanged.
        json.append("\"max_tokens\":").append(Math.max(64, request.maxTokens())).append(',');

        /**
         * system as a block list, not a string, because that is where cache_control
         * can be attached.
         */
        json.append("\"system\":[{\"type\":\"text\",\"text\":")
                .append(Json.quote(request.system()));
        // The cache marker is added only when asked; both requests AiService sends set cacheSystem
        // to true.
        if (request.cacheSystem()) json.append(",\"cache_control\":{\"type\":\"ephemeral\"}");
        json.append("}],");

        json.append("\"messages\":[");
        List<Turn> turns = request.turns();
        // Turns are written in list order with their roles copied as given, so the last turn must
        // be the user's question.
        for (int i = 0; i < turns.size(); i++) {
            if (i > 0) json.append(',');
            json.append("{\"role\":").append(Json.quote(turns.get(i).role()))
                    .append(",\"content\":").append(Json.quote(turns.get(i).content())).append('}');
        }
        json.append("]}");
        return json.toString();
    }

    private Reply read(String body) {
        try {
            Map<String, Object> root = Json.asObject(Json.parse(body));

            StringBuilder text = new StringBuilder();
            // Only blocks of type text are kept, and several are joined with no separator; any
            // other block type is skipped.
            for (Object block : Json.asArray(root.get("content"))) {
                Map<String, Object> part = Json.asObject(block);
                if (!"text".equals(Json.asString(part.get("type"), ""))) continue;
                text.append(Json.asString(part.get("text"), ""));
            }

            // No text counts as a failure, so Reply.ok is false and AiService records no spend for
            // this call.
            if (text.isEmpty()) {
                /** An empty answer still reports why the model stopped. */
                String stop = Json.asString(root.get("stop_reason"), "?");
                return Reply.failed("the model gave no answer (" + stop + ")");
            }

            // With 100 plain, 2000 cache-read and 0 cache-creation tokens, input is 2100, all
            // priced at the single input rate in Budget.estimate.
            Map<String, Object> usage = Json.asObject(root.get("usage"));
            /** Cached input is counted as ordinary input. */
            long input = Json.asLong(usage.get("input_tokens"), 0)
                    + Json.asLong(usage.get("cache_read_input_tokens"), 0)
                    + Json.asLong(usage.get("cache_creation_input_tokens"), 0);

            return Reply.of(text.toString().trim(), input, Json.asLong(usage.get("output_tokens"), 0));
        } catch (RuntimeException e) {
            return Reply.failed("risposta illeggibile");
        }
    }

    /** Turns an error body into one line a log can use. */
    private String describe(HttpJson.Answer answer) {
        try {
            // The service's own error message is preferred; the status-code wording below is used
            // only when no message can be read.
            Map<String, Object> root = Json.asObject(Json.parse(answer.body()));
            Map<String, Object> error = Json.asObject(root.get("error"));
            String message = Json.asString(error.get("message"), null);
            if (message != null) return message;
        } catch (RuntimeException ignored) {
            /** A body that is not JSON falls back to the status code. */
        }
        return switch (answer.status()) {
            case 401 -> "the API key was not accepted";
            case 404 -> "modello sconosciuto: " + model;
            case 429 -> "troppe richieste, riprova fra poco";
            case 529 -> "the service is overloaded";
            default -> "the service answered " + answer.status();
        };
    }
}
