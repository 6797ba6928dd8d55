package com.minetro.vitax.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Simple implementation of {@link PrivateKeyAdapter} for a private key.
 */
public class PrivateKeyAdapterImpl implements PrivateKeyAdapter<PublicKey> {
    /** The private key. */
    private PrivateKey privateKey;

    /** The signature algorithm to use with the private key. */
    private final String signatureAlgorithm;

    /** The encryption algorithm to use with the private key. */
    private final String encryptionAlgorithm;

    /**
     * Creates a new instance.
     * @param privateKey The private key to store in the instance.
     * @param signatureAlgorithm The signature algorithm to use with the private key.
     * @param encryptionAlgorithm The encryption algorithm to use with the private key.
     */
    public PrivateKeyAdapterImpl(PrivateKey privateKey, String signatureAlgorithm, String encryptionAlgorithm) {
        this.privateKey = privateKey;
        this.signatureAlgorithm = signatureAlgorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * Returns the private key.
     * This is not part of the {@link PrivateKeyAdapter} interface.
     * @return The private key.
     */
    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public void dispose() {
        if (this.privateKey != null) {
            this.privateKey = null;
        }
    }

    @Override
    public byte[] decrypt(byte[]... message) throws GeneralSecurityException {
        return CryptoEngine.getSoftwareCrypt().decrypt(getEncryptionAlgorithm(), this.privateKey, message);
    }

    @Override
    public String getEncryptionAlgorithm() {
        return this.encryptionAlgorithm;
    }

    @Override
    public String getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }

    @Override
    public byte[] keyAgreement(PublicKey publicKey) throws GeneralSecurityException {
        throw new UnsupportedOperationException("keyAgreement not supported");
    }

    @Override
    public byte[] sign(byte[]... message) throws GeneralSecurityException {
        return CryptoEngine.getSoftwareCrypt().sign(getSignatureAlgorithm(), this.privateKey, message);
    }
}
