package IxteNix;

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
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
        Main.messages = ResourceBundle.getBundle("Language/Language");
        Field logger = Main.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Main.CreateLogger("SmartCardReadersTest", tmp.getRoot().getPath() + File.separator));

        // A 0x77 company card record, read as MainConnection reads it.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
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
            new SmartCardReaders();
            assertEquals(1, SmartCardReaders.getRoot().getChildCount());
            SmartCardReader reader = (SmartCardReader) SmartCardReaders.getRoot().getChildAt(0);
            assertEquals("Simulated Reader 1", reader.getName());
            assertEquals("0011223344556677", reader.getCardnumberString());
            assertTrue(reader.isKnownCompanyCard());
            assertSame(servercard, reader.getCompanycard());
            assertSame(reader, servercard.getReader());
        } finally {
            // The serial reader goes away: the change thread drops it and ends.
            System.clearProperty("comsmartcardio.card");
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().startsWith("Card Change Thread"))
                    t.join(5000);
        }
        assertEquals(0, SmartCardReaders.getRoot().getChildCount());
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.getName().startsWith("Card Change Thread") && t.isAlive());
    }
}
