/*
 * Sends one Request to the Chat Completions API, at the default endpoint or a configured one, and
 * turns the answer into a Reply. ask builds the body with send, and may resend once with the older
 * token-limit field. It then passes a transport error through, describes a bad status, or reads
 * the first choice. legacyTokenField is the only mutable state; it is shared by every thread using
 * this instance and never switches back.
 */
package net.lorletix.control.ai;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.control.core.json.Json;

/**
 * OpenAI's Chat Completions API. {@code ai.openai.endpoint} may point at another
 * server that speaks the same API.
 */
final class OpenAiProvider implements AiProvider {

    private static final String DEFAULT_ENDPOINT = "https://api.openai.com/v1/chat/completions";

    private final String apiKey;
    private final String model;
    private final String endpoint;
    private final HttpJson http;

    /**
     * max_completion_tokens is tried first; when a failed answer mentions either
     * field name, the request is sent again with max_tokens, and that choice is
     * kept for later questions.
     */
    private volatile boolean legacyTokenField;

    OpenAiProvider(String apiKey, String model, String endpoint, Duration timeout, String userAgent) {
        this.apiKey = apiKey;
        this.model = model;
        // A null or blank endpoint falls back to the default; any other value is used after
        // trimming.
        this.endpoint = endpoint == null || endpoint.isBlank() ? DEFAULT_ENDPOINT : endpoint.trim();
        this.http = new HttpJson(timeout, userAgent);
    }

    @Override
    public String name() { return "openai"; }

    @Override
    public String model() { return model; }

    @Override
    public Reply ask(Request request) {
        HttpJson.Answer answer = send(request, legacyTokenField);

        // At most one retry per ask, and only while the flag is still off. A failure whose body
        // names neither field is not retried, and after the flag flips every later question uses
        // max_tokens from the first attempt.
        if (!answer.ok() && !legacyTokenField && mentionsTokenField(answer)) {
            legacyTokenField = true;
            answer = send(request, true);
        }

        // After a retry, the second answer alone decides the Reply; the first one is discarded.
        if (answer.error() != null) return Reply.failed(answer.error());
        if (!answer.ok()) return Reply.failed(describe(answer));

        return read(answer.body());
    }

    private HttpJson.Answer send(Request request, boolean legacy) {
        return http.post(endpoint,
                HttpJson.headers("Authorization", "Bearer " + apiKey), body(request, legacy));
    }

    private String body(Request request, boolean legacy) {
        StringBuilder json = new StringBuilder(512);
        json.append('{');
        json.append("\"model\":").append(Json.quote(model)).append(',');
        // Only the field name changes with legacy; the value is raised to at least 64, as in the
        // Claude request.
        json.append(legacy ? "\"max_tokens\":" : "\"max_completion_tokens\":")
                .append(Math.max(64, request.maxTokens())).append(',');

        json.append("\"messages\":[");
        /** cacheSystem is not used by this provider. */
        json.append("{\"role\":\"system\",\"content\":").append(Json.quote(request.system())).append('}');
        for (Turn turn : request.turns()) {
            json.append(",{\"role\":").append(Json.quote(turn.role()))
                    .append(",\"content\":").append(Json.quote(turn.content())).append('}');
        }
        json.append("]}");
        return json.toString();
    }

    /** True when the error body names one of the token-limit fields. */
    private boolean mentionsTokenField(HttpJson.Answer answer) {
        // A transport failure can leave no body, which must not trigger the retry.
        if (answer.body() == null) return false;
        String body = answer.body().toLowerCase(Locale.ROOT);
        return body.contains("max_tokens") || body.contains("max_completion_tokens");
    }

    private Reply read(String body) {
        try {
            Map<String, Object> root = Json.asObject(Json.parse(body));
            // Only the first choice is read; an empty choices list is reported as a failure.
            List<Object> choices = Json.asArray(root.get("choices"));
            if (choices.isEmpty()) return Reply.failed("nessuna risposta");

            Map<String, Object> first = Json.asObject(choices.get(0));
            Map<String, Object> message = Json.asObject(first.get("message"));
            String text = Json.asString(message.get("content"), "");

            // Blank content is a failure, so no spend is recorded and /assistant remembers nothing
            // for the turn.
            if (text.isBlank()) {
                /** The finish reason tells why nothing came back. */
                String reason = Json.asString(first.get("finish_reason"), "?");
                return Reply.failed("the model gave no answer (" + reason + ")");
            }

            // prompt_tokens becomes the input count and completion_tokens the output count; a
            // missing field counts as 0, which Budget.estimate prices at nothing.
            Map<String, Object> usage = Json.asObject(root.get("usage"));
            return Reply.of(text.trim(),
                    Json.asLong(usage.get("prompt_tokens"), 0),
                    Json.asLong(usage.get("completion_tokens"), 0));
        } catch (RuntimeException e) {
            return Reply.failed("risposta illeggibile");
        }
    }

    private String describe(HttpJson.Answer answer) {
        try {
            Map<String, Object> root = Json.asObject(Json.parse(answer.body()));
            Map<String, Object> error = Json.asObject(root.get("error"));
            String message = Json.asString(error.get("message"), null);
            if (message != null) return message;
        } catch (RuntimeException ignored) {
            /** A body that is not JSON falls back to the status code. */
        }
        // Same fallback as the Claude provider's, except there is no 529 case, so that status
        // falls to the default line.
        return switch (answer.status()) {
            case 401 -> "the API key was not accepted";
            case 404 -> "modello sconosciuto: " + model;
            case 429 -> "troppe richieste, o credito esaurito";
            default -> "the service answered " + answer.status();
        };
    }
}
