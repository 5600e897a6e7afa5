package com.norsazo.tachosafe.api.core.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsazo.tachosafe.api.core.helper.ParseTachoDownload.SignatureErrors;
import com.norsazo.tachosafe.api.models.legacy.TachoDownload;
import com.norsazo.tachosafe.api.models.legacy.card.DriverCard;
import com.norsazo.tachosafe.api.models.legacy.card.WorkshopCard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;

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
}
