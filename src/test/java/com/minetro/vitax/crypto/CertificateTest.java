/*
 * Tests the engine's certificate issuing and parsing with a fresh P-256 key pair that both signs
 * and is certified, so each certificate is self-signed. The certificate is checked by its
 * signature and fields. It is then encoded as DER and wrapped as PEM, and readCertificate must
 * give back an equal object from either form. Garbage bytes and a malformed distinguished name
 * each end in CertificateException.
 */
package com.minetro.vitax.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * Issuing and reading X.509 certificates.
 */
class CertificateTest {
    private final CryptoEngine engine = CryptoEngine.getSoftwareCrypt();
    /**
     * These are fixed validity bounds in milliseconds, with notBefore before notAfter, so the
     * notAfter read back can be compared exactly. Both values are whole seconds, which is the
     * precision that X.509 times keep.
     */
    private final Date notBefore = new Date(1_700_000_000_000L);
    private final Date notAfter = new Date(1_800_000_000_000L);

    /** A self-signed certificate verifies with its key and reads back from DER and from PEM. */
    @Test
    void generatesAndReadsCertificate() throws Exception {
        KeyPair keyPair = engine.generateECKeyPair(engine.createECParameters("secp256r1"));
        // The same DN and the same key pair serve as both signer and subject, which is what lets
        // the certificate verify below with the pair's own public key.
        X509Certificate certificate = engine.generateCertificate("CN=Test CA, O=Example", keyPair.getPrivate(),
                "SHA256withECDSA", "CN=Test CA, O=Example", keyPair.getPublic(), notBefore, notAfter,
                BigInteger.valueOf(42));
        // verify throws rather than returning false, so a bad signature fails the test by
        // exception.
        certificate.verify(keyPair.getPublic());
        assertEquals(new X500Principal("CN=Test CA, O=Example"), certificate.getSubjectX500Principal());
        assertEquals(BigInteger.valueOf(42), certificate.getSerialNumber());
        assertEquals(notAfter, certificate.getNotAfter());

        assertEquals(certificate, engine.readCertificate(certificate.getEncoded()));
        // The MIME encoder breaks the Base64 body into lines, as PEM does, so readCertificate must
        // accept armored text as well as raw DER.
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        assertEquals(certificate, engine.readCertificate(pem.getBytes(StandardCharsets.US_ASCII)));
        // Three bytes are neither DER nor PEM, so parsing must fail with the checked exception.
        assertThrows(CertificateException.class, () -> engine.readCertificate(new byte[]{1, 2, 3}));
    }

    /** A malformed DN ends in CertificateException. */
    @Test
    void refusesMalformedDn() throws Exception {
        KeyPair keyPair = engine.generateECKeyPair(engine.createECParameters("secp256r1"));
        // Only the first DN is malformed and the second is valid, so the failure has to come from
        // the first argument.
        assertThrows(CertificateException.class, () -> engine.generateCertificate("not a dn", keyPair.getPrivate(),
                "SHA256withECDSA", "CN=Test", keyPair.getPublic(), notBefore, notAfter, BigInteger.ONE));
    }
}
