/*
 * Decodes a binary workshop tachograph card download into a WorkshopCard model, then checks its
 * certificates and signatures. parseFile reads the file as a run of blocks, each a 2-byte file
 * identifier, a 1-byte type and a 2-byte size followed by that many body bytes. It loads each body
 * into the shared buffer field and hands it to the private getter for that identifier. The getters
 * walk the buffer through the shared offset cursor and the small readers getNumber, getName,
 * getAddress, getVehicleRegistrationNumber, getFullCardNumber and getExtendedSerialNumber, so
 * these must be called in the byte order of the record. Data blocks are paired with the signature
 * block that follows them, and after reading, ECDSA and RSA helpers set the genuine and signed
 * flags and fill the SignError list.
 */
package com.norsazo.tachosafe.api.core.helper;

import com.norsazo.tachosafe.api.models.legacy.Address;
import com.norsazo.tachosafe.api.models.legacy.ExtendedSerialNumber;
import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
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
import com.norsazo.tachosafe.api.models.legacy.card.CardEventData;
import com.norsazo.tachosafe.api.models.legacy.card.CardEventRecord;
import com.norsazo.tachosafe.api.models.legacy.card.CardFaultData;
import com.norsazo.tachosafe.api.models.legacy.card.CardFaultRecord;
import com.norsazo.tachosafe.api.models.legacy.card.CardIccIdentification;
import com.norsazo.tachosafe.api.models.legacy.card.CardIdentification;
import com.norsazo.tachosafe.api.models.legacy.card.CardPlaceDailyWorkPeriod;
import com.norsazo.tachosafe.api.models.legacy.card.CardVehicleRecord;
import com.norsazo.tachosafe.api.models.legacy.card.CardVehiclesUsed;
import com.norsazo.tachosafe.api.models.legacy.card.WorkshopCard;
import com.norsazo.tachosafe.api.models.legacy.card.WorkshopCardCalibrationData;
import com.norsazo.tachosafe.api.models.legacy.card.WorkshopCardCalibrationRecord;
import com.norsazo.tachosafe.api.models.legacy.card.WorkshopCardHolderIdentification;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * All parse state lives in fields that parseFile overwrites, so one instance handles one parse at
 * a time, and isTestWorkshopCard and getSignError report on the most recent call.
 */
public class ParseWorkshopCard {
    /**
     * Result of the last parseFile call; isTestWorkshopCard dereferences it, so that method needs
     * parseFile to have run first.
     */
    private WorkshopCard workshopCard;
    /**
     * Body of the block being decoded; a new array is allocated for every block, and every getter
     * reads from it.
     */
    private byte[] buffer;
    /**
     * offset is the read cursor into buffer, advanced by each field reader and reset to 0 by most
     * getters; length is scratch for the width of the field being read.
     */
    private int offset, length;
    /**
     * Opened by parseFile and closed in its finally block even when decoding throws.
     */
    private FileInputStream in;
    /**
     * Raw list holding SignatureErrors values; every add is guarded by a contains check, so each
     * value appears at most once.
     */
    private ArrayList SignError;

    /**
     * Enum that can be used to define the signature error type
     */
    public enum SignatureErrors {
        /**
         * EcdsaError comes from a failed second-generation certificate pair or 64-byte signature,
         * and RcaError from the RSA counterparts. TestWorkshopCard is added whenever a certificate
         * pair fails both the regular and the test check.
         */
        EcdsaError, RcaError, TestWorkshopCard
    }

    /**
     * Method is used to start parser on a workshop card file
     *
     * @param binPath Path to the file that should be parsed
     * @return the parsed workshop card
     */
    public WorkshopCard parseFile(String binPath) throws IOException, GeneralSecurityException {
        // A fresh model per call, so nothing carries over from a previous file.
        workshopCard = new WorkshopCard();
        // signatures and datas are parallel lists: entry i of signatures is checked against entry
        // i of datas, the data block read just before it.
        ArrayList<byte[]> signatures = new ArrayList<byte[]>();
        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        // Reset per call, so getSignError only reflects this file.
        SignError = new ArrayList<SignatureErrors>();

        // Copy of the most recent data block body; when a signature block arrives, this is the
        // value paired with it in datas.
        byte[] data = null;
        /*
         * RSA certificates: member state & card
         */
        byte[] MSCA_Cert = new byte[194], CARD_Cert = new byte[194];
        /*
         * ECC certificates: member state, card & link
         */
        byte[] MSCA_Cert_G2 = new byte[512], CARD_Cert_G2 = new byte[512], LCA_Cert = new byte[512];
        /*
         * File identifier (EFid)
         */
        byte[] FID = new byte[2];
        /*
         * Type of file
         */
        byte[] Type = new byte[1];
        /*
         * var to store size of each structure
         */

        byte[] Size = new byte[2];
        // Body length of the current block, also used to work out record counts for several
        // identifiers.
        int size;
        in = new FileInputStream(binPath);
        // The try ensures the stream is closed before certificate checking starts, including when
        // a getter throws.
        try {

            /*
             * read first file identifier, skipping the 0x76 0x06 header if present
             */
            in.read(FID);
            // When the two-byte header is present, the next two bytes are read as the real first
            // identifier.
            if (FID[0] == 0x76 && FID[1] == 0x06)
                in.read(FID);
            // Each pass handles one block; the loop ends when reading the next identifier returns
            // no bytes at end of file.
            do {
                /*
                 * read & stream structure header type & size
                 */
                in.read(Type);
                in.read(Size);

                // The 2-byte size sets how many bytes go into buffer, so it bounds what every
                // getter may read.
                size = GeneralHelper.byteArrayToInt(Size, 2);

                buffer = new byte[size];
                in.read(buffer);

                // Every branch follows the same rule: type 0 or 2 is a data block that is decoded
                // and remembered in data, and any other type is a signature for the remembered
                // data.
                if (FID[0] == 0x00 && FID[1] == 0x02) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        workshopCard.getCommonCard().setCardIccIdentification(getCardIccIdentification());
                        // A copy is kept so the following signature block can be paired with
                        // exactly these bytes.
                        data = buffer.clone();
                    } else {
                        // Pairing happens at the same index in both lists; if a signature block
                        // comes before any data block, data is still null here.
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x00 && FID[1] == 0x05) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        workshopCard.getCommonCard().setCardChipIdentification(getCardChipIdentification());
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x01) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        workshopCard.setApplicationIdentification(getApplicationIdentification());
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if ((FID[0] & 0x00ff) == '\u00C1' && FID[1] == 0x00) {
                    if (Type[0] == 0x00) {
                        // Type 0 here is the first-generation card certificate used by the RSA
                        // check; a type 2 body at this identifier is kept only as signed data.
                        CARD_Cert = buffer.clone();
                        data = buffer.clone();
                    } else if (Type[0] == 0x02) {
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if ((FID[0] & 0x00ff) == '\u00C1' && FID[1] == 0x01) {
                    if (Type[0] == 0x02) {
                        // Only type 2 fills the second-generation card certificate; every other
                        // type is treated as a signature.
                        CARD_Cert_G2 = buffer.clone();
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if ((FID[0] & 0x00ff) == '\u00C1' && FID[1] == 0x08) {
                    if (Type[0] == 0x00) {
                        // Type 0 fills the RSA member-state certificate and type 2 the ECC one,
                        // which decides which certificate check can later pass.
                        MSCA_Cert = buffer.clone();
                        data = buffer.clone();
                    } else if (Type[0] == 0x02) {
                        MSCA_Cert_G2 = buffer.clone();
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x20) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        // The identification getter must run before the holder getter, because the
                        // holder fields start where the identification fields end and the holder
                        // getter does not reset offset.
                        workshopCard.getIdentification().setCardIdentification(getCardIdentification());
                        workshopCard.getIdentification().setWorkshopCardHolderIdentification(getWorkshopCardHolderIdentification());
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x09) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        // Only the first 2 bytes of the body are used as the calibration count.
                        workshopCard.setNoOfCalibrationsSinceDownload((short) GeneralHelper.byteArrayToInt(buffer, 2));
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x0A) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        workshopCard.setWorkshopCardCalibrationData(getWorkshopCardCalibrationData());
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x0B) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        // The buffer array itself is stored; this is safe to keep because the next
                        // block gets a newly allocated buffer.
                        workshopCard.setSensorInstallationSecData(buffer);
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x02) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        workshopCard.setCardEventData(getCardEventData(size / 144));
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x03) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        workshopCard.setCardFaultData(getCardFaultData(size / 48));
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x04) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        // The whole body length is passed as the end of the ring area the activity
                        // getter walks.
                        workshopCard.setCardDriverActivity(getCardDriverActivity(size));
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x05) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        /*
                         * second-generation records (type 2) add the 17 byte VIN to the 31 bytes of the first generation
                         */
                        int recordSize = Type[0] == 0x02 ? 48 : 31;
                        // Example: a type 0 body of 6202 bytes gives (6202 - 2) / 31 = 200 records
                        // after the 2-byte pointer.
                        workshopCard.setCardVehiclesUsed(getCardVehiclesUsed((size - 2) / recordSize, recordSize));
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x06) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        /*
                         * second generation (type 2): 2 byte pointer, records of 21 bytes ending with an 11 byte GNSS place
                         */
                        boolean g2 = Type[0] == 0x02;
                        // Example: a first-generation body of 1121 bytes holds a 1-byte pointer
                        // and (1121 - 1) / 10 = 112 records, while a second-generation body of 2 +
                        // 21n bytes holds n records.
                        workshopCard.setCardPlaceDailyWorkPeriod(getcardPlaceDailyWorkPeriod(g2 ? (size - 2) / 21 : (size - 1) / 10, g2));
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x07) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        workshopCard.setCardCurrentUse(getCardCurrentUse());
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x08) {
                    if (Type[0] == 0x00 || Type[0] == 0x02) {
                        workshopCard.setCardControlActivityDataRecord(getCardControlActivityDataRecord());
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x22) {
                    if (Type[0] == 0x00) {
                        // Both data types are decoded with the same layout.
                        workshopCard.setSpecificConditionRecords(getSpecificConditionRecords());
                        data = buffer.clone();
                    } else if (Type[0] == 0x02) {
                        workshopCard.setSpecificConditionRecords(getSpecificConditionRecords());
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x23) {
                    // This identifier is not decoded; its body is kept only so a following
                    // signature can be checked against it.
                    if (Type[0] == 0x00) {
                        data = buffer.clone();
                    } else if (Type[0] == 0x02) {
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                } else if (FID[0] == 0x05 && FID[1] == 0x25) {
                    // Like the previous identifier, the body is kept only for signature pairing.
                    if (Type[0] == 0x00) {
                        data = buffer.clone();
                    } else if (Type[0] == 0x02) {
                        data = buffer.clone();
                    } else {
                        datas.add(data);
                        signatures.add(buffer.clone());
                    }
                }
            } while (in.read(FID) > 0);
        } finally {
            // Closed here so the file handle is released before the potentially slow certificate
            // checks.
            in.close();
        }

        ECDSA ecdsa = new ECDSA();
        RSA rsa = new RSA();
        // The certificate arrays stay zero-filled until a block replaces them, so the ECC check
        // only runs when both second-generation certificates were read with a nonzero first byte.
        if (MSCA_Cert_G2[0] != 0x00 && CARD_Cert_G2[0] != 0x00) {
            // The regular check is tried first; genuine becomes true on success, false when only
            // the test check passes, and is left unset when both fail, in which case both errors
            // are recorded.
            if (!ecdsa.checkCertificates(MSCA_Cert_G2, CARD_Cert_G2)) {
                if (!ecdsa.checkCertificates_Test(MSCA_Cert_G2, CARD_Cert_G2)) {
                    if (!SignError.contains(SignatureErrors.TestWorkshopCard))
                        SignError.add(SignatureErrors.TestWorkshopCard);
                    if (!SignError.contains(SignatureErrors.EcdsaError))
                        SignError.add(SignatureErrors.EcdsaError);
                } else
                    workshopCard.setGenuine(false);
            } else
                workshopCard.setGenuine(true);
        }
        // The RSA pair is checked even when no first-generation certificates were read, and
        // because it runs second, its genuine result replaces the one set by the ECC check.
        if (!rsa.checkCertificates(MSCA_Cert, CARD_Cert)) {
            if (!rsa.checkCertificates_Test(MSCA_Cert, CARD_Cert)) {
                if (!SignError.contains(SignatureErrors.TestWorkshopCard))
                    SignError.add(SignatureErrors.TestWorkshopCard);
                if (!SignError.contains(SignatureErrors.RcaError))
                    SignError.add(SignatureErrors.RcaError);
            } else
                workshopCard.setGenuine(false);
        } else
            workshopCard.setGenuine(true);
        // Signatures are dispatched by length: 64 bytes go to ECDSA and 128 bytes to RSA, and any
        // other length is not checked at all.
        for (int i = 0; i < signatures.size(); i++) {
            if (signatures.get(i).length == 64) {
                if (!ecdsa.checkSignature(datas.get(i), signatures.get(i)))
                    if (!SignError.contains(SignatureErrors.EcdsaError))
                        SignError.add(SignatureErrors.EcdsaError);
            } else if (signatures.get(i).length == 128) {
                if (!rsa.checkSignature(datas.get(i), signatures.get(i)))
                    if (!SignError.contains(SignatureErrors.RcaError))
                        SignError.add(SignatureErrors.RcaError);
            }
        }
        // Together with the next test, signed ends up true only when no error was recorded and at
        // least one signature was read. For example, a file with no signature blocks is marked
        // unsigned even though SignError is empty.
        if (SignError.size() <= 0 && signatures.size() != 0)
            ;
        else
            workshopCard.setSigned(false);
        if (SignError.size() == 0 && signatures.size() > 0)
            workshopCard.setSigned(true);

        return workshopCard;
    }

    /**
     * Returns an array list of VUSpecificConditionRecord objects
     */
    private ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords() {
        // Reads two fixed 5-byte records from the start of the buffer (4-byte entry time, 1-byte
        // type), and drops any record whose type byte is 0.
        ArrayList<VuSpecificConditionRecord> specificConditionRecords = new ArrayList<VuSpecificConditionRecord>();
        offset = 0;
        for (int i = 0; i < 2; ++i) {
            VuSpecificConditionRecord specificConditionRecord = new VuSpecificConditionRecord();
            specificConditionRecord.setEntryTime(getNumber(4));
            // The type byte is read twice, and offset only moves on the second read, so the raw
            // and decoded values come from the same byte; the other getters use the same pattern
            // for nation and purpose bytes.
            specificConditionRecord.set_specificConditionType((short) (buffer[offset] & 0xFF));
            specificConditionRecord.setSpecificConditionType(GeneralHelper.getConditionType(buffer[offset++]));
            if (specificConditionRecord.get_specificConditionType() != 0)
                specificConditionRecords.add(specificConditionRecord);
        }
        return specificConditionRecords;
    }

    /**
     * Returns a CardControlActivityDataRecord object
     */
    private CardControlActivityDataRecord getCardControlActivityDataRecord() throws UnsupportedEncodingException {
        // Fixed layout: control type 1 byte, control time 4, full card number 18, vehicle nation
        // 1, registration 14, download period begin and end 4 each.
        CardControlActivityDataRecord cardControlActivityDataRecord = new CardControlActivityDataRecord();
        offset = 0;

        cardControlActivityDataRecord.setControlType(buffer[offset++]);
        cardControlActivityDataRecord.setControlTime(getNumber(4));
        // Both branches of getFullCardNumber consume 18 bytes, so the fields after it keep the
        // same offsets whatever the card type.
        cardControlActivityDataRecord.setControlCardNumber(getFullCardNumber());
        cardControlActivityDataRecord.getControlVehicleRegistration().set_vehicleRegistrationNation(buffer[offset]);
        cardControlActivityDataRecord.getControlVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        cardControlActivityDataRecord.getControlVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
        cardControlActivityDataRecord.setDownloadPeriodBeginTime(getNumber(4));
        cardControlActivityDataRecord.setDownloadPeriodEndTime(getNumber(4));

        return cardControlActivityDataRecord;
    }

    /**
     * Returns the CardCurrentUse object
     */
    private CardCurrentUse getCardCurrentUse() throws UnsupportedEncodingException {
        CardCurrentUse cardCurrentUse = new CardCurrentUse();
        // Layout: 4-byte session open time, 1-byte nation, then a 14-byte registration (code page
        // plus 13 characters).
        offset = 0;
        cardCurrentUse.setSessionOpenTime(getNumber(4));
        cardCurrentUse.getSessionOpenVehicle().set_vehicleRegistrationNation(buffer[offset]);
        cardCurrentUse.getSessionOpenVehicle().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        cardCurrentUse.getSessionOpenVehicle().setVehicleRegistrationNumber(getVehicleRegistrationNumber());

        return cardCurrentUse;
    }

    /**
     * Returns the object CardPlaceDailyWorkPeriod
     */
    private CardPlaceDailyWorkPeriod getcardPlaceDailyWorkPeriod(int nr, boolean g2) {
        CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod = new CardPlaceDailyWorkPeriod();
        offset = 0;
        // The newest-record pointer is 1 byte in first-generation files and 2 bytes in
        // second-generation ones, which is why the record counts in parseFile subtract 1 or 2.
        short pointer = g2 ? (short) getNumber(2) : (short) (buffer[offset++] & 0xff);
        cardPlaceDailyWorkPeriod.setPlacePointerNewestRecord(pointer);

        ArrayList<PlaceRecord> placeRecords = new ArrayList<PlaceRecord>();
        for (int i = 0; i < nr; ++i) {
            PlaceRecord placeRecord = new PlaceRecord();
            // Each record is 10 bytes: entry time 4, entry type 1, country 1, region 1, odometer
            // 3.
            placeRecord.setEntryTime(getNumber(4));
            placeRecord.set_entryTypeDailyWorkPeriod(buffer[offset]);

            placeRecord.setEntryTypeDailyWorkPeriod(GeneralHelper.getWorkPeriod(buffer[offset++]));

            placeRecord.set_dailyWorkPeriodCountry((short) (buffer[offset] & 0xFF));

            placeRecord.setDailyWorkPeriodCountry(GeneralHelper.getCountry(buffer[offset++]));

            placeRecord.set_dailyWorkPeriodRegion(buffer[offset]);
            placeRecord.setDailyWorkPeriodRegion(GeneralHelper.getCountry(buffer[offset++]));

            placeRecord.setVehicleOdometerValue((int) getNumber(3));
            // Second-generation records carry 11 more bytes that are skipped without being
            // decoded, which keeps offset on the next 21-byte record.
            if (g2)
                offset += 11;

            placeRecords.add(placeRecord);
        }
        cardPlaceDailyWorkPeriod.setPlaceRecords(placeRecords);
        return cardPlaceDailyWorkPeriod;
    }

    /**
     * Returns the object CardVehiclesUsed
     */
    private CardVehiclesUsed getCardVehiclesUsed(int nr, int recordSize) throws UnsupportedEncodingException {
        CardVehiclesUsed cardVehiclesUsed = new CardVehiclesUsed();
        offset = 0;
        // The 2-byte pointer is stored but not used to order records; records are returned in
        // buffer order.
        int pointer = (int) getNumber(2);
        cardVehiclesUsed.setVehiclePointerNewestRecord(pointer);

        ArrayList<CardVehicleRecord> cardVehicleRecords = new ArrayList<CardVehicleRecord>();
        for (int i = 0; i < nr; ++i) {
            CardVehicleRecord cardVehicleRecord = new CardVehicleRecord();
            // The first-generation part is 31 bytes: two 3-byte odometers, two 4-byte times,
            // 1-byte nation, 14-byte registration and a 2-byte counter.
            cardVehicleRecord.setVehicleOdometerBegin((int) getNumber(3));
            cardVehicleRecord.setVehicleOdometerEnd((int) getNumber(3));
            cardVehicleRecord.setVehicleFirstUse(getNumber(4));
            cardVehicleRecord.setVehicleLastUse(getNumber(4));
            cardVehicleRecord.getVehicleRegistrationIdentification().set_vehicleRegistrationNation(buffer[offset]);
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
            cardVehicleRecord.setVuDataBlockCounter((short) getNumber(2));
            // Skips 17 bytes for second-generation records (48 - 31) and nothing for
            // first-generation ones, so offset always lands on the next record.
            offset += recordSize - 31;
            cardVehicleRecords.add(cardVehicleRecord);
        }
        cardVehiclesUsed.setCardVehicleRecords(cardVehicleRecords);
        return cardVehiclesUsed;
    }

    /**
     * Returns a CardDriverActivity object; the activity records form a ring buffer
     * that wraps back to offset 4 when the limit is reached
     */
    private CardDriverActivity getCardDriverActivity(int limit) {
        // Start offset of the record being decoded, with limit mapped to 4; the loop stops after
        // decoding the record that starts at newest.
        int actual;
        CardDriverActivity cardDriverActivity = new CardDriverActivity();
        byte[] tempBuffer = new byte[2];
        offset = 0;
        // Too short a body or a limit past the buffer returns an empty object instead of reading
        // out of range.
        if (limit < 4 || limit > buffer.length)
            return cardDriverActivity;
        // The two 2-byte pointers are relative to the ring area after the 4 pointer bytes; adding
        // 4 turns them into buffer offsets.
        int oldest = (int) getNumber(2);
        cardDriverActivity.setActivityPointerOldestDayRecord(oldest);
        int newest = (int) getNumber(2);
        cardDriverActivity.setActivityPointerNewesrRecord(newest);

        oldest += 4;
        newest += 4;
        // Pointers outside the ring area leave the object with only the pointer values set.
        if (oldest < 4 || oldest >= limit || newest < 4 || newest >= limit)
            return cardDriverActivity;
        // ringSize bounds the sum of record lengths, so a corrupt length chain cannot keep the
        // loop running forever.
        int ringSize = limit - 4;
        int consumed = 0;
        offset = oldest;
        do {
            actual = offset == limit ? 4 : offset;
            ActivityDailyRecord activityDailyRecord = new ActivityDailyRecord();
            // Every single byte read is preceded by this wrap test, so a record may straddle the
            // end of the buffer and continue at offset 4.
            if (offset == limit)
                offset = 4;

            tempBuffer[0] = buffer[offset++];
            if (offset == limit)
                offset = 4;

            tempBuffer[1] = buffer[offset++];
            activityDailyRecord.setActivityPreviousRecordLength(GeneralHelper.byteArrayToInt(tempBuffer, 2));
            if (offset == limit)
                offset = 4;

            tempBuffer[0] = buffer[offset++];
            if (offset == limit)
                offset = 4;

            tempBuffer[1] = buffer[offset++];
            // The record length covers the whole record, including the 4 length bytes and the 8
            // bytes of date, presence counter and distance, which is why 12 is subtracted before
            // reading change entries.
            length = GeneralHelper.byteArrayToInt(tempBuffer, 2);
            consumed += length;
            // A length below 12 cannot hold the fixed fields, and a running total beyond the ring
            // size means the chain is inconsistent; either stops decoding and keeps the records
            // read so far.
            if (length < 12 || consumed > ringSize)
                break;

            activityDailyRecord.setActivityRecordLength(length);

            // Fast path when the record cannot reach limit from here, so no wrap tests are needed.
            // Example: with limit 104 and a record whose length bytes end at offset 104, 104 + 20
            // is not below 104, so the wrapping path restarts reading at offset 4.
            if (offset + length < limit) {
                activityDailyRecord.setActivityRecordDate(getNumber(4));
                activityDailyRecord.setActivityDailyPresenceCounter((short) getNumber(2));
                activityDailyRecord.setActivityDayDistance((int) getNumber(2));

                length = length - 12;
                // Uses its own index for the change entries and moves offset past all of them
                // afterwards; each entry is 2 bytes.
                for (int i = offset; i < length + offset; ) {
                    System.arraycopy(buffer, i, tempBuffer, 0, 2);
                    activityDailyRecord.getActivityChangeInfos().add(GeneralHelper.getVuActivityDailyRecord(tempBuffer));
                    i += 2;
                }
                offset += length;
            } else {
                // Wrapping path: the same fields are read one byte at a time through a wrap test.
                byte[] timeBuffer = new byte[4];
                if (offset == limit)
                    offset = 4;

                timeBuffer[0] = buffer[offset++];
                if (offset == limit)
                    offset = 4;

                timeBuffer[1] = buffer[offset++];
                if (offset == limit)
                    offset = 4;

                timeBuffer[2] = buffer[offset++];
                if (offset == limit)
                    offset = 4;

                timeBuffer[3] = buffer[offset++];
                activityDailyRecord.setActivityRecordDate(GeneralHelper.byteArrayToLong(timeBuffer));

                if (offset == limit)
                    offset = 4;

                tempBuffer[0] = buffer[offset++];
                if (offset == limit)
                    offset = 4;

                tempBuffer[1] = buffer[offset++];
                activityDailyRecord.setActivityDailyPresenceCounter((short) GeneralHelper.byteArrayToInt(tempBuffer, 2));
                if (offset == limit)
                    offset = 4;

                tempBuffer[0] = buffer[offset++];
                if (offset == limit)
                    offset = 4;

                tempBuffer[1] = buffer[offset++];
                activityDailyRecord.setActivityDayDistance(GeneralHelper.byteArrayToInt(tempBuffer, 2));

                length = length - 12;

                // Each byte of a change entry wraps on its own, so a single 2-byte entry can have
                // one byte at the end of the buffer and one at offset 4.
                for (int i = 0; i < length; i += 2) {
                    if (offset == limit)
                        offset = 4;

                    tempBuffer[0] = buffer[offset++];
                    if (offset == limit)
                        offset = 4;

                    tempBuffer[1] = buffer[offset++];
                    activityDailyRecord.getActivityChangeInfos().add(GeneralHelper.getVuActivityDailyRecord(tempBuffer));
                }
            }
            cardDriverActivity.getActivityDailyRecords().add(activityDailyRecord);
        } while (actual != newest);
        return cardDriverActivity;
    }

    /**
     * Return the CardFaultData object
     */
    private CardFaultData getCardFaultData(int nr) throws UnsupportedEncodingException {
        CardFaultData cardFaultData = new CardFaultData();
        offset = 0;
        ArrayList<CardFaultRecord> cardFaultRecords = new ArrayList<CardFaultRecord>();
        // Always decodes 12 records of 24 bytes (type 1, begin 4, end 4, nation 1, registration
        // 14), whatever count is passed in, and drops records whose fault type is 0.
        for (int i = 0; i < 12; ++i) {
            CardFaultRecord cardFaultRecord = new CardFaultRecord();
            cardFaultRecord.setFaultType((short) (buffer[offset++] & 0xFF));
            cardFaultRecord.setFaultBeginTime(getNumber(4));
            cardFaultRecord.setFaultEndTime(getNumber(4));
            cardFaultRecord.getFaultVehicleRegistration().set_vehicleRegistrationNation(buffer[offset]);
            cardFaultRecord.getFaultVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            cardFaultRecord.getFaultVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
            if (cardFaultRecord.getFaultType() != 0)
                cardFaultRecords.add(cardFaultRecord);
        }
        cardFaultData.setCardFaultRecords(cardFaultRecords);
        return cardFaultData;
    }

    /**
     * Returns a CardEventData object
     */
    private CardEventData getCardEventData(int nr) throws UnsupportedEncodingException {
        CardEventData cardEventData = new CardEventData();
        offset = 0;
        ArrayList<CardEventRecord> cardEventRecords = new ArrayList<CardEventRecord>();

        // Always decodes 18 records of 24 bytes with the same layout as the fault records, and
        // keeps only those with a nonzero event type.
        for (int i = 0; i < 18; ++i) {
            CardEventRecord cardEventRecord = new CardEventRecord();
            cardEventRecord.setEventType((short) (buffer[offset++] & 0xFF));
            cardEventRecord.setEventBeginTime(getNumber(4));
            cardEventRecord.setEventEndTime(getNumber(4));
            cardEventRecord.getEventVehicleRegistartion().set_vehicleRegistrationNation(buffer[offset]);
            cardEventRecord.getEventVehicleRegistartion().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            cardEventRecord.getEventVehicleRegistartion().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
            if (cardEventRecord.getEventType() != 0)
                cardEventRecords.add(cardEventRecord);
        }
        cardEventData.setCardEventRecords(cardEventRecords);
        return cardEventData;
    }

    /**
     * Returns a WorkshopCardCalibrationData object
     */
    private WorkshopCardCalibrationData getWorkshopCardCalibrationData() throws UnsupportedEncodingException {
        WorkshopCardCalibrationData workshopCardCalibrationData = new WorkshopCardCalibrationData();
        offset = 0;

        // Header is 3 bytes: 2-byte total count and 1-byte newest-record pointer.
        workshopCardCalibrationData.setCalibrationTotalNumber((int) getNumber(2));
        short pointer = (short) (buffer[offset++] & 0xFF);
        workshopCardCalibrationData.setCalibrationPointerNewestRecord(pointer);
        /*
         * the records fill the rest of the file, 105 bytes each; unused ones are all zero
         */
        int nr = (buffer.length - 3) / 105;

        ArrayList<WorkshopCardCalibrationRecord> workshopCardCalibrationRecords = new ArrayList<WorkshopCardCalibrationRecord>();
        for (int i = 0; i < nr; i++) {
            WorkshopCardCalibrationRecord workshopCardCalibrationRecord = new WorkshopCardCalibrationRecord();
            // Records with purpose 0 are decoded but not kept.
            workshopCardCalibrationRecord.set_calibrationPurpose(buffer[offset]);
            workshopCardCalibrationRecord.setCalibrationPurpose(GeneralHelper.getCalibrationPurpose(buffer[offset++]));
            length = 17;
            // This String constructor uses the platform default charset, unlike the name readers,
            // which pick an ISO-8859 part from the code page byte.
            workshopCardCalibrationRecord.setVehicleIdentificationNumber(new String(buffer, offset, length));
            offset += length;

            workshopCardCalibrationRecord.getVehicleRegistration().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
            workshopCardCalibrationRecord.getVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            workshopCardCalibrationRecord.getVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
            // The three 2-byte calibration constants follow the 14-byte registration, ahead of the
            // 15-byte tyre size text.
            workshopCardCalibrationRecord.getVehicleRegistration().setwVehicleCharacteristicConstant((int) getNumber(2));
            workshopCardCalibrationRecord.getVehicleRegistration().setkConstantOfRecordingEquipment((int) getNumber(2));
            workshopCardCalibrationRecord.getVehicleRegistration().setlTyreCircumference((int) getNumber(2));
            length = 15;
            workshopCardCalibrationRecord.getVehicleRegistration().setTyreSize(new String(buffer, offset, length).trim());
            offset += length;
            workshopCardCalibrationRecord.getVehicleRegistration().setAuthorizedSpeed(buffer[offset++]);

            workshopCardCalibrationRecord.getVehicleRegistration().setOldOdometerValue((int) getNumber(3));
            workshopCardCalibrationRecord.getVehicleRegistration().setNewOdometerValue((int) getNumber(3));
            workshopCardCalibrationRecord.getVehicleRegistration().setOldTimeValue(getNumber(4));
            workshopCardCalibrationRecord.getVehicleRegistration().setNewTimeValue(getNumber(4));
            workshopCardCalibrationRecord.getVehicleRegistration().setNextCalibrationDate(getNumber(4));
            length = 16;
            workshopCardCalibrationRecord.setVuPartNumber(new String(buffer, offset, length).trim());
            offset += length;

            // The two 8-byte serial numbers end the 105-byte record: 1 + 17 + 1 + 14 + 6 + 15 + 1
            // + 6 + 12 + 16 + 8 + 8.
            workshopCardCalibrationRecord.setVuSerialNumber(getExtendedSerialNumber());
            workshopCardCalibrationRecord.setSensorSerialNumber(getExtendedSerialNumber());

            if (workshopCardCalibrationRecord.get_calibrationPurpose() != 0)
                workshopCardCalibrationRecords.add(workshopCardCalibrationRecord);
        }
        workshopCardCalibrationData.setWorkshopCardCalibrationRecords(workshopCardCalibrationRecords);
        return workshopCardCalibrationData;
    }

    /**
     * Returns a WorkShopCardHolderIdentification object
     */
    private WorkshopCardHolderIdentification getWorkshopCardHolderIdentification() throws UnsupportedEncodingException {
        // Continues from the offset left by getCardIdentification (65 bytes in) and reads four
        // 36-byte name or address fields followed by a 2-byte language code.
        WorkshopCardHolderIdentification workshopCardHolderIdentification = new WorkshopCardHolderIdentification();
        workshopCardHolderIdentification.setWorkshopName(getName());
        workshopCardHolderIdentification.setWorkshopAddress(getAddress());
        workshopCardHolderIdentification.getCardHolderName().setHolderSurname(getName());
        workshopCardHolderIdentification.getCardHolderName().setHolderFirstNames(getName());
        length = 2;
        // offset is not advanced after the language code, since nothing is read after it.
        workshopCardHolderIdentification.setCardHolderPreferredLanguage(new String(buffer, offset, length));

        return workshopCardHolderIdentification;
    }

    /**
     * Returns a CardIdentification object
     */
    private CardIdentification getCardIdentification() throws UnsupportedEncodingException {
        CardIdentification cardIdentification = new CardIdentification();

        offset = 0;
        // Layout: nation 1, 14-byte identification, replacement and renewal indices 1 byte each,
        // 36-byte authority name, then three 4-byte dates.
        length = 14;
        cardIdentification.set_cardIssuingMemberState(buffer[offset]);
        cardIdentification.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));
        cardIdentification.getCardNumber().setDriverIdentification(new String(buffer, offset, length));
        offset += length;
        cardIdentification.getCardNumber().setCardReplacementIndex(buffer[offset++]);
        cardIdentification.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        // The indices are ASCII digit bytes, so subtracting 0x30 gives their digit values.
        // Example: identification text followed by bytes 0x31 and 0x30 produces that text with
        // "10" appended.
        cardIdentification.getCardNumber().setCardNumber(String.format("%s%d%d", cardIdentification.getCardNumber().getDriverIdentification(), (cardIdentification.getCardNumber().getCardReplacementIndex() - 0x30), (cardIdentification.getCardNumber().getCardRenewalIndex() - 0x30)));
        cardIdentification.setCardIssuingAuthorityName(getName());
        cardIdentification.setCardIssueDate(getNumber(4));
        cardIdentification.setCardValidityBegin(getNumber(4));
        cardIdentification.setCardExpiryDate(getNumber(4));
        return cardIdentification;
    }

    /**
     * Returns an ApplicationIdentification object
     */
    private ApplicationIdentification getApplicationIdentification() {
        ApplicationIdentification applicationIdentification = new ApplicationIdentification();
        offset = 0;
        // Reads the fixed 11-byte layout: type 1, structure version 2, events and faults per type
        // 1 each, activity length 2, vehicle records 2, place records 1, calibration records 1.
        applicationIdentification.setTypeOfTachographCardId(buffer[offset++]);
        applicationIdentification.setCardStructureVersion((int) getNumber(2));
        applicationIdentification.setNoOfEventsPerType((short) (buffer[offset++] & 0xFF));
        applicationIdentification.setNoOfFaultsPerType((short) (buffer[offset++] & 0xFF));
        applicationIdentification.setActivityStructureLength((int) getNumber(2));
        applicationIdentification.setNoOfCardVehicleRecords((int) getNumber(2));
        applicationIdentification.setNoOfCardPlaceRecords((short) (buffer[offset++] & 0xFF));
        applicationIdentification.setNoOfCalibrationRecords((short) (buffer[offset] & 0xFF));
        return applicationIdentification;
    }

    /**
     * Returns a CardChipIdentification object
     */
    private CardChipIdentification getCardChipIdentification() {
        // Splits the first 8 bytes into two 4-byte arrays, each copied into its own new array.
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
     * Returns a CardIccIdentification object
     */
    private CardIccIdentification getCardIccIdentification() {
        CardIccIdentification cardIccIdentification = new CardIccIdentification();

        // Layout: clock stop 1, extended serial number 8, approval number 8, personaliser 1,
        // embedder and assembler 5, IC identifier 2, for 25 bytes in all.
        offset = 0;
        cardIccIdentification.setClockStop(buffer[offset++]);
        cardIccIdentification.setCardExtendedSerialNumber(getExtendedSerialNumber());
        length = 8;
        cardIccIdentification.setCardApprovalNumber(new String(buffer, offset, length).trim());
        offset += length;
        // This width of 5 is used for the embedder copy below, not for the single personaliser
        // byte read in between.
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
     * Returns an ExtendedSerialNumber object
     */
    private ExtendedSerialNumber getExtendedSerialNumber() {
        // Reads 8 bytes at the current offset without resetting it: 4-byte serial, month and year
        // as two BCD bytes, 1 type byte and 1 manufacturer byte.
        ExtendedSerialNumber extendedSerialNumber = new ExtendedSerialNumber();
        extendedSerialNumber.setSerialNumber(getNumber(4));
        // Each nibble becomes one digit. Example: bytes 0x03 and 0x21 give month "03" and year
        // "2021", so the stored text is "03 2021".
        int month_1 = (buffer[offset] & 0xf0) >> 4, month_2 = buffer[offset++] & 0xf, year_1 = (buffer[offset] & 0xf0) >> 4, year_2 = buffer[offset++] & 0xf;
        extendedSerialNumber.setMonthYear("" + month_1 + month_2 + " " + "20" + year_1 + year_2);
        length = 1;
        extendedSerialNumber.setTypeOCTET(new String(buffer, offset, length));
        offset += length;
        extendedSerialNumber.setManufacturerCode(GeneralHelper.getManufacturer(buffer[offset++]));
        return extendedSerialNumber;
    }

    /**
     * Returns a Name object
     */
    private Name getName() throws UnsupportedEncodingException {
        Name name = new Name();

        // A field is a code page byte followed by 35 characters, 36 bytes in all; the mapped code
        // page picks the charset, so code page 1 decodes as "ISO-8859-1", and a charset name Java
        // does not know raises UnsupportedEncodingException.
        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        name.setCodePage(codePage);
        length = 35;
        name.setName(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;
        return name;
    }

    /**
     * Returns an Address object
     */
    private Address getAddress() throws UnsupportedEncodingException {
        Address address = new Address();

        // Same 36-byte layout as getName: code page byte, then 35 characters decoded with the
        // matching ISO-8859 charset and trimmed.
        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        address.setCodePage(codePage);
        length = 35;
        address.setAddress(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;
        return address;
    }

    /**
     * Returns VehicleRegistrationNumber object
     */
    private VehicleRegistrationNumber getVehicleRegistrationNumber() throws UnsupportedEncodingException {
        VehicleRegistrationNumber vehicleRegistrationNumber = new VehicleRegistrationNumber();
        // Same pattern with 13 characters, so a registration takes 14 bytes in every record that
        // holds one.
        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        vehicleRegistrationNumber.setCodePage(codePage);
        length = 13;

        vehicleRegistrationNumber.setVehicleRegNumber(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;

        return vehicleRegistrationNumber;
    }

    /**
     * Returns a FullCardNumber object
     */
    private FullCardNumber getFullCardNumber() {
        FullCardNumber fullCardNumber = new FullCardNumber();
        // The branch below tests the decoded type text, so the helper's wording for driver cards
        // decides which layout is used.
        fullCardNumber.set_cardType((short) (buffer[offset] & 0xFF));
        fullCardNumber.setCardType(GeneralHelper.getCardType(buffer[offset++]));
        fullCardNumber.set_cardIssuingMemberState((short) (buffer[offset] & 0xFF));
        fullCardNumber.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));

        if (fullCardNumber.getCardType().equals("Driver Card")) {
            // Driver numbers are 14 characters plus replacement and renewal indices; other card
            // types use 13 characters plus consecutive, replacement and renewal indices, so both
            // layouts span 16 bytes after the two header bytes.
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
     * Reads nr bytes at the current offset and returns them as a number
     */
    private long getNumber(int nr) {
        // Supports 2, 3 and 4 byte fields, the 3-byte form being used for odometers; any other
        // width returns 0 and leaves offset where it was.
        switch (nr) {
            case 2:
                byte[] tempBuffer = new byte[2];
                System.arraycopy(buffer, offset, tempBuffer, 0, 2);
                offset += 2;
                return GeneralHelper.byteArrayToInt(tempBuffer, 2);

            case 3:
                byte[] odoBuffer = new byte[3];
                System.arraycopy(buffer, offset, odoBuffer, 0, 3);
                offset += 3;
                return GeneralHelper.byteArrayToInt(odoBuffer, 3);

            case 4:
                byte[] timeBuffer = new byte[4];
                System.arraycopy(buffer, offset, timeBuffer, 0, 4);
                offset += 4;
                return GeneralHelper.byteArrayToLong(timeBuffer);
            default:
                return 0;
        }
    }

    /**
     * Method used to determine whether the parsed card is a test workshop card
     *
     * @return boolean value
     */
    public boolean isTestWorkshopCard() {
        // Reflects only the genuine flag set by the certificate checks; when neither check sets
        // it, the result depends on the model's initial value.
        return !workshopCard.isGenuine();
    }

    /**
     * Returns the live list held by this parser, which the next parseFile call replaces with a new
     * one.
     */
    public ArrayList getSignError() {
        return SignError;
    }
}
