package com.norsazo.tachosafe.api.core.helper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Builds small card and vehicle unit download files in the layouts the parsers read (Annex 1B/1C),
 * and second-generation certificates signed with keys made here (brainpoolP256r1, SHA-256).
 * All numbers are big-endian, times are seconds since 1970, names are a code page byte (1) and 35
 * characters padded with spaces.
 */
public final class TachoFiles {

    static final Provider BC = new BouncyCastleProvider();

    private TachoFiles() {
    }

    public static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("brainpoolP256r1"));
        return generator.generateKeyPair();
    }

    /** ECDSA signature over data as plain r||s (64 bytes), the form tachograph files carry. */
    public static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withPLAIN-ECDSA", BC);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /** 7F21{7F4E{5F29, 42 CAR, 5F4C CHA, 7F49{06 brainpoolP256r1, 86 point}, 5F20 CHR, 5F25, 5F24}, 5F37 r||s}. */
    public static byte[] certificate(PublicKey subject, PrivateKey issuer) throws GeneralSecurityException {
        byte[] key = cat(tlv(0x06, hex("2B2403030208010107")), tlv(0x86, ((ECPublicKey) subject).getQ().getEncoded(false)));
        byte[] body = tlv(0x7F4E, cat(tlv(0x5F29, new byte[1]), tlv(0x42, hex("FD45432001FFFF01")),
                tlv(0x5F4C, hex("FF534D5244540D")), tlv(0x7F49, key), tlv(0x5F20, hex("0102030405060708")),
                tlv(0x5F25, num(1577836800L, 4)), tlv(0x5F24, num(4102444800L, 4))));
        return tlv(0x7F21, cat(body, tlv(0x5F37, sign(issuer, body))));
    }

    /** Key pair on another curve, e.g. brainpoolP384r1 or brainpoolP512r1. */
    public static KeyPair keyPair(String curve) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    /** As certificate, for a key on the curve with the given OID (hex), signed with the given hash (e.g. SHA384). */
    public static byte[] certificate(PublicKey subject, PrivateKey issuer, String curveOid, String hash) throws GeneralSecurityException {
        byte[] key = cat(tlv(0x06, hex(curveOid)), tlv(0x86, ((ECPublicKey) subject).getQ().getEncoded(false)));
        byte[] body = tlv(0x7F4E, cat(tlv(0x5F29, new byte[1]), tlv(0x42, hex("FD45432001FFFF01")),
                tlv(0x5F4C, hex("FF534D5244540D")), tlv(0x7F49, key), tlv(0x5F20, hex("0102030405060708")),
                tlv(0x5F25, num(1577836800L, 4)), tlv(0x5F24, num(4102444800L, 4))));
        return tlv(0x7F21, cat(body, tlv(0x5F37, sign(issuer, body, hash))));
    }

    /** ECDSA signature over data as plain r||s with the given hash (e.g. SHA384). */
    public static byte[] sign(PrivateKey key, byte[] data, String hash) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(hash + "withPLAIN-ECDSA", BC);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /** FullCardNumberAndGeneration of a driver card: type 1, nation, card number (16), generation. */
    static byte[] driverCardNumber(int nation, String cardNumber, int generation) {
        return cat(new byte[]{1, (byte) nation}, text(cardNumber, 16), new byte[]{(byte) generation});
    }

    /** EF Identification of a driver card (CardIdentification + DriverCardHolderIdentification, 143 bytes), Gen2 data only, no signatures. */
    public static byte[] driverCard(int nation, String cardNumber, String surname, String firstNames, long expiry) {
        byte[] identification = cat(cardIdentification(nation, cardNumber, expiry), name(surname), name(firstNames),
                hex("19800515"), text("en", 2));
        return ef(0x0520, 2, identification);
    }

    /** EF Identification of a workshop card (CardIdentification + WorkshopCardHolderIdentification, 211 bytes), no signatures. */
    public static byte[] workshopCard(int nation, String cardNumber, String workshopName, String surname, long expiry) {
        byte[] identification = cat(cardIdentification(nation, cardNumber, expiry), name(workshopName), name("Main Street 1"),
                name(surname), name("Anna"), text("de", 2));
        return ef(0x0520, 2, identification);
    }

    /**
     * A second-generation VU download: overview (TREP 0x21), events and faults (0x23) and technical data
     * (0x25), each closed by a signature record made with vuKey over the section's records (for the
     * overview: the records after the two certificates).
     */
    public static byte[] vuDownload(byte[] memberStateCert, byte[] vuCert, PrivateKey vuKey, String vin, String vrn,
                                    long time, String company, String partNumber) throws GeneralSecurityException {
        byte[] overview = cat(rec(0x0A, text(vin, 17)),
                rec(0x24, cat(new byte[]{0x0D}, vrn(vrn))),
                rec(0x03, num(time, 4)),
                rec(0x13, cat(num(time - 86400L * 28, 4), num(time, 4))),
                rec(0x02, new byte[1]),
                rec(0x14, cat(num(time, 4), new byte[]{4, 0x0D}, text("D1234567890120", 13), text("000", 3), new byte[]{2}, name(company))),
                rec(0x10, 99),
                rec(0x11, 32));
        byte[] events = cat(rec(0x18, 86), rec(0x15, 87), rec(0x1A, new byte[9]), rec(0x1B, 31), rec(0x1E, 101));
        byte[] vuIdentification = cat(name("VU Maker"), name("Factory Road 2"), text(partNumber, 16), hex("0001E24001240041"),
                text("0101", 4), num(time - 86400L * 400, 4), num(time - 86400L * 500, 4), text("e1-0001", 16), new byte[]{2, 0});
        byte[] sensorPaired = cat(hex("0001E24001240042"), text("e2-0002", 16), num(time - 86400L * 300, 4));
        byte[] technical = cat(rec(0x19, vuIdentification), rec(0x20, sensorPaired), rec(0x21, 32), rec(0x0C, 167), rec(0x0E, 20),
                rec(0x17, 20), rec(0x1F, 20));
        return cat(new byte[]{0x76, 0x21}, rec(0x04, memberStateCert), rec(0x0F, vuCert), overview, rec(0x08, sign(vuKey, overview)),
                new byte[]{0x76, 0x23}, events, rec(0x08, sign(vuKey, events)),
                new byte[]{0x76, 0x25}, technical, rec(0x08, sign(vuKey, technical)));
    }

    /** CardActivityDailyRecord: previous and own length, date, presence counter, distance, then the activity changes. */
    static byte[] activityDay(int previousLength, long date, int... changes) {
        byte[] record = cat(num(previousLength, 2), num(12 + 2 * changes.length, 2), num(date, 4), num(1, 2), num(100, 2));
        for (int change : changes) {
            record = cat(record, num(change, 2));
        }
        return record;
    }

    /**
     * EF Driver_Activity_Data: pointers to the oldest and the newest record (relative to the ring), then a ring
     * of ringSize bytes holding the records in turn from position oldest on, wrapping to the ring start.
     * Bytes the records do not cover stay zero.
     */
    static byte[] activities(int ringSize, int oldest, byte[]... records) {
        byte[] ring = new byte[ringSize];
        int position = oldest, newest = oldest;
        for (byte[] record : records) {
            newest = position;
            for (byte b : record) {
                ring[position] = b;
                position = (position + 1) % ringSize;
            }
        }
        return cat(num(oldest, 2), num(newest, 2), ring);
    }

    /** WorkshopCardCalibrationRecord (105 bytes) of the first generation. */
    static byte[] calibration(int purpose, String vin, String vrn, long time) {
        return cat(new byte[]{(byte) purpose}, text(vin, 17), new byte[]{0x0D}, vrn(vrn), num(8000, 2), num(8000, 2), num(3200, 2),
                text("315/70 R 22.5", 15), new byte[]{90}, num(1000, 3), num(1000, 3), num(time, 4), num(time, 4),
                num(time + 86400L * 730, 4), text("VU-PART-1", 16), hex("0001E24001240041"), hex("0001E24001240042"));
    }

    /** CardVehicleRecord: odometer begin and end, first and last use, registration, VU data block counter; second generation adds the VIN. */
    static byte[] vehicle(int odometerBegin, int odometerEnd, long firstUse, String vrn, String vin) {
        return cat(num(odometerBegin, 3), num(odometerEnd, 3), num(firstUse, 4), num(firstUse + 3600, 4), new byte[]{0x0D}, vrn(vrn),
                num(7, 2), vin == null ? new byte[0] : text(vin, 17));
    }

    // CardIdentification: nation, card number (14 + replacement + renewal index), authority, issue, validity begin, expiry.
    private static byte[] cardIdentification(int nation, String number, long expiry) {
        return cat(new byte[]{(byte) nation}, text(number, 16), name("Issuing Authority"), num(expiry - 86400L * 1826, 4),
                num(expiry - 86400L * 1826, 4), num(expiry, 4));
    }

    /** Elementary file of a card download: file id, type (0/1 Gen1 data/signature, 2/3 Gen2), length, data. */
    public static byte[] ef(int fileId, int type, byte[] data) {
        return cat(num(fileId, 2), new byte[]{(byte) type}, num(data.length, 2), data);
    }

    /** Gen2 record array holding one record: type, record size, count 1, record. */
    public static byte[] rec(int type, byte[] record) {
        return cat(new byte[]{(byte) type}, num(record.length, 2), num(1, 2), record);
    }

    /** Empty Gen2 record array (count 0) of the given record size. */
    static byte[] rec(int type, int size) {
        return cat(new byte[]{(byte) type}, num(size, 2), num(0, 2));
    }

    static byte[] name(String s) {
        return cat(new byte[]{1}, text(s, 35));
    }

    static byte[] vrn(String s) {
        return cat(new byte[]{1}, text(s, 13));
    }

    static byte[] text(String s, int length) {
        byte[] out = new byte[length];
        java.util.Arrays.fill(out, (byte) ' ');
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, out, 0, Math.min(b.length, length));
        return out;
    }

    static byte[] num(long value, int length) {
        byte[] out = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>= 8) {
            out[i] = (byte) value;
        }
        return out;
    }

    static byte[] tlv(int tag, byte[] value) {
        byte[] t = tag > 0xFF ? num(tag, 2) : new byte[]{(byte) tag};
        byte[] l = value.length < 0x80 ? new byte[]{(byte) value.length}
                : value.length < 0x100 ? new byte[]{(byte) 0x81, (byte) value.length} : cat(new byte[]{(byte) 0x82}, num(value.length, 2));
        return cat(t, l, value);
    }

    static byte[] hex(String s) {
        return GeneralHelper.hexStringToByteArray(s);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
