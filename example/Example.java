/*
 * Generates a random 16-byte AES key from the engine's RNG and runs the text through an encrypting
 * and a decrypting wrapped cipher. It then makes a secp256r1 key pair whose private key signs the
 * text and whose public key verifies it. Last, the engine issues a certificate for that pair,
 * signed with the pair's own private key. The same UTF-8 message bytes feed all three steps.
 */
import com.minetro.vitax.crypto.CipherWrapper;
import com.minetro.vitax.crypto.CryptoEngine;
import com.minetro.vitax.crypto.PrivateKeyAdapter_ECC;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts, signs and certifies a text through the software crypto engine.
 */
public class Example {
    /**
     * Runs the example.
     * @param args The text to use (optional).
     * @throws Exception Any error.
     */
    public static void main(String[] args) throws Exception {
        // All arguments are joined with single spaces; with none, the fixed greeting is used.
        String text = args.length > 0 ? String.join(" ", args) : "Hello, world";
        byte[] message = text.getBytes(StandardCharsets.UTF_8);
        CryptoEngine engine = CryptoEngine.getSoftwareCrypt();

        byte[] aesKey = new byte[16];
        engine.getRNG().nextBytes(aesKey);
        SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
        byte[] encrypted = new CipherWrapper(engine.getCipher(Cipher.ENCRYPT_MODE, key, null, true)).doFinal(message);
        // Decryption gets a null IV and the whole encrypted output, prefix included, so the
        // wrapped cipher has to take what it needs from that prefix.
        byte[] decrypted = new CipherWrapper(engine.getCipher(Cipher.DECRYPT_MODE, key, null, true)).doFinal(encrypted);
        System.out.println("Encrypted: " + Base64.getEncoder().encodeToString(encrypted));
        System.out.println("Decrypted: " + new String(decrypted, StandardCharsets.UTF_8));

        KeyPair keyPair = engine.generateECKeyPair(engine.createECParameters("secp256r1"));
        byte[] signature = new PrivateKeyAdapter_ECC((ECPrivateKey) keyPair.getPrivate()).sign(message);
        boolean verified = engine.ecdsaVerify(signature, (ECPublicKey) keyPair.getPublic(), message);
        System.out.println("Signature verified: " + verified);

        Date now = new Date();
        // Issuer and subject share one name and the pair's own private key signs, so the
        // certificate is self-signed; 24 * 60 * 60 * 1000 = 86,400,000 ms makes it valid for one
        // day from now.
        X509Certificate certificate = engine.generateCertificate("CN=Example", keyPair.getPrivate(),
                "SHA256withECDSA", "CN=Example", keyPair.getPublic(), now,
                new Date(now.getTime() + 24L * 60 * 60 * 1000), BigInteger.ONE);
        System.out.println("Certificate subject: " + certificate.getSubjectX500Principal());
    }
}
