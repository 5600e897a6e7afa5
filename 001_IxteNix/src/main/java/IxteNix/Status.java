package IxteNix;

/**
 * The download status of a terminal, decoded from its status answer (4->2 0x67, asked for with
 * 0x66). Payload, numbers little-endian as in the terminal's download headers:
 * <pre>
 * [0]      state: low 7 bits as in the 0x61 answer (0 offline, 1 online, 2 downloading,
 *          4 downloaded, 8 failed, 16 sending, 32 authenticating, 64 CAN error), bit 7 roaming
 * [1]      flags: 01 downloading from the tachograph, 02 tachograph data stored,
 *          04 driver card data stored, 08 log file uploading, 10 activity download error,
 *          20 Bluetooth dongle not found
 * [2]      log file upload progress in percent
 * [3..6]   le32 size of the running download in bytes
 * [7..10]  le32 bytes of it saved so far
 * [11..14] le32 time (seconds) of the activity day being read
 * </pre>
 */
public class Status {

    public enum Terminal_Status {
        STATE_OFFLINE, STATE_ONLINE, STATE_ONLINE_ROAMING, STATE_DOWNLOADING, STATE_DOWNLOADING_ROAMING,
        STATE_DOWNLOADED, STATE_DOWNLOADED_ROAMING, STATE_DOWNLOAD_FAILED, STATE_SENDING,
        STATE_AUTHENTICATING, STATE_CAN_ERROR, STATE_UNKNOWN
    }

    /**
     * The error flags of the status answer.
     */
    public static class TerminalError {

        private final boolean bluetoothdongle;
        private final boolean activitydownload;

        TerminalError(int flags) {
            this.bluetoothdongle = (flags & 0x20) != 0;
            this.activitydownload = (flags & 0x10) != 0;
        }

        public boolean isBlueToothDongle() {
            return bluetoothdongle;
        }

        public boolean isActivityDownload() {
            return activitydownload;
        }
    }

    private final int state;
    private final boolean roaming;
    private final int flags;
    private final int logfileprogress;
    private final long downloadsize;
    private final long saveddatasize;
    private final long currentdownloadtime;
    private final TerminalError error;

    public Status(byte[] resp, Terminal term) {
        if (resp == null || resp.length < 15) {
            // TachographRemote.ProcessStatus catches Error
            throw new Error("Status answer too short: " + Globals.getHexString(resp));
        }
        this.state = resp[0] & 0x7F;
        this.roaming = (resp[0] & 0x80) != 0;
        this.flags = resp[1] & 0xFF;
        this.logfileprogress = resp[2] & 0xFF;
        this.downloadsize = Globals.ReadLongFromArray(resp, 3);
        this.saveddatasize = Globals.ReadLongFromArray(resp, 7);
        this.currentdownloadtime = Globals.ReadLongFromArray(resp, 11) * 1000L;
        this.error = new TerminalError(this.flags);
    }

    public TerminalError getError() {
        return error;
    }

    public Terminal_Status TerminalStatus() {
        switch (state) {
            case Terminal.StateOffline:
                return Terminal_Status.STATE_OFFLINE;
            case Terminal.StateOnline:
                return roaming ? Terminal_Status.STATE_ONLINE_ROAMING : Terminal_Status.STATE_ONLINE;
            case Terminal.StateDownloading:
                return roaming ? Terminal_Status.STATE_DOWNLOADING_ROAMING : Terminal_Status.STATE_DOWNLOADING;
            case Terminal.StateDownloaded:
                return roaming ? Terminal_Status.STATE_DOWNLOADED_ROAMING : Terminal_Status.STATE_DOWNLOADED;
            case Terminal.StateDownloadFailed:
                return Terminal_Status.STATE_DOWNLOAD_FAILED;
            case Terminal.StateSending:
                return Terminal_Status.STATE_SENDING;
            case Terminal.StateAutentificating:
                return Terminal_Status.STATE_AUTHENTICATING;
            case Terminal.StateCANError:
                return Terminal_Status.STATE_CAN_ERROR;
            default:
                return Terminal_Status.STATE_UNKNOWN;
        }
    }

    public boolean Downloading() {
        return (flags & 0x01) != 0;
    }

    public boolean TacographDownloaded() {
        return (flags & 0x02) != 0;
    }

    public boolean DriverCardDownloaded() {
        return (flags & 0x04) != 0;
    }

    public boolean LogFileUploading() {
        return (flags & 0x08) != 0;
    }

    public boolean isActivityDownloadError() {
        return error.isActivityDownload();
    }

    public String getUploadLogFileProgress() {
        return Globals.Stringformat(Main.messages.getString("StatusLogFileUploadProgress"), Integer.toString(logfileprogress));
    }

    public String getDownloadSize() {
        return Globals.Stringformat(Main.messages.getString("StatusDownloadSize"), Long.toString(saveddatasize), Long.toString(downloadsize));
    }

    public long getSavedDataSize() {
        return saveddatasize;
    }

    public String getDownloadProgress() {
        long percent = downloadsize == 0 ? 0 : Math.min(100, saveddatasize * 100 / downloadsize);
        return Globals.Stringformat(Main.messages.getString("StatusDownloadProgress"), Long.toString(percent));
    }

    /**
     * Milliseconds.
     */
    public long getcurrentDownloadTime() {
        return currentdownloadtime;
    }

    public String getcurrentDownloadTimeFormated() {
        return Globals.getFormatedDate(currentdownloadtime, false, false, true);
    }
}
