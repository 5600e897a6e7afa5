// Part of the stand-in for the serial smart card reader library ro.svt.comsmartcardio (no registry serves it):
// the simulated tachograph company card in a SmartCardReader. It holds the files of a first generation card
// (EF_ICC and EF_IC in the MF; the tachograph DF with Application_Identification, the two certificates,
// Identification and Company_Activity_Data), filled from the card image, and answers SELECT, READ BINARY and
// UPDATE BINARY from them. The authentication commands get well-formed answers of the usual lengths; it does
// no cryptography (random bytes stand where signatures, challenges and MACs would be).
package ro.svt.comsmartcardio;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Plays the Card that a SmartCardReader hands out: a connected Card's basic channel routes every
 * APDU through process, which answers from in-memory files built from the card image, and the card
 * turns invalid once disconnected or once the reader counts a removal.
 */
class SimulatedCard extends Card {

    private static final byte[] TACHO_AID = {(byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};
    private static final int MF = 0x3F00, TACHO = 0x0500;
    private static final SecureRandom random = new SecureRandom();

    private final SmartCardReader reader;
    private final String protocol;
    private final int removals;
    private final Map<Integer, Map<Integer, byte[]>> files = new HashMap<>();
    private final CardChannel channel = new Channel();
    private boolean connected = true;
    private int df = MF;
    private byte[] ef;

    SimulatedCard(SmartCardReader reader, String protocol, Properties image) throws CardException {
        this.reader = reader;
        this.protocol = protocol;
        this.removals = reader.getRemovals();
        byte[] serial, identification;
        int type;
        try {
            serial = Arrays.copyOf(HexFormat.of().parseHex(image.getProperty("serial", "").trim()), 8);
            type = Integer.parseInt(image.getProperty("type", "4").trim());
            identification = identification(image);
        } catch (IllegalArgumentException | java.time.DateTimeException ex) {
            throw Smartcardio.error("SCARD_W_UNRESPONSIVE_CARD");
        }
        byte[] icc = new byte[25];
        System.arraycopy(serial, 0, icc, 1, 8);
        Map<Integer, byte[]> mf = new HashMap<>();
        mf.put(0x0002, icc);
        mf.put(0x0005, new byte[8]);
        files.put(MF, mf);
        int records = 200;
        Map<Integer, byte[]> tacho = new HashMap<>();
        tacho.put(0x0501, new byte[]{(byte) type, 0, 0, (byte) (records >> 8), (byte) records});
        tacho.put(0xC100, new byte[194]);
        tacho.put(0xC108, new byte[194]);
        if (identification != null)
            tacho.put(0x0520, identification);
        tacho.put(0x050C, new byte[2 + records * 46]);
        files.put(TACHO, tacho);
    }

    /**
     * Card identification (65 bytes) and company card holder identification (74 bytes), or null when the
     * image names no card number: then the card has no EF_Identification.
     */
    private static byte[] identification(Properties image) {
        String number = image.getProperty("number", "").trim();
        if (number.isEmpty())
            return null;
        byte[] id = new byte[139];
        id[0] = (byte) Integer.parseInt(image.getProperty("memberState", "0").trim());
        Arrays.fill(id, 1, 17, (byte) ' ');
        byte[] b = number.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, id, 1, Math.min(16, b.length));
        name(id, 17, image.getProperty("authority", ""));
        date(id, 53, image.getProperty("issue", ""));
        date(id, 57, image.getProperty("validityBegin", ""));
        date(id, 61, image.getProperty("expiry", ""));
        name(id, 65, image.getProperty("companyName", ""));
        name(id, 101, image.getProperty("address", ""));
        b = (image.getProperty("language", "").trim() + "  ").getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, id, 137, 2);
        return id;
    }

    /** A date yyyy-mm-dd as 4-byte seconds since 1970 (UTC); none leaves zero. */
    private static void date(byte[] id, int offset, String date) {
        if (date.trim().isEmpty())
            return;
        long seconds = java.time.LocalDate.parse(date.trim()).atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond();
        for (int i = 0; i < 4; i++)
            id[offset + i] = (byte) (seconds >> (24 - 8 * i));
    }

    /** A 36-byte name: code page byte (1 = ISO 8859-1), then the text padded with spaces. */
    private static void name(byte[] id, int offset, String text) {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        id[offset] = 1;
        Arrays.fill(id, offset + 1, offset + 36, (byte) ' ');
        System.arraycopy(b, 0, id, offset + 1, Math.min(35, b.length));
    }

    boolean isValid() {
        return connected && reader.getRemovals() == removals;
    }

    @Override
    public ATR getATR() {
        // Each card reports the same fixed ATR whatever its image holds, where a real card reports
        // its own.
        return new ATR(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public CardChannel getBasicChannel() {
        check();
        return channel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw Smartcardio.error("SCARD_E_UNSUPPORTED_FEATURE");
    }

    /**
     * Unlike javax.smartcardio, where beginExclusive gives the caller exclusive access to the card
     * until endExclusive, this stub takes no lock at all and only throws IllegalStateException
     * once the card is disconnected.
     */
    @Override
    public void beginExclusive() throws CardException {
        check();
    }

    @Override
    public void endExclusive() throws CardException {
        check();
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw Smartcardio.error("SCARD_E_UNSUPPORTED_FEATURE");
    }

    @Override
    public void disconnect(boolean reset) throws CardException {
        // The reset argument is ignored here, whereas javax.smartcardio resets the card when it is
        // true; the card is only marked disconnected.
        connected = false;
    }

    private void check() {
        if (!connected)
            throw new IllegalStateException("Card has been disconnected");
    }

    private synchronized ResponseAPDU process(CommandAPDU c) throws CardException {
        check();
        if (reader.image() == null || !isValid())
            throw Smartcardio.error("SCARD_W_REMOVED_CARD");
        if ((c.getCLA() & 0x0C) == 0)
            return plain(c.getINS(), c.getP1(), c.getP2(), c.getData(), c.getNe());
        // Secure messaging: the plain value (81) or cryptogram (87) and Le (97) are taken out of the data
        // objects, and the answer is wrapped the same way, with a blank checksum.
        byte[] data = new byte[0];
        int ne = 0;
        byte[] d = c.getData();
        for (int i = 0; i + 1 < d.length; ) {
            int tag = d[i] & 0xFF, len = d[i + 1] & 0xFF, at = i + 2;
            if (len == 0x81) {
                len = d[i + 2] & 0xFF;
                at++;
            }
            byte[] value = Arrays.copyOfRange(d, at, Math.min(d.length, at + len));
            if (tag == 0x81)
                data = value;
            else if (tag == 0x87 && value.length > 0)
                data = Arrays.copyOfRange(value, 1, value.length);
            else if (tag == 0x97 && value.length == 1)
                ne = value[0] == 0 ? 256 : value[0] & 0xFF;
            i = at + len;
        }
        ResponseAPDU r = plain(c.getINS(), c.getP1(), c.getP2(), data, ne);
        if (r.getSW() != 0x9000)
            return r;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] rd = r.getData();
        if (rd.length > 0) {
            out.write(0x81);
            if (rd.length > 127)
                out.write(0x81);
            out.write(rd.length);
            out.writeBytes(rd);
        }
        out.writeBytes(new byte[]{(byte) 0x99, 2, (byte) 0x90, 0, (byte) 0x8E, 4, 0, 0, 0, 0, (byte) 0x90, 0});
        return new ResponseAPDU(out.toByteArray());
    }

    private ResponseAPDU plain(int ins, int p1, int p2, byte[] data, int ne) {
        switch (ins) {
            case 0xA4: // SELECT FILE
                if (p1 == 0x04) {
                    if (!Arrays.equals(data, TACHO_AID))
                        return sw(0x6A82);
                    df = TACHO;
                    ef = null;
                    return sw(0x9000);
                }
                if (data.length != 2)
                    return sw(0x6700);
                int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                if (fid == MF || fid == TACHO) {
                    df = fid;
                    ef = null;
                    return sw(0x9000);
                }
                byte[] file = files.get(df).get(fid);
                if (file == null)
                    return sw(0x6A82);
                ef = file;
                return sw(0x9000);
            case 0xB0: // READ BINARY
                if (ef == null)
                    return sw(0x6986);
                int offset = ((p1 & 0x7F) << 8) | p2;
                if (offset > ef.length)
                    return sw(0x6B00);
                int n = Math.min(ne == 0 ? 256 : ne, ef.length - offset);
                return answer(Arrays.copyOfRange(ef, offset, offset + n));
            case 0xD6: // UPDATE BINARY
                if (ef == null)
                    return sw(0x6986);
                offset = ((p1 & 0x7F) << 8) | p2;
                if (offset + data.length > ef.length)
                    return sw(0x6700);
                System.arraycopy(data, 0, ef, offset, data.length);
                return sw(0x9000);
            case 0x84: // GET CHALLENGE
                return answer(randomBytes(ne == 0 ? 8 : ne));
            case 0x88: // INTERNAL AUTHENTICATE
                return answer(randomBytes(ne == 0 ? 128 : ne));
            case 0x2A: // PERFORM SECURITY OPERATION: a signature is 128 bytes, the other operations return nothing
                return p1 == 0x9E ? answer(randomBytes(128)) : sw(0x9000);
            case 0x86: // GENERAL AUTHENTICATE: an empty dynamic authentication data object
                return answer(new byte[]{0x7C, 0});
            case 0x22: // MANAGE SECURITY ENVIRONMENT
            case 0x82: // EXTERNAL AUTHENTICATE
                return sw(0x9000);
            case 0xC0: // GET RESPONSE: answers are given whole, nothing is left to fetch
                return sw(0x6985);
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static ResponseAPDU answer(byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) 0x90;
        return new ResponseAPDU(r);
    }

    private static ResponseAPDU sw(int sw) {
        return new ResponseAPDU(new byte[]{(byte) (sw >> 8), (byte) sw});
    }

    private class Channel extends CardChannel {
        @Override
        public Card getCard() {
            return SimulatedCard.this;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            return process(command);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] c = new byte[command.remaining()];
            command.get(c);
            byte[] r = process(new CommandAPDU(c)).getBytes();
            response.put(r);
            return r.length;
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    }
}
