/*
 * Drives SmartCardReaders against a simulated reader whose card is described by a properties file
 * named in the comsmartcardio.card system property. A test builds the readers, and the change
 * thread each build starts keeps the static reader tree up to date. Clearing the property removes
 * the reader and makes that thread end. The tests cover linking a card's serial to a server
 * CompanyCard, inserting and removing the card, passing APDUs to it, and what happens when the
 * card service or the provider fails.
 */
package IxteNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;

/**
 * The reader tab job: the program's own SmartCardReaders lists the simulated reader (stand-in
 * ro.svt.comsmartcardio), reads the company card's serial and links it to the CompanyCard the
 * server sent in a 0x77 record.
 */
public class SmartCardReadersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsSimulatedCompanyCardAndMatchesServerCard() throws Exception {
        // Main's static message bundle and private logger are filled in here, with the log written
        // into the temporary folder, because no Main instance is built in this test.
        Main.messages = ResourceBundle.getBundle("Language/Language");
        Field logger = Main.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Main.CreateLogger("SmartCardReadersTest", tmp.getRoot().getPath() + File.separator));

        // A 0x77 company card record, read as MainConnection reads it.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        // The record has to follow the field order that CompanyCard's stream constructor reads.
        // Its eight serial bytes 00 11 22 33 44 55 66 77 are the same hex digits as
        // serial=0011223344556677 in the card file, and that match is what lets the reader find
        // this card.
        out.writeInt(7);
        out.write(new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77});
        out.write("B000000123456701".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(1500000000);
        out.writeInt(1500000000);
        out.writeInt(2000000000);
        out.writeByte(2);
        out.write("Authority\nTest Company\nStreet 1\nen\n".getBytes(StandardCharsets.UTF_8));
        CompanyCard servercard = new CompanyCard(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));

        File card = tmp.newFile("card.properties");
        Files.writeString(card.toPath(), "reader=Simulated Reader 1\npresent=yes\nserial=0011223344556677\ntype=4\n");
        System.setProperty("comsmartcardio.card", card.getPath());
        try {
            // Building SmartCardReaders lists the simulated reader as the only child of the static
            // root.
            new SmartCardReaders();
            assertEquals(1, SmartCardReaders.getRoot().getChildCount());
            SmartCardReader reader = (SmartCardReader) SmartCardReaders.getRoot().getChildAt(0);
            assertEquals("Simulated Reader 1", reader.getName());
            assertEquals("0011223344556677", reader.getCardnumberString());
            assertTrue(reader.isKnownCompanyCard());
            // assertSame checks that reader and CompanyCard point at each other as the very same
            // objects, in both directions.
            assertSame(servercard, reader.getCompanycard());
            assertSame(reader, servercard.getReader());
        } finally {
            // The serial reader goes away: the change thread drops it and ends.
            System.clearProperty("comsmartcardio.card");
            // Each thread whose name starts with "Card Change Thread" gets up to five seconds to
            // notice that the reader is gone and stop.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().startsWith("Card Change Thread"))
                    t.join(5000);
        }
        // The reader tree is static, so it must be empty here, or the tests that run after this
        // one would still see the removed reader.
        assertEquals(0, SmartCardReaders.getRoot().getChildCount());
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.getName().startsWith("Card Change Thread") && t.isAlive());
    }

    /** The simulated reader with a company card, read by the program's SmartCardReaders. */
    private SmartCardReaders readers() throws Exception {
        // Same setup as the first test, but the serial 8877665544332211 is the reverse of that
        // one. A test that uses this helper must match its server card against these bytes.
        // TemporaryFolder gives each test a new folder, so creating card.properties again does not
        // clash.
        Main.messages = ResourceBundle.getBundle("Language/Language");
        Field logger = Main.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Main.CreateLogger("SmartCardReadersTest", tmp.getRoot().getPath() + File.separator));
        File card = tmp.newFile("card.properties");
        Files.writeString(card.toPath(), "reader=Simulated Reader 1\npresent=yes\nserial=8877665544332211\ntype=4\n");
        System.setProperty("comsmartcardio.card", card.getPath());
        return new SmartCardReaders();
    }

    /** The reader goes away, and with it the change thread. */
    private static void removeReaders() throws InterruptedException {
        // Shared cleanup for the tests below: clearing the property removes the reader, then the
        // test waits up to five seconds for each change thread.
        System.clearProperty("comsmartcardio.card");
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Card Change Thread"))
                t.join(5000);
    }

    @Test
    public void cardOfACompanyNotLoadedIsShownAndTakenOut() throws Exception {
        try {
            // The CompanyCard is built after the readers, with serial bytes 0x88 to 0x11 that
            // equal the file's serial, so only CardInserted can link it to the reader.
            readers();
            // The server knows the card, but its company 4711 is not in the loaded list.
            CompanyCard servercard = new CompanyCard(new byte[]{(byte) 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11}, "B000000123456702", 4711);
            SmartCardReader reader = (SmartCardReader) SmartCardReaders.getRoot().getChildAt(0);
            reader.CardInserted();
            assertSame(servercard, reader.getCompanycard());
            // The label puts the reader name and the card number together, separated by " - ".
            assertEquals("Simulated Reader 1 - 1 - B000000123456702", reader.toString());

            // After CardRemoved the link is dropped, and the label ends with the bundle's NoCard
            // text instead of the card number.
            reader.CardRemoved();
            assertFalse(reader.isKnownCompanyCard());
            assertTrue(reader.toString().endsWith(Main.messages.getString("NoCard")));
        } finally {
            removeReaders();
        }
    }

    @Test
    public void commandsFromTheTachographReachTheCard() throws Exception {
        try {
            readers();
            SmartCardReader reader = (SmartCardReader) SmartCardReaders.getRoot().getChildAt(0);
            Logger log = Main.getLogger();
            // Select the tachograph application with the 0x20 prefix in front of the APDU.
            assertArrayEquals(new byte[]{(byte) 0x90, 0}, reader.getCommandResponseBytes(new byte[]{0x20, 0, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F}, log));

            // A T=0 card and a secure messaging update binary in the T=1 form (with Le).
            assertTrue(reader.ConnectToCard("T=0"));
            // With the T=0 connection open, the card is selected before the secure messaging
            // write.
            reader.getCommandResponseBytes(new byte[]{0, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F}, log);
            reader.getCommandResponseBytes(new byte[]{0, (byte) 0xA4, 0x02, 0x0C, 0x02, (byte) 0xC1, 0x00}, log);
            // The length byte 0x0A counts the ten data bytes 81 02 12 34 8E 04 00 00 00 00. The
            // trailing 0 is the Le byte, which is what makes this the T=1 form on a T=0 card.
            byte[] answer = reader.getCommandResponseBytes(new byte[]{0x0C, (byte) 0xD6, 0, 0, 0x0A, (byte) 0x81, 0x02, 0x12, 0x34, (byte) 0x8E, 0x04, 0, 0, 0, 0, 0}, log);
            assertTrue(reader.AnalyzeCardResponse(answer));
            // Reading two bytes back returns the 0x12 0x34 carried in the 0x81 field, followed by
            // 90 00, so the write reached the card.
            assertArrayEquals(new byte[]{0x12, 0x34, (byte) 0x90, 0}, reader.getCommandResponseBytes(new byte[]{0, (byte) 0xB0, 0, 0, 0x02}, log));
        } finally {
            removeReaders();
        }
    }

    @Test
    public void changeDetectionGoesOnAfterTheCardServiceStops() throws Exception {
        try {
            SmartCardReaders readers = readers();
            // The private fields cardchangeThread and cardchange are read by reflection so that
            // the running thread can be compared before and after the failure.
            Field thread = SmartCardReaders.class.getDeclaredField("cardchangeThread");
            thread.setAccessible(true);
            Thread before = (Thread) thread.get(readers);
            Field change = SmartCardReaders.class.getDeclaredField("cardchange");
            change.setAccessible(true);
            // The card service stops while the change thread waits for a change.
            ((SmartCardReaders.SmartCardReaderChange) change.get(readers)).setTerminals(new CardTerminals() {
                @Override
                public List<CardTerminal> list(CardTerminals.State state) {
                    return Collections.emptyList();
                }

                @Override
                public boolean waitForChange(long timeout) throws CardException {
                    throw new CardException("stopped", new CardException("SCARD_E_SERVICE_STOPPED"));
                }
            });
            // The old thread is given five seconds to end. After that, the field must hold a
            // different thread that is alive, so change detection carries on.
            before.join(5000);
            Thread after = (Thread) thread.get(readers);
            assertTrue(after != before && after.isAlive());
        } finally {
            removeReaders();
        }
    }

    @Test
    public void readersAreListedAgainAfterTheSerialProviderFailed() throws Exception {
        // A serial reader is there, but the provider name finds no PC/SC factory, so the
        // platform's default factory is used.
        Security.removeProvider("COM2PCSC");
        // A provider named COM2PCSC with no terminal factory is put at position 1.
        // UpdateSmartCardReaders only has to return without throwing.
        Security.insertProviderAt(new Provider("COM2PCSC", "1.0", "no terminal factory") {
        }, 1);
        try {
            SmartCardReaders readers = readers();
            readers.UpdateSmartCardReaders();
        } finally {
            // The fake provider is removed in finally, so the security provider list is back to
            // normal for later tests even when the test fails.
            Security.removeProvider("COM2PCSC");
            removeReaders();
        }
    }
}
