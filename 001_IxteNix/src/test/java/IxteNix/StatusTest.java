/*
 * Checks how Status decodes a 0x67 status answer. The first byte carries the terminal state, the
 * second carries the download and error flags, and three little-endian integers follow: the total
 * size, the saved size and a time in seconds. The progress and size text comes from the message
 * bundle.
 */
package IxteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The download wait job reads the terminal's status answer (0x67) through Status
 * (TachographRemote.ProcessStatus and the WaitingDownload state).
 */
public class StatusTest {

    @Test
    public void statusAnswerIsDecoded() {
        // getDownloadProgress and getDownloadSize build their text from the bundle, so it must be
        // loaded first.
        Main.messages = ResourceBundle.getBundle("Language/Language");
        byte[] resp = {
            (byte) 0x84, // downloaded, roaming
            0x31, // downloading, activity download error, Bluetooth dongle missing
            0,
            0x00, 0x10, 0x00, 0x00, // size 4096
            0x00, 0x08, 0x00, 0x00, // saved 2048
            0x00, (byte) 0xE1, (byte) 0xF5, 0x05 // 100000000 s
        };
        // The bytes are little-endian: 00 10 00 00 is 0x1000 = 4096, and 00 E1 F5 05 is 0x05F5E100
        // = 100000000.
        Status s = new Status(resp, null);
        assertEquals(Status.Terminal_Status.STATE_DOWNLOADED_ROAMING, s.TerminalStatus());
        assertTrue(s.Downloading());
        assertTrue(s.isActivityDownloadError());
        assertTrue(s.getError().isBlueToothDongle());
        assertFalse(s.TacographDownloaded());
        assertFalse(s.LogFileUploading());
        assertEquals(2048L, s.getSavedDataSize());
        // The seconds become milliseconds: 100000000 × 1000 = 100000000000.
        assertEquals(100000000000L, s.getcurrentDownloadTime());
        // 2048 saved of 4096 gives 50%.
        assertEquals("Terminal download 50% complete", s.getDownloadProgress());
        assertEquals("Downloaded 2048 of 4096 bytes", s.getDownloadSize());
        assertEquals("1973-03-03", s.getcurrentDownloadTimeFormated());

        // Clearing bit 0x80 of 0x84 turns the state into plain downloaded, so that bit alone marks
        // roaming.
        resp[0] = 0x04;
        assertEquals(Status.Terminal_Status.STATE_DOWNLOADED, new Status(resp, null).TerminalStatus());
    }

    /**
     * A two-byte answer is shorter than the fields Status reads, and the test expects an Error or
     * one of its subclasses.
     */
    @Test(expected = Error.class)
    public void shortAnswerThrowsTheErrorProcessStatusCatches() {
        new Status(new byte[]{0x04, 0x00}, null);
    }
}
