package net.lorletix.control.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.lorletix.control.ControlCore;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.license.Limits;
import net.lorletix.control.suite.PluginState;
import net.lorletix.control.suite.Status;
import net.lorletix.control.suite.SuiteSnapshot;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Runs the cycle: read the repository, rescan, download, check, stage.
 *
 * <p>The service updates plugins by downloading their new jar into the update folder, which the
 * server installs on the next restart. A renamed plugin gets its new jar straight into the
 * plugins folder instead, and its old jar is set aside or left for the operator to remove.
 *
 * <p>The manifest fetch, the downloads and the checksums run on the async scheduler; the
 * results are reported back on the global thread.
 */
public final class UpdateService {

    private final ControlCore core;

    /**
     * Written on the async scheduler and read on the global thread, so these fields are volatile.
     */
    private volatile Repository repository;
    private volatile SuiteSnapshot snapshot = SuiteSnapshot.empty();
    private volatile long lastCheck;
    private volatile String lastError;
    private volatile String lastErrorKey;
    private volatile Object[] lastErrorArgs = new Object[0];
    private volatile String notice;

    private volatile UpdateSession session;
    private final AtomicBoolean checking = new AtomicBoolean();
    private final AtomicBoolean installing = new AtomicBoolean();

    public UpdateService(ControlCore core) {
        this.core = core;
    }

    public void repository(Repository value) {
        this.repository = value;
    }

    public Repository repository() {
        return repository;
    }

    public boolean configured() {
        return repository != null;
    }

    public String describeRepository() {
        Repository current = repository;
        return current == null ? "-" : current.describe();
    }

    public SuiteSnapshot snapshot() {
        return snapshot;
    }

    public long lastCheck() {
        return lastCheck;
    }

    public String lastError() {
        return lastError;
    }

    /**
     * The reason the last manifest fetch failed, in the viewer's language when we still know
     * which keyed failure it was; {@code snapshotError} as it is otherwise.
     */
    public String errorText(CommandSender viewer, String snapshotError) {
        String key = lastErrorKey;
        // The keyed text is used only while the snapshot still carries the error of the last
        // fetch. An older snapshot with a different error falls back to its raw text.
        if (key != null && snapshotError != null && snapshotError.equals(lastError)) {
            return core.messages().text(viewer, key, lastErrorArgs);
        }
        return snapshotError;
    }

    /** The notice from the last manifest. */
    public String notice() {
        return notice;
    }

    public boolean checking() {
        return checking.get();
    }

    public boolean installing() {
        return installing.get();
    }

    public boolean busy() {
        return checking.get() || installing.get();
    }

    /**
     * The last update run, successful or not, until the next one starts. {@code null} before
     * the first update of this server session.
     */
    public UpdateSession session() {
        return session;
    }

    /** Rescans the disk and the Bukkit registry. */
    public void rescan(Runnable onDone) {
        core.scheduler().global(() -> {
            core.scanner().refreshLoaded();
            // The disk and jar reading runs off the global thread.
            rescanAsync(onDone);
        });
    }

    private void rescanAsync(Runnable onDone) {
        // The releases are read on the calling thread before the async hop. A rescan then keeps
        // the releases of the last manifest without fetching it again.
        Map<String, Release> releases = releasesOfSnapshot();
        core.scheduler().async(() -> {
            // The last fetch error is passed on, so a rescan does not clear a failure the operator
            // has not seen fixed.
            this.snapshot = core.scanner().scan(releases, describeRepository(), lastError);
            if (onDone != null) core.scheduler().global(onDone);
        });
    }

    /** The synchronous rescan: reads the disk and the jars on the calling thread. */
    public void rescanNow() {
        core.scanner().refreshLoaded();
        this.snapshot = core.scanner().scan(releasesOfSnapshot(), describeRepository(), lastError);
    }

    /**
     * Fetches the manifest and scans the disk, then stages nothing. A failed fetch is kept as
     * the error of the new snapshot.
     */
    public void check(CommandSender feedback, Consumer<SuiteSnapshot> onDone) {
        // Only one check runs at a time. A second caller gets a message, its onDone is never
        // called, and nothing is scheduled.
        if (!checking.compareAndSet(false, true)) {
            if (feedback != null) core.messages().send(feedback, "update.already-checking");
            return;
        }
        // On the calling thread for the Bukkit query inside, then offthread.
        core.scanner().refreshLoaded();
        // The repository is read once, so replacing it during the fetch does not affect this
        // check.
        Repository current = repository;
        core.scheduler().async(() -> {
            // On any failure the scan gets no releases, so no plugin shows as updatable.
            Map<String, Release> releases = Map.of();
            String error = null;
            String errorKey = null;
            Object[] errorArgs = new Object[0];
            try {
                if (current == null) {
                    error = "no repository configured";
                    errorKey = "update.reason.no-repository";
                } else {
                    Manifest manifest = current.fetch();
                    releases = manifest.releases();
                    // The notice changes only on a successful fetch and keeps the previous text
                    // otherwise.
                    notice = manifest.notice();
                    for (Manifest.Product product : manifest.products()) {
                        core.catalog().discover(product.id(), product.pluginName(), product.display(),
                                product.tier(), product.icon(), product.description());
                    }
                }
            } catch (RepositoryFailure e) {
                error = e.getMessage();
                errorKey = e.key();
                errorArgs = e.placeholders();
                core.logger().warning("Update check failed: " + error);
            } catch (Exception e) {
                // A message-less exception is shown by its class name. Its errorKey stays null, so
                // every viewer sees the raw text.
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                core.logger().warning("Update check failed: " + error);
            }
            // These are stored before the scan that reads them. lastCheck is set even when the
            // fetch failed.
            lastError = error;
            lastErrorKey = errorKey;
            lastErrorArgs = errorArgs;
            lastCheck = System.currentTimeMillis();

            SuiteSnapshot fresh = core.scanner().scan(releases, describeRepository(), error);
            this.snapshot = fresh;
            // The flag is cleared before the report is sent, so a new check can start while this
            // one is still being reported.
            checking.set(false);
            // The keyed reason travels with its placeholders and is rendered per viewer below.
            String reasonKey = errorKey;
            Object[] reasonArgs = errorArgs;

            core.scheduler().global(() -> {
                if (feedback != null) report(feedback, fresh, reasonKey, reasonArgs);
                if (onDone != null) onDone.accept(fresh);
            });
        });
    }

    private void report(CommandSender to, SuiteSnapshot fresh, String reasonKey, Object[] reasonArgs) {
        if (fresh.error() != null) {
            // A null key means the reason has no message entry, so the snapshot's raw error is
            // shown.
            String reason = reasonKey == null
                    ? fresh.error() : core.messages().text(to, reasonKey, reasonArgs);
            core.messages().send(to, "update.check-failed", "reason", reason);
            return;
        }
        int count = fresh.updatable().size();
        if (count == 0) {
            core.messages().send(to, "update.none");
        } else {
            core.messages().send(to, "update.found", "n", String.valueOf(count));
        }
    }

    /**
     * Only plugins that carry a release are kept, keyed by id and in snapshot order.
     */
    private Map<String, Release> releasesOfSnapshot() {
        // Carries the releases of the current snapshot over into the next scan.
        SuiteSnapshot current = snapshot;
        Map<String, Release> releases = new LinkedHashMap<>();
        for (PluginState state : current.plugins()) {
            if (state.release() != null) releases.put(state.id(), state.release());
        }
        return releases;
    }

    // The update pipeline of the suite

    /** Stages the update of every updatable plugin, one by one, and rescans afterwards. */
    public UpdateSession updateAll(CommandSender who, Runnable onDone) {
        return install(snapshot.updatable(), who, onDone);
    }

    /** Stages the update of a single plugin. */
    public UpdateSession updateOne(PluginState state, CommandSender who, Runnable onDone) {
        // A null or non-updatable state returns null without any message.
        if (state == null || !state.status().updatable()) return null;
        return install(List.of(state), who, onDone);
    }

    /**
     * Downloads and stages every plugin of the list. Only one run at a time: a second request
     * while one is running gets the running session back.
     *
     * <p>The run is gated by the license limits: the installed suite must fit the size limit, and
     * a run of more than one plugin needs batch updates.
     */
    private UpdateSession install(List<PluginState> targets, CommandSender who, Runnable onDone) {
        // An empty list returns null, and no session or flag is touched.
        if (targets == null || targets.isEmpty()) {
            if (who != null) core.messages().send(who, "update.none");
            return null;
        }
        Limits limits = core.license().limits();
        // The size limit counts every installed suite plugin, not just the ones targeted.
        int installed = snapshot.installed().size();
        if (!limits.allowsSuiteSize(installed)) {
            if (who != null) core.messages().send(who, "license.too-many-plugins",
                    "installed", String.valueOf(installed),
                    "max", core.license().describeLimit(who, limits.maxSuitePlugins()));
            core.license().feature("updating with more than "
                    + Limits.describe(limits.maxSuitePlugins()) + " Shadow plugins installed", false);
            return null;
        }
        // A single-plugin run never needs batch updates.
        if (targets.size() > 1 && !limits.batchUpdate()) {
            if (who != null) core.messages().send(who, "license.batch-only");
            core.license().feature("updating several plugins at once", false);
            return null;
        }
        // The flag is taken only after the license checks. A refusal therefore returns null and
        // never blocks a later run.
        if (!installing.compareAndSet(false, true)) {
            if (who != null) core.messages().send(who, "update.already-running");
            return session;
        }
        UpdateSession run = new UpdateSession();
        // Items are added in plan order, so run.items().get(index) always pairs with
        // plan.get(index) in the loop below.
        List<PluginState> plan = new ArrayList<>(targets);
        for (PluginState state : plan) run.add(state.id(), state.display(), state.latestText());
        // The session is published before the async work starts, so viewers can see every item as
        // QUEUED.
        this.session = run;
        Repository current = repository;

        // Renames collected during the run, reported together at the end.
        List<Renamed> renamed = new CopyOnWriteArrayList<>();

        core.scheduler().async(() -> {
            for (int index = 0; index < plan.size(); index++) {
                PluginState state = plan.get(index);
                UpdateSession.Item item = run.items().get(index);
                // Each plugin fails on its own, and the loop always goes on to the next one.
                try {
                    stage(current, run, item, state, renamed);
                } catch (UpdateFailure e) {
                    run.phase(item, UpdateSession.Phase.FAILED, e.getMessage(), e.key(), e.placeholders());
                    core.logger().warning("Update refused for " + state.display() + ": " + e.getMessage());
                } catch (IOException e) {
                    run.phase(item, UpdateSession.Phase.FAILED, e.getMessage());
                    core.logger().warning("Update refused for " + state.display() + ": " + e.getMessage());
                } catch (Exception e) {
                    // Unexpected errors go to the error report; the item shows the message or
                    // the reference id of that report.
                    String id = core.errors().report(e, "update:" + state.id());
                    // With no message, the item shows the report id returned by core.errors()
                    // instead.
                    run.phase(item, UpdateSession.Phase.FAILED, e.getMessage() == null ? id : e.getMessage());
                }
            }
            // The run is marked over before the rescan. A new run may start before this one's
            // messages are sent.
            run.finish();
            installing.set(false);
            // Skipped is derived, for example 5 items with 3 DONE and 1 FAILED gives 1 skipped.
            core.logger().info("Update run finished: " + run.succeeded() + " staged, "
                    + run.failed() + " failed, " + (run.total() - run.succeeded() - run.failed()) + " skipped.");

            // The rescan makes the snapshot show the outcome of this run.
            rescan(() -> {
                if (who != null) {
                    core.messages().send(who, "update.batch-done",
                            "ok", String.valueOf(run.succeeded()), "failed", String.valueOf(run.failed()));
                    // The restart hint is sent only when at least one item reached DONE.
                    if (run.succeeded() > 0) core.messages().send(who, "update.restart-hint");
                    for (Renamed note : renamed) {
                        if (note.setAside() != null) {
                            core.messages().send(who, "update.renamed",
                                    "old", note.oldName(), "new", note.newName(),
                                    "file", TextUtil.escape(note.oldJar()), "aside", TextUtil.escape(note.setAside()));
                        } else {
                            core.messages().send(who, "update.renamed-leftover",
                                    "old", note.oldName(), "new", note.newName(), "file", TextUtil.escape(note.oldJar()));
                        }
                    }
                }
                if (onDone != null) onDone.run();
            });
        });
        return run;
    }

    /** A renamed plugin for the end-of-run notes; {@code setAside} is null when the jar stays. */
    private record Renamed(String oldName, String newName, String oldJar, String setAside) {
    }

    private void stage(Repository from, UpdateSession run, UpdateSession.Item item,
                       PluginState state, List<Renamed> renamed) throws Exception {
        Release release = state.release();
        // Skips are checked in order: release, presence on the server, old jar location, Minecraft
        // version, ShadowControl version. The first one that applies decides the reason.
        if (from == null || release == null) {
            skip(run, item, state, "no update", "update.item.no-update");
            return;
        }
        if (!state.installed()) {
            skip(run, item, state, "not on this server", "update.item.not-here");
            return;
        }
        // A rename whose old jar is not in the plugins folder cannot be set aside here, and
        // putting the new jar in plugins too would leave both jars to load.
        if (state.renamed() && state.jar() == null) {
            skip(run, item, state,
                    "the " + state.installedName() + " jar is not in the plugins folder: update it by hand",
                    "update.item.jar-elsewhere", "name", state.installedName());
            return;
        }
        if (!release.supports(org.bukkit.Bukkit.getMinecraftVersion())) {
            skip(run, item, state, "version " + release.version().raw()
                            + " does not declare Minecraft " + org.bukkit.Bukkit.getMinecraftVersion(),
                    "update.item.wrong-minecraft",
                    "version", release.version().raw(), "minecraft", org.bukkit.Bukkit.getMinecraftVersion());
            return;
        }
        if (needsNewerControl(release)) {
            skip(run, item, state, "needs ShadowControl " + release.requiresControl() + " first",
                    "update.item.needs-control", "version", release.requiresControl());
            return;
        }

        // For example plugin name "Foo" and release "1.2.0" give "Foo-1.2.0.jar".
        String fileName = state.entry().pluginName() + "-" + release.version().raw() + ".jar";
        if (!TextUtil.safeFileName(fileName)) {
            throw new UpdateFailure("the file name is not valid: " + fileName,
                    "update.item.bad-file-name", "file", fileName);
        }

        // Both sides of startsWith are absolute and normalized, so ".." segments cannot slip past
        // the comparison.
        Path downloads = core.downloadsFolder().toAbsolutePath().normalize();
        java.nio.file.Files.createDirectories(downloads);
        // The part file must stay inside the downloads folder.
        Path part = downloads.resolve(state.id() + ".part").toAbsolutePath().normalize();
        // An id such as "../x" normalizes to a path outside downloads and is refused. An empty id
        // is refused too.
        if (!part.startsWith(downloads) || state.id().isEmpty()) {
            throw new UpdateFailure("the product id is not valid: " + state.id(),
                    "update.item.bad-id", "id", state.id());
        }

        run.phase(item, UpdateSession.Phase.DOWNLOADING, "");
        // The digest is computed while downloading, so the file is not read a second time for the
        // checksum.
        String digest = download(from, release, part, run, item);

        run.phase(item, UpdateSession.Phase.VERIFYING, "");
        // verify deletes the part file on failure. From here on the part file is a verified plugin
        // jar.
        verify(part, digest, release, state);

        run.phase(item, UpdateSession.Phase.STAGING, "");
        if (state.renamed()) {
            // A renamed plugin does not stage to the update folder: the new jar goes into
            // plugins and the old jar has to leave loading before the next start.
            installRenamed(run, item, state, release, part, fileName, renamed);
            return;
        }
        Path update = core.scanner().updateFolder().toAbsolutePath().normalize();
        // The staged file must stay inside the update folder, which may not exist yet.
        Path target = update.resolve(fileName).toAbsolutePath().normalize();
        if (!target.startsWith(update)) {
            throw new UpdateFailure("the file name is not valid: " + fileName,
                    "update.item.bad-file-name", "file", fileName);
        }
        // Creates the update folder on first use.
        java.nio.file.Files.createDirectories(target.getParent());

        // Removes older staged jars of the same plugin so only the new one waits for the restart.
        clearStaged(state.entry().names(), target);

        move(part, target);
        run.phase(item, UpdateSession.Phase.DONE, release.version().raw());
        core.logger().info("Staged " + state.display() + " " + release.version().raw()
                + " in " + target.getParent().getFileName() + ", it goes live at the next restart.");
    }

    /**
     * The new jar of a renamed plugin goes straight into {@code plugins/}, under the release
     * name, and the old one leaves loading: set aside at once when the system allows moving the
     * jar, otherwise removed by the operator with the server stopped.
     */
    private void installRenamed(UpdateSession run, UpdateSession.Item item, PluginState state,
                                Release release, Path part, String fileName,
                                List<Renamed> renamed) throws IOException, UpdateFailure {
        Path plugins = core.scanner().pluginsFolder().toAbsolutePath().normalize();
        Path target = plugins.resolve(fileName).toAbsolutePath().normalize();
        // The target must sit directly in plugins, not in a subfolder. The part file is deleted
        // because verify's cleanup no longer covers it.
        if (!target.startsWith(plugins) || !plugins.equals(target.getParent())) {
            java.nio.file.Files.deleteIfExists(part);
            throw new UpdateFailure("the file name is not valid: " + fileName,
                    "update.item.bad-file-name", "file", fileName);
        }
        // An existing file is never overwritten here. The download is discarded and the operator
        // decides.
        if (java.nio.file.Files.exists(target)) {
            java.nio.file.Files.deleteIfExists(part);
            throw new UpdateFailure("there is already a file " + fileName
                    + " in plugins: remove it and try again",
                    "update.item.already-there", "file", fileName);
        }

        String oldName = state.installedName();
        String newName = state.entry().pluginName();
        java.nio.file.Path oldJar = state.jar();

        // Only clean() and setAside() of the outcome are used below.
        RenameInstall.Outcome outcome = RenameInstall.apply(part, target, oldJar);

        // A staged copy of the plugin in the update folder would load next to the new jar.
        clearStaged(state.entry().names(), null);
        String version = release.version().raw();
        String oldFile = oldJar.getFileName().toString();
        // All three outcomes count as DONE. Clean with no set-aside path means the old jar was
        // already gone.
        if (outcome.clean() && outcome.setAside() == null) {
            run.phase(item, UpdateSession.Phase.DONE, version);
            core.logger().info(oldName + " is now called " + newName + ": " + fileName
                    + " is in plugins, and " + oldFile + " was already gone. Restart the server to finish.");
            return;
        }

        // The old jar was moved aside under a name the server does not load.
        if (outcome.clean()) {
            String aside = outcome.setAside().getFileName().toString();
            run.phase(item, UpdateSession.Phase.DONE,
                    version + ", " + oldFile + " set aside", "update.item.set-aside",
                    "version", version, "file", oldFile);
            core.logger().info(oldName + " is now called " + newName + ": " + fileName
                    + " is in plugins and " + oldFile + " was set aside as " + aside
                    + ", which the server does not load. Restart the server to finish.");
            renamed.add(new Renamed(oldName, newName, oldFile, aside));
            return;
        }
        // The old jar could not be moved, so the operator takes it out while the server is down.
        run.phase(item, UpdateSession.Phase.DONE,
                version + ": with the server stopped, remove " + oldFile + " from plugins",
                "update.item.remove-by-hand", "version", version, "file", oldFile);
        core.logger().warning(oldName + " is now called " + newName + ": " + fileName
                + " is in plugins, but " + oldFile + " could not be set aside while the server runs"
                + " (the system keeps a loaded jar locked, as Windows does). Stop the server, remove "
                + oldFile + " from plugins, then start it again. Until then the next start finds both jars.");
        // A null setAside selects the "renamed-leftover" message at the end of the run.
        renamed.add(new Renamed(oldName, newName, oldFile, null));
    }

    private void skip(UpdateSession run, UpdateSession.Item item, PluginState state,
                      String why, String key, Object... args) {
        // SKIPPED is counted neither as succeeded nor as failed.
        run.phase(item, UpdateSession.Phase.SKIPPED, why, key, args);
        core.logger().info("Skipped " + state.display() + ": " + why);
    }

    /** Whether the release requires a newer ShadowControl than the running one. */
    private boolean needsNewerControl(Release release) {
        String required = release.requiresControl();
        // A missing or blank requirement never blocks. An equal version passes, and only a
        // strictly newer one refuses.
        if (required == null || required.isBlank()) return false;
        return Version.of(required).newerThan(Version.of(core.version()));
    }

    /**
     * Downloads to the part file and hashes on the fly, and aborts the moment the download
     * outgrows the size limit.
     */
    private String download(Repository from, Release release, Path part,
                            UpdateSession run, UpdateSession.Item item) throws Exception {
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        long limit = core.maxDownloadBytes();
        try (Repository.Source source = from.open(release);
             InputStream in = source.stream();
             OutputStream out = java.nio.file.Files.newOutputStream(part)) {
            // expected only drives progress: the source length when positive, otherwise the
            // manifest size.
            long expected = source.length() > 0 ? source.length() : release.size();
            byte[] buffer = new byte[16 * 1024];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) >= 0) {
                done += read;
                // The limit is checked before writing, so the part file never holds more than
                // limit bytes. The chunk that crosses the limit is dropped.
                if (done > limit) {
                    // The stream itself is counted, whatever length was announced.
                    throw new UpdateFailure("it is larger than the " + TextUtil.size(limit)
                            + " limit set in config.yml", "update.item.too-large", "limit", TextUtil.size(limit));
                }
                out.write(buffer, 0, read);
                // The hash covers exactly the bytes written to the part file.
                sha.update(buffer, 0, read);
                run.progress(item, done, expected);
            }
            // Reports 100% at the end even when the expected length was unknown or wrong.
            run.progress(item, done, done);
        } catch (Exception e) {
            java.nio.file.Files.deleteIfExists(part);
            throw e;
        }
        // Lowercase hex. verify compares it ignoring case.
        return HexFormat.of().formatHex(sha.digest());
    }

    /** Everything that must hold before a downloaded file is installed: size, checksum, jar, identity. */
    private void verify(Path part, String digest, Release release, PluginState state)
            throws IOException, UpdateFailure {
        try {
            long size = java.nio.file.Files.size(part);
            if (size <= 0) throw new UpdateFailure("the downloaded file is empty", "update.item.empty");
            // A manifest size of 0 or less skips the size check. An empty file is refused
            // regardless.
            if (release.size() > 0 && size != release.size()) {
                throw new UpdateFailure("the downloaded file does not have the expected size",
                        "update.item.wrong-size");
            }
            // The checksum is compared only when the release declares one.
            if (release.hasChecksum() && !release.sha256().equalsIgnoreCase(digest)) {
                throw new UpdateFailure("the checksum of the file does not match", "update.item.bad-checksum");
            }

            JarInspector.JarInfo info = JarInspector.read(part);
            if (info == null) throw new UpdateFailure("the file is not a valid plugin", "update.item.not-a-plugin");

            // Both names go through TextUtil.id, so the comparison is not on the raw strings.
            String expected = TextUtil.id(state.entry().pluginName());
            if (!TextUtil.id(info.name()).equals(expected)) {
                throw new UpdateFailure("the file contains " + info.name() + " instead of "
                        + state.entry().pluginName(), "update.item.wrong-plugin",
                        "found", info.name(), "expected", state.entry().pluginName());
            }
            if (info.version().isUnknown()) {
                throw new UpdateFailure("the file does not declare a readable version",
                        "update.item.no-version");
            }
            // An unknown installed version skips the downgrade check. An equal version passes.
            if (state.installedVersion() != null && !state.installedVersion().isUnknown()
                    && state.installedVersion().newerThan(info.version())) {
                // Never silently downgrade because of a stale manifest.
                throw new UpdateFailure("the file is older than the installed version",
                        "update.item.older");
            }
            // A version mismatch only warns. The jar's own version is what gets installed.
            if (!info.version().equals(release.version())) {
                // The jar is what gets installed, so believe the jar and say so.
                core.logger().warning("The repository announced " + state.display() + " "
                        + release.version().raw() + " but the jar says " + info.version().raw()
                        + ". Installing what the jar says.");
            }
        } catch (IOException | UpdateFailure e) {
            // The part file is removed on any refusal, so no unverified jar is left behind.
            java.nio.file.Files.deleteIfExists(part);
            throw e;
        }
    }

    /** Removes staged copies of the same plugin from the update folder, except {@code keep}. */
    private void clearStaged(List<String> pluginNames, Path keep) {
        Path folder = core.scanner().updateFolder();
        if (!java.nio.file.Files.isDirectory(folder)) return;
        List<String> needles = new ArrayList<>();
        for (String name : pluginNames) needles.add(TextUtil.id(name));
        // Only *.jar files directly in the folder are looked at.
        try (DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(folder, "*.jar")) {
            for (Path path : stream) {
                if (path.equals(keep)) continue;
                // Staged jars are matched by the plugin name inside them, not by file name, so a
                // copy under any file name is found.
                JarInspector.JarInfo info = JarInspector.read(path);
                // Jars that JarInspector cannot read are left in place.
                if (info == null || !needles.contains(TextUtil.id(info.name()))) continue;
                java.nio.file.Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            // A failure here is only logged and does not fail the update.
            core.logger().warning("Could not tidy the update folder: " + e.getMessage());
        }
    }

    private void move(Path from, Path to) throws IOException {
        try {
            // If the atomic move throws for any reason, the fallback copies over the target and
            // then deletes the source.
            java.nio.file.Files.move(from, to, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // The atomic move failed, for example across filesystems: copy, then delete.
            java.nio.file.Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            java.nio.file.Files.deleteIfExists(from);
        }
    }

    /** Deletes leftover part files of interrupted downloads. */
    public void cleanDownloads() {
        Path downloads = core.downloadsFolder();
        if (!java.nio.file.Files.isDirectory(downloads)) return;
        // Removes only *.part files directly in the downloads folder.
        try (DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(downloads, "*.part")) {
            for (Path path : stream) java.nio.file.Files.deleteIfExists(path);
        } catch (IOException e) {
            core.logger().warning("Could not clean the downloads folder: " + e.getMessage());
        }
    }

    /**
     * Withdraws the staged update of a plugin. A renamed plugin also has its rename taken back
     * ({@link RenameInstall#undo}); then the staged jars in the update folder are removed.
     * Refused unless the plugin is staged.
     *
     * @return {@code true} when the withdrawal was started.
     */
    public boolean cancelStaged(PluginState state, Runnable onDone) {
        // Returns true once the work is scheduled, before anything is removed.
        if (state == null || state.status() != Status.STAGED) return false;
        core.scheduler().async(() -> {
            if (state.renamed()) {
                try {
                    Path back = RenameInstall.undo(core.scanner().pluginsFolder(),
                            state.entry().pluginName(), state.installedName(), state.installedVersion());
                    if (back != null) {
                        core.logger().info("Put " + back.getFileName()
                                + " back in plugins and removed the " + state.entry().pluginName()
                                + " jar waiting for the restart.");
                    }
                } catch (IOException e) {
                    core.logger().warning("Could not take back the update of " + state.display()
                            + ": " + e.getMessage() + ". Nothing was removed.");
                }
            }
            // Runs whether or not the rename undo succeeded.
            clearStaged(state.entry().names(), null);
            rescan(onDone);
        });
        return true;
    }
}
