package net.lorletix.control.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class LicenseKeyTest {

    /** A key in the right format, signed by a key pair made here: not one of the plug-in's, so forged. */
    public static String forged() throws Exception {
        License licence = new License(License.VERSION, "T-1", License.Platform.DIRECT, "buyer", "owner",
                0, 0, License.Bind.NONE, List.of(), Set.of(License.FLAG_UNIVERSAL));
        return LicenseKey.sign(licence, KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
    }

    @Test
    void tellsMissingMalformedUnsupportedAndForgedApart() throws Exception {
        assertEquals(LicenseKey.Status.MISSING, LicenseKey.verify(null).status());
        assertEquals(LicenseKey.Status.MISSING, LicenseKey.verify(" \n ").status());
        for (String bad : List.of("abc", "SCT1.payload", "ABC1.a.b", "SCT1.a*b.c")) {
            assertEquals(LicenseKey.Status.MALFORMED, LicenseKey.verify(bad).status(), bad);
        }
        assertEquals(LicenseKey.Status.UNSUPPORTED, LicenseKey.verify("SCT2.a.b").status());

        String key = forged();
        LicenseKey.Result result = LicenseKey.verify(key);
        assertEquals(LicenseKey.Status.FORGED, result.status());
        assertFalse(result.ok());
        // Wrapped over lines and in lower case it is still read as a key, and still refused.
        String wrapped = "sct1" + key.substring(4, 30) + "\n  " + key.substring(30);
        assertEquals(LicenseKey.Status.FORGED, LicenseKey.verify(wrapped).status());
        // An edited payload under the same signature is refused too.
        String edited = key.substring(0, 5) + (key.charAt(5) == 'A' ? 'B' : 'A') + key.substring(6);
        assertEquals(LicenseKey.Status.FORGED, LicenseKey.verify(edited).status());
    }

    @Test
    void masksKeysAndFreeLimitsStopAtThreePlugins() throws Exception {
        String key = forged();
        assertEquals(key.substring(0, 8) + "\u2026" + key.substring(key.length() - 6), LicenseKey.mask(key));
        assertEquals("****", LicenseKey.mask("SCT1.short.key"));
        assertEquals("-", LicenseKey.mask(null));

        assertTrue(Limits.FREE.allowsSuiteSize(3));
        assertFalse(Limits.FREE.allowsSuiteSize(4));
        assertTrue(Limits.PREMIUM.allowsSuiteSize(1000));
    }
}
