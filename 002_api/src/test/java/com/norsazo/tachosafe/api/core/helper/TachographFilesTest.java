package com.norsazo.tachosafe.api.core.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsazo.tachosafe.api.core.helper.ParseTachoDownload.SignatureErrors;
import com.norsazo.tachosafe.api.models.legacy.CardNumber;
import com.norsazo.tachosafe.api.models.legacy.TachoDownload;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.EventsFaults;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.VuEventRecord;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.VuFaultRecord;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.VuOverSpeedingEventRecord;
import com.norsazo.tachosafe.api.models.legacy.overview.Overview;
import com.norsazo.tachosafe.api.models.legacy.card.DriverCard;
import com.norsazo.tachosafe.api.models.legacy.card.WorkshopCard;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TachographFilesTest {

    private static final long TIME = 1700000000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KeyPair vu;
    private byte[] vuCert;

    @Before
    public void setUp() throws Exception {
        vu = TachoFiles.keyPair();
        vuCert = TachoFiles.certificate(vu.getPublic(), vu.getPrivate());
    }

    private String write(byte[] content) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    private ParseTachoDownload parse(byte[] download) throws Exception {
        ParseTachoDownload parser = new ParseTachoDownload();
        parser.parseFile(write(download));
        return parser;
    }

    private byte[] download(byte[] memberStateCert, byte[] cert) throws Exception {
        return TachoFiles.vuDownload(memberStateCert, cert, vu.getPrivate(), "WDB12345678901234", "B-XY 123", TIME, "ACME Transport", "VU-PART-1");
    }

    @Test
    public void parsesDriverCardIdentification() throws Exception {
        ParseDriverCard parser = new ParseDriverCard();
        DriverCard card = parser.parseFile(write(TachoFiles.driverCard(0x0D, "DF00001234560000", "Mustermann", "Max", TIME)));

        assertEquals("DF00001234560000", card.getIdentification().getCardIdentification().getCardNumber().getCardNumber());
        assertEquals(13, card.getIdentification().getCardIdentification().get_cardIssuingMemberState());
        assertEquals(TIME, card.getIdentification().getCardIdentification().getCardExpiryDate());
        assertEquals("Mustermann", card.getIdentification().getDriverCardHolderIdentification().getCardHolderName().getHolderSurname().getName());
        assertEquals("Max", card.getIdentification().getDriverCardHolderIdentification().getCardHolderName().getHolderFirstNames().getName());
        assertEquals("1980-05-15", card.getIdentification().getDriverCardHolderIdentification().getCardHolderBirthDate());
        // No certificates and no signatures: not signed, and the missing signatures are reported.
        assertFalse(card.isSigned());
        assertTrue(parser.getSignError().contains(ParseDriverCard.SignatureErrors.SignatureMissing));
    }

    @Test
    public void parsesWorkshopCardIdentification() throws Exception {
        ParseWorkshopCard parser = new ParseWorkshopCard();
        // EF 0522: two specific condition records (entry time, condition type).
        byte[] conditions = TachoFiles.ef(0x0522, 2, TachoFiles.cat(TachoFiles.num(TIME, 4), new byte[]{1}, TachoFiles.num(TIME + 60, 4), new byte[]{2}));
        WorkshopCard card = parser.parseFile(write(TachoFiles.cat(TachoFiles.workshopCard(0x0D, "W000009876540000", "Werkstatt Nord", "Schmidt", TIME), conditions)));

        assertEquals("W0000098765400", card.getIdentification().getCardIdentification().getCardNumber().getDriverIdentification());
        assertEquals("W000009876540000", card.getIdentification().getCardIdentification().getCardNumber().getCardNumber());
        assertEquals(2, card.getSpecificConditionRecords().size());
        assertEquals(TIME + 60, card.getSpecificConditionRecords().get(1).getEntryTime());
        assertEquals(TIME, card.getIdentification().getCardIdentification().getCardExpiryDate());
        assertEquals("Werkstatt Nord", card.getIdentification().getWorkshopCardHolderIdentification().getWorkshopName().getName());
        assertEquals("Schmidt", card.getIdentification().getWorkshopCardHolderIdentification().getCardHolderName().getHolderSurname().getName());
        assertFalse(card.isSigned());
    }

    @Test
    public void parsesVuDownloadAndChecksEachSectionSignature() throws Exception {
        ParseTachoDownload parser = new ParseTachoDownload();
        TachoDownload download = parser.parseFile(write(download(vuCert, vuCert)));

        assertEquals("WDB12345678901234", download.getOverview().getVehicleIdentificationNumber());
        assertEquals("B-XY 123", download.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber());
        assertEquals(TIME, download.getOverview().getCurrentDateTime());
        assertEquals("ACME Transport", download.getOverview().getVuDownloadActivityData().getCompanyOrWorkshopName().getName());
        assertEquals("VU-PART-1", download.getTechnicalData().getVuIdentification().getVuPartNumber());
        assertEquals("VU Maker", download.getTechnicalData().getVuIdentification().getVuManufacturerName().getName());
        assertEquals(TIME - 86400L * 300, download.getTechnicalData().getSensorPaired().getSensorPairingDateFirst());
        // The chain to a root fails, which also fails the overview; the other sections' signatures
        // hold with the key of the VU certificate.
        assertArrayEquals(new Object[]{SignatureErrors.CertificateError, SignatureErrors.OverViewError}, parser.getSignError().toArray());
        assertFalse(download.isSigned());
    }

    @Test
    public void embeddedRootsVerifyAsSelfSigned() throws Exception {
        ECDSA ecdsa = new ECDSA();
        assertTrue(ecdsa.checkCertificates(ecdsa.root_cert, ecdsa.root_cert));
        assertTrue(ecdsa.checkCertificates(ecdsa.root_cert_2, ecdsa.root_cert_2));
        assertTrue(ecdsa.checkCertificates_Test(ecdsa.root_cert_test, ecdsa.root_cert_test));
        assertFalse(ecdsa.checkCertificates(ecdsa.root_cert_test, ecdsa.root_cert_test));
    }

    @Test
    public void certificateNotSignedByItsIssuerFailsTheChain() throws Exception {
        ECDSA ecdsa = new ECDSA();
        // The member state certificate is the test root, but the card certificate is self-signed.
        assertFalse(ecdsa.checkCertificates_Test(ecdsa.root_cert_test, vuCert));
    }

    @Test
    public void downloadUnderTestRootIsReportedAsTestTachograph() throws Exception {
        byte[] testRoot = new ECDSA().root_cert_test;
        ParseTachoDownload parser = parse(download(testRoot, testRoot));

        assertTrue(parser.getSignError().contains(SignatureErrors.TestTachograph));
        assertFalse(parser.getSignError().contains(SignatureErrors.CertificateError));
        assertTrue(parser.isTestTachograph());
        // The sections were signed with another key than the one in the (test root) certificate.
        assertTrue(parser.getSignError().contains(SignatureErrors.OverViewError));
    }

    @Test
    public void alteredOrMissingSectionsAreReportedBySection() throws Exception {
        byte[] altered = download(vuCert, vuCert);
        altered[new String(altered, StandardCharsets.ISO_8859_1).indexOf("VU-PART-1")] = 'X';
        assertArrayEquals(new Object[]{SignatureErrors.CertificateError, SignatureErrors.OverViewError, SignatureErrors.TechnicalDataError},
                parse(altered).getSignError().toArray());

        byte[] full = download(vuCert, vuCert);
        // Cut the file at the technical data section: TREP 76 25, then the VuIdentification header.
        byte[] noTechnicalData = Arrays.copyOf(full, new String(full, StandardCharsets.ISO_8859_1).indexOf("\u0076\u0025\u0019\u0000\u007E"));
        assertArrayEquals(new Object[]{SignatureErrors.CertificateError, SignatureErrors.OverViewError, SignatureErrors.MissingTechnicalData},
                parse(noTechnicalData).getSignError().toArray());
    }

    @Test
    public void g2CardNumbersWithGenerationKeepTheFieldsAfterThem() throws Exception {
        byte[] a = TachoFiles.driverCardNumber(0x0D, "DA00000000000110", 2);
        byte[] b = TachoFiles.driverCardNumber(0x0D, "DB00000000000220", 1);
        byte[] c = TachoFiles.driverCardNumber(0x0D, "DC00000000000330", 2);
        byte[] d = TachoFiles.driverCardNumber(0x0D, "DD00000000000440", 2);
        byte[] times = TachoFiles.cat(TachoFiles.num(TIME, 4), TachoFiles.num(TIME + 60, 4));
        // VuFaultRecord (86), VuEventRecord (87, similar events 3), VuOverSpeedingEventRecord (32, similar events 4).
        byte[] fault = TachoFiles.cat(new byte[]{0x31, 1}, times, a, b, c, d);
        byte[] event = TachoFiles.cat(new byte[]{0x01, 1}, times, a, b, c, d, new byte[]{3});
        byte[] overSpeeding = TachoFiles.cat(new byte[]{0x07, 1}, times, new byte[]{95, 85}, a, new byte[]{4});
        byte[] events = TachoFiles.cat(TachoFiles.rec(0x18, fault), TachoFiles.rec(0x15, event), TachoFiles.rec(0x1A, new byte[9]),
                TachoFiles.rec(0x1B, overSpeeding), TachoFiles.rec(0x1E, 101));
        EventsFaults parsed = new ParseTachoDownload().parseFile(write(TachoFiles.cat(new byte[]{0x76, 0x23}, events,
                TachoFiles.rec(0x08, new byte[64])))).getEventsFaults();

        VuFaultRecord f = parsed.getVuFaultData().getVuFaultRecords().get(0);
        assertEquals("DB00000000000220", f.getCardNumberCodriverSlotBegin().getCardNumber().toString());
        assertEquals("DD00000000000440", f.getCardNumberCodriverSlotEnd().getCardNumber().toString());
        VuEventRecord e = parsed.getVuEventData().getVuEventRecords().get(0);
        assertEquals("DC00000000000330", e.getCardNumberDriverSlotEnd().getCardNumber().toString());
        assertEquals("DD00000000000440", e.getCardNumberCodriverSlotEnd().getCardNumber().toString());
        assertEquals(3, e.getSimilarEventsNumber());
        VuOverSpeedingEventRecord o = parsed.getVuOverSpeedingEventData().getVuOverSpeedingEventRecords().get(0);
        assertEquals("DA00000000000110", o.getCardNumberDriverSlotBegin().getCardNumber().toString());
        assertEquals(4, o.getSimilarEventsNumber());

        // The overview's last download record: card number with generation, then the company name.
        Overview overview = new ParseTachoDownload().parseFile(write(download(vuCert, vuCert))).getOverview();
        assertEquals(1, overview.getVuDownloadActivityData().getCompanyOrWorkshopName().getCodePage());
        assertEquals("ACME Transport", overview.getVuDownloadActivityData().getCompanyOrWorkshopName().getName());
    }

    @Test
    public void secondParseOfAParserStartsAfresh() throws Exception {
        ParseTachoDownload parser = new ParseTachoDownload();
        byte[] plain = download(vuCert, vuCert);
        parser.parseFile(write(TachoFiles.cat(plain, new byte[]{0x12, 0x34})));
        assertTrue(parser.hasOtherData());

        parser.parseFile(write(plain));
        assertFalse(parser.hasOtherData());
        assertTrue(parser.getOtherDataIndex().isEmpty());
        assertArrayEquals(new Object[]{SignatureErrors.CertificateError, SignatureErrors.OverViewError}, parser.getSignError().toArray());
    }

    @Test
    public void signaturesOnLargerCurvesVerify() throws Exception {
        String[][] curves = {{"brainpoolP384r1", "2B240303020801010B", "SHA384"}, {"brainpoolP512r1", "2B240303020801010D", "SHA512"}};
        byte[] data = "signed section".getBytes(StandardCharsets.ISO_8859_1);
        for (String[] curve : curves) {
            KeyPair key = TachoFiles.keyPair(curve[0]);
            byte[] cert = TachoFiles.certificate(key.getPublic(), key.getPrivate(), curve[1], curve[2]);
            ECDSA ecdsa = new ECDSA();
            // Not under a root, but the check takes the certificate's key for the signatures.
            assertFalse(ecdsa.checkCertificates(cert, cert));
            assertTrue(curve[0], ecdsa.checkSignature(data, TachoFiles.sign(key.getPrivate(), data, curve[2])));
        }
    }

    @Test
    public void driverCardReadsEveryGnssDrivingAndLoadTypeRecord() throws Exception {
        // EF 0524: newest pointer, then 18 byte records (time, GNSS place: time, accuracy, latitude, longitude; odometer).
        byte[] gnss = TachoFiles.ef(0x0524, 2, TachoFiles.cat(TachoFiles.num(1, 2),
                TachoFiles.num(TIME, 4), TachoFiles.num(TIME, 4), new byte[]{1}, TachoFiles.num(31000, 3), TachoFiles.num(8000, 3), TachoFiles.num(1500, 3),
                TachoFiles.num(TIME + 10800, 4), TachoFiles.num(TIME + 10800, 4), new byte[]{2}, TachoFiles.num(32000, 3), TachoFiles.num(9000, 3), TachoFiles.num(1700, 3)));
        // EF 0530: newest pointer, then 5 byte records (time, load type).
        byte[] loadTypes = TachoFiles.ef(0x0530, 2, TachoFiles.cat(TachoFiles.num(2, 2),
                TachoFiles.num(TIME, 4), new byte[]{1}, TachoFiles.num(TIME + 60, 4), new byte[]{2}, TachoFiles.num(TIME + 120, 4), new byte[]{1}));
        DriverCard card = new ParseDriverCard().parseFile(write(TachoFiles.cat(gnss, loadTypes)));

        assertEquals(2, card.getGnssContinuousDriving().getGnssContinuousDrivingRecords().size());
        assertEquals(TIME + 10800, card.getGnssContinuousDriving().getGnssContinuousDrivingRecords().get(1).getTimestamp());
        assertEquals(2, card.getGnssContinuousDriving().getGnssContinuousDrivingRecords().get(1).getGnssPlaceRecord().getGnssAccuracy());
        assertEquals(3, card.getLoadTypeEntries().getLoadTypeEntryRecords().size());
        assertEquals(TIME + 120, card.getLoadTypeEntries().getLoadTypeEntryRecords().get(2).getTimeStamp());
    }

    @Test
    public void driverCardReadsNewestActivityWhoseLengthFieldMeetsTheRingEnd() throws Exception {
        // A full ring of two day records: the newest starts 4, 3, 2 and 1 bytes before the ring end, so its
        // length field lies at the end, is split by the wrap, or lies at the ring start.
        byte[] older = TachoFiles.activityDay(0, TIME - 86400, 0x0000, 0x1960);
        byte[] newest = TachoFiles.activityDay(older.length, TIME, 0x0000, 0x18F0, 0x0A00);
        for (int before = 4; before >= 1; before--) {
            int ringSize = older.length + newest.length;
            byte[] ef = TachoFiles.ef(0x0504, 2, TachoFiles.activities(ringSize, newest.length - before, older, newest));
            DriverCard card = new ParseDriverCard().parseFile(write(ef));

            java.util.List<com.norsazo.tachosafe.api.models.legacy.card.ActivityDailyRecord> days = card.getCardDriverActivity().getActivityDailyRecords();
            assertEquals("newest record " + before + " bytes before the ring end", 2, days.size());
            assertEquals(TIME, days.get(1).getActivityRecordDate());
            assertEquals(0x0A00, ((com.norsazo.tachosafe.api.models.legacy.ActivityChangeInfo) days.get(1).getActivityChangeInfos().get(2)).getActivityChangeInfo());
        }
    }

    @Test
    public void rsaSignatureNeedsFullFiller() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair key = generator.generateKeyPair();
        RSA rsa = new RSA();
        // The key a successful certificate check would leave for the signatures.
        Field publicKey = RSA.class.getDeclaredField("publicKey");
        publicKey.setAccessible(true);
        publicKey.set(rsa, key.getPublic());

        byte[] data = "signed section".getBytes(StandardCharsets.ISO_8859_1);
        byte[] block = TachoFiles.cat(new byte[]{0, 1}, new byte[90], TachoFiles.hex("003021300906052B0E03021A05000414"),
                java.security.MessageDigest.getInstance("SHA-1").digest(data));
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
        // Filler of zeros instead of FF.
        assertFalse(rsa.checkSignature(data, cipher.doFinal(block)));
        Arrays.fill(block, 2, 92, (byte) 0xFF);
        assertTrue(rsa.checkSignature(data, cipher.doFinal(block)));
    }

    @Test
    public void fileTypeOfCardFileAndOfItsDownloadThroughTheVu() throws Exception {
        // EF ICC (25 bytes), then EF Application_Identification of a driver card (type 1).
        byte[] card = TachoFiles.cat(TachoFiles.ef(0x0002, 0, new byte[25]), TachoFiles.ef(0x0501, 0, new byte[]{1, 0, 1, 0, 0, 0, 0, 0, 0, 0}));
        assertEquals(2, GeneralHelper.getFileType(write(card), "card.ddd"));
        assertEquals(2, GeneralHelper.getFileType(write(TachoFiles.cat(new byte[]{0x76, 0x06}, card)), "card.ddd"));

        // Each call closes its file, whatever the file holds.
        File fds = new File("/proc/self/fd");
        Assume.assumeTrue(fds.isDirectory());
        String other = write(new byte[]{0x76, 0x05, 0, 0});
        int open = fds.list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(0, GeneralHelper.getFileType(other, "other.ddd"));
        }
        assertEquals(open, fds.list().length);
    }

    @Test
    public void cardNumberTextFollowsTheCardLayout() {
        assertEquals("DF00001234560000", new CardNumber("DF00001234560000").toString());
        // Driver: identification, replacement index, renewal index.
        CardNumber driver = new CardNumber("DF000012345600", (byte) '1', (byte) '0');
        assertEquals("DF00001234560010", driver.getCardNumber());
        assertEquals(driver.getCardNumber(), driver.toString());
        // Owner: identification, consecutive, replacement and renewal index.
        CardNumber owner = new CardNumber("C123456789012", (byte) '2', (byte) '3', (byte) '1');
        assertEquals("C123456789012123", owner.getCardNumber());
        assertEquals(owner.getCardNumber(), owner.toString());
    }

    @Test
    public void workshopCardReadsEveryCalibrationRecord() throws Exception {
        // EF 050A: total number, pointer to the newest record (its index), then three slots of which the first two are used.
        byte[] calibrations = TachoFiles.ef(0x050A, 0, TachoFiles.cat(TachoFiles.num(2, 2), new byte[]{1},
                TachoFiles.calibration(2, "WDB11111111111111", "B-AB 1", TIME - 86400), TachoFiles.calibration(4, "WDB22222222222222", "B-AB 2", TIME),
                new byte[105]));
        WorkshopCard card = new ParseWorkshopCard().parseFile(write(calibrations));

        assertEquals(2, card.getWorkshopCardCalibrationData().getWorkshopCardCalibrationRecords().size());
        assertEquals("WDB22222222222222", card.getWorkshopCardCalibrationData().getWorkshopCardCalibrationRecords().get(1).getVehicleIdentificationNumber());
    }

    @Test
    public void workshopCardActivityEndsAtNewestRecordAtRingStart() throws Exception {
        // The oldest record ends exactly at the ring end, the newest starts at the ring start and is followed
        // by an outdated record that the newest no longer reaches.
        byte[] older = TachoFiles.activityDay(0, TIME - 86400, 0x0000, 0x1960, 0x0A00, 0x1000, 0x0900, 0x1800, 0x0F00, 0x0800, 0x1700);
        byte[] newest = TachoFiles.activityDay(older.length, TIME, 0x0000, 0x18F0);
        byte[] outdated = TachoFiles.activityDay(newest.length, TIME - 86400 * 30, 0x0000);
        int ringSize = older.length + newest.length + outdated.length + 2;
        byte[] ef = TachoFiles.ef(0x0504, 0, TachoFiles.activities(ringSize, ringSize - older.length, older, newest, outdated));
        // The outdated record is no longer part of the chain: the pointer to the newest record names the ring start.
        ef[7] = 0;
        ef[8] = 0;
        WorkshopCard card = new ParseWorkshopCard().parseFile(write(ef));

        assertEquals(2, card.getCardDriverActivity().getActivityDailyRecords().size());
        assertEquals(TIME, card.getCardDriverActivity().getActivityDailyRecords().get(1).getActivityRecordDate());
    }

    @Test
    public void workshopCardReadsSecondGenerationVehiclesAndPlacesInTheirLayout() throws Exception {
        // Gen1 EF 0505 (31 byte records), then the Gen2 one (48 byte records, with the VIN).
        byte[] vehiclesGen1 = TachoFiles.ef(0x0505, 0, TachoFiles.cat(TachoFiles.num(0, 2), TachoFiles.vehicle(1000, 1200, TIME, "B-AB 1", null)));
        byte[] vehiclesGen2 = TachoFiles.ef(0x0505, 2, TachoFiles.cat(TachoFiles.num(1, 2), TachoFiles.vehicle(1000, 1200, TIME, "B-AB 1", "WDB11111111111111"),
                TachoFiles.vehicle(5000, 5300, TIME + 86400, "B-AB 2", "WDB22222222222222")));
        // Gen2 EF 0506: a 2 byte pointer, then 21 byte place records (entry, type, country, region, odometer, GNSS place).
        byte[] placesGen2 = TachoFiles.ef(0x0506, 2, TachoFiles.cat(TachoFiles.num(1, 2),
                TachoFiles.num(TIME, 4), new byte[]{0, 0x0D, 0}, TachoFiles.num(1000, 3), TachoFiles.num(TIME, 4), new byte[]{1}, TachoFiles.num(31000, 3), TachoFiles.num(8000, 3),
                TachoFiles.num(TIME + 36000, 4), new byte[]{1, 0x0D, 0}, TachoFiles.num(1200, 3), TachoFiles.num(TIME + 36000, 4), new byte[]{1}, TachoFiles.num(31000, 3), TachoFiles.num(8000, 3)));
        WorkshopCard card = new ParseWorkshopCard().parseFile(write(TachoFiles.cat(vehiclesGen1, vehiclesGen2, placesGen2)));

        assertEquals(2, card.getCardVehiclesUsed().getCardVehicleRecords().size());
        assertEquals(5000, card.getCardVehiclesUsed().getCardVehicleRecords().get(1).getVehicleOdometerBegin());
        assertEquals("B-AB 2", card.getCardVehiclesUsed().getCardVehicleRecords().get(1).getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber());
        assertEquals(2, card.getCardPlaceDailyWorkPeriod().getPlaceRecords().size());
        assertEquals(1200, card.getCardPlaceDailyWorkPeriod().getPlaceRecords().get(1).getVehicleOdometerValue());
    }
}
