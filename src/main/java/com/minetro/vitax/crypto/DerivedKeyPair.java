package com.minetro.vitax.crypto;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * A derived Elliptic Curve key pair together with a t2 value.
 */
public class DerivedKeyPair {
    private final ECPrivateKey privateKey;
    private final ECPublicKey publicKey;
    private final byte[] t2;

    /**
     * Creates a new instance.
     * @param privateKey The derived private key.
     * @param publicKey The derived public key.
     * @param t2 The t2 value.
     */
    protected DerivedKeyPair(ECPrivateKey privateKey, ECPublicKey publicKey, byte[] t2) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.t2 = t2;
    }

    /**
     * Getter for the derived private key.
     * @return The derived private key.
     */
    public ECPrivateKey getPrivateKey() {
        return this.privateKey;
    }

    /**
     * Getter for the derived public key.
     * @return The derived public key.
     */
    public ECPublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * Getter for the derived t2 value.
     * @return The derived t2 value.
     */
    public byte[] getT2() {
        return this.t2;
    }
}
