/*
 * Reads a tachograph driver-card download file element by element, turns each element's bytes into
 * the model objects of one DriverCard, then checks the card certificates and each element's
 * signature. parseFile reads a two-byte element ID, a one-byte type and a two-byte size, loads the
 * element body into the shared buffer field and passes control to a private get… parser. Each
 * parser reads that buffer through the shared offset cursor, mostly with getNumber, getName and
 * getVehicleRegistrationNumber. Data bodies and signature bodies are collected in read order, so
 * they can be paired by index once the whole file is read.
 */
package com.norsazo.tachosafe.api.core.helper;

import com.norsazo.tachosafe.api.models.legacy.BorderCrossingRecord;
import com.norsazo.tachosafe.api.models.legacy.BorderCrossings;
import com.norsazo.tachosafe.api.models.legacy.CardVehicleUnitRecord;
import com.norsazo.tachosafe.api.models.legacy.CardVehicleUnitsUsed;
import com.norsazo.tachosafe.api.models.legacy.EntryGNSSPlaceRecord;
import com.norsazo.tachosafe.api.models.legacy.ExtendedSerialNumber;
import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
import com.norsazo.tachosafe.api.models.legacy.GNSSContinuousDriving;
import com.norsazo.tachosafe.api.models.legacy.GNSSContinuousDrivingRecord;
import com.norsazo.tachosafe.api.models.legacy.GNSSPlaceAuthRecord;
import com.norsazo.tachosafe.api.models.legacy.GeoCoordinates;
import com.norsazo.tachosafe.api.models.legacy.GnssPlaceRecord;
import com.norsazo.tachosafe.api.models.legacy.LoadTypeEntries;
import com.norsazo.tachosafe.api.models.legacy.LoadTypeEntryRecord;
import com.norsazo.tachosafe.api.models.legacy.LoadUnloadOperationRecord;
import com.norsazo.tachosafe.api.models.legacy.LoadUnloadOperations;
import com.norsazo.tachosafe.api.models.legacy.Name;
import com.norsazo.tachosafe.api.models.legacy.PlaceRecord;
import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationNumber;
import com.norsazo.tachosafe.api.models.legacy.VuSpecificConditionRecord;
import com.norsazo.tachosafe.api.models.legacy.card.ActivityDailyRecord;
import com.norsazo.tachosafe.api.models.legacy.card.ApplicationIdentification;
import com.norsazo.tachosafe.api.models.legacy.card.CardChipIdentification;
import com.norsazo.tachosafe.api.models.legacy.card.CardControlActivityDataRecord;
import com.norsazo.tachosafe.api.models.legacy.card.CardCurrentUse;
import com.norsazo.tachosafe.api.models.legacy.card.CardDriverActivity;
import com.norsazo.tachosafe.api.models.legacy.card.CardDrivingLicenceInformation;
import com.norsazo.tachosafe.api.models.legacy.card.CardEventData;
import com.norsazo.tachosafe.api.models.legacy.card.CardEventRecord;
import com.norsazo.tachosafe.api.models.legacy.card.CardFaultData;
import com.norsazo.tachosafe.api.models.legacy.card.CardFaultRecord;
import com.norsazo.tachosafe.api.models.legacy.card.CardIccIdentification;
import com.norsazo.tachosafe.api.models.legacy.card.CardIdentification;
import com.norsazo.tachosafe.api.models.legacy.card.CardPlaceDailyWorkPeriod;
import com.norsazo.tachosafe.api.models.legacy.card.CardVehicleRecord;
import com.norsazo.tachosafe.api.models.legacy.card.CardVehiclesUsed;
import com.norsazo.tachosafe.api.models.legacy.card.DriverCard;
import com.norsazo.tachosafe.api.models.legacy.card.DriverCardHolderIdentification;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

public class ParseDriverCard {

    /**
     * One DriverCard per parser instance, created with the field rather than inside parseFile;
     * every element parser writes into it, and a second parseFile call on the same object keeps
     * filling the same card.
     */
    private DriverCard driverCard = new DriverCard();

    /**
     * Raw list of SignatureErrors values, replaced by a new list at the start of every parseFile
     * call; the checks below add each value only when it is not already present.
     */
    private ArrayList SignError;

    /**
     * Stream for the file given to parseFile; it is closed either in the finally block or early
     * when an element's size exceeds the file length.
     */
    private FileInputStream in;
    /**
     * Read cursor into buffer that every parser shares; the top-level element parsers set it to
     * their start position, while getNumber, getName, getVehicleRegistrationNumber,
     * getFullCardNumber and getExtendedSerialNumber read from wherever it currently points and
     * leave it past what they read.
     */
    private int offset;

    /**
     * Body of the element being parsed, replaced for every element; getCardDriverActivity
     * overwrites its front with the rearranged activity records before it parses them.
     */
    private byte[] buffer;
    /**
     * Scratch byte count for string and array copies; getCardDriverActivity also keeps the current
     * activity record length here across loop passes.
     */
    private int length;
    /**
     * Declared size of the current element body, taken from its two-byte size field; the record
     * counts passed to the list parsers are derived from it.
     */
    private int bufferSize;

    /**
     * Kinds of failure collected in SignError. ECDSA and RSA certificate or signature failures add
     * EcdsaError or RcaError; a certificate pair that fails both the normal and the test check
     * also adds TestDriverCard; SignatureMissing is added when the numbers of data and signature
     * bodies differ.
     */
    public enum SignatureErrors {
        EcdsaError,
        RcaError,
        TestDriverCard,
        SignatureMissing
    }

    /**
     * Returns the filled DriverCard, or the partly filled card with an error message if an element
     * claims more bytes than the whole file holds. Type 0x00 and 0x02 bodies are data, and type
     * 0x02 chooses the _g2 parsers where they exist; most IDs treat any other type as a signature.
     * Certificate checks and per-element signature checks run only after the file is fully read,
     * and their outcome is reported through setGenuine, setSigned and getSignError.
     */
    public DriverCard parseFile(String path) throws IOException, GeneralSecurityException {
        // Signature bodies in the order they were read; entry i is verified against entry i of
        // datas, so the two lists must grow in step.
        ArrayList<byte[]> signatures = new ArrayList<>();
        // Data bodies that take part in signature checking; certificate and ICC/chip
        // identification bodies are kept only in the local data variable and are not added here.
        ArrayList<byte[]> datas = new ArrayList<>();
        SignError = new ArrayList<>();
        byte[] data = null;

        // The first-generation certificate arrays start as 194 zero bytes and are replaced by the
        // file's bodies when present; the RSA check below runs on them either way.
        byte[] memberStateCert = new byte[194];
        byte[] cardCert = new byte[194];

        // The G2 certificate arrays stay zero-filled unless the file supplies them, and the ECDSA
        // certificate check is gated on their first bytes being non-zero.
        byte[] memberStateCert_G2 = new byte[512];
        byte[] cardCert_G2 = new byte[512];

        byte[] linkCertificate_G2 = new byte[512];

        byte[] fileID = new byte[2];
        byte[] type = new byte[1];
        byte[] size = new byte[2];

        in = new FileInputStream(path);
        try {
            // The first two bytes are read as an element ID before the loop, because the loop
            // condition reads every following ID.
            in.read(fileID);

            // If the file starts with the bytes 0x76 0x06, those two bytes are skipped and the
            // next two are read as the real first element ID.
            if (fileID[0] == Short.valueOf("0076", 16) && fileID[1] == Short.valueOf("06", 16)) {
                in.read(fileID);
            }

            // Each pass handles one element: type byte, two-byte size, then exactly size bytes of
            // body, so the stream is positioned at the next element ID when the loop condition
            // reads it.
            do {
                in.read(type);
                in.read(size);
                bufferSize = GeneralHelper.byteArrayToInt(size, 2);
                // Compares the declared body size with the total file length; a larger value ends
                // parsing at once, skipping the certificate and signature checks, and the card is
                // returned with only the elements parsed so far.
                if (in.getChannel().size() < bufferSize) {
                    driverCard.setErrorMessage("FATAL ERROR: File content missing!");
                    in.close();
                    return driverCard;
                }
                // A fresh array of exactly the declared size is made for every element, so the
                // parsers see only this element's bytes from index 0.
                buffer = new byte[bufferSize];
                in.read(buffer);

                // Element 00 02: the ICC identification is parsed for both data types, but its
                // body is not added to datas, so it is never paired with a signature.
                if (fileID[0] == Short.valueOf("00", 16) && fileID[1] == Short.valueOf("02", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        driverCard.getCommonCard().setCardIccIdentification(getCardIccIdentification());
                        data = buffer.clone();
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("00", 16) && fileID[1] == Short.valueOf("05", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        driverCard.getCommonCard().setCardChipIdentification(getCardChipIdentification());
                        data = buffer.clone();
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("01", 16)) {
                    if (type[0] == 0x00) {
                        driverCard.setApplicationIdentification(getApplicationIdentification());
                        data = buffer.clone();
                        datas.add(data);
                    } else if (type[0] == 0x02) {
                        driverCard.setApplicationIdentification(getApplicationIdentification_g2());
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if ((fileID[0] & 0xFF) == Short.valueOf("C1", 16) && fileID[1] == Short.valueOf("00", 16)) {
                    if (type[0] == 0x00) {
                        cardCert = buffer.clone();
                        data = buffer.clone();

                    } else if (type[0] == 0x02) {

                        data = buffer.clone();
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if ((fileID[0] & 0xFF) == Short.valueOf("C1", 16) && fileID[1] == Short.valueOf("01", 16)) {
                    // Element C1 01 stores only a type 0x02 body as the G2 card certificate; every
                    // other type goes to signatures.
                    if (type[0] == 0x02) {
                        cardCert_G2 = buffer.clone();
                        data = buffer.clone();

                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if ((fileID[0] & 0xFF) == Short.valueOf("C1", 16) && fileID[1] == Short.valueOf("08", 16)) {
                    if (type[0] == 0x00) {
                        memberStateCert = buffer.clone();
                        data = buffer.clone();

                    } else if (type[0] == 0x02) {
                        memberStateCert_G2 = buffer.clone();
                        data = buffer.clone();

                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("20", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        driverCard.getIdentification().setCardIdentification(getCardIdentification());
                        driverCard.getIdentification().setDriverCardHolderIdentification(getDriverCardHolderIdentification());
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("0E", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        // The whole body is handed to byteArrayToLong as the last download time,
                        // so its value depends on the body length the file declares.
                        driverCard.setLastCardDownload(GeneralHelper.byteArrayToLong(buffer));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("21", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        driverCard.setCardDrivingLicenceInformation(getCardDrivingLicenceInformation());
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("02", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        // Six event types of 24-byte records fill the element, so dividing by 144
                        // gives records per type; for example 1728 bytes gives 12 per type, 72
                        // records read in total.
                        driverCard.setCardEventData(getCardEventData(bufferSize / 144));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("03", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        // Two fault types of 24-byte records make 48 bytes per record slot; for
                        // example 576 bytes gives 12 records per type, 24 in total.
                        driverCard.setCardFaultData(getCardFaultData(bufferSize / 48));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("04", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        data = buffer.clone();
                        // The whole body size is passed as the ring length; when the activity
                        // parser returns null the card keeps any earlier value and the body is
                        // still queued for signature checking.
                        CardDriverActivity cda = getCardDriverActivity(bufferSize);
                        if (cda != null) {
                            driverCard.setCardDriverActivity(cda);
                        }
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("05", 16)) {
                    if (type[0] == 0x00) {
                        // After the two-byte newest-record pointer, type 0x00 records are 31 bytes
                        // and type 0x02 records are 48, so a 6202-byte type 0x00 body gives 200
                        // records.
                        driverCard.setCardVehiclesUsed(getCardVehiclesUsed((bufferSize - 2) / 31));
                        data = buffer.clone();
                        datas.add(data);
                    } else if (type[0] == 0x02) {
                        driverCard.setCardVehiclesUsed_g2(getCardVehiclesUsed_g2((bufferSize - 2) / 48));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("06", 16)) {
                    if (type[0] == 0x00) {
                        // After the one-byte pointer, type 0x00 place records are 10 bytes and
                        // type 0x02 records are 21 bytes, because the latter add a GNSS time,
                        // accuracy and two 3-byte coordinates.
                        driverCard.setCardPlaceDailyWorkPeriod(getCardPlaceDailyWorkPeriod((bufferSize - 1) / 10));
                        data = buffer.clone();
                        datas.add(data);
                    } else if (type[0] == 0x02) {
                        driverCard.setCardPlaceDailyWorkPeriod_g2(getCardPlaceDailyWorkPeriod_g2((bufferSize - 1) / 21));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("07", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        driverCard.setCardCurrentUse(getCardCurrentUse());
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("08", 16)) {
                    if (type[0] == 0x00 || type[0] == 0x02) {
                        driverCard.setCardControlActivityDataRecord(getCardControlActivityDataRecord());
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("22", 16)) {
                    if (type[0] == 0x00) {
                        // Type 0x00 reads 5-byte records from offset 0; type 0x02 uses the _g2
                        // parser, which skips a two-byte pointer and caps the count with the value
                        // read from element 05 01.
                        driverCard.setSpecificConditionRecords(getSpecificConditionRecords());
                        data = buffer.clone();
                        datas.add(data);
                    } else if (type[0] == 0x02) {
                        driverCard.setSpecificConditionRecords(getSpecificConditionRecords_g2());
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("23", 16)) {
                    // Element 05 23: a type 0x00 body is only queued for signature checking, while
                    // type 0x02 is parsed as 10-byte vehicle unit records after a two-byte
                    // pointer.
                    if (type[0] == 0x00) {
                        data = buffer.clone();
                        datas.add(data);
                    } else if (type[0] == 0x02) {
                        driverCard.setCardVehicleUnitsUsed(getCardVehicleUnitsUsed((bufferSize - 2) / 10));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("24", 16)) {
                    // Element 05 24: a type 0x00 body is neither parsed nor queued in datas; type
                    // 0x02 is parsed as 18-byte records after a two-byte pointer.
                    if (type[0] == 0x00) {
                        data = buffer.clone();
                    } else if (type[0] == 0x02) {
                        driverCard.setGnssContinuousDriving(getGnssContinuousDriving((bufferSize - 2) / 18));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("25", 16)) {
                    // Elements 05 25, 05 26 and 05 27 are not parsed; their type 0x02 bodies are
                    // only queued so that they keep datas and signatures in step.
                    if (type[0] == 0x02) {
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }


                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("26", 16)) {
                    if (type[0] == 0x02) {
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("27", 16)) {
                    if (type[0] == 0x02) {
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("28", 16)) {
                    if (type[0] == 0x02) {
                        // Border crossing records are 17 bytes after the two-byte pointer, so 1102
                        // bytes gives 64 records.
                        driverCard.setBorderCrossings(getBorderCrossings((bufferSize - 2) / 17));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("29", 16)) {
                    if (type[0] == 0x02) {
                        // Load and unload records are 20 bytes after the two-byte pointer, so a
                        // 2562-byte body gives 128 records.
                        driverCard.setLoadUnloadOperations(getLoadUnloadOperations((bufferSize - 2) / 20));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }

                } else if (fileID[0] == Short.valueOf("05", 16) && fileID[1] == Short.valueOf("30", 16)) {
                    if (type[0] == 0x02) {
                        // Load type records are 5 bytes after the two-byte pointer, so 82 bytes
                        // gives 16 records.
                        driverCard.setLoadTypeEntries(getLoadTypeEntries((bufferSize - 2) / 5));
                        data = buffer.clone();
                        datas.add(data);
                    } else {
                        signatures.add(buffer.clone());
                    }
                }
            } while (in.read(fileID) > 0);
        } finally {
            in.close();
        }

        // Check Certificates
        ECDSA ecdsa = new ECDSA();
        RSA rsa = new RSA();

        // The G2 pair is checked only when both certificates were loaded. Passing the normal check
        // marks the card genuine; passing only the test check marks it not genuine; failing both
        // records TestDriverCard and EcdsaError and leaves the genuine flag unchanged.
        if (memberStateCert_G2[0] != 0x00 && cardCert_G2[0] != 0x00) {
            if (!ecdsa.checkCertificates(memberStateCert_G2, cardCert_G2)) {
                if (!ecdsa.checkCertificates_Test(memberStateCert_G2, cardCert_G2)) {
                    if (!SignError.contains(SignatureErrors.TestDriverCard))
                        SignError.add(SignatureErrors.TestDriverCard);
                    if (!SignError.contains(SignatureErrors.EcdsaError))
                        SignError.add(SignatureErrors.EcdsaError);
                } else {
                    driverCard.setGenuine(false);
                }
            } else {
                driverCard.setGenuine(true);
            }
        }
        // The RSA pair is checked after the ECDSA pair and with the same three outcomes, so when
        // it reaches setGenuine its result replaces the one set by the ECDSA branch.
        if (!rsa.checkCertificates(memberStateCert, cardCert)) {
            if (!rsa.checkCertificates_Test(memberStateCert, cardCert)) {
                if (!SignError.contains(SignatureErrors.TestDriverCard))
                    SignError.add(SignatureErrors.TestDriverCard);
                if (!SignError.contains(SignatureErrors.RcaError))
                    SignError.add(SignatureErrors.RcaError);
            } else {
                driverCard.setGenuine(false);
            }
        } else {
            driverCard.setGenuine(true);
        }

        //Verify Signature of each Dataelement
        if (datas.size() == signatures.size()) {
            for (int i = 0; i < datas.size(); i++) {
                // The signature length picks the algorithm: 64 bytes is checked with ECDSA, 128
                // bytes with RSA, and any other length is skipped without recording an error.
                if (signatures.get(i).length == 64) { // EC
                    if (!ecdsa.checkSignature(datas.get(i), signatures.get(i)) && !SignError.contains(SignatureErrors.EcdsaError)) {
                        SignError.add(SignatureErrors.EcdsaError);
                    }
                } else if (signatures.get(i).length == 128) { // RSA
                    if (!rsa.checkSignature(datas.get(i), signatures.get(i)) && !SignError.contains(SignatureErrors.RcaError)) {
                        SignError.add(SignatureErrors.RcaError);
                    }
                }
            }
        } else {
            SignError.add(SignatureErrors.SignatureMissing);
        }

        // The card counts as signed only when no error of any kind was recorded and at least one
        // signature was read; a file without signature bodies is reported as unsigned.
        if (SignError.size() <= 0 && signatures.size() != 0) {
            if (SignError.size() == 0 && signatures.size() > 0)
                driverCard.setSigned(true);
        } else {
            driverCard.setSigned(false);
        }

        return driverCard;

    }

    /**
     * Reads up to 56 records of 5 bytes (a 4-byte entry time, then a condition type byte) from
     * offset 0, with fewer when the body is short: a 100-byte body gives 20. Records whose type
     * byte is 0 are dropped.
     */
    private ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords() {
        ArrayList<VuSpecificConditionRecord> specificConditionRecords = new ArrayList<>();
        offset = 0;
        long reccount = 56;
        reccount = bufferSize / 5 < reccount ? bufferSize / 5 : reccount;
        for (int i = 0; i < reccount; i++) {
            VuSpecificConditionRecord specificConditionRecord = new VuSpecificConditionRecord();
            specificConditionRecord.setEntryTime(getNumber(4));
            // The type byte is stored twice, once masked to 0–255 and once as the text from
            // getConditionType; offset advances only on the second read, so both see the same
            // byte.
            specificConditionRecord.set_specificConditionType(((short) (buffer[offset] & 0xFF)));
            specificConditionRecord.setSpecificConditionType(GeneralHelper.getConditionType(buffer[offset++]));
            if (specificConditionRecord.get_specificConditionType() != 0)
                specificConditionRecords.add(specificConditionRecord);
        }

        return specificConditionRecords;
    }

    /**
     * Starts at offset 2 to skip the two-byte pointer. The record count comes from element 05 01
     * parsed earlier in the file and is cut to what the body holds: with a count of 56 and a
     * 202-byte body, (202 − 2) / 5 = 40 records are read.
     */
    private ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords_g2() {
        ArrayList<VuSpecificConditionRecord> specificConditionRecords = new ArrayList<>();
        offset = 2;

        long reccount = driverCard.getApplicationIdentification().getNoOfSpecificConditionRecords();
        reccount = (bufferSize - 2) / 5 < reccount ? (bufferSize - 2) / 5 : reccount;
        for (int i = 0; i < reccount; i++) {
            VuSpecificConditionRecord specificConditionRecord = new VuSpecificConditionRecord();
            specificConditionRecord.setEntryTime(getNumber(4));
            specificConditionRecord.set_specificConditionType(((short) (buffer[offset] & 0xFF)));
            specificConditionRecord.setSpecificConditionType(GeneralHelper.getConditionType(buffer[offset++]));
            if (specificConditionRecord.get_specificConditionType() != 0)
                specificConditionRecords.add(specificConditionRecord);
        }
        return specificConditionRecords;
    }

    /**
     * Reads one fixed 46-byte record from offset 0: control type (1), control time (4), full card
     * number (18), registration nation (1), registration number (14), then download period begin
     * and end (4 each).
     */
    private CardControlActivityDataRecord getCardControlActivityDataRecord() throws UnsupportedEncodingException {
        CardControlActivityDataRecord cardControlActivityDataRecord = new CardControlActivityDataRecord();
        offset = 0;
        cardControlActivityDataRecord.setControlType(buffer[offset++]);
        cardControlActivityDataRecord.setControlTime(getNumber(4));
        cardControlActivityDataRecord.setControlCardNumber(getFullCardNumber());
        cardControlActivityDataRecord.getControlVehicleRegistration().set_vehicleRegistrationNation(buffer[offset]);
        cardControlActivityDataRecord.getControlVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        cardControlActivityDataRecord.getControlVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
        cardControlActivityDataRecord.setDownloadPeriodBeginTime(getNumber(4));
        cardControlActivityDataRecord.setDownloadPeriodEndTime(getNumber(4));
        return cardControlActivityDataRecord;
    }

    /**
     * Reads a 4-byte session open time followed by the vehicle registration: 1 nation byte plus 14
     * bytes for the code page and number, 19 bytes in total.
     */
    private CardCurrentUse getCardCurrentUse() throws UnsupportedEncodingException {
        CardCurrentUse cardCurrentUse = new CardCurrentUse();
        offset = 0;
        cardCurrentUse.setSessionOpenTime(getNumber(4));
        cardCurrentUse.getSessionOpenVehicle().set_vehicleRegistrationNation(buffer[offset]);
        cardCurrentUse.getSessionOpenVehicle().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        cardCurrentUse.getSessionOpenVehicle().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
        return cardCurrentUse;
    }

    /**
     * Byte 0 is the one-byte newest-record pointer; nr 10-byte records follow. Records with an
     * entry time of 0 are left out, so the list can be shorter than nr while the pointer still
     * refers to the full slot layout.
     */
    private CardPlaceDailyWorkPeriod getCardPlaceDailyWorkPeriod(int nr) {
        CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod = new CardPlaceDailyWorkPeriod();
        offset = 0;

        byte[] timeBuffer = new byte[(int) Math.pow(2, 2)];
        byte[] latitudeBuffer = new byte[(int) Math.pow(2, 1) + 1];
        byte[] longitudeBuffer = new byte[(int) Math.pow(2, 1) + 1];

        short pointer = (short) (buffer[offset++] & 0xFF);
        cardPlaceDailyWorkPeriod.setPlacePointerNewestRecord(pointer);

        ArrayList<PlaceRecord> placeRecords = new ArrayList<>();
        for (int i = 0; i < nr; i++) {
            PlaceRecord placeRecord = new PlaceRecord();
            placeRecord.setEntryTime(getNumber(4));
            placeRecord.set_entryTypeDailyWorkPeriod(buffer[offset]);
            placeRecord.setEntryTypeDailyWorkPeriod(GeneralHelper.getWorkPeriod(buffer[offset++]));
            // The country is stored masked as 0–255, while the region is stored as the raw signed
            // byte, and its text also comes from getCountry.
            placeRecord.set_dailyWorkPeriodCountry((short) (buffer[offset] & 0xFF));
            placeRecord.setDailyWorkPeriodCountry(GeneralHelper.getCountry(buffer[offset++]));
            placeRecord.set_dailyWorkPeriodRegion(buffer[offset]);
            placeRecord.setDailyWorkPeriodRegion(GeneralHelper.getCountry(buffer[offset++]));
            placeRecord.setVehicleOdometerValue((int) getNumber(3));
            if (placeRecord.getEntryTime() > 0) {
                placeRecords.add(placeRecord);
            }
        }

        cardPlaceDailyWorkPeriod.setPlaceRecords(placeRecords);
        return cardPlaceDailyWorkPeriod;
    }

    /**
     * Same layout as the first-generation parser, but the pointer is read as two bytes and each
     * 21-byte record adds a GNSS block: 4-byte timestamp, 1-byte accuracy, then 3-byte latitude
     * and 3-byte longitude.
     */
    private CardPlaceDailyWorkPeriod getCardPlaceDailyWorkPeriod_g2(int nr) {
        CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod = new CardPlaceDailyWorkPeriod();
        offset = 0;

        byte[] timeBuffer = new byte[(int) Math.pow(2, 2)];
        byte[] latitudeBuffer = new byte[(int) Math.pow(2, 1) + 1];
        byte[] longitudeBuffer = new byte[(int) Math.pow(2, 1) + 1];

        short pointer = (short) getNumber(2);
        cardPlaceDailyWorkPeriod.setPlacePointerNewestRecord(pointer);

        ArrayList<PlaceRecord> placeRecords = new ArrayList<>();
        for (int i = 0; i < nr; i++) {
            PlaceRecord placeRecord = new PlaceRecord();
            placeRecord.setEntryTime(getNumber(4));
            placeRecord.set_entryTypeDailyWorkPeriod(buffer[offset]);
            placeRecord.setEntryTypeDailyWorkPeriod(GeneralHelper.getWorkPeriod(buffer[offset++]));
            placeRecord.set_dailyWorkPeriodCountry((short) (buffer[offset] & 0xFF));
            placeRecord.setDailyWorkPeriodCountry(GeneralHelper.getCountry(buffer[offset++]));
            placeRecord.set_dailyWorkPeriodRegion(buffer[offset]);
            placeRecord.setDailyWorkPeriodRegion(GeneralHelper.getCountry(buffer[offset++]));
            placeRecord.setVehicleOdometerValue((int) getNumber(3));

            EntryGNSSPlaceRecord entryGNSSPlaceRecord = new EntryGNSSPlaceRecord();
            // The timestamp bytes are gathered by hand into a 4-byte array, the same conversion
            // getNumber(4) performs, and offset moves past each byte.
            timeBuffer[0] = buffer[offset++];
            timeBuffer[1] = buffer[offset++];
            timeBuffer[2] = buffer[offset++];
            timeBuffer[3] = buffer[offset++];
            entryGNSSPlaceRecord.setTimeStamp(GeneralHelper.byteArrayToLong(timeBuffer));
            entryGNSSPlaceRecord.setGnssAccuracy(buffer[offset++] & 0xFF);

            latitudeBuffer[0] = buffer[offset++];
            latitudeBuffer[1] = buffer[offset++];
            latitudeBuffer[2] = buffer[offset++];
            longitudeBuffer[0] = buffer[offset++];
            longitudeBuffer[1] = buffer[offset++];
            longitudeBuffer[2] = buffer[offset++];
            // Both coordinates go through byteArrayToInt with a length of 3; the sign handling of
            // these 3-byte values is whatever GeneralHelper applies.
            GeoCoordinates geoCoordinates = new GeoCoordinates(
                    GeneralHelper.byteArrayToInt(latitudeBuffer, 3),
                    GeneralHelper.byteArrayToInt(longitudeBuffer, 3));
            entryGNSSPlaceRecord.setGeoCoordinates(geoCoordinates);
            placeRecord.setEntryGNSSPlaceRecord(entryGNSSPlaceRecord);

            if (placeRecord.getEntryTime() > 0) {
                placeRecords.add(placeRecord);
            }
        }

        cardPlaceDailyWorkPeriod.setPlaceRecords(placeRecords);
        return cardPlaceDailyWorkPeriod;
    }

    /**
     * After a two-byte pointer, each 31-byte record holds odometer begin and end (3 each), first
     * and last use (4 each), nation (1), registration (14) and the VU data block counter (2).
     * Every record is kept, including unused zero slots.
     */
    private CardVehiclesUsed getCardVehiclesUsed(int nr) throws UnsupportedEncodingException {
        CardVehiclesUsed cardVehiclesUsed = new CardVehiclesUsed();
        offset = 0;
        int pointer = (int) getNumber(2);
        cardVehiclesUsed.setVehiclePointerNewestRecord(pointer);

        ArrayList<CardVehicleRecord> cardVehicleRecords = new ArrayList<>();
        for (int i = 0; i < nr; i++) {
            CardVehicleRecord cardVehicleRecord = new CardVehicleRecord();
            cardVehicleRecord.setVehicleOdometerBegin((int) getNumber(3));
            cardVehicleRecord.setVehicleOdometerEnd((int) getNumber(3));
            cardVehicleRecord.setVehicleFirstUse(getNumber(4));
            cardVehicleRecord.setVehicleLastUse(getNumber(4));
            cardVehicleRecord.getVehicleRegistrationIdentification().set_vehicleRegistrationNation(buffer[offset]);
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
            cardVehicleRecord.setVuDataBlockCounter(((short) getNumber(2)));
            cardVehicleRecords.add(cardVehicleRecord);
        }

        cardVehiclesUsed.setCardVehicleRecords(cardVehicleRecords);
        return cardVehiclesUsed;
    }

    /**
     * Parses the same first 31 bytes as getCardVehiclesUsed, then skips 17 to reach the next
     * 48-byte record.
     */
    private CardVehiclesUsed getCardVehiclesUsed_g2(int nr) throws UnsupportedEncodingException {
        CardVehiclesUsed cardVehiclesUsed = new CardVehiclesUsed();
        offset = 0;
        int pointer = (int) getNumber(2);
        cardVehiclesUsed.setVehiclePointerNewestRecord(pointer);

        ArrayList<CardVehicleRecord> cardVehicleRecords = new ArrayList<>();
        for (int i = 0; i < nr; i++) {
            CardVehicleRecord cardVehicleRecord = new CardVehicleRecord();
            cardVehicleRecord.setVehicleOdometerBegin((int) getNumber(3));
            cardVehicleRecord.setVehicleOdometerEnd((int) getNumber(3));
            cardVehicleRecord.setVehicleFirstUse(getNumber(4));
            cardVehicleRecord.setVehicleLastUse(getNumber(4));
            cardVehicleRecord.getVehicleRegistrationIdentification().set_vehicleRegistrationNation(buffer[offset]);
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
            cardVehicleRecord.setVuDataBlockCounter(((short) getNumber(2)));
            // skip the remaining bytes of the 48 byte record
            offset += 17;

            // A record is kept only if both odometer readings are non-zero, which drops empty
            // slots and any record whose begin or end reading is 0.
            if (cardVehicleRecord.getVehicleOdometerBegin() != 0 && cardVehicleRecord.getVehicleOdometerEnd() != 0)
                cardVehicleRecords.add(cardVehicleRecord);
        }

        cardVehiclesUsed.setCardVehicleRecords(cardVehicleRecords);
        return cardVehiclesUsed;
    }

    /**
     * Parses the cyclic activity area. Bytes 0–3 hold the oldest and newest record pointers,
     * counted from byte 4. The records from oldest to newest are copied in order to the front of
     * buffer and then walked one by one, each being a 12-byte header of previous length, own
     * length, date, presence counter and distance, followed by 2-byte change entries. Returns null
     * on any inconsistent pointer or length.
     */
    private CardDriverActivity getCardDriverActivity(int limit) throws IOException {
        CardDriverActivity cardDriverActivity = new CardDriverActivity();
        byte[] tempBuffer = new byte[2];
        boolean bNewestRecordProcessed = false;

        // Sized to the whole area, so the oldest-to-newest sequence always fits even when it wraps
        // past the end of the area.
        byte[] arrangedBuffer = new byte[limit];

        if (limit < 4 || buffer.length < limit) {
            return null;
        }

        offset = 0;
        int oldest = (int) getNumber(2);
        cardDriverActivity.setActivityPointerOldestDayRecord(oldest);
        int newest = (int) getNumber(2);
        cardDriverActivity.setActivityPointerNewesrRecord(newest);
        int actual = -1;

        // Two zero pointers mean an empty area; returning null makes parseFile keep any earlier
        // activity value.
        if (oldest == newest && oldest == 0) {
            return null; //no activity records
        }

        //first record starting directly after the header. (2 bytes for oldest record and 2 bytes for newest record)
        oldest += 4;
        // Pointers are relative to the end of the 4-byte header. Example: stored oldest 10 and
        // newest 50 become buffer positions 14 and 54.
        newest += 4;
        if (oldest >= limit || newest >= limit) {
            return null; //pointers outside of the file
        }
        offset = oldest;
        int newlen = 0;

        //buffer does not wrap, newest record is not before oldest
        if (oldest <= newest) {
            // newest Record Length (ushort value at position of actual newest record + 2 bytes)
            if ((newest + 3) < limit) //limit is the file length
            {
                // The length of the newest record sits 2 bytes into it, after the previous-record
                // length. Example: newest at 54 reads bytes 56 and 57.
                System.arraycopy(buffer, newest + 2, tempBuffer, 0, 2);
            } else if ((newest + 2) >= limit) { //length field wrapped to the ring start at offset 4
                System.arraycopy(buffer, newest + 2 - limit + 4, tempBuffer, 0, 2);
            } else if ((newest + 3) >= limit) {
                tempBuffer[0] = buffer[newest + 2];
                tempBuffer[1] = buffer[4];
                //length field is split at the end of the file
            }
            newlen = GeneralHelper.byteArrayToInt(tempBuffer, 2);
            if (newlen < 0) {
                return null;
            }

            // If the newest record runs past the end of the area, the copy goes in two parts: from
            // oldest to the end, then from byte 4 for the remaining bytes. remainingbytes must not
            // exceed the ring size or reach the oldest record.
            if ((newest + newlen) > limit) //newest record will be split up. we will end up with an additional page
            {
                // The length of the first section goes from oldest record until the end of the file
                System.arraycopy(buffer, oldest, arrangedBuffer, 0, limit - oldest); //[oldest;limit[

                // The length of the additional section goes from the start of the file until the newest record is finished
                int remainingbytes = newlen - (limit - newest);
                if (remainingbytes > limit - 4 || remainingbytes > oldest) {
                    return null;
                }
                System.arraycopy(buffer, 4, arrangedBuffer, limit - oldest, remainingbytes); //[limit;limit+remaining[
            } else { //one section, starting with oldest record and ending with newest record plus its length...
                // Non-wrapping example: oldest 14, newest 54 and newest length 40 copy bytes
                // 14–93, 80 bytes, to the front of arrangedBuffer.
                System.arraycopy(buffer, oldest, arrangedBuffer, 0, newest - oldest + newlen);
            }
            // The newest position becomes relative to the rearranged data: 54 − 14 = 40 in the
            // example.
            newest = newest - oldest; //correcting position
        }
        //buffer is circular, newest record is before oldest!
        else {
            if (newest < oldest) {
                // newest Record Length (ushort value at position of actual newest record + 2 bytes)
                if (newest + 4 > limit) {
                    return null;
                }
                // Here the newest record lies before the oldest, so the sequence is the tail from
                // oldest to the end followed by the start of the ring from byte 4. The length
                // check makes sure the newest record ends before the oldest begins.
                System.arraycopy(buffer, newest + 2, tempBuffer, 0, 2);
                newlen = GeneralHelper.byteArrayToInt(tempBuffer, 2);
                if (newlen < 0 || newest + newlen > limit || newest + newlen - 4 > oldest) {
                    return null;
                }
                System.arraycopy(buffer, oldest, arrangedBuffer, 0, limit - oldest);
                int pos = limit - oldest; //sequence of bytes continue in begin of buffer
                System.arraycopy(buffer, 4, arrangedBuffer, pos, newest + newlen - 4);
                // Wrapped example: limit 200, oldest 154, newest 24, length 30. The first copy
                // moves bytes 154–199 (46 bytes) and the second moves bytes 4–53 (50 bytes);
                // newest becomes 46 + 24 = 70, and 100 bytes are used.
                newest = pos + newest; //correcting position
            }
        }

        //check only until and including newest record, the other records are ignored, even if there is valid data in it.
        oldest = 0;
        offset = 0;
        if (newest + newlen < 0 || newest + newlen > limit) {
            return null;
        }
        // The ordered records overwrite the front of buffer, so the loop below reads them linearly
        // from offset 0. Bytes past newest + newlen keep their old contents but are not read.
        System.arraycopy(arrangedBuffer, 0, buffer, 0, newest + newlen); //length is: newest plus the length of the newest record itself

        //The buffer is now arranged from oldest to newest record
        int lastParsedRecordLength = -1;
        int prevLength = -1;
        length = -1;

        // Each pass parses one record starting at offset and adds it to the result. The loop runs
        // while the next record starts at or before newest, so it stops right after the newest
        // record is read.
        do {
            actual = offset;
            ActivityDailyRecord activityDailyRecord = new ActivityDailyRecord();

            // Header bytes are read with a wrap back to position 4, the first byte after the
            // pointer header, whenever offset reaches limit.
            if (offset == limit) offset = 4;
            tempBuffer[0] = buffer[offset++];

            if (offset == limit) offset = 4;
            tempBuffer[1] = buffer[offset++];

            prevLength = GeneralHelper.byteArrayToInt(tempBuffer, 2);

            if (offset == limit) offset = 4;
            tempBuffer[0] = buffer[offset++];

            if (offset == limit) offset = 4;
            tempBuffer[1] = buffer[offset++];

            if (length != -1)   //skipped for the initial record
            {
                // length still holds the previous record's byte count minus its 12-byte header, so
                // adding 12 gives the full previous length. The current record's previous-length
                // field must match it.
                lastParsedRecordLength = length + 12; //should equal prevlength
            }
            length = GeneralHelper.byteArrayToInt(tempBuffer, 2);

            activityDailyRecord.setActivityPreviousRecordLength(prevLength);
            activityDailyRecord.setActivityRecordLength(length);

            //not checked on the initial record
            if (prevLength != lastParsedRecordLength && lastParsedRecordLength != -1) {
                //Fatal Error
                return null;
            }
            //now test if this whole record can be read...
            if (length < 12 || (offset + length) > limit) {
                return null; //Fatal error: activity record would run out of bounds.
            }
            if ((offset + length) <= limit)  //activity record is contained completely in this page
            {
                activityDailyRecord.setActivityRecordDate(getNumber(4));
                activityDailyRecord.setActivityDailyPresenceCounter((short) getNumber(2));
                activityDailyRecord.setActivityDayDistance((int) getNumber(2));

                // Example: a record length of 20 leaves 8 bytes, which become 4 two-byte change
                // entries.
                length -= 12; //only the modifications measured are missing now

                // Change entries are read in whole pairs only, so an odd trailing byte is not
                // read. offset then moves past all remaining bytes of the record.
                for (int i = offset; i + 1 < (length + offset); i += 2) {
                    System.arraycopy(buffer, i, tempBuffer, 0, 2);
                    activityDailyRecord.getActivityChangeInfos().add(GeneralHelper.getVuActivityDailyRecord(tempBuffer));
                }

                offset += length;
            } else  // the activity record is split between two pages!
            {
                byte[] timeBuffer = new byte[4];

                if (offset == limit) offset = 4;
                timeBuffer[0] = buffer[offset++];

                if (offset == limit) offset = 4;
                timeBuffer[1] = buffer[offset++];

                if (offset == limit) offset = 4;
                timeBuffer[2] = buffer[offset++];

                if (offset == limit) offset = 4;
                timeBuffer[3] = buffer[offset++];

                activityDailyRecord.setActivityRecordDate(GeneralHelper.byteArrayToLong(timeBuffer));

                if (offset == limit) offset = 4;
                tempBuffer[0] = buffer[offset++];
                if (offset == limit) offset = 4;
                tempBuffer[1] = buffer[offset++];

                activityDailyRecord.setActivityDailyPresenceCounter((short) GeneralHelper.byteArrayToInt(tempBuffer, 2));

                if (offset == limit) offset = 4;
                tempBuffer[0] = buffer[offset++];
                if (offset == limit) offset = 4;
                tempBuffer[1] = buffer[offset++];

                activityDailyRecord.setActivityDayDistance(GeneralHelper.byteArrayToInt(tempBuffer, 2));

                length -= 12; //only the modifications measured are missing now

                for (int i = 0; i < length; i += 2) {
                    if (offset == limit) offset = 4;
                    tempBuffer[0] = buffer[offset++];
                    if (offset == limit) offset = 4;
                    tempBuffer[1] = buffer[offset++];    //offset is incremented automatically

                    activityDailyRecord.getActivityChangeInfos().add(GeneralHelper.getVuActivityDailyRecord(tempBuffer));
                }
            }
            cardDriverActivity.getActivityDailyRecords().add(activityDailyRecord);
            actual = offset;
        } while (offset <= newest);
        return cardDriverActivity;
    }

    /**
     * Reads two groups of nr records, each 24 bytes: fault type (1), begin and end time (4 each),
     * nation (1) and registration (14). Records with type 0 are dropped, so
     * setNoOfCardFaultRecords keeps nr as the per-type slot count, not the number of faults kept.
     */
    private CardFaultData getCardFaultData(int nr) throws UnsupportedEncodingException {
        CardFaultData cardFaultData = new CardFaultData();
        offset = 0;

        // nr is narrowed to a byte, so a count above 127 would be stored as a negative value.
        cardFaultData.setNoOfCardFaultRecords((byte) nr);
        ArrayList<CardFaultRecord> cardFaultRecords = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < nr; j++) {
                CardFaultRecord cardFaultRecord = new CardFaultRecord();
                cardFaultRecord.setFaultType(((short) (buffer[offset++] & 0xFF)));
                cardFaultRecord.setFaultBeginTime(getNumber(4));
                cardFaultRecord.setFaultEndTime(getNumber(4));
                cardFaultRecord.getFaultVehicleRegistration().set_vehicleRegistrationNation(buffer[offset]);
                cardFaultRecord.getFaultVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
                cardFaultRecord.getFaultVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
                if (cardFaultRecord.getFaultType() != 0)
                    cardFaultRecords.add(cardFaultRecord);
            }
        }
        cardFaultData.setCardFaultRecords(cardFaultRecords);
        return cardFaultData;
    }

    /**
     * Same 24-byte record layout as the fault parser, read for six groups of nr records. Records
     * with event type 0 are empty slots and are dropped.
     */
    private CardEventData getCardEventData(int nr) throws UnsupportedEncodingException {
        CardEventData cardEventData = new CardEventData();
        offset = 0;

        cardEventData.setNoOfCardEventRecords((byte) nr);
        ArrayList<CardEventRecord> cardEventRecords = new ArrayList<>();

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < nr; j++) {
                CardEventRecord cardEventRecord = new CardEventRecord();
                cardEventRecord.setEventType(((short) (buffer[offset++] & 0xFF)));
                cardEventRecord.setEventBeginTime(getNumber(4));
                cardEventRecord.setEventEndTime(getNumber(4));
                cardEventRecord.getEventVehicleRegistartion().set_vehicleRegistrationNation(buffer[offset]);
                cardEventRecord.getEventVehicleRegistartion().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
                cardEventRecord.getEventVehicleRegistartion().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
                if (cardEventRecord.getEventType() != 0)
                    cardEventRecords.add(cardEventRecord);
            }
        }
        cardEventData.setCardEventRecords(cardEventRecords);
        return cardEventData;
    }

    /**
     * Reads the issuing authority as a 36-byte name (code-page byte plus 35 characters), a nation
     * byte, then 16 bytes of licence number decoded with the platform default charset and trimmed;
     * 53 bytes in total.
     */
    private CardDrivingLicenceInformation getCardDrivingLicenceInformation() throws UnsupportedEncodingException {
        CardDrivingLicenceInformation cardDrivingLicenceInformation = new CardDrivingLicenceInformation();
        offset = 0;
        cardDrivingLicenceInformation.setDrivingLicenceIssuingAuthority(getName());
        cardDrivingLicenceInformation.set_drivingLicenceIssuingNation(buffer[offset]);
        cardDrivingLicenceInformation.setDrivingLicenceIssuingNation(GeneralHelper.getCountry(buffer[offset++]));
        length = 16;
        cardDrivingLicenceInformation.setDrivingLicenceNumber(new String(buffer, offset, length).trim());

        return cardDrivingLicenceInformation;
    }

    /**
     * Starts at offset 65 because the card identification read first from this body takes 65
     * bytes: nation 1, number 14, two index bytes, authority name 36 and three 4-byte dates.
     */
    private DriverCardHolderIdentification getDriverCardHolderIdentification() throws UnsupportedEncodingException {
        DriverCardHolderIdentification driverCardHolderIdentification = new DriverCardHolderIdentification();

        offset = 65;
        driverCardHolderIdentification.getCardHolderName().setHolderSurname(getName());
        driverCardHolderIdentification.getCardHolderName().setHolderFirstNames(getName());

        // Birth Date
        int year_1 = (buffer[offset] & 0xf0) >> 4;
        int year_2 = buffer[offset++] & 0xf;

        int year_3 = (buffer[offset] & 0xf0) >> 4;
        int year_4 = buffer[offset++] & 0xf;

        int month_1 = (buffer[offset] & 0xf0) >> 4;
        int month_2 = buffer[offset++] & 0xf;

        int day_1 = (buffer[offset] & 0xf0) >> 4;
        int day_2 = buffer[offset++] & 0xf;

        // Only the leading digit of year, month and day is range-checked: at most 2, 1 and 3.
        // Anything else, such as an all-0xFF field, stores "-" in place of a date.
        if (year_1 <= 2 && month_1 <= 1 && day_1 <= 3) {
            driverCardHolderIdentification.setCardHolderBirthDate("" + year_1 + year_2 + year_3 + year_4 + "-" + month_1 + month_2 + "-" + day_1 + day_2);
        } else {
            driverCardHolderIdentification.setCardHolderBirthDate("-");
        }

        // Language
        length = 2;
        // The two language bytes are decoded with the platform default charset and are not
        // trimmed.
        driverCardHolderIdentification.setCardHolderPreferredLanguage(new String(buffer, offset, length));

        return driverCardHolderIdentification;
    }

    /**
     * Reads 65 bytes from offset 0: issuing nation, 14-character driver identification,
     * replacement and renewal index bytes, issuing authority name, then issue, validity begin and
     * expiry times.
     */
    private CardIdentification getCardIdentification() throws UnsupportedEncodingException {
        CardIdentification cardIdentification = new CardIdentification();
        offset = 0;

        length = 14;
        cardIdentification.set_cardIssuingMemberState(buffer[offset]);
        cardIdentification.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));
        cardIdentification.getCardNumber().setDriverIdentification(new String(buffer, offset, length));
        offset += length;
        cardIdentification.getCardNumber().setCardReplacementIndex(buffer[offset++]);
        cardIdentification.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        // Subtracting 0x30 turns ASCII digits into numbers. Example: identification D123456789012
        // followed by bytes '0' and '1' gives card number D12345678901201.
        cardIdentification.getCardNumber().setCardNumber(String.format("%s%d%d", cardIdentification.getCardNumber().getDriverIdentification(), (cardIdentification.getCardNumber().getCardReplacementIndex() - 0x30), (cardIdentification.getCardNumber().getCardRenewalIndex() - 0x30)));
        cardIdentification.setCardIssuingAuthorityName(getName());
        cardIdentification.setCardIssueDate(getNumber(4));
        cardIdentification.setCardValidityBegin(getNumber(4));
        cardIdentification.setCardExpiryDate(getNumber(4));
        return cardIdentification;
    }

    /**
     * Reads the 10-byte first-generation layout: card type (1), structure version (2), events and
     * faults per type (1 each), activity structure length (2), vehicle records (2) and place
     * records (1).
     */
    private ApplicationIdentification getApplicationIdentification() {
        ApplicationIdentification applicationIdentification = new ApplicationIdentification();
        offset = 0;
        applicationIdentification.setTypeOfTachographCardId(buffer[offset++]);

        applicationIdentification.setCardStructureVersion((int) getNumber(2));

        applicationIdentification.setNoOfEventsPerType(((short) (buffer[offset++] & 0xFF)));
        applicationIdentification.setNoOfFaultsPerType(((short) (buffer[offset++] & 0xFF)));
        applicationIdentification.setActivityStructureLength((int) getNumber(2));

        applicationIdentification.setNoOfCardVehicleRecords((int) getNumber(2));
        applicationIdentification.setNoOfCardPlaceRecords(((short) (buffer[offset] & 0xFF)));

        return applicationIdentification;
    }

    /**
     * Same start as the first-generation layout, but place records take 2 bytes and two further
     * 2-byte counts follow, for 17 bytes in total; the specific-condition count is what
     * getSpecificConditionRecords_g2 relies on.
     */
    private ApplicationIdentification getApplicationIdentification_g2() {
        ApplicationIdentification applicationIdentification = new ApplicationIdentification();
        offset = 0;
        applicationIdentification.setTypeOfTachographCardId(buffer[offset++]);

        applicationIdentification.setCardStructureVersion((int) getNumber(2));

        applicationIdentification.setNoOfEventsPerType(((short) (buffer[offset++] & 0xFF)));
        applicationIdentification.setNoOfFaultsPerType(((short) (buffer[offset++] & 0xFF)));
        applicationIdentification.setActivityStructureLength((int) getNumber(2));

        applicationIdentification.setNoOfCardVehicleRecords((int) getNumber(2));
        applicationIdentification.setNoOfCardPlaceRecords(((short) getNumber(2)));
        applicationIdentification.setNoOfGNSSCDRecords((short) getNumber(2));
        applicationIdentification.setNoOfSpecificConditionRecords((short) getNumber(2));
        return applicationIdentification;
    }

    /**
     * The first 8 bytes are split into a 4-byte IC serial number and 4 bytes of manufacturing
     * references, each copied into its own array.
     */
    private CardChipIdentification getCardChipIdentification() {
        CardChipIdentification cardChipIdentification = new CardChipIdentification();
        byte[] icSerialNumber = new byte[4];
        byte[] icManufacturingReferences = new byte[4];

        offset = 0;
        length = 4;
        System.arraycopy(buffer, offset, icSerialNumber, 0, length);
        offset += length;
        cardChipIdentification.setIcSerialNumber(icSerialNumber);

        System.arraycopy(buffer, offset, icManufacturingReferences, 0, length);
        cardChipIdentification.setIcManufacturingReferences(icManufacturingReferences);

        return cardChipIdentification;
    }

    /**
     * Reads 25 bytes from offset 0: clock stop (1), extended serial number (8), approval number (8
     * characters, trimmed), personaliser ID (1), embedder/IC assembler ID (5) and IC identifier
     * (2).
     */
    private CardIccIdentification getCardIccIdentification() {
        CardIccIdentification cardIccIdentification = new CardIccIdentification();
        offset = 0;

        cardIccIdentification.setClockStop(buffer[offset++]);
        cardIccIdentification.setCardExtendedSerialNumber(this.getExtendedSerialNumber());
        length = 8;
        cardIccIdentification.setCardApprovalNumber(new String(buffer, offset, length).trim());

        offset += length;
        length = 5;
        cardIccIdentification.setCardPersonaliserID(buffer[offset++]);

        byte[] tempBuffer = new byte[5];
        System.arraycopy(buffer, offset, tempBuffer, 0, length);
        offset += length;

        length = 2;
        cardIccIdentification.setEmbedderIcAssemblerId(tempBuffer);
        tempBuffer = new byte[2];
        System.arraycopy(buffer, offset, tempBuffer, 0, length);
        cardIccIdentification.setIcIdentifier(tempBuffer);

        return cardIccIdentification;
    }

    /**
     * Continues from the current offset and reads 8 bytes: a 4-byte serial number, BCD month and
     * year, one type byte as a one-character string and a manufacturer code.
     */
    private ExtendedSerialNumber getExtendedSerialNumber() {
        ExtendedSerialNumber extendedSerialNumber = new ExtendedSerialNumber();

        extendedSerialNumber.setSerialNumber(getNumber(4));

        int month_1 = (buffer[offset] & 0xf0) >> 4;
        int month_2 = buffer[offset++] & 0xf;

        int year_1 = (buffer[offset] & 0xf0) >> 4;
        int year_2 = buffer[offset++] & 0xf;

        // The year is prefixed with 20, so bytes 0x03 0x19 give "03 2019"; the month comes before
        // the year.
        extendedSerialNumber.setMonthYear("" + month_1 + month_2 + " 20" + year_1 + year_2);

        length = 1;
        extendedSerialNumber.setTypeOCTET(new String(buffer, offset, length));
        offset += length;

        extendedSerialNumber.setManufacturerCode(GeneralHelper.getManufacturer(buffer[offset++]));

        return extendedSerialNumber;
    }

    /**
     * After a two-byte pointer, each 10-byte record is a 4-byte timestamp, manufacturer code (1),
     * device ID (1) and a 4-byte software version; records with a zero timestamp are dropped.
     */
    private CardVehicleUnitsUsed getCardVehicleUnitsUsed(int nr) {
        CardVehicleUnitsUsed cardVehicleUnitsUsed = new CardVehicleUnitsUsed();
        offset = 0;
        int pointer = (int) getNumber(2);
        cardVehicleUnitsUsed.setVehicleUnitPointerNewestRecord(pointer);

        ArrayList<CardVehicleUnitRecord> cardVehicleUnitRecords = new ArrayList<>();
        for (int i = 0; i < nr; i++) {
            CardVehicleUnitRecord cardVehicleUnitRecord = new CardVehicleUnitRecord();
            cardVehicleUnitRecord.setTimestamp(getNumber(4));
            cardVehicleUnitRecord.setManufacturerCode((int) getNumber(1));
            cardVehicleUnitRecord.setDeviceID((int) getNumber(1));
            cardVehicleUnitRecord.setVuSoftwareVersion(getNumber(4));
            if (cardVehicleUnitRecord.getTimestamp() != 0) {
                cardVehicleUnitRecords.add(cardVehicleUnitRecord);
            }
        }

        cardVehicleUnitsUsed.setCardVehicleUnitRecords(cardVehicleUnitRecords);
        return cardVehicleUnitsUsed;
    }

    /**
     * After a two-byte pointer, each 18-byte record is a 4-byte record timestamp, a GNSS place
     * (4-byte time, 1-byte accuracy, two 3-byte coordinates), and 3 skipped bytes. Records with a
     * zero record timestamp are dropped.
     */
    private GNSSContinuousDriving getGnssContinuousDriving(int nr) {
        GNSSContinuousDriving gnssContinuousDriving = new GNSSContinuousDriving();
        offset = 0;
        int pointer = (int) getNumber(2);
        gnssContinuousDriving.setGnssCDPointerNewestRecord(pointer);

        ArrayList<GNSSContinuousDrivingRecord> gnssContinuousDrivingRecords = new ArrayList<>();
        for (int i = 0; i < nr; i++) {
            GNSSContinuousDrivingRecord gnssContinuousDrivingRecord = new GNSSContinuousDrivingRecord();
            GnssPlaceRecord gnssPlaceRecord = new GnssPlaceRecord();
            gnssContinuousDrivingRecord.setTimestamp(getNumber(4));
            gnssPlaceRecord.setTimestamp(getNumber(4));
            gnssPlaceRecord.setGnssAccuracy((int) getNumber(1));
            gnssPlaceRecord.setGeoCoordinates(new GeoCoordinates((int) getNumber(3), (int) getNumber(3)));
            gnssContinuousDrivingRecord.setGnssPlaceRecord(gnssPlaceRecord);
            // skip the vehicle odometer value that ends the 18 byte record
            offset += 3;
            if (gnssContinuousDrivingRecord.getTimestamp() != 0) {
                gnssContinuousDrivingRecords.add(gnssContinuousDrivingRecord);
            }
        }
        gnssContinuousDriving.setGnssContinuousDrivingRecords(gnssContinuousDrivingRecords);
        return gnssContinuousDriving;
    }

    /**
     * After a two-byte pointer, each 17-byte record holds the country left and entered (1 each),
     * an authenticated GNSS place (4 + 1 + 3 + 3 + 1 bytes) and a 3-byte odometer value.
     */
    private BorderCrossings getBorderCrossings(int nr) {
        BorderCrossings borderCrossings = new BorderCrossings();
        offset = 0;
        int pointer = (int) getNumber(2);
        borderCrossings.setBorderCrossingPointerNewestRecord(pointer);

        ArrayList<BorderCrossingRecord> borderCrossingRecords = new ArrayList<>();
        for (int i = 0; i < nr; i++) {
            BorderCrossingRecord bcr = new BorderCrossingRecord();
            GNSSPlaceAuthRecord par = new GNSSPlaceAuthRecord();

            bcr.setCountryLeft((int) getNumber(1));
            bcr.setCountryEntered((int) getNumber(1));

            par.setTimeStamp((int) getNumber(4));
            par.setGnssAccuracy((int) getNumber(1));
            par.setGeoCoordinates(new GeoCoordinates((int) getNumber(3), (int) getNumber(3)));
            par.setAuthenticationStatus((int) getNumber(1));

            bcr.setGnssPlaceAuthRecord(par);
            bcr.setVehicleOdometerValue((int) getNumber(3));
            // Records are kept only when the country-left code is neither 0x00 nor 0xFF, the two
            // values treated as empty slots.
            if (bcr.getCountryLeft() != 0x00 && bcr.getCountryLeft() != 0xFF) {
                borderCrossingRecords.add(bcr);
            }
        }
        borderCrossings.setBorderCrossingRecords(borderCrossingRecords);
        return borderCrossings;
    }

    /**
     * After a two-byte pointer, each 20-byte record holds a 4-byte timestamp, an operation type
     * byte, an authenticated GNSS place (12 bytes) and a 3-byte odometer value.
     */
    private LoadUnloadOperations getLoadUnloadOperations(int nr) {
        LoadUnloadOperations loadUnloadOperations = new LoadUnloadOperations();
        offset = 0;
        int pointer = (int) getNumber(2);
        loadUnloadOperations.setLoadUnloadOperationsPointerNewestRecord(pointer);

        ArrayList<LoadUnloadOperationRecord> loadUnloadOperationRecords = new ArrayList<>();

        for (int i = 0; i < nr; i++) {
            LoadUnloadOperationRecord luor = new LoadUnloadOperationRecord();
            GNSSPlaceAuthRecord par = new GNSSPlaceAuthRecord();

            luor.setTimeStamp((int) getNumber(4));
            luor.setOperationType((int) getNumber(1));

            par.setTimeStamp((int) getNumber(4));
            par.setGnssAccuracy((int) getNumber(1));
            par.setGeoCoordinates(new GeoCoordinates((int) getNumber(3), (int) getNumber(3)));
            par.setAuthenticationStatus((int) getNumber(1));

            luor.setGNSSPlaceAuthRecord(par);
            luor.setVehicleOdometerValue((int) getNumber(3));
            // The 4-byte timestamp is cast to int before this test, so records whose cast value is
            // 0 or -1 are left out as empty slots.
            if (luor.getTimeStamp() != 0x00 && luor.getTimeStamp() != -1) {
                loadUnloadOperationRecords.add(luor);
            }
        }
        loadUnloadOperations.setLoadUnloadOperations(loadUnloadOperationRecords);
        return loadUnloadOperations;
    }

    /**
     * After a two-byte pointer, each 5-byte record is a 4-byte timestamp and a load type byte;
     * records whose timestamp cast to int is 0 or -1 are dropped.
     */
    private LoadTypeEntries getLoadTypeEntries(int nr) {
        LoadTypeEntries loadTypeEntries = new LoadTypeEntries();
        offset = 0;
        int pointer = (int) getNumber(2);
        loadTypeEntries.setLoadTypeEntriesPointerNewestRecord(pointer);

        ArrayList<LoadTypeEntryRecord> loadTypeEntryRecords = new ArrayList<>();

        for (int i = 0; i < nr; i++) {
            LoadTypeEntryRecord lter = new LoadTypeEntryRecord();
            lter.setTimeStamp((int) getNumber(4));
            lter.setLoadType((int) getNumber(1));
            if (lter.getTimeStamp() != 0x00 && lter.getTimeStamp() != -1) {
                loadTypeEntryRecords.add(lter);
            }
        }
        loadTypeEntries.setLoadTypeEntryRecords(loadTypeEntryRecords);
        return loadTypeEntries;
    }

    /**
     * Consumes 36 bytes from the current offset: a code-page byte, adjusted by getCorrectCodePage,
     * then 35 bytes decoded with the ISO-8859 charset of that number and trimmed. An unknown
     * charset name raises UnsupportedEncodingException.
     */
    private Name getName() throws UnsupportedEncodingException {
        Name name = new Name();
        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        name.setCodePage(codePage);
        length = 35;
        name.setName(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;

        return name;
    }

    /**
     * Consumes 14 bytes from the current offset: a code-page byte adjusted by getCorrectCodePage,
     * then 13 bytes decoded as ISO-8859 of that number and trimmed.
     */
    private VehicleRegistrationNumber getVehicleRegistrationNumber() throws UnsupportedEncodingException {
        VehicleRegistrationNumber vehicleRegistrationNumber = new VehicleRegistrationNumber();
        byte codePage = buffer[offset++];

        codePage = GeneralHelper.getCorrectCodePage(codePage);
        vehicleRegistrationNumber.setCodePage(codePage);

        length = 13;
        vehicleRegistrationNumber.setVehicleRegNumber(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;

        return vehicleRegistrationNumber;
    }

    /**
     * Consumes 18 bytes: card type and issuing state (1 each), then 16 number bytes split by card
     * type. A driver card has a 14-character identification plus replacement and renewal bytes;
     * any other type has 13 characters plus consecutive, replacement and renewal bytes.
     */
    private FullCardNumber getFullCardNumber() {
        FullCardNumber fullCardNumber = new FullCardNumber();

        // Card Type
        fullCardNumber.set_cardType(((short) (buffer[offset] & 0xFF)));

        fullCardNumber.setCardType(GeneralHelper.getCardType(buffer[offset++]));
        fullCardNumber.set_cardIssuingMemberState(((short) (buffer[offset] & 0xFF)));
        fullCardNumber.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));

        // The branch depends on the exact text returned by getCardType, so a change to that text
        // sends driver cards down the 13-character branch.
        if (fullCardNumber.getCardType().equals("Driver Card")) {
            length = 14;
            fullCardNumber.getCardNumber().setDriverIdentification(new String(buffer, offset, length));
            offset += length;
            fullCardNumber.getCardNumber().setCardReplacementIndex(buffer[offset++]);
            fullCardNumber.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        } else {
            length = 13;
            fullCardNumber.getCardNumber().setOwnerIdentification(new String(buffer, offset, length));
            offset += length;
            fullCardNumber.getCardNumber().setCardConsecutiveIndex(buffer[offset++]);
            fullCardNumber.getCardNumber().setCardReplacementIndex(buffer[offset++]);
            fullCardNumber.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        }

        return fullCardNumber;
    }

    /**
     * Copies nr bytes from offset, advances offset by nr and converts them with GeneralHelper,
     * using byteArrayToLong for 4 bytes. Any nr other than 1 to 4 returns 0 without moving offset.
     */
    private long getNumber(int nr) {
        byte[] byteBuffer;
        switch (nr) {
            // nr is the number of bytes read from the current offset
            case 1:
                byteBuffer = new byte[(int) Math.pow(2, 0)];
                System.arraycopy(buffer, offset, byteBuffer, 0, byteBuffer.length);
                offset++;
                return GeneralHelper.byteArrayToInt(byteBuffer, (int) Math.pow(2, 0));
            case 2:
                byte[] tempBuffer = new byte[(int) Math.pow(2, 1)];
                System.arraycopy(buffer, offset, tempBuffer, 0, tempBuffer.length);
                offset += tempBuffer.length;
                return GeneralHelper.byteArrayToInt(tempBuffer, (int) Math.pow(2, 1));
            case 3:
                byte[] odoBuffer = new byte[(int) Math.pow(2, 1) + 1];
                System.arraycopy(buffer, offset, odoBuffer, 0, odoBuffer.length);
                offset += odoBuffer.length;
                return GeneralHelper.byteArrayToInt(odoBuffer, (int) Math.pow(2, 1) + 1);
            case 4:
                byte[] timeBuffer = new byte[(int) Math.pow(2, 2)];
                System.arraycopy(buffer, offset, timeBuffer, 0, timeBuffer.length);
                offset += timeBuffer.length;
                return GeneralHelper.byteArrayToLong(timeBuffer);
            default:
                return 0;
        }
    }

    /**
     * True whenever the genuine flag is false, which the certificate checks set when only the test
     * check passed; it also depends on the DriverCard default when neither check sets the flag.
     */
    public boolean isTestDriverCard() {
        return !driverCard.isGenuine();
    }

    /**
     * Returns the live list built by the last parseFile call, or null before the first call.
     */
    public ArrayList getSignError() {
        return SignError;
    }
}
