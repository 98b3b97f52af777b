package net.lorletix.control.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Locale;
import java.util.function.Supplier;

import net.lorletix.control.core.util.TextUtil;

/**
 * The manifest and the release jars over HTTP. Every request carries the licence key (when one is
 * set), the server id and the user agent; the repository decides what this server may download.
 */
public final class HttpRepository implements Repository {

    private final URI uri;
    private final Supplier<String> licenceKey;
    private final String serverId;
    private final String userAgent;
    private final Duration timeout;
    private final long maxDownloadBytes;
    private final HttpClient client;

    /**
     * @param licenceKey asked on every request, so a key activated later is used at once
     * @throws IllegalArgumentException when {@code url} is no http(s) address
     */
    public HttpRepository(String url, Supplier<String> licenceKey, String serverId, String userAgent,
                          Duration timeout, long maxDownloadBytes) {
        this.uri = URI.create(url.trim());
        if (!web(uri)) throw new IllegalArgumentException(url + " is not an http or https address");
        this.licenceKey = licenceKey;
        this.serverId = serverId;
        this.userAgent = userAgent;
        this.timeout = timeout;
        this.maxDownloadBytes = maxDownloadBytes;
        // Redirects are followed, but never from https down to http.
        this.client = HttpClient.newBuilder().connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    private static boolean web(URI address) {
        String scheme = address.getScheme() == null ? "" : address.getScheme().toLowerCase(Locale.ROOT);
        return (scheme.equals("http") || scheme.equals("https")) && address.getHost() != null;
    }

    public boolean secure() {
        return "https".equalsIgnoreCase(uri.getScheme());
    }

    /** Whether a key would go with the next request. */
    public boolean licensed() {
        String key = licenceKey.get();
        return key != null && !key.isBlank();
    }

    /** The address without credentials or query, so the key never shows in chat or logs. */
    @Override
    public String describe() {
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort())
                + uri.getRawPath();
    }

    @Override
    public Manifest fetch() throws Exception {
        HttpResponse<InputStream> response = send(uri, "application/json");
        byte[] bytes;
        try (InputStream body = response.body()) {
            bytes = body.readNBytes(LocalRepository.MAX_MANIFEST + 1);
        }
        return LocalRepository.parse(bytes, LocalRepository.MAX_MANIFEST);
    }

    /** The release's "url", or its "file" taken relative to the manifest's address. */
    @Override
    public Source open(Release release) throws Exception {
        URI target;
        try {
            target = uri.resolve(release.source());
        } catch (IllegalArgumentException e) {
            target = null;
        }
        if (target == null || !web(target)) {
            String why = "the download address " + release.source() + " is not valid";
            throw new RepositoryFailure("the manifest is not valid: " + why, "update.reason.bad-manifest", "error", why);
        }
        HttpResponse<InputStream> response = send(target, "application/java-archive, */*");
        long length = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (length > maxDownloadBytes) {
            response.body().close();
            throw new RepositoryFailure("it is larger than the " + TextUtil.size(maxDownloadBytes)
                    + " limit set in config.yml", "update.item.too-large", "limit", TextUtil.size(maxDownloadBytes));
        }
        return new Source(response.body(), length);
    }

    /** A GET that gives back a 2xx answer or throws a keyed failure. */
    private HttpResponse<InputStream> send(URI address, String accept) throws RepositoryFailure {
        HttpRequest.Builder request = HttpRequest.newBuilder(address).timeout(timeout).GET()
                .header("Accept", accept)
                .header("User-Agent", userAgent)
                .header("X-Server-Id", serverId);
        String key = licenceKey.get();
        if (key != null && !key.isBlank()) request.header("X-License-Key", key.trim());

        HttpResponse<InputStream> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (HttpTimeoutException e) {
            throw new RepositoryFailure("the repository did not answer within " + timeout.toSeconds() + " s",
                    "update.reason.timeout", "seconds", String.valueOf(timeout.toSeconds()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw unreachable("interrupted");
        } catch (IOException e) {
            throw unreachable(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
        int status = response.statusCode();
        if (status < 200 || status > 299) {
            try {
                response.body().close();
            } catch (IOException ignored) {
                // The answer is refused either way.
            }
            throw new RepositoryFailure("the repository answered HTTP " + status,
                    "update.reason.http-status", "status", String.valueOf(status));
        }
        return response;
    }

    private static RepositoryFailure unreachable(String error) {
        return new RepositoryFailure("the repository cannot be reached: " + error,
                "update.reason.unreachable", "error", error);
    }
}
