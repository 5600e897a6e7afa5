/*
 * Stand-in for com.ults.jrc.tachograph.keytool.TachographCertificate, part of a tachograph key tool
 * library that no package registry serves. Written from its only caller (ECDSA in 002_api), on
 * BouncyCastle.
 */
package com.ults.jrc.tachograph.keytool;

import java.io.IOException;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

/**
 * A second-generation (EC) tachograph certificate:
 * 7F21 { 7F4E { 5F29 CPI, 42 CAR, 5F4C CHA, 7F49 { 06 curve OID, 86 public point }, 5F20 CHR,
 * 5F25 effective date, 5F24 expiry date }, 5F37 signature r||s }.
 * Bytes after the outer 7F21 object (padding of a fixed-size record) are ignored.
 */
public class TachographCertificate {

    private final byte[] body;
    private final byte[] signature;
    private final ECPublicKeySpec keySpec;

    private TachographCertificate(byte[] body, byte[] signature, ECPublicKeySpec keySpec) {
        this.body = body;
        this.signature = signature;
        this.keySpec = keySpec;
    }

    /**
     * Parses a certificate; throws IOException when the data is not a certificate of this form or
     * names a curve that is not known.
     */
    public static TachographCertificate getInstance(byte[] data) throws IOException {
        int[] cert = tlv(data, 0, data.length, 0x7F21);
        int[] body = tlv(data, cert[1], cert[2], 0x7F4E);
        int[] signature = tlv(data, body[2], cert[2], 0x5F37);
        int[] key = find(data, body[1], body[2], 0x7F49);
        int[] oid = find(data, key[1], key[2], 0x06);
        int[] point = find(data, key[1], key[2], 0x86);
        try {
            ASN1ObjectIdentifier curveOid = ASN1ObjectIdentifier.getInstance(Arrays.copyOfRange(data, oid[0], oid[2]));
            X9ECParameters x9 = ECNamedCurveTable.getByOID(curveOid);
            if (x9 == null) {
                throw new IOException("Unknown curve " + curveOid);
            }
            ECNamedCurveSpec params = new ECNamedCurveSpec(curveOid.getId(), x9.getCurve(), x9.getG(), x9.getN(), x9.getH(), x9.getSeed());
            org.bouncycastle.math.ec.ECPoint q = x9.getCurve().decodePoint(Arrays.copyOfRange(data, point[1], point[2])).normalize();
            ECPoint w = new ECPoint(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
            return new TachographCertificate(Arrays.copyOfRange(data, body[0], body[2]),
                    Arrays.copyOfRange(data, signature[1], signature[2]), new ECPublicKeySpec(w, params));
        } catch (IllegalArgumentException ex) {
            throw new IOException("Bad certificate key", ex);
        }
    }

    /**
     * Public key of the certificate holder.
     */
    public ECPublicKeySpec getKeySpec() {
        return keySpec;
    }

    /** The whole 7F4E object (tag, length and value): the signed part. */
    byte[] getBody() {
        return body;
    }

    /** Signature over the body as plain r||s. */
    byte[] getSignature() {
        return signature;
    }

    /** Reads the object that must start at pos with the given tag; returns {start, value start, end}. */
    private static int[] tlv(byte[] d, int pos, int limit, int tag) throws IOException {
        int[] t = next(d, pos, limit);
        if (t[3] != tag) {
            throw new IOException(String.format("Expected tag %X at %d", tag, pos));
        }
        return t;
    }

    /** Finds the object with the given tag among the objects between pos and limit. */
    private static int[] find(byte[] d, int pos, int limit, int tag) throws IOException {
        while (pos < limit) {
            int[] t = next(d, pos, limit);
            if (t[3] == tag) {
                return t;
            }
            pos = t[2];
        }
        throw new IOException(String.format("Tag %X missing", tag));
    }

    /** BER-TLV object at pos: {start, value start, end, tag}. */
    private static int[] next(byte[] d, int pos, int limit) throws IOException {
        try {
            int start = pos;
            int tag = d[pos++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (d[pos] & 0xFF);
                } while ((d[pos++] & 0x80) != 0);
            }
            int len = d[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (d[pos++] & 0xFF);
                }
            }
            if (pos + len > limit) {
                throw new IOException("Object runs past its end at " + start);
            }
            return new int[]{start, pos, pos + len, tag};
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IOException("Truncated certificate", ex);
        }
    }
}
