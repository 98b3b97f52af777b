package net.lorletix.control.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Plug-in jars built in code, and an update repository with their next releases, for the suite tests. */
public final class SuiteJars {

    private SuiteJars() {
    }

    /** A jar holding a plugin.yml that declares name and version; returns its bytes. */
    public static byte[] jar(Path file, String name, String version) throws IOException {
        return zip(file, "plugin.yml", "name: " + name + "\nversion: " + version + "\nmain: test." + name + "\n");
    }

    /** A zip with one entry of the text given. */
    public static byte[] zip(Path file, String entry, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, bytes.toByteArray());
        return bytes.toByteArray();
    }

    public static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** One product of a manifest's "plugins" map, with a 1.1.0-style latest block. */
    public static String product(String name, String version, String file, long size, String sha256) {
        return "\"" + name + "\":{\"name\":\"" + name + "\",\"tier\":\"free\",\"latest\":{\"version\":\"" + version
                + "\",\"file\":\"" + file + "\",\"size\":" + size + ",\"sha256\":\"" + sha256
                + "\",\"changelog\":[\"New in " + name + " " + version + "\"]}}";
    }

    /**
     * ShadowLobby and ShadowAnnouncement 1.0.0 in server/plugins, and in repo
     * their 1.1.0 releases; ShadowAnnouncement's sha256 in the manifest is wrong.
     */
    public static void suite(Path server, Path repo) throws Exception {
        StringBuilder products = new StringBuilder();
        for (String name : new String[] {"ShadowLobby", "ShadowAnnouncement"}) {
            jar(server.resolve("plugins/" + name + "-1.0.0.jar"), name, "1.0.0");
            byte[] release = jar(repo.resolve(name + "-1.1.0.jar"), name, "1.1.0");
            String sha = name.equals("ShadowLobby") ? sha256(release) : "0".repeat(64);
            products.append(products.length() == 0 ? "" : ",")
                    .append(product(name, "1.1.0", name + "-1.1.0.jar", release.length, sha));
        }
        Files.writeString(repo.resolve("suite.json"), "{\"plugins\":{" + products + "}}");
    }
}
