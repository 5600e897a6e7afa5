// Stand-in for ro.svt.comsmartcardio.SmartCardReader, one smart card reader on a serial port of the serial
// smart card reader library (no registry serves it). The reader is simulated: its card is a small card image,
// a properties file named by the system property comsmartcardio.card, e.g.
//     reader=Simulated Reader 1       (reader name, read when the reader is first listed)
//     present=yes                     (no = card taken out; a missing file is no card as well)
//     serial=0011223344556677         (8-byte card extended serial number, hex)
//     type=4                          (typeOfTachographCardId: 1 driver, 2 workshop, 3 control, 4 company)
// and, optionally, what the card's EF_Identification holds (without number the card has no such file):
//     number=DF00000012340000  memberState=13  authority=KBA  issue=2023-01-10  validityBegin=2023-01-10
//     expiry=2028-01-09  companyName=Demo Haulage  address=1 Depot Road  language=en
package ro.svt.comsmartcardio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class SmartCardReader extends CardTerminal {

    private final File image;
    private final String name;
    private SimulatedCard card;
    /** Counts the removals seen, so a card connected before a removal is no longer valid after it. */
    private int removals;

    SmartCardReader(File image, int number) {
        this.image = image;
        Properties p = read();
        name = p != null && !p.getProperty("reader", "").trim().isEmpty() ? p.getProperty("reader").trim() : "COM2PCSC Reader " + number;
    }

    private Properties read() {
        if (!image.isFile())
            return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(image)) {
            p.load(in);
            return p;
        } catch (IOException ex) {
            return null;
        }
    }

    /** The card image while a card is in the reader, else null. */
    synchronized Properties image() {
        Properties p = read();
        if (p == null || !p.getProperty("present", "yes").trim().matches("(?i)yes|true|1")) {
            removals++;
            return null;
        }
        return p;
    }

    synchronized int getRemovals() {
        return removals;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized Card connect(String protocol) throws CardException {
        String proto;
        if (protocol.equals("*") || protocol.equalsIgnoreCase("T=1"))
            proto = "T=1";
        else if (protocol.equalsIgnoreCase("T=0"))
            proto = "T=0";
        else
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        Properties p = image();
        if (p == null)
            throw Smartcardio.error("SCARD_E_NO_SMARTCARD");
        if (card != null && card.isValid() && (protocol.equals("*") || card.getProtocol().equals(proto)))
            return card;
        if (card != null)
            card.disconnect(false);
        card = new SimulatedCard(this, proto, p);
        return card;
    }

    @Override
    public boolean isCardPresent() throws CardException {
        return image() != null;
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) throws CardException {
        long end = System.currentTimeMillis() + timeout;
        while (isCardPresent() != present) {
            if (timeout != 0 && System.currentTimeMillis() >= end)
                return false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw Smartcardio.error("SCARD_E_CANCELLED");
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "COM2PCSC terminal " + name;
    }
}
