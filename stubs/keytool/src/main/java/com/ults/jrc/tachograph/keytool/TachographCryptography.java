/*
 * Stand-in for com.ults.jrc.tachograph.keytool.TachographCryptography, part of a tachograph key
 * tool library that no package registry serves. Written from its only caller (ECDSA in 002_api),
 * on BouncyCastle, since this JDK's SunEC provider has no brainpool curves.
 */
package com.ults.jrc.tachograph.keytool;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * ECDSA of second-generation tachograph certificates: the hash follows the key size (SHA-256 up to
 * 256 bits, SHA-384 up to 384 bits, SHA-512 above).
 */
public class TachographCryptography {

    private static final Provider BC = new BouncyCastleProvider();

    private final TachographKeyToolUser user;

    public TachographCryptography(TachographKeyToolUser user) {
        this.user = user;
    }

    /**
     * Verifies the signature of certificate with the key of issuer (the same certificate for a
     * root); throws when it does not hold.
     */
    public void verify(TachographCertificate certificate, TachographCertificate issuer) throws GeneralSecurityException {
        ECParameterSpec params = issuer.getKeySpec().getParams();
        Signature verifier = Signature.getInstance(hash(params) + "withPLAIN-ECDSA", BC);
        verifier.initVerify(KeyFactory.getInstance("EC", BC).generatePublic(issuer.getKeySpec()));
        verifier.update(certificate.getBody());
        if (!verifier.verify(certificate.getSignature())) {
            throw new SignatureException("Certificate signature does not verify");
        }
    }

    /**
     * The ECDSA signature algorithm (DER-encoded signatures) for keys on the given curve.
     */
    public Signature getSignatureAlgorithm(ECParameterSpec params) throws NoSuchAlgorithmException {
        return Signature.getInstance(hash(params) + "withECDSA", BC);
    }

    private static String hash(ECParameterSpec params) {
        int bits = params.getOrder().bitLength();
        return bits <= 256 ? "SHA256" : bits <= 384 ? "SHA384" : "SHA512";
    }
}
