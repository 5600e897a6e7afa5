/*
 * Runs the program's terminal actions against the server and the terminals that StandIn.start sets
 * up once for the whole class. Each action runs on the test thread through StandIn.run. The tests
 * then check the stored temporary files, the messages shown on the terminal and the server's own
 * terminal list. Two tests take the server's place with a local socket: they feed hand-built
 * frames and check how the program treats a spoilt checksum and firmware blocks that are asked for
 * again.
 */
package IxteNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Terminal actions of the program through the stand-in server's simulated terminals. The download
 * files built here carry no valid signature (none can be made without the root keys), so the
 * program transfers and checks them and reports the signature error, as a user would see it.
 */
public class TachographRemoteTest {

    @BeforeClass
    public static void start() throws Exception {
        // StandIn.start does nothing when its server already exists, so later classes in the same
        // run reuse the same server and program state.
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    private static byte[] tempFile(Terminal t, String suffix) throws Exception {
        // Exactly one file in the company's temporary folder must start with the terminal's ID and
        // end with the suffix. If there is none, or more than one, the test fails.
        File[] f = new File(t.getCompany().getSettings().getTempDirectory()).listFiles((d, n) -> n.startsWith(t.getID()) && n.endsWith(suffix));
        assertEquals(1, f.length);
        return Files.readAllBytes(f[0].toPath());
    }

    @Test
    public void onlineCheckTakesTheStateTheServerReports() {
        // StandIn sets the SERVICE terminal's state to "1" and the OFFLINE terminal's state to
        // "0". The online check must take those values over.
        Terminal online = StandIn.run(StandIn.SERVICE, MainConnection.State.CheckOnlineStatus);
        assertEquals(1, online.getTerminalState());
        assertTrue(StandIn.hasMessage(online, "TerminalOnline"));
        Terminal offline = StandIn.run(StandIn.OFFLINE, MainConnection.State.CheckOnlineStatus);
        assertEquals(0, offline.getTerminalState());
        assertTrue(StandIn.hasMessage(offline, "TerminalOffline"));
    }

    @Test
    public void lastTachographDownloadIsTransferredCheckedAndErased() throws Exception {
        Terminal t = Terminal.getTerminalbyId(StandIn.FRONT);
        // The terminal is given state 16 and a manual tachograph download before the run.
        t.setTerminalState((byte) 16);
        t.clearDownload();
        t.setDownloadTachograph();
        t.setManualdownload(true);
        StandIn.run(t, MainConnection.State.DownloadTachographData);
        // The bytes saved in the temporary file match the VU file the server holds, byte for byte.
        assertArrayEquals(StandIn.vuFile, tempFile(t, " Tachograph.tmp"));
        assertTrue(StandIn.hasMessage(t, "TachographSignatureError"));
        assertTrue(StandIn.hasMessage(t, "FileSystemFormated"));
        // The server now reports "stored 0" for this terminal, where StandIn set "tacho", which
        // shows the erase reached the server.
        assertTrue(StandIn.server.command("terminals").contains(StandIn.FRONT + " company 10 state 1 type 4 fw 31 front-download stored 0"));
    }

    @Test
    public void lastCardDownloadIsTransferredAndChecked() throws Exception {
        Terminal t = Terminal.getTerminalbyId(StandIn.CARDS);
        t.setTerminalState((byte) 16);
        t.clearDownload();
        t.setDownloadCard1();
        t.setDownloadCard2();
        t.setManualdownload(true);
        // Both card slots are flagged, but only the Card 1 action runs, and its temporary file
        // must hold the server's card file.
        StandIn.run(t, MainConnection.State.DownloadCard1Data);
        assertArrayEquals(StandIn.cardFile, tempFile(t, " Card 1.tmp"));
        assertTrue(StandIn.hasMessage(t, "DriverCardSignatureError"));
    }

    @Test
    public void accessPointListRoundTrip() {
        // The SERVICE terminal starts with the two access points Depot and Yard.
        Terminal t = StandIn.run(StandIn.SERVICE, MainConnection.State.GetAPList);
        assertEquals(2, t.AP.size());
        assertEquals("Yard", t.AP.get(1).getSsid());
        // the AP list dialog returns new entries, as here
        t.AP.set(0, new APListData(t, t.AP.get(0).getSsid(), "changed"));
        t.AP.remove(1);
        // Entry 0 now has a new password and entry 1 is gone. After the list is sent, reading it
        // again must return one entry with the new password.
        StandIn.run(t, MainConnection.State.SetAPList);
        assertTrue(StandIn.hasMessage(t, "APListUpdated"));
        StandIn.run(t, MainConnection.State.GetAPList);
        assertEquals(1, t.AP.size());
        assertEquals("changed", t.AP.get(0).getPassword());
    }

    /** One frame as the server sends it: source and destination, parameter, sequence, payload, XOR of all bytes before it. */
    private static byte[] frame(int route, int param, int seq, byte... payload) {
        // The frame is five bytes longer than its payload: four header bytes and a final XOR byte.
        // For frame(0x42, 0x51, 0) the bytes are 42 51 00 00 13, since 0x42 ^ 0x51 = 0x13.
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) route;
        f[1] = (byte) param;
        f[2] = (byte) seq;
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        for (int i = 0; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        return f;
    }

    @Test
    public void shortFrameWithBadChecksumIsAskedForAgain() throws Exception {
        // The terminal's CommProt is pointed at a local ServerSocket, so the test plays the
        // server's side.
        TachographRemote r = new TachographRemote(Terminal.getTerminalbyId(StandIn.SERVICE));
        try (ServerSocket server = new ServerSocket(0)) {
            r.commProt = new CommProt("127.0.0.1", server.getLocalPort(), r.logger, false);
            try (Socket peer = server.accept()) {
                // the terminal's empty answer to a restart, its checksum spoilt
                byte[] f = frame(0x42, 0x51, 0);
                // Flipping bit 0x10 turns the checksum 0x13 into 0x03. AnalyzeResp must then ask
                // for the frame again by setting the Resend state.
                f[4] ^= 0x10;
                peer.getOutputStream().write(f);
                r.AnalyzeResp(2000);
                assertEquals(MainConnection.State.Resend, r.state);
            } finally {
                r.commProt.Close();
            }
        }
    }

    @Test(timeout = 60000)
    public void firmwareBlockAskedForAgainIsSentAgain() throws Exception {
        // 258 blocks, the last of 90 bytes; block numbers count modulo 256
        byte[] fw = new byte[257 * 255 + 90];
        new Random(5).nextBytes(fw);
        File file = StandIn.dir.resolve("firmware.bin").toFile();
        Files.write(file.toPath(), fw);
        Terminal t = Terminal.getTerminalbyId(StandIn.SERVICE);
        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        try (ServerSocket server = new ServerSocket(0)) {
            // The terminal is pointed at the local socket, and is reset to "" and 0 in finally so
            // later tests do not connect here.
            t.setServertaddress("127.0.0.1");
            t.setServerport(server.getLocalPort());
            Thread run = new Thread(new TachographRemote(t, file));
            run.start();
            try (Socket peer = server.accept()) {
                // greeting, login accepted (user mode 1, server version 3, user 42), terminal
                // connected; the terminal asks for blocks 1 to 257, for block 257 again, for block
                // 258 and for the one after it, then reports the firmware written
                ByteArrayOutputStream answers = new ByteArrayOutputStream();
                answers.write(frame(0x10, 0x01, 0));
                answers.write(frame(0x12, 0x03, 0, (byte) 1, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 42));
                answers.write(frame(0x12, 0x21, 0));
                for (int block = 1; block <= 257; block++) {
                    // The sequence byte is cast to a byte, so blocks 256 and 257 go out as 0 and
                    // 1.
                    answers.write(frame(0x4A, 0x40, block));
                }
                answers.write(frame(0x4A, 0xF1, 257));
                answers.write(frame(0x4A, 0x40, 258));
                answers.write(frame(0x4A, 0x40, 259));
                answers.write(frame(0x4A, 0x43, 0));
                peer.getOutputStream().write(answers.toByteArray());
                DataInputStream in = new DataInputStream(peer.getInputStream());
                byte[] head = new byte[4];
                int sent = 0;
                do {
                    in.readFully(head);
                    // The payload buffer is one byte longer than the length byte, to hold the
                    // trailing checksum. That byte is not copied into the uploaded data.
                    byte[] payload = new byte[(head[3] & 0xFF) + 1];
                    in.readFully(payload);
                    // the data blocks, after the first 41 that gives the size
                    if (head[1] == 0x41 && sent++ > 0) {
                        uploaded.write(payload, 0, payload.length - 1);
                    }
                } while (head[1] != 0x42);
            } finally {
                run.join(10000);
                t.setServertaddress("");
                t.setServerport(0);
            }
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected upload is blocks 1 to 257, then block 257 again, starting at byte 256 × 255
        // = 65280, then the last 90 bytes. The request for block 259 adds nothing.
        expected.write(fw, 0, 257 * 255);
        expected.write(fw, 256 * 255, fw.length - 256 * 255);
        assertArrayEquals(expected.toByteArray(), uploaded.toByteArray());
        assertTrue(StandIn.hasMessage(t, "FWWritenOK"));
    }
}
