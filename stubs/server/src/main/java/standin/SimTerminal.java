/*
 * Stand-in for one remote download terminal (node 4) and the vehicle unit it is plugged into
 * (node 5, reached over CAN), as the program's server relays them: online state, status, the
 * remote-authentication dialogue (APDUs relayed to the program's company card), downloads it
 * keeps in its memory (the configured vehicle-unit file and the files of the driver cards in its
 * slots, served in chunks of 255 bytes), erase, configuration sections, AP list, log file,
 * firmware upload and restart. Everything it answers comes from its configuration lines
 * (terminal.N.*) and from the requests.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

final class SimTerminal {

    static final int TACHO = 1, CARD1 = 2, CARD2 = 4;

    private final StandInServer srv;
    final String id;
    int company, state, type, nation, cardCount;
    long fw, lastOnline, tachoDownloaded, tachoStart, tachoDays, cardDownloaded, cardInterval;
    boolean roaming, ignition, front, busy, denied;
    String vrn, name, vin, lastCard1, lastCard2, companyCard, serverAddress, serverPort;
    private final Path vuFile, logFile, fwDir;
    private final String slot1, slot2;
    private final Map<Integer, byte[]> config = new HashMap<>();
    private boolean apUseOpen;
    private final List<byte[]> ap = new ArrayList<>();
    private final List<byte[]> apdus = new ArrayList<>();
    private final long fwMax;

    /** What the terminal holds in memory, and which of it is new (not yet confirmed with 3D). */
    private int stored, pending;
    private long tachoTime, tachoFrom, tachoTo, card1Time, card2Time, downloadStarted;
    private Session session;
    private final StringBuilder events = new StringBuilder();

    // state of the running dialogues
    private final byte[][] channel = new byte[11][];
    private final int[] chunk = new int[11], lastSeq = new int[11];
    private int apduIndex, requested;
    private boolean authenticated;
    private long reqFrom, reqTo;
    private ByteArrayOutputStream fwData;
    private long fwSize, fwCrc;
    private int fwBlock;
    private byte[] apSetHeader;
    private final List<byte[]> apNew = new ArrayList<>();

    SimTerminal(StandInServer srv, String p) {
        this.srv = srv;
        id = srv.get(p + "id", "");
        company = Integer.parseInt(srv.get(p + "company", "0"));
        state = Integer.parseInt(srv.get(p + "state", "1"));
        roaming = Boolean.parseBoolean(srv.get(p + "roaming", "false"));
        ignition = Boolean.parseBoolean(srv.get(p + "ignition", "true"));
        type = Integer.parseInt(srv.get(p + "type", "4"));
        fw = Long.parseLong(srv.get(p + "fw", "31"));
        front = Boolean.parseBoolean(srv.get(p + "front", "false"));
        busy = Boolean.parseBoolean(srv.get(p + "busy", "false"));
        denied = Boolean.parseBoolean(srv.get(p + "denied", "false"));
        name = srv.get(p + "name", id);
        vrn = srv.get(p + "vrn", "");
        vin = srv.get(p + "vin", "");
        nation = Integer.parseInt(srv.get(p + "nation", "0"));
        lastOnline = StandInServer.time(srv.get(p + "lastOnline", "now"));
        tachoDownloaded = StandInServer.time(srv.get(p + "tachoDownloaded", "0"));
        tachoStart = StandInServer.time(srv.get(p + "tachoStart", "0"));
        tachoDays = Long.parseLong(srv.get(p + "tachoDays", "0"));
        cardDownloaded = StandInServer.time(srv.get(p + "cardDownloaded", "0"));
        cardInterval = Long.parseLong(srv.get(p + "cardInterval", "86400"));
        cardCount = Integer.parseInt(srv.get(p + "cardCount", "0"));
        slot1 = srv.get(p + "slot1", "");
        slot2 = srv.get(p + "slot2", "");
        lastCard1 = srv.get(p + "lastCard1", slot1);
        lastCard2 = srv.get(p + "lastCard2", slot2);
        companyCard = srv.get(p + "companyCard", "");
        serverAddress = srv.get(p + "server", "");
        serverPort = srv.get(p + "port", "");
        String f = srv.get(p + "vu.file", "");
        vuFile = f.isEmpty() ? null : srv.baseDir.resolve(f);
        f = srv.get(p + "logfile", "");
        logFile = f.isEmpty() ? null : srv.baseDir.resolve(f);
        fwDir = srv.baseDir.resolve(srv.get("firmware.dir", "firmware"));
        fwMax = Long.parseLong(srv.get(p + "fw.maxsize", "4194304"));
        for (int s = 0; s < 16; s++) {
            String c = srv.get(p + "config." + s, "");
            if (!c.isEmpty()) {
                config.put(s, StandInServer.hex(c));
            }
        }
        apUseOpen = Boolean.parseBoolean(srv.get(p + "ap.useopen", "false"));
        for (int i = 1; i < 256; i++) {
            // "SSID,password": the record is both strings, each ended with a 0 byte
            String a = srv.get(p + "ap." + i, "");
            if (!a.isEmpty()) {
                String[] sp = a.split(",", 2);
                ap.add((sp[0] + "\0" + (sp.length > 1 ? sp[1] : "") + "\0").getBytes(StandardCharsets.UTF_8));
            }
        }
        // APDUs the vehicle unit sends to the company card during remote authentication:
        // select the tachograph application, select EF Identification, read it with secure messaging
        for (String a : srv.get(p + "vu.apdus", "00A4040C06FF544143484F;00A4020C020520;0CB000000997018B8E040000000000").split("[;,]")) {
            if (!a.trim().isEmpty()) {
                apdus.add(StandInServer.hex(a));
            }
        }
        long now = System.currentTimeMillis() / 1000;
        for (String s : srv.get(p + "stored", "").split("[,; ]+")) {
            stored |= s.equals("tacho") && vuFile != null ? TACHO : s.equals("card1") && card(1) != null ? CARD1 : s.equals("card2") && card(2) != null ? CARD2 : 0;
        }
        pending = stored;
        tachoTime = card1Time = card2Time = StandInServer.time(srv.get(p + "stored.time", String.valueOf(now - now % 60)));
        tachoTo = tachoTime - tachoTime % 86400;
        tachoFrom = tachoTo - Math.max(0, Long.parseLong(srv.get("company." + company + ".tachoDays", "90")) - 1) * 86400;
    }

    @Override
    public String toString() {
        return id + " company " + company + " state " + state + " type " + type + " fw " + fw + (front ? " front-download" : "")
                + " stored " + stored + " new " + pending + (session != null ? " (session open)" : "");
    }

    synchronized boolean attach(Session s) {
        if (session != null && session != s) {
            return false;
        }
        session = s;
        authenticated = false;
        lastOnline = System.currentTimeMillis() / 1000;
        return true;
    }

    synchronized void detach(Session s) {
        if (session == s) {
            session = null;
        }
    }

    void log(String s) {
        if (!s.startsWith(id)) { // the client's own log lines (id first) are already printed by Session
            StandInServer.log("terminal " + id + ": " + s);
        }
        synchronized (events) {
            events.append(java.time.LocalDateTime.now().withNano(0)).append(' ').append(s).append('\n');
        }
    }

    private StandInServer.DriverCard card(int slot) {
        String n = slot == 1 ? slot1 : slot2;
        StandInServer.DriverCard d = n.isEmpty() ? null : srv.driver(n);
        return d != null && d.file != null && Files.exists(d.file) ? d : null;
    }

    // ---------------------------------------------------------------- records for the lists and pushes

    byte[] record(int serverVersion) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeByte(state | (roaming ? 0x80 : 0));
            d.writeInt(company);
            d.writeInt((int) lastOnline);
            d.writeInt((int) tachoDownloaded);
            d.writeInt((int) tachoStart);
            d.writeInt((int) tachoDays);
            d.writeInt((int) cardDownloaded);
            d.writeInt((int) fw);
            d.writeByte(nation);
            d.writeInt((int) cardInterval);
            d.writeInt(cardCount);
            String lines = String.join("\n", id, vrn, name, vin, lastCard1, lastCard2, companyCard, serverAddress, serverPort) + "\n";
            d.write(lines.getBytes(StandardCharsets.UTF_8));
            if (serverVersion >= 3) {
                d.writeByte(type);
                d.writeByte(front ? 1 : 0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    /** Payload of the online push 12: id, state, type with roaming/front-download bits, firmware. */
    byte[] onlineRecord() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(StandInServer.fixed(id, 17, 0));
        b.write(state & 0x7f);
        b.write((type & 0x0f) | (roaming ? 0x10 : 0) | (front ? 0x20 : 0));
        b.writeBytes(Session.be32(fw));
        return b.toByteArray();
    }

    /** Driver card record 88: be32 company, be32 last download, be32 expiry, u8 display error, lines number, last name, first name, terminal. */
    static byte[] driverCardRecord(StandInServer.DriverCard d) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(Session.be32(d.company));
        b.writeBytes(Session.be32(d.lastDownload));
        b.writeBytes(Session.be32(d.expiry));
        b.write(d.displayError ? 1 : 0);
        b.writeBytes((String.join("\n", d.number, d.surname, d.firstName, d.lastTerminal) + "\n").getBytes(StandardCharsets.UTF_8));
        return b.toByteArray();
    }

    /** Status 67: state, flags, log progress, le32 size and saved bytes of the running download, le32 activity day. */
    private byte[] statusRecord() {
        byte[] r = new byte[15];
        r[0] = (byte) (state | (roaming ? 0x80 : 0));
        long size = 0, saved = 0;
        if (state == 2 && downloadStarted > 0) {
            size = vuFile != null ? vuFile.toFile().length() : 0;
            saved = Math.min(size, size * (System.currentTimeMillis() - downloadStarted) / Math.max(1, srv.downloadDelay));
            r[1] |= 0x01;
        }
        r[1] |= ((stored & TACHO) != 0 ? 0x02 : 0) | ((stored & (CARD1 | CARD2)) != 0 ? 0x04 : 0);
        le32(r, 3, size);
        le32(r, 7, saved);
        le32(r, 11, tachoFrom);
        return r;
    }

    // ---------------------------------------------------------------- frames relayed to the terminal

    synchronized void handle(Session s, int src, int dst, int param, int seq, byte[] p) {
        if (dst == 5) {
            vehicleUnit(s, p);
            return;
        }
        if (dst == 7 || dst == 8 || dst == 9) {
            data(s, dst, seq);
            return;
        }
        if (dst == 10) {
            firmware(s, param, seq, p);
            return;
        }
        switch (param) {
            case 0x60:
                s.send(4, 2, 0x61, 0, new byte[]{(byte) (state | (roaming ? 0x80 : 0)), (byte) (pending | (ignition ? 8 : 0))});
                break;
            case 0x66:
                s.send(4, 2, 0x67, 0, statusRecord());
                break;
            case 0x30:
                startDownload(p);
                break;
            case 0x3D:
                log("download confirmed, new data " + pending + " cleared");
                pending = 0;
                state = 1;
                s.send(4, 2, 0x39, 0, new byte[0]);
                break;
            case 0x3E:
                log("download aborted");
                state = 1;
                s.send(4, 2, 0x3F, 0, new byte[0]);
                break;
            case 0x32:
                log("the program reports failed authentication");
                state = 1;
                break;
            case 0x46:
            case 0x48:
            case 0x4A:
            case 0x4C: {
                int bits = param == 0x46 ? TACHO : param == 0x48 ? CARD1 : param == 0x4A ? CARD2 : TACHO | CARD1 | CARD2;
                stored &= ~bits;
                pending &= ~bits;
                log("erased " + bits);
                s.send(4, 2, param + 1, 0, new byte[0]);
                break;
            }
            case 0x50:
                log("restart");
                s.send(4, 2, 0x51, 0, new byte[0]);
                lastOnline = System.currentTimeMillis() / 1000;
                break;
            case 0x56: {
                int section = p.length > 0 ? p[0] : 0;
                byte[] data = config.getOrDefault(section, new byte[0]);
                byte[] r = new byte[data.length + 1];
                r[0] = (byte) section;
                System.arraycopy(data, 0, r, 1, data.length);
                s.send(4, 2, 0x57, 0, r);
                break;
            }
            case 0x58: {
                int section = p.length > 0 ? p[0] : 0;
                boolean ok = p.length > 1 && config.containsKey(section);
                if (ok) {
                    config.put(section, Arrays.copyOfRange(p, 1, p.length));
                    if (section == 5) {
                        log("serial number changed to " + new String(p, 1, p.length - 1, StandardCharsets.ISO_8859_1).trim());
                    }
                }
                log("config section " + section + (ok ? " written: " + StandInServer.hex(p, 1, p.length - 1) : " refused"));
                s.send(4, 2, 0x59, 0, new byte[]{(byte) section, (byte) (ok ? 1 : 0)});
                break;
            }
            case 0x5A:
                logFile(s, seq, p);
                break;
            case 0xA0:
                if (seq == 0) {
                    s.send(4, 2, 0xA1, 0, new byte[]{(byte) (apUseOpen ? 1 : 0), (byte) ap.size()});
                } else if (seq <= ap.size()) {
                    s.send(4, 2, 0xA1, seq, ap.get(seq - 1));
                }
                break;
            case 0xA2:
                if (seq == 0) {
                    apSetHeader = p;
                    apNew.clear();
                } else {
                    apNew.add(p);
                }
                int count = apSetHeader != null && apSetHeader.length > 1 ? apSetHeader[1] & 0xff : 0;
                if (apNew.size() < count) {
                    s.send(4, 2, 0xA3, apNew.size() + 1, new byte[0]);
                } else {
                    apUseOpen = apSetHeader != null && apSetHeader.length > 0 && apSetHeader[0] == 1;
                    ap.clear();
                    ap.addAll(apNew);
                    log("AP list set: " + ap.size() + " entries, open networks " + apUseOpen);
                    s.send(4, 2, 0xA4, 0, new byte[0]);
                }
                break;
            default:
                s.log("terminal: unhandled " + Integer.toHexString(param) + " " + StandInServer.hex(p, 0, p.length));
        }
    }

    /** The driver's download button on a front-download terminal: it downloads the last days by itself. */
    synchronized void button(int want) {
        long now = System.currentTimeMillis() / 1000, to = now - now % 86400;
        long days = Long.parseLong(srv.get("company." + company + ".tachoDays", "90"));
        byte[] p = new byte[13];
        System.arraycopy(Session.be32(now), 0, p, 0, 4);
        System.arraycopy(Session.be32(to - (days - 1) * 86400), 0, p, 4, 4);
        System.arraycopy(Session.be32(to), 0, p, 8, 4);
        p[12] = (byte) want;
        startDownload(p);
    }

    /** 30 [be32 now, from, to (, flags)]: the terminal downloads from the vehicle unit and reports with 31. */
    private void startDownload(byte[] p) {
        long from = p.length >= 12 ? be32(p, 4) : 0, to = p.length >= 12 ? be32(p, 8) : 0;
        int want = p.length >= 13 ? p[12] & 0x07 : requested;
        if (p.length < 13 && !authenticated) {
            log("download request without authentication refused");
            return;
        }
        int bits = 0;
        long now = System.currentTimeMillis() / 1000;
        if ((want & TACHO) != 0 && vuFile != null && Files.exists(vuFile)) {
            bits |= TACHO;
            tachoTime = now;
            tachoTo = to != 0 ? to : now - now % 86400;
            tachoFrom = from != 0 ? from : tachoTo;
        }
        for (int slot = 1; slot <= 2; slot++) {
            if ((want & (slot == 1 ? CARD1 : CARD2)) != 0 && card(slot) != null) {
                bits |= slot == 1 ? CARD1 : CARD2;
                if (slot == 1) {
                    card1Time = now;
                } else {
                    card2Time = now;
                }
            }
        }
        state = 2;
        downloadStarted = System.currentTimeMillis();
        final int done = bits;
        log("downloading " + want + " from the vehicle unit, available " + bits);
        srv.timer.schedule(() -> downloaded(done), srv.downloadDelay, TimeUnit.MILLISECONDS);
    }

    private synchronized void downloaded(int bits) {
        stored |= bits;
        pending |= bits;
        state = 1;
        downloadStarted = 0;
        authenticated = false;
        log("download finished: " + bits);
        if (session != null) {
            session.send(4, 2, 0x31, 0, new byte[]{(byte) (bits | (ignition ? 8 : 0))});
        } else {
            srv.pushToMain(this, 0xB0, concat(StandInServer.fixed(id, 17, 0), new byte[]{0x31, (byte) bits}));
        }
    }

    /** 33/35/37 on channel 7/8/9: seq 0 answers the header, then the chunks follow seq 1..255, 1.. */
    private void data(Session s, int ch, int seq) {
        int bit = ch == 7 ? TACHO : ch == 8 ? CARD1 : CARD2;
        byte[] file = null;
        StandInServer.DriverCard d = ch == 7 ? null : card(ch == 8 ? 1 : 2);
        try {
            if ((stored & bit) != 0) {
                file = Files.readAllBytes(ch == 7 ? vuFile : d.file);
            }
        } catch (IOException | NullPointerException e) {
            s.log("download file: " + e);
        }
        if (file == null) {
            s.send(4, 2, 0x3A, 0, new byte[0]);
            return;
        }
        int reply = ch == 7 ? 0x34 : ch == 8 ? 0x36 : 0x38;
        if (seq == 0) {
            channel[ch] = file;
            chunk[ch] = 0;
            lastSeq[ch] = 0;
            s.send(4, ch, reply, 0, ch == 7 ? tachoHeader(file.length) : cardHeader(file.length, d, ch == 8 ? card1Time : card2Time));
            return;
        }
        if (seq != lastSeq[ch]) {
            chunk[ch]++;
            lastSeq[ch] = seq;
        }
        int off = (chunk[ch] - 1) * 255;
        byte[] c = Arrays.copyOfRange(channel[ch], Math.min(off, channel[ch].length), Math.min(off + 255, channel[ch].length));
        s.send(4, ch, reply, seq, c);
        if (off + c.length >= channel[ch].length) {
            log((ch == 7 ? "vehicle unit" : "card " + (ch - 7)) + " download sent: " + channel[ch].length + " bytes");
        }
    }

    private byte[] tachoHeader(int size) {
        byte[] h = new byte[70];
        le32(h, 0, size);
        le32(h, 4, tachoTime);
        le32(h, 8, tachoFrom);
        le32(h, 12, Math.max(0, (tachoTo - tachoFrom) / 86400));
        h[16] = 1;
        h[18] = 1;
        System.arraycopy(StandInServer.fixed(vin, 17, ' '), 0, h, 19, 17);
        h[36] = (byte) nation;
        h[37] = 1;
        System.arraycopy(StandInServer.fixed(vrn, 13, ' '), 0, h, 38, 13);
        le32(h, 52, tachoTime);
        return h;
    }

    private static byte[] cardHeader(int size, StandInServer.DriverCard d, long time) {
        byte[] h = new byte[108];
        le32(h, 0, size);
        le32(h, 4, time);
        le32(h, 8, d.lastDownload);
        le32(h, 12, d.lastDownload > 0 ? Math.max(0, (time - d.lastDownload) / 86400) : 0);
        h[16] = 1;
        System.arraycopy(StandInServer.fixed(d.number, 16, ' '), 0, h, 18, 16);
        h[34] = 1;
        System.arraycopy(StandInServer.fixed(d.surname, 35, ' '), 0, h, 35, 35);
        h[70] = 1;
        System.arraycopy(StandInServer.fixed(d.firstName, 35, ' '), 0, h, 71, 35);
        h[106] = (byte) d.nation;
        return h;
    }

    // ---------------------------------------------------------------- the vehicle unit over CAN

    private void vehicleUnit(Session s, byte[] p) {
        byte[] r;
        if (p.length >= 2 && p[0] == 0x3E) {
            r = new byte[]{0x7E, 0x00};
        } else if (p.length >= 2 && p[0] == 0x10) {
            r = new byte[]{0x50, p[1]};
            apduIndex = 0;
        } else if (p.length >= 5 && p[0] == 0x31 && p[1] == 1 && p[2] == 1 && (p[3] & 0xff) == 0x80) {
            r = authentication(p);
        } else if (p.length >= 1 && p[0] == 0x37) {
            r = new byte[]{0x77, 0x00};
        } else {
            r = new byte[]{0x7F, p.length > 0 ? p[0] : 0, 0x11};
        }
        s.send(5, 3, 0x00, 0, r);
    }

    /** Routine 0x0180: 01 start (with the card's ATR), 03 card answer, 07 download request, 09 close. */
    private byte[] authentication(byte[] p) {
        byte[] head = {0x71, 0x01, 0x01, (byte) 0x80};
        switch (p[4]) {
            case 0x01:
                apduIndex = 0;
                authenticated = false;
                log("remote authentication started, card ATR " + StandInServer.hex(p, 5, p.length - 5));
                return nextApdu(head);
            case 0x03: {
                int n = p.length - 5;
                boolean ok = n >= 2 && p[p.length - 2] == (byte) 0x90 && p[p.length - 1] == 0x00;
                log("company card answered " + StandInServer.hex(p, 5, n));
                if (!ok) {
                    return concat(head, new byte[]{0x0C});
                }
                return nextApdu(head);
            }
            case 0x07:
                requested = 0;
                for (int i = 5; i < p.length; ) {
                    if (p[i] == 0x01 && i + 14 <= p.length) {
                        requested |= TACHO;
                        reqFrom = be32(p, i + 5);
                        reqTo = be32(p, i + 10);
                        i += 14;
                        while (i + 1 < p.length && p[i] >= 3 && p[i] <= 5 && p[i + 1] == 0) {
                            i += 2;
                        }
                    } else if (p[i] == 0x06 && i + 3 <= p.length) {
                        requested |= p[i + 2] == 1 ? CARD1 : CARD2;
                        i += 3;
                    } else {
                        i++;
                    }
                }
                authenticated = true;
                log("authenticated, download requested " + requested + (reqTo != 0 ? " from " + reqFrom + " to " + reqTo : ""));
                return concat(head, new byte[]{0x08});
            case 0x09:
                return concat(head, new byte[]{authenticated ? (byte) 0x06 : (byte) 0x0A});
            default:
                return new byte[]{0x7F, 0x31, 0x12};
        }
    }

    private byte[] nextApdu(byte[] head) {
        if (apduIndex < apdus.size()) {
            return concat(head, concat(new byte[]{0x04}, apdus.get(apduIndex++)));
        }
        return concat(head, new byte[]{0x06});
    }

    // ---------------------------------------------------------------- firmware, log file, reports

    private void firmware(Session s, int param, int seq, byte[] p) {
        if (param == 0x41 && seq == 0) {
            fwSize = p.length >= 4 ? be32(p, 0) : 0;
            fwCrc = p.length >= 8 ? be32(p, 4) : -1;
            fwData = new ByteArrayOutputStream();
            fwBlock = 0;
            if (fwSize > fwMax) {
                s.send(4, 10, 0x44, 0, new byte[0]);
                return;
            }
            s.send(4, 10, 0x40, ++fwBlock, new byte[0]);
        } else if (param == 0x41 && fwData != null) {
            if (seq == (fwBlock & 0xff)) {
                fwData.write(p, 0, p.length);
                fwBlock++;
            }
            s.send(4, 10, 0x40, fwBlock & 0xff, new byte[0]);
        } else if (param == 0x42 && fwData != null) {
            byte[] data = fwData.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(data);
            int code = data.length != fwSize ? 1 : (fwCrc >= 0 && crc.getValue() != fwCrc) ? 2 : 0;
            if (code == 0) {
                try {
                    Files.createDirectories(fwDir);
                    Files.write(fwDir.resolve(id + ".mhx"), data);
                } catch (IOException e) {
                    code = 3;
                }
            }
            log("firmware received: " + data.length + " bytes, " + (code == 0 ? "written" : "error " + code));
            s.send(4, 10, code == 0 ? 0x43 : 0x45, 0, code == 0 ? new byte[0] : new byte[]{(byte) code});
            fwData = null;
        }
    }

    /** 5A/0 [request]: type 5 answers 5B with the text; the others send 5C/0 [le32 size] and chunks on 5A/n. */
    private void logFile(Session s, int seq, byte[] p) {
        if (seq == 0) {
            byte[] text;
            try {
                text = logFile != null ? Files.readAllBytes(logFile) : events.toString().getBytes(StandardCharsets.UTF_8);
            } catch (IOException e) {
                text = new byte[0];
            }
            if (type == 5) {
                byte[] msg = ("log file sent: " + text.length + " bytes").getBytes(StandardCharsets.UTF_8);
                s.send(4, 2, 0x5B, 0, concat(new byte[]{(byte) (text.length > 0 ? 0 : 1)}, msg));
                return;
            }
            channel[4] = text;
            chunk[4] = 0;
            lastSeq[4] = 0;
            byte[] h = new byte[4];
            le32(h, 0, text.length);
            s.send(4, 2, 0x5C, 0, h);
            return;
        }
        if (channel[4] == null) {
            return;
        }
        if (seq != lastSeq[4]) {
            chunk[4]++;
            lastSeq[4] = seq;
        }
        int off = (chunk[4] - 1) * 255;
        s.send(4, 2, 0x5C, seq, Arrays.copyOfRange(channel[4], Math.min(off, channel[4].length), Math.min(off + 255, channel[4].length)));
    }

    /** The program's reports about a finished download (3B, 82, 84) and company card data (78). */
    synchronized void report(Session s, int param, int seq, byte[] p) {
        switch (param) {
            case 0x3B: {
                List<String> z = strings(p, 12);
                tachoDownloaded = be32(p, 0);
                tachoStart = be32(p, 4);
                tachoDays = be32(p, 8);
                if (z.size() >= 1 && !z.get(0).isEmpty()) {
                    vin = z.get(0);
                }
                int i = 12 + z.get(0).getBytes(StandardCharsets.UTF_8).length + 1;
                nation = p[i];
                List<String> z2 = strings(p, i + 1);
                if (z2.size() >= 2) {
                    vrn = z2.get(0);
                    log("tachograph file stored by the program: " + z2.get(1));
                }
                s.send(1, 2, 0x3C, 0, new byte[0]);
                break;
            }
            case 0x82: {
                String number = new String(p, 0, 16, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
                List<String> z = strings(p, 20);
                StandInServer.DriverCard d = srv.driver(number);
                if (d == null) {
                    d = new StandInServer.DriverCard();
                    d.number = number;
                    d.company = company;
                    srv.driverCards.add(d);
                }
                d.lastDownload = be32(p, 16);
                d.lastTerminal = z.size() > 0 ? z.get(0) : id;
                if (z.size() > 2) {
                    d.surname = z.get(1);
                    d.firstName = z.get(2);
                }
                log("driver card file stored by the program: " + (z.size() > 3 ? z.get(3) : "?"));
                s.send(1, 2, 0x83, 0, new byte[0]);
                break;
            }
            case 0x84:
                cardDownloaded = be32(p, 0);
                cardInterval = be32(p, 4);
                cardCount = (int) be32(p, 8);
                if (seq == 1 || seq == 2) {
                    String n = new String(p, 12, Math.max(0, p.length - 13), StandardCharsets.UTF_8).replace("\0", "").trim();
                    if (seq == 1) {
                        lastCard1 = n;
                    } else {
                        lastCard2 = n;
                    }
                }
                s.send(1, 2, 0x85, 0, new byte[0]);
                break;
            case 0x78: {
                byte[] serial = Arrays.copyOfRange(p, 4, 12);
                StandInServer.CompanyCard c = null;
                for (StandInServer.CompanyCard cc : srv.companyCards) {
                    if (Arrays.equals(cc.serial, serial)) {
                        c = cc;
                    }
                }
                if (c == null) {
                    s.send(1, 2, 0x79, 0, "Unknown company card".getBytes(StandardCharsets.UTF_8));
                    break;
                }
                c.issue = be32(p, 28);
                c.validityBegin = be32(p, 32);
                c.expiry = be32(p, 36);
                c.memberState = p[40];
                List<String> z = strings(p, 41);
                if (z.size() >= 3) {
                    c.authority = z.get(0);
                    c.companyName = z.get(1);
                    c.address = z.get(2);
                }
                log("company card data updated: " + c.number);
                s.send(1, 2, 0x79, 0, new byte[0]);
                break;
            }
            default:
                break;
        }
    }

    private static List<String> strings(byte[] p, int off) {
        List<String> r = new ArrayList<>();
        int i = off;
        while (i < p.length) {
            int e = i;
            while (e < p.length && p[e] != 0) {
                e++;
            }
            if (e >= p.length) {
                break;
            }
            r.add(new String(p, i, e - i, StandardCharsets.UTF_8));
            i = e + 1;
        }
        return r;
    }

    static long be32(byte[] p, int o) {
        return ((p[o] & 0xffL) << 24) | ((p[o + 1] & 0xff) << 16) | ((p[o + 2] & 0xff) << 8) | (p[o + 3] & 0xff);
    }

    static void le32(byte[] h, int o, long v) {
        h[o] = (byte) v;
        h[o + 1] = (byte) (v >> 8);
        h[o + 2] = (byte) (v >> 16);
        h[o + 3] = (byte) (v >> 24);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
