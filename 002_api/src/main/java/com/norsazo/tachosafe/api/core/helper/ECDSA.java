/*
 * Verifies tachograph card certificate chains and ECDSA signatures with the JRC tachograph keytool
 * library. Three root certificates are parsed from embedded hex when an instance is built. A call
 * to checkCertificates or checkCertificates_Test must come first: it parses the member-state and
 * card certificates, checks the member-state one against a root and the card one against the
 * member state, and stores both in instance fields. checkSignature then verifies data with the
 * stored card certificate's public key, after converting the raw signature to DER. Because that
 * state lives in fields, an instance works on one certificate chain at a time.
 */
package com.norsazo.tachosafe.api.core.helper;

import com.ults.jrc.tachograph.keytool.TachographCertificate;
import com.ults.jrc.tachograph.keytool.TachographCryptography;
import com.ults.jrc.tachograph.keytool.TachographKeyToolUser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

public class ECDSA {

    /**
     * Library helper built with System.out as its output stream; it performs the certificate
     * checks and picks the signature algorithm.
     */
    TachographCryptography crypto = new TachographCryptography(new TachographKeyToolUser(System.out));

    /**
     * Embedded root certificate as hex, converted to bytes when an instance is built;
     * checkCertificates tries it before root_cert_2.
     */
    byte[] root_cert = GeneralHelper.hexStringToByteArray(
            "7F2181C97F4E81825F2901004208FD45432001FFFF015F4C07FF534D5244540D7F494E060"
                    + "92B24030302080101078641044E036AD99BB6D18BEED99ED2595EAF455856FF5D7292F"
                    + "0823C4B71844CE9D77E1B8AF6F7868A10891A16B6B88EB13746903B9DE3A8ED2AC7152"
                    + "7254E6E23DAB05F2008FD45432001FFFF015F2504586846805F240498D250805F37406D"
                    + "F931AB92ADB7157F2BDD4854C41E8BC9116DE7C6F9ED8FB35D4AA5A49537E114DC5A92B"
                    + "43344E1A44283A6B344ABAB499B7441371B2CD958982F4162BE6A6B");



    /**
     * Second root, tried only when verification against the first root throws.
     */
    byte[] root_cert_2 = GeneralHelper.hexStringToByteArray(
            "7F2181C97F4E81825F2901004208FD45432001FFFF015F4C07FF534D5244540D7F494E060"
                    + "92B2403030208010107864104" + "08C04E3926C8DE85544240CDE40DAB70D2B47E0F8376252"
                    + "2D7B0B8543B9B29DC80E5C67B82A62D55E3483AB4B00A24C2A2566C3786797A1A05282"
                    + "2AB4BF1F2925F2008FD45432001FFFF015F25045B21B0005F24049B8FAE805F37406" + "5C62AC1"
                    + "3DED147FA8D1D11A8F5BF2CF9E95DB1B43D253B48B615B2FE70B3FD82AA8D33D27F0F4D7"
                    + "367C04903BBBE6375B643A19C5B83D19FC7485DB476C7067");

    /**
     * Test root, used by checkCertificates_Test and by no other method.
     */
    byte[] root_cert_test = GeneralHelper.hexStringToByteArray(
            "7F2181C97F4E81825F2901004208FD45432001544B015F4C07FF534D5244540D7F494E060"
                    + "92B2403030208010107864104294CE39E78420886B7E633D7DFF6D01FC3E1109971188A4"
                    + "C20D870D03FCD8D7B70C7700B622CA035DF469A6ABCE9CC59101ED00586D4B8F2A73736"
                    + "5C2F9606EB5F2008FD45432001544B015F25043FF363005F2404F48657005F3740" + "0DAAC9D"
                    + "0AF61186C4032132AF8C7465E323B064BD942E6B0423453BBEFF9ED3E5FB9776562F274"
                    + "59046823B3AE4E4A512D580AEE382991881D79C2AB8E0D2EFC");

    /**
     * Field initializers run in textual order, so the byte arrays above are already set here. A
     * parse failure leaves the field null after printing the stack trace, and no later code
     * rechecks it.
     */
    TachographCertificate root = readCertificate(root_cert);
    TachographCertificate root2 = readCertificate(root_cert_2);
    TachographCertificate root_test = readCertificate(root_cert_test);

    /**
     * Both stay null until a checkCertificates call sets them; checkSignature reads
     * cardCertificate.
     */
    TachographCertificate cardCertificate;
    TachographCertificate memberStateCertificate;

    /**
     * Fixed 512-byte buffers, overwritten from the start on each check. Shorter input leaves the
     * remaining bytes as they were, and longer input makes System.arraycopy throw
     * ArrayIndexOutOfBoundsException.
     */
    byte[] caCert_G2 = new byte[512];
    byte[] maCert_G2 = new byte[512];

    /**
     * Returns null instead of throwing when parsing fails with IOException, so construction
     * continues with a null root.
     */
    private TachographCertificate readCertificate(byte[] data) {
        try {
            return TachographCertificate.getInstance(data);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Loads a certificate from a class-path resource through readFile, with the same
     * null-on-IOException handling.
     */
    private TachographCertificate readCertificate(String fileName) {
        try {
            return TachographCertificate.getInstance(readFile(fileName));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a resource found through the system class loader
     * @param fileName resource name
     * @return Returns fileName bytes
     */
    private byte[] readFile(String fileName) {
        try {
            // ClassLoader.getResource returns null for a missing resource. The getFile call that
            // follows then throws NullPointerException, which this catch does not cover.
            ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            URL resource = classLoader.getResource(fileName);
            String path = resource.getFile();
            File file = new File(path);

            return Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the name is not a valid path, instead of throwing InvalidPathException.
     */
    private Path getPath(String fileName) {
        try {
         return Paths.get(fileName);
        } catch(InvalidPathException ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Certificates verification
     * 
     * @param memberStateCert_G2
     *            Certificate signed by root
     * @param cardCert_G2
     *            Certificate signed by member state
     * @return true/false
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public boolean checkCertificates(byte[] memberStateCert_G2, byte[] cardCert_G2)
            throws IOException, GeneralSecurityException {
        // Counts the steps that pass, so true needs both the member-state check and the card
        // check. If the member state fails root but passes root2 and the card passes, result is 2
        // and the method returns true. If the member state fails both roots, result is at most 1
        // and the method returns false. Parse errors in getInstance propagate as IOException.
        int result = 0;

        System.arraycopy(cardCert_G2, 0, caCert_G2, 0, cardCert_G2.length);
        System.arraycopy(memberStateCert_G2, 0, maCert_G2, 0, memberStateCert_G2.length);

        // The fields are replaced before verifying, so after a failed check checkSignature works
        // with these new, unverified certificates.
        cardCertificate = TachographCertificate.getInstance(cardCert_G2);
        memberStateCertificate = TachographCertificate.getInstance(memberStateCert_G2);

        // verify reports failure by throwing. A failure against both roots is dropped without a
        // trace and simply leaves result unchanged.
        try {
            crypto.verify(memberStateCertificate, root);
            result++;
        } catch (Exception e) {
            // fall back to the second root certificate
            try {
                crypto.verify(memberStateCertificate, root2);
                result++;
            } catch (Exception e1) {

            }
        }

        // The card check runs whatever the member-state outcome was, against the member-state
        // certificate just parsed.
        try {
            crypto.verify(cardCertificate, memberStateCertificate);
            result++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (result == 2);
    }

    /**
     * Certificates verification for given certificate root test
     *
     * @param memberStateCert_G2
     *            Certificate signed by root
     * @param cardCert_G2
     *            Certificate signed by member state
     * @return true/false
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public boolean checkCertificates_Test(byte[] memberStateCert_G2, byte[] cardCert_G2)
            throws IOException, GeneralSecurityException {
        // Same flow as checkCertificates, but against root_test alone, with no fallback root.
        int result = 0;

        System.arraycopy(cardCert_G2, 0, caCert_G2, 0, cardCert_G2.length);
        System.arraycopy(memberStateCert_G2, 0, maCert_G2, 0, memberStateCert_G2.length);

        cardCertificate = TachographCertificate.getInstance(cardCert_G2);
        memberStateCertificate = TachographCertificate.getInstance(memberStateCert_G2);

        try {
            crypto.verify(memberStateCertificate, root_test);
            result++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            crypto.verify(cardCertificate, memberStateCertificate);
            result++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (result == 2);
    }

    /**
     * This method reverses encoding of the ECDSA signature data used by
     * tachographs to make the signature data suitable for verification
     * 
     * @param signature
     *            Signature data
     * @return Changed signature data required for verification
     * @throws IOException
     */
    private byte[] DEREncodeSignature(byte[] signature) throws IOException {
        // Partition the signature into r and s
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, signature.length / 2));
        // Expects raw r||s, each half the signature (32, 48 or 64 bytes by the curve), read as
        // unsigned big-endian numbers.
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, signature.length / 2, signature.length));

        // Construct sequence of r and s
        ASN1EncodableVector v = new ASN1EncodableVector();
        // new BigInteger(1, …) keeps r and s non-negative, and the DER encoding adds a leading
        // zero byte when a top bit is set. With an odd length the halves differ: 65 bytes give r
        // from bytes 0 to 31 and s from bytes 32 to 64.
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));

        // Yields SEQUENCE { INTEGER r, INTEGER s }, the form that java.security.Signature ECDSA
        // verifiers accept.
        return new DERSequence(v).getEncoded("DER");
    }

    /**
     * Signature verification
     * 
     * @param data
     *            Signed data
     * @param signature
     *            Signature data
     * @return true/false
     */
    public boolean checkSignature(byte[] data, byte[] signature) {
        // Needs a prior checkCertificates call. It returns false both for a mismatching signature
        // and for errors, so a false result can't tell the two apart.
        try {
            // cardCertificate stays null until checkCertificates has run, and this call would then throw
            // NullPointerException.
            ECPublicKeySpec publicKeySpec = cardCertificate.getKeySpec();
            // The library picks the algorithm from the curve parameters of the card key.
            Signature verifier = crypto.getSignatureAlgorithm(publicKeySpec.getParams());
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey pk = keyFactory.generatePublic(publicKeySpec);

            // Signature requires initVerify before update and update before verify. Out of order
            // it throws SignatureException, which is caught below and returns false.
            verifier.initVerify(pk);
            verifier.update(data);

            byte[] dsign = DEREncodeSignature(signature);

            return verifier.verify(dsign);
        } catch (InvalidKeyException | SignatureException ex) {
            return false;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
