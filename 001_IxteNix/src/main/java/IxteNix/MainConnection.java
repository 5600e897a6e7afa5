/*
 * Runs one client connection to the server as a loop on a single thread. run() calls
 * TachographStateMachine, which dispatches on the state field until it becomes Break. Each step
 * sends one framed request through commProt and usually reads the reply in AnalyzeResp.
 * AnalyzeResp checks the frame's XOR checksum, then decodes source, destination and parameter to
 * pick the next state, rebuild the company, company-card, terminal and driver-card trees from
 * multi-packet lists, or act on pushed terminal events. After login the states run company list,
 * company cards, terminal ids, driver cards and reader values, then settle in Waiting, where idle
 * reads count toward keep-alive and release work queued in wstate by the public queueing methods.
 */
package IxteNix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;

import javax.swing.JOptionPane;

import org.slf4j.Logger;

public class MainConnection implements Runnable {

    /**
     * Transport for every frame, created in ConnectToServer and null before that; Close and
     * SendCommand both check it for null before use.
     */
    protected CommProt commProt;
    /**
     * Company list transfer: the count comes from the packet with sequence 0, and the index counts
     * company packets received since, so the transfer ends when index reaches count.
     */
    private int CompanyCount;
    private int CompanyIndex;
    /**
     * Same count and index pair for the terminal list transfer.
     */
    private int TerminalCount;
    private int TerminalIndex;
    /**
     * Same count and index pair for the driver card list transfer.
     */
    private int DriverCardCount;
    private int DriverCardIndex;
    /**
     * Same count and index pair for the company card list transfer, shared by the old multi-record
     * format and the one-card-per-packet format.
     */
    private int CompanyCardCount;
    private int CompanyCardIndex;
    /**
     * Card and command set by CompanyCardCommand and read by ExecuteCompanyCardCommand and the
     * command-result handler, which can switch the command from insert to update.
     */
    private CompanyCard compcard;
    private byte compcardcommand;
    /**
     * The last request sent, kept by SendCommand so the Resend state can repeat it unchanged; seq
     * also serves as the packet counter for list requests and the reader position for card-change
     * frames.
     */
    protected byte[] send;
    /**
     * Payload of the last reply, with the 4 header bytes and the trailing checksum stripped;
     * resplength holds its length.
     */
    protected byte[] resp;
    protected int resplength;
    protected byte source;
    protected byte dest;
    protected byte param;
    protected byte seq;
    /**
     * Counts empty reads. In Waiting it is compared against the keep-alive threshold; in other
     * states against Globals.RetryCount. Any non-empty reply sets it back to 0.
     */
    private int timeout = 0;
    /**
     * Card numbers whose display-error flag still has to be sent; UpdateDriverCardDisplayError
     * refuses a number that is already queued.
     */
    private final Queue<String> UpdateDriverCardDislpayError;
    /**
     * Card readers whose card state changed and still have to be reported; AddCompanyCardChange
     * refuses a reader that is already queued.
     */
    public final Queue<SmartCardReader> CardReaderChange;

    /**
     * Counts checksum failures; after the 30th the count is reset, a warning is shown and the
     * machine falls back to Waiting.
     */
    protected int crcerrorcount;
    /**
     * Set when the server accepts the login. It decides whether a later login error is treated as
     * a lost connection or sends the user back to the login prompt.
     */
    private boolean logedin = false;
    /**
     * state is the step the loop runs next. cstate is the state entered once login is accepted.
     * tstate is only written here, on a TachographRemote before its thread starts. wstate holds
     * deferred states that Waiting releases one per idle read.
     */
    public State state;
    public State cstate;
    public State tstate;
    public Queue<State> wstate;
    public Logger logger = Main.getLogger();

    /**
     * TachographStateMachine in this class dispatches only some of these values; any other value
     * reaches its default branch and ends the loop.
     */
    public enum State {

        ConnectToServer,
        SendUsernamePassword,
        SendCompanyList,
        CompanyListSent,
        SendTerminalIds,
        TerminalIdsSent,
        SendCompanyCards,
        CompanyCardsSent,
        SendDriverCards,
        DriverCardsSent,
        ExecuteCompanyCardCommand,
        UpdateDriverDisplayError,
        SendSmartCardReaderCount,
        CompanyCardChange,
        KeepAliveConnection, //if nothing happens for KeepAliveTime
        ConnectToTerminal,
        ReadCurrentTachographDownload,
        InitializeDownload,
        StartRemoteSession,
        RemoteCompanyCardReady,
        CompanyCardToVUDataNoData,
        CompanyCardToVUData,
        RemoteDownloadAccessGranted,
        RemoteAuthenticationSucceeded,
        CloseRemoteAuthentication,
        RemoteDownloadDataRequest,
        UpdateCompanyCard,
        Authentificated,
        AuthenticationFailed,
        RequestTransferExit,
        DownloadTachographData,
        DownloadCard1Data,
        DownloadCard2Data,
        DeleteTachographData,
        DeleteCard1Data,
        DeleteCard2Data,
        FormatFileSystem,
        DownloadComplete,
        AbortDownload,
        StartFWUpload,
        UploadingFW,
        UploadComplete,
        CheckOnlineStatus,
        Restart,
        GetAPList,
        SetAPList,
        Break,
        WaitResponse,
        WaitingDownload,
        ReadStatus,
        DownloadLogfile,
        ReadConfig,
        WriteConfig,
        Resend,
        Waiting,
        Close,
    };

    /**
     * The state after login defaults to SendCompanyList, so a fresh login loads the full data set;
     * state itself stays null until TachographStateMachine sets ConnectToServer.
     */
    MainConnection() {
        cstate = State.SendCompanyList;
        crcerrorcount = 0;

        wstate = new LinkedList<>();
        UpdateDriverCardDislpayError = new LinkedList<>();
        CardReaderChange = new LinkedList<>();

    }

    /**
     * Only one card and command are held. Each call replaces them and queues one more
     * ExecuteCompanyCardCommand entry, which sends whatever pair is stored when that entry runs.
     */
    public void CompanyCardCommand(CompanyCard c, byte command) {
        compcard = c;
        compcardcommand = command;
        wstate.add(State.ExecuteCompanyCardCommand);
    }

    /**
     * A number already in the queue is ignored, so repeated calls before the send produce a single
     * frame for that card.
     */
    public void UpdateDriverCardDisplayError(String cardnumber) {
        if (!UpdateDriverCardDislpayError.contains(cardnumber)) {
            UpdateDriverCardDislpayError.add(cardnumber);
            wstate.add(State.UpdateDriverDisplayError);
        }
    }

    /**
     * Catches every exception from the loop so that Close and the notify always run; the notify
     * wakes any thread waiting on this object's monitor for the connection to end.
     */
    @Override
    public void run() {
        try {
            // Re-arms the flag so that the first error of this run is shown in the local message
            // window rather than sent to the server (see DisplayError).
            Main.displayconnectionerror = true;
            TachographStateMachine();
        } catch (NullPointerException ex) {
            logger.error("TachographStateMachine : ", ex);
            logger.error("TachographStateMachine : ", ex.toString());
        } catch (Exception ex) {
            logger.error("TachographStateMachine : ", ex);
        }
        Close();
        synchronized (this) {
            this.notify();
        }
        // Overwrites the Break that Close set, so the final state of a finished run is Close.
        state = State.Close;
    }

    /**
     * Sets Break first, so the loop and AnalyzeResp stop acting on further results even if closing
     * the transport throws. logedin is cleared only when the runtime class is exactly
     * MainConnection, so subclasses keep their value.
     */
    protected void Close() {
        try {
            state = State.Break;

            if (commProt != null) {
                commProt.Close();
            }

            if (this.getClass() == MainConnection.class) {
                logedin = false;
            }
        } catch (CommException ex) {
            this.DisplayError(ex.getMessage());
        } catch (NullPointerException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Reports the connection error to Main and sets Break, which ends TachographStateMachine after
     * the current step returns.
     */
    public void Disconnected() {
        Main.ConnectionError(true);
        state = State.Break;
    }

    /**
     * Each pass runs one handler, which sends, reads or both and may set the next state. A handler
     * that leaves state unchanged runs again on the next pass, and only Break ends the loop.
     */
    public void TachographStateMachine() {
        this.state = State.ConnectToServer;
        do {
            switch (this.state) {
                case ConnectToServer:
                    ConnectToServer();
                    break;
                case SendUsernamePassword:
                    SendUsernamePassword((byte) 2, 0, 0);
                    break;

                case SendCompanyList:
                    SendCompanyList();
                    break;
                case CompanyListSent:
                    CompanyListSent();
                    break;

                case SendCompanyCards:
                    SendCompanyCards();
                    break;
                case CompanyCardsSent:
                    CompanyCardsSent();
                    break;

                case SendTerminalIds:
                    SendTerminalIds();
                    break;
                case TerminalIdsSent:
                    TerminalIdsSent();
                    break;

                case SendDriverCards:
                    SendDriverCards();
                    break;
                case DriverCardsSent:
                    DriverCardsSent();
                    break;

                case ExecuteCompanyCardCommand:
                    ExecuteCompanyCardCommand();
                    break;

                case UpdateDriverDisplayError:
                    UpdateDriverDisplayError();
                    break;

                case SendSmartCardReaderCount:
                    SendSmartCardReaderCount();
                    break;
                case CompanyCardChange:
                    CompanyCardChange();
                    break;

                case KeepAliveConnection:
                    KeepAliveConnection();
                    break;

                // Repeats the stored request with its original source, destination, parameter and
                // sequence; with no open connection the loop ends instead.
                case Resend:
                    if (commProt.isConnected()) {
                        SendAnalyzeResp(send, source, dest, param, seq, Globals.ResponseTimeout);
                    } else {
                        this.state = State.Break;
                    }
                    break;

                // Each pass blocks for up to MainWaitTimeout ms. The threshold uses integer
                // division, so with a keep-alive time of 60 and a wait of 5000 ms it is 60 / (5000
                // / 1000) = 12 empty reads before a keep-alive is sent.
                case Waiting:
                    AnalyzeResp(Globals.MainWaitTimeout);
                    if (timeout >= (Settings.getKeepAliveTime() / (Globals.MainWaitTimeout / 1000))) {
                        timeout = 0;
                        state = State.KeepAliveConnection;
                    }
                    break;

                default:
                    this.state = State.Break;
            }
        } while (this.state != State.Break);
    }

    /**
     * Opens the connection and waits for the server's identification frame, on which AnalyzeResp
     * moves to SendUsernamePassword. On a connection failure the secure flag is flipped, so the
     * next attempt uses the other mode, and the loop ends. A reply that leaves state unchanged
     * makes the next pass open a new connection.
     */
    protected void ConnectToServer() {
        try {
            commProt = new CommProt(Settings.getServerName(), Settings.getServerPort(), logger, Settings.isSecure());
            // Gives resp a value before the first reply replaces it.
            resp = new byte[30];
            AnalyzeResp(Globals.ResponseTimeout);
        } catch (CommException ex) {
            logger.error(ex.getMessage());
            logger.info("Server : " + Settings.getServerName() + ":" + Settings.getServerPort() + (Settings.isSecure() ? " secure" : " unsecure"));
            this.DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServer", Settings.getServerName() + ":" + Settings.getServerPort()));
            Settings.setSecure(!Settings.isSecure());
            Disconnected();
        }
    }

    /**
     * Builds the login payload: username, NUL, password, NUL, version, NUL, an extra zero byte,
     * two 4-byte intervals and the main byte, hence the 13 bytes added to the three string
     * lengths. Example: a username of 2 bytes, a password of 3 and a version of 3 give 8 + 13 = 21
     * bytes, with the intervals at offsets 12 and 16 and the main byte at offset 20.
     */
    protected void SendUsernamePassword(byte main, int tachographdownloadinterval, int drivercarddownloadinterval) {
        // An empty password means the settings have not been read yet or were cleared by a failed
        // login, so they are reloaded before building the payload.
        if (Settings.getPassword().isEmpty()) {
            Settings.Load();
        }
        byte[] username = Settings.getUsername().getBytes(StandardCharsets.UTF_8);
        byte[] password = Settings.getPassword().getBytes(StandardCharsets.UTF_8);
        byte[] version = Main.GetVersionStr().getBytes(StandardCharsets.UTF_8);
        int index = 0;
        this.send = new byte[username.length + password.length + version.length + 13];
        System.arraycopy(username, 0, send, index, username.length);
        index += username.length;
        send[index++] = 0x00;

        System.arraycopy(password, 0, send, index, password.length);
        index += password.length;
        send[index++] = 0x00;

        System.arraycopy(version, 0, send, index, version.length);
        index += version.length;
        send[index++] = 0x00;

        send[index++] = 0x00;

        Globals.WriteLongToArray(tachographdownloadinterval, send, index);
        index += 4;

        Globals.WriteLongToArray(drivercarddownloadinterval, send, index);
        index += 4;

        send[index] = main;

        // The login frame always uses sequence 0; the reply is handled in AnalyzeResp under
        // CONNECTED_TO_SERVER, LOGIN_ERROR or USER_NOT_ACTIVE.
        this.SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CONNECTING, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * Sends an empty request. The server answers with a count packet (sequence 0) and then one
     * packet per company. AnalyzeResp switches to Waiting between packets, so the Waiting branch
     * reads the rest, and it moves to CompanyListSent once the count is reached.
     */
    private void SendCompanyList() {
        Main.LoadingList = true;
        Globals.setTrayIconToolTip(Main.ClientCompanyList, Main.messages.getString("LoadingCompaniesTrayIconTitle"));
        this.send = new byte[0];
        this.SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_COMPANY_LIST, this.seq, Globals.ResponseTimeout);

    }

    /**
     * Runs once the whole company tree is built: sorts it, deletes uploaded files, refreshes the
     * window if it is open, then moves on to company cards.
     */
    private void CompanyListSent() {
        Main.MainCompany.sortAllChildCompanys();
        Main.MainCompany.DeleteAllUploadedFiles();
        if (Main.MainWindow != null) {
            Main.MainWindow.ReloadCompanyList();
        }
        state = State.SendCompanyCards;
    }

    /**
     * Same request and Waiting-driven reception as the company list; the terminal packets are
     * handled under SENDING_ALL_TERMINAL_IDS.
     */
    private void SendTerminalIds() {
        Globals.setTrayIconToolTip(Main.ClientTerminalList, Main.messages.getString("LoadingTerminalsTrayIconTitle"));
        this.send = new byte[0];
        this.SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ALL_TERMINAL_IDS, this.seq, Globals.ResponseTimeout);
    }

    /**
     * Sorts the terminals just attached to their companies, then requests driver cards.
     */
    private void TerminalIdsSent() {
        Main.MainCompany.sortAllChildTerminals();
        state = State.SendDriverCards;
    }

    /**
     * Driver cards are the last list, so the data is marked loaded here before the card reader
     * values are reported.
     */
    private void DriverCardsSent() {
        Main.DataLoaded();
        state = State.SendSmartCardReaderCount;
    }

    /**
     * The tooltip is set only when seq is 0, so a resent request does not set it again. The server
     * version from the login reply selects the format: above 2 the one-card-per-packet V2 request
     * is used.
     */
    private void SendCompanyCards() {
        if (seq == 0) {
            Globals.setTrayIconToolTip(Main.ClientCompanyCardList, Main.messages.getString("LoadingCompanyCardsTrayIconTitle"));
        }
        send = new byte[0];
        if (Main.ServerVersion > 2) {
            this.SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS_V2, seq, Globals.ResponseTimeout);
        } else {
            this.SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS, seq, Globals.ResponseTimeout);
        }
    }

    /**
     * seq is cleared here because the V2 path reaches this state without resetting it, and the
     * terminal request must start at 0.
     */
    private void CompanyCardsSent() {
        seq = 0;
        state = State.SendTerminalIds;
    }

    /**
     * Same request pattern as company cards; the tooltip is set only when seq is 0.
     */
    private void SendDriverCards() {
        if (seq == 0) {
            Globals.setTrayIconToolTip(Main.ClientDriverCardList, Main.messages.getString("LoadingDriverCardsTrayIconTitle"));
        }
        send = new byte[0];
        this.SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ALL_DRIVER_CARDS, seq, Globals.ResponseTimeout);
    }

    /**
     * Payload of 1 + 8 + 16 + 4 = 29 bytes: command, serial, card number, company id. The serial
     * must be at most 8 bytes and the card number at most 16 bytes or arraycopy throws, and only
     * the exact lengths put the id at offset 25. The server's answer arrives as
     * RESPONSE_COMPANY_CARD_COMMAND.
     */
    private void ExecuteCompanyCardCommand() {
        this.send = new byte[1 + 8 + 16 + 4];
        int index = 0;
        send[index++] = compcardcommand;

        byte[] temp = compcard.getCompanySerialNumber();
        System.arraycopy(temp, 0, send, index, temp.length);
        index += temp.length;

        temp = compcard.getCompanyCard().getBytes();
        System.arraycopy(temp, 0, send, index, temp.length);
        index += temp.length;

        Globals.WriteLongToArray(compcard.getCompanyid(), send, index);

        this.SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_EXECUTE_COMPANY_CARD_COMMAND, seq, Globals.ResponseTimeout);
    }

    /**
     * Drains the display-error queue one number per pass: each frame is the card number bytes plus
     * one flag byte, 1 if that driver card shows a display error and 0 otherwise. No reply is read
     * for these frames.
     */
    private void UpdateDriverDisplayError() {
        String cardnumber = UpdateDriverCardDislpayError.poll();
        byte[] temp;
        // Each queued number also added an entry to wstate, and one visit drains the whole queue,
        // so the later entries find it empty and go straight back to Waiting.
        if (cardnumber == null) {
            state = State.Waiting;
            return;
        }
        int len;
        temp = cardnumber.getBytes();
        len = temp.length;
        send = new byte[len + 1];
        System.arraycopy(temp, 0, send, 0, temp.length);
        if(DriverCard.getDriverCardbyCardNumber(cardnumber).isDisplayError()) {
            send[len] = 1;
        } else {
            send[len] = 0;
        }
        
        SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DISPLAY_ERROR, seq);
        // Stays in this state while numbers remain, so the next pass sends the next number without
        // waiting.
        if (UpdateDriverCardDislpayError.isEmpty()) {
            state = State.Waiting;
        } else {
            state = State.UpdateDriverDisplayError;
        }
    }

    /**
     * Sends the overall reader values with sequence 0, then one change frame per reader that has a
     * card, using the reader's position plus 1 as the sequence. seq is increased for every reader,
     * so with three readers and a card only in the second, the frames carry sequences 0 and 2. No
     * replies are read.
     */
    private void SendSmartCardReaderCount() {
        send = SmartCardReaders.getSmartCardValues();
        seq = 0;
        SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, seq);
        Enumeration en = SmartCardReaders.getRoot().children();
        while (en.hasMoreElements()) {
            SmartCardReader reader = (SmartCardReader) en.nextElement();
            seq++;
            if (reader.isCardConnected()) {
                send = reader.getSmartCardChange();
                SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, seq);
            }
        }
        // Clears the per-reader counter so later list or resend logic starts from 0.
        seq = 0;
        state = State.Waiting;
    }

    /**
     * The reader is queued only if it is not queued yet, and each accepted reader adds one
     * CompanyCardChange entry to wstate.
     */
    public void AddCompanyCardChange(SmartCardReader smartcard) {
        if (CardReaderChange != null && (CardReaderChange.isEmpty() || !CardReaderChange.contains(smartcard))) {
            CardReaderChange.add(smartcard);
            wstate.add(State.CompanyCardChange);
        }
    }

    /**
     * Reports one queued reader per visit, with the reader's position plus 1 as the sequence,
     * matching the numbering in SendSmartCardReaderCount. The state stays CompanyCardChange until
     * the queue is empty, so the next reader is sent on the next pass.
     */
    private void CompanyCardChange() {
        byte index;
        if (CardReaderChange != null && !CardReaderChange.isEmpty()) {
            SmartCardReader reader = CardReaderChange.poll();
            if (reader != null) {
                send = reader.getSmartCardChange();
                index = (byte) (SmartCardReaders.getRoot().getIndex(reader) + 1);

                SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, index);
            }
        }
        // SendCommand stored the reader position in seq; clearing it keeps that number out of
        // later frames.
        seq = 0;
        if (CardReaderChange != null && CardReaderChange.isEmpty()) {
            state = State.Waiting;
        }
    }

    /**
     * The expected answer is CONNECTION_OK, which already sets Waiting. Waiting is forced only if
     * the reply handling left the state unchanged, so a Break or Resend set by AnalyzeResp is
     * kept.
     */
    private void KeepAliveConnection() {
        this.send = new byte[0];
        this.SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CHECK_CONNECTION_STATUS, seq, Globals.ResponseTimeout);
        if (state == State.KeepAliveConnection) {
            state = State.Waiting;
        }
    }

    /**
     * The reply is read only when SendCommand returns true, which fails only after a transport
     * error has already disconnected and closed.
     */
    protected void SendAnalyzeResp(byte[] send, byte msource, byte mdest, byte mparam, byte mseq, int wait) {
        if (this.SendCommand(send, msource, mdest, mparam, mseq)) {
            this.AnalyzeResp(wait);
        }
    }

    /**
     * Records the request for Resend unless it is a log or error message, so relaying a message
     * never replaces the request that a resend would repeat. Returns true whenever no
     * CommException occurs, including when nothing was sent because no connection is open, so
     * SendAnalyzeResp still goes on to read.
     */
    protected boolean SendCommand(byte[] send, byte msource, byte mdest, byte mparam, byte mseq) {
        try {
            if (mparam != CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE && mparam != CommProt.PROTOCOL_PARAM_SEND_ERROR_MESSAGE) {
                source = msource;
                dest = mdest;
                param = mparam;
                seq = mseq;
                this.send = send;
            }

            if (this.commProt != null && this.commProt.isConnected()) {
                byte crc = this.commProt.SendCommand(send, msource, mdest, mparam, mseq);
                logger.info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}",
                        Globals.getHexString(msource),
                        Globals.getHexString(mdest),
                        Globals.getHexString(mparam),
                        Globals.getHexString(mseq),
                        Integer.toString(send.length),
                        send.length > 0 ? " Data : " + Globals.getHexString(send) : "",
                        Globals.getHexString(crc));
            } else {
                logger.warn("CAN't Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{}",
                        Globals.getHexString(msource),
                        Globals.getHexString(mdest),
                        Globals.getHexString(mparam),
                        Globals.getHexString(mseq),
                        Integer.toString(send.length),
                        send.length > 0 ? " Data : " + Globals.getHexString(send) : "");
            }
            return true;
        } catch (CommException ex) {
            // A transport error ends the session: Main is told, state becomes Break and the
            // transport is closed.
            this.Disconnected();
            this.Close();

        }
        return false;
    }

    /**
     * Reads one frame of up to 1024 bytes and acts on it. Several branches call this method again
     * for pushed notifications, so a single call can consume several frames before the awaited
     * reply.
     */
    protected void AnalyzeResp(int wait) {
        try {
            byte[] response = new byte[1024];
            long runtime = System.currentTimeMillis();
            resplength = commProt.ReadResponse(response, wait);
            // Subtracts the time already spent, so a recursive read gets only the rest of the
            // budget: with a wait of 5000 ms and a read that took 1200 ms, the next read waits
            // 3800 ms.
            wait = (int) (wait - (System.currentTimeMillis() - runtime));
            // A length of -1 is treated as a lost connection; when the state is already Break no
            // second disconnect is reported.
            if (resplength == -1) {
                if (state != State.Break) {
                    logger.error("Disconnected, reconnecting.");
                    Disconnected();
                }
                return;
            }
            // A length of 0 means nothing arrived within the wait.
            if (resplength == 0) {
                switch (state) {
                    // No answer while connecting or logging in flips the secure flag, so the next
                    // connection tries the other mode, and ends the session.
                    case ConnectToServer:
                    case SendUsernamePassword:
                        this.DisplayError(Main.messages.getString("NoResponseFromServer"));
                        Settings.setSecure(!Settings.isSecure());
                        Disconnected();
                        return;
                    // In Waiting an empty read is the idle tick. It counts toward keep-alive and
                    // starts one deferred state from wstate with seq 0, so queued work only begins
                    // once a wait passes with no data. That state starts with the count cleared, so
                    // its missed replies are counted from zero.
                    case Waiting:
                        ++timeout;
                        if (this.wstate != null && !this.wstate.isEmpty()) {
                            state = this.wstate.poll();
                            this.seq = 0;
                            timeout = 0;
                        }
                        return;
                    // In other states each empty read counts as a missed reply: with RetryCount 3,
                    // the first three empty reads in a row go to Resend and the fourth
                    // disconnects.
                    default:
                        timeout++;
                        if (timeout > Globals.RetryCount) {
                            this.DisplayError(Main.messages.getString("NoResponseFromServer"));
                            Disconnected();
                            return;
                        }
                }
                state = State.Resend;
                return;
            }

            // The first valid reply while the tray still shows the not-logged-in status switches
            // it to online.
            if (Main.systemTray.getStatus().equals(Main.GetStatus(Main.messages.getString("NotLoggedIn")))) {
                Main.Online();
            }

            timeout = 0;
            // A frame that starts with CR LF is plain text rather than a protocol frame; it is
            // shown to the user and the awaited reply is read again with the remaining wait.
            if (response[0] == 0x0d && response[1] == 0x0a) {
                Main.setMessage(Messages.MessageType.Info, Globals.Stringformat(Main.messages.getString("TextMessageReceived"), new String(response)));
                this.AnalyzeResp(wait);
                return;
            }

            // Header layout: byte 0 holds the source in its high nibble and the destination in its
            // low nibble, byte 1 the parameter, byte 2 the sequence, and the payload starts at
            // offset 4, followed by one checksum byte.
            byte rsource = (byte) ((response[0] & 0xf0) >> 4);
            byte rdest = (byte) (response[0] & 0xf);
            byte rparam = (byte) (response[1] & 0xff);
            byte rseq = (byte) (response[2] & 0xff);

            // Removes the 4 header bytes and the checksum: a 12-byte frame leaves a 7-byte payload
            // at offsets 4..10 and the checksum at offset 11.
            if (resplength >= 5) {
                resplength = resplength - 5;
            }

            resp = new byte[resplength];
            System.arraycopy(response, 4, resp, 0, resplength);

            logger.info("Receive Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC : {}",
                    Globals.getHexString(rsource),
                    Globals.getHexString(rdest),
                    Globals.getHexString(rparam),
                    Globals.getHexString(rseq),
                    Integer.toString(resp.length),
                    resp.length > 0 ? " Data : " + Globals.getHexString(resp, 0, resp.length) : "",
                    Globals.getHexString(response[resplength + 4]));

            // The checksum is the XOR of every byte before it; for example a frame 0x21 0x05 0x00
            // 0x00 with no payload must end in 0x24.
            byte ccrc = 0;
            for (int i = 0; i < resplength + 4; i++) {
                ccrc ^= response[i];
            }

            // On a mismatch any bytes still pending are read out and logged, and state is left
            // unchanged, so the current step runs again on the next pass; a send step therefore
            // repeats its request.
            if (ccrc != response[resplength + 4]) {
                crcerrorcount++;
                logger.error("CRC ERROR : Calculated : {} Package received : {}", Globals.getHexString(ccrc), Globals.getHexString(response, resplength + 5));
                try {
                    commProt.Read(response, 10, 255);
                    logger.error("Dummy bytes left : {}", Globals.getHexString(response, 255));
                } catch (ArrayIndexOutOfBoundsException ex) {
                    logger.error(null, ex);
                }
                if (crcerrorcount < 30) {
                    return;
                }
                crcerrorcount = 0;
                Main.setMessage(Messages.MessageType.Warning, Main.messages.getString("TooManyCRCErrors"));
                state = State.Waiting;
                return;
            }

            // DISCONNECTED ends the loop at once. TO_MANY_CONNECTIONS reports the error and
            // disconnects but does not return, so the frame is still dispatched below with state
            // already Break.
            switch (rparam) {
                case CommProt.PROTOCOL_PARAM_DISCONNECTED:
                    state = State.Break;
                    return;
                case CommProt.PROTOCOL_PARAM_TO_MANY_CONNECTIONS:
                    this.DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServerTooManyConnections", Settings.getServerName() + ":" + Settings.getServerPort()));
                    Disconnected();
                    break;
            }

            switch (rsource) {
                case CommProt.PROTOCOL_SOURCE_SERVER:
                    switch (rdest) {
                        // Frames to the identification destination only move on to login when they
                        // carry the identification parameter; any other leaves state unchanged.
                        case CommProt.PROTOCOL_DEST_IDENT:
                            if (rparam == CommProt.PROTOCOL_PARAM_IDENTIFICATION) {
                                state = State.SendUsernamePassword;
                            }
                            return;
                        case CommProt.PROTOCOL_DEST_CLIENT:
                            switch (rparam) {
                                case CommProt.PROTOCOL_PARAM_CONNECTED_TO_SERVER: //login accepted

                                    // Returns to sequence 0 and enters cstate. Payload byte 0 is
                                    // the user mode and byte 1 the server version; a version above
                                    // 3 means this client is too old, so an update check is
                                    // started. The user id is read from offset 2 as a big-endian
                                    // int by DataInputStream.
                                    seq = 0;
                                    state = cstate;
                                    logedin = true;
                                    if (resp.length > 0) {
                                        Main.UserMode = resp[0];
                                        Main.ServerVersion = resp[1];
                                        if (Main.ServerVersion > 3) {
                                            this.DisplayError(Main.messages.getString("ClientToOld"));
                                            Main.CheckUpdate(null, false);
                                        }

                                        if (resp.length >= 5) {
                                            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resp, 2, resp.length - 2));
                                            try {
                                                Main.UserId = in.readInt(); //user id
                                                return;
                                            } catch (IOException ex) {
                                                logger.error(null, ex);
                                            }
                                        }
                                    }
                                    return;

                                case CommProt.PROTOCOL_PARAM_LOGIN_ERROR: //invalid login
                                    this.DisplayError(Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail()));
                                    // A login error after an earlier successful login in this run
                                    // is handled like a lost connection. Otherwise the stored
                                    // password is cleared, the error is shown in a countdown
                                    // dialog and the login prompt is opened again; either way the
                                    // loop ends.
                                    if (logedin) {
                                        Disconnected();
                                    } else {
                                        Settings.setPassword("");
                                        Main.loginError(Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail()));
                                        Globals.showMessageDialogCountDown(Main.MainWindow, Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail()),
                                                Main.GetName() + Main.messages.getString("LoginErrorTitle"), JOptionPane.ERROR_MESSAGE, 60);
                                        Main.login();
                                    }
                                    state = State.Break;
                                    return;
                                case CommProt.PROTOCOL_PARAM_USER_NOT_ACTIVE: //user not active
                                    this.DisplayError(Main.messages.getString("UserNotActive"));
                                    // Same split as a login error, except that the password is
                                    // kept and no new login prompt is opened.
                                    if (logedin) {
                                        Disconnected();
                                    } else {
                                        Main.loginError(Main.messages.getString("UserNotActive"));
                                        Globals.showMessageDialogCountDown(Main.MainWindow, Main.messages.getString("UserNotActive"),
                                                Main.GetName() + Main.messages.getString("LoginErrorTitle"), JOptionPane.ERROR_MESSAGE, 60);
                                    }
                                    state = State.Break;
                                    return;

                                case CommProt.PROTOCOL_PARAM_TERMINAL_CONNECTED: //terminal online
                                    // Payload: a 17-byte terminal id, an optional state byte (low
                                    // 7 bits; 0 means plain online), a flags byte with the type in
                                    // the low nibble, 0x10 for roaming and 0x20 for front
                                    // download, then a 4-byte little-endian firmware value kept
                                    // only when nonzero. Example: flags 0x32 give type 2, roaming
                                    // on and front download on.
                                    if (resp.length >= 17) {
                                        Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                        if (terminal != null) {
                                            terminal.setIgnition(true);
                                            if (resp.length >= 18 && resp[17] != 0) {
                                                terminal.setTerminalState((byte) (resp[17] & 0x7f));
                                            } else {
                                                terminal.setTerminalState(Terminal.StateOnline);
                                            }
                                            if (resp.length >= 19 && resp[18] != 0) {
                                                terminal.setType((byte) (resp[18] & 0x0f));
                                                if ((resp[18] & 0x10) == 0x10) {
                                                    terminal.setRoaming(true);
                                                } else {
                                                    terminal.setRoaming(false);
                                                }
                                                if ((resp[18] & 0x20) == 0x20) {
                                                    terminal.setFrontdownload(true);
                                                } else {
                                                    terminal.setFrontdownload(false);
                                                }
                                            }
                                            if (resp.length >= 23) {
                                                long FW = Globals.ReadLongFromArrayLE(resp, 19);
                                                if (FW != 0) {
                                                    terminal.setFw(FW);
                                                }
                                            }
                                            terminal.setTerminalLastonline();
                                            terminal.setMessage(Messages.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                        }
                                    }
                                    // A terminal status is pushed by the server rather than
                                    // answering the request, so the awaited reply is read again
                                    // with the remaining wait.
                                    this.AnalyzeResp(wait);
                                    return;
                                case CommProt.PROTOCOL_PARAM_TERMINAL_DISCONNECTED: //terminal offline
                                    if (resp.length >= 17) {
                                        Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                        // The offline report is acted on only when the terminal
                                        // has a session thread that is not running and it was last
                                        // seen online more than 2000 ms ago, so a report that
                                        // races a fresh online report or an active session is
                                        // ignored.
                                        if (terminal != null && terminal.TerminalThread != null && !terminal.TerminalThread.isAlive() && terminal.getTerminalLastOnline() < System.currentTimeMillis() - 2000) {
                                            terminal.setTerminalState(Terminal.StateOffline);
                                            terminal.setMessage(Messages.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                        }
                                    }
                                    this.AnalyzeResp(wait);
                                    return;

                                case CommProt.PROTOCOL_PARAM_SENDING_COMPANY_LIST: { //company list, first packet holds the count
                                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(resp));
                                    try {
                                        // Sequence 0 carries the count and clears the tree; a
                                        // count of 0 finishes at once. With a count of 3, packets
                                        // 1, 2 and 3 follow and the third moves to
                                        // CompanyListSent.
                                        if (rseq == 0) {
                                            CompanyCount = in.readInt();
                                            CompanyIndex = 0;
                                            if (Main.MainCompany != null) {
                                                Main.MainCompany.clear();
                                            }
                                            if (CompanyCount == 0) {
                                                seq = 0;
                                                state = State.CompanyListSent;
                                                return;
                                            }
                                        } else {
                                            // The first company received becomes the root; each
                                            // later one is attached to the company whose id equals
                                            // its admin id, so a parent must arrive before its
                                            // children, and a company with no known parent is
                                            // logged and dropped.
                                            if (CompanyIndex == 0) {
                                                Main.MainCompany = new Company(in);
                                            } else {
                                                Company comp = new Company(in);
                                                if (Company.idmap.containsKey(comp.getAdminid())) {
                                                    Company mother = Company.getCompanybyId(comp.getAdminid());
                                                    mother.addChildCompany(comp);
                                                } else {
                                                    logger.error("No mother company found.");
                                                }
                                            }
                                            ++CompanyIndex;
                                            if (CompanyIndex >= CompanyCount) {
                                                seq = 0;
                                                state = State.CompanyListSent;
                                                return;
                                            }
                                        }

                                        // More packets are expected, and they are read by the
                                        // Waiting branch.
                                        state = State.Waiting;
                                    } catch (IOException ex) {
                                        this.DisplayError(ex.getMessage());
                                    }
                                    return;
                                }
                                case CommProt.PROTOCOL_PARAM_CONNECTION_OK: //keep alive answer
                                    state = State.Waiting;
                                    return;

                                case CommProt.PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS: //company cards, old format
                                case CommProt.PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS_V2: //company cards
                                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(resp));
                                    try {
                                        // Sequence 0 carries the count. V2 packets hold one card
                                        // each and are attached to the company with the card's
                                        // company id.
                                        if (rseq == 0) {
                                            CompanyCardCount = in.readInt();
                                            CompanyCardIndex = 0;
                                            if (CompanyCardCount == 0) {
                                                seq = 0;
                                                state = State.CompanyCardsSent;
                                                return;
                                            }
                                        } else if (rparam == CommProt.PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS_V2) {
                                            CompanyCard companycard = new CompanyCard(in);
                                            Company.getCompanybyId(companycard.getCompanyid()).addCompanyCard(companycard);
                                            ++CompanyCardIndex;
                                            if (CompanyCardIndex >= CompanyCardCount) {
                                                state = State.CompanyCardsSent;
                                                return;
                                            }
                                        } else {
                                            // The old format packs several 28-byte records per
                                            // packet: a 4-byte company id, an 8-byte serial and a
                                            // 16-byte card number, read until the packet is
                                            // exhausted, so the index may grow by more than one
                                            // per packet.
                                            byte[] serial = new byte[8];
                                            byte[] cardnumber = new byte[16];
                                            while (in.available() > 0) {
                                                int companyid = in.readInt();
                                                in.read(serial, 0, 8);
                                                in.read(cardnumber, 0, 16);
                                                CompanyCard companycardtemp = new CompanyCard(serial, new String(cardnumber), companyid);
                                                Company.getCompanybyId(companycardtemp.getCompanyid()).addCompanyCard(companycardtemp);
                                                ++CompanyCardIndex;
                                            }

                                            if (CompanyCardIndex >= CompanyCardCount) {
                                                state = State.CompanyCardsSent;
                                                return;
                                            }
                                        }

                                        state = State.Waiting;

                                    } catch (IOException ex) {
                                        this.DisplayError(ex.getMessage());
                                    }
                                    return;
                                case CommProt.PROTOCOL_PARAM_SENDING_ALL_DRIVER_CARDS: { //driver cards
                                    in = new DataInputStream(new ByteArrayInputStream(resp));
                                    try {
                                        // Same count-then-items pattern: each packet builds one
                                        // driver card and attaches it to the company with its
                                        // company id.
                                        if (rseq == 0) {
                                            DriverCardCount = in.readInt();
                                            DriverCardIndex = 0;
                                            if (DriverCardCount == 0) {
                                                state = State.DriverCardsSent;
                                                return;
                                            }
                                        } else {
                                            DriverCard driver = new DriverCard(in);
                                            Company.getCompanybyId(driver.getCompanyid()).addDriverCard(driver);
                                            ++DriverCardIndex;
                                            if (DriverCardIndex >= DriverCardCount) {
                                                state = State.DriverCardsSent;
                                                return;
                                            }
                                        }
                                        state = State.Waiting;
                                    } catch (IOException ex) {
                                        this.DisplayError(ex.getMessage());
                                    }
                                    return;
                                }
                                case CommProt.PROTOCOL_PARAM_SENDING_ALL_TERMINAL_IDS: //terminals
                                    in = new DataInputStream(new ByteArrayInputStream(resp));
                                    try {
                                        // Same count-then-items pattern: each terminal is read
                                        // from the packet and attached to its own company.
                                        if (rseq == 0) {
                                            TerminalCount = in.readInt();
                                            TerminalIndex = 0;
                                            if (TerminalCount == 0) {
                                                seq = 0;
                                                state = State.TerminalIdsSent;
                                                return;
                                            }
                                        } else {
                                            Terminal term = new Terminal(in);
                                            term.getCompany().addTerminal(term);
                                            ++TerminalIndex;
                                            if (TerminalIndex >= TerminalCount) {
                                                seq = 0;
                                                state = State.TerminalIdsSent;
                                                return;
                                            }
                                        }

                                        state = State.Waiting;
                                    } catch (IOException ex) {
                                        this.DisplayError(ex.getMessage());
                                    }
                                    return;
                                case CommProt.PROTOCOL_PARAM_RESPONSE_COMPANY_CARD_COMMAND: //company card command result
                                    // Bit 0x80 of byte 0 marks a failure and the low nibble echoes
                                    // the command. A failed insert switches the stored command to
                                    // update and returns with state still
                                    // ExecuteCompanyCardCommand, so the next pass resends the card
                                    // as an update.
                                    if ((resp[0] & 0x80) == 0x80) {
                                        switch (resp[0] & 0xf) {
                                            case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_INSERT:
                                                compcardcommand = CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE;
                                                return;
                                            case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE:
                                                this.DisplayError(Main.messages.getString("CompanyCardUpdateError"));
                                                break;
                                            case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_DELETE:
                                                this.DisplayError(Main.messages.getString("CompanyCardDeleteError"));
                                                break;
                                            default:
                                                // For an unknown command the failure text is taken
                                                // from payload byte 1 onward.
                                                this.DisplayError(Globals.Stringformat(Main.messages.getString("CompanyCardErrorResponse"), new String(resp, 1, resp.length - 1)));
                                        }
                                    } else {
                                        // On success an insert or update tells the card's reader
                                        // through CardInserted, and a delete only shows a message.
                                        switch (resp[0] & 0xf) {
                                            case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_INSERT:
                                                Main.setMessage(Messages.MessageType.Success, Main.messages.getString("CompanyCardInsertedIntoDatabase"));
                                                compcard.getReader().CardInserted();
                                                break;
                                            case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE:
                                                Main.setMessage(Messages.MessageType.Success, Main.messages.getString("CompanyCardDataUpdated"));
                                                compcard.getReader().CardInserted();
                                                break;
                                            case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_DELETE:
                                                Main.setMessage(Messages.MessageType.Success, Main.messages.getString("CompanyCardDeleted"));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    state = State.Waiting;
                                    return;
                                // Plain acknowledgements with no payload to act on; state is left
                                // as it is.
                                case CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_RESPONSE:
                                case CommProt.PROTOCOL_PARAM_LOG_MESSAGE_WRITTEN:
                                    return;
                                case CommProt.PROTOCOL_PARAM_SEND_COMMAND_TO_CLIENT: //terminal event
                                    // Terminal events carry the 17-byte terminal id, an event code
                                    // at offset 17 and event data from offset 18.
                                    if (resp.length >= 18) {
                                        Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                        if (terminal != null) {
                                            switch (resp[17]) {
                                                // Ignored while the terminal's session thread is
                                                // running. Data bits 0x01, 0x02 and 0x04 request
                                                // tachograph, card 1 and card 2 downloads; then the
                                                // terminal's own flags decide: a tachograph download
                                                // starts a session at ReadCurrentTachographDownload
                                                // with the company's day count and speed setting,
                                                // otherwise a card download starts at
                                                // DownloadCard1Data.
                                                case CommProt.PROTOCOL_PARAM_DOWNLOADED: //download finished
                                                    if (terminal.TerminalThread != null && terminal.TerminalThread.isAlive()) {
                                                        terminal.logger.warn("Downloaded command received but terminal thread is alive.");
                                                        break;
                                                    }
                                                    if ((resp[18] & 0x01) == 0x01) {
                                                        terminal.setDownloadTachograph();
                                                        terminal.setManualdownload(true);
                                                    }
                                                    if ((resp[18] & 0x02) == 0x02) {
                                                        terminal.setDownloadCard1();
                                                        terminal.setManualdownload(true);
                                                    }
                                                    if ((resp[18] & 0x04) == 0x04) {
                                                        terminal.setDownloadCard2();
                                                        terminal.setManualdownload(true);
                                                    }
                                                    if (terminal.isDownloadTachograph()) {
                                                        terminal.Socket = new TachographRemote(terminal, terminal.getCompany().getSettings().getTachographDownloadDays(), terminal.getCompany().getSettings().isDownloadDetailedSpeed());
                                                        terminal.Socket.tstate = State.ReadCurrentTachographDownload;
                                                    } else if (terminal.isDownloadCard1() || terminal.isDownloadCard2()) {
                                                        terminal.Socket = new TachographRemote(terminal);
                                                        terminal.Socket.tstate = State.DownloadCard1Data;
                                                        terminal.setTerminalState(Terminal.StateSending);
                                                    } else {
                                                        terminal.logger.warn("Downloaded command received but nothing was downloaded.");
                                                        SendWarning(Main.messages.getString("NoDataToDownload"), terminal);
                                                        break;
                                                    }
                                                    Main.StartTerminalThread(terminal);
                                                    break;
                                                case CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED: //Download Error
                                                    // A failed company download is delayed to be tried
                                                    // again; any other failed download has its flags
                                                    // cleared and its next tachograph date set.
                                                    SendError(Main.messages.getString("DownloadFailed"), terminal);
                                                    if (terminal.isCompanydownload()) {
                                                        terminal.DelayDownload(true);
                                                    } else {
                                                        ClearDownload(terminal);
                                                        terminal.setTachographNextDownloadDate();
                                                    }
                                                    break;
                                                case CommProt.PROTOCOL_PARAM_DOWNLOAD_LOGFILE_RESPONSE:
                                                    // Data byte 0 is the result, 0 meaning success; the
                                                    // file text runs from offset 19 to the end of the
                                                    // payload.
                                                    if (resp[18] == 0x00) {
                                                        SendSuccess(Globals.Stringformat(Main.messages.getString("LogFileDownloadSuccessfully"), new String(resp, 19, resplength - 19)));
                                                    } else {
                                                        SendError(Globals.Stringformat(Main.messages.getString("LogFileDownloadError"), resp[18], new String(resp, 19, resplength - 19)));
                                                    }
                                                    break;
                                                case CommProt.PROTOCOL_PARAM_ONLINE: //status
                                                    // Byte 18 carries the state in its low 7 bits and
                                                    // roaming in bit 0x80; byte 19 bit 0x08 is ignition.
                                                    // Each message is sent only on a change, by
                                                    // comparing with the stored value before it is
                                                    // overwritten, and a CAN error is reported only when
                                                    // the state changes to it.
                                                    if (resp.length >= 20) {
                                                        if (((byte) (resp[18] & 0x7f) == Terminal.StateOnline) && terminal.getTerminalState() != Terminal.StateOnline) {
                                                            terminal.setMessage(Messages.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                                        }
                                                        if ((resp[18] & 0x80) == 0x80) {
                                                            terminal.setRoaming(true);
                                                        } else {
                                                            terminal.setRoaming(false);
                                                        }
                                                        if ((resp[19] & 0x08) == 0x08) {
                                                            if (!terminal.isIgnition()) {
                                                                SendNotification(Main.messages.getString("IgnitionTurnedOn"), terminal);
                                                            }
                                                            terminal.setIgnition(true);
                                                        } else {
                                                            if (terminal.isIgnition()) {
                                                                SendWarning(Main.messages.getString("IgnitionTurnedOff"), terminal);
                                                            }
                                                            terminal.setIgnition(false);
                                                        }
                                                        if (((byte) (resp[18] & 0x7f) == Terminal.StateCANError) && terminal.getTerminalState() != Terminal.StateCANError) {
                                                            SendCritical(Main.messages.getString("NoResponseReceivedFromCAN"), terminal);
                                                        }
                                                        terminal.setTerminalState((byte) (resp[18] & 0x7f));
                                                    }
                                                    break;
                                                case CommProt.PROTOCOL_PARAM_DRIVER_CARD_INSERTED:
                                                case CommProt.PROTOCOL_PARAM_DRIVER_CARD_REMOVED:
                                                    // Insertion and removal share one handler; the event
                                                    // code decides which.
                                                    this.CardInsertedRemoved(terminal, resp[17] == CommProt.PROTOCOL_PARAM_DRIVER_CARD_INSERTED);
                                                    break;
                                                case CommProt.PROTOCOL_INITIALIZE_DRIVER_CARD_DOWNLOAD:
                                                    // On a front-download terminal a waiting session is
                                                    // started unless one is running. Otherwise the card
                                                    // download is scheduled for now and a CAN error
                                                    // state is cleared to online, so the scheduled
                                                    // download can proceed.
                                                    terminal.setManualdownload(true);
                                                    if (terminal.isFrontdownload()) {
                                                        if (terminal.Socket == null || !terminal.TerminalThread.isAlive()) {
                                                            terminal.Socket = new TachographRemote(terminal);
                                                            terminal.Socket.tstate = State.WaitingDownload;
                                                            terminal.setTerminalState(Terminal.StateDownloading);
                                                            Main.StartTerminalThread(terminal);
                                                        }
                                                    } else {
                                                        terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                                        if (terminal.getTerminalState() == Terminal.StateCANError) {
                                                            terminal.setTerminalState(Terminal.StateOnline);
                                                        }
                                                    }
                                                    SendNotification(Main.messages.getString("DriverInitializedDriverCardDownload"), terminal);
                                                    break;
                                                case CommProt.PROTOCOL_INITIALIZE_TACHOGRAPH_DOWNLOAD:
                                                    // Same as the driver card request, except that a
                                                    // non-front terminal schedules both the tachograph
                                                    // and the card download for now.
                                                    terminal.setManualdownload(true);
                                                    if (terminal.isFrontdownload()) {
                                                        if (terminal.Socket == null || !terminal.TerminalThread.isAlive()) {
                                                            terminal.Socket = new TachographRemote(terminal);
                                                            terminal.Socket.tstate = State.WaitingDownload;
                                                            terminal.setTerminalState(Terminal.StateDownloading);
                                                            Main.StartTerminalThread(terminal);
                                                        }
                                                    } else {
                                                        terminal.setTachographNextDownloadDate(System.currentTimeMillis());
                                                        terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                                        if (terminal.getTerminalState() == Terminal.StateCANError) {
                                                            terminal.setTerminalState(Terminal.StateOnline);
                                                        }
                                                    }
                                                    SendNotification(Main.messages.getString("DriverInitializedAllDownload"), terminal);
                                                    break;
                                                case CommProt.PROTOCOL_WEB_INITIALIZED_DOWNLOAD: {// web initialized download: flags in resp[18], download from/to at offsets 19 and 23
                                                    // Example: flags 0x23 select both cards and the
                                                    // tachograph with no events, detailed speed or
                                                    // technical data, and, because bit 0x20 is set, the
                                                    // download date is updated. The from and to values
                                                    // are seconds, multiplied by 1000 for display.
                                                    terminal.setWebinitializeddownload(true);
                                                    terminal.setManualdownload(true);
                                                    if ((resp[18] & 0x01) == 0x01) {
                                                        terminal.setDownloadCard1();
                                                        terminal.setDownloadCard2();
                                                        terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                                    } else {
                                                        terminal.clearDownloadCard1();
                                                        terminal.clearDownloadCard2();
                                                    }
                                                    if ((resp[18] & 0x02) == 0x02) {
                                                        terminal.setDownloadTachograph();
                                                        terminal.setTachographNextDownloadDate(System.currentTimeMillis());
                                                    } else {
                                                        terminal.clearDownloadTachograph();
                                                    }
                                                    if (terminal.getTerminalState() == Terminal.StateCANError) {
                                                        terminal.setTerminalState(Terminal.StateOnline);
                                                    }
                                                    if (terminal.isDownloadTachograph()) {
                                                        terminal.setDownloadeventsandfaults((resp[18] & 0x04) == 0x04);
                                                        terminal.setDownloaddetailedspeed((resp[18] & 0x08) == 0x08);
                                                        terminal.setDownloadtechnicaldata((resp[18] & 0x10) == 0x10);
                                                        terminal.setDownloadfrom(Globals.ReadLongFromArrayLE(resp, 19));
                                                        terminal.setDownloadto(Globals.ReadLongFromArrayLE(resp, 23));
                                                    }
                                                    terminal.setDontupdatedownloaddate((resp[18] & 0x20) != 0x20);
                                                    String info = "Web initialized download received:";
                                                    info += " card download: " + terminal.isDownloadCard1();
                                                    info += " tachograph: " + terminal.isDownloadTachograph();
                                                    if (terminal.isDownloadTachograph()) {
                                                        info += " Events and Faults: " + terminal.isDownloadeventsandfaults();
                                                        info += " Detailed Speed: " + terminal.isDownloaddetailedspeed();
                                                        info += " Technical Data: " + terminal.isDownloadtechnicaldata();
                                                        info += " From: " + Globals.getFormatedDay(terminal.getDownloadfrom() * 1000l, true);
                                                        info += " To: " + Globals.getFormatedDay(terminal.getDownloadto() * 1000l, true);
                                                    }
                                                    info += " Dont update download date: " + terminal.isDontupdatedownloaddate();
                                                    SendNotification(info, terminal);
                                                    break;
                                                }
                                                default:
                                                    terminal.logger.warn("Unknown command received from terminal see above.");
                                                    break;
                                            }
                                        }
                                    }
                                    // Terminal events are pushed by the server, so the awaited
                                    // reply is read again with the remaining wait.
                                    this.AnalyzeResp(wait);
                                    return;

                                // Unknown parameters, destinations and sources are only logged;
                                // state is left unchanged.
                                default:
                                    this.logger.error("Unrecognized command. PROTOCOL_DEST_CLIENT : " + Globals.getHexString(rparam));
                                    return;
                            }
                        default:
                            this.logger.error("Unrecognized command. PROTOCOL_SOURCE_SERVER : " + Globals.getHexString(rdest));
                            return;
                    }
                default:
                    this.logger.error("Unrecognized command. Source : " + rsource);
            }

        } catch (ArrayIndexOutOfBoundsException ex) {
            // A short payload can make the fixed offsets above throw; the frame is logged and
            // state stays as it was.
            logger.error("AnalyzeResp", ex);
        } catch (Exception ex) {
            logger.error("AnalyzeResp", ex);
        }
    }

    /**
     * Payload from offset 18: the slot, stored from 0 and shown from 1, the card type 1 to 5, then
     * the card number as ASCII up to the end of the payload. An unregistered driver card that is
     * inserted schedules a card download after WaitDriverCardDownloadTime. A registered card
     * brings the download forward only when its own next date falls before now plus
     * DelayCardDownload, and its number is recorded for the slot.
     */
    private void CardInsertedRemoved(Terminal terminal, boolean inserted) {
        String msg;
        String slot = Integer.toString(resp[18] + 1);
        String cardtype;
        switch (resp[19]) {
            case 1:
                cardtype = Main.messages.getString("DriverCard");
                break;
            case 2:
                cardtype = Main.messages.getString("WorkshopCard");
                break;
            case 3:
                cardtype = Main.messages.getString("ControlCard");
                break;
            case 4:
                cardtype = Main.messages.getString("CompanyCard");
                break;
            case 5:
                cardtype = Main.messages.getString("ManufacturingCard");
                break;
            default:
                cardtype = Main.messages.getString("UnknownCard");
        }
        String cardnumber = new String(resp, 20, resplength - 20, StandardCharsets.US_ASCII);
        if (Globals.isASCII(cardnumber)) {
            DriverCard card = DriverCard.getDriverCardbyCardNumber(cardnumber);
            long now = System.currentTimeMillis();
            if (card == null) {
                if (inserted) {
                    msg = Main.messages.getString("DriverCardInserted");
                    if (resp[19] == 1) { //Driver Card Inserted
                        terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
                    }
                } else {
                    msg = Main.messages.getString("DriverCardRemoved");
                }
                this.SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, slot), terminal);
            } else {
                if (inserted) {
                    msg = Main.messages.getString("DriverCardOwnerInserted");
                    if (card.getNextDownloadDate() < now + Globals.DelayCardDownload) {
                        terminal.setCardNextDownloadDate(now + Globals.WaitDriverCardDownloadTime);
                    }
                    if (slot.equals("1")) {
                        terminal.setLastdrivercard1number(cardnumber);
                    } else {
                        terminal.setLastdrivercard2number(cardnumber);
                    }
                } else {
                    msg = Main.messages.getString("DriverCardOwnerRemoved");
                }
                this.SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, card.getFirstName(), card.getLastName(), slot), terminal);
            }
        } else {
            // A card number that is not ASCII is reported as hex instead of text.
            if (inserted) {
                msg = Main.messages.getString("NonASCIIInserted");
            } else {
                msg = Main.messages.getString("NonASCIIRemoved");
            }
            this.SendWarning(Globals.Stringformat(msg, cardtype, Globals.getHexString(resp, 20, resplength - 20), slot), terminal);
        }
    }

    /**
     * Resets the terminal to a scheduled-download state: every manual, web and company flag is
     * cleared, while events-and-faults and technical data go back to their default of true.
     */
    protected void ClearDownload(Terminal term) {
        term.clearDownload();
        term.setWebinitializeddownload(false);
        term.setCompanydownload(false);
        term.setManualdownload(false);
        term.setDontupdatedownloaddate(false);
        term.setDownloadeventsandfaults(true);
        term.setDownloadtechnicaldata(true);
    }

    /**
     * Moves a file from old pathname to new pathname
     *
     * @return the destination file
     */
    public File move(String filename, String newname) {
        // Missing parent directories are created first. When the target exists, a counter goes in
        // before the extension until a free name is found: if b.ddd and b(1).ddd exist, the file
        // becomes b(2).ddd. A rename is tried first; if it fails, the file is copied in 1024-byte
        // chunks and the source deleted, or marked for deletion on exit.
        File file = new File(filename);
        File newfile = new File(newname);
        if (!newfile.getParentFile().exists()) {
            boolean res = newfile.getParentFile().mkdirs();
            if (!res) {
                this.DisplayError(Globals.Stringformat(Main.messages.getString("CantCreateDirectory"), newfile.getParent()));
            }
        }
        if (newfile.exists()) {
            int i = 1;
            int extplace = newname.lastIndexOf(".");
            if (extplace < 0) {
                extplace = newname.length();
            }
            String name = newname.substring(0, extplace);
            String ext = newname.substring(extplace, newname.length());
            while (newfile.exists() && i < Integer.MAX_VALUE) {
                newfile = new File(name + "(" + String.valueOf(i++) + ")" + ext);
            }
        }

        try {
            boolean success = file.renameTo(newfile);
            if (success) {
                return newfile;
            }
            InputStream inStream = new FileInputStream(file);
            try (OutputStream outStream = new FileOutputStream(newfile)) {
                byte[] buffer = new byte[1024];
                int length;
                //copy the file content in bytes 
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
                inStream.close();
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
            }

            // delete the original file
            if (!file.delete()) {
                logger.warn("Can't delete, will be deleted on exit.");
                file.deleteOnExit();
            }
            logger.warn("Couldn't rename the file {} to {} copied.", file.toString(), newfile.toString());
            return newfile;
        } catch (SecurityException | NullPointerException | IOException ex) {
            // The chosen destination is returned even after a failure, so callers must not assume
            // the file is there.
            logger.error("", ex);
            this.DisplayError(ex.getMessage());
        }
        return newfile;
    }

    /**
     * Only the first error after run starts goes to the local message window; the flag lives on
     * Main and is then cleared, so later errors go through SendCritical, which both shows them and
     * sends them to the server.
     */
    protected void DisplayError(String error) {
        if (Main.displayconnectionerror) {
            Main.displayconnectionerror = false;
            Main.setMessage(Messages.MessageType.Critical, error);
        } else {
            SendCritical(error);
        }
    }

    /**
     * These wrappers fix the severity. Those without a terminal show the message in the main
     * window, those with one show it on that terminal, and all send it to the server through
     * SendLog.
     */
    protected void SendCritical(String message) {
        this.SendLog(message, Messages.MessageType.Critical, null);
    }

    public void SendCritical(String message, Terminal terminal) {
        this.SendLog(message, Messages.MessageType.Critical, terminal);
    }

    protected void SendError(String message) {
        this.SendLog(message, Messages.MessageType.Error, null);
    }

    public void SendError(String message, Terminal terminal) {
        this.SendLog(message, Messages.MessageType.Error, terminal);
    }

    protected void SendNotification(String message) {
        this.SendLog(message, Messages.MessageType.Info, null);
    }

    public void SendNotification(String message, Terminal terminal) {
        this.SendLog(message, Messages.MessageType.Info, terminal);
    }

    protected void SendWarning(String message) {
        this.SendLog(message, Messages.MessageType.Warning, null);
    }

    public void SendWarning(String message, Terminal terminal) {
        this.SendLog(message, Messages.MessageType.Warning, terminal);
    }

    protected void SendSuccess(String message) {
        this.SendLog(message, Messages.MessageType.Success, null);
    }

    public void SendSuccess(String message, Terminal terminal) {
        this.SendLog(message, Messages.MessageType.Success, terminal);
    }

    /**
     * Empty messages are skipped. The payload is the optional terminal id bytes, a space and the
     * UTF-8 text, cut so the whole payload stays within 255 bytes: with a 17-byte id and a
     * 300-byte message the text is first cut to 254, then to 255 - 18 = 237, giving 17 + 1 + 237 =
     * 255 bytes.
     */
    protected void SendLog(String message, Messages.MessageType type, Terminal terminal) {
        if (message.length() == 0) {
            return;
        }
        byte[] msg;
        byte[] m;
        try {
            m = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.error(null, ex);
            m = message.getBytes();
        }
        int length = m.length;
        int pos;
        if (length + 1 > 255) {
            length = 254;
        }
        if (terminal == null) {
            pos = 0;
            msg = new byte[1 + length];
        } else {
            pos = terminal.getIDBytes().length;
            if (length + pos + 1 > 255) {
                length = 255 - (pos + 1);
            }
            msg = new byte[terminal.getID().length() + 1 + length];
            System.arraycopy(terminal.getIDBytes(), 0, msg, 0, pos);
        }

        msg[pos] = (byte) 0x20;
        System.arraycopy(m, 0, msg, pos + 1, length);

        // The severity travels in the sequence byte (1 error or critical, 2 info, 3 warning, 4
        // success), so seq is saved and restored so that a transfer in progress keeps its own
        // counter.
        byte prevseq = this.seq;
        if (terminal == null) {
            Main.setMessage(type, message);
        } else {
            terminal.setMessage(type, message);
        }
        switch (type) {
            case Info:
                this.SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 0x02);
                break;
            case Success:
                this.SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 0x04);
                break;
            case Warning:
                this.SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 0x03);
                break;
            case Error:
            case Critical:
                this.SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 0x01);
                break;
        }
        try {
            // Pauses 100 ms after each message, so a burst of messages is spaced out on the
            // connection.
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            logger.error("SendLog sleep : ", ex);
        }
        this.seq = prevseq;
    }

}
