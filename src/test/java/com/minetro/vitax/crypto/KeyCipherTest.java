/*
 * Tests the engine's triple DES, RSA and key generation against the JDK's Cipher and parameter
 * classes. Results are compared byte for byte where the scheme is deterministic. For PKCS1 and
 * OAEP, whose padding is random, results are checked by decrypting in both directions. Ciphertext
 * passed in pieces must decrypt as if whole, and the generated DSA, RSA and EC keys are checked by
 * size and curve order.
 */
package com.minetro.vitax.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Triple DES, RSA and the generation of DSA and EC keys through the engine.
 */
class KeyCipherTest {
    private final CryptoEngine engine = CryptoEngine.getSoftwareCrypt();
    /**
     * The message is 28 bytes, which is not a multiple of the 8-byte DES block, so padding is
     * exercised.
     */
    private final byte[] message = "attack at dawn, bring snacks".getBytes(StandardCharsets.US_ASCII);

    /** 3DES over parts equals the JDK's DESede-CBC of the parts concatenated, and decrypts back. */
    @Test
    void tripleDesEncryptsAndDecrypts() throws Exception {
        // These 24 bytes make three distinct 8-byte DES keys.
        SecretKey key = new SecretKeySpec(HexFormat.of().parseHex(
                "0123456789abcdeffedcba987654321089abcdef01234567"), "DESede");
        IvParameterSpec iv = new IvParameterSpec(HexFormat.of().parseHex("1122334455667788"));
        // The message is split into 9 and 19 bytes, so the cut falls inside the second block. The
        // result must still equal the one-shot reference, which PKCS5 padding makes 32 bytes long.
        byte[] encrypted = engine.tdesEncrypt(key, iv, Arrays.copyOf(message, 9),
                Arrays.copyOfRange(message, 9, message.length));
        Cipher reference = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        reference.init(Cipher.ENCRYPT_MODE, key, iv);
        assertArrayEquals(reference.doFinal(message), encrypted);
        // Decryption with the same key and IV must strip the padding and give back the 28 bytes.
        assertArrayEquals(message, engine.tdesDecrypt(key, iv, encrypted));
    }

    /** RSA with the default PKCS1 padding and with OAEP agrees with the JDK's ciphers; an unknown padding fails. */
    @Test
    void rsaEncryptsAndDecrypts() throws Exception {
        KeyPair keyPair = engine.generateRSAKeyPair(2048);
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        assertEquals(2048, publicKey.getModulus().bitLength());

        Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        pkcs1.init(Cipher.DECRYPT_MODE, privateKey);
        // A null padding must act as PKCS1, which the JDK's PKCS1 cipher shows by decrypting the
        // result. Because that padding is random, only a round trip can be checked, not equal
        // ciphertexts.
        byte[] encrypted = engine.rsaEncrypt(publicKey, null, message);
        assertArrayEquals(message, pkcs1.doFinal(encrypted));
        // The 256-byte ciphertext is passed as 100 and 156 bytes.
        assertArrayEquals(message, engine.rsaDecrypt(privateKey, null,
                Arrays.copyOf(encrypted, 100), Arrays.copyOfRange(encrypted, 100, encrypted.length)));

        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        oaep.init(Cipher.ENCRYPT_MODE, publicKey);
        // The name "OAEP" must interoperate with the JDK's "RSA/ECB/OAEPPadding" defaults in both
        // directions.
        assertArrayEquals(message, engine.rsaDecrypt(privateKey, "OAEP", oaep.doFinal(message)));
        oaep.init(Cipher.DECRYPT_MODE, privateKey);
        assertArrayEquals(message, oaep.doFinal(engine.rsaEncrypt(publicKey, "OAEP", message)));

        // An unknown padding name must surface as the checked NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> engine.rsaEncrypt(publicKey, "NoSuch", message));
    }

    /** A DSA key pair has the asked size. */
    @Test
    void dsaKeyPairHasSize() throws Exception {
        KeyPair keyPair = engine.generateDSAKeyPair(2048);
        // The key size is the bit length of the prime modulus P.
        assertEquals(2048, ((DSAPublicKey) keyPair.getPublic()).getParams().getP().bitLength());
    }

    /** Curve parameters by name and from their encoding, and key pairs on the curve; a bad encoding is refused. */
    @Test
    void ecParametersAndKeys() throws Exception {
        ECParameterSpec p256 = engine.createECParameters("secp256r1");
        // This is the published group order of secp256r1.
        assertEquals(new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16),
                p256.getOrder());

        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp384r1"));
        // The JDK's encoding of the named curve is decoded with the format name "ASN.1", and the
        // 384-bit field size confirms that the right curve came back.
        ECParameterSpec p384 = engine.createECParameters(parameters.getEncoded(), "ASN.1");
        assertEquals(384, p384.getCurve().getField().getFieldSize());
        // Three bytes are no valid encoding, so decoding fails with
        // InvalidAlgorithmParameterException.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> engine.createECParameters(new byte[]{1, 2, 3}, "ASN.1"));

        KeyPair keyPair = engine.generateECKeyPair(p256);
        // An equal order shows the key was generated for the given curve parameters.
        assertEquals(p256.getOrder(), ((ECPublicKey) keyPair.getPublic()).getParams().getOrder());
    }
}
