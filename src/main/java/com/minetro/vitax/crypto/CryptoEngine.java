package com.minetro.vitax.crypto;

import com.minetro.vitax.crypto.jca.CryptoEngine_JCA;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base class of the crypto engines: hashes, MACs, symmetric and asymmetric ciphers, signatures, key agreement and
 * certificates behind one interface.
 */
public abstract class CryptoEngine {
    /**
     * Holds if {@link AESWrapper} encrypts the IV stored in the prefix of the encrypted data (prefix 0x00000001) or
     * stores it as is (prefix 0x00000002).
     */
    public static boolean USE_IV_ENCRYPTION = true;

    /**
     * Returns the software crypto engine.
     * @return The software crypto engine.
     */
    public static CryptoEngine getSoftwareCrypt() {
        return CryptoEngine_JCA.getInstance();
    }

    /**
     * Returns the random number generator of the engine.
     * @return The random number generator.
     */
    public abstract SecureRandom getRNG();

    /**
     * Returns the version of the engine.
     * @return The version of the engine.
     */
    protected abstract String getEngineVersion();

    /**
     * Returns the architecture the engine runs on.
     * @return The architecture the engine runs on.
     */
    public abstract String getArchitecture();

    /**
     * Returns a key factory for the given algorithm.
     * @param algorithm The key algorithm.
     * @return The key factory.
     * @throws NoSuchAlgorithmException If the algorithm is not supported.
     */
    public abstract KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException;

    /**
     * Returns a message digest for the given algorithm.
     * @param algorithm The digest algorithm.
     * @return The message digest.
     * @throws NoSuchAlgorithmException If the algorithm is not supported.
     */
    public abstract MessageDigest getDigest(String algorithm) throws NoSuchAlgorithmException;

    /**
     * Returns a MAC for the given algorithm.
     * @param algorithm The MAC algorithm.
     * @return The MAC.
     * @throws NoSuchAlgorithmException If the algorithm is not supported.
     */
    public abstract Mac getMac(String algorithm) throws NoSuchAlgorithmException;

    /**
     * Returns a signature for the given algorithm.
     * @param algorithm The signature algorithm.
     * @return The signature.
     * @throws NoSuchAlgorithmException If the algorithm is not supported.
     */
    public abstract Signature getSignature(String algorithm) throws NoSuchAlgorithmException;

    /**
     * Returns a cipher for the given transformation.
     * @param algorithm The cipher transformation.
     * @return The cipher.
     * @throws NoSuchAlgorithmException If the algorithm is not supported.
     * @throws NoSuchPaddingException If the padding is not supported.
     */
    public abstract Cipher getCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException;

    /**
     * Multiplies an Elliptic Curve point with a private key.
     * @param privateKey The private key.
     * @param point The point.
     * @return The resulting point.
     */
    protected abstract ECPoint multiply(ECPrivateKeySpec privateKey, ECPoint point);

    /**
     * Generates an Elliptic Curve key pair.
     * @param params The curve parameters.
     * @return The key pair.
     * @throws InvalidAlgorithmParameterException If the parameters are invalid.
     */
    public abstract KeyPair generateECKeyPair(ECParameterSpec params) throws InvalidAlgorithmParameterException;

    /**
     * Creates the parameters of a named Elliptic Curve.
     * @param name The name of the curve, for example "secp256r1".
     * @return The curve parameters.
     * @throws GeneralSecurityException If the curve is not supported.
     */
    public abstract ECParameterSpec createECParameters(String name) throws GeneralSecurityException;

    /**
     * Decodes Elliptic Curve parameters.
     * @param encoded The encoded parameters.
     * @param format The encoding format.
     * @return The curve parameters.
     * @throws GeneralSecurityException If the parameters can't be decoded.
     */
    public abstract ECParameterSpec createECParameters(byte[] encoded, String format) throws GeneralSecurityException;

    /**
     * Generates an RSA key pair.
     * @param keySize The key size in bits.
     * @return The key pair.
     * @throws InvalidAlgorithmParameterException If the key size is invalid.
     */
    public abstract KeyPair generateRSAKeyPair(int keySize) throws InvalidAlgorithmParameterException;

    /**
     * Generates a DSA key pair.
     * @param keySize The key size in bits.
     * @return The key pair.
     * @throws InvalidAlgorithmParameterException If the key size is invalid.
     */
    public abstract KeyPair generateDSAKeyPair(int keySize) throws InvalidAlgorithmParameterException;

    /**
     * Computes the MD5 hash of the concatenated message parts.
     * @param message The message parts.
     * @return The hash.
     */
    public abstract byte[] md5(byte[]... message);

    /**
     * Computes the SHA-1 hash of the concatenated message parts.
     * @param message The message parts.
     * @return The hash.
     */
    public abstract byte[] sha1(byte[]... message);

    /**
     * Computes the SHA-224 hash of the concatenated message parts.
     * @param message The message parts.
     * @return The hash.
     */
    public abstract byte[] sha224(byte[]... message);

    /**
     * Computes the SHA-256 hash of the concatenated message parts.
     * @param message The message parts.
     * @return The hash.
     */
    public abstract byte[] sha256(byte[]... message);

    /**
     * Computes the SHA-384 hash of the concatenated message parts.
     * @param message The message parts.
     * @return The hash.
     */
    public abstract byte[] sha384(byte[]... message);

    /**
     * Computes the SHA-512 hash of the concatenated message parts.
     * @param message The message parts.
     * @return The hash.
     */
    public abstract byte[] sha512(byte[]... message);

    /**
     * Computes the SHA-224 hash of the concatenated stream contents.
     * @param message The streams.
     * @return The hash.
     * @throws IOException If reading a stream fails.
     */
    public abstract byte[] sha224(InputStream... message) throws IOException;

    /**
     * Computes the SHA-256 hash of the concatenated stream contents.
     * @param message The streams.
     * @return The hash.
     * @throws IOException If reading a stream fails.
     */
    public abstract byte[] sha256(InputStream... message) throws IOException;

    /**
     * Computes the SHA-384 hash of the concatenated stream contents.
     * @param message The streams.
     * @return The hash.
     * @throws IOException If reading a stream fails.
     */
    public abstract byte[] sha384(InputStream... message) throws IOException;

    /**
     * Computes the SHA-512 hash of the concatenated stream contents.
     * @param message The streams.
     * @return The hash.
     * @throws IOException If reading a stream fails.
     */
    public abstract byte[] sha512(InputStream... message) throws IOException;

    /**
     * Computes the SHA-3 hash of the concatenated message parts.
     * @param digestLength The hash length in bits.
     * @param message The message parts.
     * @return The hash.
     */
    public abstract byte[] sha3(int digestLength, byte[]... message);

    /**
     * Computes the SHA-3 hash of the concatenated stream contents.
     * @param digestLength The hash length in bits.
     * @param message The streams.
     * @return The hash.
     * @throws IOException If reading a stream fails.
     */
    public abstract byte[] sha3(int digestLength, InputStream... message) throws IOException;

    /**
     * Computes the SHA-2 hash of the concatenated message parts.
     * @param length The hash length in bits: 224, 256, 384 or 512.
     * @param message The message parts.
     * @return The hash.
     */
    public byte[] sha2(int length, byte[]... message) {
        switch (length) {
            case 224:
                return sha224(message);
            case 256:
                return sha256(message);
            case 384:
                return sha384(message);
            case 512:
                return sha512(message);
            default:
                throw new IllegalArgumentException("Unsupported SHA-2 length " + length);
        }
    }

    /**
     * Computes the SHA-2 hash of the concatenated stream contents.
     * @param length The hash length in bits: 224, 256, 384 or 512.
     * @param message The streams.
     * @return The hash.
     * @throws IOException If reading a stream fails.
     */
    public byte[] sha2(int length, InputStream... message) throws IOException {
        switch (length) {
            case 224:
                return sha224(message);
            case 256:
                return sha256(message);
            case 384:
                return sha384(message);
            case 512:
                return sha512(message);
            default:
                throw new IllegalArgumentException("Unsupported SHA-2 length " + length);
        }
    }

    /**
     * Computes the HMAC-SHA1 of the concatenated message parts.
     * @param key The key.
     * @param message The message parts.
     * @return The MAC.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] hmac1(byte[] key, byte[]... message) throws GeneralSecurityException;

    /**
     * Computes the HMAC-SHA256 of the concatenated message parts.
     * @param key The key.
     * @param message The message parts.
     * @return The MAC.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] hmac256(byte[] key, byte[]... message) throws GeneralSecurityException;

    /**
     * Computes the HMAC-SHA512 of the concatenated message parts.
     * @param key The key.
     * @param message The message parts.
     * @return The MAC.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] hmac512(byte[] key, byte[]... message) throws GeneralSecurityException;

    /**
     * Computes the retail MAC (ISO 9797-1 MAC algorithm 3) of the concatenated message parts.
     * @param key The double-length DES key.
     * @param message The message parts.
     * @return The MAC.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] calculateRetailMac(SecretKey key, byte[]... message) throws GeneralSecurityException;

    /**
     * Returns an initialized cipher engine for the key.
     * @param mode One of {@code Cipher.ENCRYPT_MODE} or {@code Cipher.DECRYPT_MODE}.
     * @param key The key.
     * @param iv The IV (may be null).
     * @param wrap {@code true} to wrap an AES cipher in an {@link AESWrapper}.
     * @return The cipher engine.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract CipherEngine getCipher(int mode, Key key, IvParameterSpec iv, boolean wrap)
            throws GeneralSecurityException;

    /**
     * Runs AES in CBC mode over the message parts.
     * @param mode One of {@code Cipher.ENCRYPT_MODE} or {@code Cipher.DECRYPT_MODE}.
     * @param key The key.
     * @param iv The IV (may be null).
     * @param message The message parts.
     * @param messageOffset Offset within the message array where processing starts.
     * @param firstArrayOffset Offset within the first processed byte array.
     * @param prefix Prefix to prepend on the result (may be null).
     * @return The result.
     * @throws GeneralSecurityException Any error during the operation.
     */
    protected abstract byte[] aes(int mode, SecretKey key, byte[] iv, byte[][] message, int messageOffset,
            int firstArrayOffset, byte[] prefix) throws GeneralSecurityException;

    /**
     * Encrypts the message parts with AES in CBC mode.
     * @param key The key.
     * @param iv The IV.
     * @param message The message parts.
     * @return The encrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public byte[] aesEncrypt(SecretKey key, byte[] iv, byte[]... message) throws GeneralSecurityException {
        return aes(Cipher.ENCRYPT_MODE, key, iv, message, 0, 0, null);
    }

    /**
     * Decrypts the message parts with AES in CBC mode.
     * @param key The key.
     * @param iv The IV.
     * @param message The message parts.
     * @return The decrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public byte[] aesDecrypt(SecretKey key, byte[] iv, byte[]... message) throws GeneralSecurityException {
        return aes(Cipher.DECRYPT_MODE, key, iv, message, 0, 0, null);
    }

    /**
     * Encrypts whole AES blocks with no chaining and no padding.
     * @param key The key.
     * @param message The message, a multiple of 16 bytes.
     * @return The encrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] aesEncryptSingleBlock(SecretKey key, byte[] message) throws GeneralSecurityException;

    /**
     * Decrypts whole AES blocks with no chaining and no padding.
     * @param key The key.
     * @param message The message, a multiple of 16 bytes.
     * @return The decrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] aesDecryptSingleBlock(SecretKey key, byte[] message) throws GeneralSecurityException;

    /**
     * Encrypts whole AES blocks with no chaining and no padding.
     * @param key The raw AES key.
     * @param message The message, a multiple of 16 bytes.
     * @return The encrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public byte[] aesEncryptSingleBlock(byte[] key, byte[] message) throws GeneralSecurityException {
        return aesEncryptSingleBlock(new SecretKeySpec(key, "AES"), message);
    }

    /**
     * Decrypts whole AES blocks with no chaining and no padding.
     * @param key The raw AES key.
     * @param message The message, a multiple of 16 bytes.
     * @return The decrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public byte[] aesDecryptSingleBlock(byte[] key, byte[] message) throws GeneralSecurityException {
        return aesDecryptSingleBlock(new SecretKeySpec(key, "AES"), message);
    }

    /**
     * Encrypts the message parts with RSA.
     * @param publicKey The public key.
     * @param padding The padding, or null for PKCS1.
     * @param message The message parts.
     * @return The encrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] rsaEncrypt(RSAPublicKey publicKey, String padding, byte[]... message)
            throws GeneralSecurityException;

    /**
     * Decrypts the message parts with RSA.
     * @param privateKey The private key.
     * @param padding The padding, or null for PKCS1.
     * @param message The message parts.
     * @return The decrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] rsaDecrypt(RSAPrivateKey privateKey, String padding, byte[]... message)
            throws GeneralSecurityException;

    /**
     * Encrypts the message parts with Triple DES in CBC mode.
     * @param key The key.
     * @param iv The IV.
     * @param message The message parts.
     * @return The encrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] tdesEncrypt(SecretKey key, IvParameterSpec iv, byte[]... message)
            throws GeneralSecurityException;

    /**
     * Decrypts the message parts with Triple DES in CBC mode.
     * @param key The key.
     * @param iv The IV.
     * @param message The message parts.
     * @return The decrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] tdesDecrypt(SecretKey key, IvParameterSpec iv, byte[]... message)
            throws GeneralSecurityException;

    /**
     * Returns the field size of the key's curve.
     * @param key The Elliptic Curve key.
     * @return The field size in bits.
     */
    protected int getKeyLength(ECKey key) {
        return key.getParams().getCurve().getField().getFieldSize();
    }

    /**
     * Returns the SHA-2 length used by ECDSA for a key length.
     * @param keyLength The key length in bits.
     * @return 256 up to 256-bit keys, 384 up to 384-bit keys, 512 above.
     */
    protected int getEcdsaHashLength(int keyLength) {
        if (keyLength <= 256)
            return 256;
        if (keyLength <= 384)
            return 384;
        return 512;
    }

    /**
     * Signs the SHA-2 hash of the concatenated message parts with ECDSA.
     * @param key The private key.
     * @param message The message parts.
     * @return The signature.
     * @throws InvalidKeyException If the key is invalid.
     * @throws SignatureException Any error during the operation.
     */
    public abstract byte[] ecdsaSign(ECPrivateKey key, byte[]... message)
            throws InvalidKeyException, SignatureException;

    /**
     * Signs the SHA-2 hash of the concatenated stream contents with ECDSA.
     * @param key The private key.
     * @param message The streams.
     * @return The signature.
     * @throws InvalidKeyException If the key is invalid.
     * @throws SignatureException Any error during the operation.
     * @throws IOException If reading a stream fails.
     */
    public abstract byte[] ecdsaSign(ECPrivateKey key, InputStream... message)
            throws InvalidKeyException, SignatureException, IOException;

    /**
     * Verifies an ECDSA signature of the concatenated message parts.
     * @param signature The signature.
     * @param key The public key.
     * @param message The message parts.
     * @return {@code true} if the signature is valid.
     * @throws InvalidKeyException If the key is invalid.
     * @throws SignatureException Any error during the operation.
     */
    public abstract boolean ecdsaVerify(byte[] signature, ECPublicKey key, byte[]... message)
            throws InvalidKeyException, SignatureException;

    /**
     * Verifies an ECDSA signature of the concatenated stream contents.
     * @param signature The signature.
     * @param key The public key.
     * @param message The streams.
     * @return {@code true} if the signature is valid.
     * @throws InvalidKeyException If the key is invalid.
     * @throws SignatureException Any error during the operation.
     * @throws IOException If reading a stream fails.
     */
    public abstract boolean ecdsaVerify(byte[] signature, ECPublicKey key, InputStream... message)
            throws InvalidKeyException, SignatureException, IOException;

    /**
     * Computes the raw ECDH shared secret.
     * @param privateKey The own private key.
     * @param publicKey The other side's public key.
     * @return The shared secret.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public abstract byte[] ecdh(ECPrivateKey privateKey, ECPublicKey publicKey) throws GeneralSecurityException;

    /**
     * Decrypts the message parts with ECIES; a provider offering Cipher "ECIES" must be installed.
     * @param privateKey The private key.
     * @param message The message parts.
     * @return The decrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public byte[] eciesDecrypt(ECPrivateKey privateKey, byte[]... message) throws GeneralSecurityException {
        return decrypt("ECIES", privateKey, message);
    }

    /**
     * Signs the concatenated message parts.
     * @param algorithm The signature algorithm.
     * @param privateKey The private key.
     * @param message The message parts.
     * @return The signature.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public byte[] sign(String algorithm, PrivateKey privateKey, byte[]... message) throws GeneralSecurityException {
        Signature signature = getSignature(algorithm);
        signature.initSign(privateKey, getRNG());
        for (byte[] msg : message)
            signature.update(msg);
        return signature.sign();
    }

    /**
     * Decrypts the message parts; the last part goes through {@code doFinal}.
     * @param algorithm The cipher transformation.
     * @param privateKey The private key.
     * @param message The message parts, at least one.
     * @return The decrypted message.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public byte[] decrypt(String algorithm, PrivateKey privateKey, byte[]... message) throws GeneralSecurityException {
        Cipher cipher = getCipher(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, privateKey, getRNG());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < message.length - 1; i++) {
            byte[] output = cipher.update(message[i]);
            if (output != null)
                out.writeBytes(output);
        }
        out.writeBytes(cipher.doFinal(message[message.length - 1]));
        return out.toByteArray();
    }

    /**
     * Issues an X.509 certificate.
     * @param issuerDN The issuer's distinguished name.
     * @param caPrivateKey The issuer's private key.
     * @param signatureAlgorithm The signature algorithm, for example "SHA256withECDSA".
     * @param subjectDN The subject's distinguished name.
     * @param publicKey The subject's public key.
     * @param notBefore Start of the validity.
     * @param notAfter End of the validity.
     * @param serialNumber The serial number.
     * @return The certificate.
     * @throws GeneralSecurityException Any error during the operation.
     */
    public X509Certificate generateCertificate(String issuerDN, PrivateKey caPrivateKey, String signatureAlgorithm,
            String subjectDN, PublicKey publicKey, Date notBefore, Date notAfter, BigInteger serialNumber)
            throws GeneralSecurityException {
        return generateCertificateImpl(issuerDN, caPrivateKey, signatureAlgorithm, subjectDN, publicKey, notBefore,
                notAfter, serialNumber);
    }

    /**
     * Issues an X.509 certificate; called by
     * {@link #generateCertificate(String, PrivateKey, String, String, PublicKey, Date, Date, BigInteger)}.
     * @param issuerDN The issuer's distinguished name.
     * @param caPrivateKey The issuer's private key.
     * @param signatureAlgorithm The signature algorithm.
     * @param subjectDN The subject's distinguished name.
     * @param publicKey The subject's public key.
     * @param notBefore Start of the validity.
     * @param notAfter End of the validity.
     * @param serialNumber The serial number.
     * @return The certificate.
     * @throws GeneralSecurityException Any error during the operation.
     */
    protected abstract X509Certificate generateCertificateImpl(String issuerDN, PrivateKey caPrivateKey,
            String signatureAlgorithm, String subjectDN, PublicKey publicKey, Date notBefore, Date notAfter,
            BigInteger serialNumber) throws GeneralSecurityException;

    /**
     * Reads a DER or PEM encoded X.509 certificate.
     * @param certificate The encoded certificate.
     * @return The certificate.
     * @throws CertificateException If the certificate can't be read.
     */
    public abstract Certificate readCertificate(byte[] certificate) throws CertificateException;

    /**
     * Derives a key from a password with PBKDF2.
     * @param password The password.
     * @param salt The salt.
     * @param iterations The number of iterations.
     * @param keyLength The key length in bytes.
     * @return The derived key.
     */
    public abstract byte[] pbkdf2(char[] password, byte[] salt, int iterations, int keyLength);
}
