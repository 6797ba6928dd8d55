/*
 * Implements the CryptoEngine operations on the standard JCA and JCE APIs, looking up each
 * algorithm by name from the installed providers. A single instance is shared through getInstance,
 * and it lazily creates one SecureRandom that it reuses for EC key generation, cipher setup, ECDSA
 * signing and ECDH. RSA and triple-DES go through runCipher, which tries candidate transformation
 * names in turn and caches the one that resolved. Hash, HMAC, AES, ECDSA and PBKDF2 calls build a
 * fresh engine object on each call. Certificate creation is forwarded by reflection to
 * CertificateGenerator, and parsing uses the X.509 CertificateFactory.
 */
package com.minetro.vitax.crypto.jca;

import com.minetro.vitax.crypto.AESWrapper;
import com.minetro.vitax.crypto.CipherEngine;
import com.minetro.vitax.crypto.CipherWrapper;
import com.minetro.vitax.crypto.CryptoEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoEngine_JCA extends CryptoEngine
{
    private static final Logger    LOG           = LoggerFactory.getLogger(CryptoEngine_JCA.class);
    private static final Object    singletonLock = new Object();
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to threads that skip the lock.
     */
    private static volatile CryptoEngine_JCA instance = null;
    
    public static CryptoEngine_JCA getInstance()
    {
        // The unlocked check keeps later calls lock-free, and the second check inside the lock
        // stops two racing first callers from each creating an instance.
        if (instance == null)
        {
            synchronized (singletonLock)
            {
                if (instance == null)
                    instance = new CryptoEngine_JCA();
            }
        }
        return instance;
    }
    
    /**
     * Created on the first getRNG call and then handed to every key generation, cipher init,
     * signing and key agreement below.
     */
    private SecureRandom          rng = null;
    private Map<String, Provider> providerServices;
    
    private CryptoEngine_JCA()
    {
        /* to prevent instantiation */
    }
    
    @Override
    public SecureRandom getRNG()
    {
        if (rng == null)
            rng = new SecureRandom();
        return rng;
    }
    
    @Override
    protected String getEngineVersion()
    {
        Provider p = null;
        if (p != null)
            return String.valueOf(p.getVersion());
        else
            return "??";
    }
    
    @Override
    public String getArchitecture()
    {
        return "Java";
    }
    
    @Override
    public KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException
    {
        // This and the other factory getters return a new instance from the first provider that
        // supports the name, and they pass NoSuchAlgorithmException through to the caller.
        return KeyFactory.getInstance(algorithm);
    }
    
    @Override
    public MessageDigest getDigest(String algorithm) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance(algorithm);
    }
    
    @Override
    public Mac getMac(String algorithm) throws NoSuchAlgorithmException
    {
        return Mac.getInstance(algorithm);
    }
    
    @Override
    public Signature getSignature(String algorithm) throws NoSuchAlgorithmException
    {
        return Signature.getInstance(algorithm);
    }
    
    @Override
    public Cipher getCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        return Cipher.getInstance(algorithm);
    }
    
    @Override
    protected ECPoint multiply(ECPrivateKeySpec privateKey, ECPoint point)
    {
        return null;
    }
    
    @Override
    public KeyPair generateECKeyPair(ECParameterSpec params) throws InvalidAlgorithmParameterException
    {
        try
        {
            // A missing EC provider becomes an unchecked IllegalStateException, while parameters
            // the generator rejects still throw InvalidAlgorithmParameterException.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(params, getRNG());
            return generator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException exn)
        {
            throw new IllegalStateException("ECC not supported");
        }
    }
    
    @Override
    public ECParameterSpec createECParameters(String name) throws GeneralSecurityException
    {
        // A standard curve name such as "secp256r1" is expanded into its full domain parameters
        // (field, curve, generator, order and cofactor).
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(name));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }
    
    @Override
    public ECParameterSpec createECParameters(byte[] encoded, String format)
        throws GeneralSecurityException
    {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        try
        {
            // The format string is passed straight to the JCA, and a decoding failure is reported
            // as InvalidAlgorithmParameterException, which keeps the original IOException as its
            // cause.
            parameters.init(encoded, format);
        }
        catch (IOException exn)
        {
            throw new InvalidAlgorithmParameterException("Could not decode parameters", exn);
        }
        return parameters.getParameterSpec(ECParameterSpec.class);
    }
    
    @Override
    public KeyPair generateRSAKeyPair(int keySize) throws InvalidAlgorithmParameterException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // No SecureRandom is passed here, unlike the EC path, so the generator uses the
            // provider's own default randomness; a size the provider rejects throws
            // InvalidParameterException.
            generator.initialize(keySize);
            return generator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException exn)
        {
            throw new IllegalStateException("RSA not supported");
        }
    }
    
    @Override
    public KeyPair generateDSAKeyPair(int keySize) throws InvalidAlgorithmParameterException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
            // DSA key pairs are built the same way as RSA: size only, with provider-default
            // randomness.
            generator.initialize(keySize);
            return generator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException exn)
        {
            throw new IllegalStateException("DSA not supported");
        }
    }
    
    /**
     * The arrays are fed in order, so sha256(a, b) gives the same result as hashing a followed by
     * b; an empty array list gives the hash of empty input.
     */
    private byte[] digest(String digest, byte[][] message)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(digest);
            for (byte[] msg : message)
                md.update(msg);
            return md.digest();
        }
        catch (NoSuchAlgorithmException exn)
        {
            throw new IllegalStateException(digest + " not supported");
        }
    }
    
    private byte[] digest(String digest, InputStream[] message) throws IOException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(digest);
            byte[] buffer = new byte[1024];
            for (InputStream msg : message)
            {
                int bytesRead;
                // Each stream is read to its end in 1 KB chunks before the next one starts, and it
                // is left open and exhausted for the caller.
                while ((bytesRead = msg.read(buffer)) >= 0)
                    md.update(buffer, 0, bytesRead);
            }
            return md.digest();
        }
        catch (NoSuchAlgorithmException exn)
        {
            throw new IllegalStateException(digest + " not supported");
        }
    }
    
    @Override
    public byte[] md5(byte[]... message)
    {
        return digest("MD5", message);
    }
    
    @Override
    public byte[] sha1(byte[]... message)
    {
        return digest("SHA-1", message);
    }
    
    @Override
    public byte[] sha224(byte[]... message)
    {
        return digest("SHA-224", message);
    }
    
    @Override
    public byte[] sha256(byte[]... message)
    {
        return digest("SHA-256", message);
    }
    
    @Override
    public byte[] sha384(byte[]... message)
    {
        return digest("SHA-384", message);
    }
    
    @Override
    public byte[] sha512(byte[]... message)
    {
        return digest("SHA-512", message);
    }
    
    @Override
    public byte[] sha224(InputStream... message) throws IOException
    {
        return digest("SHA-224", message);
    }
    
    @Override
    public byte[] sha256(InputStream... message) throws IOException
    {
        return digest("SHA-256", message);
    }
    
    @Override
    public byte[] sha384(InputStream... message) throws IOException
    {
        return digest("SHA-384", message);
    }
    
    @Override
    public byte[] sha512(InputStream... message) throws IOException
    {
        return digest("SHA-512", message);
    }
    
    @Override
    public byte[] sha3(int digestLength, byte[]... message)
    {
        // The length is appended to form the name, so 256 gives "SHA3-256"; a length with no
        // matching provider algorithm, such as 200, ends in IllegalStateException.
        return digest("SHA3-" + digestLength, message);
    }
    
    @Override
    public byte[] sha3(int digestLength, InputStream... message) throws IOException
    {
        return digest("SHA3-" + digestLength, message);
    }
    
    private byte[] mac(String algorithm, byte[] key, byte[]... message)
        throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance(algorithm);
        // The raw key bytes are tagged with the MAC algorithm name, and an empty key array fails
        // in the SecretKeySpec constructor with IllegalArgumentException.
        mac.init(new SecretKeySpec(key, algorithm));
        for (byte[] msg : message)
            mac.update(msg);
        return mac.doFinal();
    }
    
    @Override
    public byte[] hmac1(byte[] key, byte[]... message) throws GeneralSecurityException
    {
        return mac("HmacSHA1", key, message);
    }
    
    @Override
    public byte[] hmac256(byte[] key, byte[]... message) throws GeneralSecurityException
    {
        return mac("HmacSHA256", key, message);
    }
    
    @Override
    public byte[] hmac512(byte[] key, byte[]... message) throws GeneralSecurityException
    {
        return mac("HmacSHA512", key, message);
    }
    
    // ISO 9797-1 MAC algorithm 3 (retail MAC)
    @Override
    public byte[] calculateRetailMac(SecretKey key, byte[]... message)
        throws GeneralSecurityException
    {
        // Only the key's encoded bytes are used, and the call works only if an installed provider
        // registers the name "DES9797Alg3"; otherwise NoSuchAlgorithmException is thrown.
        return mac("DES9797Alg3", key.getEncoded(), message);
    }
    
    @Override
    public CipherEngine getCipher(int mode, Key key, IvParameterSpec iv, boolean wrap)
        throws GeneralSecurityException
    {
        String algorithm = key.getAlgorithm();
        // AES keys always get CBC with PKCS5 padding; any other key algorithm name, such as
        // "DESede", is used as is, so the provider's default mode and padding apply.
        if ("AES".equals(algorithm))
            algorithm = "AES/CBC/PKCS5Padding";
        Cipher cipher = Cipher.getInstance(algorithm);
        
        // The anonymous engine forwards each call unchanged to the captured Cipher, so it shares
        // that Cipher's state with anything else that holds the engine.
        CipherEngine engine = new CipherEngine()
        {
            @Override
            public void init(int mode, Key key, AlgorithmParameterSpec params,
                SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
            {
                cipher.init(mode, key, params, random);
            }
            
            @Override
            public byte[] update(byte[] data, int offset, int length) throws GeneralSecurityException
            {
                return cipher.update(data, offset, length);
            }
            
            @Override
            public int update(byte[] data, int offset, int length, byte[] output, int outputOffset)
                throws GeneralSecurityException
            {
                return cipher.update(data, offset, length, output, outputOffset);
            }
            
            @Override
            public byte[] doFinal(byte[] data, int offset, int length)
                throws GeneralSecurityException
            {
                return cipher.doFinal(data, offset, length);
            }
            
            @Override
            public int doFinal(byte[] data, int offset, int length, byte[] output, int outputOffset)
                throws GeneralSecurityException
            {
                return cipher.doFinal(data, offset, length, output, outputOffset);
            }
        };
        
        // AES keys in wrap mode are handled by AESWrapper, which initializes the engine itself
        if ("AES".equals(key.getAlgorithm()) && wrap)
            return new AESWrapper(mode, key, iv, engine, this);
        
        // The non-wrap path initialises the Cipher here, before returning it; with a null iv the
        // parameters are left to the provider and the random source passed in.
        cipher.init(mode, key, iv, getRNG());
        return engine;
    }
    
    @Override
    protected byte[] aes(
        int mode, SecretKey key, byte[] iv, byte[][] message, int messageOffset,
        int firstArrayOffset, byte[] prefix) throws GeneralSecurityException
    {
        // The iv bytes are wrapped only when present, and wrap is false, so the returned engine is
        // already initialised before CipherWrapper consumes the message arrays.
        CipherEngine engine = getCipher(mode, key, (iv != null ? new IvParameterSpec(iv) : null), false);
        return new CipherWrapper(engine).run(message, messageOffset, firstArrayOffset, prefix);
    }
    
    @Override
    public byte[] aesEncryptSingleBlock(SecretKey key, byte[] message)
        throws GeneralSecurityException
    {
        // ECB with no padding encrypts each 16-byte block on its own, so the input length must be
        // a multiple of 16 or doFinal throws IllegalBlockSizeException; for example, a 32-byte
        // input yields two independent ciphertext blocks.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, key);
        return aes.doFinal(message);
    }
    
    @Override
    public byte[] aesDecryptSingleBlock(SecretKey key, byte[] message)
        throws GeneralSecurityException
    {
        // This is the inverse of aesEncryptSingleBlock and has the same 16-byte multiple rule.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, key);
        return aes.doFinal(message);
    }
    
    // Maps the first name of a candidate list to the cipher name that could be resolved
    private Map<String, String> resolvedCipherName = new ConcurrentHashMap<String, String>();
    
    /**
     * Candidates are tried in list order, and the first one that resolves is cached under the
     * first name in the list, so later calls with the same list skip the search.
     */
    private byte[] runCipher(
        List<String> cipherNames, int mode, Key key, AlgorithmParameterSpec params,
        byte[][] messages)
        throws GeneralSecurityException
    {
        Cipher cipher = null;
        
        // Search the list for the correct cipher
        String cipherName = resolvedCipherName.get(cipherNames.get(0));
        // A cached name is looked up again on each call to get a fresh Cipher; if that lookup
        // fails, the exception propagates and the other candidates are not tried again.
        if (cipherName != null)
            cipher = Cipher.getInstance(cipherName);
        else
        {
            // Any exception from a candidate, not only NoSuchAlgorithmException, moves on to the
            // next name; concurrent first calls may both search and store the same mapping, which
            // the ConcurrentHashMap allows.
            for (String name : cipherNames)
            {
                try
                {
                    cipher = Cipher.getInstance(name);
                    resolvedCipherName.put(cipherNames.get(0), name);
                    break;
                }
                catch (Exception exn)
                {
                    // Ignore failure
                }
            }
            
            // The error names the first candidate only, even though every candidate was tried.
            if (cipher == null)
                throw new NoSuchAlgorithmException("Could not find cipher " + cipherNames.get(0));
        }
        
        // Init and run
        cipher.init(mode, key, params, getRNG());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // Every array but the last goes through update, and the last goes through doFinal, so
            // at least one message array is required; with none, messages[messages.length - 1]
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < messages.length - 1; i++)
                out.write(cipher.update(messages[i]));
            out.write(cipher.doFinal(messages[messages.length - 1]));
            out.close();
        }
        catch (IOException exn)
        {
            // ByteArrayOutputStream keeps bytes in memory, so this catch exists only because the
            // inherited write(byte[]) declares IOException.
            throw new IllegalStateException("Could not write bytes. This should never happen.");
        }
        return out.toByteArray();
    }
    
    @Override
    public byte[] rsaEncrypt(RSAPublicKey publicKey, String padding, byte[]... message)
        throws GeneralSecurityException
    {
        String algorithm = "RSA";
        // A null padding defaults to "PKCS1", which gives the candidates "RSA/PKCS1" and
        // "RSA/ECB/PKCS1PADDING"; the standard Cipher rejects a two-part transformation such as
        // the first, so the second is used and cached under "RSA/PKCS1".
        if (padding == null)
            padding = "PKCS1";
        
        // The padding is expected without its "PADDING" suffix, because the second candidate
        // appends it.
        return runCipher(
            Arrays.asList(algorithm + "/" + padding, algorithm + "/ECB/" + padding + "PADDING"),
            Cipher.ENCRYPT_MODE, publicKey, null, message);
    }
    
    @Override
    public byte[] rsaDecrypt(RSAPrivateKey privateKey, String padding, byte[]... message)
        throws GeneralSecurityException
    {
        String algorithm = "RSA";
        if (padding == null)
            padding = "PKCS1";
        
        // Decryption uses the same candidate list as rsaEncrypt, so both share one cache entry per
        // padding.
        return runCipher(
            Arrays.asList(algorithm + "/" + padding, algorithm + "/ECB/" + padding + "PADDING"),
            Cipher.DECRYPT_MODE, privateKey, null, message);
    }
    
    /**
     * Encrypt and decrypt share this list, so they share one cache entry keyed by
     * "DESede/CBC/PKCS5PADDING".
     */
    private List<String> TDES_NAMES = Arrays.asList("DESede/CBC/PKCS5PADDING", "3DES/EDE");
    
    @Override
    public byte[] tdesEncrypt(SecretKey key, IvParameterSpec iv, byte[]... message)
        throws GeneralSecurityException
    {
        // The iv is passed as the cipher parameters, and a null iv leaves the choice to the
        // provider.
        return runCipher(TDES_NAMES, Cipher.ENCRYPT_MODE, key, iv, message);
    }
    
    @Override
    public byte[] tdesDecrypt(SecretKey key, IvParameterSpec iv, byte[]... message)
        throws GeneralSecurityException
    {
        return runCipher(TDES_NAMES, Cipher.DECRYPT_MODE, key, iv, message);
    }
    
    @Override
    public byte[] ecdsaSign(ECPrivateKey key, byte[]... message) throws InvalidKeyException,
        SignatureException
    {
        try
        {
            // NONEwithECDSA signs the bytes given to it as is, so the message is hashed here first
            // with a SHA-2 length chosen from the key size by getEcdsaHashLength.
            Signature s = Signature.getInstance("NONEwithECDSA");
            // The random source supplies the per-signature nonce, so signing the same message
            // twice normally gives different signatures.
            s.initSign(key, getRNG());
            
            int keyLength = getKeyLength(key);
            byte[] digest = sha2(getEcdsaHashLength(keyLength), message);
            s.update(digest);
            return s.sign();
        }
        catch (NoSuchAlgorithmException exn)
        {
            throw new SignatureException("ECDSA not supported");
        }
    }
    
    @Override
    public byte[] ecdsaSign(ECPrivateKey key, InputStream... message) throws InvalidKeyException,
        SignatureException, IOException
    {
        try
        {
            // This is the stream form of the method above; each stream is read to its end before
            // the digest is signed.
            Signature s = Signature.getInstance("NONEwithECDSA");
            s.initSign(key, getRNG());
            
            int keyLength = getKeyLength(key);
            byte[] digest = sha2(getEcdsaHashLength(keyLength), message);
            s.update(digest);
            return s.sign();
        }
        catch (NoSuchAlgorithmException exn)
        {
            throw new SignatureException("ECDSA not supported");
        }
    }
    
    @Override
    public boolean ecdsaVerify(byte[] signature, ECPublicKey key, byte[]... message)
        throws InvalidKeyException, SignatureException
    {
        try
        {
            Signature s = Signature.getInstance("NONEwithECDSA");
            // Verification recomputes the digest with the same key-size rule as signing, so a
            // signature made over a different hash length returns false.
            s.initVerify(key);
            
            int keyLength = getKeyLength(key);
            byte[] digest = sha2(getEcdsaHashLength(keyLength), message);
            s.update(digest);
            return s.verify(signature);
        }
        catch (NoSuchAlgorithmException exn)
        {
            throw new SignatureException("ECDSA not supported");
        }
    }
    
    @Override
    public boolean ecdsaVerify(byte[] signature, ECPublicKey key, InputStream... message)
        throws InvalidKeyException, SignatureException, IOException
    {
        try
        {
            Signature s = Signature.getInstance("NONEwithECDSA");
            // This is the stream form of ecdsaVerify; the streams are consumed to compute the
            // digest before the signature is checked.
            s.initVerify(key);
            
            int keyLength = getKeyLength(key);
            byte[] digest = sha2(getEcdsaHashLength(keyLength), message);
            s.update(digest);
            return s.verify(signature);
        }
        catch (NoSuchAlgorithmException exn)
        {
            throw new SignatureException("ECDSA not supported");
        }
    }
    
    @Override
    public byte[] ecdh(ECPrivateKey privateKey, ECPublicKey publicKey)
        throws GeneralSecurityException
    {
        KeyAgreement dh = KeyAgreement.getInstance("ECDH");
        // The curve comes with the private key, and doPhase is called once as the last phase. The
        // result is the raw shared secret, with no key derivation applied.
        dh.init(privateKey, getRNG());
        dh.doPhase(publicKey, true);
        return dh.generateSecret();
    }
    
    @Override
    protected X509Certificate generateCertificateImpl(
        String issuerDN, PrivateKey caPrivateKey, String signatureAlgorithm,
        String subjectDN, PublicKey publicKey, Date notBefore, Date notAfter,
        BigInteger serialNumber) throws GeneralSecurityException
    {
        try
        {
            // Loaded reflectively so that a missing sun.security.x509 only fails here
            Class generator =
                Class.forName(CryptoEngine_JCA.class.getPackage().getName() + ".CertificateGenerator");
            
            // The parameter types must match createCertificate exactly; a mismatch gives
            // NoSuchMethodException, which the catch below turns into
            // UnsupportedOperationException.
            Method method = 
                generator.getMethod(
                    "createCertificate", String.class, PrivateKey.class, String.class,
                                         String.class, PublicKey.class, Date.class, Date.class, BigInteger.class);
            
            // The receiver is null because createCertificate is static.
            return (X509Certificate)method.invoke(
                null,
                issuerDN, caPrivateKey, signatureAlgorithm,
                subjectDN, publicKey, notBefore, notAfter, serialNumber);
        }
        catch (InvocationTargetException exn)
        {
            // The reflection wrapper is removed so that callers see the generator's own
            // GeneralSecurityException or RuntimeException unchanged.
            if (exn.getTargetException() instanceof GeneralSecurityException)
                throw (GeneralSecurityException)exn.getTargetException();
            else if (exn.getTargetException() instanceof RuntimeException)
                throw (RuntimeException)exn.getTargetException();
            // Any other failure inside the generator, for example an Error thrown when the
            // internal X.509 classes are absent, is wrapped as its cause.
            throw new UnsupportedOperationException(exn.getTargetException());
        }
        catch (Exception exn)
        {
            // Reflection failures such as ClassNotFoundException or IllegalAccessException end up
            // here.
            throw new UnsupportedOperationException(exn);
        }
    }
    
    @Override
    public Certificate readCertificate(byte[] certificate) throws CertificateException
    {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Only the first certificate in the bytes is returned, and the X.509 factory accepts DER
        // or Base64 text with PEM header lines.
        return factory.generateCertificate(new ByteArrayInputStream(certificate));
    }
    
    @Override
    public byte[] pbkdf2(char[] password, byte[] salt, int iterations, int keyLength)
    {
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // keyLength is in bytes and PBEKeySpec wants bits, so 32 becomes 256 bits and a
            // 32-byte result.
            SecretKey secretKey = factory.generateSecret(new PBEKeySpec(password, salt, iterations, keyLength * 8));
            return secretKey.getEncoded();
        }
        catch (Exception exn)
        {
            // Every failure, including the IllegalArgumentException that PBEKeySpec throws for an
            // empty salt or a non-positive count or length, becomes an
            // UnsupportedOperationException with no cause or message.
            throw new UnsupportedOperationException();
        }
    }
}
