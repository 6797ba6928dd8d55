/*
 * Builds and signs an X.509 version 3 certificate with the JDK-internal sun.security.x509 classes.
 * createCertificate fills an X509CertInfo with validity, serial number, subject, issuer, public
 * key, version and signature algorithm, then wraps it in an X509CertImpl and signs it with the CA
 * private key. It signs twice: the algorithm identifier the signer actually used is read back,
 * written into the info, and a new certificate is built and signed so the inner algorithm field
 * matches the outer signature.
 */
package com.minetro.vitax.crypto.jca;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/** Implementation of certificate generation for the Oracle JVM */
public class CertificateGenerator
{
    @SuppressWarnings("restriction")
    public static X509Certificate createCertificate(String issuerDN,
            PrivateKey caPrivateKey, String signatureAlgorithm,
            String subjectDN,
            PublicKey publicKey, Date notBefore, Date notAfter,
            BigInteger serialNumber) throws GeneralSecurityException
    {
        try
        {
            X509CertInfo info = new X509CertInfo();
            CertificateValidity interval = new CertificateValidity(notBefore, notAfter);
            info.set(X509CertInfo.VALIDITY, interval);
            info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(serialNumber));
            info.set(X509CertInfo.SUBJECT, new X500Name(subjectDN));
            info.set(X509CertInfo.ISSUER, new X500Name(issuerDN));
            info.set(X509CertInfo.KEY, new CertificateX509Key(publicKey));
            info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
            // The name, for example "SHA256withRSA", is resolved here, so an unknown name throws
            // NoSuchAlgorithmException straight to the caller instead of going through the
            // IOException handler below.
            AlgorithmId algo = AlgorithmId.get(signatureAlgorithm);
            info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algo));
            
            X509CertImpl cert = new X509CertImpl(info);
            cert.sign(caPrivateKey, signatureAlgorithm);
            
            // Update the algorithm and recreate to ensure it is correct
            algo = (AlgorithmId)cert.get(X509CertImpl.SIG_ALG);
            // The key path is the compound "algorithmID.algorithm", which replaces only the
            // algorithm inside the existing CertificateAlgorithmId set above.
            info.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM, algo);
            // A fresh X509CertImpl is built from the updated info because the first one already
            // holds its signed encoding.
            cert = new X509CertImpl(info);
            cert.sign(caPrivateKey, signatureAlgorithm);
            
            return cert;
        }
        catch (IOException exn)
        {
            // Only IOException from the DER encoders lands here, and it surfaces as a
            // CertificateException with a fixed message and no cause.
            throw new CertificateException("Failed to issue certificate");
        }
    }
}
