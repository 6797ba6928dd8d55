package com.minetro.vitax.crypto;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * Simple implementation of {@link PrivateKeyAdapter} for Elliptic Curve private keys.
 */
public class PrivateKeyAdapter_ECC implements PrivateKeyAdapter<ECPublicKey>, Serializable {
    private static final long serialVersionUID = 637410310521919747L;

    /** The Elliptic Curve private key. */
    private ECPrivateKey privateKey;

    /** The transient CryptoEngine object to use on this key (may be null). */
    private final transient CryptoEngine engine;

    /**
     * Creates a new instance.
     * @param privateKey Elliptic Curve private key to store in the instance.
     */
    public PrivateKeyAdapter_ECC(ECPrivateKey privateKey) {
        this(privateKey, null);
    }

    /**
     * Creates a new instance.
     * This constructor accepts an optional engine, but the engine is never persisted.
     * @param privateKey Elliptic Curve private key to store in the instance.
     * @param engine CryptoEngine object to use (optional).
     */
    PrivateKeyAdapter_ECC(ECPrivateKey privateKey, CryptoEngine engine) {
        if (privateKey == null)
            throw new IllegalArgumentException("privateKey == null");
        this.privateKey = privateKey;
        this.engine = engine;
    }

    /**
     * Returns the private Elliptic Curve key.
     * @return The private Elliptic Curve key.
     */
    public ECPrivateKey getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public void dispose() {
        if (this.privateKey != null) {
            this.privateKey = null;
        }
    }

    private CryptoEngine getEngine() {
        return (this.engine != null ? this.engine : CryptoEngine.getSoftwareCrypt());
    }

    @Override
    public byte[] decrypt(byte[]... message) throws GeneralSecurityException {
        return getEngine().eciesDecrypt(this.privateKey, message);
    }

    @Override
    public byte[] keyAgreement(ECPublicKey publicKey) throws GeneralSecurityException {
        return getEngine().ecdh(this.privateKey, publicKey);
    }

    /**
     * Signs the provided message(s) using the private key.
     * @param message The message(s) to sign.
     * @return The signature.
     * @throws GeneralSecurityException Any error during the signing operation.
     */
    @Override
    public byte[] sign(byte[]... message) throws GeneralSecurityException {
        return getEngine().ecdsaSign(this.privateKey, message);
    }

    @Override
    public String getEncryptionAlgorithm() {
        return "ECIES";
    }

    @Override
    public String getSignatureAlgorithm() {
        return "SHA256withECDSA";
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.privateKey);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        try {
            PrivateKeyAdapter_ECC pka = (PrivateKeyAdapter_ECC) o;
            return pka.privateKey == this.privateKey;
        } catch (ClassCastException exn) {
            return false;
        }
    }
}
