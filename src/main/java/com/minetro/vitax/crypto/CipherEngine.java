package com.minetro.vitax.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Interface for crypto operations that consume parts of the input at a time and output the results on the fly (similar to JCE).
 */
public interface CipherEngine {
    /**
     * Initializes the engine.
     * @param mode One of {@code Cipher.ENCRYPT_MODE} or {@code Cipher.DECRYPT_MODE}.
     * @param key The secret key.
     * @param params Optional initialization parameters. Typically, the IV for ciphers.
     * @param random RNG.
     * @throws InvalidKeyException If the key is not suitable for the implementing class.
     * @throws InvalidAlgorithmParameterException If the initialization parameters are incompatible with the engine.
     */
    void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException;

    /**
     * Updates the engine with the bytes contained in {@code b}.
     * @param b The input bytes to process.
     * @param offset The offset from the beginning of {@code b}.
     * @param length The number of bytes to read from {@code b}.
     * @return The result of the operation.
     * @throws GeneralSecurityException Any error during the operation.
     */
    byte[] update(byte[] b, int offset, int length) throws GeneralSecurityException;

    /**
     * Updates the engine with the bytes contained in {@code b}.
     * @param b The input bytes to process.
     * @param offset The offset from the beginning of {@code b}.
     * @param length The number of bytes to read from {@code b}.
     * @param out Output parameter for storing the result of the operation.
     * @param outOffset Offset from the beginning of {@code out} where the resulting bytes should be stored.
     * @return The length of the result.
     * @throws GeneralSecurityException Any error during the operation.
     */
    int update(byte[] b, int offset, int length, byte[] out, int outOffset) throws GeneralSecurityException;

    /**
     * Updates the engine with the bytes contained in {@code b} and finishes the operation.
     * Calling this method resets the engine to its state before the {@link #init(int, Key, AlgorithmParameterSpec, SecureRandom)} method was called.
     * @param b The input bytes to process.
     * @param offset The offset from the beginning of {@code b}.
     * @param length The number of bytes to read from {@code b}.
     * @return The result of the operation.
     * @throws GeneralSecurityException Any error during the operation.
     */
    byte[] doFinal(byte[] b, int offset, int length) throws GeneralSecurityException;

    /**
     * Updates the engine with the bytes contained in {@code b} and finishes the operation.
     * Calling this method resets the engine to its state before the {@link #init(int, Key, AlgorithmParameterSpec, SecureRandom)} method was called.
     * @param b The input bytes to process.
     * @param offset The offset from the beginning of {@code b}.
     * @param length The number of bytes to read from {@code b}.
     * @param out Output parameter for storing the result of the operation.
     * @param outOffset Offset from the beginning of {@code out} where the resulting bytes should be stored.
     * @return The length of the result.
     * @throws GeneralSecurityException Any error during the operation.
     */
    int doFinal(byte[] b, int offset, int length, byte[] out, int outOffset) throws GeneralSecurityException;
}
