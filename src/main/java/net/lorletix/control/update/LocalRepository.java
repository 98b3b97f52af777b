package net.lorletix.control.update;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import net.lorletix.control.core.util.TextUtil;

/**
 * A folder on this machine holding {@value #MANIFEST} and the release jars, for servers without
 * internet access. The manifest has the same form as the web one and names its jars with
 * {@code "file"}, relative to the folder.
 */
public final class LocalRepository implements Repository {

    /** The manifest's file name, the same as the default web address ends with. */
    static final String MANIFEST = "suite.json";
    /** A manifest lists at most 200 products; one megabyte is far beyond that. */
    static final int MAX_MANIFEST = 1024 * 1024;

    private final Path folder;
    private final long maxDownloadBytes;

    public LocalRepository(Path folder, long maxDownloadBytes) {
        this.folder = folder.toAbsolutePath().normalize();
        this.maxDownloadBytes = maxDownloadBytes;
    }

    public Path folder() {
        return folder;
    }

    @Override
    public Manifest fetch() throws Exception {
        if (!Files.isDirectory(folder)) {
            throw new RepositoryFailure("the folder " + folder + " does not exist",
                    "update.reason.no-folder", "folder", folder.toString());
        }
        Path file = folder.resolve(MANIFEST);
        if (!Files.isRegularFile(file)) {
            throw new RepositoryFailure("there is no " + MANIFEST + " in " + folder,
                    "update.reason.no-manifest", "file", file.toString());
        }
        byte[] bytes;
        try (InputStream in = Files.newInputStream(file)) {
            bytes = in.readNBytes(MAX_MANIFEST + 1);
        }
        return parse(bytes, MAX_MANIFEST);
    }

    /** Shared with {@link HttpRepository}: a body over the cap or not JSON is a bad manifest. */
    static Manifest parse(byte[] bytes, int max) throws RepositoryFailure {
        if (bytes.length > max) {
            String why = "it is larger than " + TextUtil.size(max);
            throw new RepositoryFailure("the manifest is not valid: " + why, "update.reason.bad-manifest", "error", why);
        }
        try {
            return Manifest.parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            throw new RepositoryFailure("the manifest is not valid: " + why, "update.reason.bad-manifest", "error", why);
        }
    }

    /** Opens a jar of the folder; a locator leading out of it is refused like a missing file. */
    @Override
    public Source open(Release release) throws Exception {
        Path file;
        try {
            file = folder.resolve(release.source()).normalize();
        } catch (InvalidPathException e) {
            file = null;
        }
        if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file)) {
            throw new RepositoryFailure("the file " + release.source() + " is not in " + folder,
                    "update.reason.no-file", "file", release.source());
        }
        long size = Files.size(file);
        if (size > maxDownloadBytes) {
            throw new RepositoryFailure("it is larger than the " + TextUtil.size(maxDownloadBytes)
                    + " limit set in config.yml", "update.item.too-large", "limit", TextUtil.size(maxDownloadBytes));
        }
        return new Source(Files.newInputStream(file), size);
    }

    @Override
    public String describe() {
        return folder.toString();
    }
}
