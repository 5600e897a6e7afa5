package IxteNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    private static byte[] tempFile(Terminal t, String suffix) throws Exception {
        File[] f = new File(t.getCompany().getSettings().getTempDirectory()).listFiles((d, n) -> n.startsWith(t.getID()) && n.endsWith(suffix));
        assertEquals(1, f.length);
        return Files.readAllBytes(f[0].toPath());
    }

    @Test
    public void onlineCheckTakesTheStateTheServerReports() {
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
        t.setTerminalState((byte) 16);
        t.clearDownload();
        t.setDownloadTachograph();
        t.setManualdownload(true);
        StandIn.run(t, MainConnection.State.DownloadTachographData);
        assertArrayEquals(StandIn.vuFile, tempFile(t, " Tachograph.tmp"));
        assertTrue(StandIn.hasMessage(t, "TachographSignatureError"));
        assertTrue(StandIn.hasMessage(t, "FileSystemFormated"));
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
        StandIn.run(t, MainConnection.State.DownloadCard1Data);
        assertArrayEquals(StandIn.cardFile, tempFile(t, " Card 1.tmp"));
        assertTrue(StandIn.hasMessage(t, "DriverCardSignatureError"));
    }

    @Test
    public void accessPointListRoundTrip() {
        Terminal t = StandIn.run(StandIn.SERVICE, MainConnection.State.GetAPList);
        assertEquals(2, t.AP.size());
        assertEquals("Yard", t.AP.get(1).getSsid());
        // the AP list dialog returns new entries, as here
        t.AP.set(0, new APListData(t, t.AP.get(0).getSsid(), "changed"));
        t.AP.remove(1);
        StandIn.run(t, MainConnection.State.SetAPList);
        assertTrue(StandIn.hasMessage(t, "APListUpdated"));
        StandIn.run(t, MainConnection.State.GetAPList);
        assertEquals(1, t.AP.size());
        assertEquals("changed", t.AP.get(0).getPassword());
    }
}
