package net.lorletix.control.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Ed25519 license keys: <code>SCT1.&lt;base64url payload&gt;.&lt;base64url signature&gt;</code>.
 *
 * <p>All verification happens against public keys that are compiled into the plugin jar,
 * so a key can be checked with no network at all.</p>
 *
 * <p>The JDK's own {@code KeyFactory.getInstance("Ed25519")} is used directly, so no
 * cryptography library is needed.</p>
 */
public final class LicenseKey {

    /** Key format version 1: Ed25519, payload versioned separately in {@link License}. */
    public static final String PREFIX = "SCT1";

    /** Family prefix shared by every key format version. */
    private static final String FAMILY = "SCT";

    private LicenseKey() {
    }

    /**
     * Embedded X.509 SubjectPublicKeyInfo blobs (DER), base64 and split into chunks.
     * Any of them may sign.
     */
    private static final String[][] PUBLIC_KEYS = {
        {
            "MCowBQYDK2VwAyEAjhkkK05K",
            "3OJJfW1tmyV3bYONPZCY",
            "avikoIQfR/mnG4I="
        },
        {
            "MCowBQYDK2VwAyEA+mWG",
            "lNN+kGH77Pwdr8UiTOafJ4",
            "DG54wWOw5eZlmBwWo="
        }
    };

    /** SHA-256 fingerprint of each entry in {@link #PUBLIC_KEYS}, for drift detection. */
    private static final String[] PUBLIC_FINGERPRINTS = {
        "4b337ab22c253e77882d60029a95c43464fbe42a75f8c4d74ff55d6a95fcb3bf",
        "817ea22e515c9f812d190e8752124d8b4d2e76ce604f3ccd904bb292afde7b0d"
    };

    /** Why a key was rejected. */
    public enum Status {
        OK,
        /** No key was supplied at all. */
        MISSING,
        /** Not a {@code PREFIX.payload.signature} envelope, or an unreadable payload. */
        MALFORMED,
        /** A key of this family, but of a version this build does not read. */
        UNSUPPORTED,
        /** The signature does not verify: edited, truncated, or never signed by us. */
        FORGED,
        /** The embedded public keys could not be loaded or all failed their fingerprint check. */
        TAMPERED
    }

    /**
     * @param license the entitlement, present only when {@link #status} is {@link Status#OK}
     * @param status  why it verified or did not
     */
    public record Result(License license, Status status) {

        /**
         * Both must hold; a Result with status OK and a null license is not ok.
         */
        public boolean ok() {
            return status == Status.OK && license != null;
        }

        static Result bad(Status status) {
            return new Result(null, status);
        }
    }

    /** Verifies a key against every compiled-in public key. Never throws. */
    public static Result verify(String raw) {
        if (raw == null) {
            return Result.bad(Status.MISSING);
        }
        // Strip whitespace so a key pasted with wrapped lines is not punished.
        String key = raw.replaceAll("\\s+", "");
        if (key.isEmpty()) {
            return Result.bad(Status.MISSING);
        }

        int firstDot = key.indexOf('.');
        int lastDot = key.lastIndexOf('.');
        // A non-empty prefix and two dots are required. With extra dots, the middle ends up in the
        // payload, for example "SCT1.a.b.c" gives payload "a.b". That payload then fails base64url
        // decoding and is reported as MALFORMED.
        if (firstDot <= 0 || lastDot <= firstDot) {
            return Result.bad(Status.MALFORMED);
        }

        String prefix = key.substring(0, firstDot).toUpperCase(Locale.ROOT);
        // The prefix is compared in upper case, so "sct1" passes. "SCT2" gives UNSUPPORTED, while
        // "ABC1" gives MALFORMED.
        if (!prefix.startsWith(FAMILY)) {
            return Result.bad(Status.MALFORMED);
        }
        // Same family, different key version.
        if (!prefix.equals(PREFIX)) {
            return Result.bad(Status.UNSUPPORTED);
        }

        byte[] payload;
        byte[] signature;
        try {
            // The URL decoder takes input with or without padding; sign writes it without.
            Base64.Decoder decoder = Base64.getUrlDecoder();
            payload = decoder.decode(key.substring(firstDot + 1, lastDot));
            signature = decoder.decode(key.substring(lastDot + 1));
        } catch (IllegalArgumentException notBase64) {
            return Result.bad(Status.MALFORMED);
        }

        final List<PublicKey> accepted;
        try {
            accepted = publicKeys();
        } catch (Exception brokenJvm) {
            return Result.bad(Status.TAMPERED);
        }
        // If every embedded key fails its fingerprint, the result is TAMPERED rather than FORGED.
        if (accepted.isEmpty()) {
            return Result.bad(Status.TAMPERED);
        }

        if (!signedByAny(accepted, payload, signature)) {
            return Result.bad(Status.FORGED);
        }

        // The signature checks out, but the payload may still be one this build cannot read.
        License license = License.decode(payload);
        if (license == null) {
            return Result.bad(Status.MALFORMED);
        }
        return new Result(license, Status.OK);
    }

    private static boolean signedByAny(List<PublicKey> keys, byte[] payload, byte[] signature) {
        for (PublicKey key : keys) {
            try {
                // A new verifier is made per key, and an exception from one key only skips that
                // key.
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(key);
                verifier.update(payload);
                if (verifier.verify(signature)) {
                    return true;
                }
            } catch (Exception tryTheNext) {
                // Try the next key.
            }
        }
        return false;
    }

    /**
     * Decodes the key set embedded at compile time into {@link PublicKey}s.
     *
     * <p>Each base64 blob is fingerprinted against {@link #PUBLIC_FINGERPRINTS} before it
     * is trusted; blobs that do not match are skipped.</p>
     */
    private static List<PublicKey> publicKeys() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("Ed25519");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        List<PublicKey> out = new ArrayList<>(PUBLIC_KEYS.length);
        // PUBLIC_FINGERPRINTS is indexed in parallel with PUBLIC_KEYS. A shorter array throws
        // here, and verify reports TAMPERED.
        for (int i = 0; i < PUBLIC_KEYS.length; i++) {
            String encoded = String.join("", PUBLIC_KEYS[i]);
            // The hash covers the joined base64 text as ASCII, not the decoded DER. digest()
            // resets the digest for the next entry.
            byte[] hash = digest.digest(encoded.getBytes(StandardCharsets.US_ASCII));
            if (!PUBLIC_FINGERPRINTS[i].equals(hex(hash))) {
                continue;
            }
            out.add(factory.generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(encoded))));
        }
        return out;
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // forDigit yields lower-case digits, for example 0xAB gives "ab", so the fingerprints
            // must be lower-case hex.
            out.append(Character.forDigit((b >> 4) & 0xF, 16));
            out.append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    /** Signs a key. The issuing counterpart to {@link #verify}. */
    public static String sign(License license, PrivateKey privateKey) throws Exception {
        byte[] payload = license.encode();
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(privateKey);
        signature.update(payload);
        byte[] sig = signature.sign();
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return PREFIX + "." + enc.encodeToString(payload) + "." + enc.encodeToString(sig);
    }

    /** Shows enough of a key to recognize it, which is not enough to use it. */
    public static String mask(String key) {
        if (key == null) {
            return "-";
        }
        String clean = key.replaceAll("\\s+", "");
        // A key of 16 characters or fewer is fully hidden. A longer key shows its first 8 and last
        // 6 characters around an ellipsis.
        if (clean.length() <= 16) {
            return "****";
        }
        return clean.substring(0, 8) + "\u2026" + clean.substring(clean.length() - 6);
    }
}
