package net.lorletix.control.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One entitlement claim.
 *
 * <p>This is a pure data carrier with <em>no cryptography in it</em>: a
 * {@link LicenseKey} is a signed envelope whose body is the {@link #encode() encoding}
 * of one of these. Signature checking happens in {@link LicenseKey#verify}.</p>
 *
 * <p>{@code expires} is a date, not a time: {@code 0} means <em>perpetual</em>.</p>
 *
 * @param version       payload format version; unknown versions are rejected
 * @param id            short human reference for the key
 * @param platform      where the customer bought it
 * @param buyer         who it was bought by
 * @param owner         who it was issued for
 * @param issued        issue date, days since 1970-01-01
 * @param expires       expiry date in the same form; {@code 0} = perpetual
 * @param bind          how (and to what) the key is tied
 * @param hosts         host patterns, used only when {@code bind} is {@link Bind#SERVER}
 * @param flags         lower-case capability strings such as {@code universal}
 */
public record License(
        int version,
        String id,
        Platform platform,
        String buyer,
        String owner,
        long issued,
        long expires,
        Bind bind,
        List<String> hosts,
        Set<String> flags) {

    /** The payload format version this build writes and accepts. */
    public static final int VERSION = 1;

    /** Flag marking a universal key. */
    public static final String FLAG_UNIVERSAL = "universal";

    /** Where a key was sold. */
    public enum Platform {
        /**
         * Written by ordinal in encode. Only append new constants, because reordering changes what
         * existing keys decode to.
         */
        SPIGOT,
        MONOLITH,
        PATREON,
        DIRECT,
        CREATOR
    }

    /** How -- or whether -- a key is tied to a host. */
    public enum Bind {
        /**
         * Also stored by ordinal; the same append-only rule applies.
         */
        NONE,
        SERVER,
        ONLINE
    }

    public boolean isUniversal() {
        return flags.contains(FLAG_UNIVERSAL);
    }

    /** A perpetual key never lapses on its own. */
    public boolean isPerpetual() {
        // Any zero or negative value counts as perpetual, not only 0.
        return expires <= 0;
    }

    /** {@code true} once the expiry date has passed. Perpetual keys are never expired. */
    public boolean isExpired() {
        // The expiry day itself is still valid, using today's date in the system time zone. With
        // expires = 20000, the key is not expired on day 20000 but is expired on day 20001.
        return !isPerpetual() && LocalDate.now().toEpochDay() > expires;
    }

    /** Whole days until expiry; {@code -1} when the key is perpetual. */
    public long daysLeft() {
        if (isPerpetual()) {
            return -1;
        }
        // Returns 0 on the expiry day and on every later day.
        return Math.max(0, expires - LocalDate.now().toEpochDay());
    }

    public LocalDate issuedDate() {
        return LocalDate.ofEpochDay(issued);
    }

    /** {@code null} when the key is perpetual. */
    public LocalDate expiryDate() {
        return isPerpetual() ? null : LocalDate.ofEpochDay(expires);
    }

    /**
     * Whether this key may run on a host whose identity is one of the given
     * {@code candidates}.
     *
     * <p>Anything other than {@link Bind#SERVER} -- and an empty allow-list -- is never
     * rejected here.</p>
     */
    public boolean allows(List<String> candidates) {
        // Only a SERVER key with a non-empty host list can return false. A SERVER key with hosts
        // and an empty or all-blank candidate list is rejected.
        if (bind != Bind.SERVER || hosts.isEmpty()) {
            return true;
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            // Both sides are trimmed and lower-cased, so the comparison ignores case and
            // surrounding spaces.
            String c = candidate.trim().toLowerCase(Locale.ROOT);
            for (String host : hosts) {
                if (matches(host.trim().toLowerCase(Locale.ROOT), c)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Host pattern matching. Exact by default; {@code *} is a wildcard. Wildcard patterns
     * are turned into a regex with every other special character escaped.
     */
    static boolean matches(String pattern, String candidate) {
        // A blank host entry becomes empty after trimming and never matches.
        if (pattern.isEmpty()) {
            return false;
        }
        if (pattern.equals("*")) {
            return true;
        }
        if (pattern.indexOf('*') < 0) {
            return pattern.equals(candidate);
        }
        StringBuilder regex = new StringBuilder(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else {
                // String.matches must cover the whole candidate. So "*.example.com" becomes
                // ".*\.example\.com", which matches "play.example.com" but not "example.com".
                if ("\\.[]{}()+-?^$|".indexOf(c) >= 0) {
                    regex.append('\\');
                }
                regex.append(c);
            }
        }
        return candidate.matches(regex.toString());
    }

    /** One human-readable line describing the key. */
    public String describe() {
        StringBuilder s = new StringBuilder();
        s.append(id).append(" - ").append(platform.name());
        if (!owner.isBlank()) {
            s.append(" - ").append(owner);
        }
        if (isPerpetual()) {
            s.append(" - perpetual");
        } else {
            s.append(" - expires on ").append(expiryDate());
        }
        return s.toString();
    }

    /** Serializes to the compact binary body of a key payload. */
    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order here must match decode exactly. Strings use writeUTF, so one longer
            // than 65535 encoded bytes fails and surfaces as IllegalStateException.
            out.writeByte(version);
            out.writeUTF(id);
            out.writeByte(platform.ordinal());
            out.writeUTF(buyer);
            out.writeUTF(owner);
            // Dates are written as 4-byte ints.
            out.writeInt((int) issued);
            out.writeInt((int) expires);
            out.writeByte(bind.ordinal());
            out.writeByte(Math.min(255, hosts.size()));
            for (String host : hosts) {
                out.writeUTF(host);
            }
            out.writeByte(Math.min(255, flags.size()));
            for (String flag : flags) {
                out.writeUTF(flag);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Parses a payload body.
     *
     * <p>A payload this build does not understand is rejected rather than half-read.
     * Returns {@code null} for any unreadable or unsupported payload.</p>
     */
    public static License decode(byte[] body) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            try {
                // The version is read unsigned, and 0 is rejected.
                int version = in.readUnsignedByte();
                if (version < 1 || version > VERSION) {
                    return null;
                }
                String id = in.readUTF();
                Platform platform = constant(Platform.values(), in.readUnsignedByte());
                String buyer = in.readUTF();
                String owner = in.readUTF();
                long issued = in.readInt();
                long expires = in.readInt();
                Bind bind = constant(Bind.values(), in.readUnsignedByte());
                // An out-of-range ordinal for either enum turns the whole payload into null.
                if (platform == null || bind == null) {
                    return null;
                }

                int hostCount = in.readUnsignedByte();
                List<String> hosts = new ArrayList<>(hostCount);
                for (int i = 0; i < hostCount; i++) {
                    hosts.add(in.readUTF());
                }

                int flagCount = in.readUnsignedByte();
                Set<String> flags = new LinkedHashSet<>();
                for (int i = 0; i < flagCount; i++) {
                    // Flags are lower-cased here, so isUniversal matches whatever case the issuer
                    // used. Duplicates that differ only by case collapse into one.
                    flags.add(in.readUTF().toLowerCase(Locale.ROOT));
                }

                // Both collections are made unmodifiable. Set.copyOf does not keep the read order
                // of the flags.
                return new License(version, id, platform, buyer, owner,
                        issued, expires, bind, List.copyOf(hosts), Set.copyOf(flags));
            } finally {
                in.close();
            }
        } catch (Exception malformed) {
            return null;
        }
    }

    private static <E> E constant(E[] values, int ordinal) {
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : null;
    }
}
