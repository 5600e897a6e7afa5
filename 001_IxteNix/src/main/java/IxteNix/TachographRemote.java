package IxteNix;

import com.norsazo.tachosafe.api.core.helper.ParseTachoDownload;
import com.norsazo.tachosafe.api.models.legacy.TachoDownload;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

/**
 * Used as a thread body through run(). The fields below are scratch state shared between the
 * request builders and AnalyzeResp: a builder fills send and sets the next state, and AnalyzeResp
 * reads resp and rewrites state. A field keeps its value across task states of the same run unless
 * one of the handlers here resets it.
 */
public final class TachographRemote extends MainConnection implements Runnable {

    /**
     * Terminal this session works on. AnalyzeResp swaps in the registry instance when a
     * TERMINAL_CONNECTED notice carries the same id.
     */
    private Terminal term;
    /**
     * Reader that holds the company card. It is claimed in SendTesterPresent or
     * RemoteCompanyCardReady and released with clearWorking in Authentificated, at the end of the
     * state loop and again in run().
     */
    private SmartCardReader screader;
    /**
     * Set when no reader was free and an abort was requested for that reason. The
     * SEND_DOWNLOAD_ABORTED reply that follows then only ends the session and skips the card
     * interval bookkeeping.
     */
    private boolean smartcardbusy=false;
    /**
     * Protocol string passed to RecconnectCard. It starts as "*" and is switched between "T=0" and
     * "T=1" when the card answers a command with 6E 00.
     */
    private String CardProtocol="*";
    /**
     * Card command that ProcessAuthentication cut out of a vehicle unit message. The
     * CompanyCardToVUData state forwards it to the company card.
     */
    private byte[] apdu;
    /**
     * Raw card response to apdu. It is forwarded unchanged to the vehicle unit after the five-byte
     * routine header.
     */
    private byte[] rapdu;
    /**
     * Temporary file of the chunked download in progress. Tachograph, card and log file downloads
     * all use this one field, so only one such download can be open at a time.
     */
    private String filename;
    /**
     * Terminal id plus a "yyyy-MM-dd HH_mm" timestamp, used to build the temporary file names.
     */
    private String datetext;

    /**
     * Stream for the temporary file named by filename. It is opened on the header chunk (sequence
     * 0) and closed when the last chunk arrives.
     */
    private FileOutputStream fileOutput;
    /**
     * Firmware image being uploaded. UploadingFW reads it in blocks of at most 255 bytes, and a
     * firmware sequence error rewinds it through its channel.
     */
    private FileInputStream fileInput;
    /**
     * Size of the firmware image in bytes. The upload is complete once cfsize reaches it.
     */
    private long fsize;
    /**
     * Firmware bytes read and sent so far. It is recomputed from the block number when the
     * terminal reports a sequence error.
     */
    private long cfsize;
    /**
     * CRC-32 of the whole image, or 0 when the terminal does not take a CRC in the start frame.
     */
    private long fcrc;

    /**
     * errorcount counts negative CAN responses, authentication errors, duplicate tachograph chunks
     * and no-free-space restarts within one run; it only goes down on response-pending replies.
     * apduerror counts APDU error reports, and more than 20 restarts the terminal.
     */
    private int errorcount,apduerror;

    /**
     * Requested span as a multiple of Globals.ONEDAY, the day length in the seconds unit of the
     * from/to fields. Zero means no explicit span, which RemoteDownloadDataRequest and
     * ProcessStatus test.
     */
    private long downloaddays;
    /**
     * Total size announced in the header chunk of the current download. Zero or less, or
     * Integer.MAX_VALUE and above, is rejected before any file is opened.
     */
    private long dsize;
    /**
     * Bytes written so far for the current download. A download is complete when it equals dsize
     * or a chunk shorter than 255 bytes arrives.
     */
    private long cdsize;
    /**
     * Time of the stored download in milliseconds, taken from the header chunk. It dates the
     * temporary and final file names and is sent to the server.
     */
    private long downloadtime;
    /**
     * Start of the downloaded period in milliseconds, from the header chunk. It is compared with
     * the previous download end to report missing days.
     */
    private long downloadstartdate;
    /**
     * Number of downloaded days from the header chunk. Tachograph headers add one to the raw
     * value; card headers do not.
     */
    private long downloadeddays;
    /**
     * Status byte of the header chunk. Bit 0 clear means the terminal could not download the data.
     */
    private byte downloadflag;

    /**
     * VIN from the tachograph header. When the header is too short it is filled from the parsed
     * file name after the move.
     */
    private byte[] VechicleIdentificationNumber;
    /**
     * Registration nation byte. Zero means unknown and is replaced from the parsed file after the
     * move.
     */
    private byte VechicleRegistrationNation;
    /**
     * Registration number bytes, filled from the header or from the parsed file like the VIN.
     */
    private byte[] VechicleRegistrationNumber;

    /**
     * Card number from a card header of at least 108 bytes, stored as the last card of the slot
     * after a successful upload.
     */
    private String CardNumber;
    private String HolderSurename;
    private String HolderFirstName;
    private byte CardIssuingMemberState;


    /**
     * Passes through the WaitingDownload state since the last status or online check. It is
     * compared against keep-alive time divided by the wait in seconds.
     */
    private int waitingdownload;
    /**
     * Completed wait cycles during a download. It also sets the number of dots in the waiting
     * message, and reaching the configured limit restarts the download request.
     */
    private int waitingdownloadcount;

    /**
     * Consecutive reads that timed out in states without special timeout handling. More than
     * Globals.RetryCount ends the session; any valid frame resets it.
     */
    private int timeout=0;
    /**
     * True after one chunk repeated the previous sequence number. The first duplicate only waits
     * for another reply; a second one in a row asks for the chunk again.
     */
    private boolean duplicate=false;

    /**
     * During reception it first holds the open-network flag byte, then the number of access point
     * entries that follow.
     */
    private int APListCount;
    /**
     * Index of the next access point entry to store in term.AP.
     */
    private int APListIndex;
    /**
     * Request payload sent with the first log file request frame, set through setDownloadLogfile.
     * Later requests send an empty payload.
     */
    private byte[] DownloadLogfile;
    /**
     * Configuration section asked for by ReadConfiguration. The reply must echo it in its first
     * byte, or the data is not used.
     */
    private byte ReadConfig;
    private byte[] ReadConfigResponse;
    /**
     * Section and data sent by WriteConfiguration. The config read reply handler refills them when
     * the user confirms a dialog.
     */
    private byte WriteConfig;
    private byte[] WriteConfigData;

    /**
     * Parser of the last checked tachograph or card file. FileNameExpander reads names and numbers
     * from it when the final file name is built.
     */
    private TachoParser tachoParser;

    /**
     * Plain session with no task state set. It only connects, and a CONNECTED_TO_TERMINAL reply
     * then ends it because tstate is null.
     */
    TachographRemote(Terminal t)
    {
        init(t);
    }

    /**
     * Remote download session. The days count becomes a span of days×ONEDAY that is also stored on
     * the terminal as the download period, and the session enters InitializeDownload once the
     * terminal is connected.
     */
    TachographRemote(Terminal t,int days,boolean detailedSpeed)
    {
        init(t);
        downloaddays=days*Globals.ONEDAY;
        t.setDownloaddetailedspeed(detailedSpeed);
        t.setDownloadTimes(downloaddays);
        tstate=State.InitializeDownload;
    }

    /**
     * Firmware upload session. The image is opened here and its length recorded. Its CRC-32 is
     * only computed when the terminal's firmware upload frame carries one; otherwise fcrc stays 0.
     */
    TachographRemote(Terminal t,File file)
    {
        init(t);
        tstate=State.StartFWUpload;
        try
        {
            fileInput=new FileInputStream(file.getAbsolutePath());
            fsize=file.length();
            fileInput.mark((int)fsize);
            // The CRC is computed over the whole file through a memory map, so the stream position
            // that UploadingFW starts from is not moved.
            if(term.FWUpdateSendCRC())
                fcrc=getCRCFileInputStream(fileInput);
            else
                fcrc=0;
            t.setMessage(Messages.MessageType.Info,Globals.Stringformat(Main.messages.getString("StartingFWUpload"),file.getName()));
        }
        catch (FileNotFoundException ex)
        {
            // On a missing file the state is still StartFWUpload with no open stream, and the
            // error is only reported here.
            DisplayError(ex.getMessage());
        }
    }

    /**
     * Configuration read session for one section. The reply opens an edit dialog that can turn the
     * session into a write.
     */
    TachographRemote(Terminal t,byte config)
    {
        init(t);
        ReadConfig=config;
        tstate=State.ReadConfig;
    }

    /**
     * Configuration write session. The section byte goes first in the payload, followed by data.
     */
    TachographRemote(Terminal t,byte config,byte[] data)
    {
        init(t);
        WriteConfig=config;
        WriteConfigData=data;
        tstate=State.WriteConfig;
    }

    /**
     * Returns the CRC-32 of the whole file behind the stream, read through a read-only memory map,
     * or 0 when mapping fails. Byte positions are read absolutely from the buffer, so the stream's
     * own position is not moved.
     */
    private long getCRCFileInputStream(FileInputStream inputStream)
    {
        try
        {
            int i;
            FileChannel fileChannel = inputStream.getChannel();
            // The size is cast to int, so the map and the loop cover files up to Integer.MAX_VALUE
            // bytes.
            int len=(int) fileChannel.size();
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, len);

            CRC32 crc = new CRC32();
            for (i = 0; i < len; i++)
            {
                crc.update(buffer.get(i));
            }
            return crc.getValue();
        } catch (IOException ex) {
           logger.error("getCRCFileInputStream : ",ex);
        }
        return 0;
    }

    /**
     * Returns false and ends the task when the terminal is roaming and the company settings forbid
     * downloads while roaming. Before that it delays the download, notifies the server and marks
     * the terminal online. Every download request builder calls this first.
     */
    private boolean CheckRoamingDownload()
    {
        if(term.isRoaming()  && term.getCompany().getSettings().isDownloadRoaming()==false)
        {
            term.DelayDownload(false);
            SendNotification(Main.messages.getString("CantDownloadTachographInRoaming"));
            term.setTerminalState(Terminal.StateOnline);
            state=State.Break;
            return false;
        }
        return true;
    }

    /**
     * Shared constructor setup. The logger comes from the terminal when one is given. The state
     * after the server login (cstate) is always ConnectToTerminal, and the queue of externally
     * requested states starts empty.
     */
    private void init(Terminal t)
    {
        if(t!=null)
        {
            this.term = t;
            logger=t.getLogger();
        }
        this.errorcount=0;
        this.crcerrorcount=0;
        this.apduerror=0;
        this.waitingdownloadcount=0;
        this.cstate=State.ConnectToTerminal;
        // Queue that AnalyzeResp peeks at on each reply: a queued Break cancels the session, and
        // the Waiting state takes its next state from here.
        this.wstate=new LinkedList<>();
    }

    /**
     * Thread body: runs the state machine, then frees the reader if this terminal still holds it,
     * closes the connection and wakes any thread waiting on this object.
     */
    @Override
    public void run()
    {
        try
        {
            // Lets DisplayError show one connection error globally for this run when no terminal
            // is attached.
            Main.displayconnectionerror=true;
            TachographStateMachine();
        }
        catch(Exception ex)
        {
            logger.error("TachographStateMachine : ",ex);
        }
        try
        {
            // Short pause before tearing down, so the last frame sent has time to leave before
            // Close().
            Thread.sleep(100);
        }
        catch(InterruptedException ex)
        {
            logger.error("TachographStateMachine sleep : ",ex);
        }

        // The reader is released only if it is still marked as working for this terminal, so a
        // reader that another session has since claimed is left alone.
        if(term!=null && screader!=null && screader.getWroking()!=null && screader.getWroking().equals(term))
            screader.clearWorking(term);
        Close();
        // notify needs the object's monitor; a caller waiting on this instance learns here that
        // the session is over.
        synchronized(this)
        {
            notify();
        }
        state=State.Close;
    }

    /**
     * Main loop: each pass runs the handler for the current state, and each handler sends a
     * request, reads a reply or picks a new state. The start is always ConnectToServer. The server
     * then leads through login to cstate, and the terminal connection leads to tstate.
     */
    @Override
    public void TachographStateMachine()
    {
        state=State.ConnectToServer;
        do
        {
            switch(state)
            {
                case ConnectToServer:
                    ConnectToServer();
                    break;
                case SendUsernamePassword:
                    // The login carries the company's tachograph and card download intervals in
                    // days as extra arguments.
                    SendUsernamePassword((byte)0,term.getCompany().getSettings().getTachographDownloadDaysInterval(),term.getCompany().getSettings().getCardDownloadDaysInterval());
                    break;
                case ConnectToTerminal:
                    ConnectToTerminal();
                    break;
                case ReadCurrentTachographDownload:
                    ReadCurrentTachographDownload();
                    break;
                case InitializeDownload:
                    // A front download is only requested from firmware that supports it. Otherwise
                    // the download flags are cleared and the session ends with a critical message.
                    // Remote downloads start with TesterPresent instead.
                    if(term!=null && term.isFrontdownload())
                    {
                        if(term.FrontDownloadAvailable())
                            RequestFrontDownload();
                        else
                        {
                            term.setMessage(Messages.MessageType.Critical,Main.messages.getString("ToOldFW"));
                            ClearDownload(term);
                            state=State.Break;
                        }
                    }
                    else
                    {
                        SendTesterPresent();
                    }
                    break;
                case StartRemoteSession:
                    StartRemoteSession();
                    break;
                case RemoteCompanyCardReady:
                    RemoteCompanyCardReady();
                    break;
                case CompanyCardToVUDataNoData:
                    CompanyCardToVUData();
                    break;
                case CompanyCardToVUData:
                    CompanyCardToVUData(apdu);
                    break;
                case CloseRemoteAuthentication:
                    CloseRemoteAuthentication();
                    break;
                case RemoteDownloadDataRequest:
                    RemoteDownloadDataRequest();
                    break;
                case UpdateCompanyCard:
                    UpdateCompanyCard();
                    break;
                case Authentificated:
                    Authentificated();
                    break;
                case AuthenticationFailed:
                    AuthenticationFailed();
                    break;
                case RequestTransferExit:
                    RequestTransferExit();
                    break;
                case DownloadTachographData:
                    ReadData();
                    break;
                case DownloadCard1Data:
                    ReadCardData(1);
                    break;
                case DownloadCard2Data:
                    ReadCardData(2);
                    break;
                case DownloadComplete:
                    DownloadComplete();
                    break;
                case AbortDownload:
                    AbortDownload();
                    break;
                case DeleteTachographData:
                    // The three delete states fall back to one file system format when the
                    // terminal supports it, in place of separate erase commands per data set.
                    if(term.FormatAvailable())
                        state=State.FormatFileSystem;
                    else
                        DeleteTachographData();
                    break;
                case DeleteCard1Data:
                    if(term.FormatAvailable())
                        state=State.FormatFileSystem;
                    else
                        DeleteCardData(1);
                    break;
                case DeleteCard2Data:
                    if(term.FormatAvailable())
                        state=State.FormatFileSystem;
                    else
                        DeleteCardData(2);
                    break;
                case FormatFileSystem:
                    // A terminal without format support has all delete flags set and goes through
                    // the erase chain, starting with the tachograph data.
                    if(term.FormatAvailable())
                        FormatFileSystem();
                    else
                    {
                        term.setDeleteAll();
                        state=State.DeleteTachographData;
                    }
                    break;
                case StartFWUpload:
                    StartFWUpload();
                    break;
                case UploadingFW:
                    UploadingFW();
                    break;
                case UploadComplete:
                    UploadComplete();
                    break;
                case Restart:
                    Restart();
                    break;
                case CheckOnlineStatus:
                    CheckOnlineStatus();
                    break;
                case GetAPList:
                    GetAPList();
                    break;
                case SetAPList:
                    SetAPList();
                    break;
                case Resend:
                    // Repeats the last frame recorded by SendCommand with its original source,
                    // destination, parameter and sequence, after a timeout or a checksum error.
                    // Without a live connection or a recorded frame the session ends.
                    if(commProt.isConnected() && send!=null)
                        SendAnalyzeResp(send,source,dest,param,seq,Globals.ResponseTimeout);
                    else
                    {
                        term.setMessage(Messages.MessageType.Error,Main.messages.getString("SocketClosed"));
                        state=State.Break;
                    }
                    break;
                case WaitResponse:
                    logger.info(Main.messages.getString("WaitResponse"));
                    // Only reads; nothing is sent. It is used after a response-pending reply or a
                    // first duplicate chunk, when the peer is expected to send more by itself.
                    AnalyzeResp(Globals.ResponseTimeout);
                    break;
                case ReadStatus:
                    // After 100 ms the download status is requested once. If the status handler
                    // chose no follow-up state, the session ends.
                    try 
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ex) 
                    {
                        logger.error("ReadStatus sleep : ",ex);
                    }
                    CheckDownloadStatus();
                    if(state==State.ReadStatus)
                        state=State.Break;
                    break;
                case DownloadLogfile:
                    DownloadLogfile();
                    break;
                case ReadConfig:
                    ReadConfiguration();
                    break;
                case WriteConfig:
                    WriteConfiguration();
                    break;
                case WaitingDownload:
                    // Counts this pass before waiting, so the keep-alive check below sees at least
                    // 1.
                    waitingdownload++;
                    logger.info(Main.messages.getString("WaitDownload"));
                    // The wait per pass is the company's status interval in milliseconds, or the
                    // default response timeout when the interval is 0.
                    int waittime=term.getCompany().getSettings().getDownloadStatusInterval()*1000;
                    if(waittime==0)
                        waittime=Globals.ResponseTimeout;
                    // A status that reported a Bluetooth dongle problem gets a 210 000 ms wait,
                    // giving the terminal that long to report again.
                    if(term.getDownloadstatus()!=null && term.getDownloadstatus().getError()!=null && term.getDownloadstatus().getError().isBlueToothDongle())
                    {
                        term.setMessage(Messages.MessageType.Info,Main.messages.getString("WaitingBTDogle"));
                        waittime=210000;
                    }
                    // After this read the state is still WaitingDownload only if no reply changed
                    // it.
                    AnalyzeResp(waittime);
                    if(state==State.WaitingDownload)
                    {
                        // Terminals that report download status are polled after every quiet pass.
                        // Others get an online check only after enough passes to cover the
                        // keep-alive time: with a 300 s keep-alive and a 30 000 ms wait that is
                        // 300/30 = 10 passes.
                        if(term.DownloadStatusAvailable())
                        {
                            CheckDownloadStatus();
                            waitingdownload=0;
                            waitingdownloadcount++;
                        }
                        else 
                        if(waitingdownload>=Settings.getKeepAliveTime()/(waittime/1000))
                        {
                            // waitingdownload is set to 0 before the online check, which lets
                            // AnalyzeResp tell a timed-out online check apart from an ordinary
                            // quiet pass.
                            waitingdownload=0;
                            waitingdownloadcount++;
                            // The limit is CheckTerminalsDownloadingWaitingTime divided by
                            // keep-alive minutes. For example, a limit of 60 with a 5-minute
                            // keep-alive allows 12 cycles before the download request is sent
                            // again.
                            if(Globals.CheckTerminalsDownloadingWaitingTime/(Settings.getKeepAliveTime()/60)>waitingdownloadcount)
                                CheckOnlineStatus();
                            else
                            {
                                waitingdownloadcount=0;
                                state=State.InitializeDownload;
                            }
                        }
                    }
                    break;
                case Waiting:
                    // Short 5 s reads while a CONNECTION_OK session idles. A timeout in this state
                    // pulls the next queued state from wstate.
                    AnalyzeResp(5000);
                    break;
                case Break:
                    // At Break, any delete flag still set on an online terminal sends the loop
                    // into the matching erase state; an offline terminal has its flags cleared, so
                    // the loop can end.
                    if(term.getTerminalState()!=Terminal.StateOffline)
                    {
                        if(term.isDeletetachograph())
                            state=State.DeleteTachographData;
                        else 
                        if(term.isDeletecard1())
                            state=State.DeleteCard1Data;
                        else 
                        if(term.isDeletecard2())
                            state=State.DeleteCard2Data;
                    }
                    else
                    {
                        term.clearDeleteDownload();
                    }
                    break;
                default:
                    state=State.Break;
            }
        }while(state!=State.Break||term.isDeletetachograph()||term.isDeletecard1()||term.isDeletecard2());
        term.setTerminalLastChecked();
        // The reader is released again here in case the session ended before Authentificated freed
        // it. The download is then delayed if the terminal is still reachable and the reader is
        // free.
        if(screader!=null)
        {
            screader.clearWorking(term);
            if(term.getTerminalState()!=Terminal.StateOffline && screader.isFree(term))
                term.DelayDownload(true);
        }
    }

    /**
     * Opens the server connection, logs a snapshot of the terminal's download flags and dates and
     * the three state values, and waits for the server's first frame. A failure ends the session
     * and flips the global secure setting for the next attempt.
     */
    @Override
    protected void ConnectToServer()
    {
        try
        {
            // A terminal-specific address is used only when both its host and its port are set;
            // otherwise the company's server settings apply.
            if(term!=null && term.getServertaddress().length()>0 && term.getServerport()>0)
                commProt=new CommProt(term.getServertaddress(),term.getServerport(),logger,term.getCompany().getSettings().isSecure());
            else
                commProt=new CommProt(term.getCompany().getSettings().getServerName(),term.getCompany().getSettings().getServerPort(),logger,term.getCompany().getSettings().isSecure());
            String info="";
            if(term!=null)
            {
                info+="Terminal State: 0x" + Globals.getHexString(term.getTerminalState());
                info+=" isManualdownload: "+term.isManualdownload();
                info+=" isWebinitializeddownload: "+term.isWebinitializeddownload();
                info+=" isCompanydownload: "+term.isCompanydownload();
                info+=" isDontupdatedownloaddate: "+term.isDontupdatedownloaddate();
                info+=" isDownloaddetailedspeed: "+term.isDownloaddetailedspeed();
                info+=" isDownloadeventsandfaults: "+term.isDownloadeventsandfaults();
                info+=" isDownloadtechnicaldata: "+term.isDownloadtechnicaldata();
                info+=" isFrontdownload: "+term.isFrontdownload();
                info+=" getDownloadTachograph: " + term.isDownloadTachograph();
                info+=" getTachographLastDownloaded: " + term.getTachographDownloadedFormatString();
                info+=" getTachographDownloadStart: " + term.getTachographDownloadStartFormatString();
                info+=" getTachographDownloadDays: "+term.getTachographDownloadDays();
                info+=" getTachographDownloadEnd: "+Globals.getFormatedDayHour(term.getTachographDownloadEnd(),false);
                info+=" getTachographNextDownload: " + term.getTachographNextDownloadDateFormatString();
                info+=" getDownloadfrom: " + term.getDownloadfrom();
                info+=" getDownloadto: " + term.getDownloadto();
                info+=" getDownloadfrom: " + Globals.getFormatedDayHour(term.getDownloadfrom()*1000,false);
                info+=" getDownloadto: " + Globals.getFormatedDayHour(term.getDownloadto()*1000,false);
                info+=" getDownloadCard1: " + term.isDownloadCard1();
                info+=" getDownloadCard2: " + term.isDownloadCard2();
                info+=" getCardLastDownloadDateFormatString: " + term.getCardLastDownloadDateFormatString();
                info+=" getCardNextDownloadDateFormatString: " + term.getCardNextDownloadDateFormatString();
                info+=" SendingDriverCardChange: " + term.SendingDriverCardChange();
                info+=" getFw: " + term.getFw();
                info+=" getType: " + term.getType();
                info+=" getCarddownloadinterval: " + term.getCarddownloadinterval();
                info+=" isDeletetachograph: "+term.isDeletetachograph();
                info+=" isDeletecard1: "+term.isDeletecard1();
                info+=" isDeletecard2: "+term.isDeletecard2();
                info+=" isIgnition: "+term.isIgnition();
                info+=" isRoaming: "+term.isRoaming();
            }
            if(tstate!=null)
                info+=" tstate: " + tstate.toString();
            if(cstate!=null)
                info+=" cstate: " + cstate.toString();
            if(wstate!=null)
                info+=" wstate: " + wstate.toString();
            if(info.length()>0)
                logger.info(info);
            // A small placeholder buffer so resp is not null before the first reply is parsed.
            resp=new byte[30];
            // The server's identification frame moves the state to SendUsernamePassword; no reply
            // moves it to Break.
            AnalyzeResp(Globals.ResponseTimeout);
        }
        catch (CommException ex)
        {
            logger.error(ex.getMessage());
            String server;
            if(term!=null && term.getServertaddress().length()>0 && term.getServerport()>0)
                server=term.getServertaddress()+":"+term.getServerport();
            else 
                server=Settings.getServerName()+":"+Settings.getServerPort();
            DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServer",server));
            // Flipping the global secure flag makes the next attempt use the other transport mode.
            Settings.setSecure(!Settings.isSecure());
            state=State.Break;
        }
    }

    /**
     * Sends the terminal id bytes to the server. A CONNECTED_TO_TERMINAL reply switches to tstate;
     * other replies report the terminal offline, busy, unknown or denied.
     */
    private void ConnectToTerminal()
    {
        send=term.getIDBytes();
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_SERVER,CommProt.PROTOCOL_PARAM_CONNECT_TO_TERMINAL,(byte)0,Globals.ResponseTimeout);
    }

    /**
     * Asks the terminal for the download it already holds, with seq 0 so that the header chunk
     * comes first. The header handler then decides whether that stored download is new enough to
     * fetch.
     */
    private void ReadCurrentTachographDownload()
    {
        term.setMessage(Messages.MessageType.Info,Main.messages.getString("ReadLastTachographData"));
        seq=0;
        ReadData();
    }

    /**
     * First step of a remote download. It claims a free smart card reader and sends TesterPresent
     * over CAN; a positive reply leads to StartRemoteSession.
     */
    private void SendTesterPresent()
    {
        if(CheckRoamingDownload()==false)
            return;
        // Without a free reader nothing is sent to the tachograph. An abort is requested instead,
        // and smartcardbusy makes the abort reply end the session quietly.
        screader=term.getCompany().getFreeSmartCardReader(term);
        if(screader==null)
        {
            SendNotification(Main.messages.getString("SmartCardReaderBusy"));
            smartcardbusy=true;
            // Automatic downloads are moved to their next scheduled date and their flags cleared.
            // Manual requests keep their flags so they can be tried again.
            if(!term.isManualdownload())
            {
                if(term.isDownloadTachograph())
                    term.setTachographNextDownloadDate();
                if(term.isDownloadCard1() || term.isDownloadCard2())
                    term.setCardNextDownloadDate();
                term.clearDownload();
            }
            term.setTerminalState(Terminal.StateOnline);
            state=State.AbortDownload;
            return;
        }
        term.setTerminalState(Terminal.StateAutentificating);

        // A payload of two bytes: service 0x3E with sub-function 0.
        send=new byte[2];
        send[0]=0x3e;//TesterPresent
        send[1]=0x00;//Subfunction
        SendNotification(Main.messages.getString("InitializeRemoteSession"));
        SendAnalyzeResp(send);
    }

    /**
     * Requests the diagnostic session. Its positive reply is 0x50 0x7E (request id plus 0x40) and
     * leads to RemoteCompanyCardReady.
     */
    private void StartRemoteSession()
    {
        if(CheckRoamingDownload()==false)
            return;
        term.setTerminalState(Terminal.StateAutentificating);

        send=new byte[2];
        send[0]=0x10;//Diagnostic session request
        send[1]=(byte)0x7e;
        SendAnalyzeResp(send);
    }

    /**
     * Asks the terminal to download through its front interface in one frame, with no card
     * authentication by this client. The session then goes straight to WaitingDownload without
     * reading a reply.
     */
    private void RequestFrontDownload()
    {
        if(CheckRoamingDownload()==false)
            return;
        try
        {
            // Card slot 2 is cleared before the flags byte is built.
            term.clearDownloadCard2();

            // Payload layout: current time in seconds (4 bytes), period start (4), period end (4),
            // then one flags byte.
            send=new byte[13];
            // Only automatic downloads get the constructor's span applied here. Company, web and
            // manual requests keep the period they already carry.
            if(term.isCompanydownload()==false && term.isWebinitializeddownload()==false && term.isManualdownload()==false)
                term.setDownloadTimes(downloaddays);
            Globals.WriteLongToArray(System.currentTimeMillis()/1000,send,0);
            Globals.WriteLongToArray(term.getDownloadfrom(),send,4);
            Globals.WriteLongToArray(term.getDownloadto(),send,8);
            // Flags: 0x01 tachograph, 0x02 card 1, 0x04 card 2, 0x10 detailed speed. On newer
            // firmware 0x20 means leave out events and faults and 0x40 means leave out technical
            // data, so those two bits are set when the item is not wanted. Tachograph plus card 1
            // with detailed speed, events wanted and technical data unwanted gives
            // 0x01|0x02|0x10|0x40 = 0x53.
            if(term.CanDisableTechnicalDataDownload())
            {
                send[12]=(byte) (
                        (term.isDownloadTachograph()?0x01:0x00)|
                                (term.isDownloadCard1()?0x02:0x00)|
                                (term.isDownloadCard2()?0x04:0x00)|
                                (term.isDownloaddetailedspeed()?0x10:0x00)|
                                (term.isDownloadeventsandfaults()?0x00:0x20)|
                                (term.isDownloadtechnicaldata()?0x00:0x40));
            }
            else
                send[12]=(byte) (
                        (term.isDownloadTachograph()?0x01:0x00)|
                                (term.isDownloadCard1()?0x02:0x00)|
                                (term.isDownloadCard2()?0x04:0x00)|
                                (term.isDownloaddetailedspeed()?0x10:0x00));

            // The same parameter as the Authentificated frame. The frame fields are stored by hand
            // because commProt is called directly instead of through SendCommand.
            source=CommProt.PROTOCOL_SOURCE_CLIENT;dest=CommProt.PROTOCOL_DEST_TERMINAL;param=CommProt.PROTOCOL_PARAM_AUTHENTIFICATED;seq=0;
            byte crc=commProt.SendCommand(send,source,dest,param,seq);
            logger.info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}",
                    Globals.getHexString(source),Globals.getHexString(dest),Globals.getHexString(param),Globals.getHexString(seq),Integer.toString(send.length),(send.length>0?" Data : "+Globals.getHexString(send):""),Globals.getHexString(crc));
        }
        catch(CommException ex)
        {
            DisplayError(ex.getMessage());
            state=State.Break;
            return;
        }
        // The success message names what was requested; with no item requested, none is sent.
        if(term.isDownloadTachograph() && (term.isDownloadCard1() || term.isDownloadCard2()))
            SendSuccess(Main.messages.getString("RequestDownloadAll"));
        else if(term.isDownloadTachograph())
            SendSuccess(Main.messages.getString("RequestDownloadTachograph"));
        else if(term.isDownloadCard1() || term.isDownloadCard2())
            SendSuccess(Main.messages.getString("RequestDownloadDriverCard"));
        term.setTerminalState(Terminal.StateDownloading);
        state=State.WaitingDownload;
    }

    /**
     * Writes the five-byte routine header that starts every message to the vehicle unit's
     * authentication routine: 0x31 0x01 0x01 0x80, then the message type. The 0x71 reply is
     * recognised by the same three bytes after its service id. The caller must already have
     * allocated send with at least five bytes.
     */
    private void CreateHeader(int type)
    {
        send[0]=(byte)0x31;
        send[1]=0x01;
        send[2]=0x01;
        send[3]=(byte)0x80;
        send[4]=(byte)type;
    }
    /**
     * Claims the reader and sends its card's ATR to the vehicle unit in a type 1 routine message,
     * which starts the card-to-VU exchange.
     */
    private void RemoteCompanyCardReady()
    {
        // Finding a free reader and marking it as working happen under the company object's lock.
        // Another thread that locks the same company cannot take the same reader in between.
        synchronized(term.getCompany())
        {
            logger.info("Synchronized started.");
            screader=term.getCompany().getFreeSmartCardReader(term);
            // A reader that is missing or already taken leads to an abort, with the same
            // rescheduling rules as in SendTesterPresent.
            if(screader==null || screader.setWorking(term)==false)
            {
                SendNotification(Main.messages.getString("SmartCardReaderBusy"));
        		smartcardbusy=true;
                term.setTerminalState(Terminal.StateOnline);
                if(!term.isManualdownload())
                {
                    if(term.isDownloadTachograph())
                        term.setTachographNextDownloadDate();
                    if(term.isDownloadCard1() || term.isDownloadCard2())
                        term.setCardNextDownloadDate();
                    term.clearDownload();
                }
                state=State.AbortDownload;
                logger.info("Synchronized returned.");
                return;
            }
            logger.info("Synchronized ended.");
        }
        logger.info("Using smart card: {}",screader.getCompanycard().getCardNumber());
        
        // The card is reconnected with the current protocol choice before its ATR is read, so the
        // ATR matches the session that will carry the APDUs.
        screader.RecconnectCard(CardProtocol);
        byte[] atrb=screader.getATRBytes();
        // Header plus ATR: five routine bytes, then the ATR from offset 5.
        send=new byte[5+atrb.length];
        System.arraycopy(atrb,0,send,5,atrb.length);
        CreateHeader(1);
        SendNotification(Main.messages.getString("StartRemoteSession"));
        SendAnalyzeResp(send);
    }

    /**
     * Type 3 message with no card data, sent when the vehicle unit's message carried no APDU.
     */
    private void CompanyCardToVUData()
    {
        send=new byte[5];
        CreateHeader(3);
        SendAnalyzeResp(send);
    }

    /**
     * Sends the vehicle unit's APDU to the company card and returns the card's response in a type
     * 3 routine message. A missing card response sends an error with the disconnect flag set and
     * ends the session.
     */
    private void CompanyCardToVUData(byte[] apdu)
    {
        rapdu=screader.getCommandResponseBytes(apdu,logger);
        if(rapdu==null)
        {
            state=State.Break;
            SendError(Main.messages.getString("SmartCardError"),1);
            return;
        }
        else
            logger.info("CARD : {}",Globals.getHexString(rapdu));

        // For two-byte status answers, 6A 82 reconnects the card with the same protocol, and 6E 00
        // switches between T=0 and T=1 before reconnecting. The status is still forwarded to the
        // vehicle unit below.
        if(rapdu.length==2)
        {
            if(rapdu[0]==(byte)0x6a && rapdu[1]==(byte)0x82)
            {
                logger.error(Main.messages.getString("FileNotFound"));
                screader.Close();
                screader.RecconnectCard(CardProtocol);
            }
            else if(rapdu[0]==(byte)0x6e && rapdu[1]==(byte)0x00)
            {
                // Switch to the other card protocol
                if(screader.getCardProtocol()==0)
                    CardProtocol="T=1";
                else if(screader.getCardProtocol()==1)
                    CardProtocol="T=0";
                screader.Close();
                screader.RecconnectCard(CardProtocol);
            }
        }
        // A response starting 81 81 8B is followed by 0x8B = 139 bytes that are stored on the
        // company card record as its identification data.
        if(rapdu[0]==(byte)0x81 && rapdu[1]==(byte)0x81 && rapdu[2]==(byte)0x8b)
        {
            byte[] CardIdentification=new byte[139];
            System.arraycopy(rapdu,3,CardIdentification,0,139);
			logger.info("CardIdentification :{}",Globals.getHexString(CardIdentification));
            
            screader.getCompanycard().UpdateCompanyCardData(CardIdentification);
        }

        // The card response goes out unchanged after the routine header at offset 5.
        send=new byte[5+rapdu.length];
        System.arraycopy(rapdu,0,send,5,rapdu.length);
        CreateHeader(3);
        SendAnalyzeResp(send);
    }

    /**
     * Builds the type 7 routine message that tells the vehicle unit what to download. The frame
     * size is worked out first from the flags, then the period is fixed and the items are written.
     */
    private void RemoteDownloadDataRequest()
    {
        // Size: 5 header bytes; 14 for the tachograph item (five tag bytes, 4-byte start, a tag
        // byte, 4-byte end); 2 for each optional tachograph part; 3 per card slot. Tachograph with
        // detailed speed plus card 1 gives 5+14+2+3 = 24 bytes.
        int i=5;
        // The tachograph item is switched on when its next download date has passed or a span was
        // asked for. Both card slots are switched on when the card date has passed and no slot is
        // already flagged.
        if(term.getTachographNextDownloadDate()<=System.currentTimeMillis() || downloaddays!=0)
            if(!term.isDownloadTachograph())
                term.setDownloadTachograph();
        if(term.getCardNextDownloadDate()<=System.currentTimeMillis() && !term.isDownloadCard1() && !term.isDownloadCard2())
        {
            term.setDownloadCard1();
            term.setDownloadCard2();
        }

        if(term.isDownloadTachograph())
        {
            i=i+14;
            if(term.isDownloaddetailedspeed())
                i=i+2;
            if(term.isDownloadeventsandfaults())
                i=i+2;
            if(term.isDownloadtechnicaldata())
                i=i+2;
        }
        if(term.isDownloadCard1())
            i=i+3;
        if(term.isDownloadCard2())
            i=i+3;

        send=new byte[i];
        CreateHeader(7);

        // The size is computed before the period is set; this is safe because the period code
        // below changes no download flag.
        i=5;
        // With no stored period, an explicit span writes a fresh period. Otherwise a tachograph
        // download uses the company's default days when no period is stored, and for a stored
        // period the span is recovered from it.
        if(term.getDownloadfrom()==0 && term.getDownloadto()==0 && downloaddays!=0)
            term.setDownloadTimes(downloaddays,true);
        else
            if(term.isDownloadTachograph())
            {
                if(term.getDownloadfrom()==0 && term.getDownloadto()==0)
                    term.setDownloadTimes(term.getCompany().getSettings().getTachographDownloadDays()*Globals.ONEDAY,true);
                else
                    downloaddays=((term.getDownloadto()-term.getDownloadfrom())+Globals.ONEDAY);
            }
        String info="";
        if(term!=null)
        {
            info+="isManualdownload: "+term.isManualdownload();
            info+=" isWebinitializeddownload: "+term.isWebinitializeddownload();
            info+=" isCompanydownload: "+term.isCompanydownload();
            info+=" isDontupdatedownloaddate: "+term.isDontupdatedownloaddate();
            info+=" isDownloaddetailedspeed: "+term.isDownloaddetailedspeed();
            info+=" isDownloadeventsandfaults: "+term.isDownloadeventsandfaults();
            info+=" isDownloadtechnicaldata: "+term.isDownloadtechnicaldata();
            info+=" isFrontdownload: "+term.isFrontdownload();
            info+=" isDownloadTachograph: " + term.isDownloadTachograph();
            info+=" getTachographLastDownloaded: " + term.getTachographDownloadedFormatString();
            info+=" getTachographDownloadStart: " + term.getTachographDownloadStartFormatString();
            info+=" getTachographNextDownload: " + term.getTachographNextDownloadDateFormatString();
            info+=" getDownloadfrom: " + term.getDownloadfrom();
            info+=" getDownloadto: " + term.getDownloadto();
            info+=" getDownloadfrom: " + Globals.getFormatedDayHour(term.getDownloadfrom()*1000,false);
            info+=" getDownloadto: " + Globals.getFormatedDayHour(term.getDownloadto()*1000,false);
            info+=" getTachographDownloadDays: "+term.getTachographDownloadDays();
            info+=" getDownloadCard1: " + term.isDownloadCard1();
            info+=" getDownloadCard2: " + term.isDownloadCard2();
            info+=" getCardLastDownloadDateFormatString: " + term.getCardLastDownloadDateFormatString();
            info+=" getCardNextDownloadDateFormatString: " + term.getCardNextDownloadDateFormatString();
        }
        logger.info(info);

        // Tachograph item: tag bytes 0x01 0x00 0x02 0x0A 0x02, start in seconds, tag 0x03, end in
        // seconds. Then each optional part as two bytes in this fixed order: events/faults (0x03),
        // detailed speed (0x04), technical data (0x05).
        if(term.isDownloadTachograph())
        {
            // Tachograph data with the download period from/to
            send[i++]=0x01;
            send[i++]=0x00;
            send[i++]=0x02;
            send[i++]=0x0a;
            send[i++]=0x02;
            Globals.WriteLongToArray(term.getDownloadfrom(),send,i);
            i+=4;
            send[i++]=0x03;
            Globals.WriteLongToArray(term.getDownloadto(),send,i);
            i+=4;
            if(term.isDownloadeventsandfaults())
            {
                send[i++]=0x03;
                send[i++]=0x00;
            }
            if(term.isDownloaddetailedspeed())
            {
                send[i++]=0x04;
                send[i++]=0x00;
            }
            if(term.isDownloadtechnicaldata())
            {
                send[i++]=0x05;
                send[i++]=0x00;
            }
        }
        // Each flagged card slot adds 0x06 0x01 and the slot number.
        if(term.isDownloadCard1())
        {
            send[i++]=0x06;
            send[i++]=0x01;
            send[i++]=0x01;//Card slot 1
        }
        if(term.isDownloadCard2())
        {
            send[i++]=0x06;
            send[i++]=0x01;
            send[i++]=0x02;//Card slot 2
        }
        SendAnalyzeResp(send);
    }

    /**
     * Sends the company card data that changed during authentication to the server. The server's
     * reply sets a message and moves on to WaitingDownload.
     */
    public void UpdateCompanyCard()
    {
        send=screader.getCompanycard().GetUpdateCompanyCardData();
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_SERVER,CommProt.PROTOCOL_PARAM_UPDATE_COMPANY_CARD_DATA,(byte)0,Globals.ResponseTimeout);
    }

    /**
     * Vehicle unit reports successful authentication. The reader is released, the terminal is told
     * to start its download for the stored period, and this client either updates the company card
     * on the server or waits for the download.
     */
    public void Authentificated()
    {
        try
        {
            // The card is no longer needed once authenticated, so the reader is freed here for
            // other terminals before the long download wait.
            screader.clearWorking(term);

            // Payload: current time, period start, period end, each as 4 bytes in seconds. It is
            // the same parameter as a front download, without the flags byte.
            send=new byte[12];
            Globals.WriteLongToArray(System.currentTimeMillis()/1000,send,0);
            Globals.WriteLongToArray(term.getDownloadfrom(),send,4);
            Globals.WriteLongToArray(term.getDownloadto(),send,8);

            source=CommProt.PROTOCOL_SOURCE_CLIENT;dest=CommProt.PROTOCOL_DEST_TERMINAL;param=CommProt.PROTOCOL_PARAM_AUTHENTIFICATED;seq=0;
            byte crc=commProt.SendCommand(send,source,dest,param,seq);
            logger.info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}",
                    Globals.getHexString(source),Globals.getHexString(dest),Globals.getHexString(param),Globals.getHexString(seq),Integer.toString(send.length),(send.length>0?" Data : "+Globals.getHexString(send):""),Globals.getHexString(crc));
        }
        catch(CommException ex)
        {
            DisplayError(ex.getMessage());
            state=State.Break;
            return;
        }
        String type;
        if(term.isCompanydownload())
            type=Main.messages.getString("CompanyDownload");
        else if(term.isWebinitializeddownload())
            type=Main.messages.getString("WebDownload");
        else if(term.isManualdownload())
            type=Main.messages.getString("Manual");
        else
            type=Main.messages.getString("Automatic");

        // The day count in the message is downloaddays/ONEDAY. The "all" text needs both card
        // slots; with only one slot and the tachograph, the tachograph text is used.
        if(term.isDownloadTachograph() && term.isDownloadCard1() && term.isDownloadCard2())
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadAll"),type)+Main.messages.getString("SettingsWindow.DownloadNrDays")+Long.toString(downloaddays/Globals.ONEDAY));
        else
        if(term.isDownloadTachograph())
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadTachograph"),type)+Main.messages.getString("SettingsWindow.DownloadNrDays")+Long.toString(downloaddays/Globals.ONEDAY));
        else
        if(term.isDownloadCard1() || term.isDownloadCard2())
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadDriverCards"),type));

        logger.info("Company Card {}",screader.getCompanycard().getCardNumber());
        term.setTerminalState(Terminal.StateDownloading);

        // Company card updates go to the server only when the card reports a change and the server
        // protocol is newer than version 2.
        if(screader.getCompanycard().isChange() && Main.ServerVersion>2)
            state=State.UpdateCompanyCard;
        else
            state=State.WaitingDownload;
    }
    /**
     * Tells the terminal the download failed, when it supports that message and is not offline,
     * then clears the download flags and reads the status once before ending.
     */
    private void AuthenticationFailed()
    {
        // SendCommand is used without waiting for a reply; ReadStatus reads next.
        if(term.getTerminalState()!=Terminal.StateOffline && term.SendDownloadFailed())
            SendCommand(new byte[0],CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED,seq);
        term.clearDownload();
        state=State.ReadStatus;
    }

    /**
     * Sends RequestTransferExit (0x37 0x00). Its positive reply 0x77 ends the session.
     */
    private void RequestTransferExit()
    {
        send=new byte[2];
        send[0]=0x37;//RequestTransferExit
        send[1]=0x00;
        SendAnalyzeResp(send);
    }

    /**
     * Type 9 routine message that ends remote authentication. Error paths use it to close the card
     * session before Break.
     */
    private void CloseRemoteAuthentication()
    {
        send=new byte[5];
        CreateHeader(9);
        SendAnalyzeResp(send);
    }

    /**
     * Asks the terminal for its stored tachograph data, starting from seq. With seq 0 the terminal
     * answers with the header chunk; later calls request the chunk whose number seq holds.
     */
    private void ReadData()
    {
        if(CheckRoamingDownload()==false)
            return;
        send=new byte[0];
        term.setTerminalState(Terminal.StateSending);
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_DOWNLOAD,CommProt.PROTOCOL_PARAM_SEND_TACHOGRAPH_DATA,seq,Globals.ResponseTimeout);
    }

    /**
     * Same as ReadData for a card slot. The parameter is stored in param because the no-data reply
     * handler switches on the last parameter sent.
     */
    private void ReadCardData(int card)
    {
        if(CheckRoamingDownload()==false)
            return;
        send=new byte[0];
        term.setTerminalState(Terminal.StateSending);
        if(card==1)
        {
            param=CommProt.PROTOCOL_PARAM_SEND_CARD1_DATA;
            SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_CARD1,param,seq,Globals.ResponseTimeout);
        }
        else
        {
            param=CommProt.PROTOCOL_PARAM_SEND_CARD2_DATA;
            SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_CARD2,param,seq,Globals.ResponseTimeout);
        }
    }

    /**
     * Tells the terminal that all requested data were received.
     */
    private void DownloadComplete()
    {
        send=new byte[0];
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_DOWNLOAD_COMPLETE,(byte)0,Globals.ResponseTimeout);
    }
    /**
     * Asks the terminal to abort its pending download. The SEND_DOWNLOAD_ABORTED reply either ends
     * the session (reader busy) or updates card counters and moves on.
     */
    private void AbortDownload()
    {
        send=new byte[0];
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_ABORT_SEND_DOWNLOAD,(byte)0,Globals.ResponseTimeout);
    }

    /**
     * Sends the erase command only while the tachograph delete flag is set. Otherwise it sets a
     * message and leaves the state unchanged.
     */
    private void DeleteTachographData()
    {
        if(term.isDeletetachograph())
        {
            send=new byte[0];
            SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_ERASE_TACHOGRAPH_DOWNLOAD,seq,Globals.ResponseTimeout);
        }
        else
            term.setMessage(Messages.MessageType.Error,Main.messages.getString("TachographDataEraseNotSet"));
    }

    /**
     * Erases one card slot's stored data. When that slot's delete flag is not set, the session
     * ends instead.
     */
    private void DeleteCardData(int card)
    {
        send=new byte[0];
        if(card==1)
        {
            if(term.isDeletecard1())
            {
                param=CommProt.PROTOCOL_PARAM_ERASE_CARD_1_DOWNLOAD;
                SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,param,seq,Globals.ResponseTimeout);
            }
            else
            {
                term.setMessage(Messages.MessageType.Error,Main.messages.getString("Card1DataEraseNotSet"));
                state=State.Break;
            }
        }
        else
        {
            if(term.isDeletecard2())
            {
                param=CommProt.PROTOCOL_PARAM_ERASE_CARD_2_DOWNLOAD;
                SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,param,seq,Globals.ResponseTimeout);
            }
            else
            {
                term.setMessage(Messages.MessageType.Error,Main.messages.getString("Card2DataEraseNotSet"));
                state=State.Break;
            }
        }
    }

    /**
     * Asks the terminal to format its file system, which replaces the separate erase commands. The
     * reply clears every delete flag.
     */
    private void FormatFileSystem()
    {
        send=new byte[0];
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_FORMAT_FILES_SYSTEM,seq,Globals.ResponseTimeout);
    }

    /**
     * First firmware frame: image size, plus the CRC-32 when the terminal checks it. The state is
     * set to UploadingFW before sending, so the reply handler sees the upload as active.
     */
    private void StartFWUpload()
    {
        if(term.FWUpdateSendCRC())
        {
            send=new byte[8];
            Globals.WriteLongToArray(fsize,send,0);
            Globals.WriteLongToArray(fcrc,send,4);
        }
        else
        {
            send=new byte[4];
            Globals.WriteLongToArray(fsize,send,0);
        }
        // Block numbering starts over: the terminal's first SEND_FW reply must carry sequence 1.
        seq=0;
        cfsize=0;
        state=State.UploadingFW;
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_FW,CommProt.PROTOCOL_PARAM_SENDING_FW,(byte)0,Globals.ResponseTimeout);
    }

    /**
     * Sends the next firmware block with the current seq. The block is 255 bytes, or whatever
     * remains when less than 255 bytes are available.
     */
    private void UploadingFW()
    {
        try
        {
            if(fileInput.available()>255)
                send=new byte[255];
            else
                send=new byte[fileInput.available()];
            // cfsize grows by the block size, whatever read returns; the SEND_FW handler compares
            // it with fsize to decide when the upload is complete.
            fileInput.read(send);
            cfsize+=send.length;
            SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_FW,CommProt.PROTOCOL_PARAM_SENDING_FW,seq,Globals.ResponseTimeout);
        }
        catch (IOException ex)
        {
            DisplayError(ex.getMessage());
        }
    }
    /**
     * Announces that the whole image was sent and waits up to 100 000 ms for the write result,
     * longer than normal replies.
     */
    private void UploadComplete()
    {
        send=new byte[0];
        seq=0;
        // Break is set before sending, so after the reply the loop ends unless the reply handler
        // picks another state.
        state=State.Break;
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_FW,CommProt.PROTOCOL_PARAM_FW_SENT,(byte)0,100000);
    }

    /**
     * Empty request for the terminal's status. The PROTOCOL_PARAM_ONLINE reply sets roaming, state
     * and ignition, and may start a download of waiting data.
     */
    private void CheckOnlineStatus()
    {
        send=new byte[0];
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_CHECK_ONLINE_STATUS,(byte)0,Globals.ResponseTimeout);
    }

    /**
     * Requests download progress. The reply is read with the company status interval in
     * milliseconds, or the default timeout when that interval is 0.
     */
    private void CheckDownloadStatus()
    {
        send=new byte[0];
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_CHECK_DOWNLOAD_STATUS,(byte)0,term.getCompany().getSettings().getDownloadStatusInterval()>0?term.getCompany().getSettings().getDownloadStatusInterval()*1000:Globals.ResponseTimeout);
    }

    /**
     * Restarts the terminal after too many authentication or APDU errors. Break is set first so
     * the session ends after the reply.
     */
    private void Restart()
    {
        send=new byte[0];
        state=State.Break;
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_RESTART_TERMINAL,(byte)0,Globals.ResponseTimeout);
    }

    /**
     * Requests the terminal's Wi-Fi access point list. Each SENDING_WIFI_AP_LIST reply advances
     * seq, so the next call asks for the next entry.
     */
    private void GetAPList()
    {
        send=new byte[0];
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_GET_WIFI_AP_LIST,seq,Globals.ResponseTimeout);
    }

    /**
     * Sends the access point list to the terminal one frame per sequence number. Frame 0 holds the
     * open-network flag and the entry count; frame n holds entry n-1. The terminal asks for each
     * next frame with RECEIVE_WIFI_AP_LIST.
     */
    private void SetAPList()
    {
        // With no list loaded there is nothing to send, and the session ends.
        if(term.AP==null)
        {
            state=State.Break;
            return;
        }
        if(seq==0)
        {
            send=new byte[2];
            if(APListData.isUseopen())
                send[0]=1;
            else
                send[0]=0;
            // The entry count is sent as one byte, so counts above 255 wrap.
            send[1]=(byte)term.AP.size();
        }
        else
            send=term.AP.get(seq-1).getDataByte();
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_SET_WIFI_AP_LIST,seq,Globals.ResponseTimeout);
    }
    /**
     * Requests the terminal's log file, with the stored request payload on the first frame only.
     * It does not wait for a reply here: type 5 terminals are read with WaitResponse, others
     * through the WaitingDownload loop.
     */
    private void DownloadLogfile()
    {
        if(seq==0)
            send=DownloadLogfile;
        else
            send=new byte[0];
        SendCommand(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_DOWNLOAD_LOGFILE,seq);
        if(seq==0)
            SendNotification(Main.messages.getString("LogFileDownloadStarterd"));

        if(term.getType()==5)
            state=State.WaitResponse;
        else
            state=State.WaitingDownload;
    }
    /**
     * Asks for one configuration section. The reply handler opens the matching editor and may
     * switch the session to WriteConfig.
     */
    private void ReadConfiguration()
    {
        send=new byte[1];
        send[0]=ReadConfig;
        seq=0;
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_CONFIG_READ,seq,Globals.ResponseTimeout);
    }

    /**
     * Frame: section byte followed by the section data.
     */
    private void WriteConfiguration()
    {
        send=new byte[WriteConfigData.length+1];
        send[0]=WriteConfig;
        System.arraycopy(WriteConfigData,0,send,1,WriteConfigData.length);
        seq=0;
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_TERMINAL,CommProt.PROTOCOL_PARAM_CONFIG_WRITE,seq,Globals.ResponseTimeout);
    }

    /**
     * Short form used for messages to the vehicle unit: smart card source, CAN destination,
     * parameter and sequence 0, default timeout.
     */
    private void SendAnalyzeResp(byte[] send)
    {
        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_SMARTCARD,CommProt.PROTOCOL_DEST_CAN,(byte)0x00,(byte)0x00,Globals.ResponseTimeout);
    }
    /**
    * Sends a command to a specified destination.
    * @param send the data to send
    * @param sourceId the message source
    * @param destId the message destination 
    * @param paramId the message parameter 
    * @param seqId the message sequence 
    * @return true if the method was able send, otherwise false.
    */
    @Override
    protected boolean SendCommand(byte[] send,byte sourceId,byte destId,byte paramId,byte seqId)
    {
        try
        {
            // Log and error messages are not recorded as the last frame, so a Resend after them
            // repeats the real command that is waiting for an answer, not the log text.
            if(paramId!=CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE && paramId!=CommProt.PROTOCOL_PARAM_SEND_ERROR_MESSAGE)
            {
                source=sourceId;
                dest=destId;
                param=paramId;
                seq=seqId;

                this.send=send;
            }
            // commProt returns the checksum byte it appended, which is only logged here.
            byte crc=commProt.SendCommand(send,sourceId,destId,paramId,seqId);
            logger.info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}",
                    Globals.getHexString(sourceId),Globals.getHexString(destId),Globals.getHexString(paramId),Globals.getHexString(seqId),Integer.toString(send.length),(send.length>0?" Data : "+Globals.getHexString(send):""),Globals.getHexString(crc));
            return true;
        }
        catch (CommException ex)
        {
                // A write failure during an online check marks the terminal offline. Other
                // failures clear pending deletes and card downloads. A closed or reset connection
                // ends the session; any other error moves on to an online check.
                if(state==State.CheckOnlineStatus)
                {
                    term.setTerminalState(Terminal.StateOffline);
                    term.setMessage(Messages.MessageType.Warning,Main.messages.getString("TerminalOffline"));
                    state=State.Break;
                }
                else
                if(term!=null)
                {
                    // The failure kind is told apart by exact message text, so these strings must
                    // match what CommProt produces.
                    if((ex.getMessage().equals("Write Error : Connection Closed")) || (ex.getMessage().equals("Write Error :  java.net.SocketException: Connection reset by peer: socket write error")))
                    {
                        term.clearDeleteDownload();
                        term.clearDownloadCard1();
                        term.clearDownloadCard2();
                        term.setMessage(Messages.MessageType.Warning,Main.messages.getString("TerminalOffline"));
                        state=State.Break;
                    }
                    else
                    {
                        term.setMessage(Messages.MessageType.Error,ex.getMessage());
                        term.clearDeleteDownload();
                        term.clearDownloadCard1();
                        term.clearDownloadCard2();
                        state=State.CheckOnlineStatus;
                    }
                }
            return false;
        }
    }

    /**
    * Receives a message from server.
    * @param wait The number of milliseconds to wait for a response from the server
    * @see #ConnectToServer <strong>ConnectToServer</strong> for example. 
    */
	@Override
    protected void AnalyzeResp(int wait)
    {
        // Reads one frame into a 1024-byte buffer and acts on it. Results are carried in fields:
        // resp gets the payload and state the next state. It calls itself for text messages and
        // for notices meant for another terminal or for nobody in particular, passing the
        // remaining wait.
        byte[] response=new byte[1024];
        long runtime=System.currentTimeMillis();

        resplength=commProt.ReadResponse(response, wait);
        // The time spent reading is subtracted so that the recursive reads below together stay
        // within the caller's wait.
        wait-=(System.currentTimeMillis()-runtime);
        // A Break queued in wstate from outside cancels the task after this read, whatever the
        // frame held, and clears the download and delete requests.
        if(term!=null && wstate.peek()==State.Break)
        {
            term.setTerminalState(Terminal.StateOnline);
            state=State.Break;
            term.clearDeleteDownload();
            term.setMessage(Messages.MessageType.Info,Main.messages.getString("CommandCanceld"));
            ClearDownload(term);
            return;
        }

        // -1 means the connection failed. The session ends (after an error message unless it was
        // already ending) and the terminal is marked offline.
        if(resplength==-1)
        {
            if(state!=State.Break)
            {
                SendError(Main.messages.getString("TerminalNotResponding"),1);
                state=State.Break;
            }
            term.setTerminalState(Terminal.StateOffline);
            return;
        }
        else
            if(resplength==0)
            {
                // 0 means the wait expired with no data. Most states retry through Resend; the
                // states below handle it on their own.
                switch(state)
                {
                    case ConnectToServer:
                        DisplayError(Main.messages.getString("NoResponseFromServer"));
                        state=State.Break;
                        return;
                    case CheckOnlineStatus:
                        break;
                    // waitingdownload is 0 only right after the wait loop reset it and sent an
                    // online check. A timeout then, while cycles remain, means that check went
                    // unanswered, so the code below marks the terminal offline. Other quiet waits
                    // just return.
                    case WaitingDownload:
                        if(waitingdownload==0 && Globals.CheckTerminalsDownloadingWaitingTime/(Settings.getKeepAliveTime()/60)>waitingdownloadcount)
                            break;
                        return;
                    // An idle timeout runs the next externally queued state with a fresh sequence,
                    // or null when the queue is empty.
                    case Waiting:
                        if(wstate!=null)
                        {
                            state=wstate.poll();
                            seq=0;
                        }
                        return;
                    // After more than Globals.RetryCount consecutive timeouts the session ends;
                    // until then the last frame is sent again.
                    default:
                        timeout++;
                        if(timeout>Globals.RetryCount)
                        {
                            SendError(Main.messages.getString("TerminalNotResponding"),1);
                            term.setTerminalState(Terminal.StateOnline);
                            state=State.Break;
                            return;
                        }
                        else
                            state=State.Resend;
                        return;
                }
                // Marks the terminal offline with a message by how long it has been silent: never
                // online, over DaysOfflineCritical days (critical), over DaysOffline days (error),
                // or a plain warning.
                term.setTerminalState(Terminal.StateOffline);
                if(term.getTerminalLastOnline()==0)
                    term.setMessage(Messages.MessageType.Info,Main.messages.getString("TerminalWasNeverOnline"));
                else
                {
                    long offline=Globals.getDayDifference(term.getTerminalLastOnline());
                    if(offline>Globals.DaysOfflineCritical)
                        term.setMessage(Messages.MessageType.Critical,Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"),Long.toString(offline)));
                    else
                    if(offline>Globals.DaysOffline)
                            term.setMessage(Messages.MessageType.Error,Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"),Long.toString(offline)));
                    else
                        term.setMessage(Messages.MessageType.Warning,Main.messages.getString("TerminalOffline"));
                }
                state=State.Break;
                return;
            }

        // The first valid frame switches the tray status from not logged in to online.
        if(Main.systemTray.getStatus().equals(Main.GetStatus(Main.messages.getString("NotLoggedIn"))))
            Main.Online();
        timeout=0;

        // A frame that starts with CR LF is a text message. It is shown as text and another frame
        // is read in its place.
        if(response[0]==0x0d && response[1]==0x0a)
        {
            if(term!=null)
                term.setMessage(Messages.MessageType.Info,Globals.Stringformat(Main.messages.getString("TextMessageReceived"),new String(response)));
            else
                Main.setMessage(Messages.MessageType.Info,Globals.Stringformat(Main.messages.getString("TextMessageReceived"),new String(response)));
            AnalyzeResp(wait);
            return;
        }
        // Frame layout: byte 0 holds the source in its high nibble and the destination in its low
        // nibble, byte 1 the parameter, byte 2 the sequence number, and the payload starts at byte
        // 4. The last byte is the checksum.
        byte rsource=(byte)((response[0]&0xf0)>>4);
        byte rdest=(byte)(response[0]&0x0f);
        byte rparam=(byte)((response[1])&0xFF);
        byte rseq=(byte)((response[2])&0xFF);
        // Five framing bytes (four header bytes and the checksum) are taken off the read length to
        // get the payload length. A 9-byte read gives 4 payload bytes at offsets 4 to 7 and the
        // checksum at offset 8.
        if(resplength>=5)
            resplength=resplength-5;

        resp=new byte[resplength];
        System.arraycopy(response,4,resp,0,resplength);
        logger.info("Receive Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC : {}",
                Globals.getHexString(rsource),Globals.getHexString(rdest),Globals.getHexString(rparam),Globals.getHexString(rseq),Integer.toString(resp.length),resp.length>0?" Data : "+Globals.getHexString(resp,0,resp.length):"",Globals.getHexString(response[resplength+4]));

        // The checksum is the XOR of every byte before it, header included: for the 9-byte
        // example, bytes 0 to 7.
        byte ccrc=(byte)0x00;
        for(int i=0;i<resplength+4;i++)
            ccrc=(byte) (ccrc ^ response[i]);
        if(ccrc!=response[resplength+4])
        {
            crcerrorcount++;
			logger.error("CRC ERROR : Calculated : {} Package received : {}",Globals.getHexString(ccrc),Globals.getHexString(response,resplength+5));
			
            try
            {
                // On a checksum error, leftover bytes are pulled from the connection and logged
                // before the frame is asked for again.
                commProt.Read(response, 10, 255);
				logger.error("Dummy bytes left : {}",Globals.getHexString(response,255));
            }
            catch (ArrayIndexOutOfBoundsException ex) 
            {
                logger.error(null,ex);
            }
            // Up to 29 consecutive checksum errors are retried with Resend. A payload starting
            // with three CR LF pairs is taken as text and ends the session. The 30th error ends
            // the session with a warning and resets the counter.
            if(crcerrorcount<30)
            {
                if(resp.length>=6 && resp[0]==0x0d && resp[1]==0x0a && resp[2]==0x0d && resp[3]==0x0a && resp[4]==0x0d && resp[5]==0x0a)
                    state=State.Break;
                else
                    state=State.Resend;
                return;
            }
            crcerrorcount=0;
            term.setMessage(Messages.MessageType.Warning,Main.messages.getString("TooManyCRCErrors"));
            state=State.Break;
            return;
        }

        // Disconnect and too-many-connections are checked before source and destination, since
        // either one ends the session whatever sent it.
        switch(rparam)
        {
            case CommProt.PROTOCOL_PARAM_DISCONNECTED://Terminal disconnected
				if(term!=null)
					SendError(Main.messages.getString("TerminalDisconnected"),1);
                state=State.Break;
                return;
            case CommProt.PROTOCOL_PARAM_TO_MANY_CONNECTIONS://Too many connections
            {
                String server;
                if(term!=null && term.getServertaddress().length()>0 && term.getServerport()>0)
                    server=term.getServertaddress()+":"+term.getServerport();
                else 
                    server=Settings.getServerName()+":"+Settings.getServerPort();
                DisplayError(ErrorMessages.Error.fromMessage("CantConnectToServerTooManyConnections",server));
                if(term!=null)
                    term.setMessage(Messages.MessageType.Critical,ErrorMessages.Error.fromMessage("CantConnectToServerTooManyConnections",server));
                state=State.Break;
                break;
            }
        }

        // The main dispatch is on the source nibble, then the destination nibble, then the
        // parameter.
        switch(rsource)
        {
            // Frames from the server itself: login results, terminal presence notices and replies
            // to client updates.
            case CommProt.PROTOCOL_SOURCE_SERVER:
                switch(rdest)
                {
                    case CommProt.PROTOCOL_DEST_IDENT:
                        switch(rparam)
                        {
                            case CommProt.PROTOCOL_PARAM_IDENTIFICATION:
                                state=State.SendUsernamePassword;
                                break;
                        }
                        break;
                    case CommProt.PROTOCOL_DEST_CLIENT:
                        switch(rparam)
                        {
                            case CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_RESPONSE:
                            case CommProt.PROTOCOL_PARAM_LOG_MESSAGE_WRITTEN:
								break;
                            case CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION_RESPONSE:
                                if(resp.length>0)
                                    term.setMessage(Messages.MessageType.Error,new String(resp));
                                break;
                            // Server-relayed command notice; it sets nothing, and the next frame
                            // is read in its place.
                            case CommProt.PROTOCOL_PARAM_SEND_COMMAND_TO_CLIENT:
                                AnalyzeResp(wait);
                                break;
                            // Login accepted: the state moves to cstate with a fresh sequence. The
                            // payload gives the user mode at byte 0 and the server protocol
                            // version at byte 1. A version above 3 triggers an update check.
                            case CommProt.PROTOCOL_PARAM_CONNECTED_TO_SERVER:
                                seq=0;
                                state=cstate;
                                if(resp.length>0)
                                {
                                    Main.UserMode=resp[0];
                                    Main.ServerVersion=resp[1];
                                    if(Main.ServerVersion>3)
                                    {
                                        DisplayError(Main.messages.getString("ClientToOld"));
                                        Main.CheckUpdate(null,false);
                                    }
                                    // With at least 5 payload bytes, a big-endian int user id
                                    // follows from offset 2.
                                    if(resp.length>=5)
                                    {
                                        ByteArrayInputStream stream = new ByteArrayInputStream(resp,2,resp.length-2);
                                        DataInputStream in = new DataInputStream(stream);
                                        try
                                        {
                                            Main.UserId=in.readInt();
                                        }
                                        catch (IOException ex)
                                        {
                                            logger.error(null,ex);
                                        }
                                    }
                                }
                                break;
                            case CommProt.PROTOCOL_PARAM_LOGIN_ERROR:
                                DisplayError(Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"),Settings.getEmail()));
                                if(term!=null)
                                {
                                }
                                state=State.Break;
                                break;
                            case CommProt.PROTOCOL_PARAM_NOT_CONNECTED_TO_TERMINAL:
                                if(term!=null)
                                {
                                    term.setMessage(Messages.MessageType.Error,Main.messages.getString("TerminalNotConnected"));
                                    term.setTerminalState(Terminal.StateOffline);
                                }
                                state=State.Break;
                                break;
                            case CommProt.PROTOCOL_PARAM_USER_NOT_ACTIVE:
                                DisplayError(Main.messages.getString("UserNotActive"));
                                state=State.Break;
                                break;
                            // Presence notice for any terminal: 17-byte id, then an optional state
                            // byte with bit 7 masked off, a type/flags byte (low nibble type, 0x10
                            // roaming, 0x20 front download) and a little-endian firmware number at
                            // offsets 19 to 22.
                            case CommProt.PROTOCOL_PARAM_TERMINAL_CONNECTED://Terminal online
                                if(resp.length>=17)
                                {
                                    Terminal terminal=Terminal.getTerminalbyId(new String(resp,0,17));
                                    if(terminal!=null)
                                    {
                                        terminal.setIgnition(true);
                                        if(resp.length>=18 && resp[17]!=0)
                                            terminal.setTerminalState((byte)(resp[17]&0x7f));
                                        else
                                            terminal.setTerminalState(Terminal.StateOnline);
                                        if(resp.length>=19 && resp[18]!=0)
                                        {
                                            terminal.setType((byte)(resp[18]&0x0f));
                                            if((resp[18]&0x10)==0x10)
                                                terminal.setRoaming(true);
                                            else
                                                terminal.setRoaming(false);		
                                            if((resp[18]&0x20)==0x20)
                                                terminal.setFrontdownload(true);
                                            else
                                                terminal.setFrontdownload(false);									
                                        }
                                        if(resp.length>=23)
                                        {
                                            long FW=Globals.ReadLongFromArrayLE(resp,19);
                                            if(FW!=0)
                                                terminal.setFw(FW);
                                        }
                                        terminal.setTerminalLastonline();
                                        terminal.setMessage(Messages.MessageType.Info,Main.messages.getString("TerminalOnline"));
                                        // A notice about this session's terminal replaces term
                                        // with the registry instance. A notice about another
                                        // terminal only updates that one, and the next frame is
                                        // read in its place.
                                        if(term!=null && term.getID().compareTo(terminal.getID())==0 )
                                            term= terminal;
                                        else
                                            AnalyzeResp(wait);
                                    }
                                }
                                break;
                            // Offline notice: it ends the session only for this terminal, and only
                            // when that terminal was last online more than 2000 ms ago. A stale
                            // notice right after reconnection is ignored, and the next frame is
                            // read in its place.
                            case CommProt.PROTOCOL_PARAM_TERMINAL_DISCONNECTED://Terminal offline
                                if(resp.length>=17)
                                {
                                    Terminal terminal=Terminal.getTerminalbyId(new String(resp,0,17));
                                    if(terminal!=null && terminal.getTerminalLastOnline()<System.currentTimeMillis()-2000 && term.getID().equals(terminal.getID()))
                                    {
                                        terminal.setTerminalState(Terminal.StateOffline);
                                        terminal.setMessage(Messages.MessageType.Warning,Main.messages.getString("TerminalOffline"));
                                        state=State.Break;
                                        break;
                                    }
                                }
                                AnalyzeResp(wait);
                                break;
                            // The relay now links client and terminal, so the constructor's task
                            // state takes over. Without one, the session ends.
                            case CommProt.PROTOCOL_PARAM_CONNECTED_TO_TERMINAL://Terminal connected
                                if(tstate==null)
                                {
                                    logger.error("No terminal state set.");
                                    state=State.Break;
                                    break;
                                }
                                state=tstate;
                                break;
                            // Same offline messages as the timeout path, chosen by days since the
                            // terminal was last online.
                            case CommProt.PROTOCOL_PARAM_TERMINAL_NOT_CONNECTED://Device offline
                                term.setTerminalState(Terminal.StateOffline);
                                if(term.getTerminalLastOnline()==0)
                                    term.setMessage(Messages.MessageType.Info,Main.messages.getString("TerminalWasNeverOnline"));
                                else
                                {
                                    long offline=Globals.getDayDifference(term.getTerminalLastOnline());
                                    if(offline>Globals.DaysOfflineCritical)
                                        term.setMessage(Messages.MessageType.Critical,Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"),Long.toString(offline)));
                                    else
                                    if(offline>Globals.DaysOffline)
                                        if(term.getRegistrationNumber().isEmpty())
                                            term.setMessage(Messages.MessageType.Error,Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"),Long.toString(offline)));
                                        else
                                            term.setMessage(Messages.MessageType.Error,Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"),Long.toString(offline)));
                                    else
                                        term.setMessage(Messages.MessageType.Warning,Main.messages.getString("TerminalOffline"));
                                }
                                state=State.Break;
                                break;
                            case CommProt.PROTOCOL_PARAM_ACCESS_DENEID:
                                term.setMessage(Messages.MessageType.Error,Main.messages.getString("AccessDeniedToTerminal"));
                                term.setTerminalState(Terminal.StateOffline);
                                state=State.Break;
                                break;
                            case CommProt.PROTOCOL_PARAM_TERMINAL_NOT_IN_DATABASE:
                                term.setMessage(Messages.MessageType.Critical,Main.messages.getString("TerminalNotInDatabase"));
                                term.setTerminalState(Terminal.StateOffline);
                                state=State.Break;
                                break;
                            // Another client holds the terminal: the download is delayed, deletes
                            // are dropped, and automatic download flags are cleared. Manual
                            // requests keep their flags for a later try.
                            case CommProt.PROTOCOL_PARAM_TERMINAL_BUSY:
                                term.setMessage(Messages.MessageType.Warning,Main.messages.getString("TerminalConnectedToAnotherClient"));
                                term.setTerminalState(Terminal.StateOnline);
                                term.clearDeleteDownload();
                                term.DelayDownload(true);
                                if(!term.isManualdownload())
                                    term.clearDownload();
                                state=State.Break;
                                break;
                            case CommProt.PROTOCOL_PARAM_RESPONSE_TACHOGRAPH_DOWNLOAD:
                                if(resp.length>0)
                                    term.setMessage(Messages.MessageType.Error,new String(resp));
                                break;
                            // Idle connection: the Waiting state reads in 5 s slices and takes
                            // queued states from wstate.
                            case CommProt.PROTOCOL_PARAM_CONNECTION_OK:
                                state=State.Waiting;
                                break;
                            // Reply to UpdateCompanyCard. A non-empty payload is the server's
                            // error text and drops the card's change flag; an empty one is
                            // success. Either way the download wait follows.
                            case CommProt.PROTOCOL_PARAM_RESPONSE_UPDATE_COMPANY_CARD_DATA://Company card data update result
                                if(resp.length>0)
                                {
                                    term.setMessage(Messages.MessageType.Error,new String(resp));
                                    screader.getCompanycard().setChange(false);
                                }
                                else
                                {
                                    term.setMessage(Messages.MessageType.Success,Main.messages.getString("CompanyCardDataUpdated"));
                                }
                                state=State.WaitingDownload;
                                break;
                            default:
                                logger.error("Unrecognized command.");
                                break;
                        }
                        break;
                    default:
                        logger.error("Unrecognized command.");
                        break;
                }
                break;
            // Frames from the terminal. Destination 0 is handled like the client destination.
            case CommProt.PROTOCOL_SOURCE_TERMINAL:
                switch(rdest)
                {
                    case 0:
                    case CommProt.PROTOCOL_DEST_CLIENT:
                        switch(rparam)
                        {
                            // Access point list download. Frame 0 holds the open-network flag (1
                            // means use open networks) and the entry count; each later frame holds
                            // one entry. The list is complete when the index reaches the count; a
                            // count of 0 ends at once.
                            case CommProt.PROTOCOL_PARAM_SENDING_WIFI_AP_LIST://AP list
                                {
                                    ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                                    DataInputStream in = new DataInputStream(stream);
                                    try
                                    {
                                        if(rseq==0)
                                        {
                                            APListCount=(in.readByte());
                                            boolean useopen;
                                            if(APListCount==1)
                                                useopen=true;
                                            else
                                                useopen=false;
                                            APListData.setUseopen(useopen);

                                            APListCount=(in.readByte());
                                            APListIndex=0;
                                            APListData.setCount(0);
                                            APListData.setLoaded(false);
                                            term.AP=new ArrayList<>();
                                            if(APListCount==0)
                                            {
                                                state=State.Break;
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            term.AP.add(APListIndex++,new APListData(term,in));
                                            if(APListIndex>=APListCount)
                                            {
                                                APListData.setLoaded(true);
                                                state=State.Break;
                                                break;
                                            }
                                        }
                                        // The next request asks for the sequence after the one
                                        // just received.
                                        rseq++;
                                        seq=rseq;
                                    }
                                    catch (IOException ex)
                                    {
                                        DisplayError(ex.getMessage());
                                    }
                                }
                                break;
                            // The terminal asks for the access point frame with this sequence
                            // number.
                            case CommProt.PROTOCOL_PARAM_RECEIVE_WIFI_AP_LIST:
                                seq=rseq;
                                state=State.SetAPList;
                                break;
                            case CommProt.PROTOCOL_PARAM_WIFI_AP_LIST_SENT:
                                SendSuccess(Main.messages.getString("APListUpdated"));
                                state=State.Break;
                                break;
                            // During a firmware upload, a sequence error whose payload names the
                            // previous block means that block arrived, so the sequence simply
                            // moves on. Any other sequence error ends the session.
                            case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                if(state==State.UploadingFW && send.length>0 && rseq-1==resp[0])
                                    seq++;
                                else
                                    WrongSequence(rseq);
                                break;
                            // Payload byte 0: bits 0 to 2 are the download mask handled by
                            // Downloaded, and bit 3 is the ignition state.
                            case CommProt.PROTOCOL_PARAM_DOWNLOADED:
                                Downloaded((byte)(resp[0]&0x07));
                                term.setIgnition((resp[0]&0x08)==0x08);
                                break;
                            // Download failed. When the tachograph was requested, or no card slot
                            // was, it is an error and the tachograph is rescheduled. For cards
                            // alone it is a no-data warning. Company downloads are delayed and
                            // keep their flags; other downloads have their flags cleared.
                            case CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED://Download failed
                                if((!term.isDownloadCard1() && !term.isDownloadCard2()) || term.isDownloadTachograph())
                                {
                                    SendError(Main.messages.getString("DownloadFailed"),0);
                                    if(term.isCompanydownload())
                                        term.DelayDownload(true);
                                    else
                                        term.setTachographNextDownloadDate();
                                }
                                else
                                {
                                    SendWarning(Main.messages.getString("NoCardDataToDownload"));
                                    if(term.isCompanydownload())
                                        term.DelayDownload(true);
                                    else
                                    {
                                        if(term.isManualdownload())
                                            term.setCardNextDownloadDate();
                                        term.DelayDownload(false);
                                    }
                                }
                                if(!term.isCompanydownload())
                                    ClearDownload(term);
                                term.setTerminalState(Terminal.StateOnline);
                                state=State.ReadStatus;
                                break;
                            // The terminal confirmed the DOWNLOAD_COMPLETE notice: flags are
                            // cleared and the session ends.
                            case CommProt.PROTOCOL_PARAM_SENDING_COMPLETE:
                                term.setMessage(Messages.MessageType.Success,Main.messages.getString("DownloadComplete"));
                                term.setTerminalState(Terminal.StateOnline);
                                ClearDownload(term);
                                state=State.Break;
                                break;
                            // The terminal has nothing stored for the last request, so the
                            // reaction depends on which data parameter was sent last.
                            case CommProt.PROTOCOL_PARAM_NO_LAST_DOWNLOAD://No data stored in device
                                switch(param)
                                {
                                    case CommProt.PROTOCOL_PARAM_SEND_TACHOGRAPH_DATA:
                                        // While checking for an earlier download, having none just
                                        // means a fresh download is requested.
                                        if(state==State.ReadCurrentTachographDownload)
                                        {
                                            state=State.InitializeDownload;
                                            break;
                                        }
                                        SendWarning(Main.messages.getString("NoTachographDownloadedData"));
                                        // A non-zero dsize means an earlier header announced data
                                        // that is now gone, so the stored tachograph data are
                                        // marked for erase before cards are handled.
                                        if(dsize>0)
                                        {
                                            SendWarning(Main.messages.getString("TachographDownloadResend"));
                                            term.setDeletetachograph(true);
                                        }
                                        CheckDownloadCards();
                                        break;
                                    // cdsize above zero means part of the card file was received,
                                    // so that slot is marked for erase.
                                    case CommProt.PROTOCOL_PARAM_SEND_CARD1_DATA:
                                        SendWarning(Main.messages.getString("NoDataFromCardSlot1"));
                                        if( cdsize>0)
                                            term.setDeletecard1(true);
                                        CheckDownloadStatus();
                                        DownloadNext();
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEND_CARD2_DATA:
                                        SendWarning(Main.messages.getString("NoDataFromCardSlot2"));
                                        if(cdsize>0)
                                            term.setDeletecard2(true);
                                        DownloadNext();
                                        break;
                                }
                                break;
                            // Abort confirmed. A reader-busy abort ends here. Otherwise the card
                            // download interval is adjusted and the server gets the new interval,
                            // count and last card number before the next card slot or completion.
                            case CommProt.PROTOCOL_PARAM_SEND_DOWNLOAD_ABORTED:
                                if(smartcardbusy)
                                {
                                    smartcardbusy=false;
                                    state=State.Break;
                                    return;
                                }
                                if(term.SendingDriverCardChange()==false)
                                {
                                    // The card interval is first clamped into the
                                    // Globals.Intervals range, then the code looks for the bucket
                                    // i with Intervals[i] <= interval < Intervals[i+1]-1. An
                                    // interval at the last table entry matches no bucket and is
                                    // stored back unchanged.
                                    int i=0;
                                    long interval=term.getCarddownloadinterval();
                                    long count=term.getCarddownloadcount();
                                    if(interval<Globals.Intervals[0])
                                        interval=Globals.Intervals[0];
                                    else if(interval>Globals.Intervals[Globals.Intervals.length-1])
                                        interval=Globals.Intervals[Globals.Intervals.length-1];

                                    do
                                    {
                                        // Inside the bucket, each abort adds one to count until
                                        // Downloadcount[i] is reached. After that the interval
                                        // steps up to the next table entry and count restarts at
                                        // 0.
                                        if(Globals.Intervals[i]<=interval && interval<Globals.Intervals[i+1]-1)
                                        {
                                            if(count<Globals.Downloadcount[i])
                                                count++;
                                            else if(i<Globals.Intervals.length-1)
                                            {
                                                i++;
                                                interval=Globals.Intervals[i];
                                                count=0;
                                            }
                                            else
                                                count++;
                                            break;
                                        }
                                        i++;
                                    }while(i<Globals.Intervals.length-1);
                                    term.setCarddownloadinterval(interval);
                                    term.setCarddownloadcount(count);
                                    // Card 1's last number is used when card 1 is flagged,
                                    // otherwise card 2's; with neither flagged, nothing is sent.
                                    byte[] card=new byte[0];
                                    byte slot=0;
                                    if(term.isDownloadCard1())
                                    {
                                        card=term.getLastdrivercard1number();
                                        slot=1;
                                    }
                                    else if(term.isDownloadCard2())
                                    {
                                        card=term.getLastdrivercard2number();
                                        slot=2;
                                    }
                                    if(card.length>0)
                                    {
                                        // Payload: last card download date, interval and count as
                                        // 4-byte seconds or counts, then the card number and a 0
                                        // terminator. The slot number travels in the sequence
                                        // field.
                                        send=new byte[4+4+4+card.length+1];
                                        int index=0;
                                        Globals.WriteLongToArray(term.getCardLastDownloadDate()/1000,send,index);index+=4;
                                        Globals.WriteLongToArray(term.getCarddownloadinterval()/1000,send,index);index+=4;
                                        Globals.WriteLongToArray(term.getCarddownloadcount(),send,index);index+=4;
                                        System.arraycopy(card,0,send,index,card.length);
                                        index+=card.length;
                                        send[index++]=0x00;
                                        SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_SERVER,CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION,slot,Globals.ResponseTimeout);
                                    }
                                }
                                DownloadNext();
                                break;
                            // Erase confirmations chain: after the tachograph the card 1 and card
                            // 2 deletes follow when still flagged, and the session ends once none
                            // remain.
                            case CommProt.PROTOCOL_PARAM_TACHOGRAPH_DOWNLOAD_ERASED:
                                SendWarning(Main.messages.getString("TachographDataErased"));
                                term.setDeletetachograph(false);
                                if(term.isDeletecard1())
                                    state=State.DeleteCard1Data;
                                else
                                if(term.isDeletecard2())
                                    state=State.DeleteCard2Data;
                                else
                                {
                                    term.setTerminalState(Terminal.StateOnline);
                                    state=State.Break;
                                }
                                break;
                            case CommProt.PROTOCOL_PARAM_CARD_1_DOWNLOAD_ERASED:
                                SendWarning(Main.messages.getString("Card1DataErased"));
                                term.setDeletecard1(false);
                                if(term.isDeletecard2())
                                    state=State.DeleteCard2Data;
                                else
                                {
                                    term.setTerminalState(Terminal.StateOnline);
                                    state=State.Break;
                                }
                                break;
                            case CommProt.PROTOCOL_PARAM_CARD_2_DOWNLOAD_ERASED:
                                term.setDeletecard2(false);
                                SendWarning(Main.messages.getString("Card2DataErased"));
                                term.setTerminalState(Terminal.StateOnline);
                                state=State.Break;
                                break;
                            // A format removes everything, so all delete flags are cleared
                            // together.
                            case CommProt.PROTOCOL_PARAM_FILES_SYSTEM_FORMATED:
                                SendWarning(Main.messages.getString("FileSystemFormated"));
                                term.setTerminalState(Terminal.StateOnline);
                                term.clearDeleteDownload();
                                state=State.Break;           
                                break;						
                            case CommProt.PROTOCOL_PARAM_TERMINAL_RESTARTING:
                                term.setMessage(Messages.MessageType.Info,Main.messages.getString("TerminalRestarting"));
                                state=State.Break;
                                break;
                            // Config read reply: byte 0 echoes the section. On a match, the rest
                            // opens the editor for that section. When the user confirms (return
                            // status 1), the edited data become the write request and the state
                            // switches to WriteConfig.
                            case CommProt.PROTOCOL_PARAM_CONFIG_READ_RESPONSE://Read configuration
                                state=State.Break;
                                if(ReadConfig!=resp[0])
                                    term.setMessage(Messages.MessageType.Info,Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"),ReadConfig,resp[0]));
                                else
                                {
                                    ReadConfigResponse=new byte[resp.length-1];
                                    System.arraycopy(resp,1,ReadConfigResponse,0,ReadConfigResponse.length);
                                    switch(ReadConfig)
                                    {
                                        case CommProt.CONFIGURATION_SECTION_SERIAL_NUMBER:
                                            ChangeSerial serial=new ChangeSerial(Main.MainWindow,ReadConfigResponse, 0);
                                            if(serial.getReturnStatus()==1)
                                            {
                                                state=State.WriteConfig;
                                                WriteConfig=CommProt.CONFIGURATION_SECTION_SERIAL_NUMBER;
                                                WriteConfigData=serial.getSN();
                                            }
                                            break;
                                        case CommProt.CONFIGURATION_SECTION_SETTINGS:
                                            TerminalSettings tsettings=new TerminalSettings(Main.MainWindow,term.getType(),ReadConfigResponse,0);
                                            if(tsettings.getReturnStatus()==1)
                                            {
                                                state=State.WriteConfig;
                                                WriteConfig=CommProt.CONFIGURATION_SECTION_SETTINGS;
                                                WriteConfigData=tsettings.getReturnData();
                                            }
                                            break;
                                        case CommProt.CONFIGURATION_SECTION_DEBUG:
                                            DebugSettings debug=new DebugSettings(Main.MainWindow,ReadConfigResponse, 0);
                                            if(debug.getReturnStatus()==1)
                                            {
                                                state=State.WriteConfig;
                                                WriteConfig=CommProt.CONFIGURATION_SECTION_DEBUG;
                                                WriteConfigData=debug.getDebug();
                                            }
                                            break;									
                                    }
                                }
                                break;
                            case CommProt.PROTOCOL_PARAM_CONFIG_WRITE_RESPONSE://Write configuration
                                state=State.Break;
                                // Config write reply: byte 0 echoes the section, and byte 1 equal
                                // to 1 means the change was applied.
                                if(WriteConfig!=resp[0])
                                    term.setMessage(Messages.MessageType.Error,Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"),WriteConfig,resp[0]));
                                else
                                if(resp[1]==1)
                                    term.setMessage(Messages.MessageType.Success,Main.messages.getString("ConfigurationChanged"));
                                else
                                    term.setMessage(Messages.MessageType.Error,Globals.Stringformat(Main.messages.getString("ConfigurationNotChanged"),Globals.getHexString(resp),Globals.getHexString(WriteConfigData)));
                                break;
                            // Log file transfer result: byte 0 is the status code (0 is success)
                            // and the rest is text, such as the file name or the error.
                            case CommProt.PROTOCOL_PARAM_DOWNLOAD_LOGFILE_RESPONSE:
                                if(resp[0]==0)
                                    SendSuccess(Globals.Stringformat(Main.messages.getString("LogFileDownloadSuccessfully"),new String(resp,1,resplength-1)));
                                else
                                    SendError(Globals.Stringformat(Main.messages.getString("LogFileDownloadError"),resp[0],new String(resp,1,resplength-1)));
                                state=State.Break;
                                break;
                            // Log file data are received like tachograph data. Sequence 0 carries
                            // the size, which must be between 1 and Integer.MAX_VALUE−1. Later
                            // chunks must carry the expected sequence, and one repeat of the
                            // previous sequence is tolerated.
                            case CommProt.PROTOCOL_PARAM_DOWNLOADING_LOGFILE://Log file data
                                if(rseq==0)
                                {
                                    dsize=Globals.ReadLongFromArray(resp,0);
                                    if(dsize <=0 || dsize>=Integer.MAX_VALUE)
                                    {
                                        SendError(Globals.Stringformat(Main.messages.getString("LogFileDownloadSizeIncorrect"),Long.toString(dsize)),0);
                                        term.setTerminalState(Terminal.StateOnline);
                                        state=State.Break;
                                        break;
                                    }
                                    // The file name uses the current time, since the log header
                                    // carries no download time.
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                    datetext=term.getID()+" "+formatter.format(System.currentTimeMillis());
                                    filename=term.getCompany().getSettings().getTempDirectory()+datetext+" Logfile.log";
                                    try
                                    {
                                        fileOutput=new FileOutputStream(filename);
                                        cdsize=0;
                                        SendNotification(Main.messages.getString("LogFileDownloadStarterd"));
                                        // The next request asks for chunk 1.
                                        seq=1;
                                        state=State.DownloadLogfile;
                                    }
                                    catch (FileNotFoundException ex)
                                    {
                                        DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"),filename));
                                        term.setTerminalState(Terminal.StateOnline);
                                        state=State.Break;
                                    }
                                }
                                else if(rseq == seq)
                                {
                                    // seq is a byte: after 127 it becomes -128 and counts up to
                                    // -1, then jumps to 1 so that 0 stays reserved for the header
                                    // chunk.
                                    duplicate=false;
                                    try
                                    {
                                        fileOutput.write(resp,0,resp.length);
                                        cdsize+=resp.length;
                                        term.setDownloadState(Main.messages.getString("LogFileDownloadPercentComplete"),dsize,cdsize);
                                        if(rseq==-1)
                                            seq=1;
                                        else
                                        {
                                            rseq++;
                                            seq=rseq;
                                        }
                                        state=State.DownloadLogfile;
                                        // The last chunk is recognised by being shorter than 255
                                        // bytes or by the total reaching the announced size. A
                                        // 600-byte log arrives as 255, 255 and 90 bytes.
                                        if(resp.length<255 || cdsize==dsize)
                                        {
                                            fileOutput.close();
                                            SendSuccess(Globals.Stringformat(Main.messages.getString("LogFileDownloadSuccessfully"),filename));
                                            state=State.Break;
                                        }
                                    }
                                    catch (IOException ex)
                                    {
                                        logger.error(null,ex);
                                    }
                                }
                                else
                                if(rseq==seq-1)
                                {
                                    // A first repeat of the previous chunk only waits for the next
                                    // frame; a second one in a row asks for the expected chunk
                                    // again.
                                    term.setMessage(Messages.MessageType.Warning,Main.messages.getString("DuplicateSequenceReceived"));
                                    if(duplicate==false)
                                        state=State.WaitResponse;
                                    else
                                        state=State.DownloadLogfile;
                                    duplicate=true;
                                }
                                else
                                {
                                    term.setMessage(Messages.MessageType.Warning,Main.messages.getString("SequenceError"));
                                }
                                break;
                            // Terminal status reply. Bit 7 of byte 0 is roaming and the low seven
                            // bits are the terminal state. When online, byte 1 carries the
                            // download mask in bits 0 to 2 and ignition in bit 3.
                            case CommProt.PROTOCOL_PARAM_ONLINE://Terminal status
                            {
                                byte s=resp[0];
                                if((s&0x80)==0x80)
                                    term.setRoaming(true);
                                else
                                    term.setRoaming(false);		
                                s=(byte)(s&0x7f);
                                term.setTerminalState(s);

                                if(s==Terminal.StateOnline)
                                {
                                    term.setMessage(Messages.MessageType.Info,Main.messages.getString("TerminalOnline"));
                                    if(resp.length>=2)
                                    {
                                        // Data already downloaded on the terminal are fetched as a
                                        // manual download. With nothing waiting, the status check
                                        // ends the session.
                                        if((resp[1]&0x07)!=0)
                                        {
                                            Downloaded((byte)(resp[1]&0x07));
                                            term.setManualdownload(true);
                                        }
                                        else
                                            state=State.Break;
                                        // A notice is sent only when the ignition bit differs from
                                        // the last known state.
                                        if((resp[1]&0x08)==0x08)
                                        {
                                            if(term.isIgnition()==false)
                                                SendNotification(Main.messages.getString("IgnitionTurnedOn"),term);
                                            term.setIgnition(true);
                                        }
                                        else
                                        {
                                            if(term.isIgnition()==true)
                                                SendWarning(Main.messages.getString("IgnitionTurnedOff"),term);
                                            term.setIgnition(false);
                                        }
                                    }
                                    else
                                        state=State.Break;
                                    return;
                                }

                                // Bit 0 is masked off, so each even state value shares its case
                                // with the odd value above it.
                                switch(s&0xfe)
                                {
                                    case Terminal.StateOffline:
                                        logger.error("Terminal offline state received : {}",Globals.getHexString(s));
                                        term.setMessage(Messages.MessageType.Info,Main.messages.getString("TerminalOnline"));
                                        term.setTerminalState(Terminal.StateOnline);
                                        state=State.Break;
                                        break;
                                    // The terminal is still downloading; the waiting message gets
                                    // one dot per completed wait cycle.
                                    case Terminal.StateDownloading://Waiting
                                    {
                                        char pont[]=new char[waitingdownloadcount];
                                        Arrays.fill(pont,'.');
                                        String msg=Main.messages.getString("WaitingForTerminalToCompleteTacographDownload");
                                        if(term.isDownloadTachograph() && term.isDownloadCard1() && term.isDownloadCard2())
                                            msg=Main.messages.getString("WaitingForTerminalToCompleteAllDownload");
                                        else if(term.isDownloadTachograph())
                                            msg=Main.messages.getString("WaitingForTerminalToCompleteTacographDownload");
                                        else if(term.isDownloadCard1() || term.isDownloadCard2())
                                            msg=Main.messages.getString("WaitingForTerminalToCompleteDriverCardDownload");
                                        term.setMessage(Messages.MessageType.Info,Globals.Stringformat(msg,new String(pont)));
                                        state=State.WaitingDownload;
                                        break;
                                    }
                                    // The terminal holds data ready to send. A non-zero mask in
                                    // byte 1 picks the items; without one, all items are flagged
                                    // and the stored tachograph download is checked first.
                                    case Terminal.StateDownloaded:
                                    case Terminal.StateSending:
                                        term.setTerminalState(Terminal.StateSending);
                                        if(resp.length>=2 && resp[1]!=0)
                                        {
                                            Downloaded((byte)(resp[1]&0x07));
                                            term.setManualdownload(true);
                                        }
                                        else
                                        {
                                            term.setDownloadAll();
                                            state=State.ReadCurrentTachographDownload;
                                        }
                                        break;
                                    case Terminal.StateDownloadFailed://Download failed
                                        term.setMessage(Messages.MessageType.Error,Main.messages.getString("DownloadFailed"));
                                        state=State.InitializeDownload;
                                        break;
                                    // An authentication left running on the terminal is aborted
                                    // before anything new starts.
                                    case Terminal.StateAutentificating:
                                        term.setTerminalState(Terminal.StateOnline);
                                        term.setMessage(Messages.MessageType.Info,Main.messages.getString("AuthenticationInProgress"));
                                        state=State.AbortDownload;
                                        break;										
                                    case Terminal.StateCANError://CAN error
                                        SendCritical(Main.messages.getString("NoResponseReceivedFromCAN"));
                                        term.setTerminalState(Terminal.StateCANError);
                                        state=State.ReadStatus;
                                        break;
                                    default:
                                        term.setMessage(Messages.MessageType.Warning,Globals.Stringformat(Main.messages.getString("TerminalState"),Byte.toString(s)));
                                        term.setTerminalState(Terminal.StateOnline);
                                        state=State.Break;
                                        break;										
                                }
                                break;
                            }
                            // Status frame, parsed by ProcessStatus from resp.
                            case CommProt.PROTOCOL_PARAM_SEND_DOWNLOAD_STATUS:
                                ProcessStatus();
                                break;
                            default:
                            logger.error("Unrecognized command.");
                                break;
                        }
                        break;
                    // A frame the terminal addressed to the server counts as an online check. Its
                    // reply is waited for unless a download wait is already running.
                    case CommProt.PROTOCOL_DEST_SERVER:
                        term.setMessage(Messages.MessageType.Info,Main.messages.getString("OnlineCheck"));
                        if(state!=State.WaitingDownload)
                            state=State.WaitResponse;
                        break;
                    // Tachograph data chunks. Sequence 0 is the header, which decides whether and
                    // where to save; the other numbers carry file data.
                    case CommProt.PROTOCOL_DEST_DOWNLOAD://Tachograph data
                        switch(rparam)
                        {
                            case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                WrongSequence(rseq);
                                break;
                            default:
                                if(rseq==0)
                                {
                                    // Each header received right after chunk 1 was requested
                                    // counts as an error on terminals with the no-free-space
                                    // check. After more than 10, the file system is formatted.
                                    if(seq==1 && term.NoFreeSpaceCheck())
                                    {
                                        errorcount++;
                                        if(errorcount>10)
                                        {
                                            SendWarning(Main.messages.getString("TachographDownloadResend"));
                                            state=State.FormatFileSystem;
                                            return;
                                        }
                                    }
                                    duplicate=false;
                                    // Header layout: size at 0, download time at 4, period start
                                    // at 8, day count at 12 (one is added), status byte at 16.
                                    // Times arrive in seconds and are kept in milliseconds.
                                    dsize=Globals.ReadLongFromArray(resp,0);
                                    downloadtime=Globals.ReadLongFromArray(resp,4)*1000;

                                    downloadstartdate=Globals.ReadLongFromArray(resp,8)*1000;
                                    downloadeddays=Globals.ReadLongFromArray(resp,12)+1;
                                    downloadflag=resp[16];

                                    // Headers of 50 bytes or more carry an 18-byte VIN from offset
                                    // 18, the nation at 36 and a 14-byte registration number from
                                    // 37, which are stored on the terminal. A leading 0xFF byte is
                                    // replaced by 0x01 before the text is read.
                                    if(resplength>=50)
                                    {
                                        if(resp[18]==(byte)0xFF)
                                            resp[18]=0x01;
                                        String s=Globals.GetStringFromByteArray(resp,18,18);									
                                        VechicleIdentificationNumber=s.getBytes(StandardCharsets.UTF_8); 
                                        VechicleRegistrationNation=resp[36];
                                        if(resp[37]==(byte)0xFF)
                                            resp[37]=0x01;
                                        s=Globals.GetStringFromByteArray(resp,37,14);
                                        VechicleRegistrationNumber=s.getBytes(StandardCharsets.UTF_8);
                                        term.setRegistrationNumber(VechicleRegistrationNumber);
                                        term.setRegistrationNation(VechicleRegistrationNation);
                                        term.setIdentificationNumber(VechicleIdentificationNumber);
                                        // Headers of 70 bytes or more also carry a current time at
                                        // offset 52, which replaces the download time when
                                        // non-zero.
                                        if(resplength>=70)
                                        {
                                            long CurrentDateTime=Globals.ReadLongFromArray(resp,52)*1000;
                                            if(CurrentDateTime!=0)
                                                downloadtime=CurrentDateTime;
                                        } 
                                    }
                                    // Status bit 0 clear means the terminal's download failed.
                                    // While checking an earlier download, a new download is
                                    // requested; otherwise the transfer is closed.
                                    if((downloadflag&0x01)!=0x01)
                                    {
                                        SendCritical(Main.messages.getString("TachographDownloadError"));
                                        switch(state)
                                        {
                                            case ReadCurrentTachographDownload:
                                                state=State.InitializeDownload;
                                                break;
                                            default:
                                                state=State.DownloadComplete;
                                                break;
                                        }
                                        break;
                                    }	
                                    logger.info("State : "+state.toString()+" File size: "+dsize +" Current tachograph download time: "+downloadtime+" getTachographDownloaded: "+term.getTachographDownloaded()+" getTachographDownloadStart: "+term.getTachographDownloadStart()+" getTachographDownloadEnd: "+term.getTachographDownloadEnd()+" Manual downlod "+Boolean.toString(term.isManualdownload()));
                                    // Decides whether the stored download is worth fetching,
                                    // comparing its time with the terminal's recorded last
                                    // download time.
                                    if(state==State.ReadCurrentTachographDownload || state==State.Resend) 
                                    {
                                        // The stored download is more than a day older than the
                                        // last one recorded, so it was already fetched, and a new
                                        // download is requested.
                                        if(term.getTachographDownloaded()-Globals.ONEDAYmS>downloadtime)
                                        {
                                            state=State.InitializeDownload;
                                            break;
                                        }
                                        else if(Math.abs(term.getTachographDownloaded()-downloadtime)<Globals.ONEDAYmS && Math.abs(term.getTachographDownloaded()-downloadtime)%(30*60*1000)==0)
                                        {
                                            // Times within a day of each other that differ by a
                                            // whole multiple of 30 minutes count as the same
                                            // download. A gap of exactly 3 600 000 ms matches,
                                            // because 3 600 000 % 1 800 000 = 0. It is skipped
                                            // when the next date is still ahead for an automatic
                                            // download, fetched again for front downloads, and
                                            // otherwise a new download is requested.
                                            long time=System.currentTimeMillis();
                                            if(term.getTachographNextDownloadDate()>time && !term.isManualdownload())
                                            {
                                                long daysleft=(term.getTachographNextDownloadDate()-time)/Globals.ONEDAYmS;
                                                String msg=Globals.Stringformat(Main.messages.getString("TachographNoDownloadNeeded"),Long.toString(daysleft));
                                                
                                                term.setTachographNextDownloadDate();
                                                term.clearDownload();

                                                term.setTerminalState(Terminal.StateOnline);
                                                SendNotification(msg);
                                                state=State.Break;
                                                break;
                                            }
                                            else if(term.isFrontdownload()==false)
                                            {
                                                state=State.InitializeDownload;
                                                break;
                                            }
                                            else
                                                state=State.DownloadTachographData;
                                        }
                                        else
                                            state=State.DownloadTachographData;
                                    }
                                    // The size check also runs for headers that passed the date
                                    // checks, before a file is created.
                                    if(dsize <=0 || dsize>=Integer.MAX_VALUE)
                                    {
                                        SendCritical(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"),Long.toString(dsize)));
                                        term.setTerminalState(Terminal.StateOnline);
                                        term.clearDownload();
                                        state=State.Break;
                                        break;
                                    }

                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                    datetext=term.getID()+" "+formatter.format(downloadtime);
                                    // Data go to a temporary file named after the terminal and the
                                    // stored download time; it is renamed after the checks.
                                    filename=term.getCompany().getSettings().getTempDirectory()+datetext+" Tachograph.tmp";
                                    try
                                    {
                                        fileOutput=new FileOutputStream(filename);
                                        cdsize=0;
                                        SendNotification(Main.messages.getString("TachographDownloadStarted"));
                                        // seq moves to 1 and the state stays, so the next pass
                                        // requests chunk 1.
                                        seq=1;

                                    }
                                    catch (FileNotFoundException ex)
                                    {
                                        DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"),filename));
                                        term.setTerminalState(Terminal.StateOnline);
                                        term.clearDownload();
                                        state=State.Break;
                                        break;
                                    }
                                }
                                else
                                if(rseq == seq)
                                {
                                    duplicate=false;
                                    try
                                    {
                                        // Chunks are appended in order; sequence wrap and end
                                        // detection follow the same rules as the log file.
                                        fileOutput.write(resp,0,resp.length);
                                        cdsize+=resp.length;
                                        term.setDownloadState(Main.messages.getString("TachographDownloadPercentComplete"),dsize,cdsize);
                                        if(rseq==-1)
                                            seq=1;
                                        else
                                        {
                                            rseq++;
                                            seq=rseq;
                                        }
                                        // After a resend the normal data state returns, so the
                                        // next pass requests the next chunk and does not repeat
                                        // the old frame.
                                        if(state==State.Resend)
                                            state=State.DownloadTachographData;
                                        if(resp.length<255 || cdsize==dsize)
                                        {
                                            fileOutput.close();
                                            // CheckTachographFile returns true when it has already
                                            // chosen the next state, for example a narrower
                                            // download after a signature error. Then the rename
                                            // and report below are skipped.
                                            if(CheckTachographFile(filename))
                                                break;
                                            term.setMessage(Messages.MessageType.Success,Globals.Stringformat(Main.messages.getString("TachographDownloadedDays"),Long.toString(downloadeddays)));
                                            // When download dates must not be updated, the data
                                            // are instead flagged for erase.
                                            if(!term.isDontupdatedownloaddate())
                                            {
                                                // A gap between the previous download end and this
                                                // period's start is reported with both dates.
                                                if(term.getTachographDownloaded()>0 && term.getTachographDownloadEnd()<downloadstartdate)
                                                    SendCritical(Globals.Stringformat(Main.messages.getString("MissingDownloadData"),Globals.getFormatedDate(term.getTachographDownloadEnd(),false,true),Globals.getFormatedDate(downloadstartdate,false,true)));
                                                term.setTachographDownloaded(downloadtime, downloadstartdate,downloadeddays);
                                            }
                                            else
                                                term.setDeletetachograph(true);
                                            
                                            term.setTachographNextDownloadDate();
                                            // The final name comes from the company file name
                                            // format and from the parsed file. With separate
                                            // directories on, a "<country> <registration>" folder
                                            // is added.
                                            FileNameExpander newfilename=new FileNameExpander(downloadtime,logger);
                                            newfilename.setFormatFlags(term.getCompany().getSettings().getFileFormat(),term.getCompany().getSettings().getCardFilename(),term.getCompany().getSettings().getVehicleFilename());
                                            newfilename.setTachoFile(filename,tachoParser);
                                            String newname=term.getCompany().getSettings().getStorageDirectory();
                                            if(term.getCompany().getSettings().getSeparateDir())
                                            newname+=Globals.ReplaceSpecialChars(newfilename.getCountryString()+" "+newfilename.getVRN())+File.separator;
                                            newname+=newfilename.getResult();
                                            // The next chunked download starts from its header.
                                            seq=0;

                                            // An empty target path means the name could not be
                                            // built, so the download is requested again.
                                            if(newname.equals(""))
                                            {
                                                SendCritical(Main.messages.getString("TachographDownloadedFileError"));
                                                state=State.InitializeDownload;
                                                break;
                                            }
                                            File newfile=move(filename,newname);
                                            if(newfile!=null)
                                            {
                                                String FileName=newfile.getName();
                                                term.setMessage(Messages.MessageType.Success,Globals.Stringformat(Main.messages.getString("TachographDownloadedAs"),FileName));
                                                byte[] fn=FileName.getBytes(StandardCharsets.UTF_8);
                                                // Vehicle fields missing from a short header are
                                                // filled from the parsed file and stored on the
                                                // terminal.
                                                if(VechicleIdentificationNumber==null || VechicleIdentificationNumber.length==0)
                                                {
                                                    VechicleIdentificationNumber=newfilename.getVIN().getBytes();
                                                    term.setIdentificationNumber(VechicleIdentificationNumber);
                                                }
                                                if(VechicleRegistrationNumber==null || VechicleRegistrationNumber.length==0)
                                                {
                                                    VechicleRegistrationNumber=newfilename.getVRN().getBytes();
                                                    term.setRegistrationNumber(VechicleRegistrationNumber);
                                                }
                                                if(VechicleRegistrationNation==0)
                                                {
                                                    VechicleRegistrationNation=newfilename.getCountry();
                                                    term.setRegistrationNation(VechicleRegistrationNation);
                                                }

                                                // Report to the server: download time, period start
                                                // and day count (4 bytes each); VIN with a 0
                                                // terminator; nation byte; registration with a 0
                                                // terminator; file name with a 0 terminator; the
                                                // file hash, with room for 32 bytes; a closing 0x02.
                                                if(!term.isDontupdatedownloaddate())
                                                {
                                                    send=new byte[4+4+4+
                                                        VechicleIdentificationNumber.length+1+
                                                        1+
                                                        VechicleRegistrationNumber.length+1+
                                                        fn.length+1+32+1];
                                                    int index=0;
                                                    Globals.WriteLongToArray(downloadtime/1000,send,index);index+=4;
                                                    Globals.WriteLongToArray(downloadstartdate/1000,send,index);index+=4;
                                                    Globals.WriteLongToArray(downloadeddays,send,index);index+=4;
                                                    System.arraycopy(VechicleIdentificationNumber,0,send,index,VechicleIdentificationNumber.length);
                                                    index+=VechicleIdentificationNumber.length;
                                                    send[index++]=0x00;
                                                    send[index++]=VechicleRegistrationNation;
                                                    System.arraycopy(VechicleRegistrationNumber,0,send,index,VechicleRegistrationNumber.length);
                                                    index+=VechicleRegistrationNumber.length;
                                                    send[index++]=0x00;
                                                    System.arraycopy(fn,0,send,index,fn.length);
                                                    index+=fn.length;
                                                    send[index++]=0x00;
                                                    fn= newfilename.getHash().getBytes(StandardCharsets.UTF_8);
                                                    System.arraycopy(fn,0,send,index,fn.length);
                                                    index+=fn.length;
                                                    send[index++]=0x02;
                                                    SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_SERVER,CommProt.PROTOCOL_PARAM_UPDATE_TACHOGRAPH_DOWNLOAD,(byte)0,Globals.ResponseTimeout);
                                                }	

                                                // The final file is queued for every upload target
                                                // enabled in the settings.
                                                if(Settings.isUploadeToTachosafe())
                                                    Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(),term.getID(),term.getCompanyid());
                                                if(term.getCompany().getSettings().isFTP())
                                                    Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(),term.getID(),term.getCompanyid(),Globals.ReplaceSpecialChars(newfilename.getCountryString()+" "+newfilename.getVRN()));
                                                if(term.getCompany().getSettings().isS3Upload())
                                                    Main.uploader.AddNewAWSFile(newfile.getAbsolutePath(),term.getID(),term.getCompanyid(),Globals.ReplaceSpecialChars(newfilename.getCountryString()+" "+newfilename.getVRN()));
                                                // After the tachograph the flagged card slots
                                                // follow; with none flagged, the download is
                                                // completed.
                                                CheckDownloadCards();
                                            }
                                            else
                                            {
                                                // When the move fails, the data state is entered
                                                // again.
                                                SendCritical(Main.messages.getString("TachographDownloadedFileRenameError"));
                                                state=State.DownloadTachographData;
                                            }
                                        }
                                    }
                                    catch (IOException ex)
                                    {
                                        logger.error(null,ex);
                                    }
                                    catch(NullPointerException ex)
                                    {
                                        // A null reached while finishing the download ends the
                                        // session after logging.
                                        logger.error(null,ex);
                                        state=State.Break;
                                        break;
                                    }
                                }
                                else
                                if(rseq==seq-1)
                                {
                                    // Duplicates are handled as for the log file. They also add to
                                    // errorcount, and more than 30 end the session.
                                    term.setMessage(Messages.MessageType.Warning,Main.messages.getString("DuplicateSequenceReceived"));
                                    if(duplicate==false)
                                        state=State.WaitResponse;
                                    else
                                        state=State.DownloadTachographData;
                                    duplicate=true;
                                    errorcount++;
                                    if(errorcount>30)
                                        state=State.Break;
                                }
                                else
                                {
                                    // Any other sequence number is only reported; the state stays,
                                    // so the next pass asks for the same chunk again.
                                    term.setMessage(Messages.MessageType.Warning,Main.messages.getString("WrongSequenceReceived"));
                                }
                                break;
                        }
                        break;
                    // Card 1 data chunks. getCardData reads the header and may end the card
                    // download early; the chunks follow the same rules as tachograph data.
                    case CommProt.PROTOCOL_DEST_CARD1://Card 1 data
                        switch(rparam)
                        {
                            case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                WrongSequence(rseq);
                                break;
                            default:
                                if(rseq==0)
                                {
                                    // true means getCardData already chose a state, such as an
                                    // abort because the card was downloaded recently.
                                    if(getCardData())
                                        break;
                                    if((downloadflag&0x01)!=0x01)
                                    {
                                        SendCritical(Main.messages.getString("Card1DownloadError"));
                                        state=State.DownloadComplete;
                                        break;
                                    }
                                    if(dsize <=0 || dsize>=Integer.MAX_VALUE)
                                    {
                                        SendCritical(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"),Long.toString(dsize)));
                                        term.setTerminalState(Terminal.StateOnline);
                                        term.clearDownloadCard1();
                                        term.clearDownloadCard2();
                                        state=State.Break;
                                        break;
                                    }
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                    datetext=term.getID()+" "+formatter.format(downloadtime);
                                    filename=term.getCompany().getSettings().getTempDirectory()+datetext+" Card 1.tmp";
                                    try
                                    {
                                        fileOutput=new FileOutputStream(filename);
                                        cdsize=0;
                                        SendNotification(Main.messages.getString("Card1DownloadStarted"));
                                        seq=1;

                                    }
                                    catch (FileNotFoundException ex)
                                    {
                                        DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"),filename));
                                        term.setTerminalState(Terminal.StateOnline);
                                        term.clearDownloadCard1();
                                        term.clearDownloadCard2();
                                        state=State.Break;
                                        break;
                                    }
                                }
                                else
                                if(rseq == seq)
                                {
                                    duplicate=false;
                                    try
                                    {
                                        fileOutput.write(resp,0,resp.length);
                                        cdsize+=resp.length;
                                        term.setDownloadState(Main.messages.getString("Card1DownloadPercentComplete"),dsize,cdsize);
                                        if(rseq==-1)
                                            seq=1;
                                        else
                                        {
                                            rseq++;
                                            seq=rseq;
                                        }
                                        if(state==State.Resend)
                                            state=State.DownloadCard1Data;
                                        // The last chunk triggers the card check, the rename and
                                        // the server update in CardDownloaded.
                                        if(resp.length<255 || cdsize==dsize)
                                        {
                                            fileOutput.close();
                                            term.setMessage(Messages.MessageType.Success,ErrorMessages.Error.fromMessage("Card1DownloadSuccessfully"));
                                            CardDownloaded();
                                        }

                                    }
                                    catch (IOException ex)
                                    {
                                        logger.error(null,ex);
                                    }
                                }
                                else
                                if(rseq==seq-1)
                                {
                                    term.setMessage(Messages.MessageType.Warning,Main.messages.getString("DuplicateSequenceReceived"));
                                    if(duplicate==false)
                                        state=State.WaitResponse;
                                    else
                                        state=State.DownloadCard1Data;
                                    duplicate=true;
                                }
                                else
                                {
                                    term.setMessage(Messages.MessageType.Warning,Main.messages.getString("SequenceError"));
                                }
                                break;
                        }
                        break;
                    // Card 2 data chunks, handled like card 1 with their own temporary file name.
                    case CommProt.PROTOCOL_DEST_CARD2://Card 2 data
                        switch(rparam)
                        {
                            case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                WrongSequence(rseq);
                                break;
                            default:
                                if(rseq==0)
                                {
                                    duplicate=false;
                                    if(getCardData())
                                        break;
                                    if((downloadflag&0x01)!=0x01)
                                    {
                                        SendCritical(ErrorMessages.Error.fromMessage("Card2DownloadError"));
                                        state=State.DownloadComplete;
                                        break;
                                    }
                                    // An invalid size ends the session here without clearing the
                                    // card flags, unlike card 1.
                                    if(dsize <=0 || dsize>=Integer.MAX_VALUE)
                                    {
                                        SendCritical(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"),Long.toString(dsize)));
                                        state=State.Break;
                                        break;
                                    }
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                    datetext=term.getID()+" "+formatter.format(downloadtime);
                                    filename=term.getCompany().getSettings().getTempDirectory()+datetext+" Card 2.tmp";
                                    try
                                    {
                                        fileOutput=new FileOutputStream(filename);
                                        cdsize=0;

                                    }
                                    catch (FileNotFoundException ex)
                                    {
                                        logger.error(null,ex);
                                        DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"),filename));
                                        term.setTerminalState(Terminal.StateOnline);
                                        term.clearDownloadCard2();
                                        state=State.Break;
                                        break;
                                    }
                                    SendNotification(ErrorMessages.Error.fromMessage("Card2DownloadStarted"));
                                    seq=1;

                                }
                                else
                                if(rseq == seq)
                                {
                                    duplicate=false;
                                    try
                                    {
                                        fileOutput.write(resp,0,resp.length);
                                        cdsize+=resp.length;
                                        term.setDownloadState(Main.messages.getString("Card2DownloadPercentComplete"),dsize,cdsize);
                                        if(rseq==-1)
                                            seq=1;
                                        else
                                        {
                                            rseq++;
                                            seq=rseq;
                                        }
                                        if(state==State.Resend)
                                            state=State.DownloadCard2Data;
                                        if(resp.length<255 || cdsize==dsize)
                                        {
                                            fileOutput.close();
                                            term.setMessage(Messages.MessageType.Success,ErrorMessages.Error.fromMessage("Card2DownloadSuccessfully"));
                                            CardDownloaded();
                                        }

                                    }
                                    catch (IOException ex)
                                    {
                                        logger.error(null,ex);
                                    }
                                }
                                else
                                if(rseq==seq-1)
                                {
                                    term.setMessage(Messages.MessageType.Warning,Main.messages.getString("DuplicateSequenceReceived"));
                                    if(duplicate==false)
                                        state=State.WaitResponse;
                                    else
                                        state=State.DownloadCard2Data;
                                    duplicate=true;
                                }
                                else
                                {
                                    term.setMessage(Messages.MessageType.Warning,Main.messages.getString("SequenceError"));
                                }

                                break;
                        }
                        break;
                    // Firmware upload replies: SEND_FW asks for the next block, and the final
                    // result arrives as written, too big or error.
                    case CommProt.PROTOCOL_DEST_FW://Firmware upload
                        switch(rparam)
                        {
                            case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                try
                                {
                                    // rseq names the block to send again; like seq it counts modulo 256, so it is
                                    // the last block with that number up to the one that would follow
                                    long sent=(cfsize+254)/255;
                                    // The image is rewound, then skipped to the block the terminal
                                    // names. With cfsize 1000, sent = (1000+254)/255 = 4 blocks;
                                    // rseq 3 gives (4+1−3)&0xFF = 2, so the skip is (4−2)×255 =
                                    // 510 bytes, the start of block 3.
                                    fileInput.getChannel().position(0);
                                    cfsize=fileInput.skip((sent-((sent+1-rseq)&0xFF))*255);
                                    seq=rseq;
                                }
                                catch (IOException ex)
                                {
                                    term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("FWWriteErrorFileResetNotAllowed"));
                                    state=State.Break;
                                }
                                break;
                            case CommProt.PROTOCOL_PARAM_SEND_FW:
                                // The requested block must be the one after the last one sent; any
                                // other number ends the upload with an error.
                                if(++seq!=rseq)
                                {
                                    term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("FWWriteErrorBadSequenceRequested"));
                                    term.setTerminalState(Terminal.StateOnline);
                                    state=State.Break;
                                    break;
                                }
                                term.setDownloadState(Main.messages.getString("FWUploadPercentComplete"),fsize,cfsize);
                                // With all bytes sent, the completion frame follows; otherwise the
                                // next block goes out.
                                if(cfsize>=fsize)
                                    state=State.UploadComplete;
                                else
                                    state=State.UploadingFW;	
                                break;
                            case CommProt.PROTOCOL_PARAM_FW_WRITTEN:
                                term.setMessage(Messages.MessageType.Success,ErrorMessages.Error.fromMessage("FWWritenOK"));
                                state=State.Break;
                                break;	
                            case CommProt.PROTOCOL_PARAM_FW_TO_BIG:
                                term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("FWWriteErrorToBig"));
                                state=State.Break;
                                break;	
                            case CommProt.PROTOCOL_PARAM_FW_ERROR:
                                term.setMessage(Messages.MessageType.Error,Globals.Stringformat(ErrorMessages.Error.fromMessage("FWWriteError"),resp[0]));
                                state=State.Break;
                                break;	
                            default:
                                break;
                        }		
                        break;							
                    default:
                        break;
                }
                break;
            // Messages from the vehicle unit over CAN during authentication; an empty payload ends
            // the session.
            case CommProt.PROTOCOL_SOURCE_CAN://Tachograph CAN message
                if(resp.length==0)
                {
                    SendError(ErrorMessages.Error.fromMessage("ZeroLengthReceivedFromTachograph"),1);
                    state=State.Break;
                    break;
                }
                AnalyzeCANResp();
                break;
            // Status and sequence errors reported by the download and card channels.
            case CommProt.PROTOCOL_SOURCE_DOWNLOAD:
            case CommProt.PROTOCOL_SOURCE_CARD1:
            case CommProt.PROTOCOL_SOURCE_CARD2:
                switch(rparam)
                {
                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                        WrongSequence(rseq);
                        break;
                    case CommProt.PROTOCOL_PARAM_SEND_DOWNLOAD_STATUS:
                        ProcessStatus();
                        break;
                    default:
                        break;
                }
                break;
            default:
                logger.error("Unrecognized command.");
                break;
        }
    }

    /**
     * After a card slot finishes or has no data, the next flagged slot is chosen, in the order
     * card 1 then card 2, then the transfer is completed. The flag of the finished slot is cleared
     * here.
     */
    private void DownloadNext()
    {
        if(term.isDownloadCard1())
        {
            term.clearDownloadCard1();
            if(term.isDownloadCard2())
            {
                seq=0;
                cdsize=0;
                state=State.DownloadCard2Data;
            }
            else
                state=State.DownloadComplete;
        }
        else
        if(term.isDownloadCard2())
        {
            term.clearDownloadCard2();
            state=State.DownloadComplete;
        }
        else
            state=State.DownloadComplete;
    }

    /**
     * Sets an explicit download period in the seconds unit and restarts the transfer through
     * CloseRemoteAuthentication as a manual download. Callers use it to download again without a
     * damaged or unsigned day.
     */
    public void setDownloadTachogaph(long from, long to)
    {
        // A zero end means the start of today: current milliseconds are floored to whole days,
        // then scaled to ONEDAY units.
        if(to==0)
            to=(System.currentTimeMillis()/Globals.ONEDAYmS)*Globals.ONEDAY;
        term.setDownloadfrom(from);
        term.setDownloadto(to);
        // Inclusive span, as in RemoteDownloadDataRequest.
        downloaddays=(to-from)+Globals.ONEDAY;
        term.setDownloadTachograph();
        term.setManualdownload(true);
        state=State.CloseRemoteAuthentication;
    }

    /**
     * Stores the payload that DownloadLogfile sends with its first request frame.
     */
    public void setDownloadLogfile(byte[] b)
    {
        DownloadLogfile=b;
    }

    /**
     * Turns a status frame into the terminal's Status and acts on it. It may report a Bluetooth
     * dongle error, retry a download without a damaged activity day, show progress, detect a
     * stalled download, or fetch data the terminal finished downloading without announcing it.
     */
    private void ProcessStatus()
    {
        try
        {
            term.setDownloadstatus(new Status(resp,term));
            if(term.isFrontdownload() && term.getDownloadstatus().getError().isBlueToothDongle())
                SendError(Main.messages.getString("BlueToothDongleNotFound"));
            else
            if(state==State.ReadStatus)
            {
                // Only a status read after a failed authentication or download looks for damaged
                // activity data.
                if(term.getDownloadstatus().isActivityDownloadError())
                {
                    SendCritical(Globals.Stringformat(Main.messages.getString("ProbablyDamagedActivity"),term.getDownloadstatus().getcurrentDownloadTimeFormated()));
                    // With an explicit span, the period is cut around the damaged day in seconds.
                    // A day inside the period shortens it to end the day before. A day on the
                    // first or second day of the period moves the start to the day after. For
                    // example, from D to D+10 days with damage at D+4 days gives D to D+3 days.
                    if(downloaddays!=0)
                    {
                        long datetime=term.getDownloadstatus().getcurrentDownloadTime()/1000;
						logger.info("datetime: "+datetime);
						if(term.getDownloadfrom()<datetime && datetime<term.getDownloadto())
                            setDownloadTachogaph(term.getDownloadfrom(),datetime-Globals.ONEDAY);
						else if(term.getDownloadfrom()==datetime || term.getDownloadfrom()+Globals.ONEDAY==datetime)
							setDownloadTachogaph(datetime+Globals.ONEDAY,term.getDownloadto());
                    }
                    else
                        DisplayError(Main.messages.getString("PleaseCheckTachograph"));
                }
            }
            else
            if(term.getDownloadstatus().LogFileUploading())
            {
                term.setMessage(Messages.MessageType.Info,term.getDownloadstatus().getUploadLogFileProgress());
            } 
            else 
            if(term.getDownloadstatus().Downloading() && term.getDownloadstatus().TerminalStatus()!=Status.Terminal_Status.STATE_DOWNLOADED && term.getDownloadstatus().TerminalStatus()!=Status.Terminal_Status.STATE_DOWNLOADED_ROAMING)
            {
                // While the terminal is still downloading, progress and size are shown, and the
                // saved size is watched for a stall.
                term.setMessage(Messages.MessageType.Info,term.getDownloadstatus().getDownloadProgress());
                term.setMessage(Messages.MessageType.Info,term.getDownloadstatus().getDownloadSize());

                if(isDownloadStopped())
                {
                    SendWarning(Main.messages.getString("DownloadNotInProgress2"));
                    if(term.LogFileDownloadAvailable() && term.getType()==5)
                        state=State.Break;
                    else
						state=State.Break;
                    // A stalled download ends the session and flags all stored data for erase.
                    term.setDeleteAll();
                }
            }
            else
            {
                // The terminal stopped downloading but no download message arrived, so its data
                // are fetched directly: the tachograph first, else card 1. When nothing was
                // downloaded, the download is requested again, except on type 5 terminals with log
                // file support, where the session ends and all data are flagged for erase.
                logger.info("Download finished, but download message not received.");
                if(term.getDownloadstatus().TacographDownloaded())
                {
                    logger.info("ReadCurrentTachographDownload");
                    state=State.ReadCurrentTachographDownload;
                }
                else if(term.getDownloadstatus().DriverCardDownloaded())
                {
                    state=State.DownloadCard1Data;
                    logger.info("DownloadCard1Data");
                }
                else
                {
                    SendWarning(Main.messages.getString("DownloadNotInProgress"));
                    if(term.LogFileDownloadAvailable() && term.getType()==5)
                    {
                        state=State.Break;
                        term.setDeleteAll();
                    }
                    else
                        state=State.InitializeDownload;
                }
            }
        }
        catch(Error ex)
        {
            logger.error("DownloadStatus",ex);
        }
    }
    
    /**
     * Saved data size from the previous status frame, used to spot a download that stopped
     * growing.
     */
    private long PreviousSavedDataSize=0L;
    private int SameSizeCounter=0;
    /**
     * Returns true once the saved data size has been equal in 30 status frames in a row; any
     * change resets the counter. It only counts while ProcessStatus sees a download in progress.
     */
    public boolean isDownloadStopped() 
    {
        if(PreviousSavedDataSize==term.getDownloadstatus().getSavedDataSize())
        {
            SameSizeCounter++;
            if(SameSizeCounter>=30)
                return true;
        }
        else
            SameSizeCounter=0;
            
        PreviousSavedDataSize=term.getDownloadstatus().getSavedDataSize();
        return false;
    }

    /**
     * After the tachograph, the next state is card 1, else card 2, else completion, always from
     * sequence 0 so that the header comes first.
     */
    private void CheckDownloadCards()
    {
        if(term.isDownloadCard1())
        {
            state=State.DownloadCard1Data;
            seq=0;
        }
        else
        if(term.isDownloadCard2())
        {
            state=State.DownloadCard2Data;
            seq=0;
        }
        else
        {
            state=State.DownloadComplete;
            seq=0;
        }
    }

    /**
     * Parses a downloaded driver card file into tachoParser, warns about test cards and expired
     * cards or cards expiring within 14 days, and returns true only for a signature error.
     */
    private boolean CheckDriverFile(String filename)
    {
        tachoParser=new TachoParser(logger,screader);
        tachoParser.ParseDriverCard(filename);
        TachoParser.Error error=tachoParser.getError();
        logger.info(error.toString());
        if(tachoParser.isTestTachograph())
            SendWarning(Main.messages.getString("TestDriverCard"));
        // The expiry date arrives in seconds and 0 means unknown; 1 209 600 000 ms is 14 × 86 400
        // 000 ms.
        long expirydate=tachoParser.getCardExpiryDate();
        if(expirydate>0)
        {
            expirydate=expirydate*1000;
            if(expirydate<System.currentTimeMillis())
            {
                String stringerror=Globals.Stringformat(Main.messages.getString("DriverCardExpired"), tachoParser.getDriverCardCardNumber(),Globals.getDayDifference(expirydate),Globals.getFormatedDayHour(expirydate,true));
                SendCritical(stringerror);
            }
            else if(expirydate-1209600000<System.currentTimeMillis())//14 days
            {
                String stringerror=Globals.Stringformat(Main.messages.getString("DriverCardWillExpire"), tachoParser.getDriverCardCardNumber(),-Globals.getDayDifference(expirydate),Globals.getFormatedDayHour(expirydate,true));
                SendWarning(stringerror);
            }
        }
        return (error==TachoParser.Error.Signature);
    }

    /**
     * Parses a downloaded tachograph file and reports lock-in, test, missing activity, missing
     * events and missing technical data problems. Returns true when it has already chosen the next
     * state, so the caller must stop; false lets the caller rename and report the file.
     */
    private boolean CheckTachographFile(String filename)
    {
        tachoParser=new TachoParser(logger,screader);
        tachoParser.ParseTachoDownload(filename);
        TachoParser.Error error=tachoParser.getError();
        logger.info(error.toString());

        // A company card not locked in is reported unless the file failed its signature check, in
        // which case lock data cannot be relied on.
        if(tachoParser.isCompanyCardLockedIn()==false && error!=TachoParser.Error.Signature)
        {
            String stringerror=Globals.Stringformat(Main.messages.getString("CompanyCardNotLockedIn"), tachoParser.getCardNumber(),tachoParser.getCompanyName());
            DisplayError(stringerror);
        }
        // A locked-out or foreign company card pushes the next tachograph download one day ahead.
        if(tachoParser.isCompanyCardLockedOut())
        {
            String stringerror=Globals.Stringformat(Main.messages.getString("CompanyCardLockedOut"), Globals.getFormatedDayHour(tachoParser.getLastLockOutDate(),true));
            SendCritical(stringerror);
            term.setTachographNextDownloadDate(System.currentTimeMillis()+Globals.ONEDAYmS);
        }
        if(tachoParser.isOtherCompanyCardLockedIn())
        {
            String stringerror;
            if(tachoParser.isSameCompanyCompanyCard())
                stringerror=Globals.Stringformat(Main.messages.getString("OtherCompanycardSaneCompanyLockedIn"), tachoParser.getLastLockInCardNumber(),tachoParser.getLastLockInCompanyName());
            else
                stringerror=Globals.Stringformat(Main.messages.getString("OtherCompanycardLockedIn"), tachoParser.getLastLockInCardNumber(),tachoParser.getLastLockInCompanyName());
            SendCritical(stringerror);
            term.setTachographNextDownloadDate(System.currentTimeMillis()+Globals.ONEDAYmS);
        }
        if(tachoParser.isNoCompanyCardLockedIn())
            SendCritical(Main.messages.getString("NoCompanyCardLockedIn"));
        if(tachoParser.isTestTachograph())
            SendWarning(Main.messages.getString("TestTachograph"));
        if(tachoParser.isNoActivityRecord())
        {
            if(!tachoParser.getNoActivityDay().isEmpty())
            {
                String days=String.join(",", tachoParser.getNoActivityDay());
                String stringerror=Globals.Stringformat(Main.messages.getString("NoActivityRecord"), days);
                SendCritical(stringerror);
            }
            if(!tachoParser.getNoActivityStart().isEmpty())
            {
                for(int i=0;i<tachoParser.getNoActivityStart().size();i++)
                {
                    String stringerror=Globals.Stringformat(Main.messages.getString("NoActivityRecordBetween"), tachoParser.getNoActivityStart().get(i), tachoParser.getNoActivityEnd().get(i));
                    SendCritical(stringerror);
                }
            }
        }
        // Missing parts make automatic downloads erase the stored data and include that part next
        // time. The card downloads still go ahead. Manual downloads keep their settings.
        if(tachoParser.isNoEventAndFaults())
        {
            SendCritical(Main.messages.getString("MissingEventAndFaults"));
            if(!term.isManualdownload())
            {
                term.setDeletetachograph(true);
                term.setDownloadeventsandfaults(true);
                term.DelayDownload(false);
            }
            CheckDownloadCards();
        }
        if(tachoParser.isNoTechnicalData())
        {
            SendCritical(Main.messages.getString("MissingTechnicalData"));
            if(!term.isManualdownload())
            {
                term.setDeletetachograph(true);
                term.setDownloadtechnicaldata(true);
                term.DelayDownload(false);
            }
            CheckDownloadCards();
        }
        switch(error)
        {
            // The download time is taken from the file's overview when it differs from the header,
            // so the file name and server report match the file.
            case NoError:
                TachoDownload tachoDownload=tachoParser.getTachoDownload();
                if(tachoDownload.getOverview().getCurrentDateTime()*1000L!=downloadtime)
                {
                    logger.info("Download time didn't match. Sent download time : "+downloadtime+" in overview : "+tachoDownload.getOverview().getCurrentDateTime()*1000L);
                    downloadtime=tachoDownload.getOverview().getCurrentDateTime()*1000L;
                }
            break;
            // Signature errors are listed once each, by localized name.
            case Signature:
                boolean downloadagain=false;
                if(!tachoParser.getSignError().isEmpty())
                {
                    String SignErrorsString;
                    SignErrorsString=tachoParser.getSignError().stream().
                            distinct().
                            map(signError -> Main.messages.getString(signError.toString())).
                            collect(Collectors.joining(", "));
                    
                    SendCritical(Globals.Stringformat(Main.messages.getString("SignatureErrors"), SignErrorsString));
                    // Only manual downloads started here, not from the web, are retried. Each
                    // failed optional part is switched off for the retry. Overview and certificate
                    // errors cancel the retry when they come later in the list.
                    if ((term.isManualdownload()) && (!term.isWebinitializeddownload())) 
                        for(ParseTachoDownload.SignatureErrors e:tachoParser.getSignError())
                        {
                            logger.error("Signature error : "+e.name());
                            switch (e)
                            {
                                case DetailedSpeedError:
                                    term.setDownloaddetailedspeed(false);
                                    downloadagain=true;
                                    break;
                                case EventAndFaultsError:
                                    term.setDownloadeventsandfaults(false);
                                    downloadagain=true;
                                    break;
                                case TechnicalDataError:
                                    term.setDownloadtechnicaldata(false);
                                    downloadagain=true;
                                    break;
                                case OverViewError:
                                    downloadagain=false;
                                    break;
                                case CertificateError:
                                    downloadagain=false;
                                    break;
                            }
                        }
                }
                // Damaged activity days narrow the period as in ProcessStatus. Each timestamp is
                // first cut to whole days in seconds, so 5 days plus 3 hours becomes 5 days.
                if(!tachoParser.getActivitySignError().isEmpty())
                {
                    String ActivityDates;
                    ActivityDates=tachoParser.getActivitySignError().stream().
                                map(date -> Globals.getFormatedDate(date,false,false,true)).
                                collect(Collectors.joining(", "));
                    SendCritical(Globals.Stringformat(Main.messages.getString("ActivitySignatureError"), ActivityDates));
                    term.logger.info("isManualdownload : "+term.isManualdownload()+" isWebinitializeddownload : "+term.isWebinitializeddownload());
					if((term.isManualdownload()) && (!term.isWebinitializeddownload()))
						for(long activityerror:tachoParser.getActivitySignError())
						{
							activityerror=activityerror/1000;
							activityerror=activityerror-(activityerror%Globals.ONEDAY);
							term.logger.info("getDownloadfrom : "+term.getDownloadfrom()+" getDownloadto : "+term.getDownloadto()+" datetime : "+activityerror+" downloadagain : "+downloadagain);
							// Here the damaged day must lie more than one day after the start; a
							// day on the first or second day moves the start past it.
							if(term.getDownloadfrom()+Globals.ONEDAY<activityerror && activityerror<term.getDownloadto())
							{
								setDownloadTachogaph(term.getDownloadfrom(),activityerror-Globals.ONEDAY);
								downloadagain=true;
							}
							else if(term.getDownloadfrom()==activityerror || term.getDownloadfrom()+Globals.ONEDAY==activityerror)
							{
								setDownloadTachogaph(activityerror+Globals.ONEDAY,term.getDownloadto());
								downloadagain=true;
							}
                            term.logger.info("getDownloadfrom : "+term.getDownloadfrom()+" getDownloadto : "+term.getDownloadto()+" datetime : "+activityerror+" downloadagain : "+downloadagain);
						}
                }
                // With no retry possible, a real tachograph's data are flagged for erase and the
                // cards still go ahead.
                if(tachoParser.isTestTachograph()==false && downloadagain==false)
                {
                    SendCritical(Main.messages.getString("TachographSignatureError"));
                    term.setDeletetachograph(true);
                    term.DelayDownload(false);
                    CheckDownloadCards();
                }
                // A retry flags the tachograph again and restarts the transfer through
                // CloseRemoteAuthentication.
                if(downloadagain)
                {
                    term.setDownloadTachograph();
                    state=State.CloseRemoteAuthentication;
                }
                return true;
            case NoActivityOnTheFirstDate:
            {
                String from=Globals.getFormatedDayHour(tachoParser.getFirstActivity(),true);
                String to=Globals.getFormatedDayHour(tachoParser.getLastActivity(),true);
                SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from,to));
                break;
            }
            case NoActivityOnTheLastDate:
            {
                String from=Globals.getFormatedDayHour(tachoParser.getFirstActivity(),true);
                String to=Globals.getFormatedDayHour(tachoParser.getLastActivity(),true);
                SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from,to));
                if(tachoParser.isCompanyCardLockedIn())
                {
                    long days=(tachoParser.getLastActivity()-downloadtime)/Globals.ONEDAYmS;
                    SendWarning(Globals.Stringformat(Main.messages.getString("NoActivityDays"), days));
                }
                break;
            }
            // No activity in the file. A company card locked in today explains this, so the next
            // download waits until a day after the lock-in.
            case NoActivityChangeInfo:
            case NoActivityRecord:
                DisplayError(Main.messages.getString("NoActivityFound"));
                // Both sides are cut to whole days before the comparison, so any time on the
                // lock-in day matches.
                if(tachoParser.getLockinDate()/Globals.ONEDAYmS*Globals.ONEDAY==System.currentTimeMillis()/Globals.ONEDAYmS*Globals.ONEDAY)
                {
                    DisplayError(Main.messages.getString("CompanyCardLockedInToday"));
                    term.setDeletetachograph(true);
                    term.setTachographNextDownloadDate(tachoParser.getLockinDate()+Globals.ONEDAYmS);
                    CheckDownloadCards();
                    return true;
                }
                if(tachoParser.isCompanyCardLockedIn())
                {
                    // When the period started before the lock-in, a new download from the lock-in
                    // day is requested. An automatic download becomes manual so the new period is
                    // kept.
                    if(downloadstartdate<tachoParser.getLockinDate())//Try to download activity
                    {
                        setDownloadTachogaph(tachoParser.getLockinDate()/Globals.ONEDAYmS*Globals.ONEDAY,term.getDownloadto());
                        if(term.isManualdownload())
                        {
                            SendNotification(Globals.Stringformat(Main.messages.getString("DownloadNrOfDaysToGetActivity"),downloaddays/Globals.ONEDAY));
                            state=State.InitializeDownload;
                            return true;
                        }
                        else
                        {
                            SendNotification(Globals.Stringformat(Main.messages.getString("TryingToDownloadNrOfDaysToGetActivity"),downloaddays/Globals.ONEDAY));
                            state=State.InitializeDownload;
                            term.setManualdownload(true);
                            return true;
                        }
                    }
                    else
                    {
                        // A locked-in card with activity still missing after the lock-in is
                        // reported, and the data are flagged for erase.
                        DisplayError(Main.messages.getString("PleaseCheckTachograph"));
                        term.setDeletetachograph(true);
                        term.DelayDownload(false);
                        CheckDownloadCards();
                        return true;
                    }
                }
                else
                {
                    term.setDeletetachograph(true);
                    term.DelayDownload(false);
                    CheckDownloadCards();
                }
                // A card of another company found in the file moves the terminal to that company
                // when the card number maps to a known company id (−1 means none).
                if(tachoParser.isOtherCompanyCardLockedIn())
                {
                    int companyid=SmartCardReader.getCompanyIdFromCompanyCardNumber(tachoParser.getLockinCardNumber());
                    term.logger.info("Found company id : "+companyid+" for card number : "+tachoParser.getLockinCardNumber());
                    if(companyid!=-1)
                    {
                        Company currentcompany=term.getCompany();
                        Company newcompany=Company.getCompanybyId(companyid);
                        term.moveTerminel(newcompany);
                        term.logger.info("Terminal moved from company : "+currentcompany.getName()+" to company :"+newcompany.getName());
                        SendWarning(Globals.Stringformat(Main.messages.getString("MoveTerminal"),term.getID(),newcompany.getName()));
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Acts on a download mask from the terminal: bit 0 tachograph, bit 1 card 1, bit 2 card 2. The
     * download flags are replaced by the mask, and the first item in tachograph, card 1, card 2
     * order becomes the state. Mask 0x06 flags both cards and starts with card 1.
     */
    private void Downloaded(byte downloaded)
    {
        // An empty mask means nothing is waiting. With the tachograph requested, or no card slot,
        // every flag is cleared; for cards alone the card date moves on for manual downloads and
        // the download is delayed.
        if(downloaded==0)
        {
            if((!term.isDownloadCard1() && !term.isDownloadCard2())||term.isDownloadTachograph())
            {
                SendWarning(Main.messages.getString("NoDataToDownload"));
                ClearDownload(term);
            }
            else
            {
                SendWarning(Main.messages.getString("NoCardDataToDownload"));
                if(term.isManualdownload())
                    term.setCardNextDownloadDate();
                term.DelayDownload(false);
            }
            term.setTerminalState(Terminal.StateOnline);
            state=State.Break;
        }
        else
        {
            // When a card was requested but either card bit is missing from the mask, the download
            // is delayed.
            if((term.isDownloadCard1()||term.isDownloadCard2()) && (((downloaded&0x02)!=0x02) || ((downloaded&0x04)!=0x04)))
                term.DelayDownload(false);
            term.clearDownload();
            if((downloaded&0x01)==0x01)
            {
                term.setDownloadTachograph();
                state=State.DownloadTachographData;
            }
            if((downloaded&0x02)==0x02)
            {
                term.setDownloadCard1();
                if(state!=State.DownloadTachographData)
                    state=State.DownloadCard1Data;
            }
            if((downloaded&0x04)==0x04)
            {
                term.setDownloadCard2();
                if(state!=State.DownloadTachographData && state!=State.DownloadCard1Data)
                    state=State.DownloadCard2Data;
            }
        }
    }

    /**
     * Any unexpected sequence number ends the session; the number itself is not used.
     */
    private void WrongSequence(byte rseq)
    {
        term.setMessage(Messages.MessageType.Error,Main.messages.getString("SequenceError"));
        state=State.Break;
    }

    /**
     * Handles the vehicle unit's CAN replies. A positive reply carries the request id plus 0x40
     * (0x50 for 0x10, 0x71 for 0x31, 0x77 for 0x37, 0x7E for 0x3E). A negative reply is 0x7F, the
     * service and a code. Short frames that overrun the array go to the retry count in the catch
     * below.
     */
    private void AnalyzeCANResp()
    {
        try
        {
            // Response-pending replies, with 0x78 at byte 2, are not logged, as they can repeat
            // many times.
            if(resp.length>2)
            {
                if(resp[2]!=(byte)0x78)
                    logger.info("Tacograph : {}",Globals.getHexString(resp));
            }
            else
                logger.info("Tacograph : {}",Globals.getHexString(resp));
            // The label lets service-specific handlers skip the shared negative-reply tail further
            // down.
            service:
            switch(resp[0])
            {
                case (byte)0x50://Response to the diagnostic session request
                    if(resp[1]==(byte)0x7e)
                        state=State.RemoteCompanyCardReady;
                    break;
                // The routine header is checked again before the message type at offset 4 is read.
                case (byte)0x71://Response to RoutineControl 0x31
                    if(resp.length>=4 && resp[1]==0x01 && resp[2]==0x01 && resp[3]==(byte)0x80)
                        ProcessAuthentication(resp,4);
                    else
                        term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("UnknownSubfunctionSetOrRoutineIdentifier"));
                    break;
                case (byte)0x77://Response to RequestTransferExit 0x37
                    term.setMessage(Messages.MessageType.Info,Main.messages.getString("ExitTransfer"));
                    state=State.Break;
                    break;
                case (byte)0x7e://Response to TesterPresent 0x3E
                    if(resp[1]==0)
                        state=State.StartRemoteSession;
                    else
                    {
                        SendError(ErrorMessages.Error.fromMessage("CANUnknownError",Globals.getHexString(resp)),term);
                        state=State.AuthenticationFailed;
                    }
                    break;
                // Negative replies all add to errorcount. More than 20 restart the terminal, while
                // a response-pending code takes one back, so waiting does not count as an error.
                case (byte)0x7f://Negative response
                    errorcount++;
                    if(errorcount>20)
                    {
                        SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
                        state=State.Restart;
                        break;
                    }
                    switch(resp[1])
                    {
                        case (byte)0x10://Diagnostic session request
                            switch(resp[2])
                            {
                                case (byte)0x10:
                                    SendCritical(ErrorMessages.Error.fromMessage("RemoteDownloadNotSupported"));
                                    term.DelayDownload(false);
                                    state=State.AuthenticationFailed;
                                    break;
                                case (byte)0x12:
                                case (byte)0x22:
                                    SendCritical(ErrorMessages.Error.fromMessage("RemoteDownloadNotEnabled"));
                                    term.DelayDownload(false);
                                    state=State.AuthenticationFailed;
                                    break;								
                                // Response pending: keep reading without sending again.
                                case (byte)0x78://Response pending
                                    state=State.WaitResponse;
                                    if(errorcount>0)
                                        errorcount--;
                                    break;
                                default:
                                    SendError(ErrorMessages.Error.fromMessage("CANUnknownError",Globals.getHexString(resp)),term);
                                    state=State.AuthenticationFailed;
                                    break;
                            }
                            // Leaves the outer switch, so the shared tail below does not run for
                            // this service.
                            break service;
                        case (byte)0x22:
                            switch(resp[2])
                            {
                                case (byte)0x22:
                                    logger.warn("RDI conditionsNotCorrect");
                                    break;
                                case (byte)0x31:
                                    logger.warn("RDI requestOutOfRange");
                                    break;
                            }
                            break service;
                        case (byte)0x31://RoutineControl
                            switch(resp[2])
                            {
                                case (byte)0x10:
                                    SendWarning(ErrorMessages.Error.fromMessage("TauthExpired",Main.messages.getString("AuthenticationError")));
                                    logger.warn("generalReject");
                                    state=State.CloseRemoteAuthentication;
                                    break;
                                case (byte)0x11:
                                    SendError(ErrorMessages.Error.fromMessage("ServiceNotSupported",Main.messages.getString("AuthenticationError")));
                                    logger.error("serviceNotSupported");
                                    state=State.CloseRemoteAuthentication;
                                    break;
                                case (byte)0x12:
                                    SendError(ErrorMessages.Error.fromMessage("SubFunctionNotSupported",Main.messages.getString("AuthenticationError")));
                                    logger.error("subFunctionNotSupported");
                                    state=State.CloseRemoteAuthentication;
                                    break;
                                case (byte)0x13:
                                    SendError(ErrorMessages.Error.fromMessage("IncorrectMessageLength",Main.messages.getString("AuthenticationError")));
                                    logger.error("incorrectMessageLengthOrInvalidFormat");
                                    state=State.CloseRemoteAuthentication;
                                    break;
                                case (byte)0x21:
                                    SendError(ErrorMessages.Error.fromMessage("TachographBusy",Main.messages.getString("AuthenticationError")));
                                    logger.error("busyRepeatRequest");
                                    term.DelayDownload(true);
                                    state=State.AuthenticationFailed;
                                    break;
                                case (byte)0x22:
                                    SendWarning(ErrorMessages.Error.fromMessage("TauthIsActive",Main.messages.getString("AuthenticationError")));
                                    logger.error("conditionsNotCorrect");
                                    state=State.CloseRemoteAuthentication;
                                    break;
                                case (byte)0x24:
                                    SendError(ErrorMessages.Error.fromMessage("RequestSequenceError",Main.messages.getString("AuthenticationError")));
                                    logger.error("requestSequenceError");
                                    state=State.CloseRemoteAuthentication;
                                    break;								
                                case (byte)0x31:
                                    SendError(ErrorMessages.Error.fromMessage("RequestOutOfRange",Main.messages.getString("AuthenticationError")));
                                    logger.error("requestOutOfRange");
                                    state=State.CloseRemoteAuthentication;
                                    break;
                                case (byte)0x78://Response pending
                                    state=State.WaitResponse;
                                    if(errorcount>0)
                                        errorcount--;
                                    break;								
                                // For routine messages, a service not supported in the active
                                // session leads to a new diagnostic session.
                                case (byte)0x7f:
                                    SendError(ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession",Main.messages.getString("AuthenticationError")));
                                    logger.error("serviceNotSupportedInActiveSession");
                                    state=State.StartRemoteSession;
                                    break;								
                            }							
                            break service;								
                        // Negative replies to the upload request (service 0x35). Errors that may
                        // pass are retried up to five times through Resend before authentication
                        // is closed.
                        case (byte)0x35:
                            switch(resp[2])
                            {
                                case (byte)0x10:
                                    term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("TauthExpired",Main.messages.getString("RequestUploasError")));
                                    logger.warn("generalReject");
                                    state=State.CloseRemoteAuthentication;
                                    break;
                                case (byte)0x11:
                                    if(errorcount>5)
                                    {
                                        DisplayError(ErrorMessages.Error.fromMessage("ServiceNotSupported",Main.messages.getString("RequestUploasError")));
                                        state=State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("serviceNotSupported");
                                    state=State.Resend;
                                    break;
                                case (byte)0x13:
                                    if(errorcount>5)
                                    {
                                        term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("IncorrectMessageLength",Main.messages.getString("RequestUploasError")));
                                        state=State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("RequestUploasErrorIncorrectMessageLength");
                                    state=State.Resend;
                                    break;
                                case (byte)0x21:
                                    SendError(ErrorMessages.Error.fromMessage("TachographBusy",Main.messages.getString("AuthenticationError")));
                                    logger.error("busyRepeatRequest");
                                    term.DelayDownload(true);
                                    state=State.AuthenticationFailed;
                                    break;
                                case (byte)0x22:
                                    if(errorcount>5)
                                    {
                                        term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("DataTransferAlreadyInProgress",Main.messages.getString("RequestUploasError")));
                                        state=State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("dataTransferAlreadyInProgress");
                                    state=State.Resend;
                                    break;
                                case (byte)0x31:
                                    if(errorcount>5)
                                    {
                                        term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("RequestOutOfRange",Main.messages.getString("RequestUploasError")));
                                        state=State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("requestOutOfRange");
                                    state=State.Resend;
                                    break;
                                case (byte)0x78://Response pending
                                    state=State.WaitResponse;
                                    if(errorcount>0)
                                        errorcount--;
                                    break;
                                case (byte)0x7F:
                                    term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession",Main.messages.getString("RequestUploasError")));
                                    logger.warn("serviceNotSupportedInActiveSession");
                                    // A new session request is sent at once. When that left the
                                    // state at RemoteCompanyCardReady, the upload request is
                                    // repeated instead.
                                    StartRemoteSession();
                                    if(state==State.RemoteCompanyCardReady)
                                        state=State.Resend;
                                    break;
                            }
                            break service;								
                        // Negative replies to RequestTransferExit. These lead back to
                        // Authentificated or close the authentication after five repeats.
                        case (byte)0x37://RequestTransferExit
                            switch(resp[2])
                            {
                                case (byte)0x10:
                                    term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("TauthExpired",Main.messages.getString("TransferExitError")));
                                    break;
                                case (byte)0x11:
                                    if(errorcount>5)
                                    {
                                        term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("ServiceNotSupported",Main.messages.getString("TransferExitError")));
                                        state=State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("serviceNotSupported");
                                    state=State.Resend;
                                    break;								
                                case (byte)0x13:
                                    if(errorcount>5)
                                    {
                                        term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("IncorrectMessageLength",Main.messages.getString("TransferExitError")));
                                        state=State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("incorrectMessageLengthOrInvalidFormat");
                                    state=State.Resend;
                                    break;
                                case (byte)0x21:
                                    SendError(ErrorMessages.Error.fromMessage("TachographBusy",Main.messages.getString("AuthenticationError")));
                                    logger.error("busyRepeatRequest");
                                    term.DelayDownload(true);
                                    state=State.AuthenticationFailed;
                                    break;
                                case (byte)0x22:
                                    if(errorcount>5)
                                    {
                                        term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("ConditionNotCorrect",Main.messages.getString("TransferExitError")));
                                        state=State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("conditionsNotCorrect");
                                    state=State.Resend;
                                    break;
                                case (byte)0x24:
                                    if(errorcount>5)
                                    {
                                        term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("RequestSequenceError",Main.messages.getString("TransferExitError")));
                                        state=State.Authentificated;
                                        break;
                                    }
                                    logger.warn("requestSequenceError");
                                    state=State.Resend;
                                    break;
                                case (byte)0x31:
                                    if(errorcount>5)
                                    {
                                        term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("RequestOutOfRange",Main.messages.getString("TransferExitError")));
                                        state=State.CloseRemoteAuthentication;
                                        break;
                                    }
                                    logger.warn("requestOutOfRange");
                                    state=State.Resend;
                                    break;
                                case (byte)0x78://Response pending
                                    state=State.WaitResponse;
                                    if(errorcount>0)
                                        errorcount--;
                                    break;								
                                case (byte)0x7F:
                                    term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("ServiceNotSupportedInActiveSession",Main.messages.getString("TransferExitError")));
                                    logger.warn("serviceNotSupportedInActiveSession");
                                    StartRemoteSession();
                                    state=State.Authentificated;
                                    break;
                            }
                            break service;
                        // The TesterPresent case ends with a plain break, so it also falls into
                        // the shared tail below.
                        case (byte)0x3E://TesterPresent
                            switch(resp[2])
                            {
                                case (byte)0x78:
                                    state=State.WaitResponse;
                                    if(errorcount>0)
                                        errorcount--;
                                    break;
                            }
                            break;
                    }
                    // Shared tail for negative replies not ended above. Response pending waits and
                    // any other code fails authentication. A frame too short to hold a code counts
                    // as an error and is retried until 10.
                    if(resplength>1)
                        switch(resp[2])
                        {
                            case (byte)0x78:
                                state=State.WaitResponse;
                                if(errorcount>0)
                                    errorcount--;
                                break;
                            default:
                                SendError(ErrorMessages.Error.fromMessage("CANUnknownError",Globals.getHexString(resp)),term);
                                state=State.AuthenticationFailed;
                                break;
                        }
                    else
                    {
                        errorcount++;
                        if(errorcount<10)
                            state=State.Resend;
                        else
                            state=State.AuthenticationFailed;
                    }
                    break;
                // Bare routine message types without a routine header are handled like the payload
                // of a 0x71 reply.
                case (byte)0x02:
                case (byte)0x04:
                case (byte)0x06:
                case (byte)0x08:
                case (byte)0x0A:
                case (byte)0x0C:
                case (byte)0x0E:
                case (byte)0x10:
                    ProcessAuthentication(resp,0);
                    break;
                default:
                    SendError(ErrorMessages.Error.fromMessage("CANUnknownError",Globals.getHexString(resp)),term);
                    state=State.CloseRemoteAuthentication;
                    break;
            }	
        }
        catch(ArrayIndexOutOfBoundsException ex)
        {
            // A CAN frame shorter than its handler expected counts as an error; it is retried
            // until errorcount reaches 10.
            logger.error("AnalyzeCANResp",ex);
            errorcount++;
            if(errorcount<10)
                state=State.Resend;
            else
                state=State.AuthenticationFailed;
        }
    }

    /**
     * Maps a routine message type at resp[index] to the next step. 0x02 and 0x04 go to the company
     * card (0x04 with the APDU after it), 0x06 builds the download request, 0x08 is success and
     * 0x0A restarts the session. 0x0C and 0x0E are retried errors, and 0x10 is a fatal card
     * problem.
     */
    private void ProcessAuthentication(byte[] resp,int index)
    {
        switch(resp[index])
        {
            case (byte)0x02:
                state=State.CompanyCardToVUDataNoData;
                break;
            case (byte)0x04://Company card APDU
                state=State.CompanyCardToVUData;
                // The APDU is everything after the type byte; for a 0x71 reply that means from
                // offset 5.
                apdu=new byte[resp.length-(index+1)];
                System.arraycopy(resp,index+1,apdu,0,resp.length-(index+1));
                break;
            case (byte)0x06://RemoteDownloadDataRequest
                state=State.RemoteDownloadDataRequest;
                break;
            case (byte)0x08://Authenticated
                state=State.Authentificated;
                break;
            case (byte)0x0A:
                state=State.StartRemoteSession;
                break;
            // Each APDU error closes the authentication; after more than 20, the card is
            // reconnected and the terminal restarted.
            case (byte)0x0C://APDUError
                term.setMessage(Messages.MessageType.Warning,"APDUError.");
                apduerror++;
                if(apduerror>20)
                {
                    DisplayError(ErrorMessages.Error.fromMessage("TooManyAPDUErrors"));
                    screader.RecconnectCard(CardProtocol);
                    state=State.Restart;
                    break;
                }
                state=State.CloseRemoteAuthentication;
                break;
            case (byte)0x0E://Authentication error
                errorcount++;
                if(errorcount>20)
                {
                    SendError(ErrorMessages.Error.fromMessage("TooManyAuthenticationErrors"));
                    state=State.Restart;
                    break;
                }
                SendWarning(Main.messages.getString("AuthenticationError"));
                state=State.CloseRemoteAuthentication;
                break;
            // The company card is expired or not locked in. Retrying cannot help, so the download
            // is delayed and authentication fails.
            case (byte)0x10:
                logger.info("Company Card {}",screader.getCompanycard().getCardNumber());
                SendCritical(ErrorMessages.Error.fromMessage("CompanyCardExpiredOrNotLocked"));
                term.DelayDownload(false);
                term.setTerminalState(Terminal.StateOnline);
                state=State.AuthenticationFailed;
                break;
            default:
                term.setMessage(Messages.MessageType.Error,ErrorMessages.Error.fromMessage("UnknownSubfunctionSetOrRoutineIdentifier"));
                break;
        }
    }

    /**
     * Reads a card header chunk into the download fields and decides whether the card still needs
     * downloading. Returns true when it has already set the next state, such as an abort or a
     * format; false lets the caller save the card data.
     */
    private boolean getCardData()
    {
        duplicate=false;
        // The layout matches the tachograph header except that the day count is taken as sent.
        dsize=Globals.ReadLongFromArray(resp,0);
        downloadtime=Globals.ReadLongFromArray(resp,4)*1000;
        // A terminal without a set clock, a zero time or a time more than a day ahead is replaced
        // by the current time.
        if(term.DateNotSet() || downloadtime==0 || downloadtime>System.currentTimeMillis()+Globals.ONEDAYmS)
            downloadtime=System.currentTimeMillis();
        downloadstartdate=Globals.ReadLongFromArray(resp,8)*1000;
        downloadeddays=Globals.ReadLongFromArray(resp,12);								
        downloadflag=resp[16];

        // Headers of 108 bytes or more carry the 16-byte card number at offset 18, the surname (36
        // bytes) at 34, the first name (36 bytes) at 70 and the issuing state at 106. Shorter
        // headers skip every check below.
        if(resplength>=108)
        {
            CardNumber=new String(resp,18,16);
            HolderSurename=Globals.GetStringFromByteArray(resp,34,36);
            HolderFirstName=Globals.GetStringFromByteArray(resp,70,36);
            CardIssuingMemberState=resp[106];
            // The 365-day limit is computed in longs: 365×24×3600×1000 = 31 536 000 000 ms, more
            // than an int can hold. Automatic downloads of data older than that are aborted.
            if(!term.isManualdownload() && System.currentTimeMillis()-downloadtime>365L*24L*3600L*1000L)
            {
                SendWarning(Globals.Stringformat(Main.messages.getString("DriverCardDownloadToOld"),CardNumber,Globals.getFormatedDayHour(downloadtime,false)));
                state=State.AbortDownload;
                return true;
            }

            DriverCard d=DriverCard.getDriverCardbyCardNumber(CardNumber);
            if(d==null)
            {
                logger.info("Can't find driver : "+HolderFirstName+" "+HolderSurename+" card number : "+CardNumber);
                // An unknown card whose number is not plain letters and digits is treated as
                // corrupted storage on terminals with the no-free-space check, and the file system
                // is formatted.
                if(!CardNumber.matches("[A-Za-z0-9]+") && term.NoFreeSpaceCheck())
                {
                    SendWarning(Globals.Stringformat(Main.messages.getString("CardNumberNotValidFormat"),CardNumber));
                    state=State.FormatFileSystem;
                    return true;
                }
            }

            logger.info("isManualdownload: "+term.isManualdownload()+" isWebinitializeddownload: "+term.isWebinitializeddownload()+" isCompanydownload: "+term.isCompanydownload());
            // Scheduling checks apply only to automatic downloads of a known driver.
            if(d!=null && !term.isManualdownload()&& !term.isWebinitializeddownload() && !term.isCompanydownload() )
            {
                // Days left until the driver's next download, by the company rule. With more than
                // one day left, the card is skipped, and the terminal's next card date is pulled
                // back to the driver's date when it was later or already past.
                long daysleft=(d.getCompany().getNextCardDownloadDate(d.getLastDownloadDate())-System.currentTimeMillis())/Globals.ONEDAYmS;
                logger.info("Days left for driver " + HolderFirstName + " " + HolderSurename + " : " + Long.toString(daysleft));
                logger.info("Last download :"+d.getLastDownloadDate()+" : "+Globals.getFormatedDayHour(d.getLastDownloadDate(),true));
                long nextdownload=d.getCompany().getNextCardDownloadDate(d.getLastDownloadDate());
                logger.info("Download date :"+downloadtime+" : "+Globals.getFormatedDayHour(downloadtime,true));
                logger.info("Should be downloaded on :"+nextdownload+" : "+Globals.getFormatedDayHour(nextdownload,true));
                logger.info("Remainer : "+Math.abs(d.getLastDownloadDate()-downloadtime)%3600000 + " difference :" + Math.abs(d.getLastDownloadDate()-downloadtime));

                if(daysleft>1)
                {
                    String msg=Globals.Stringformat(Main.messages.getString("NoDriverCardDownload"),HolderSurename,HolderFirstName,CardNumber,Long.toString(daysleft));
                    SendNotification(msg);
                    term.setCardLastDownloadDate(downloadtime,false);
                    if(term.getCardNextDownloadDate()>nextdownload)
                    {
                        logger.info("Terminal next card download date ("+Globals.getFormatedDayHour(term.getCardNextDownloadDate(),true)+") was greater than card next download date("+Globals.getFormatedDayHour(nextdownload,true)+")");
                        term.setCardNextDownloadDate(nextdownload); 
                    }
                    if(term.getCardNextDownloadDate()<System.currentTimeMillis())
                    {
                        logger.info("Terminal next card download date ("+Globals.getFormatedDayHour(term.getCardNextDownloadDate(),true)+") was in the past."); 
                        term.setCardNextDownloadDate(nextdownload);
                    }
                    state=State.AbortDownload;
                    return true;
                }
                else 
                if((d.getLastDownloadDate()>=downloadtime))
                {
                    // The stored download is not newer than the one on record, so it is skipped as
                    // already fetched.
                    String msg;
                    if((d.getLastDownloadDate()==downloadtime))
                        msg=Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloaded"),HolderSurename,HolderFirstName,CardNumber,d.getLastDownloadDateFormatString());
                    else 
                        msg=Globals.Stringformat(Main.messages.getString("DriverCardNewerDownload"),HolderSurename,HolderFirstName,CardNumber,d.getLastDownloadDateFormatString(),Globals.getFormatedDayHour(downloadtime,false));
                    SendNotification(msg);
                    state=State.AbortDownload;
                    return true;
                }
                else if(Math.abs(d.getLastDownloadDate()-downloadtime)%3600000==0 && Math.abs(d.getLastDownloadDate()-downloadtime)<24L*3600L*1000L)
                {
                    // Dates that differ by a whole number of hours within one day are treated as
                    // the same download.
                    String msg=Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloadedDate"),HolderSurename,HolderFirstName,CardNumber,d.getLastDownloadDateFormatString(),Globals.getFormatedDayHour(downloadtime,false));
                    SendNotification(msg);
                    state=State.AbortDownload;
                    return true;
                } 
            }
        }
        return false;
    }

    /**
     * Finishes a card download: picks the slot, checks the file, renames it, reports card and
     * download data to the server, updates the driver record and the card interval, then moves to
     * the next slot.
     */
    private void CardDownloaded()
    {
        // The slot comes from the current state, or from the card flags when the state has moved
        // on (for example after a resend).
        byte slot=0;
        if(state==State.DownloadCard1Data)
            slot=1;
        else
        if(state==State.DownloadCard2Data)
            slot=2;
        else
        if(term.isDownloadCard1())
            slot=1;
        else
        if(term.isDownloadCard2())
            slot=2;
        // A signature error flags the slot's stored data for erase; both slots are flagged when
        // the slot is unknown. The card then counts as handled and the next slot follows.
        if(CheckDriverFile(filename))
        {
            SendCritical(Main.messages.getString("DriverCardSignatureError"));
            switch(slot)
            {
                case 1:
                    term.setDeletecard1(true);
                    break;
                case 2:
                    term.setDeletecard2(true);
                    break;
                default:
                    term.setDeletecard1(true);
                    term.setDeletecard2(true);
                    break;
            }
            term.DelayDownload(false);
            DownloadNext();
            return;
        }
        if(downloadtime==0)
        {
            downloadtime=tachoParser.GetLastActivityDate(filename)*1000;
            logger.info("The download date was 0, changed it to the last activity date.");
        }
        // The final name uses the company format; with separate directories on, a "<first name>
        // <last name>" folder is added.
        FileNameExpander newfilename=new FileNameExpander(downloadtime,logger);
        newfilename.setFormatFlags(term.getCompany().getSettings().getFileFormat(),term.getCompany().getSettings().getCardFilename(),term.getCompany().getSettings().getVehicleFilename());
        newfilename.setDriverFile(filename,tachoParser);

        String newname=term.getCompany().getSettings().getStorageDirectory();
        if(term.getCompany().getSettings().getSeparateDir())
        newname+=Globals.ReplaceSpecialChars(newfilename.getFirstname()+" "+newfilename.getLastname())+File.separator;
        newname+=newfilename.getResult();

        byte[] cardnumber=newfilename.getCardNumber();
        String LastName=newfilename.getLastname();
        String FirstName=newfilename.getFirstname();

        DriverCard c=DriverCard.getDriverCardbyCardNumber(newfilename.getCardNumberString());

        // The next chunked download starts from its header.
        seq=0;
        if(newname.equals(""))
        {
            term.setMessage(Messages.MessageType.Critical,Main.messages.getString("TachographDownloadedFileError"));
            if(c!=null)
                c.setMessage(Messages.MessageType.Critical,Main.messages.getString("TachographDownloadedFileError"));
            term.setDownloadAll();
            state=State.InitializeDownload;
            return;
        }
        File newfile=move(filename,newname);

        if(newfile!=null)
        {
            String FileName=newfile.getName();
            term.setMessage(Messages.MessageType.Success,Globals.Stringformat(Main.messages.getString("CardDateDownloadedTo"),FileName));
            if(c!=null)
                c.setMessage(Messages.MessageType.Success,Globals.Stringformat(Main.messages.getString("CardDateDownloadedTo"),FileName));

            // With dates to be updated, the download is reported and recorded. Otherwise the
            // slot's data are flagged for erase and only the card date moves on.
            if(!term.isDontupdatedownloaddate())
            {
                byte[] termid=term.getID().getBytes();
                byte[] lastname=LastName.getBytes(StandardCharsets.UTF_8);
                byte[] firstname=FirstName.getBytes(StandardCharsets.UTF_8);
                byte[] fn=FileName.getBytes(StandardCharsets.UTF_8);
                // Size: 16-byte card number, 4-byte time, terminal id, names and file name, each
                // with a 0 terminator, room for a 32-byte hash, then 0x02. Server version 3 and
                // above adds a 4-byte expiry date and a 2-byte language code.
                int buffsize=16+4+termid.length+1+lastname.length+1+firstname.length+1+fn.length+1+32+1;
                if(Main.ServerVersion>=3)
                    buffsize=buffsize+4+2;					
                // Frames are capped at 255 bytes by cutting the excess from the file name: a
                // 270-byte total loses the last 15 file name bytes.
                int oversize=0;
                if(buffsize>255)
                {
                    oversize=buffsize-255;
                    buffsize=255;
                }
                send=new byte[buffsize];
                int index=0;
                System.arraycopy(cardnumber,0,send,index,cardnumber.length);
                index+=cardnumber.length;
                // Card numbers shorter than 16 bytes are padded with zeros to the fixed field.
                if(cardnumber.length<16)
                    for(int remaining=16-cardnumber.length;remaining>0;remaining--)
                        send[index++]=0x00;

                Globals.WriteLongToArray(downloadtime/1000,send,index);index+=4;
                System.arraycopy(termid,0,send,index,termid.length);
                index+=termid.length;
                send[index++]=0x00;
                System.arraycopy(lastname,0,send,index,lastname.length);
                index+=lastname.length;
                send[index++]=0x00;
                System.arraycopy(firstname,0,send,index,firstname.length);
                index+=firstname.length;
                send[index++]=0x00;
                System.arraycopy(fn,0,send,index,fn.length-oversize);
                index+=fn.length-oversize;
                send[index++]=0x00;

                fn= newfilename.getHash().getBytes(StandardCharsets.UTF_8);
                System.arraycopy(fn,0,send,index,fn.length);
                index+=fn.length;
                // The file hash is followed by the format marker 0x02.
                send[index++]=0x02;

                if(Main.ServerVersion>=3)
                {
                    Globals.WriteLongToArray(newfilename.getCardexpirydate(),send,index);index+=4;
                    System.arraycopy(newfilename.getCardHolderPreferredLanguage().getBytes(),0,send,index,2);
                    index+=2;
                }				

                SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_SERVER,CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_COMMAND,(byte)0,Globals.ResponseTimeout);
                // An unknown card number gets a new driver record that is added to the company and
                // the driver table. A known one is updated with this download.
                if(c==null)
                {
                    DriverCard driverCard=new DriverCard(cardnumber,downloadtime,term.getID(),LastName,FirstName,term.getCompanyid());
                    term.getCompany().addDriverCard(driverCard);
                    Main.MainWindow.DriverTableDataInserted(driverCard);
                }
                else
                {
                    c.setCardNumber(cardnumber);
                    c.setLastRDU(term);
                    c.setFirstName(FirstName);
                    c.setLastName(LastName);
                    c.setLastDownloadDate(downloadtime);
                }
                term.setCardLastDownloadDate(downloadtime,true);				
                // A successful download lowers count by DownloadDecrease[i] in the matching
                // interval bucket. When count falls to zero or below and a shorter bucket exists,
                // count becomes that bucket's Downloadcount plus the negative remainder, never
                // below 0.
                if(term.SendingDriverCardChange()==false)
                {
                    int i=0;
                    long interval=term.getCarddownloadinterval();
                    long count=term.getCarddownloadcount();
                    if(interval<Globals.Intervals[0])
                        interval=Globals.Intervals[0];
                    else if(interval>Globals.Intervals[Globals.Intervals.length-1])
                        interval=Globals.Intervals[Globals.Intervals.length-1];

                    do
                    {
                        if(Globals.Intervals[i]<=interval && interval<Globals.Intervals[i+1]-1)
                        {
                            count-=Globals.DownloadDecrease[i];
                            if(count<=0)
                            {
                                if(i>0)
                                {
                                    i=i-1;
                                    count=Globals.Downloadcount[i]+count;
                                    if(count<0)
                                        count=0;
                                }
                                else
                                    count=0;
                            }
                            break;
                        }
                        i++;
                    }while(i<Globals.Intervals.length-1);
                    term.setCarddownloadinterval(interval);
                    term.setCarddownloadcount(count);
                    // Payload of 29 bytes: last download date, interval and count as 4-byte
                    // values, the card number padded to 16 bytes, a 0 terminator. The slot goes in
                    // the sequence field.
                    send=new byte[29];
                    index=0;
                    Globals.WriteLongToArray(term.getCardLastDownloadDate()/1000,send,index);index+=4;
                    Globals.WriteLongToArray(term.getCarddownloadinterval()/1000,send,index);index+=4;
                    Globals.WriteLongToArray(term.getCarddownloadcount(),send,index);index+=4;
                    System.arraycopy(cardnumber,0,send,index,cardnumber.length);
                    index+=cardnumber.length;
                    if(cardnumber.length<16)
                        for(int remaining=16-cardnumber.length;remaining>0;remaining--)
                            send[index++]=0x00;
                    send[index++]=0x00;

                    SendAnalyzeResp(send,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_SERVER,CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION,slot,Globals.ResponseTimeout);
                }

                // The card number from the header becomes the slot's last card, used later by the
                // abort handler.
                if(slot==1)
                    term.setLastdrivercard1number(CardNumber);
                else
                if(slot==2)
                    term.setLastdrivercard2number(CardNumber);
            }
            else
            {
                switch(slot)
                {
                    case 1:
                        term.setDeletecard1(true);
                        break;
                    case 2:
                        term.setDeletecard2(true);
                        break;
                    default:
                        term.setDeletecard1(true);
                        term.setDeletecard2(true);
                        break;
                }
                term.setCardNextDownloadDate();
            }
            // The next card slot or completion is chosen before the file is queued for upload; the
            // queues do not touch the state.
            DownloadNext();

            if(Settings.isUploadeToTachosafe())
                Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(),term.getID(),term.getCompanyid());
            if(term.getCompany().getSettings().isFTP())
                Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(),term.getID(),term.getCompanyid(),Globals.ReplaceSpecialChars(newfilename.getFirstname()+" "+newfilename.getLastname()));
            if(term.getCompany().getSettings().isS3Upload())
                Main.uploader.AddNewAWSFile(newfile.getAbsolutePath(),term.getID(),term.getCompanyid(),Globals.ReplaceSpecialChars(newfilename.getFirstname()+" "+newfilename.getLastname()));
        }
        else
        {
            // A failed move leaves the temporary file and reports the error to the terminal and
            // driver.
            term.setMessage(Messages.MessageType.Error,Main.messages.getString("CantRenameTheDownloadedDriverCard"));
            if(c!=null)
                c.setMessage(Messages.MessageType.Error,Main.messages.getString("CantRenameTheDownloadedDriverCard"));
        }
    }

    @Override
    protected void DisplayError(String error)
    {
        // Without a terminal, the first error of a run is shown once in the main window. Without a
        // connection, it goes to the terminal's message list. Otherwise it is sent to the server
        // as a critical log.
        if(term==null && Main.displayconnectionerror)
        {
            Main.displayconnectionerror=false;
            Main.setMessage(Messages.MessageType.Critical,error);
        }
        else if(commProt==null)
            term.setMessage(Messages.MessageType.Critical,error);
        else
            SendCritical(error);
    }
    @Override
    protected void SendCritical(String message) 
    {
        SendLog(message, Messages.MessageType.Critical, term);
    }
    /**
     * Shows an error on the terminal and sends it to the server. disc travels in the sequence
     * field as a flag (1 on disconnect-type errors, 0 otherwise). Error messages are not recorded
     * as the last frame, so Resend still repeats the real command.
     */
    private void SendError(String error,int disc)
    {
        logger.error(error);
        term.setMessage(Messages.MessageType.Error,error);
        byte[] msg=error.getBytes(StandardCharsets.UTF_8);
        SendCommand(msg,CommProt.PROTOCOL_SOURCE_CLIENT,CommProt.PROTOCOL_DEST_SERVER,CommProt.PROTOCOL_PARAM_SEND_ERROR_MESSAGE,(byte)disc);
    }
    /**
     * One-argument form: logs to the server through SendLog at error level for the session
     * terminal, with no terminal message and no flag.
     */
    @Override
    protected void SendError(String message) 
    {
        SendLog(message, Messages.MessageType.Error, term);
    }
    @Override
    protected void SendNotification(String message) 
    {
        SendLog(message, Messages.MessageType.Info, term);
    }
    @Override
    protected void SendWarning(String message) 
    {
        SendLog(message, Messages.MessageType.Warning, term);
    }
    @Override
    protected void SendSuccess(String message) 
    {
        SendLog(message, Messages.MessageType.Success, term);
    }
}
