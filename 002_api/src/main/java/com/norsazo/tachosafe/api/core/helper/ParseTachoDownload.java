/*
 * Parses a tachograph vehicle-unit download file into a TachoDownload and checks the signatures of
 * its sections. parseFile walks the file two bytes at a time. A pair whose first byte is 0x76
 * selects a section, and bit 0x20 of its second byte chooses between the fixed-layout generation 1
 * readers and the record-header generation 2 readers; any other bytes are remembered as spans of
 * extra data. Each section reader pulls bytes from the shared stream into the shared buffer,
 * decodes fields through the offset cursor that getName, getAddress, getNumber and the card and
 * registration helpers advance, and then re-reads its signed bytes from a second stream on the
 * same path. The overview readers have to run before the other sections, because they create the
 * RSA or ECDSA checker the others verify with; each reader reports through signOk, which parseFile
 * reads straight after the call, and failures collect once each in the Error list that callers
 * fetch afterwards.
 */
package com.norsazo.tachosafe.api.core.helper;

import com.norsazo.tachosafe.api.models.legacy.ActivityChangeInfo;
import com.norsazo.tachosafe.api.models.legacy.Address;
import com.norsazo.tachosafe.api.models.legacy.ExtendedSerialNumber;
import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
import com.norsazo.tachosafe.api.models.legacy.Name;
import com.norsazo.tachosafe.api.models.legacy.TachoDownload;
import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationIdentification;
import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationNumber;
import com.norsazo.tachosafe.api.models.legacy.VuCardIWRecord;
import com.norsazo.tachosafe.api.models.legacy.VuPlaceDailyWorkPeriodRecord;
import com.norsazo.tachosafe.api.models.legacy.VuSpecificConditionRecord;
import com.norsazo.tachosafe.api.models.legacy.activity.Activity;
import com.norsazo.tachosafe.api.models.legacy.detailedspeed.VuDetailedSpeedBlock;
import com.norsazo.tachosafe.api.models.legacy.detailedspeed.VuDetailedSpeedData;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.EventsFaults;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.VuEventRecord;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.VuFaultRecord;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.VuOverSpeedingEventRecord;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.VuTimeAdjusmentRecord;
import com.norsazo.tachosafe.api.models.legacy.overview.Overview;
import com.norsazo.tachosafe.api.models.legacy.overview.VuCompanyLocksRecord;
import com.norsazo.tachosafe.api.models.legacy.overview.VuControlActivityRecord;
import com.norsazo.tachosafe.api.models.legacy.techicaldata.TechnicalData;
import com.norsazo.tachosafe.api.models.legacy.techicaldata.VuCalibrationRecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * One instance keeps all parse state in fields, so it parses one file at a time. parseFile resets
 * the lists, flags and checkers, and the getters report on the most recent call. Section readers
 * share the buffer, offset and length fields with the field helpers, so a reader must load buffer
 * and set offset before it calls any helper.
 */
@SuppressWarnings("ALL")
public class ParseTachoDownload {


    //POSSIBLE ERRORS
    public enum SignatureErrors {
        /**
         * Every add of a constant to the Error list is guarded by a contains check, so each
         * constant appears at most once per parse. The G1 and G2 readers of the same section share
         * one constant.
         */
        OverViewError,
        ActivitiesSignatureError,
        EventAndFaultsError,
        DetailedSpeedError,
        TechnicalDataError,
        CertificateError,
        /**
         * Recorded when no overview section was found in either generation. It is also recorded
         * when a section reader runs while the rsa or ecdsa checker it needs is still null.
         */
        MissingOverviewData,
        RcaError,
        MissingEventsAndFaultsData,
        MissingTechnicalData,
        /**
         * Recorded instead of TechnicalDataError when the G2 ECDSA check fails and every byte of
         * the signature is zero. parseFile then does not add TechnicalDataError on top of it.
         */
        TechnicalDataZeroSignature,
        /**
         * The events and faults counterpart of the zero-signature case above. It is likewise
         * exclusive with EventAndFaultsError in parseFile.
         */
        EventAndFaultsZeroSignature,
        /**
         * Recorded when the certificates fail the normal check but pass checkCertificates_Test.
         * The overview is then marked not genuine, while signOk stays true for the certificate
         * step.
         */
        TestTachograph
    }

    //SIGNATURE ERROR
    private ArrayList Error;
    //ACTIVITY SIGNATURE ERRORS
    private ArrayList ActivitySignError;

    //CHECK FOR SIGNATURE
    private RSA rsa;
    /**
     * Created by getOverview_G2 and used by every G2 section reader, while the rsa field plays the
     * same part for G1 and is created by getOverview. parseFile nulls both, so a section met
     * before its overview is reported as MissingOverviewData.
     */
    private ECDSA ecdsa;
    /**
     * Result of the most recent section reader. Each reader clears it on entry and sets it from
     * its certificate and signature checks, and parseFile reads it right after the call. At the
     * end parseFile turns it into the signed flag of the download.
     */
    private boolean signOk;

    //FILE INPUTSTREAM
    private FileInputStream in;
    /**
     * Path given to the last parseFile call. getOtherData reopens this file to copy out the
     * extra-data spans, so the spans only make sense against the same file.
     */
    private String path;

    //TMP STORAGE; RETURNED TACHODOWNLOAD OBJECT
    private TachoDownload tachoDownload;

    //HELPER VARIABLES
    private byte[] buffer;
    /**
     * Read position inside buffer for the field helpers. Each helper reads at offset and advances
     * it by the bytes it consumed, so helper calls must follow the byte order of the record being
     * decoded.
     */
    private int offset;
    /**
     * Width of the text field currently being read. Helpers such as getName overwrite it, so its
     * value only holds right after it is assigned.
     */
    private int length;
    /**
     * File offset where the next G1 signed region starts. parseFile adds 2 for every tag pair it
     * reads, and each G1 reader adds its data size plus the 128-byte signature. The overview
     * readers reset or extend it to step past certificates.
     */
    private int toSkip;
    /**
     * Header of the most recently read G2 record block. Every extractG2Record call overwrites it,
     * so readers inspect its type, size and count immediately after the call.
     */
    private g2RecordHeaderType g2header = new g2RecordHeaderType();

    /**
     * Spans of bytes outside any 0x76-tagged section, stored as {start, end} file offsets with the
     * end excluded. getOtherData copies these ranges out of the file.
     */
    private ArrayList<int[]> Otherdataindex = new ArrayList<>();
    /**
     * Stays true while a span is open, with otherdatastart holding its start. The span is closed
     * by the next 0x76 pair or by the end of the file.
     */
    private boolean otherdata = false;
    private int otherdatastart;

    /**
     * Reads the 5-byte header of a G2 record block into g2header: one type byte, then a big-endian
     * size and a big-endian count. It returns the block's full length, header included, so that
     * callers can sum it into the signed-data size. The payload itself is left in the stream for
     * the caller to read. Example: size bytes 00 1C and count bytes 00 03 give 28 and 3, and the
     * method returns 5 + 84 = 89.
     */
    private int extractG2Record(FileInputStream in) throws IOException {
        byte[] typeBuf = new byte[1];
        byte[] valueBuf = new byte[2];
        short temp;

        in.read(typeBuf); //read g2 record type
        g2header.setRecType(typeBuf[0]);

        in.read(valueBuf); //read g2 record size
        // Each 16-bit field is built as the low byte plus the high byte times 256, so {0x01, 0x02}
        // gives 2 + 256 = 258. The compound += narrows the sum to short, so a high byte of 0x80 or
        // more wraps negative; {0x80, 0x00} becomes -32768.
        temp = (short) (valueBuf[1] & 0xff);
        temp += ((valueBuf[0] & 0xff) * 256);
        g2header.setRecSize(temp);

        in.read(valueBuf); //read g2 record count
        temp = (short) (valueBuf[1] & 0xff);
        temp += ((valueBuf[0] & 0xff) * 256);
        g2header.setRecCount(temp);

        // Rejects wrapped negative values and payloads longer than the bytes still available. This
        // happens before any caller allocates recSize-byte buffers or loops recCount times, and
        // the product is taken in long before the comparison.
        if (g2header.getRecSize() < 0 || g2header.getRecCount() < 0
                || (long) g2header.getRecSize() * g2header.getRecCount() > in.available()) {
            throw new IOException("Invalid G2 record header");
        }

        // Five header bytes plus the payload. With a count of 0 the result is just 5, so an empty
        // block still adds its header to the signed size.
        return 5 + (g2header.getRecSize() * g2header.getRecCount());
    }

    //METHOD FOR EXTERNAL CALL
    public TachoDownload parseFile(String path) throws IOException, GeneralSecurityException {
        tachoDownload = new TachoDownload();
        //ARRAY CONTAINING MULTIPLE ACTIVITY SECTIONS
        ArrayList<Activity> activities = new ArrayList<>();

        // Creates fresh lists and resets the checkers on every call, so a previous file's results
        // do not carry into this one. Because rsa and ecdsa are nulled, a section that arrives
        // before any overview is reported as missing overview data.
        Error = new ArrayList<>();
        ActivitySignError = new ArrayList<>();

        signOk = false;
        toSkip = 0;
        Otherdataindex = new ArrayList<>();
        otherdata = false;
        rsa = null;
        ecdsa = null;
        this.path = path;
        byte[] sid_trep = new byte[2];

        in = new FileInputStream(path);

        // Total file length. Later positions are worked out as size minus in.available(), which is
        // the current read position, for both the printed hex offsets and the extra-data spans.
        int size = in.available();
        boolean overviewG1 = false;
        boolean overviewG2 = false;
        boolean eventsAndFaultsG1 = false;
        boolean eventsAndFaultsG2 = false;
        boolean technicalDataG1 = false;
        boolean technicalDataG2 = false;

        // Reads two bytes per step until read returns -1 at the end of the file. Since a section
        // reader consumes its whole section, the next pair read is the following tag.
        while (in.read(sid_trep) > 0) {

            // Keeps toSkip in step with the file position for the G1 readers, which re-read their
            // signed bytes starting at toSkip.
            toSkip += 2;

            if (sid_trep[0] == 0x76) {

                // A marker pair ends any open extra-data span at the start of this pair, which is
                // the position after reading it minus 2. With size 1000 and 600 bytes still
                // available, the span ends at 1000 - 602 = 398.
                if (otherdata == true) {
                    Otherdataindex.add(new int[]{otherdatastart, size - (in.available() + 2)});
                    otherdata = false;
                }
                // GENERATION 1
                if ((sid_trep[1] & 0x20) == 0) {
                    //Skip the next two bytes
                    if (sid_trep[1] == 0x00) {
                        // A second byte of 0x00 parses no section; the next two bytes are read
                        // into sid_trep and discarded.
                        in.read(sid_trep);
                    }

                    //OVERVIEW
                    else if (sid_trep[1] == 0x01) {
                        // getOverview creates the rsa checker that the later G1 readers verify
                        // with, so G1 sections placed before this one are logged as missing
                        // overview data.
                        tachoDownload.setOverview(getOverview(path));
                        overviewG1 = true;

                        // Every branch treats a failed reader the same way: it adds the section's
                        // error once and prints the current read position in hex.
                        if (!signOk) {
                            if (!Error.contains(SignatureErrors.OverViewError))
                                Error.add(SignatureErrors.OverViewError);
                            System.out.println("G1 Overview: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));
                        }
                    }

                    //ACTIVITIES
                    else if (sid_trep[1] == 0x02) {
                        // A file may hold several activity sections. Each one is appended here,
                        // and the list is stored in the download only at the end of parseFile.
                        activities.add(getActivities(path));
                        if (!signOk) {
                            if (!Error.contains(SignatureErrors.ActivitiesSignatureError))
                                Error.add(SignatureErrors.ActivitiesSignatureError);
                            System.out.println("G1 Activities: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));
                        }
                    }

                    //EVENTS AND FAULTS
                    else if (sid_trep[1] == 0x03) {
                        // The returned object replaces any events and faults set earlier, so with
                        // several such sections only the last is kept. The same holds for detailed
                        // speed and technical data.
                        tachoDownload.setEventsFaults(getEventsFaults(path));
                        eventsAndFaultsG1 = true;

                        if (!signOk) {
                            if (!Error.contains(SignatureErrors.EventAndFaultsError))
                                Error.add(SignatureErrors.EventAndFaultsError);
                            System.out.println("G1 Events: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));
                        }
                    }

                    //DETAILED SPEED
                    else if (sid_trep[1] == 0x04) {
                        tachoDownload.setDetailedSpeed(getDetailedSpeed(path));
                        if (!signOk) {
                            if (!Error.contains(SignatureErrors.DetailedSpeedError))
                                Error.add(SignatureErrors.DetailedSpeedError);
                            System.out.println("G1 Speed: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));
                        }
                    }

                    //TECHNICAL DATA
                    else if (sid_trep[1] == 0x05) {
                        tachoDownload.setTechnicalData(getTechnicalData(path));
                        technicalDataG1 = true;

                        if (!signOk) {
                            if (!Error.contains(SignatureErrors.TechnicalDataError))
                                Error.add(SignatureErrors.TechnicalDataError);
                            System.out.println("G1 Technical data: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));
                        }
                    }


                }

                // GENERATION 2
                else if (((sid_trep[1] & 0x20) == 0x20) || ((sid_trep[1] & 0x30) == 0x30)) {

                    //OVERVIEW
                    if ((sid_trep[1] & 0x0F) == 0x01) {
                        // For G2 tags the low nibble of the second byte picks the section, so 0x21
                        // and 0x31 both land here. getOverview_G2 creates the ecdsa checker that
                        // the later G2 readers verify with.
                        tachoDownload.setOverview(getOverview_G2(path));
                        overviewG2 = true;

                        if (!signOk) {
                            if (!Error.contains(SignatureErrors.OverViewError))
                                Error.add(SignatureErrors.OverViewError);
                            System.out.println("G2 Overview: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));
                        }
                    }

                    //ACTIVITIES
                    else if ((sid_trep[1] & 0x0F) == 0x02) {
                        // G2 activity sections go into the same list as G1 ones, in file order.
                        activities.add(getActivities_G2(path));
                        if (!signOk) {
                            if (!Error.contains(SignatureErrors.ActivitiesSignatureError))
                                Error.add(SignatureErrors.ActivitiesSignatureError);
                            System.out.println("G2 Activities: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));
                        }
                    }

                    //EVENTS AND FAULTS
                    else if ((sid_trep[1] & 0x0F) == 0x03) {
                        tachoDownload.setEventsFaults(getEventsFaults_G2(path));
                        eventsAndFaultsG2 = true;

                        if (!signOk) {

                            // A zero signature and an ordinary failure are kept apart. If the
                            // reader already recorded EventAndFaultsZeroSignature, no generic
                            // error is added.
                            if (!(Error.contains(SignatureErrors.EventAndFaultsError) || Error.contains(SignatureErrors.EventAndFaultsZeroSignature)))
                                Error.add(SignatureErrors.EventAndFaultsError);

                            System.out.println("G2 Events: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));

                        }
                    }

                    //DETAILED SPEED
                    else if  ((sid_trep[1] & 0x0F) == 0x04) {
                        tachoDownload.setDetailedSpeed(getDetailedSpeed_G2(path));
                        if (!signOk) {
                            if (!Error.contains(SignatureErrors.DetailedSpeedError))
                                Error.add(SignatureErrors.DetailedSpeedError);
                            System.out.println("G2 Speed: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));
                        }
                    }

                    //TECHNICAL DATA
                    else if ((sid_trep[1] & 0x0F) == 0x05) {
                        tachoDownload.setTechnicalData(getTechnicalData_G2(path));
                        technicalDataG2 = true;

                        if (!signOk) {

                            // Same exclusion as for events and faults: a recorded
                            // TechnicalDataZeroSignature suppresses TechnicalDataError.
                            if (!(Error.contains(SignatureErrors.TechnicalDataError) || Error.contains(SignatureErrors.TechnicalDataZeroSignature)))
                                Error.add(SignatureErrors.TechnicalDataError);

                            System.out.println("G2 Technical data: " + signOk + " Offset: " + Integer.toHexString(size - in.available()));

                        }
                        // Copies the nation taken from the calibration record with the latest old
                        // time value into the overview's registration identification, both as the
                        // raw code and as text. This expects getOverview() to return the object
                        // set by an earlier overview section.
                        tachoDownload.getOverview().getVehicleRegistrationIdentification().set_vehicleRegistrationNation(tachoDownload.getTechnicalData().getTechnicalDataNation());
                        tachoDownload.getOverview().getVehicleRegistrationIdentification().setVehicleRegistrationNation(tachoDownload.getTechnicalData().getTechnicalDataNationString());
                    }

                }


            } else {
                // Opens an extra-data span once, and it stays open until a marker pair closes it.
                // Worked numbers: size 1000 and 498 bytes available after this pair give 1000 -
                // 502 = 498, which is two bytes before the pair just read.
                if (!otherdata) {
                    otherdata = true;
                    otherdatastart = size - (in.available() + 4);

                }
            }


        }
        // A span still open at the end of the file runs to the file length.
        if (otherdata) {
            Otherdataindex.add(new int[]{otherdatastart, size});
            otherdata = false;
        }
        // Overview, events and faults, and technical data must each appear in at least one
        // generation. Each missing category adds its own error and forces signOk false.
        if (((overviewG1 | overviewG2) & (eventsAndFaultsG1 | eventsAndFaultsG2) & (technicalDataG1 | technicalDataG2)) != true) {
            signOk = false;
            if (!(overviewG1 | overviewG2)) {
                System.out.println(path + " doesn't contains overview data!");
                if (!Error.contains(SignatureErrors.MissingOverviewData))
                    Error.add(SignatureErrors.MissingOverviewData);
            }
            if (!(eventsAndFaultsG1 | eventsAndFaultsG2)) {
                System.out.println(path + " doesn't contains eventsAndFaults!");
                if (!Error.contains(SignatureErrors.MissingEventsAndFaultsData))
                    Error.add(SignatureErrors.MissingEventsAndFaultsData);
            }
            if (!(technicalDataG1 | technicalDataG2)) {
                System.out.println(path + " doesn't contains technical data!");
                if (!Error.contains(SignatureErrors.MissingTechnicalData))
                    Error.add(SignatureErrors.MissingTechnicalData);
            }
        }

        // Any recorded error, TestTachograph included, clears the signed flag even if the last
        // section verified. Without errors, signOk holds the result of the last section parsed.
        if (Error.size() > 0)
            signOk = false;

        // Activities and the signed flag are stored only when the stream is exhausted or the last
        // pair read was 0x76 0x06. Otherwise the failing offset is printed and the partial
        // download is returned without them.
        if (in.available() == 0 || (sid_trep[0] == 0x76 && sid_trep[1] == 0x06)) {
            tachoDownload.setActivities(activities);
            tachoDownload.setSigned(signOk);
        } else {
            System.out.println("Processing of " + path + " failed at : " + Integer.toHexString(size - in.available()));
        }
        in.close();
        return tachoDownload;
    }

    //GENERATION 1
    //PROCESS TECHNICAL DATA
    private TechnicalData getTechnicalData(String path) throws IOException, GeneralSecurityException {
        signOk = false;

        TechnicalData technicalData = new TechnicalData();

        buffer = new byte[137];
        in.read(buffer);
        int dataSize = 137;
        offset = 0;


        // Each helper advances offset, so these calls must follow the byte order of the fixed
        // block; reordering them would shift every later field.
        technicalData.getVuIdentification().setVuManufacturerName(getName());
        technicalData.getVuIdentification().setVuManufacturerAddress(getAddress());

        length = 0x10;
        technicalData.getVuIdentification().setVuPartNumber(new String(buffer, offset, length).trim());
        offset += length;

        technicalData.getVuIdentification().setVuSerialNumber(getExtendedSerialNumber());

        length = 0x04;
        technicalData.getVuIdentification().getVuSoftwareIdentification().setVuSoftwareVersion(new String(buffer, offset, length).trim());
        offset += length;

        technicalData.getVuIdentification().getVuSoftwareIdentification().setVuSoftInstallationDate(getNumber(4));

        length = 0x08;
        technicalData.getVuIdentification().setVuManufacturingDate(getNumber(4));
        technicalData.getVuIdentification().setVuApprovalNumber(new String(buffer, offset, length).trim());
        offset += length;

        technicalData.getSensorPaired().setSensorSerialNumber(getExtendedSerialNumber());
        length = 0x08;
        technicalData.getSensorPaired().setSensorApprovalNumber(new String(buffer, offset, length).trim());
        offset += length;
        technicalData.getSensorPaired().setSensorPairingDateFirst(getNumber(4));
        // Number of calibration records, read unsigned from the last byte of the fixed block. A
        // value of 0 skips the loop and leaves the record list unset.
        short nr = (short) (buffer[offset] & 0xFF);
        technicalData.getVuCalibrationData().setNoOfVuCalibrationRecords(nr);

        //			CALIBRATION DATA
        if (nr > 0) {
            // Each calibration record is 167 bytes: purpose 1, workshop name 36, address 36, card
            // number 18, card expiry 4, vehicle identification number 17, and the 55-byte
            // registration identification read by getVehicleRegistartionIdentification.
            buffer = new byte[167];
            ArrayList<VuCalibrationRecord> vuCalibrationRecords = new ArrayList<VuCalibrationRecord>();
            for (int i = 0; i < nr; i++) {
                VuCalibrationRecord vuCalibrationRecord = new VuCalibrationRecord();
                in.read(buffer);
                // dataSize tracks exactly the bytes read so far. With 2 records it reaches 137 +
                // 334 = 471, which is the length of the signed region.
                dataSize += 167;
                offset = 0;
                vuCalibrationRecord.set_calibrationPurpose(buffer[offset]);
                // The raw purpose byte is stored as well as its translated text, and the
                // post-increment moves offset onto the workshop name.
                vuCalibrationRecord.setCalibrationPurpose(GeneralHelper.getCalibrationPurpose(buffer[offset++]));
                vuCalibrationRecord.setWorkshopName(getName());
                vuCalibrationRecord.setWorkshopAddress(getAddress());
                vuCalibrationRecord.setWorkshopCardNumber(getFullCardNumber());

                length = 0x11;
                vuCalibrationRecord.setWorkshopCardExpiryDate(getNumber(4));
                vuCalibrationRecord.setVehicleIdentificationNumber(new String(buffer, offset, length));
                offset += length;

                vuCalibrationRecord.setVehicleRegistrationIdentification(getVehicleRegistartionIdentification());
                vuCalibrationRecords.add(vuCalibrationRecord);
            }
            technicalData.getVuCalibrationData().setVuCalibrationRecords(vuCalibrationRecords);
        }
        // The 128-byte RSA signature follows the last calibration record directly.
        buffer = new byte[128];
        in.read(buffer);

        // Verify the signature of Technical Data
        FileInputStream dataIn;
        // The signed bytes are re-read from a second stream at toSkip rather than kept from the
        // parse, because buffer is replaced for each record. Afterwards toSkip moves past the data
        // and the 128-byte signature.
        dataIn = new FileInputStream(path);
        dataIn.skip(toSkip);
        byte[] data = new byte[dataSize];
        dataIn.read(data);
        dataIn.close();
        toSkip += dataSize + 128;
        // rsa is set only by getOverview. A G1 section read before any G1 overview therefore
        // cannot be checked, is logged as missing overview data, and leaves signOk false.
        if (rsa == null) {
            if (!Error.contains(SignatureErrors.MissingOverviewData))
                Error.add(SignatureErrors.MissingOverviewData);
        } else if (rsa.checkSignature(data, buffer))
            signOk = true;
        else {
            signOk = false;
            if (!Error.contains(SignatureErrors.TechnicalDataError))
                Error.add(SignatureErrors.TechnicalDataError);
        }
        return technicalData;
    }

    //PROCESS TECHNICALDATA G2
    @SuppressWarnings("ConvertToTryWithResources")
    private TechnicalData getTechnicalData_G2(String path) throws IOException, GeneralSecurityException {
        signOk = false;

        TechnicalData technicalData = new TechnicalData();

        // The stream's channel shares its position, so currpos is where the first record header
        // starts, right after the two-byte tag. The verifier later re-reads the signed bytes from
        // here.
        FileChannel fc = in.getChannel();
        long currpos = fc.position();
        int dataSize = 0;

        // The header is counted whatever its type. A block of an unexpected type still adds to
        // dataSize, but none of its fields are decoded.
        dataSize += extractG2Record(in);
        //VUIDentification
        if (g2header.getRecType() == 0x19) {

            // With several identification records, each one overwrites the previous fields, so
            // only the last record's values remain.
            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;

                technicalData.getVuIdentification().setVuManufacturerName(getName());
                technicalData.getVuIdentification().setVuManufacturerAddress(getAddress());

                length = 0x10;

                technicalData.getVuIdentification().setVuPartNumber(new String(buffer, offset, length).trim());
                offset += length;

                technicalData.getVuIdentification().setVuSerialNumber(getExtendedSerialNumber());

                length = 0x04;

                technicalData.getVuIdentification().getVuSoftwareIdentification().setVuSoftwareVersion(new String(buffer, offset, length).trim());
                offset += length;

                technicalData.getVuIdentification().getVuSoftwareIdentification().setVuSoftInstallationDate(getNumber(4));
                technicalData.getVuIdentification().setVuManufacturingDate(getNumber(4));

                length = 0x10;

                technicalData.getVuIdentification().setVuApprovalNumber(new String(buffer, offset, length).trim());
            }
        }
        dataSize += extractG2Record(in);
        //SensorPaired
        if (g2header.getRecType() == 0x20) {
            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;

                // Sensor serial 8 bytes, approval 16 bytes and first pairing date 4 bytes, in that
                // order.
                technicalData.getSensorPaired().setSensorSerialNumber(getExtendedSerialNumber());


                length = 0x10;

                technicalData.getSensorPaired().setSensorApprovalNumber(new String(buffer, offset, length).trim());
                offset += length;
                technicalData.getSensorPaired().setSensorPairingDateFirst(getNumber(4));
            }
        }

        // Blocks of this type are read into buffer only to move the stream past them, and their
        // bytes still count toward the signed size. The three later skipped blocks work the same
        // way.
        dataSize += extractG2Record(in);
        //Read and skip record
        if (g2header.getRecType() == 0x21) {
            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;
            }
        }
        dataSize += extractG2Record(in);
        //Calibration records
        if (g2header.getRecType() == 0x0C) {
            // The calibration count comes straight from the block header rather than from a count
            // byte as in G1.
            technicalData.getVuCalibrationData().setNoOfVuCalibrationRecords(g2header.getRecCount());
            ArrayList<VuCalibrationRecord> vuCalibrationRecords = new ArrayList<VuCalibrationRecord>();
            // nation and oldtime track the calibration with the largest old time value. A record
            // wins only if its value is above the current best, so while no record exceeds 0 the
            // nation stays 0.
            short nation = 0x00;
            long oldtime = 0x00;

            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;
                VuCalibrationRecord vuCalibrationRecord = new VuCalibrationRecord();
                offset = 0;
                vuCalibrationRecord.set_calibrationPurpose(buffer[offset]);
                vuCalibrationRecord.setCalibrationPurpose(GeneralHelper.getCalibrationPurpose(buffer[offset++]));
                vuCalibrationRecord.setWorkshopName(getName());
                vuCalibrationRecord.setWorkshopAddress(getAddress());
                // The workshop card number here uses the 18-byte G1 layout.
                vuCalibrationRecord.setWorkshopCardNumber(getFullCardNumber());

                length = 0x11;
                vuCalibrationRecord.setWorkshopCardExpiryDate(getNumber(4));
                vuCalibrationRecord.setVehicleIdentificationNumber(new String(buffer, offset, length));
                offset += length;
                vuCalibrationRecord.setVehicleRegistrationIdentification(getVehicleRegistartionIdentification());

                // Nation of the calibration with the latest old time value
                if (vuCalibrationRecord.getVehicleRegistrationIdentification().getOldTimeValue() > oldtime) {
                    nation = vuCalibrationRecord.getVehicleRegistrationIdentification().get_vehicleRegistrationNation();
                    oldtime = vuCalibrationRecord.getVehicleRegistrationIdentification().getOldTimeValue();
                }

                vuCalibrationRecords.add(vuCalibrationRecord);
            }
            technicalData.getVuCalibrationData().setVuCalibrationRecords(vuCalibrationRecords);
            technicalData.setTechnicalDataNation(nation);
            technicalData.setTechnicalDataNationString(GeneralHelper.getCountry(nation));

        }

        dataSize += extractG2Record(in);
        //Read and skip record
        if (g2header.getRecType() == 0x0E) {
            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;
            }
        }
        dataSize += extractG2Record(in);
        //Read and skip record
        if (g2header.getRecType() == 0x17) {
            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;

            }
        }
        dataSize += extractG2Record(in);
        //Read and skip record
        if (g2header.getRecType() == 0x1F) {
            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;
            }
        }
        // The signature block's own length is not added to dataSize, because the signature is not
        // part of the data it signs.
        extractG2Record(in);

        //Verify the signature of technical data

        if (g2header.getRecType() == 0x08) {
            // Each signature record in the block is checked against the same data region, so with
            // several records signOk ends up as the result of the last one.
            for (int i = 0; i < g2header.getRecCount(); i++) {
                byte[] signature = new byte[g2header.getRecSize()];
                in.read(signature);

                FileInputStream dataIn;
                // The signed region starts at currpos and spans dataSize bytes, so block headers
                // are included and the signature block is not.
                dataIn = new FileInputStream(path);
                dataIn.skip(currpos);
                byte[] data = new byte[dataSize];
                dataIn.read(data);
                dataIn.close();
                if (ecdsa == null) {
                    if (!Error.contains(SignatureErrors.MissingOverviewData)) {
                        Error.add(SignatureErrors.MissingOverviewData);
                    }
                } else {
                    if (ecdsa.checkSignature(data, signature)) {
                        signOk = true;
                    } else {
                        signOk = false;

                        // A failed check is classified. An all-zero signature is recorded as
                        // TechnicalDataZeroSignature, and any other failure as TechnicalDataError.
                        boolean allZeros = true;
                        for (byte value : signature) {
                            if (value != 0) {
                                allZeros = false;
                                break;
                            }
                        }


                        if (allZeros) {
                            //file has zero signature
                            if (!Error.contains(SignatureErrors.TechnicalDataZeroSignature))
                                Error.add(SignatureErrors.TechnicalDataZeroSignature);

                        } else {


                            if (!Error.contains(SignatureErrors.TechnicalDataError))
                                Error.add(SignatureErrors.TechnicalDataError);
                        }
                    }
                }
            }

        }

        return technicalData;
    }

    //PROCESS DETAILED SPEED
    private VuDetailedSpeedData getDetailedSpeed(String path) throws IOException, GeneralSecurityException {
        signOk = false;

        VuDetailedSpeedData detailedSpeed = new VuDetailedSpeedData();
        byte[] timeBuffer = new byte[4];

        buffer = new byte[2];
        in.read(buffer);
        int dataSize = 2;

        // The block count is read from the 2-byte buffer through GeneralHelper.byteArrayToInt. A
        // count of 0 skips the loop, and the signed region is then just these 2 bytes.
        int nr = GeneralHelper.byteArrayToInt(buffer, 2);
        detailedSpeed.setNoOfSpeedBlocks(nr);

        if (nr > 0) {
            buffer = new byte[60];

            ArrayList<VuDetailedSpeedBlock> vuDetailedSpeedBlocks = new ArrayList<VuDetailedSpeedBlock>();
            for (int i = 0; i < nr; i++) {
                VuDetailedSpeedBlock vuDetailedSpeedBlock = new VuDetailedSpeedBlock();

                // The begin time goes through the separate 4-byte timeBuffer so that buffer can
                // keep its 60-byte size for the speed values.
                in.read(timeBuffer);
                vuDetailedSpeedBlock.setSpeedBlockBeginDate(GeneralHelper.byteArrayToLong(timeBuffer));
                in.read(buffer);
                vuDetailedSpeedBlock.setSpeedsPerSecond(buffer);
                dataSize += 4;
                vuDetailedSpeedBlocks.add(vuDetailedSpeedBlock);

                dataSize += 60;
            }
            detailedSpeed.setVuDetailedSpeedBlocks(vuDetailedSpeedBlocks);
        }
        // After the loop the 128-byte signature is read into a new buffer, which is then passed to
        // the RSA check.
        buffer = new byte[128];
        in.read(buffer);

        // Verify the signature of Detail Speed
        FileInputStream dataIn;
        dataIn = new FileInputStream(path);
        dataIn.skip(toSkip);
        byte[] data = new byte[dataSize];
        dataIn.read(data);
        dataIn.close();
        // Moves toSkip to the start of the next section's tag: the data length plus the 128
        // signature bytes.
        toSkip += dataSize + 128;
        if (rsa == null) {
            if (!Error.contains(SignatureErrors.MissingOverviewData))
                Error.add(SignatureErrors.MissingOverviewData);
        } else if (rsa.checkSignature(data, buffer))
            signOk = true;
        else {
            signOk = false;
            if (!Error.contains(SignatureErrors.DetailedSpeedError))
                Error.add(SignatureErrors.DetailedSpeedError);
        }
        return detailedSpeed;
    }

    //PROCESS DETAILED SPEED G2
    @SuppressWarnings("ConvertToTryWithResources")
    private VuDetailedSpeedData getDetailedSpeed_G2(String path) throws IOException, GeneralSecurityException {
        signOk = false;

        VuDetailedSpeedData detailedSpeed = new VuDetailedSpeedData();

        byte[] tmpbuf = new byte[1];


        FileChannel fc = in.getChannel();
        long currpos = fc.position();

        int dataSize = 0;

        dataSize += extractG2Record(in);

        if (g2header.getRecType() == 0x12) {
            // The block count is taken from the header count.
            detailedSpeed.setNoOfSpeedBlocks(g2header.getRecCount());

            ArrayList<VuDetailedSpeedBlock> vuDetailedSpeedBlocks = new ArrayList<VuDetailedSpeedBlock>();
            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
            }
            detailedSpeed.setVuDetailedSpeedBlocks(vuDetailedSpeedBlocks);
        }


        // The signature header's length is not added to dataSize.
        extractG2Record(in);
        if (g2header.getRecType() == 0x08) {
            for (int i = 0; i < g2header.getRecCount(); i++) {

                byte[] signature = new byte[g2header.getRecSize()];
                in.read(signature);

                FileInputStream dataIn;
                dataIn = new FileInputStream(path);
                dataIn.skip(currpos);
                byte[] data = new byte[dataSize];
                dataIn.read(data);
                dataIn.close();
                if (ecdsa == null) {
                    if (!Error.contains(SignatureErrors.MissingOverviewData))
                        Error.add(SignatureErrors.MissingOverviewData);
                } else {
                    // A failure here is always recorded as DetailedSpeedError; unlike the events
                    // and technical data readers, there is no zero-signature case.
                    if (ecdsa.checkSignature(data, signature))
                        signOk = true;
                    else {
                        signOk = false;
                        if (!Error.contains(SignatureErrors.DetailedSpeedError))
                            Error.add(SignatureErrors.DetailedSpeedError);
                    }
                }
            }
        }
        return detailedSpeed;
    }

    //PROCESS EVENTS & FAULTS G2
    @SuppressWarnings("ConvertToTryWithResources")
    private EventsFaults getEventsFaults_G2(String path) throws IOException, GeneralSecurityException {
        signOk = false;

        EventsFaults eventsFaults = new EventsFaults();

        FileChannel fc = in.getChannel();
        long currpos = fc.position();
        int dataSize = 0;

        dataSize += extractG2Record(in);

        eventsFaults.getVuFaultData().setNoOfVuFaults(g2header.getRecCount());
        if (g2header.getRecType() == 0x18) {
            ArrayList<VuFaultRecord> vuFaultRecords = new ArrayList<VuFaultRecord>();
            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];

                in.read(buffer);
                VuFaultRecord vuFaultRecord = new VuFaultRecord();

                offset = 0;
                // Fault fields are decoded in order: type 1, purpose 1, begin 4, end 4, then four
                // G2 card numbers of 19 bytes each, 86 bytes in all. Type and purpose keep the raw
                // unsigned byte beside the translated text.
                vuFaultRecord.set_faultType((short) (buffer[offset] & 0xFF));
                vuFaultRecord.setFaultType(GeneralHelper.getEventFaultType(buffer[offset++]));
                vuFaultRecord.set_faultRecordPurpose((short) (buffer[offset] & 0xFF));
                vuFaultRecord.setFaultRecordPurpose(GeneralHelper.getEventFaultRecordPurpose(buffer[offset++]));
                vuFaultRecord.setFaultBeginTime(getNumber(4));
                vuFaultRecord.setFaultEndTime(getNumber(4));

                vuFaultRecord.setCardNumberDriverSlotBegin(getFullCardNumberG2());
                vuFaultRecord.setCardNumberCodriverSlotBegin(getFullCardNumberG2());
                vuFaultRecord.setCardNumberDriverSlotEnd(getFullCardNumberG2());
                vuFaultRecord.setCardNumberCodriverSlotEnd(getFullCardNumberG2());
                vuFaultRecords.add(vuFaultRecord);


            }
            eventsFaults.getVuFaultData().setVuFaultRecords(vuFaultRecords);
        }

        // The event block uses the same leading layout as faults, plus a similar-events count
        // after the fourth card number.
        dataSize += extractG2Record(in);
        eventsFaults.getVuEventData().setNoOfVuEvents(g2header.getRecCount());
        if (g2header.getRecType() == 0x15) {
            ArrayList<VuEventRecord> vuEventRecords = new ArrayList<VuEventRecord>();

            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];

                in.read(buffer);

                VuEventRecord vuEventRecord = new VuEventRecord();

                offset = 0;
                vuEventRecord.set_eventType((short) (buffer[offset] & 0xFF));
                vuEventRecord.setEventType(GeneralHelper.getEventFaultType(buffer[offset++]));
                vuEventRecord.set_eventRecordPurpose((short) (buffer[offset] & 0xFF));
                vuEventRecord.setEventRecordPurpose(GeneralHelper.getEventFaultRecordPurpose(buffer[offset++]));
                vuEventRecord.setEventBeginTime(getNumber(4));
                vuEventRecord.setEventEndTime(getNumber(4));

                vuEventRecord.setCardNumberDriverSlotBegin(getFullCardNumberG2());
                vuEventRecord.setCardNumberCodriverSlotBegin(getFullCardNumberG2());
                vuEventRecord.setCardNumberDriverSlotEnd(getFullCardNumberG2());
                vuEventRecord.setCardNumberCodriverSlotEnd(getFullCardNumberG2());
                // The similar-events count is the byte right after the fourth card number; offset
                // is not advanced because nothing else is read from this record.
                vuEventRecord.setSimilarEventsNumber((short) (buffer[offset] & 0xFF));

                vuEventRecords.add(vuEventRecord);

            }

            eventsFaults.getVuEventData().setVuEventRecords(vuEventRecords);
        }

        // Records of this block are read only to move past them, and the block length still counts
        // toward the signed size.
        dataSize += extractG2Record(in);


        //Read and skip record
        if (g2header.getRecType() == 0x1A) {

            for (int i = 0; i < g2header.getRecCount(); i++) {
                VuOverSpeedingEventRecord vuOverSpeedingEventRecord = new VuOverSpeedingEventRecord();

                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;

            }

        }


        // The overspeeding count is set from this header even if the type check below fails.
        dataSize += extractG2Record(in);
        eventsFaults.getVuOverSpeedingEventData().setNoOfVuOverspeedingEvents(g2header.getRecCount());
        if (g2header.getRecType() == 0x1B) {

            ArrayList<VuOverSpeedingEventRecord> vuOverSpeedingEventRecords = new ArrayList<VuOverSpeedingEventRecord>();
            for (int i = 0; i < g2header.getRecCount(); i++) {
                VuOverSpeedingEventRecord vuOverSpeedingEventRecord = new VuOverSpeedingEventRecord();

                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;

                // Overspeeding fields: type 1, purpose 1, begin 4, end 4, maximum speed 1, average
                // speed 1, one 19-byte G2 card number, then the similar-events count.
                vuOverSpeedingEventRecord.set_eventType((short) (buffer[offset] & 0xFF));
                vuOverSpeedingEventRecord.setEventType(GeneralHelper.getEventFaultType(buffer[offset++]));
                vuOverSpeedingEventRecord.set_eventRecordPurpose((short) (buffer[offset] & 0xFF));
                vuOverSpeedingEventRecord.setEventRecordPurpose(GeneralHelper.getEventFaultRecordPurpose(buffer[offset++]));
                vuOverSpeedingEventRecord.setEventBeginTime(getNumber(4));
                vuOverSpeedingEventRecord.setEventEndTime(getNumber(4));
                vuOverSpeedingEventRecord.setMaxSpeedValue((short) (buffer[offset++] & 0xFF));
                vuOverSpeedingEventRecord.setAverageSpeedValue((short) (buffer[offset++] & 0xFF));

                vuOverSpeedingEventRecord.setCardNumberDriverSlotBegin(getFullCardNumberG2());
                vuOverSpeedingEventRecord.setSimilarEventsNumber((short) (buffer[offset++] & 0xFF));
                vuOverSpeedingEventRecords.add(vuOverSpeedingEventRecord);

            }
            eventsFaults.getVuOverSpeedingEventData().setVuOverSpeedingEventRecords(vuOverSpeedingEventRecords);
        }

        // The time adjustment count is likewise set before the type check.
        dataSize += extractG2Record(in);
        eventsFaults.getVuTimeAdjusmentData().setNoOfVuTimeAdjRecords(g2header.getRecCount());

        if (g2header.getRecType() == 0x1E) {
            ArrayList<VuTimeAdjusmentRecord> vuTimeAdjusmentRecords = new ArrayList<VuTimeAdjusmentRecord>();

            for (int i = 0; i < g2header.getRecCount(); i++) {
                VuTimeAdjusmentRecord vuTimeAdjusmentRecord = new VuTimeAdjusmentRecord();

                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;

                // Time adjustment fields: old time 4, new time 4, workshop name 36, address 36,
                // then a 19-byte G2 card number.
                vuTimeAdjusmentRecord.setOldTimeValue(getNumber(4));
                vuTimeAdjusmentRecord.setNewTimeValue(getNumber(4));
                vuTimeAdjusmentRecord.setWorkshopName(getName());
                vuTimeAdjusmentRecord.setWorkshopAddress(getAddress());
                vuTimeAdjusmentRecord.setWorkshopCardNumber(getFullCardNumberG2());
                vuTimeAdjusmentRecords.add(vuTimeAdjusmentRecord);


            }
            eventsFaults.getVuTimeAdjusmentData().setVuTimeAdjusmentRecords(vuTimeAdjusmentRecords);
        }

        // The header of the signature block is read without adding its length, so the signed
        // region ends where the signature block starts.
        extractG2Record(in);

        //Verify the signature of events and faults data
        if (g2header.getRecType() == 0x08) {
            for (int i = 0; i < g2header.getRecCount(); i++) {

                byte[] signature = new byte[g2header.getRecSize()];
                in.read(signature);

                FileInputStream dataIn;
                dataIn = new FileInputStream(path);
                // Re-reads dataSize bytes from currpos, the position just after the section's
                // two-byte tag.
                dataIn.skip(currpos);
                byte[] data = new byte[dataSize];
                dataIn.read(data);
                dataIn.close();
                if (ecdsa == null) {
                    if (!Error.contains(SignatureErrors.MissingOverviewData)) {
                        Error.add(SignatureErrors.MissingOverviewData);
                    }
                } else {
                    if (ecdsa.checkSignature(data, signature)) {
                        signOk = true;
                    } else {
                        signOk = false;


                        // An all-zero signature is recorded as EventAndFaultsZeroSignature instead
                        // of EventAndFaultsError. parseFile relies on this split when it decides
                        // which error to add.
                        boolean allZeros = true;
                        for (byte value : signature) {
                            if (value != 0) {
                                allZeros = false;
                                break;
                            }
                        }


                        if (allZeros) {
                            //file has zero signature
                            if (!Error.contains(SignatureErrors.EventAndFaultsZeroSignature))
                                Error.add(SignatureErrors.EventAndFaultsZeroSignature);

                        } else {


                            if (!Error.contains(SignatureErrors.EventAndFaultsError))
                                Error.add(SignatureErrors.EventAndFaultsError);
                        }
                    }
                }
            }

        }

        return eventsFaults;
    }

    //PROCESS EVENTS AND FAULTS
    private EventsFaults getEventsFaults(String path) throws IOException, GeneralSecurityException {
        signOk = false;

        EventsFaults eventsFaults = new EventsFaults();

        buffer = new byte[1];
        in.read(buffer);
        int dataSize = 1;

        // Counts are single bytes read unsigned, so they range from 0 to 255; 0 leaves the record
        // list unset.
        short nr = (short) (buffer[0] & 0xFF);
        eventsFaults.getVuFaultData().setNoOfVuFaults(nr);
        if (nr > 0) {
            // Each fault takes 82 bytes: type 1, purpose 1, begin 4, end 4, and four G1 card
            // numbers of 18 bytes.
            buffer = new byte[82];
            ArrayList<VuFaultRecord> vuFaultRecords = new ArrayList<VuFaultRecord>();
            for (int i = 0; i < nr; i++) {
                VuFaultRecord vuFaultRecord = new VuFaultRecord();
                in.read(buffer);
                dataSize += 82;
                offset = 0;

                vuFaultRecord.set_faultType((short) (buffer[offset] & 0xFF));
                vuFaultRecord.setFaultType(GeneralHelper.getEventFaultType(buffer[offset++]));
                vuFaultRecord.set_faultRecordPurpose((short) (buffer[offset] & 0xFF));
                vuFaultRecord.setFaultRecordPurpose(GeneralHelper.getEventFaultRecordPurpose(buffer[offset++]));
                vuFaultRecord.setFaultBeginTime(getNumber(4));
                vuFaultRecord.setFaultEndTime(getNumber(4));

                vuFaultRecord.setCardNumberDriverSlotBegin(getFullCardNumber());
                vuFaultRecord.setCardNumberCodriverSlotBegin(getFullCardNumber());
                vuFaultRecord.setCardNumberDriverSlotEnd(getFullCardNumber());
                vuFaultRecord.setCardNumberCodriverSlotEnd(getFullCardNumber());
                vuFaultRecords.add(vuFaultRecord);
            }
            eventsFaults.getVuFaultData().setVuFaultRecords(vuFaultRecords);
        }


        buffer = new byte[1];
        in.read(buffer);
        dataSize++;

        nr = (short) (buffer[0] & 0xFF);
        eventsFaults.getVuEventData().setNoOfVuEvents(nr);
        if (nr > 0) {
            // Each event takes 83 bytes, which is the fault layout plus a trailing similar-events
            // count.
            buffer = new byte[83];
            ArrayList<VuEventRecord> vuEventRecords = new ArrayList<VuEventRecord>();
            for (int i = 0; i < nr; i++) {
                VuEventRecord vuEventRecord = new VuEventRecord();
                in.read(buffer);
                dataSize += 83;
                offset = 0;
                vuEventRecord.set_eventType((short) (buffer[offset] & 0xFF));
                vuEventRecord.setEventType(GeneralHelper.getEventFaultType(buffer[offset++]));
                vuEventRecord.set_eventRecordPurpose((short) (buffer[offset] & 0xFF));
                vuEventRecord.setEventRecordPurpose(GeneralHelper.getEventFaultRecordPurpose(buffer[offset++]));
                vuEventRecord.setEventBeginTime(getNumber(4));
                vuEventRecord.setEventEndTime(getNumber(4));

                vuEventRecord.setCardNumberDriverSlotBegin(getFullCardNumber());
                vuEventRecord.setCardNumberCodriverSlotBegin(getFullCardNumber());
                vuEventRecord.setCardNumberDriverSlotEnd(getFullCardNumber());
                vuEventRecord.setCardNumberCodriverSlotEnd(getFullCardNumber());
                vuEventRecord.setSimilarEventsNumber((short) (buffer[offset] & 0xFF));
                vuEventRecords.add(vuEventRecord);
            }
            eventsFaults.getVuEventData().setVuEventRecords(vuEventRecords);
        }

        // Overspeed control block: last control time 4, first overspeed since 4, and number of
        // overspeeds 1. It has no count prefix.
        buffer = new byte[9];
        in.read(buffer);
        dataSize += 9;
        offset = 0;

        eventsFaults.getVuOverSpeedingControlData().setLastOverspeedControlTime(getNumber(4));
        eventsFaults.getVuOverSpeedingControlData().setFirstOverspeedSince(getNumber(4));
        eventsFaults.getVuOverSpeedingControlData().setNumberOfOverspeedSince((short) (buffer[offset] & 0xFF));

        buffer = new byte[1];
        in.read(buffer);
        dataSize++;

        nr = (short) (buffer[0] & 0xFF);
        eventsFaults.getVuOverSpeedingEventData().setNoOfVuOverspeedingEvents(nr);
        if (nr > 0) {
            // Each overspeeding event takes 31 bytes: type, purpose, begin 4, end 4, maximum
            // speed, average speed, one 18-byte card number and the similar-events count.
            buffer = new byte[31];
            ArrayList<VuOverSpeedingEventRecord> vuOverSpeedingEventRecords = new ArrayList<VuOverSpeedingEventRecord>();
            for (int i = 0; i < nr; i++) {
                VuOverSpeedingEventRecord vuOverSpeedingEventRecord = new VuOverSpeedingEventRecord();
                in.read(buffer);
                dataSize += 31;
                offset = 0;

                vuOverSpeedingEventRecord.set_eventType((short) (buffer[offset] & 0xFF));
                vuOverSpeedingEventRecord.setEventType(GeneralHelper.getEventFaultType(buffer[offset++]));
                vuOverSpeedingEventRecord.set_eventRecordPurpose((short) (buffer[offset] & 0xFF));
                vuOverSpeedingEventRecord.setEventRecordPurpose(GeneralHelper.getEventFaultRecordPurpose(buffer[offset++]));
                vuOverSpeedingEventRecord.setEventBeginTime(getNumber(4));
                vuOverSpeedingEventRecord.setEventEndTime(getNumber(4));
                vuOverSpeedingEventRecord.setMaxSpeedValue((short) (buffer[offset++] & 0xFF));
                vuOverSpeedingEventRecord.setAverageSpeedValue((short) (buffer[offset++] & 0xFF));

                vuOverSpeedingEventRecord.setCardNumberDriverSlotBegin(getFullCardNumber());
                vuOverSpeedingEventRecord.setSimilarEventsNumber((short) (buffer[offset++] & 0xFF));
                vuOverSpeedingEventRecords.add(vuOverSpeedingEventRecord);
            }
            eventsFaults.getVuOverSpeedingEventData().setVuOverSpeedingEventRecords(vuOverSpeedingEventRecords);
        }

        buffer = new byte[1];
        in.read(buffer);
        dataSize++;
        nr = (short) (buffer[0] & 0xFF);
        eventsFaults.getVuTimeAdjusmentData().setNoOfVuTimeAdjRecords(nr);

        if (nr > 0) {
            // Each time adjustment takes 98 bytes: old and new time 4 each, workshop name 36,
            // address 36 and card number 18.
            buffer = new byte[98];
            ArrayList<VuTimeAdjusmentRecord> vuTimeAdjusmentRecords = new ArrayList<VuTimeAdjusmentRecord>();
            for (int i = 0; i < nr; i++) {
                VuTimeAdjusmentRecord vuTimeAdjusmentRecord = new VuTimeAdjusmentRecord();
                in.read(buffer);
                dataSize += 98;
                offset = 0;
                vuTimeAdjusmentRecord.setOldTimeValue(getNumber(4));
                vuTimeAdjusmentRecord.setNewTimeValue(getNumber(4));
                vuTimeAdjusmentRecord.setWorkshopName(getName());
                vuTimeAdjusmentRecord.setWorkshopAddress(getAddress());
                vuTimeAdjusmentRecord.setWorkshopCardNumber(getFullCardNumber());
                vuTimeAdjusmentRecords.add(vuTimeAdjusmentRecord);

            }
            eventsFaults.getVuTimeAdjusmentData().setVuTimeAdjusmentRecords(vuTimeAdjusmentRecords);
        }
        // The 128-byte signature follows the last time adjustment record.
        buffer = new byte[128];
        in.read(buffer);

        // Verify the signature of Events and Fault Data
        FileInputStream dataIn;
        dataIn = new FileInputStream(path);
        // The signed region starts at toSkip, just after this section's tag, and covers the count
        // bytes as well as the records.
        dataIn.skip(toSkip);
        byte[] data = new byte[dataSize];
        dataIn.read(data);
        dataIn.close();
        toSkip += dataSize + 128;
        if (rsa == null) {
            if (!Error.contains(SignatureErrors.MissingOverviewData))
                Error.add(SignatureErrors.MissingOverviewData);
        } else if (rsa.checkSignature(data, buffer))
            signOk = true;
        else {
            signOk = false;
            if (!Error.contains(SignatureErrors.EventAndFaultsError))
                Error.add(SignatureErrors.EventAndFaultsError);
        }
        return eventsFaults;
    }

    //PROCESS ACTIVITIES G2
    private Activity getActivities_G2(String path) throws IOException, GeneralSecurityException {
        signOk = false;
        Activity activity = new Activity();

        FileChannel fc = in.getChannel();
        long currpos = fc.position();

        buffer = new byte[4];
        offset = 0;
        length = 194;
        int dataSize = 0;
        // Resets the G1 running offset to just past a leading two-byte tag; the G2 verification
        // below starts from currpos and does not read toSkip.
        toSkip = 2;

        // The first header's length starts the signed size, with its 5 header bytes included.
        int signedDataSize = extractG2Record(in);

        //GET DATE & TIME
        if (g2header.getRecType() == 0x06) {
            // The date is read as 4 bytes per record whatever recSize says. With several records
            // the last one wins.
            for (int i = 0; i < g2header.getRecCount(); i++) {
                in.read(buffer);
                activity.setTimeReal(GeneralHelper.byteArrayToLong(buffer));
            }

        }
        signedDataSize += extractG2Record(in);
        //GET TRAVELLED DISTANCE
        if (g2header.getRecType() == 0x05) {
            for (int i = 0; i < g2header.getRecCount(); i++) {
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                // The midnight odometer is taken from the first 3 bytes of each record.
                activity.setOdometerValueMidnight(GeneralHelper.byteArrayToInt(buffer, 3));
            }

        }

        signedDataSize += extractG2Record(in);
        //VUCARDIWDATA
        if (g2header.getRecType() == 0x0D) {
            ArrayList<VuCardIWRecord> vuCardIWRecords = new ArrayList<VuCardIWRecord>();
            for (int i = 0; i < g2header.getRecCount(); i++) {
                // Card insertion records decode as surname 36, first names 36, G2 card 19, expiry
                // 4, insertion time 4, odometer 3, slot 1, withdrawal time 4, odometer 3, previous
                // vehicle nation 1, registration 14, previous withdrawal 4 and the manual input
                // flag.
                activity.getVuCardIWData().setNoOfVuCardIWRecords(g2header.getRecCount());
                buffer = new byte[g2header.getRecSize()];

                VuCardIWRecord vuCardIWRecord = new VuCardIWRecord();

                offset = 0;
                in.read(buffer);
                vuCardIWRecord.getCardHolderName().setHolderSurname(getName());
                vuCardIWRecord.getCardHolderName().setHolderFirstNames(getName());
                vuCardIWRecord.setFullCardNumber(getFullCardNumberG2());
                vuCardIWRecord.setCardExpiryDate(getNumber(4));
                vuCardIWRecord.setCardInsertionTime(getNumber(4));
                vuCardIWRecord.setVehicleOdometerValueAtInsertion((int) getNumber(3));
                vuCardIWRecord.set_cardSlotNumber(buffer[offset]);
                vuCardIWRecord.setCardSlotNumber(GeneralHelper.getCardSlotNumber(buffer[offset++]));
                vuCardIWRecord.setCardWithdrawalTime(getNumber(4));
                vuCardIWRecord.setVehicleOdometerValueAtWithdrawal((int) getNumber(3));
                vuCardIWRecord.getPreviousVehicleInfo().getVehicleRegistartionIdentification().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
                vuCardIWRecord.getPreviousVehicleInfo().getVehicleRegistartionIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
                vuCardIWRecord.getPreviousVehicleInfo().getVehicleRegistartionIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
                vuCardIWRecord.getPreviousVehicleInfo().setCardWithdrawalTime(getNumber(4));
                vuCardIWRecord.set_manualInputFlag(buffer[offset]);
                vuCardIWRecord.setManualInputFlag(GeneralHelper.getManualInputFlag(buffer[offset]));
                vuCardIWRecords.add(vuCardIWRecord);
            }
            activity.getVuCardIWData().setVuCardIWRecords(vuCardIWRecords);
        }

        signedDataSize += extractG2Record(in);
        //VUACTIVITY
        if (g2header.getRecType() == 0x01) {
            ArrayList<ActivityChangeInfo> activityChangeInfos = new ArrayList<ActivityChangeInfo>();
            activity.getVuActivityDailyData().setNoOfActivityChanges(g2header.getRecCount());
            for (int i = 0; i < g2header.getRecCount(); i++) {

                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                // Each activity change record is handed whole to
                // GeneralHelper.getVuActivityDailyRecord for decoding.
                activityChangeInfos.add(GeneralHelper.getVuActivityDailyRecord(buffer));
            }
            activity.getVuActivityDailyData().setActivityChangeInfos(activityChangeInfos);
        }

        signedDataSize += extractG2Record(in);
        //PLACES
        if (g2header.getRecType() == 0x1C) {

            ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords = new ArrayList<VuPlaceDailyWorkPeriodRecord>();
            activity.getVuPlaceDailyWorkPeriodData().setNoOfPlaceRecords(g2header.getRecCount());

            for (int i = 0; i < g2header.getRecCount(); i++) {
                VuPlaceDailyWorkPeriodRecord vuPlaceDailyWorkPeriodRecord = new VuPlaceDailyWorkPeriodRecord();
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;

                // Place records decode as G2 card 19, entry time 4, entry type 1, country 1,
                // region 1 and odometer 3.
                vuPlaceDailyWorkPeriodRecord.setFullCardNumber(getFullCardNumberG2());
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setEntryTime(getNumber(4));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().set_entryTypeDailyWorkPeriod(buffer[offset]);
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setEntryTypeDailyWorkPeriod(GeneralHelper.getWorkPeriod(buffer[offset++]));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().set_dailyWorkPeriodCountry((short) (buffer[offset] & 0xFF));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setDailyWorkPeriodCountry(GeneralHelper.getCountry(buffer[offset++]));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().set_dailyWorkPeriodRegion(buffer[offset]);
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setDailyWorkPeriodRegion(GeneralHelper.getCountry(buffer[offset++]));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setVehicleOdometerValue((int) getNumber(3));

                vuPlaceDailyWorkPeriodRecords.add(vuPlaceDailyWorkPeriodRecord);
            }
            activity.getVuPlaceDailyWorkPeriodData().setVuPlaceDailyWorkPeriodRecords(vuPlaceDailyWorkPeriodRecords);
        }


        // Records of this block are only read past, and its length still counts toward the signed
        // size.
        signedDataSize += extractG2Record(in);
        //Read and skip record
        if (g2header.getRecType() == 0x16) {
            for (int i = 0; i < g2header.getRecCount(); i++) {

                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;
            }

        }

        signedDataSize += extractG2Record(in);
        //SPECCONDITIONS
        if (g2header.getRecType() == 0x09) {
            activity.getVuSpecificConditionData().setNoOfSpecificConditionRecords(g2header.getRecCount());
            ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords = new ArrayList<VuSpecificConditionRecord>();
            for (int i = 0; i < g2header.getRecCount(); i++) {
                VuSpecificConditionRecord vuSpecificConditionRecord = new VuSpecificConditionRecord();
                buffer = new byte[g2header.getRecSize()];
                in.read(buffer);
                offset = 0;
                // Each specific condition is an entry time of 4 bytes and a type byte.
                vuSpecificConditionRecord.setEntryTime(getNumber(4));
                vuSpecificConditionRecord.set_specificConditionType((short) (buffer[offset] & 0xFF));
                vuSpecificConditionRecord.setSpecificConditionType(GeneralHelper.getConditionType(buffer[offset]));
                vuSpecificConditionRecords.add(vuSpecificConditionRecord);
            }

            activity.getVuSpecificConditionData().setSpecificConditionRecords(vuSpecificConditionRecords);
        }

        //OPTIONAL RECORDS 0x22 AND 0x23 ARE SKIPPED BUT INCLUDED IN THE SIGNED DATA
        int recordSize = extractG2Record(in);
        if (g2header.getRecType() == 0x22) {
            signedDataSize += recordSize;

            for (int i = 0; i < g2header.getRecCount(); i++) {
                in.skip(g2header.getRecSize());

            }
            recordSize = extractG2Record(in);
            if (g2header.getRecType() == 0x23) {
                signedDataSize += recordSize;
                for (int i = 0; i < g2header.getRecCount(); i++) {
                    in.skip(g2header.getRecSize());

                }
                recordSize = extractG2Record(in);
            }
        }


        //VERIFY SIGNATURE - ACTIVITIES G2

        if (g2header.getRecType() == 0x08) {


            for (int i = 0; i < g2header.getRecCount(); i++) {

                byte[] signature = new byte[g2header.getRecSize()];

                in.read(signature);

                FileInputStream dataIn;
                dataIn = new FileInputStream(path);
                dataIn.skip(currpos);
                // The signed region runs from currpos for signedDataSize bytes, covering every
                // block header and payload before the signature block.
                byte[] data = new byte[signedDataSize];
                dataIn.read(data);
                dataIn.close();
                if (ecdsa == null) {
                    if (!Error.contains(SignatureErrors.MissingOverviewData))
                        Error.add(SignatureErrors.MissingOverviewData);
                } else {
                    if (ecdsa.checkSignature(data, signature))
                        signOk = true;
                    else {
                        signOk = false;
                        if (!Error.contains(SignatureErrors.ActivitiesSignatureError))
                            Error.add(SignatureErrors.ActivitiesSignatureError);
                        // On failure, the section's date value times 1000 is appended to
                        // ActivitySignError, so callers can tell which activity sections failed.
                        ActivitySignError.add(activity.getTimeReal() * 1000L);
                    }
                }
            }
        }

        return activity;
    }

    //PROCESS ACTIVITIES
    private Activity getActivities(String path) throws IOException, GeneralSecurityException {
        signOk = false;
        Activity activity = new Activity();

        buffer = new byte[4];
        offset = 0;
        length = 194;
        in.read(buffer);
        int dataSize = 4;
        offset += 4;
        activity.setTimeReal(GeneralHelper.byteArrayToLong(buffer));

        buffer = new byte[3];
        in.read(buffer);
        dataSize += 3;
        offset += 3;
        activity.setOdometerValueMidnight(GeneralHelper.byteArrayToInt(buffer, 3));

        buffer = new byte[2];
        in.read(buffer);
        dataSize += 2;
        offset += 2;
        int nr = GeneralHelper.byteArrayToInt(buffer, 2);
        activity.getVuCardIWData().setNoOfVuCardIWRecords(nr);

        if (nr > 0) {
            // Each card insertion record is 129 bytes: 36 + 36 + 18 card + 4 + 4 + 3 + 1 slot + 4
            // + 3 + 1 nation + 14 registration + 4 + 1 flag.
            buffer = new byte[129];
            ArrayList<VuCardIWRecord> vuCardIWRecords = new ArrayList<VuCardIWRecord>();
            for (int i = 0; i < nr; i++) {
                VuCardIWRecord vuCardIWRecord = new VuCardIWRecord();
                in.read(buffer);
                dataSize += 129;
                offset = 0;

                vuCardIWRecord.getCardHolderName().setHolderSurname(getName());
                vuCardIWRecord.getCardHolderName().setHolderFirstNames(getName());
                vuCardIWRecord.setFullCardNumber(getFullCardNumber());
                vuCardIWRecord.setCardExpiryDate(getNumber(4));
                vuCardIWRecord.setCardInsertionTime(getNumber(4));
                vuCardIWRecord.setVehicleOdometerValueAtInsertion((int) getNumber(3));
                vuCardIWRecord.set_cardSlotNumber(buffer[offset]);
                vuCardIWRecord.setCardSlotNumber(GeneralHelper.getCardSlotNumber(buffer[offset++]));
                vuCardIWRecord.setCardWithdrawalTime(getNumber(4));
                vuCardIWRecord.setVehicleOdometerValueAtWithdrawal((int) getNumber(3));
                vuCardIWRecord.getPreviousVehicleInfo().getVehicleRegistartionIdentification().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
                vuCardIWRecord.getPreviousVehicleInfo().getVehicleRegistartionIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
                vuCardIWRecord.getPreviousVehicleInfo().getVehicleRegistartionIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
                vuCardIWRecord.getPreviousVehicleInfo().setCardWithdrawalTime(getNumber(4));
                vuCardIWRecord.set_manualInputFlag(buffer[offset]);
                vuCardIWRecord.setManualInputFlag(GeneralHelper.getManualInputFlag(buffer[offset]));
                vuCardIWRecords.add(vuCardIWRecord);
            }
            activity.getVuCardIWData().setVuCardIWRecords(vuCardIWRecords);
        }

        buffer = new byte[2];
        in.read(buffer);
        dataSize += 2;
        nr = GeneralHelper.byteArrayToInt(buffer, 2);
        activity.getVuActivityDailyData().setNoOfActivityChanges(nr);

        if (nr > 0) {
            ArrayList<ActivityChangeInfo> activityChangeInfos = new ArrayList<ActivityChangeInfo>();
            for (int i = 0; i < nr; i++) {
                // The 2-byte buffer that held the count is reused for each activity change record.
                in.read(buffer);
                dataSize += 2;
                activityChangeInfos.add(GeneralHelper.getVuActivityDailyRecord(buffer));
            }
            activity.getVuActivityDailyData().setActivityChangeInfos(activityChangeInfos);
        }

        buffer = new byte[1];
        in.read(buffer);
        dataSize++;
        nr = buffer[0];
        activity.getVuPlaceDailyWorkPeriodData().setNoOfPlaceRecords((short) (buffer[0] & 0xFF));

        if (nr > 0) {
            // Each place record is 28 bytes: card 18, entry time 4, entry type 1, country 1,
            // region 1 and odometer 3.
            buffer = new byte[28];
            ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords = new ArrayList<VuPlaceDailyWorkPeriodRecord>();
            for (int i = 0; i < nr; i++) {
                VuPlaceDailyWorkPeriodRecord vuPlaceDailyWorkPeriodRecord = new VuPlaceDailyWorkPeriodRecord();
                in.read(buffer);
                dataSize += 28;
                offset = 0;

                vuPlaceDailyWorkPeriodRecord.setFullCardNumber(getFullCardNumber());
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setEntryTime(getNumber(4));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().set_entryTypeDailyWorkPeriod(buffer[offset]);
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setEntryTypeDailyWorkPeriod(GeneralHelper.getWorkPeriod(buffer[offset++]));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().set_dailyWorkPeriodCountry((short) (buffer[offset] & 0xFF));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setDailyWorkPeriodCountry(GeneralHelper.getCountry(buffer[offset++]));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().set_dailyWorkPeriodRegion(buffer[offset]);
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setDailyWorkPeriodRegion(GeneralHelper.getCountry(buffer[offset++]));
                vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setVehicleOdometerValue((int) getNumber(3));

                vuPlaceDailyWorkPeriodRecords.add(vuPlaceDailyWorkPeriodRecord);
            }
            activity.getVuPlaceDailyWorkPeriodData().setVuPlaceDailyWorkPeriodRecords(vuPlaceDailyWorkPeriodRecords);
        }

        buffer = new byte[2];
        in.read(buffer);
        dataSize += 2;
        nr = GeneralHelper.byteArrayToInt(buffer, 2);
        activity.getVuSpecificConditionData().setNoOfSpecificConditionRecords(nr);

        if (nr > 0) {
            // Each specific condition record is 5 bytes: entry time 4 and type 1.
            buffer = new byte[5];
            ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords = new ArrayList<VuSpecificConditionRecord>();
            for (int i = 0; i < nr; i++) {
                VuSpecificConditionRecord vuSpecificConditionRecord = new VuSpecificConditionRecord();
                in.read(buffer);
                dataSize += 5;
                offset = 0;
                vuSpecificConditionRecord.setEntryTime(getNumber(4));
                vuSpecificConditionRecord.set_specificConditionType((short) (buffer[offset] & 0xFF));
                vuSpecificConditionRecord.setSpecificConditionType(GeneralHelper.getConditionType(buffer[offset]));
                vuSpecificConditionRecords.add(vuSpecificConditionRecord);
            }

            activity.getVuSpecificConditionData().setSpecificConditionRecords(vuSpecificConditionRecords);
        }

        buffer = new byte[128];
        in.read(buffer);

        // Verify the signature of Detail Activities data
        FileInputStream dataIn;
        dataIn = new FileInputStream(path);
        dataIn.skip(toSkip);
        byte[] data = new byte[dataSize];
        dataIn.read(data);
        dataIn.close();
        // toSkip moves past the data and the signature, which a following G1 section needs in
        // order to locate its signed bytes.
        toSkip += dataSize + 128;
        if (rsa == null) {
            if (!Error.contains(SignatureErrors.MissingOverviewData))
                Error.add(SignatureErrors.MissingOverviewData);
        } else if (rsa.checkSignature(data, buffer))
            signOk = true;
        else {
            signOk = false;
            if (!Error.contains(SignatureErrors.ActivitiesSignatureError))
                Error.add(SignatureErrors.ActivitiesSignatureError);
            // The day's date value times 1000 is kept so that callers can name the failing
            // activity section.
            ActivitySignError.add(activity.getTimeReal() * 1000L);
        }

        return activity;
    }

    //PROCESS OVERVIEW G2
    @SuppressWarnings("ConvertToTryWithResources")
    private Overview getOverview_G2(String path) throws IOException, GeneralSecurityException {
        signOk = false;

        Overview overview = new Overview();
        byte[] memberStateCert = new byte[194];
        byte[] vuCert = new byte[194];
        byte[] memberStateCert_G2 = null;
        byte[] vuCert_G2 = null;
        byte[] signature = null;
        int dataSize = 0;
        // Offset 2 is just past a two-byte tag at the start of the file; certificate lengths are
        // added to it as they are met.
        toSkip = 2;


        //GET DATA DEPENDING ON A RECORD TYPE EXTRACTED FROM HEADER OF EACH G2 DATA RECORD
        do {
            // This local length shadows the field, so the field helpers used in the cases below do
            // not disturb it.
            int length = extractG2Record(in);

            switch ((int) g2header.getRecType()) {

                //GET CARD SLOTS STATUS
                case 0x02:
                    dataSize += length;
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        buffer = new byte[g2header.getRecSize()];
                        in.read(buffer);
                        offset = 0;
                        overview.set_cardSlotsStatus(buffer[offset]);
                        overview.setCardSlotsStatus(GeneralHelper.getCardSlotsStatus(buffer[offset++]));
                    }
                    break;

                //GET TIME AND DATE
                case 0x03:
                    dataSize += length;
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        buffer = new byte[g2header.getRecSize()];
                        in.read(buffer);
                        offset = 0;
                        overview.setCurrentDateTime(getNumber(4));
                    }
                    break;

                //GET MEMBER STATE CERTIFICATE
                case 0x04:
                    // Certificate blocks are kept out of the signed data by moving its start past
                    // them. With a count above 1, only the last certificate record is kept.
                    toSkip += length;
                    memberStateCert_G2 = new byte[g2header.getRecSize()];
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        in.read(memberStateCert_G2);
                    }
                    break;

                //GET SIGNATURE
                case 0x08:
                    // The signature is not counted anywhere, and once this case runs the loop
                    // stops.
                    signature = new byte[g2header.getRecSize()];
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        in.read(signature);
                    }
                    break;

                //GET VEHICLE IDENTIFICATION NUMBER
                case 0x0A:
                    dataSize += length;
                    for (int i = 0; i < g2header.getRecCount(); i++) {

                        buffer = new byte[g2header.getRecSize()];
                        in.read(buffer);
                        // The record bytes are decoded with the platform default charset; with
                        // several records the last one is kept.
                        overview.setVehicleIdentificationNumber(new String(buffer));
                    }
                    offset += g2header.getRecSize() * g2header.getRecCount();
                    break;

                case 0x0B:
                    dataSize += length;
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        buffer = new byte[g2header.getRecSize()];

                        in.read(buffer);
                        offset = 0;
                        overview.getVehicleRegistrationIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
                    }
                    break;

                //GET VU CERTIFICATE
                case 0x0F:
                    toSkip += length;
                    vuCert_G2 = new byte[g2header.getRecSize()];
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        in.read(vuCert_G2);

                    }
                    break;

                //GET COMPANY LOCK
                case 0x10:
                    dataSize += length;
                    ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords = new ArrayList<VuCompanyLocksRecord>();
                    overview.getVuCompanyLocksData().setNoOfLocks(g2header.getRecCount());
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        buffer = new byte[g2header.getRecSize()];
                        in.read(buffer);
                        offset = 0;

                        VuCompanyLocksRecord vuCompanyLocksRecord = new VuCompanyLocksRecord();
                        vuCompanyLocksRecord.setLockInTime(getNumber(4));
                        vuCompanyLocksRecord.setLockOutTime(getNumber(4));
                        vuCompanyLocksRecord.setCompanyName(getName());
                        vuCompanyLocksRecord.setCompanyAddress(getAddress());
                        vuCompanyLocksRecord.setCompanyCardNumber(getFullCardNumberG2());
                        vuCompanyLocksRecords.add(vuCompanyLocksRecord);
                    }
                    overview.getVuCompanyLocksData().setVuCompanyLocksRecords(vuCompanyLocksRecords);
                    break;

                //GET CONTROL ACTIVITIES
                case 0x11:
                    dataSize += length;
                    ArrayList<VuControlActivityRecord> vuControlActivityRecords = new ArrayList<VuControlActivityRecord>();
                    overview.getVuControlActivityData().setNoOfControls(g2header.getRecCount());
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        buffer = new byte[g2header.getRecSize()];
                        in.read(buffer);
                        offset = 0;

                        VuControlActivityRecord vuControlActivityRecord = new VuControlActivityRecord();
                        // Control record fields: type 1, time 4, G2 card 19, then download period
                        // begin and end of 4 bytes each.
                        vuControlActivityRecord.setControlType(buffer[offset++]);
                        vuControlActivityRecord.setControlTime(getNumber(4));
                        vuControlActivityRecord.setControlCardNumber(getFullCardNumberG2());
                        vuControlActivityRecord.setDownloadPeriodBeginTime(getNumber(4));
                        vuControlActivityRecord.setDownloadPeriodEndTime(getNumber(4));
                        vuControlActivityRecords.add(vuControlActivityRecord);
                    }
                    overview.getVuControlActivityData().setVuControlActivityRecords(vuControlActivityRecords);
                    break;

                //GET DOWNLOADABLE PERIOD
                case 0x13:
                    dataSize += length;
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        buffer = new byte[g2header.getRecSize()];
                        in.read(buffer);
                        offset = 0;
                        overview.getVuDownloadablePeriod().setMinDownloadableTime(getNumber(4));
                        overview.getVuDownloadablePeriod().setMaxDownloadableTime(getNumber(4));
                    }
                    break;
                case 0x14:
                    dataSize += length;
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        buffer = new byte[g2header.getRecSize()];
                        in.read(buffer);
                        offset = 0;
                        // The download activity holds the downloading time 4, a G2 card 19 and a
                        // 36-byte name.
                        overview.getVuDownloadActivityData().setDownloadingTime(getNumber(4));
                        overview.getVuDownloadActivityData().setFullCardNumber(getFullCardNumberG2());
                        overview.getVuDownloadActivityData().setCompanyOrWorkshopName(getName());
                    }
                    break;

                case 0x24:
                    dataSize += length;
                    for (int i = 0; i < g2header.getRecCount(); i++) {
                        buffer = new byte[g2header.getRecSize()];
                        in.read(buffer);
                        offset = 0;
                        // The nation byte is stored both raw, read unsigned, and as country text,
                        // followed by the 14-byte registration number.
                        overview.getVehicleRegistrationIdentification().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
                        overview.getVehicleRegistrationIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
                        overview.getVehicleRegistrationIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
                    }
                    break;

                default:
                    // Any other record type is counted into the signed size.
                    dataSize += length;
            }

        }
        //CONTINUE UNTIL SIGNATURE DETECTED
        while (in.available() > 0 && g2header.getRecType() != 0x08);

        // The signed region is re-read from a new stream at toSkip for dataSize bytes, after the
        // loop has reached the signature.
        FileInputStream dataIn = new FileInputStream(path);
        dataIn.skip(toSkip);
        byte[] data = new byte[dataSize];
        dataIn.read(data);
        dataIn.close();

        //ecDSA here
        ecdsa = new ECDSA();
        // The certificates are tried against the normal check first and then against the test
        // check. Passing only the test check marks the overview not genuine and logs
        // TestTachograph, but leaves signOk true. The signature check below runs in every case and
        // can still clear signOk.
        if (ecdsa == null) {
            signOk = false;
            if (!Error.contains(SignatureErrors.MissingOverviewData))
                Error.add(SignatureErrors.MissingOverviewData);
        } else if (ecdsa.checkCertificates(memberStateCert_G2, vuCert_G2)) {
            signOk = true;
            overview.setGenuine(true);
        } else if (ecdsa.checkCertificates_Test(memberStateCert_G2, vuCert_G2)) {
            signOk = true;
            overview.setGenuine(false);
            if (!Error.contains(SignatureErrors.TestTachograph))
                Error.add(SignatureErrors.TestTachograph);
        } else {
            signOk = false;
            if (!Error.contains(SignatureErrors.CertificateError))
                Error.add(SignatureErrors.CertificateError);
        }

        // Verify the signature of overview data

        if (!(ecdsa.checkSignature(data, signature))) {
            // A failed signature overrides a successful certificate check.
            signOk = false;
            if (!Error.contains(SignatureErrors.OverViewError))
                Error.add(SignatureErrors.OverViewError);
        }
        return overview;
    }

    //PROCESS OVERVIEW
    private Overview getOverview(String path) throws IOException, GeneralSecurityException {

        signOk = false;
        Overview overview = new Overview();
        byte[] memberStateCert = new byte[194];
        byte[] vuCert = new byte[194];
        // 492 = 194 + 194 + 104. Adding 388 to toSkip steps over the certificate bytes, so the
        // signed region starts at the vehicle identification number.
        buffer = new byte[492];
        offset = 0;
        length = 194;
        toSkip += 388;
        in.read(buffer);
        // The fixed part is 104 bytes: VIN 17, nation 1, registration 14, current time 4,
        // downloadable period 8, slots 1, downloading time 4, card 18, name 36 and lock count 1.
        int dataSize = 104;
//		Copy the certificates of the member state and the V.U.
        System.arraycopy(buffer, offset, memberStateCert, 0, length);
        offset += length;
        System.arraycopy(buffer, offset, vuCert, 0, length);
        offset += length;
        length = 17;

//		Check the certificates of the V.U.
        rsa = new RSA();
        if (rsa == null) {
            if (!Error.contains(SignatureErrors.MissingOverviewData))
                Error.add(SignatureErrors.MissingOverviewData);
        } else if (rsa.checkCertificates(memberStateCert, vuCert)) {
            signOk = true;
            overview.setGenuine(true);
        } else if (rsa.checkCertificates_Test(memberStateCert, vuCert)) {
            signOk = true;
            overview.setGenuine(false);
            if (!Error.contains(SignatureErrors.TestTachograph))
                Error.add(SignatureErrors.TestTachograph);
        } else {
            signOk = false;
            if (!Error.contains(SignatureErrors.CertificateError))
                Error.add(SignatureErrors.CertificateError);
        }

        // The VIN is decoded with the platform default charset and is not trimmed.
        overview.setVehicleIdentificationNumber(new String(buffer, offset, length));
        offset += length;
        overview.getVehicleRegistrationIdentification().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
        overview.getVehicleRegistrationIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        overview.getVehicleRegistrationIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
        overview.setCurrentDateTime(getNumber(4));
        overview.getVuDownloadablePeriod().setMinDownloadableTime(getNumber(4));
        overview.getVuDownloadablePeriod().setMaxDownloadableTime(getNumber(4));

        // The card slot status byte is stored raw and as translated text.
        overview.set_cardSlotsStatus(buffer[offset]);
        overview.setCardSlotsStatus(GeneralHelper.getCardSlotsStatus(buffer[offset++]));
        overview.getVuDownloadActivityData().setDownloadingTime(getNumber(4));
        overview.getVuDownloadActivityData().setFullCardNumber(getFullCardNumber());
        overview.getVuDownloadActivityData().setCompanyOrWorkshopName(getName());

        // The company lock count is the last byte of the fixed part; offset is not advanced
        // because the buffer is replaced right after.
        short nr = (short) (buffer[offset] & 0xFF);
        overview.getVuCompanyLocksData().setNoOfLocks(nr);
//		OVEVIEW DATA - COMPANY LOCKS
        if (nr > 0) {
            // Each company lock record is 98 bytes: lock-in time 4, lock-out time 4, name 36,
            // address 36 and card number 18.
            buffer = new byte[98];
            ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords = new ArrayList<VuCompanyLocksRecord>();
            for (int i = 0; i < nr; i++) {
                VuCompanyLocksRecord vuCompanyLocksRecord = new VuCompanyLocksRecord();
                in.read(buffer);
                dataSize += 98;
                offset = 0;
                vuCompanyLocksRecord.setLockInTime(getNumber(4));
                vuCompanyLocksRecord.setLockOutTime(getNumber(4));
                vuCompanyLocksRecord.setCompanyName(getName());
                vuCompanyLocksRecord.setCompanyAddress(getAddress());
                vuCompanyLocksRecord.setCompanyCardNumber(getFullCardNumber());
                vuCompanyLocksRecords.add(vuCompanyLocksRecord);
            }
            overview.getVuCompanyLocksData().setVuCompanyLocksRecords(vuCompanyLocksRecords);
        }
        buffer = new byte[1];
        in.read(buffer);
        dataSize++;
        nr = (short) buffer[0];
        overview.getVuControlActivityData().setNoOfControls(nr);
//		OVEVIEW DATA - CONTROL ACTIVITIES
        if (nr > 0) {
            // Each control record is 31 bytes: type 1, time 4, card 18, download period begin 4
            // and end 4.
            buffer = new byte[31];
            ArrayList<VuControlActivityRecord> vuControlActivityRecords = new ArrayList<VuControlActivityRecord>();
            for (int i = 0; i < nr; i++) {
                VuControlActivityRecord vuControlActivityRecord = new VuControlActivityRecord();
                in.read(buffer);
                dataSize += 31;
                offset = 0;
                vuControlActivityRecord.setControlType(buffer[offset++]);
                vuControlActivityRecord.setControlTime(getNumber(4));
                vuControlActivityRecord.setControlCardNumber(getFullCardNumber());
                vuControlActivityRecord.setDownloadPeriodBeginTime(getNumber(4));
                vuControlActivityRecord.setDownloadPeriodEndTime(getNumber(4));
                vuControlActivityRecords.add(vuControlActivityRecord);
            }
            overview.getVuControlActivityData().setVuControlActivityRecords(vuControlActivityRecords);
        }
        // The 128-byte signature follows the last control record.
        buffer = new byte[128];
        in.read(buffer);

        // Verify the signature of overview Data
        FileInputStream dataIn;
        dataIn = new FileInputStream(path);
        dataIn.skip(toSkip);
        byte[] data = new byte[dataSize];
        dataIn.read(data);
        dataIn.close();
        // Leaves toSkip at the next section's tag for the G1 readers that follow.
        toSkip += dataSize + 128;
        if (rsa == null) {
            if (!Error.contains(SignatureErrors.MissingOverviewData))
                Error.add(SignatureErrors.MissingOverviewData);
        } else if (rsa.checkSignature(data, buffer))
            signOk = true;
        else {
            signOk = false;
            if (!Error.contains(SignatureErrors.OverViewError))
                Error.add(SignatureErrors.OverViewError);
        }
        return overview;
    }

    //GET FULL CARD NUMBER FOR G2
    private FullCardNumber getFullCardNumberG2() {

        FullCardNumber fullCardNumber = new FullCardNumber();

        fullCardNumber.set_cardType((short) (buffer[offset] & 0xFF));
        fullCardNumber.setCardType(GeneralHelper.getCardType(buffer[offset++]));

        fullCardNumber.set_cardIssuingMemberState((short) (buffer[offset] & 0xFF));
        fullCardNumber.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));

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
        // Steps over the one extra byte, giving each G2 card number 19 bytes against 18 for G1.
        offset += 1;
        fullCardNumber.setGeneration((short) 2);
        return fullCardNumber;
    }

    //GET FULL CARD NUMBER FOR G1
    private FullCardNumber getFullCardNumber() {
        FullCardNumber fullCardNumber = new FullCardNumber();

        fullCardNumber.set_cardType((short) (buffer[offset] & 0xFF));
        fullCardNumber.setCardType(GeneralHelper.getCardType(buffer[offset++]));
        fullCardNumber.set_cardIssuingMemberState((short) (buffer[offset] & 0xFF));
        fullCardNumber.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));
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

    //GET NAME
    private Name getName() throws UnsupportedEncodingException {
        Name name = new Name();
        byte codePage = buffer[offset++];
        // The raw byte passes through GeneralHelper.getCorrectCodePage before it forms the charset
        // name, and the corrected value is what gets stored.
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        name.setCodePage(codePage);
        length = 35;
        name.setName(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;
        return name;
    }

    //GET ADDRESS
    private Address getAddress() throws UnsupportedEncodingException {
        Address address = new Address();
        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        address.setCodePage(codePage);
        length = 35;
        address.setAddress(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;
        return address;
    }

    //GET VEHICLE REGISTRATION NUMBER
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

    //GET EXTENDED SERIAL NUMBER
    private ExtendedSerialNumber getExtendedSerialNumber() {
        ExtendedSerialNumber extendedSerialNumber = new ExtendedSerialNumber();
        extendedSerialNumber.setSerialNumber(getNumber(4));
        int month_1 = (buffer[offset] & 0xF0) >> 4;
        int month_2 = (buffer[offset++] & 0x0F);
        int year_1 = (buffer[offset] & 0xF0) >> 4;
        int year_2 = (buffer[offset++] & 0x0F);
        // The nibbles are joined as text without arithmetic, so bytes 0x07 and 0x19 give "07
        // 2019".
        extendedSerialNumber.setMonthYear(month_1 + "" + month_2 + " 20" + year_1 + year_2); // BCD -> decimal
        length = 1;
        extendedSerialNumber.setTypeOCTET(new String(buffer, offset, length));
        offset += length;
        extendedSerialNumber.setManufacturerCode(GeneralHelper.getManufacturer(buffer[offset++]));
        return extendedSerialNumber;
    }

    //GET VEHICLE REGISTRATION IDENTIFICATION
    private VehicleRegistrationIdentification getVehicleRegistartionIdentification() throws UnsupportedEncodingException {
        VehicleRegistrationIdentification vehicleRegistrationIdentification = new VehicleRegistrationIdentification();

        vehicleRegistrationIdentification.set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
        vehicleRegistrationIdentification.setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        vehicleRegistrationIdentification.setVehicleRegistrationNumber(getVehicleRegistrationNumber());
        // The three 2-byte constants are read in order w, k, l through getNumber(2).
        vehicleRegistrationIdentification.setwVehicleCharacteristicConstant((int) getNumber(2));
        vehicleRegistrationIdentification.setkConstantOfRecordingEquipment((int) getNumber(2));
        vehicleRegistrationIdentification.setlTyreCircumference((int) getNumber(2));
        length = 15;
        vehicleRegistrationIdentification.setTyreSize(new String(buffer, offset, length).trim());
        offset += length;
        vehicleRegistrationIdentification.setAuthorizedSpeed(buffer[offset++]);
        vehicleRegistrationIdentification.setOldOdometerValue((int) getNumber(3));
        vehicleRegistrationIdentification.setNewOdometerValue((int) getNumber(3));
        vehicleRegistrationIdentification.setOldTimeValue(getNumber(4));
        vehicleRegistrationIdentification.setNewTimeValue(getNumber(4));
        vehicleRegistrationIdentification.setNextCalibrationDate(getNumber(4));
        return vehicleRegistrationIdentification;
    }

    //PARSE BYTARRAY TO NUMER
    private long getNumber(int nr) {
        switch (nr) {
            case 2: {
                byte[] tempBuffer = new byte[2];
                System.arraycopy(buffer, offset, tempBuffer, 0, 2);
                offset += 2;
                return GeneralHelper.byteArrayToInt(tempBuffer, 2);
            }
            case 3: {
                byte[] odoBuffer = new byte[3];
                System.arraycopy(buffer, offset, odoBuffer, 0, 3);
                offset += 3;
                return GeneralHelper.byteArrayToInt(odoBuffer, 3);
            }
            case 4: {
                byte[] timeBuffer = new byte[4];
                System.arraycopy(buffer, offset, timeBuffer, 0, 4);
                offset += 4;
                return GeneralHelper.byteArrayToLong(timeBuffer);
            }
        }
        return 0;
    }

    /**
     * Returns the error list of the last parse itself, not a copy. Each parseFile call replaces it
     * with a new list.
     */
    public ArrayList getSignError() {
        return Error;
    }


    /**
     * Holds the date values times 1000 of activity sections, G1 or G2, whose signature failed in
     * the last parse.
     */
    public ArrayList getActivitySignError() {
        return ActivitySignError;
    }


    /**
     * Only meaningful after parseFile, because tachoDownload stays null until the first call.
     */
    public boolean isTestTachograph() {
        return !tachoDownload.isGenuine();
    }

    /**
     * True when the last parse found at least one span of bytes outside tagged sections.
     */
    public boolean hasOtherData() {
        return !Otherdataindex.isEmpty();

    }

    public ArrayList<int[]> getOtherDataIndex() {
        return Otherdataindex;
    }

    /**
     * Copies each recorded span [start, end) out of the file named by path, in the order the spans
     * were found. It opens a fresh stream per span and reassigns the in field. It needs a prior
     * parseFile, which supplies both path and the index.
     */
    public ArrayList<byte[]> getOtherData() throws IOException {
        ArrayList<byte[]> ret = new ArrayList<>();

        for (int[] position : Otherdataindex) {
            int startPosition = position[0];
            int endPosition = position[1];
            // The span length is end minus start. A span from 498 to 1000 yields a 502-byte array.
            int length = (endPosition - startPosition);
            byte[] data = new byte[length];
            in = new FileInputStream(path);
            in.skip(startPosition);
            in.read(data);
            in.close();
            ret.add(data);
            System.out.println();

        }
        return ret;
    }

}
