package net.lorletix.control.automation;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Optional connections to other plugins and to the game server panel - everything here is
 * <em>soft</em>: a missing counterpart simply yields no answer.
 */
public final class Integrations {

    private Integrations() {
    }

    /**
     * The games in progress, read from the ShadowGames plugin through its service registration
     * and reflection, so no compile-time dependency on it is needed.
     */
    public static final class Games {

        private static final String API = "net.lorletix.games.api.ShadowGamesAPI";

        private final Logger log;
        private boolean warned;

        public Games(Logger log) {
            this.log = log;
        }

        /**
         * The games in progress, or {@code -1} when they cannot be counted.
         */
        public int runningMatches() {
            Plugin games = Bukkit.getPluginManager().getPlugin("ShadowGames");
            // -1 means "cannot be counted", kept apart from 0 running matches.
            if (games == null || !games.isEnabled()) {
                return -1;
            }
            try {
                // Loaded through the plugin's own class loader with initialize set to false. No
                // compile-time link to the API is needed.
                Class<?> api = Class.forName(API, false, games.getClass().getClassLoader());
                RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
                if (reg == null || reg.getProvider() == null) {
                    return -1;
                }
                // Looked up on the API type and invoked on the registered provider.
                Object matches = api.getMethod("matches").invoke(reg.getProvider());
                if (!(matches instanceof Iterable<?> list)) {
                    return -1;
                }
                int running = 0;
                for (Object match : list) {
                    if (match == null) {
                        continue;
                    }
                    Method inProgress = match.getClass().getMethod("inProgress");
                    if (Boolean.TRUE.equals(inProgress.invoke(match))) {
                        running++;
                    }
                }
                return running;
            } catch (Throwable changed) {
                if (!warned) {
                    warned = true;
                    log.warning("[automation] ShadowGames is installed but its API did not answer as expected ("
                            + changed.getClass().getSimpleName() + "): restarts will not wait for matches.");
                }
                return -1;
            }
        }
    }

    /**
     * The countdowns of the ShadowAnnouncement plugin, reached through its registration in
     * Bukkit's services - a missing plugin shows up as a missing provider and nothing more.
     */
    public static final class Announcement {

        private static final String API = "net.lorletix.announcement.api.AnnouncementAPI";

        /** The id our countdown is registered under. */
        public static final String ID = "shadowcontrol-restart";

        /**
         * Ask for the countdown ending at the given moment.
         *
         * @return whether the countdown was accepted - {@code false} both when nothing is
         *         registered and when the call fails
         */
        public boolean start(Instant at, String template) {
            Object api = api();
            if (api == null) {
                return false;
            }
            try {
                Object done = api.getClass().getMethod("startCountdown",
                        String.class, Instant.class, String.class).invoke(api, ID, at, template);
                // Only an explicit Boolean false counts as rejected. A void or non-Boolean result
                // counts as accepted.
                return !(done instanceof Boolean ok) || ok;
            } catch (Throwable notThere) {
                return false;
            }
        }

        /** Take the countdown down again. */
        public void stop() {
            Object api = api();
            if (api == null) {
                return;
            }
            try {
                // Any failure is swallowed, so stop() never throws.
                api.getClass().getMethod("stopCountdown", String.class).invoke(api, ID);
            } catch (Throwable ignored) {
                // Nothing to do when the API does not answer.
            }
        }

        /**
         * Checks only that the plugin is enabled, not that its service is registered. start() can
         * still return false when this is true.
         */
        public boolean present() {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowAnnouncement");
            return plugin != null && plugin.isEnabled();
        }

        private Object api() {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowAnnouncement");
            if (plugin == null || !plugin.isEnabled()) {
                return null;
            }
            try {
                Class<?> api = Class.forName(API, false, plugin.getClass().getClassLoader());
                RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
                return reg == null ? null : reg.getProvider();
            } catch (Throwable notThere) {
                return null;
            }
        }
    }

    /**
     * Ask the Pterodactyl panel to <strong>restart</strong> this server through its client API,
     * with plain HTTP.
     *
     * <p>The response only tells whether the panel accepted the signal, not that the restart
     * happened.</p>
     */
    public static final class Pterodactyl {

        private Pterodactyl() {
        }

        /** What the panel answered. */
        public record Answer(int status, String error) {
            /** Whether the panel accepted the signal - not that it will be carried out. */
            public boolean accepted() {
                return status >= 200 && status < 300;
            }
        }

        /**
         * Ask for the restart on the panel side. Blocks the caller for the network round trip.
         *
         * @param panelUrl the panel's base address, without a path
         * @param apiKey   a client key
         * @param server   the server's identifier in the panel
         * @param timeout  connect and request timeout
         */
        public static Answer restart(String panelUrl, String apiKey, String server, Duration timeout) {
            try {
                String base = panelUrl.trim();
                // Strips every trailing slash so the path below is not joined with a double slash.
                while (base.endsWith("/")) {
                    base = base.substring(0, base.length() - 1);
                }
                // URI.create throws on illegal characters in the URL or the server id. That lands
                // in the generic catch as status -1.
                URI uri = URI.create(base + "/api/client/servers/" + server.trim() + "/power");
                // A new client is built per call, and the timeout applies to both connecting and
                // the whole request.
                HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build();
                HttpRequest request = HttpRequest.newBuilder(uri)
                        .timeout(timeout)
                        .header("Authorization", "Bearer " + apiKey.trim())
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString("{\"signal\":\"restart\"}"))
                        .build();
                // The body is discarded; only the status code is reported.
                HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
                return new Answer(response.statusCode(), null);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the caller's thread still sees the interruption.
                Thread.currentThread().interrupt();
                return new Answer(-1, "interrupted");
            } catch (Exception failed) {
                // -1 stands for "no HTTP answer", which accepted() treats as refused.
                return new Answer(-1, failed.getClass().getSimpleName()
                        + (failed.getMessage() == null ? "" : ": " + failed.getMessage()));
            }
        }

        /** The key for the log lines: visible enough to identify, too short to let through. */
        public static String mask(String key) {
            if (key == null || key.isBlank()) {
                return "-";
            }
            String k = key.trim();
            String head = k.startsWith("ptlc_") ? "ptlc_" : "";
            // Keys of 8 characters or fewer show no tail, so a short key is never mostly revealed.
            // A longer key shows its prefix (when it is "ptlc_"), four asterisks and its last 4
            // characters.
            String tail = k.length() > 8 ? k.substring(k.length() - 4) : "";
            return head + "****" + tail;
        }
    }
}
