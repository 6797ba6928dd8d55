/*
 * Checks the software engine's hashing and keyed functions against the JDK's own MessageDigest,
 * Mac and Cipher classes. Each engine method gets the message in pieces, as byte arrays or input
 * streams. It must give the same result as the reference run over the joined message "abcdefgh",
 * which shows that the pieces are processed in order as one input. The retail MAC is rebuilt step
 * by step with plain DES, and PBKDF2 is compared with a published vector.
 */
package com.minetro.vitax.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import retailmac.RetailMacProvider;

/**
 * Digests, MACs and PBKDF2 of the software engine.
 */
class DigestMacTest {
    private final CryptoEngine engine = CryptoEngine.getSoftwareCrypt();
    private final byte[] part1 = "abc".getBytes(StandardCharsets.US_ASCII);
    private final byte[] part2 = "defgh".getBytes(StandardCharsets.US_ASCII);
    /**
     * whole is exactly part1 followed by part2, and every comparison below depends on that.
     */
    private final byte[] whole = "abcdefgh".getBytes(StandardCharsets.US_ASCII);

    /** Each digest of byte parts and of streams equals the JDK digest of the parts concatenated. */
    @Test
    void digestsEqualDigestOfConcatenation() throws Exception {
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(whole), engine.md5(part1, part2));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(whole), engine.sha1(part1, part2));
        assertArrayEquals(MessageDigest.getInstance("SHA-224").digest(whole), engine.sha224(part1, part2));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(whole), engine.sha256(part1, part2));
        assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(whole), engine.sha384(part1, part2));
        assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(whole), engine.sha512(part1, part2));
        // sha2 and sha3 take the output length in bits as their first argument and choose the
        // algorithm from it, here SHA3-256.
        assertArrayEquals(MessageDigest.getInstance("SHA3-256").digest(whole), engine.sha3(256, part1, part2));
        assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(whole), engine.sha2(384, part1, part2));
        assertArrayEquals(MessageDigest.getInstance("SHA-224").digest(whole),
                engine.sha2(224, new ByteArrayInputStream(part1), new ByteArrayInputStream(part2)));
        assertArrayEquals(MessageDigest.getInstance("SHA3-512").digest(whole),
                engine.sha3(512, new ByteArrayInputStream(part1), new ByteArrayInputStream(part2)));
        // This gives a larger input of 5000 zero bytes, fed as a single stream.
        byte[] large = new byte[5000];
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(large),
                engine.sha256(new ByteArrayInputStream(large)));
    }

    /** sha2 refuses a length that SHA-2 doesn't have, for parts and for streams. */
    @Test
    void sha2RefusesUnsupportedLength() {
        // 160 is a SHA-1 length, not a SHA-2 one, and 1 is no digest length at all.
        assertThrows(IllegalArgumentException.class, () -> engine.sha2(160, whole));
        assertThrows(IllegalArgumentException.class, () -> engine.sha2(1, new ByteArrayInputStream(whole)));
    }

    /** Each HMAC equals the JDK's HMAC of the parts concatenated. */
    @Test
    void hmacsEqualJdkMac() throws Exception {
        byte[] key = "secret key".getBytes(StandardCharsets.US_ASCII);
        String[] names = {"HmacSHA1", "HmacSHA256", "HmacSHA512"};
        // The results are computed up front in the same order as names, so index i pairs each
        // engine result with the JDK algorithm of the same name.
        byte[][] results = {engine.hmac1(key, part1, part2), engine.hmac256(key, part1, part2),
                engine.hmac512(key, part1, part2)};
        for (int i = 0; i < names.length; i++) {
            Mac mac = Mac.getInstance(names[i]);
            // The 10-byte key is used raw, because HMAC itself accepts keys of any length.
            mac.init(new SecretKeySpec(key, names[i]));
            assertArrayEquals(mac.doFinal(whole), results[i], names[i]);
        }
    }

    /** The retail MAC equals ISO 9797-1 MAC algorithm 3 computed with the JDK's DES ciphers. */
    @Test
    void retailMacIsIso9797Algorithm3() throws Exception {
        // The engine obtains the retail MAC through a JCA provider, so the provider is registered
        // first. addProvider returns -1 and changes nothing when the provider is already
        // installed, so repeated runs do not stack it.
        Security.addProvider(new RetailMacProvider());
        // These 16 bytes form a two-key triple DES key, whose halves become K1 and K2 below.
        byte[] key = HexFormat.of().parseHex("0123456789abcdeffedcba9876543210");
        // The three parts join to the 11 bytes "abcdefghabc".
        byte[] mac = engine.calculateRetailMac(new SecretKeySpec(key, "DESede"), part1, part2, part1);

        SecretKeySpec k1 = new SecretKeySpec(Arrays.copyOf(key, 8), "DES");
        SecretKeySpec k2 = new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES");
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(new byte[8]));
        // Arrays.copyOf pads the 11 bytes with zeros to 16, which is two DES blocks. CBC with K1
        // and a zero IV leaves the chaining value in the last 8 output bytes.
        byte[] chained = cbc.doFinal(Arrays.copyOf("abcdefghabc".getBytes(StandardCharsets.US_ASCII), 16));
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, k2);
        // Decrypting that last block with K2 and then encrypting it with K1 is the final step of
        // algorithm 3, so the result must equal the engine's MAC.
        byte[] block = ecb.doFinal(chained, 8, 8);
        ecb.init(Cipher.ENCRYPT_MODE, k1);
        assertArrayEquals(ecb.doFinal(block), mac);
    }

    /** PBKDF2 with HMAC-SHA256 gives the RFC 7914 test vector; the length is in bytes. */
    @Test
    void pbkdf2GivesPublishedVector() {
        // The iteration count is 1 and the output length is 64 bytes, which gives the 128 hex
        // digits below.
        byte[] key = engine.pbkdf2("passwd".toCharArray(), "salt".getBytes(StandardCharsets.US_ASCII), 1, 64);
        assertEquals("55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc"
                + "49ca9cccf179b645991664b39d77ef317c71b845b1e30bd509112041d3a19783", HexFormat.of().formatHex(key));
    }
}
