package com.minetro.vitax.crypto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

/**
 * Pre-multiplication data for a private key used in the Elliptic Curve Diffie-Hellman (ECDH) algorithm.
 */
public class ECPreMultiplication implements Serializable {
    /** Version of this class's serialized representation for compatibility. */
    private static final long serialVersionUID = -6831669402929772709L;

    /** ID of the participant who owns the public key used for pre-computation of the result. */
    private final UUID participant;

    /** Public key used for pre-computation of the result. */
    private final byte[] publicKey;

    /** Public key format used for pre-computation of the result. */
    private final String publicKeyFormat;

    /** Pre-computated EC points. */
    private final byte[] result;

    /**
     * Creates a new pre-multiplication entry.
     * @param participant ID of the participant who owns the public key used for pre-computation of the result.
     * @param publicKey Public key used for pre-computation of the result.
     * @param publicKeyFormat Public key format used for pre-computation of the result.
     * @param result Pre-computated EC point.
     */
    public ECPreMultiplication(UUID participant, byte[] publicKey, String publicKeyFormat, byte[] result) {
        if (participant == null)
            throw new IllegalArgumentException("participant == null");
        if (publicKey == null)
            throw new IllegalArgumentException("publicKey == null");
        if (publicKeyFormat == null)
            throw new IllegalArgumentException("publicKeyFormat == null");
        if (result == null)
            throw new IllegalArgumentException("result == null");

        this.participant = participant;
        this.publicKey = publicKey.clone();
        this.publicKeyFormat = publicKeyFormat;
        this.result = result.clone();
    }

    /**
     * Getter for the ID of the participant who owns the public key used for pre-computation of the result.
     * @return ID of the participant who owns the public key used for pre-computation of the result.
     */
    public UUID getParticipant() {
        return this.participant;
    }

    /**
     * Getter for the public key used for pre-computation of the result.
     * @return Public key used for pre-computation of the result.
     */
    public byte[] getPublicKey() {
        return this.publicKey.clone();
    }

    /**
     * Getter for the public key format used for pre-computation of the result.
     * @return Public key format used for pre-computation of the result.
     */
    public String getPublicKeyFormat() {
        return this.publicKeyFormat;
    }

    /**
     * Getter for the pre-computated EC point.
     * @return Pre-computated EC point.
     */
    public byte[] getResult() {
        return this.result.clone();
    }

    @Override
    public int hashCode() {
        int hash = this.participant.hashCode();
        hash = hash * 31 + Arrays.hashCode(this.publicKey);
        hash = hash * 31 + this.publicKeyFormat.hashCode();
        hash = hash * 31 + Arrays.hashCode(this.result);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o == null)
            return false;
        try {
            ECPreMultiplication other = (ECPreMultiplication) o;
            if (!this.participant.equals(other.participant))
                return false;
            if (!Arrays.equals(this.publicKey, other.publicKey))
                return false;
            if (!this.publicKeyFormat.equals(other.publicKeyFormat))
                return false;
            if (!Arrays.equals(this.result, other.result))
                return false;
            return true;
        } catch (ClassCastException exn) {
            return false;
        }
    }
}
