/*
 * Stand-in for one connection to the program's server: the framing, the login, the lists of
 * companies, company cards, terminals and driver cards, the keep-alive, the card-reader reports,
 * the company-card commands and the download reports; frames addressed to a terminal (node 4),
 * the vehicle unit (node 5) or the download channels (7, 8, 9, 10) go to the SimTerminal this
 * connection was joined to with 20.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Session implements Runnable {

    private final StandInServer srv;
    private final Socket sock;
    private final InputStream in;
    private final OutputStream out;
    private volatile StandInServer.User user;
    private volatile boolean main;
    private SimTerminal term;
    private String readers = "";
    private final java.util.Map<Integer, String> readerCards = new java.util.TreeMap<>();

    Session(StandInServer srv, Socket sock) throws IOException {
        this.srv = srv;
        this.sock = sock;
        this.in = sock.getInputStream();
        this.out = sock.getOutputStream();
    }

    boolean isMain() {
        return user != null && main;
    }

    StandInServer.User user() {
        return user;
    }

    @Override
    public String toString() {
        return sock.getRemoteSocketAddress() + (user == null ? " (not logged in)" : " " + user.name
                + (main ? " main" : " terminal " + (term == null ? "-" : term.id))) + (readers.isEmpty() ? "" : " readers " + readers + " " + readerCards.values());
    }

    @Override
    public void run() {
        try {
            send(1, 0, 0x01, 0, new byte[0]);
            byte[] f;
            while ((f = readFrame()) != null) {
                try {
                    handle(f);
                } catch (RuntimeException e) {
                    log("frame " + StandInServer.hex(f, 0, f.length) + ": " + e);
                }
            }
        } catch (IOException e) {
            log("connection: " + e.getMessage());
        } finally {
            close();
            srv.sessions.remove(this);
            if (term != null) {
                term.detach(this);
            }
            log("closed");
        }
    }

    void close() {
        try {
            sock.close();
        } catch (IOException e) {
            log("close: " + e);
        }
    }

    /** One frame as the client wrote it: header, payload and XOR byte; null at the end of the stream. */
    private byte[] readFrame() throws IOException {
        byte[] h = new byte[4];
        if (!readFully(h, 0, 4, true)) {
            return null;
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(h, 0, 4);
        byte[] rest = new byte[(h[3] & 0xff) + 1];
        readFully(rest, 0, rest.length, false);
        f.write(rest, 0, rest.length);
        if (!xorOk(f.toByteArray())) {
            // The client wraps the length byte of payloads over 255 bytes: read on while more of the frame comes.
            sock.setSoTimeout(300);
            try {
                int b;
                while (!xorOk(f.toByteArray()) && f.size() < 4096 && (b = in.read()) >= 0) {
                    f.write(b);
                }
            } catch (SocketTimeoutException e) {
                log("bad checksum: " + StandInServer.hex(f.toByteArray(), 0, f.size()));
            } finally {
                sock.setSoTimeout(0);
            }
        }
        return f.toByteArray();
    }

    private static boolean xorOk(byte[] f) {
        byte x = 0;
        for (int i = 0; i < f.length - 1; i++) {
            x ^= f[i];
        }
        return f.length >= 5 && x == f[f.length - 1] && ((f.length - 5) & 0xff) == (f[3] & 0xff);
    }

    private boolean readFully(byte[] b, int off, int len, boolean eofOk) throws IOException {
        int n = 0;
        while (n < len) {
            int r = in.read(b, off + n, len - n);
            if (r < 0) {
                if (eofOk && n == 0) {
                    return false;
                }
                throw new EOFException("end of stream inside a frame");
            }
            n += r;
        }
        return true;
    }

    /** Writes one frame with a single write(), as the client's reader expects. */
    synchronized void send(int src, int dst, int param, int seq, byte[] p) {
        byte[] f = new byte[p.length + 5];
        f[0] = (byte) ((src << 4) | (dst & 0xf));
        f[1] = (byte) param;
        f[2] = (byte) seq;
        f[3] = (byte) p.length;
        System.arraycopy(p, 0, f, 4, p.length);
        byte x = 0;
        for (int i = 0; i < f.length - 1; i++) {
            x ^= f[i];
        }
        f[f.length - 1] = x;
        try {
            out.write(f);
            out.flush();
        } catch (IOException e) {
            log("write: " + e.getMessage());
        }
    }

    private void handle(byte[] f) {
        int src = (f[0] >> 4) & 0xf, dst = f[0] & 0xf, param = f[1] & 0xff, seq = f[2] & 0xff;
        byte[] p = new byte[f.length - 5];
        System.arraycopy(f, 4, p, 0, p.length);
        if (param == 0xF5 || param == 0xF4) {
            // client log lines: id, a space and the text (F5, severity in seq) or a plain error text (F4)
            String text = new String(p, StandardCharsets.UTF_8).trim();
            log("client " + (param == 0xF5 ? new String[]{"?", "error", "info", "warning", "ok"}[Math.min(seq, 4)] : "error") + ": " + text);
            if (term != null) {
                term.log(text);
            }
            return;
        }
        if (user == null) {
            if (param == 0x02 && dst == 1) {
                login(p);
            } else {
                log("frame before login ignored: " + StandInServer.hex(f, 0, f.length));
            }
            return;
        }
        if (dst == 1) {
            server(param, seq, p);
        } else if (term != null) {
            term.handle(this, src, dst, param, seq, p);
        } else {
            log("no terminal joined, frame ignored: " + StandInServer.hex(f, 0, f.length));
        }
    }

    private void login(byte[] p) {
        List<String> s = new ArrayList<>();
        int i = 0;
        while (s.size() < 3 && i < p.length) {
            int e = i;
            while (e < p.length && p[e] != 0) {
                e++;
            }
            s.add(new String(p, i, e - i, StandardCharsets.UTF_8));
            i = e + 1;
        }
        boolean isMain = p.length > 0 && p[p.length - 1] != 0;
        StandInServer.User u = s.isEmpty() ? null : srv.users.get(s.get(0));
        if (u == null || s.size() < 2 || !u.password.equals(s.get(1))) {
            log("login refused for " + (s.isEmpty() ? "?" : s.get(0)));
            send(1, 2, 0x04, 0, new byte[0]);
            return;
        }
        if (!u.active) {
            log("user not active: " + u.name);
            send(1, 2, 0x07, 0, new byte[0]);
            return;
        }
        user = u;
        main = isMain;
        log("login " + u.name + " client " + (s.size() > 2 ? s.get(2) : "?") + (main ? " (main)" : " (terminal session)"));
        send(1, 2, 0x03, 0, new byte[]{(byte) u.mode, (byte) srv.serverVersion,
            (byte) (u.id >> 24), (byte) (u.id >> 16), (byte) (u.id >> 8), (byte) u.id});
        srv.loggedIn(this);
    }

    private void server(int param, int seq, byte[] p) {
        switch (param) {
            case 0x14: {
                List<byte[]> r = new ArrayList<>();
                for (StandInServer.Company c : srv.companiesOf(user)) {
                    r.add(companyRecord(c));
                }
                list(0x15, r);
                break;
            }
            case 0x16: {
                List<byte[]> r = new ArrayList<>();
                for (SimTerminal t : srv.terminals.values()) {
                    if (srv.sees(user, t.company)) {
                        r.add(t.record(srv.serverVersion));
                    }
                }
                list(0x17, r);
                break;
            }
            case 0x74:
            case 0x76: {
                List<byte[]> r = new ArrayList<>();
                for (StandInServer.CompanyCard c : srv.companyCards) {
                    if (srv.sees(user, c.company)) {
                        r.add(param == 0x76 ? companyCardRecord(c) : companyCardShort(c));
                    }
                }
                list(param + 1, r);
                break;
            }
            case 0x87: {
                List<byte[]> r = new ArrayList<>();
                for (StandInServer.DriverCard d : srv.driverCards) {
                    if (srv.sees(user, d.company)) {
                        r.add(SimTerminal.driverCardRecord(d));
                    }
                }
                list(0x88, r);
                break;
            }
            case 0x64:
                send(1, 2, 0x65, seq, new byte[0]);
                break;
            case 0x7A:
                readerReport(seq, p);
                break;
            case 0x72:
                companyCardCommand(p);
                break;
            case 0x86: {
                StandInServer.DriverCard d = p.length > 1 ? srv.driver(new String(p, 0, p.length - 1, StandardCharsets.UTF_8)) : null;
                if (d != null) {
                    d.displayError = p[p.length - 1] != 0;
                }
                log("display error " + (d == null ? "for an unknown card" : d.number + " = " + d.displayError));
                break;
            }
            case 0x20:
                joinTerminal(new String(p, StandardCharsets.ISO_8859_1).replace("\0", "").trim());
                break;
            case 0x3B:
            case 0x82:
            case 0x84:
            case 0x78:
                if (term != null) {
                    term.report(this, param, seq, p);
                } else {
                    log("report " + Integer.toHexString(param) + " without a terminal");
                }
                break;
            default:
                // unknown requests stay unanswered, so the client repeats or gives up as it does with its server
                log("unhandled request " + Integer.toHexString(param) + " " + StandInServer.hex(p, 0, p.length));
        }
    }

    /** Count frame with seq 0, then one record per frame with seq 1..255, 1.. */
    private void list(int param, List<byte[]> records) {
        send(1, 2, param, 0, be32(records.size()));
        int seq = 0;
        for (byte[] r : records) {
            seq = seq % 255 + 1;
            send(1, 2, param, seq, r);
        }
        log("list " + Integer.toHexString(param) + ": " + records.size() + " records");
    }

    private void joinTerminal(String id) {
        SimTerminal t = srv.terminals.get(id);
        int answer;
        if (t == null) {
            answer = 0x24;
        } else if (!srv.sees(user, t.company) || t.denied) {
            answer = 0x23;
        } else if (t.state == 0) {
            answer = 0x22;
        } else if (t.busy || !t.attach(this)) {
            answer = 0x25;
        } else {
            term = t;
            answer = 0x21;
        }
        log("connect to terminal " + id + ": " + Integer.toHexString(answer));
        send(1, 2, answer, 0, new byte[0]);
    }

    private void readerReport(int seq, byte[] p) {
        if (seq == 0 && p.length >= 4) {
            readers = p[0] + " readers, " + p[1] + " known, " + p[2] + " unknown, " + p[3] + " not company cards";
            readerCards.clear();
        } else if (p.length >= 29) {
            int company = ((p[1] & 0xff) << 24) | ((p[2] & 0xff) << 16) | ((p[3] & 0xff) << 8) | (p[4] & 0xff);
            readerCards.put(seq, "reader " + seq + " status " + p[0] + " card " + new String(p, 13, 16, StandardCharsets.ISO_8859_1).trim()
                    + " serial " + StandInServer.hex(p, 5, 8) + " company " + company);
        }
        log("card readers: " + readers + (readerCards.isEmpty() ? "" : "; " + String.join("; ", readerCards.values())));
    }

    private void companyCardCommand(byte[] p) {
        int cmd = p.length > 0 ? p[0] & 0x0f : 0;
        if (p.length < 29) {
            send(1, 2, 0x73, 0, new byte[]{(byte) (0x80 | cmd)});
            return;
        }
        byte[] serial = StandInServer.fixed(java.util.Arrays.copyOfRange(p, 1, 9), 8);
        String number = new String(p, 9, 16, StandardCharsets.ISO_8859_1);
        int company = ((p[25] & 0xff) << 24) | ((p[26] & 0xff) << 16) | ((p[27] & 0xff) << 8) | (p[28] & 0xff);
        StandInServer.CompanyCard found = null;
        for (StandInServer.CompanyCard c : srv.companyCards) {
            if (java.util.Arrays.equals(c.serial, serial)) {
                found = c;
            }
        }
        boolean ok;
        if (!srv.sees(user, company)) {
            ok = false;
        } else if (cmd == 1) {
            ok = found == null;
            if (ok) {
                StandInServer.CompanyCard c = new StandInServer.CompanyCard();
                c.serial = serial;
                c.number = number;
                c.company = company;
                c.companyName = srv.companies.get(company).name;
                srv.companyCards.add(c);
            }
        } else if (cmd == 2) {
            ok = found != null;
            if (ok) {
                found.number = number;
                found.company = company;
            }
        } else if (cmd == 3) {
            ok = found != null && srv.companyCards.remove(found);
        } else {
            ok = false;
        }
        log("company card command " + cmd + " " + number + " serial " + StandInServer.hex(serial, 0, 8) + " company " + company + ": " + (ok ? "ok" : "failed"));
        send(1, 2, 0x73, 0, new byte[]{(byte) ((ok ? 0 : 0x80) | cmd)});
    }

    private static byte[] companyRecord(StandInServer.Company c) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeInt(c.id);
            d.writeInt(c.parent);
            d.writeInt(c.tachoDays);
            d.writeInt(c.cardDays);
            d.write((c.name + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    private static byte[] companyCardRecord(StandInServer.CompanyCard c) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeInt(c.company);
            d.write(c.serial);
            d.write(StandInServer.fixed(c.number, 16, ' '));
            d.writeInt((int) c.issue);
            d.writeInt((int) c.validityBegin);
            d.writeInt((int) c.expiry);
            d.writeByte(c.memberState);
            d.write((c.authority + "\n" + c.companyName + "\n" + c.address + "\n" + c.language + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    private static byte[] companyCardShort(StandInServer.CompanyCard c) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(be32(c.company));
        b.writeBytes(c.serial);
        b.writeBytes(StandInServer.fixed(c.number, 16, ' '));
        return b.toByteArray();
    }

    static byte[] be32(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    void log(String s) {
        StandInServer.log("[" + sock.getPort() + (user == null ? "" : " " + user.name) + (term == null ? "" : " " + term.id) + "] " + s);
    }
}
