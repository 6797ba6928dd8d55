/*
 * Checks AES from the software engine against ciphers built from the JDK alone, using one fixed
 * key, one fixed IV and a 43-byte text. The tests cover CipherWrapper over plain engine ciphers,
 * the two prefixed formats AESWrapper writes and the unprefixed data it still reads, the cipher
 * streams, and the one-call methods. The helper reference gives the expected AES-CBC bytes, and
 * prefixed lays out the expected 20-byte header in front of them.
 */
package com.minetro.vitax.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * AES through the engine: CipherWrapper, AESWrapper formats, the cipher streams and the one-call methods.
 */
class AesTest {
    private final CryptoEngine engine = CryptoEngine.getSoftwareCrypt();
    private final byte[] keyBytes = HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f");
    private final SecretKey key = new SecretKeySpec(keyBytes, "AES");
    private final byte[] iv = HexFormat.of().parseHex("f0e0d0c0b0a090807060504030201000");
    private final IvParameterSpec ivSpec = new IvParameterSpec(iv);
    /**
     * 43 ASCII bytes, so PKCS5 padding brings the ciphertext up to the next multiple of 16, which
     * is 48 bytes.
     */
    private final byte[] plain = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

    /** AES-CBC with PKCS5 padding done by the JDK alone. */
    private byte[] reference(int mode, byte[] iv, byte[] data) throws GeneralSecurityException {
        // Built straight from the JDK, so a match shows the engine yields standard AES-CBC with
        // PKCS5 padding.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** The 20-byte prefix that AESWrapper's Javadoc describes, followed by the AES-CBC ciphertext. */
    private byte[] prefixed(int format, byte[] storedIV) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The format number goes in as four big-endian bytes, for example 1 becomes 00 00 00 01;
        // with the 16-byte stored IV the header is 20 bytes.
        out.writeBytes(new byte[]{0, 0, 0, (byte) format});
        out.writeBytes(storedIV);
        // The ciphertext always uses the field iv; storedIV only decides what the header shows.
        out.writeBytes(reference(Cipher.ENCRYPT_MODE, iv, plain));
        return out.toByteArray();
    }

    /** A plain engine cipher with CipherWrapper: update, doFinal, run with offsets and a prefix, doFinal to a stream. */
    @Test
    void cipherWrapperRunsEngineCipher() throws Exception {
        byte[] expected = reference(Cipher.ENCRYPT_MODE, iv, plain);
        CipherWrapper wrapper = new CipherWrapper(engine.getCipher(Cipher.ENCRYPT_MODE, key, ivSpec, false));
        wrapper.update(plain, 0, 10);
        wrapper.update(Arrays.copyOfRange(plain, 10, plain.length));
        // doFinal() with no input must return the whole 48 bytes, so the wrapper has to keep what
        // the two updates produced.
        assertArrayEquals(expected, wrapper.doFinal());

        byte[] shifted = new byte[plain.length + 3];
        System.arraycopy(plain, 0, shifted, 3, plain.length);
        // shifted holds 3 zero bytes and then the 43 text bytes; part 0 is 7 bytes of filler, and
        // parts 1 and 2 split shifted at byte 20.
        byte[][] parts = {new byte[7], Arrays.copyOf(shifted, 20), Arrays.copyOfRange(shifted, 20, shifted.length)};
        byte[] prefix = {9, 8, 7};
        // messageOffset 1 skips the filler part and firstArrayOffset 3 skips the leading bytes of
        // part 1, so only the text is encrypted and the 3-byte prefix goes in front: 3 + 48 = 51
        // bytes.
        byte[] result = new CipherWrapper(engine.getCipher(Cipher.ENCRYPT_MODE, key, ivSpec, false))
                .run(parts, 1, 3, prefix);
        assertArrayEquals(prefix, Arrays.copyOf(result, 3));
        assertArrayEquals(expected, Arrays.copyOfRange(result, 3, result.length));
        assertArrayEquals(expected, new CipherWrapper(engine.getCipher(Cipher.ENCRYPT_MODE, key, ivSpec, false))
                .run(new byte[][]{new byte[1], shifted}, 1, 3, null));

        CipherWrapper decrypt = new CipherWrapper(engine.getCipher(Cipher.DECRYPT_MODE, key, ivSpec, false));
        decrypt.update(expected);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // doFinal to a stream returns the number of bytes written, here all 43 text bytes.
        assertEquals(plain.length, decrypt.doFinal(out));
        assertArrayEquals(plain, out.toByteArray());

        CipherEngine cipher = engine.getCipher(Cipher.DECRYPT_MODE, key, ivSpec, false);
        CipherWrapper reused = new CipherWrapper(cipher);
        reused.update(Arrays.copyOf(expected, 32));
        // 32 + 5 = 37 bytes is not a whole number of 16-byte blocks, so this padded decryption
        // must fail.
        assertThrows(GeneralSecurityException.class, () -> reused.doFinal(new byte[5]));
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec, null);
        assertArrayEquals(plain, reused.doFinal(expected)); //Nothing of the failed run is left
    }

    /** run refuses a missing message. */
    @Test
    void runRefusesNoMessage() throws Exception {
        CipherWrapper wrapper = new CipherWrapper(engine.getCipher(Cipher.ENCRYPT_MODE, key, ivSpec, false));
        assertThrows(IllegalArgumentException.class, () -> wrapper.run(null));
        assertThrows(IllegalArgumentException.class, () -> wrapper.run(new byte[0][]));
    }

    /** With IV encryption on, the prefix is 0x00000001 and the IV encrypted with one AES block. */
    @Test
    void aesWrapperEncryptedIvFormat() throws Exception {
        // One AES block encrypted with no chaining is what the header must hold in place of the
        // IV.
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = new CipherWrapper(engine.getCipher(Cipher.ENCRYPT_MODE, key, ivSpec, true)).doFinal(plain);
        assertArrayEquals(prefixed(1, ecb.doFinal(iv)), encrypted);
        // The decrypting side gets no IV, so it must recover the IV from the header.
        assertArrayEquals(plain,
                new CipherWrapper(engine.getCipher(Cipher.DECRYPT_MODE, key, null, true)).doFinal(encrypted));

        CipherEngine decrypt = engine.getCipher(Cipher.DECRYPT_MODE, key, null, true);
        byte[] output = new byte[encrypted.length];
        // Feeding exactly the 20 header bytes gives no output; the header is consumed without
        // producing text.
        assertEquals(0, decrypt.update(encrypted, 0, 20, output, 0)); //Only the prefix
        // The remaining 48 bytes go to doFinal, whose return value, 43, cuts the 68-byte buffer
        // down to the text.
        assertArrayEquals(plain, Arrays.copyOf(output, decrypt.doFinal(encrypted, 20, encrypted.length - 20, output, 0)));
    }

    /** With IV encryption off, the prefix is 0x00000002 and the IV stored as is. */
    @Test
    void aesWrapperPlainIvFormat() throws Exception {
        // The flag is static and shared, so the finally block puts back true for the format-1
        // tests.
        CryptoEngine.USE_IV_ENCRYPTION = false;
        try {
            byte[] encrypted = new CipherWrapper(engine.getCipher(Cipher.ENCRYPT_MODE, key, ivSpec, true))
                    .doFinal(plain);
            // Format 2 carries the IV unchanged: 00 00 00 02, then the 16 IV bytes, then the same
            // 48-byte ciphertext.
            assertArrayEquals(prefixed(2, iv), encrypted);
            assertArrayEquals(plain,
                    new CipherWrapper(engine.getCipher(Cipher.DECRYPT_MODE, key, null, true)).doFinal(encrypted));
        } finally {
            CryptoEngine.USE_IV_ENCRYPTION = true;
        }
    }

    /** Data with no prefix is decrypted with the given IV, or with the MD5 of the key when none is given. */
    @Test
    void aesWrapperDecryptsLegacyData() throws Exception {
        byte[] legacy = reference(Cipher.ENCRYPT_MODE, iv, plain);
        assertArrayEquals(plain,
                new CipherWrapper(engine.getCipher(Cipher.DECRYPT_MODE, key, ivSpec, true)).doFinal(legacy));

        byte[] shortPlain = {1, 2, 3};
        // With no IV given, the expected IV is the MD5 of the raw key bytes, 16 bytes like an AES
        // block; the 3-byte text pads to a single 16-byte block, shorter than a 20-byte header.
        byte[] shortLegacy = reference(Cipher.ENCRYPT_MODE, MessageDigest.getInstance("MD5").digest(keyBytes), shortPlain);
        assertArrayEquals(shortPlain,
                new CipherWrapper(engine.getCipher(Cipher.DECRYPT_MODE, key, null, true)).doFinal(shortLegacy));
    }

    /** A wrong key or a changed last byte makes decryption fail. */
    @Test
    void aesWrapperRefusesWrongKeyAndTamperedData() throws Exception {
        byte[] encrypted = new CipherWrapper(engine.getCipher(Cipher.ENCRYPT_MODE, key, ivSpec, true)).doFinal(plain);
        SecretKey wrongKey = new SecretKeySpec(new byte[16], "AES");
        assertThrows(GeneralSecurityException.class,
                () -> new CipherWrapper(engine.getCipher(Cipher.DECRYPT_MODE, wrongKey, null, true)).doFinal(encrypted));
        // Flipping the low bit of the last byte changes the final ciphertext block, the one that
        // holds the padding.
        encrypted[encrypted.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class,
                () -> new CipherWrapper(engine.getCipher(Cipher.DECRYPT_MODE, key, null, true)).doFinal(encrypted));
    }

    /** The output stream encrypts what is written and the input stream decrypts what is read. */
    @Test
    void cipherStreamsEncryptAndDecrypt() throws Exception {
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try (CipherEngineOutputStream out =
                new CipherEngineOutputStream(engine.getCipher(Cipher.ENCRYPT_MODE, key, ivSpec, true), sink)) {
            // The text is written as one byte, then 30 bytes from offset 1, then the last 12
            // bytes, and closing the stream finishes it; the output must match format 1 exactly.
            out.write(plain[0]);
            out.write(plain, 1, 30);
            out.write(Arrays.copyOfRange(plain, 31, plain.length));
        }
        assertArrayEquals(prefixed(1, ecb.doFinal(iv)), sink.toByteArray());

        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        try (CipherEngineOutputStream out =
                new CipherEngineOutputStream(engine.getCipher(Cipher.DECRYPT_MODE, key, null, true), decrypted)) {
            for (byte b : sink.toByteArray())
                out.write(b);
        }
        assertArrayEquals(plain, decrypted.toByteArray());

        try (CipherEngineInputStream in = new CipherEngineInputStream(
                engine.getCipher(Cipher.DECRYPT_MODE, key, null, true), new ByteArrayInputStream(sink.toByteArray()))) {
            assertEquals(plain[0], in.read());
            assertArrayEquals(Arrays.copyOfRange(plain, 1, plain.length), in.readAllBytes());
            assertEquals(-1, in.read());
        }

        byte[] data = sink.toByteArray();
        // The source is split at byte 20, so the header and the ciphertext arrive from separate
        // streams.
        try (CipherEngineInputStream in = new CipherEngineInputStream(engine.getCipher(Cipher.DECRYPT_MODE, key, null, true),
                new SequenceInputStream(new ByteArrayInputStream(data, 0, 20), new ByteArrayInputStream(data, 20, data.length - 20)))) {
            // A negative skip skips nothing; after 5 bytes are skipped and 1 is read, skipping
            // everything returns 43 - 6 = 37, and one more skip at the end returns 0.
            assertEquals(0, in.skip(-1));
            assertEquals(5, in.skip(5));
            assertEquals(plain[5], in.read());
            assertEquals(plain.length - 6, in.skip(Long.MAX_VALUE));
            assertEquals(0, in.skip(1));
        }
    }

    /** A broken ciphertext read through the input stream ends in IOException. */
    @Test
    void cipherInputStreamReportsFailure() throws Exception {
        // Five bytes are not a whole block for an unwrapped padded decryption; the failure must
        // come out of the stream as IOException.
        CipherEngineInputStream in = new CipherEngineInputStream(
                engine.getCipher(Cipher.DECRYPT_MODE, key, ivSpec, false), new ByteArrayInputStream(new byte[5]));
        assertThrows(IOException.class, in::readAllBytes);
    }

    /** aesEncrypt and aesDecrypt run AES-CBC over the parts; the single-block forms give the FIPS-197 vector. */
    @Test
    void aesInOneCall() throws Exception {
        // The text is passed as two parts split at byte 5; the result must match one-piece AES-CBC
        // with PKCS5 padding.
        byte[] encrypted = engine.aesEncrypt(key, iv, Arrays.copyOf(plain, 5), Arrays.copyOfRange(plain, 5, plain.length));
        assertArrayEquals(reference(Cipher.ENCRYPT_MODE, iv, plain), encrypted);
        assertArrayEquals(plain, engine.aesDecrypt(key, iv, encrypted));

        // Known-answer block for key 000102...0f; each overload, with a SecretKey or with raw
        // bytes, must encrypt it to the expected block and decrypt it back.
        byte[] block = HexFormat.of().parseHex("00112233445566778899aabbccddeeff");
        byte[] expected = HexFormat.of().parseHex("69c4e0d86a7b0430d8cdb78070b4c55a");
        assertArrayEquals(expected, engine.aesEncryptSingleBlock(key, block));
        assertArrayEquals(expected, engine.aesEncryptSingleBlock(keyBytes, block));
        assertArrayEquals(block, engine.aesDecryptSingleBlock(key, expected));
        assertArrayEquals(block, engine.aesDecryptSingleBlock(keyBytes, expected));
    }
}
