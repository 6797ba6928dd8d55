package com.minetro.vitax.crypto;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

/**
 * Wrapper for private keys used with asymmetric crypto algorithms.
 * @param <PublicKeyType> The public type of key that works for the private key.
 */
public interface PrivateKeyAdapter<PublicKeyType extends PublicKey> {
    /**
     * Returns the signature algorithm for the private key.
     * @return The signature algorithm for the private key.
     */
    String getSignatureAlgorithm();

    /**
     * Returns the encryption algorithm for the private key.
     * @return The encryption algorithm for the private key.
     */
    String getEncryptionAlgorithm();

    /**
     * Dispose the private key material.
     */
    void dispose();

    /**
     * Signs the provided message(s) using the private key.
     * @param message The message(s) to sign.
     * @return The signature.
     * @throws GeneralSecurityException Any error during the signing operation.
     */
    byte[] sign(byte[]... message) throws GeneralSecurityException;

    /**
     * Decrypts the provided message(s) using the private key.
     * @param message The ciphertext to decrypt.
     * @return The decrypted message.
     * @throws GeneralSecurityException Any error during the decryption operation.
     */
    byte[] decrypt(byte[]... message) throws GeneralSecurityException;

    /**
     * Calculates the shared secret for the provided public key.
     * @param publicKey The public key that works for the private key.
     * @return the shared secret.
     * @throws GeneralSecurityException Any error during the key agreement operation.
     */
    byte[] keyAgreement(PublicKeyType publicKey) throws GeneralSecurityException;
}
