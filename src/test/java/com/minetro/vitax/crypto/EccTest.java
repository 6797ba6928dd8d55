/*
 * Tests the engine's elliptic-curve operations and the private key adapters against the JDK's
 * Signature and Cipher and against Bouncy Castle. Keys come from the engine itself through
 * createECParameters and generateECKeyPair. The JDK verifier checks signatures over the joined
 * message "abcdefgh", which shows that signing parts or streams hashes them in order as one input.
 * ECDH is checked for agreement between the two sides, ECIES for decrypting a Bouncy Castle
 * ciphertext, and the RSA adapter for SHA256withRSA and PKCS1 decryption.
 */
package com.minetro.vitax.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/**
 * ECDSA, ECDH, ECIES and the private key adapters.
 */
class EccTest {
    private final CryptoEngine engine = CryptoEngine.getSoftwareCrypt();
    private final byte[] part1 = "abc".getBytes(StandardCharsets.US_ASCII);
    private final byte[] part2 = "defgh".getBytes(StandardCharsets.US_ASCII);
    private final byte[] whole = "abcdefgh".getBytes(StandardCharsets.US_ASCII);

    private KeyPair ecKeyPair(String curve) throws Exception {
        return engine.generateECKeyPair(engine.createECParameters(curve));
    }

    /**
     * This always verifies over whole, so a signature made from pieces passes only if the pieces
     * were joined into exactly that message.
     */
    private boolean verify(String algorithm, PublicKey key, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(whole);
        return verifier.verify(signature);
    }

    /** ECDSA over parts and streams is SHA256withECDSA for a P-256 key; a changed message fails. */
    @Test
    void ecdsaSignsAndVerifies() throws Exception {
        KeyPair keyPair = ecKeyPair("secp256r1");
        ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();
        ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();

        // Signing part1 and part2 must match signing their concatenation, and the digest must be
        // SHA-256 because the key is on a 256-bit curve.
        byte[] signature = engine.ecdsaSign(privateKey, part1, part2);
        assertTrue(verify("SHA256withECDSA", publicKey, signature));
        assertTrue(engine.ecdsaVerify(signature, publicKey, whole));
        // part1 alone is a different message, so the same signature must be rejected with false
        // rather than an exception.
        assertFalse(engine.ecdsaVerify(signature, publicKey, part1));

        byte[] streamSignature = engine.ecdsaSign(privateKey, new ByteArrayInputStream(whole));
        // The message is signed from one stream and verified from two, so the result depends only
        // on the bytes and not on how they are split.
        assertTrue(engine.ecdsaVerify(streamSignature, publicKey,
                new ByteArrayInputStream(part1), new ByteArrayInputStream(part2)));
        assertFalse(engine.ecdsaVerify(streamSignature, publicKey, new ByteArrayInputStream(part2)));
    }

    /** The ECDSA hash grows with the key: SHA-384 for P-384, SHA-512 for P-521. */
    @Test
    void ecdsaHashFollowsKeySize() throws Exception {
        // Verification with SHA384withECDSA or SHA512withECDSA succeeds only if the engine hashed
        // with that digest, which ties the digest to the curve size.
        KeyPair p384 = ecKeyPair("secp384r1");
        assertTrue(verify("SHA384withECDSA", p384.getPublic(),
                engine.ecdsaSign((ECPrivateKey) p384.getPrivate(), whole)));
        KeyPair p521 = ecKeyPair("secp521r1");
        assertTrue(verify("SHA512withECDSA", p521.getPublic(),
                engine.ecdsaSign((ECPrivateKey) p521.getPrivate(), whole)));
    }

    /** Both sides of ECDH reach the same secret, through the engine and through the adapter. */
    @Test
    void ecdhGivesSameSecret() throws Exception {
        KeyPair a = ecKeyPair("secp256r1");
        KeyPair b = ecKeyPair("secp256r1");
        byte[] secret = engine.ecdh((ECPrivateKey) a.getPrivate(), (ECPublicKey) b.getPublic());
        // The secret is 32 bytes, the byte length of the 256-bit P-256 field.
        assertEquals(32, secret.length);
        // Swapping the private and public roles must give the same bytes, which is the defining
        // property of Diffie-Hellman.
        assertArrayEquals(secret, engine.ecdh((ECPrivateKey) b.getPrivate(), (ECPublicKey) a.getPublic()));
        assertArrayEquals(secret,
                new PrivateKeyAdapter_ECC((ECPrivateKey) b.getPrivate()).keyAgreement((ECPublicKey) a.getPublic()));
    }

    /** The ECC adapter decrypts what Bouncy Castle's ECIES encrypted for the public key. */
    @Test
    void eciesDecryptsBouncyCastleMessage() throws Exception {
        // Bouncy Castle supplies the ECIES cipher, and adding the provider again when it is
        // already present has no effect.
        Security.addProvider(new BouncyCastleProvider());
        KeyPair keyPair = ecKeyPair("secp256r1");
        Cipher ecies = Cipher.getInstance("ECIES");
        ecies.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        byte[] encrypted = ecies.doFinal(whole);
        PrivateKeyAdapter_ECC adapter = new PrivateKeyAdapter_ECC((ECPrivateKey) keyPair.getPrivate());
        // The ciphertext is passed in two pieces cut at byte 40, and getting the plaintext back
        // shows the adapter treats the pieces as one ciphertext.
        assertArrayEquals(whole, adapter.decrypt(Arrays.copyOf(encrypted, 40),
                Arrays.copyOfRange(encrypted, 40, encrypted.length)));
    }

    /** The adapters sign and decrypt with their named algorithms. */
    @Test
    void privateKeyAdaptersSignAndDecrypt() throws Exception {
        KeyPair rsa = engine.generateRSAKeyPair(2048);
        // The adapter is given the signature and cipher algorithm names, and these are the names
        // the checks below use for sign and decrypt.
        PrivateKeyAdapterImpl adapter =
                new PrivateKeyAdapterImpl(rsa.getPrivate(), "SHA256withRSA", "RSA/ECB/PKCS1Padding");
        assertTrue(verify("SHA256withRSA", rsa.getPublic(), adapter.sign(part1, part2)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        byte[] encrypted = cipher.doFinal(whole);
        // A 2048-bit key gives 256 ciphertext bytes, passed here as 50 and 206 bytes.
        assertArrayEquals(whole, adapter.decrypt(Arrays.copyOf(encrypted, 50),
                Arrays.copyOfRange(encrypted, 50, encrypted.length)));

        KeyPair ec = ecKeyPair("secp256r1");
        // The ECC adapter is built from the key alone, yet its signature must verify as
        // SHA256withECDSA for this P-256 key.
        byte[] signature = new PrivateKeyAdapter_ECC((ECPrivateKey) ec.getPrivate()).sign(part1, part2);
        assertTrue(verify("SHA256withECDSA", ec.getPublic(), signature));
    }
}
