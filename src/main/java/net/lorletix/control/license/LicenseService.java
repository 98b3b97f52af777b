package net.lorletix.control.license;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.control.ControlCore;
import net.lorletix.control.ai.HttpJson;
import net.lorletix.control.core.config.ConfigFile;
import net.lorletix.control.core.json.Json;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.suite.Tier;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Decides the edition: finds the key, checks it offline with {@link LicenseKey}, then checks
 * expiry and host binding with {@link License}. Without a key that passes all of it the plugin is
 * the Free edition; nothing else can make it Premium.
 *
 * <p>The decision is one immutable {@link Snapshot} in a volatile field, because the repository
 * reads {@link #rawKey()} off the main thread and the gates read {@link #limits()} from every
 * thread.</p>
 */
public final class LicenseService {

    /** Where the edition stands. */
    public enum State {
        /** No key anywhere. */
        FREE,
        /** A good key, in force. */
        ACTIVE,
        /** The key is past its expiry date. */
        EXPIRED,
        /** The key is bound to other hosts. */
        WRONG_HOST,
        /** A key was found, but its signature check failed. */
        REFUSED;

        /** The suffix of its {@code license.state.*} key. */
        String key() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    private static final String PLUGIN = "shadowcontrol";

    /**
     * One decision. {@code licence} is there whenever the signature verified, even when it grants
     * nothing here, so the menus can still show whose key it is and when it ran out.
     */
    private record Snapshot(String rawKey, License licence, Tier tier, State state, String reasonKey) {

        Limits limits() {
            return tier == Tier.PREMIUM ? Limits.PREMIUM : Limits.FREE;
        }
    }

    private final ControlCore core;
    private volatile Snapshot now = new Snapshot(null, null, Tier.FREE, State.FREE, reasonKeyOf(LicenseKey.Status.MISSING));
    private volatile String fingerprint;
    /** Features already reported as refused, so a timer does not fill the log. */
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    public LicenseService(ControlCore core) {
        this.core = core;
    }

    /** Decides the edition at enable, without the network: automation reads the limits right after. */
    public void start() {
        reload();
    }

    /** Reads the key sources again and decides anew. */
    public void reload() {
        String[] found = find();
        adopt(found[0], found[1]);
    }

    /**
     * Checks a key typed in game. A good one is written into license.yml and used at once; a bad
     * one changes nothing.
     */
    public LicenseKey.Result activate(String token) {
        String key = token.replaceAll("\\s+", "");
        LicenseKey.Result result = LicenseKey.verify(key);
        if (!result.ok()) return result;
        try {
            writeKey(key);
        } catch (IOException | RuntimeException e) {
            core.logger().warning("Could not write license.yml: " + e.getMessage()
                    + ". The key works until the next restart.");
        }
        adopt(key, "license.yml");
        return result;
    }

    /**
     * Redeems a purchase code at the licence server: the code and this server's fingerprint go
     * out, a key may come back. Runs off the main thread and answers the sender by itself.
     */
    public void claim(CommandSender sender, String code) {
        ConfigFile config = core.configs().main();
        // No address of its own: config.yml's license.server names the licence server.
        String server = config == null ? "" : config.getString("license.server", "").trim();
        if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        String url = server + "/claim";
        String body = "{\"code\":" + Json.quote(code) + ",\"fingerprint\":" + Json.quote(fingerprint()) + "}";
        tell(sender, "license.claim.asking");
        core.scheduler().async(() -> {
            HttpJson.Answer answer = new HttpJson(Duration.ofSeconds(15), "ShadowControl/" + core.version())
                    .post(url, Map.of(), body);
            if (answer.error() != null) {
                tell(sender, "license.claim.unreachable", "error", TextUtil.escape(answer.error()));
                return;
            }

            Map<String, Object> json;
            try {
                json = Json.asObject(Json.parse(answer.body()));
            } catch (RuntimeException notJson) {
                json = Map.of();
            }
            String key = Json.asString(json.get("key"), "");
            if (!answer.ok() || key.isBlank()) {
                String reason = Json.asString(json.get("error"), "HTTP " + answer.status());
                tell(sender, "license.claim.refused", "reason", TextUtil.escape(reason));
                return;
            }
            LicenseKey.Result result = activate(key);
            if (!result.ok()) {
                tell(sender, "license.claim.bad-key", "reason",
                        core.messages().text(sender, reasonKeyOf(result.status())));
                return;
            }
            core.automation().licenceChanged();
            tell(sender, "license.claim.ok", "licence", describe(sender, result.license()));
            tell(sender, "license.tier", "tier", tierName(sender));
        });
    }

    /**
     * Returns {@code allowed}. A refusal is logged once per feature, because some callers ask on
     * every timer run.
     */
    public boolean feature(String what, boolean allowed) {
        if (!allowed && refused.add(what)) {
            core.logger().info("Free edition: " + what + " needs the Premium edition. See /"
                    + core.messages().label() + " license.");
        }
        return allowed;
    }

    // ===== what the rest of the plugin reads =================================

    public Tier tier() { return now.tier(); }
    public State state() { return now.state(); }
    public Limits limits() { return now.limits(); }
    public boolean isPremium() { return now.tier() == Tier.PREMIUM; }
    /** The decoded key when its signature verified, whether or not it grants anything here. */
    public License license() { return now.licence(); }
    /** The key as found, or null when there is none. */
    public String rawKey() { return now.rawKey(); }
    public String maskedKey() { return LicenseKey.mask(now.rawKey()); }
    /** Always 0: an expired key is Free at once, so the expiry check grants no extra days. */
    public long graceDaysLeft() { return 0; }
    /** Why the edition is what it is, as a message key. */
    public String reasonKey() { return now.reasonKey(); }

    public static String reasonKeyOf(LicenseKey.Status status) {
        return "license.reason." + status.name().toLowerCase(Locale.ROOT);
    }

    public String tierName(CommandSender viewer) {
        return core.messages().text(viewer, "license.tier-name." + now.tier().name().toLowerCase(Locale.ROOT));
    }

    public String stateName(CommandSender viewer) {
        return core.messages().text(viewer, "license.state." + now.state().key());
    }

    /** One line about a key, escaped, because callers place it inside markup. */
    public String describe(CommandSender viewer, License licence) {
        String expires = licence.isPerpetual()
                ? core.messages().text(viewer, "info.value.never") : String.valueOf(licence.expiryDate());
        return TextUtil.escape(core.messages().text(viewer, "license.describe",
                "id", TextUtil.escape(licence.id()),
                "owner", TextUtil.escape(licence.owner()),
                "platform", licence.platform().name(),
                "expires", expires));
    }

    public String describeLimit(CommandSender viewer, int limit) {
        return limit < 0 ? core.messages().text(viewer, "license.limit.unlimited")
                : core.messages().text(viewer, "license.limit.count", "n", String.valueOf(limit));
    }

    /**
     * A stable id of this server, with or without a key: a hash of the data folder's absolute
     * path and the host name. It is not general.server-id, which the admin picks.
     */
    public String fingerprint() {
        String value = fingerprint;
        if (value == null) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                        (core.configs().dataFolder().getAbsolutePath() + "\n" + hostName())
                                .getBytes(StandardCharsets.UTF_8));
                value = LicenseKey.hex(hash).substring(0, 16);
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
            fingerprint = value;
        }
        return value;
    }

    // ===== inside ============================================================

    /** The first key found, in the order license.yml tells the admin, and where it came from. */
    private String[] find() {
        String env = System.getenv(PLUGIN.toUpperCase(Locale.ROOT) + "_LICENSE");
        if (env != null && !env.isBlank()) return new String[] {env, "the environment variable SHADOWCONTROL_LICENSE"};
        String property = System.getProperty(PLUGIN + ".license");
        if (property != null && !property.isBlank()) return new String[] {property, "the JVM property -Dshadowcontrol.license"};
        File folder = core.configs().dataFolder();
        String file = read(new File(folder, "license.yml"), "key");
        if (!file.isBlank()) return new String[] {file, "license.yml"};
        String suite = read(new File(folder, "licenses.yml"), PLUGIN);
        if (!suite.isBlank()) return new String[] {suite, "licenses.yml"};
        return new String[] {null, null};
    }

    private static String read(File file, String path) {
        return file.isFile() ? YamlConfiguration.loadConfiguration(file).getString(path, "") : "";
    }

    /** Decides on one key and publishes the result. */
    private void adopt(String raw, String source) {
        String key = raw == null ? null : raw.replaceAll("\\s+", "");
        Snapshot next = decide(key);
        now = next;
        if (key != null && next.tier() != Tier.PREMIUM) {
            core.logger().warning("The licence key from " + source + " is not in force here: "
                    + core.messages().string(next.reasonKey()) + " Running as the Free edition.");
        }
    }

    private Snapshot decide(String key) {
        LicenseKey.Result result = LicenseKey.verify(key);
        if (result.status() == LicenseKey.Status.MISSING) {
            return new Snapshot(null, null, Tier.FREE, State.FREE, reasonKeyOf(result.status()));
        }
        if (!result.ok()) {
            return new Snapshot(key, null, Tier.FREE, State.REFUSED, reasonKeyOf(result.status()));
        }
        License licence = result.license();
        if (licence.bind() == License.Bind.SERVER && !licence.allows(hostIdentities())) {
            return new Snapshot(key, licence, Tier.FREE, State.WRONG_HOST, "license.reason.wrong-host");
        }
        if (licence.isExpired()) {
            return new Snapshot(key, licence, Tier.FREE, State.EXPIRED, "license.reason.expired");
        }
        return new Snapshot(key, licence, Tier.PREMIUM, State.ACTIVE, reasonKeyOf(LicenseKey.Status.OK));
    }

    /** The names this server answers to, for keys bound to hosts. */
    private static List<String> hostIdentities() {
        List<String> out = new ArrayList<>();
        out.add(Bukkit.getIp());
        try {
            InetAddress local = InetAddress.getLocalHost();
            out.add(local.getHostName());
            out.add(local.getHostAddress());
        } catch (IOException noName) {
            // Only the configured address is left to match.
        }
        return out;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException noName) {
            return "";
        }
    }

    /** Sets {@code key:} in license.yml, keeping every other line, the header comments included. */
    private void writeKey(String key) throws IOException {
        Path file = core.configs().dataFolder().toPath().resolve("license.yml");
        List<String> lines = Files.exists(file)
                ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8)) : new ArrayList<>();
        // A verified key holds only letters, digits, '.', '-' and '_', so it needs no escaping.
        String line = "key: \"" + key + "\"";
        int at = -1;
        for (int i = 0; i < lines.size() && at < 0; i++) {
            if (lines.get(i).startsWith("key:")) at = i;
        }
        if (at >= 0) lines.set(at, line); else lines.add(line);
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
    }

    /** Sends on the sender's own thread, since claim answers from a background one. */
    private void tell(CommandSender to, String key, Object... pairs) {
        Runnable send = () -> core.messages().send(to, key, pairs);
        if (to instanceof Player player) core.scheduler().entity(player, send);
        else core.scheduler().global(send);
    }
}
