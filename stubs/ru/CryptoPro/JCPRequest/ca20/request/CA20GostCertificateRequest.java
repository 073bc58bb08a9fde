// Stand-in for the vendor GOST provider class ru.CryptoPro.JCPRequest.ca20.request.CA20GostCertificateRequest; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCPRequest.ca20.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

/**
 * Builds a self-signed X.509 certificate for a GOST key pair with BouncyCastle; the signature is
 * made through the provider named in the constructor.
 */
public class CA20GostCertificateRequest {

    private static final long VALIDITY_MILLIS = 10L * 365 * 24 * 3600 * 1000;

    private final String provider;
    private int keyUsage;
    private final List<KeyPurposeId> extKeyUsages = new ArrayList<>();

    public CA20GostCertificateRequest(String provider) {
        this.provider = provider;
    }

    /**
     * @param keyUsage X.509 key usage bits, bit n (value 1 &lt;&lt; n) standing for KeyUsage bit n:
     *                 1 digitalSignature, 2 nonRepudiation, 4 keyEncipherment, 8 dataEncipherment,
     *                 16 keyAgreement, 32 keyCertSign, 64 cRLSign, 128 encipherOnly, 256 decipherOnly.
     */
    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    /** @param oid the arcs of an extended key usage identifier, e.g. {@code KeyUsage.INTS_PKIX_CLIENT_AUTH} */
    public void addExtKeyUsage(int[] oid) {
        StringBuilder dotted = new StringBuilder();
        for (int arc : oid) {
            if (dotted.length() > 0)
                dotted.append('.');
            dotted.append(arc);
        }
        extKeyUsages.add(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(dotted.toString())));
    }

    /**
     * @param dn                 subject and issuer name, e.g. "2.5.4.3=name,2.5.4.6=RU"
     * @param signatureAlgorithm "JCSP" signature name, as from AlgorithmTools.getSignatureAlgorithmByPrivateKey
     * @return the DER encoding of the certificate
     */
    public byte[] getEncodedSelfCert(KeyPair keyPair, String dn, String signatureAlgorithm)
            throws GeneralSecurityException, IOException {
        if (!"GOST3411_2012_256withGOST3410_2012_256".equals(signatureAlgorithm))
            throw new NoSuchAlgorithmException("Unsupported signature algorithm " + signatureAlgorithm);
        final AlgorithmIdentifier algorithmId =
                new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_256);
        final Signature signature = Signature.getInstance(signatureAlgorithm, provider);
        signature.initSign(keyPair.getPrivate());

        X500Name name = new X500Name(dn);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, new SecureRandom()), new Date(now), new Date(now + VALIDITY_MILLIS),
                name, keyPair.getPublic());
        if (keyUsage != 0)
            builder.addExtension(Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(toBcKeyUsage(keyUsage)));
        if (!extKeyUsages.isEmpty())
            builder.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(extKeyUsages.toArray(new KeyPurposeId[0])));

        final ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();
        ContentSigner signer = new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithmId;
            }

            @Override
            public OutputStream getOutputStream() {
                return toBeSigned;
            }

            @Override
            public byte[] getSignature() {
                try {
                    signature.update(toBeSigned.toByteArray());
                    return signature.sign();
                } catch (GeneralSecurityException e) {
                    throw new RuntimeOperatorException("Cannot sign certificate", e);
                }
            }
        };
        return builder.build(signer).getEncoded();
    }

    /** BouncyCastle numbers KeyUsage bits from the top of the first byte (digitalSignature = 0x80). */
    private static int toBcKeyUsage(int bits) {
        int bc = 0;
        for (int n = 0; n < 8; n++) {
            if ((bits & (1 << n)) != 0)
                bc |= 1 << (7 - n);
        }
        if ((bits & (1 << 8)) != 0)
            bc |= 1 << 15;
        return bc;
    }
}
