package com.minetro.vitax.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * {@link CipherEngine} wrapper that stores the AES-CBC IV in a prefix of the encrypted data.<br>
 * The format used for encryption depends on the value of {@link CryptoEngine#USE_IV_ENCRYPTION}:<br>
 * <br>
 * The encrypted data starts with four bytes holding the value 0x00000001 or 0x00000002 (big-endian order), followed by 16 bytes holding the IV.
 * With 0x00000001 the stored IV is encrypted with a single-block AES operation, with 0x00000002 the IV is stored as is.
 * For decrypting data in this format, {@link AESWrapper} will retrieve the IV from the first 20 bytes of the encrypted
 * data before forwarding the data to the {@link CipherEngine} for decryption.
 * <br>
 * Data without this prefix (legacy format) is decrypted with the IV supplied in {@code params} or,
 * if no IV is supplied, with an MD5 hash of the encryption key as IV.
 */
@SuppressWarnings("WeakerAccess")
public class AESWrapper implements CipherEngine {
    private final CipherEngine cipher;
    private final CryptoEngine engine;

    private int mode;
    private byte[] key;
    private byte[] iv;
    private byte[] prefix;
    private int pos;
    private boolean cipherInited = false;

    /**
     * Creates a new instance and initializes the engine.
     * @param mode One of {@code Cipher.ENCRYPT_MODE} or {@code Cipher.DECRYPT_MODE}.
     * @param key The secret key.
     * @param params When encrypting, the IV supplied in {@code params} is used, or a random IV is generated if none is supplied. When decrypting,
     *               the IV is retrieved from the prefix of the input data (and decrypted if required); for data without prefix, the IV supplied in
     *               {@code params} or a MD5 hash of the secret key is used.
     * @param cipher {@link CipherEngine} instance for en-/decrypting with AES in CBC mode.
     * @param engine {@link CryptoEngine} instance for performing single-block AES en-/decryption operations and creating MD5 hashes.
     * @throws GeneralSecurityException
     */
    public AESWrapper(int mode, Key key, AlgorithmParameterSpec params, CipherEngine cipher, CryptoEngine engine) throws GeneralSecurityException {
        this.cipher = cipher;
        this.engine = engine;

        init(mode, key, params, engine.getRNG());
    }

    /**
     * Prepends the prefix and the (potentially encrypted) IV to the result data when encrypting, or the data decrypted
     * while reading the prefix when decrypting.
     * @param bytesDecrypted Data decrypted while reading the prefix (may be null).
     * @param result The result data returned by the {@link CipherEngine}.
     * @return The {@code byte[]} holding the prepended data followed by the result data from the {@link CipherEngine}.
     * @throws GeneralSecurityException
     */
    private byte[] prependPrefix(byte[] bytesDecrypted, byte[] result) throws GeneralSecurityException {
        if (mode == Cipher.ENCRYPT_MODE && prefix != null) {
            if (result == null)
                result = new byte[0];

            byte[] storedIV;
            if (prefix[3] == 0x01) {
                storedIV = engine.aesEncryptSingleBlock(key, iv);
            } else
                storedIV = iv;
            byte[] r = Arrays.copyOf(prefix, prefix.length + storedIV.length + result.length);
            System.arraycopy(storedIV, 0, r, prefix.length, storedIV.length);
            System.arraycopy(result, 0, r, prefix.length + storedIV.length, result.length);
            result = r;
            prefix = null;
        } else if (bytesDecrypted != null) {
            if (result == null)
                result = bytesDecrypted;
            else {
                byte[] r = Arrays.copyOf(bytesDecrypted, bytesDecrypted.length + result.length);
                System.arraycopy(result, 0, r, bytesDecrypted.length, result.length);
                result = r;
            }
        }

        return result;
    }

    /**
     * Retrieves the IV when decrypting and forwards to the remaining data after the IV to the {@link CipherEngine}.
     * @param data The input data.
     * @param offset The offset.
     * @param length The length.
     * @param finalBlock {@code true} if the cipher text ends at the end of {@code data}.
     * @return A {@link PrefixResult} holding the number of bytes read by the method and the decrypted data that needs to be prepended to the result
     * data of the {@link CipherEngine}.
     * @throws GeneralSecurityException
     */
    private PrefixResult readPrefix(byte[] data, int offset, int length, boolean finalBlock) throws GeneralSecurityException {
        int bytesRead = 0;
        byte[] bytesDecrypted = null;

        if (mode == Cipher.DECRYPT_MODE && !cipherInited) {
            if (this.prefix == null) {
                this.prefix = new byte[20];
                this.pos = 0;
            }

            bytesRead = Math.min(this.prefix.length - this.pos, length);
            System.arraycopy(data, offset, this.prefix, this.pos, bytesRead);
            this.pos += bytesRead;

            if (this.pos == this.prefix.length || finalBlock) {
                if (this.pos == this.prefix.length && this.prefix[0] == 0x00 && this.prefix[1] == 0x00 && this.prefix[2] == 0x00 && (this.prefix[3] == 0x01 || this.prefix[3] == 0x02)) {
                    byte[] storedIV = Arrays.copyOfRange(this.prefix, 4, 20);
                    if (this.prefix[3] == 0x01) {
                        this.iv = engine.aesDecryptSingleBlock(this.key, storedIV);
                    } else
                        this.iv = storedIV;
                    this.cipher.init(this.mode, new SecretKeySpec(this.key, "AES"), new IvParameterSpec(this.iv), engine.getRNG());
                    this.cipherInited = true;
                } else {
                    if (this.iv == null)
                        this.iv = engine.md5(key);
                    this.cipher.init(this.mode, new SecretKeySpec(this.key, "AES"), new IvParameterSpec(this.iv), engine.getRNG());
                    this.cipherInited = true;

                    bytesDecrypted = this.cipher.update(this.prefix, 0, this.pos);
                }
            }
        }

        return new PrefixResult(bytesRead, bytesDecrypted);
    }

    @Override
    public void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        //Store basic data
        this.mode = mode;
        this.key = key.getEncoded();

        //Retrieve/generate IV
        if (params instanceof IvParameterSpec)
            this.iv = ((IvParameterSpec) params).getIV();
        if (mode == Cipher.ENCRYPT_MODE) {
            if (this.iv == null) {
                this.iv = new byte[16];
                if (random == null)
                    random = engine.getRNG();
                random.nextBytes(this.iv);
            }

            //Generate prefix
            this.prefix = new byte[4];
            if (CryptoEngine.USE_IV_ENCRYPTION)
                this.prefix[3] = 0x01;
            else
                this.prefix[3] = 0x02;

            //Initialize cipher
            this.cipher.init(mode, key, new IvParameterSpec(this.iv), random);
            this.cipherInited = true;
        }
    }

    @Override
    public byte[] update(byte[] data, int offset, int length) throws GeneralSecurityException {
        PrefixResult prefix = readPrefix(data, offset, length, false);
        if (!this.cipherInited)
            return new byte[0]; //The prefix is not complete yet, so the cipher has no IV
        return prependPrefix(prefix.bytesDecrypted, this.cipher.update(data, offset + prefix.bytesRead, length - prefix.bytesRead));
    }

    @Override
    public int update(byte[] data, int offset, int length, byte[] output, int outputOffset) throws GeneralSecurityException {
        byte[] result = update(data, offset, length);
        if (result == null)
            return 0; //No output for this chunk
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    @Override
    public byte[] doFinal(byte[] data, int offset, int length) throws GeneralSecurityException {
        PrefixResult prefix = readPrefix(data, offset, length, true);
        return prependPrefix(prefix.bytesDecrypted, this.cipher.doFinal(data, offset + prefix.bytesRead, length - prefix.bytesRead));
    }

    @Override
    public int doFinal(byte[] data, int offset, int length, byte[] output, int outputOffset) throws GeneralSecurityException {
        byte[] result = doFinal(data, offset, length);
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    /**
     * Helper class for returning the results of the {@link #readPrefix(byte[], int, int, boolean)} method.
     */
    private static class PrefixResult {
        /** Number of bytes that were read by the {@link #readPrefix(byte[], int, int, boolean)} method. */
        int bytesRead;

        /** Decrypted data that must be prepended to the result data of the {@link CipherEngine}. */
        byte[] bytesDecrypted;

        /**
         * Creates a new instance.
         * @param bytesRead Number of bytes that were read by the {@link #readPrefix(byte[], int, int, boolean)} method.
         * @param bytesDecrypted Decrypted data that must be prepended to the result data of the {@link CipherEngine}.
         */
        PrefixResult(int bytesRead, byte[] bytesDecrypted) {
            this.bytesRead = bytesRead;
            this.bytesDecrypted = bytesDecrypted;
        }
    }
}
