/*
 * Holds one remote tachograph terminal's state in memory and registers every terminal in a static
 * map keyed by its id string, so other code can look it up by id. The constructor rebuilds a
 * terminal from a stream: fixed binary fields first, then newline-separated text fields, and then
 * it derives the next download dates from its company. Setters that change something shown in the
 * main window's terminal table call UpdateTerminalTable with a column index, which does nothing
 * when no window exists. Messages are kept newest-first under a lock, and a run of identical
 * messages can queue a Break state on the connection. The capability methods decide what a
 * terminal supports from its type code and firmware number.
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Terminal {
    /**
     * Registry of every constructed terminal, keyed by id; a later terminal with the same id
     * replaces the earlier entry, and the raw type forces casts on read.
     */
    private static HashMap map = new HashMap();

    /**
     * Shared counter that starts at -1 and is only read and written through the static accessors
     * below.
     */
    private static int lastcheckedcount = -1;

    /**
     * Icons are built once when the class is first used, so Main.messages must already be loaded
     * by then or class initialisation fails.
     */
    private static final ImageIcon ImageAutentification = Globals.createImageIcon("images/tauth_16x16.png", Main.messages.getString("AuthenticationInProgress"));
    private static final ImageIcon ImageCheckTerminal = Globals.createImageIcon("images/toff_long_16x16.png", Globals.Stringformat(Main.messages.getString("CheckTerminal"),  Long.toString(5L)));
    private static final ImageIcon ImageDownloading = Globals.createImageIcon("images/tdownload_16x16.png", Main.messages.getString("TerminalStatusDownload"));
    private static final ImageIcon ImageReceivingDownload = Globals.createImageIcon("images/tupload_16x16.png", Main.messages.getString("TerminalStatusReceivingDownload"));
    private static final ImageIcon ImageTerminalOffline = Globals.createImageIcon("images/toff_16x16.png", Main.messages.getString("TerminalOffline"));
    private static final ImageIcon ImageTerminalOnline = Globals.createImageIcon("images/tonline_16x16.png", Main.messages.getString("TerminalOnline"));
    private static final ImageIcon ImageCANError = Globals.createImageIcon("images/tcanerror_16x16.png", Main.messages.getString("NoResponseReceivedFromCAN"));

    /**
     * States 2 to 64 are single bits, Offline is zero, and bit 128 is kept free because the stored
     * byte uses it for the roaming flag.
     */
    public static final byte StateOffline = 0;
    public static final byte StateOnline = 1;
    public static final byte StateDownloading = 2;
    public static final byte StateDownloaded = 4;
    public static final byte StateDownloadFailed = 8;
    public static final byte StateSending = 16;
    public static final byte StateAutentificating = 32;
    public static final byte StateCANError = 64;    

    private byte state = StateOffline;
    private byte registrationnation = 0;
    private byte type = 0; 
    private long lastonline = 0;
    private long lastchecked = 0;
    private long tachographdownloaded = 0;
    private long tachographdownloadedstart = 0;
    private long tachographdownloadeddays = 0;
    private long carddownloaded = 0;
    /**
     * Starts at the second allowed interval; the constructor then replaces it with the stored
     * value clamped to the Intervals range.
     */
    private long carddownloadinterval = Globals.Intervals[1];
    private long carddownloadcount = 0;
    private long fw = 0;
    /**
     * Stays 0 after construction when no tachograph download start is stored, since it is only
     * computed when that start is positive.
     */
    private long nextdownloaddate;
    private long cardnextdownloaddate = 0;
    private String id;
    private String registrationnumber;
    private String identificationnumber;
    private String name;
    private String lastdrivercard1number;
    private String lastdrivercard2number;
    private String companycardnumber;
    private String serveraddress;
    private int serverport;
    private int companyid;
    private boolean downloadtachograph = false;
    private boolean downloadcard1 = false;
    private boolean downloadcard2 = false;
    private boolean roaming = false;
    private boolean deletetachograph = false;
    private boolean deletecard1 = false;
    private boolean deletecard2 = false;
    private boolean manualdownload = false;
    private boolean frontdownload = false;   
    private boolean ignition = false;   
    private long downloadfrom;
    private long downloadto;
    private boolean dontupdatedownloaddate;
    private boolean downloadeventsandfaults;
    private boolean downloaddetailedspeed;
    private boolean downloadtechnicaldata;
    private boolean companydownload;
    private boolean webinitializeddownload;
    public Thread TerminalThread;
    public TachographRemote Socket;
    public ArrayList<APListData> AP;
    /**
     * Newest message at index 0; setMessage and clearMessages lock on this list.
     */
    private ArrayList<Messages> messages;   
    /**
     * Number of consecutive setMessage calls whose text matched the newest message; reset by any
     * different text.
     */
    private int samemessagecount;
    private static final int SAME_MESSAGE_MAX = 50;

    private Status downloadstatus;
    public Logger logger;

    /**
     * Reads one terminal record: a state byte whose bit 128 is the roaming flag, then ints whose
     * time values are stored in seconds and converted to milliseconds, then text lines for ids,
     * names, card numbers and server. The new terminal is put into the static map before its
     * logger is made. An IOException is logged and leaves the object partly filled, with fields
     * after the failing read at their defaults.
     */
    @SuppressWarnings("unchecked")
    Terminal(DataInputStream in) {
        try {
            this.state = in.readByte();
            // the high bit of the stored state carries the roaming flag
            this.roaming = (this.state & 128) == 128;
            // Masking with 127 drops the roaming bit, so a stored 129 gives roaming true and state
            // Online (1).
            this.state = (byte) (this.state & 127);
            this.companyid = in.readInt();
            // Multiplying an int by 1000L widens to long first, so a large seconds value cannot
            // overflow int during the conversion.
            this.lastonline = in.readInt() * 1000L;
            // Last checked starts equal to last online, so the two only differ after
            // setTerminalLastChecked runs.
            this.lastchecked = this.lastonline;
            this.tachographdownloaded = in.readInt() * 1000L;
            this.tachographdownloadedstart = in.readInt() * 1000L;
            this.tachographdownloadeddays = in.readInt();
            this.carddownloaded = in.readInt() * 1000L;
            this.fw = in.readInt();
            this.registrationnation = in.readByte();
            this.carddownloadinterval = in.readInt() * 1000L;
            this.carddownloadcount = in.readInt();

            // The text fields follow the binary fields and are read as lines; an empty port line
            // gives port 0, while a missing line (null) would throw on the length call.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            this.id = reader.readLine();
            this.registrationnumber = reader.readLine();
            this.name = reader.readLine();
            this.identificationnumber = reader.readLine();
            this.lastdrivercard1number = reader.readLine();
            this.lastdrivercard2number = reader.readLine();
            this.companycardnumber = reader.readLine();
            this.serveraddress = reader.readLine();
            String port = reader.readLine();
            if (port.length() > 0) {
                this.serverport = Integer.parseInt(port);
            } else {
                this.serverport = 0;
            }
            // Type and front-download flag are read as single characters: always for server
            // version 3 or later, otherwise only when more text is ready in the reader.
            if (Main.ServerVersion >=3 || reader.ready()) {
                this.type = (byte)reader.read();
                this.frontdownload = (reader.read() > 0);
            }

            // A terminal stored as Online is assumed to have ignition on until told otherwise.
            if (this.state==StateOnline) {
                this.ignition = true;
            }

            // The company must already be registered under companyid, because getCompany is
            // dereferenced here without a null check.
            this.cardnextdownloaddate = getCompany().getNextCardDownloadDate(this.carddownloaded);
            if (this.tachographdownloadedstart > 0) {
                this.nextdownloaddate = getCompany().getNextTachographDownloadDate(getTachographDownloadEnd());
            }
            // Clamps the stored card interval into the first and last entries of
            // Globals.Intervals, so a stored 0 becomes Intervals[0].
            if (this.carddownloadinterval < Globals.Intervals[0]) {
                this.carddownloadinterval = Globals.Intervals[0];
            } else if (this.carddownloadinterval > Globals.Intervals[Globals.Intervals.length - 1]) {
                this.carddownloadinterval = Globals.Intervals[Globals.Intervals.length - 1];
            }
            this.downloadeventsandfaults = true;
            // Detailed speed follows the company setting, while events, technical data and the
            // other download flags start at fixed values.
            this.downloaddetailedspeed = Company.getCompanybyId(companyid).getSettings().isDownloadDetailedSpeed();
            this.downloadtechnicaldata = true;
            this.companydownload = false;
            this.webinitializeddownload = false;
            this.dontupdatedownloaddate = false;

            this.messages = new ArrayList<>();
            this.samemessagecount = 0;

            // Registration happens before the logger exists, so lookups by id can return this
            // terminal even if the logger line below fails.
            map.put(this.id, this);

            // Logger name is the fixed prefix plus company name and terminal id, so each terminal
            // logs under its company's logger branch.
            this.logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.norsazo.Tachosafe." + getCompany().getName() + "." + this.id);
        } catch (IOException ex) {
            this.getLogger().error(null,  ex);
        }
    }

    /**
     * Returns null when no terminal with that id has been constructed.
     */
    public static Terminal getTerminalbyId(String id) {
        return (Terminal) map.get(id);
    }


    /**
     * Falls back to the company logger, then to the main logger, while the terminal's own logger
     * is still null, as in the constructor's catch block.
     */
    public final Logger getLogger() {
        if (logger == null) {
            if (getCompany() == null) {
               return Main.getLogger();
            } else {
                return getCompany().getLogger();
            }
        } else {
            return this.logger;
        }
    }


    public final Company getCompany() {
        return Company.getCompanybyId(companyid);
    }

    public static int getLastcheckedcount() {
        return lastcheckedcount;
    }

    public static void setLastcheckedcount(int c) {
        lastcheckedcount = c;
    }

    public byte getTerminalState() {
        return this.state;
    }

    /**
     * Any real change refreshes table column 1; a repeat of the current state does nothing.
     */
    public void setTerminalState(byte s) {
        if (s != this.state) {
            // An Offline report is dropped if the terminal was seen online in the last 4000 ms:
            // last online at 10:00:00.000 and Offline arriving at 10:00:03 keeps the old state.
            if (s == StateOffline && this.lastonline >= System.currentTimeMillis() - 4000) {
                return;
            }
            this.state = s;
            UpdateTerminalTable(1);
        }
    }

    public String getTerminalLastOnlineFormatString() {
        return Globals.getFormatedDayHour(this.lastonline, false);
    }

    public String getTerminalLastOnlineString() {
        return Globals.getDateReadable(this.lastonline, false);
    }

    public long getTerminalLastOnline() {
        return this.lastonline;
    }

    /**
     * Stamps the current time and refreshes table column 2.
     */
    public void setTerminalLastonline() {
        this.lastonline = System.currentTimeMillis();
        UpdateTerminalTable(2);
    }

    public long getTerminalLastChecked() {
        return this.lastchecked;
    }

    public void setTerminalLastChecked() {
        this.lastchecked = System.currentTimeMillis();
    }

    public void setTerminalLastChecked(long t) {
        this.lastchecked = t;
    }

    public long getTachographDownloaded() {
        return this.tachographdownloaded;
    }

    public String getTachographDownloadedString() {
        return Globals.getDateReadable(this.tachographdownloaded, false);
    }

    public String getTachographDownloadedFormatString() {
        return Globals.getFormatedDayHour(this.tachographdownloaded, false);
    }

    /**
     * All three values are milliseconds except downloaddays, a day count; table columns 8, 9 and
     * 10 show them.
     */
    public void setTachographDownloaded(long downloadtime, long downloadfrom, long downloaddays) {
        this.tachographdownloaded = downloadtime;
        this.tachographdownloadedstart = downloadfrom;
        this.tachographdownloadeddays = downloaddays;
        UpdateTerminalTable(8);
        UpdateTerminalTable(9);
        UpdateTerminalTable(10);
    }

    public long getTachographDownloadStart() {
        return tachographdownloadedstart;
    }

    public String getTachographDownloadStartString() {
        return Globals.getDateReadable(tachographdownloadedstart, false);
    }

    public String getTachographDownloadStartFormatString() {
        return Globals.getFormatedDayHour(tachographdownloadedstart, false);
    }

    /**
     * Returns the last download time when it lies within a day of start plus days, otherwise the
     * last day of that range. Start on day 0 with 7 days: downloaded at day 7.3 returns 7.3,
     * downloaded at day 10 returns day 6.
     */
    public final long getTachographDownloadEnd() {
        if (Math.abs(tachographdownloadedstart + (tachographdownloadeddays * Globals.ONEDAYmS) - tachographdownloaded) < Globals.ONEDAYmS) {
            return this.tachographdownloaded;
        } else {
            return tachographdownloadedstart + (tachographdownloadeddays * Globals.ONEDAYmS) - Globals.ONEDAYmS;
        }
    }

    public long getTachographDownloadDays() {
        return tachographdownloadeddays;
    }

    public String getID() {
        return this.id;
    }

    public byte[] getIDBytes() {
        return this.id.getBytes();
    }

    public String getRegistrationNumber() {
        return this.registrationnumber;
    }

    public void setRegistrationNumber(byte[] registrationnumber) {
        this.registrationnumber = new String(registrationnumber);
        UpdateTerminalTable(5);
    }
    public byte getRegistrationNation() {
        return this.registrationnation;
    }

    public void setRegistrationNation(byte registrationnation) {
        this.registrationnation = registrationnation;
    }

    public byte getType() {
        return this.type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getIdentificationnNumber() {
        return this.identificationnumber;
    }

    public void setIdentificationNumber(byte[] identificationnumber) {
        this.identificationnumber = new String(identificationnumber);
        UpdateTerminalTable(6);
    }



    public String getName() {
        return this.name;
    }

    public byte[] getLastdrivercard1number() {
        return this.lastdrivercard1number.getBytes(StandardCharsets.UTF_8);
    }

    public void setLastdrivercard1number(String drivercard1number) {
        this.lastdrivercard1number = drivercard1number;
    }
    public byte[] getLastdrivercard2number() {
        return this.lastdrivercard2number.getBytes(StandardCharsets.UTF_8);
    }


    public void setLastdrivercard2number(String drivercard2number) {
        this.lastdrivercard2number = drivercard2number;
    }

    public String getCompanyCardNumber() {
        return this.companycardnumber;
    }


    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public boolean isRoaming() {
        return this.roaming;
    }


    public void setServertaddress(String servertaddress) {
        this.serveraddress = servertaddress;
    }

    public String getServertaddress() {
        return this.serveraddress;
    }

    /**
     * Substitutes Globals.SecureServerPort for the stored port for the first named host always,
     * and for the second only when the company requires secure connections and the stored port is
     * the unsecure one.
     */
    public int getServerport() {
        if ((this.serveraddress.equals("rdus.server.example") ) || 
            (this.serveraddress.equals("tacho.server.example") && getCompany().getSettings().isSecure() && this.serverport == Globals.UnsecureServerPort)) {
            return Globals.SecureServerPort;
        } else {
            return this.serverport;
        }
    }

    public void setServerport(int serverport) {
        this.serverport = serverport;
    }

    public int getCompanyid() {
        return this.companyid;
    }

    public void setCompanyid(int companyid) {
        this.companyid = companyid;
    }

    public String getTachographNextDownloadDateString() {
        return Globals.getDateReadable(this.nextdownloaddate, true);
    }
    public String getTachographNextDownloadDateFormatString() {
        return Globals.getFormatedDayHour(this.nextdownloaddate, true);
    }

    public long getTachographNextDownloadDate() {
        return this.nextdownloaddate;
    }

    /**
     * Derives the next tachograph date from the company rules and the end of the last downloaded
     * range.
     */
    public void setTachographNextDownloadDate() {
        setTachographNextDownloadDate(getCompany().getNextTachographDownloadDate(getTachographDownloadEnd()));
    }

    public void setTachographNextDownloadDate(long date) {
        this.nextdownloaddate = date;
        UpdateTerminalTable(11);
    }

    public String getCardNextDownloadDateString() {
        return Globals.getDateReadable(this.cardnextdownloaddate, true);
    }

    public String getCardNextDownloadDateFormatString() {
        return Globals.getFormatedDayHour(this.cardnextdownloaddate, true);
    }


    public long getCardNextDownloadDate() {
        return this.cardnextdownloaddate;
    }

    public void setCardNextDownloadDate() {
        setCardNextDownloadDate(getCompany().getNextCardDownloadDate(this.carddownloaded));
    }

    public void setCardNextDownloadDate(long date) {
        // While the company disables driver card download, only a manual download or the value
        // Long.MAX_VALUE may change the date; other values are ignored without refreshing the
        // table.
        if (getCompany().getSettings().isDisableDriverCardDownload() && !isManualdownload() && date != Long.MAX_VALUE) return;

        this.cardnextdownloaddate = date;
        UpdateTerminalTable(13);
    }


    public long getCardLastDownloadDate() {
        return this.carddownloaded;
    }

    public String getCardLastDownloadDateFormatString() {
        return Globals.getFormatedDayHour(this.carddownloaded, false);
    }


    public String getCardLastDownloadDateString() {
        return Globals.getDateReadable(this.carddownloaded, false);
    }

    /**
     * Recomputing the next card date is optional, so callers can record a download without moving
     * the schedule.
     */
    public void setCardLastDownloadDate(long date,boolean setnextdownload) {
        this.carddownloaded = date;
        UpdateTerminalTable(12);
        if (setnextdownload) {
            setCardNextDownloadDate();
        }
    }

    public long getCarddownloadinterval() {
        return this.carddownloadinterval;
    }

    public void setCarddownloadinterval(long carddownloadinterval) {
        this.carddownloadinterval = carddownloadinterval;
    }


    public long getCarddownloadcount() {
        return this.carddownloadcount;
    }

    public void setCarddownloadcount(long carddownloadcount) {
        this.carddownloadcount = carddownloadcount;
    }

    public long getFw() {
        return this.fw;
    }

    public void setFw(long fw) {
        this.fw = fw;
    }

    public ArrayList<Messages> getMessages() {
        return messages;
    }

    /**
     * With onlyCritical a new filtered list is built; otherwise the live list is returned, which
     * setMessage keeps changing.
     */
    public ArrayList<Messages> getMessages(boolean onlyCritical) {
        if (onlyCritical) {
            return messages.stream()
                    .filter(m -> m.gettype() == Messages.MessageType.Critical)
                    .collect(Collectors.toCollection(ArrayList::new));
        } else {
            return messages;
        }
    }

    /**
     * Returns an empty string when no message exists, else the newest message text.
     */
    public String getLastMessage() {
        if (this.messages == null || this.messages.isEmpty()) {
            return "";
        } else {
            return this.messages.get(0).getMessage();
        }
    }

    /**
     * Inserts a message at the front unless it repeats the newest one within 1000 ms, then logs it
     * by type and notifies the window. A suppressed repeat returns before logging, so it is
     * neither logged nor shown.
     */
    public void setMessage(Messages.MessageType type, String msg) {
        Messages messg;
        synchronized (this.messages) {
            // Runs before the duplicate check, so suppressed repeats still raise the same-message
            // count.
            testMessages(msg);
            if (!messages.isEmpty()) {
                if (messages.get(0).getMessage().equals(msg) && (System.currentTimeMillis() - messages.get(0).getTimestamp() < 1000)) 
                return;
            }
            messg = new Messages(type, msg, getCompany(), this);
            // Adding at index 0 keeps the list newest-first, which getLastMessage and the
            // duplicate check rely on.
            messages.add(0, messg);
        }

        // Error and Critical log as error, Success and Info as info, Warning as warn.
        switch (type) {
            case Error:
            case Critical:
                this.getLogger().error(msg);
                break;
            case Success:
            case Info:
                this.getLogger().info(msg);
                break;
            case Warning:
                this.getLogger().warn(msg);
                break;
        }

        // Column 14 shows the latest message; the message table is told a row was inserted.
        if (Main.MainWindow != null) {
            Main.MainWindow.UpdateTerminalTable(this, 14);
            Main.MainWindow.MessageTableDataInserted(this);
        }
    }

    /**
     * Counts consecutive repeats of the newest message text; after more than 50 it queues a Break
     * state on the connection each time, if a connection with a state queue exists. The return
     * value is false on every path and setMessage ignores it.
     */
    public boolean testMessages(String msg) {
        if (msg.equals(getLastMessage())) {
            this.samemessagecount++;
            if (this.samemessagecount > SAME_MESSAGE_MAX && Socket != null && Socket.wstate != null) {
                Socket.wstate.add(MainConnection.State.Break);
            }
        } else {
            this.samemessagecount = 0; 
        }
        return false;
    }

    public void clearMessages() {
        // Under the same lock as setMessage, which adds from the terminal threads.
        synchronized (this.messages) {
            this.messages.clear();
        }
    }

    /**
     * Formats msg with the percentage of size already received, so msg must hold a float format
     * such as %.0f.
     */
    public void setDownloadState(String msg, long size, long down) {
        // down 512 of size 2048 gives 25.0; size 0 with down positive gives infinity, which the
        // next line clamps to 100, while both zero give NaN, which passes through.
        float percent = (float)(down * 100) / (float)size;
        if (percent > 100) percent = 100;

        setMessage(Messages.MessageType.Info, String.format(msg, percent));
    }
    

    public void setDownloadAll()
    {
        this.downloadtachograph = true;
        this.downloadcard1 = true;
        this.downloadcard2 = true;
    }
       
    public boolean isDownloadTachograph()
    {
        return this.downloadtachograph;
    }
       
    public void setDownloadTachograph()
    {
        this.downloadtachograph = true;
    }

    public void clearDownloadTachograph()
    {
        this.downloadtachograph = false;
    }

    public boolean isDownloadCard1()
    {
        return this.downloadcard1;
    }

    public void setDownloadCard1()
    {
        this.downloadcard1 = true;
    }

    public void clearDownloadCard1()
    {
        this.downloadcard1 = false;
    }

    public boolean isDownloadCard2()
    {
        return this.downloadcard2;
    }

    public void setDownloadCard2()
    {
        this.downloadcard2 = true;
    }

    public void clearDownloadCard2()
    {
        this.downloadcard2 = false;
    }

    public void clearDownload()
    { 
        this.downloadtachograph = false;
        this.downloadcard1 = false;
        this.downloadcard2 = false;
    }

    public void setDeleteAll()
    {
        this.deletetachograph = true;
        this.deletecard1 = true;
        this.deletecard2 = true;
    }
    
    public boolean isDeletetachograph() {
        return deletetachograph;
    }

    public void setDeletetachograph(boolean deletetachograph) {
        this.deletetachograph = deletetachograph;
    }

    public boolean isDeletecard1() {
        return deletecard1;
    }

    public void setDeletecard1(boolean deletecard1) {
        this.deletecard1 = deletecard1;
    }

    public boolean isDeletecard2() {
        return deletecard2;
    }

    public void setDeletecard2(boolean deletecard2) {
        this.deletecard2 = deletecard2;
    }
    
    public boolean isManualdownload() {
        return manualdownload;
    }

    public void setManualdownload(boolean manualdownload) {
        this.manualdownload = manualdownload;
    }

    public boolean isFrontdownload() {
        return frontdownload;
    }

    public void setFrontdownload(boolean frontdownload) {
        this.frontdownload = frontdownload;
    }

    public void clearDeleteDownload()
    { 
        this.deletetachograph = false;
        this.deletecard1 = false;
        this.deletecard2 = false;     
    }
    
    public ImageIcon getStateIcon() {
        return getStateIcon(this.state);
    }

    /**
     * Offline and Online are tested directly; other values are matched after clearing bit 0, so 3
     * (Downloading with Online set) shows the downloading icon. Any unmatched value falls back to
     * the offline icon.
     */
    private ImageIcon getStateIcon(byte s) {
        long ctime = System.currentTimeMillis();
        if (s == StateOffline) {
            // offline for more than five days or a download overdue by a day: ask to check the terminal
            if (ctime - this.lastonline <= 432000000L &&
                    this.nextdownloaddate + Globals.ONEDAYmS >= ctime &&
                    this.cardnextdownloaddate + Globals.ONEDAYmS >= ctime) {
                return ImageTerminalOffline;
            } else {
                return ImageCheckTerminal;
            }
        } else if (s == StateOnline) {
            return ImageTerminalOnline;
        } else {
            // Download failed shares the downloading icon and Sending shares the receiving icon.
            switch (s & 0xFE) {
                case StateDownloading:
                    return ImageDownloading;
                case StateDownloaded:
                    return ImageReceivingDownload;
                case StateDownloadFailed:
                    return ImageDownloading;
                case StateSending:
                    return ImageReceivingDownload;
                case StateAutentificating:
                    return ImageAutentification;
                case StateCANError:
                    return ImageCANError;
            }
        }
        return ImageTerminalOffline;
    }

    /**
     * Pushes only schedules that are already due: the tachograph and card next dates, and the last
     * card download time, each moved forward by a short or long delay from now.
     */
    public void DelayDownload(boolean shortdelay) {
        long time = System.currentTimeMillis();
        // A date still in the future is left as is, so repeated calls do not keep postponing it.
        if (this.nextdownloaddate <= time) {
            if (shortdelay) {
                setTachographNextDownloadDate(time + Globals.DelayTachographDownloadShort);
            } else {
                setTachographNextDownloadDate(time + Globals.DelayTachographDownload);
            }
        }

        if (this.cardnextdownloaddate <= time) {
            if (shortdelay) {
                this.setCardNextDownloadDate(time + Globals.DelayCardDownloadShort);
            } else {
                this.setCardNextDownloadDate(time + Globals.DelayCardDownload);
            }
        }

        // For terminals that do not report driver card changes, a due interval is postponed by
        // moving the last card download time into the future, which does not refresh the table.
        if (!SendingDriverCardChange() && this.carddownloaded + this.carddownloadinterval <= time) {
            if (shortdelay) {
                this.carddownloaded = time + Globals.DelayCardDownloadShort;
            } else {
                this.carddownloaded = time + Globals.DelayCardDownload;
            }
        }
    }

    /**
     * Safe to call without a main window, as in headless runs; the column index selects which
     * table cell to redraw.
     */
    public void UpdateTerminalTable(int column) {
        if (Main.MainWindow != null) {
            Main.MainWindow.UpdateTerminalTable(this, column);
        }
    }

    public boolean isIgnition() {
        return ignition;
    }

    public void setIgnition(boolean ignition) {
        this.ignition = ignition;
    }
    
    /**
     * Recomputes card then tachograph next dates for every registered terminal, as after a change
     * of company schedule settings.
     */
    public static void UpdateDownloadDates() {
        Iterator<Map.Entry<String, Terminal>> itr1 = map.entrySet().iterator();
        while(itr1.hasNext()) {
            Map.Entry<String, Terminal> entry = itr1.next();
            Terminal t = entry.getValue();
            t.setCardNextDownloadDate();
            t.setTachographNextDownloadDate();
        }
    }

    public long getDownloadfrom() {
        return downloadfrom;
    }

    public void setDownloadfrom(long downloadfrom) {
        this.downloadfrom = downloadfrom;
    }

    public long getDownloadto() {
        return downloadto;
    }

    public void setDownloadto(long downloadto) {
        this.downloadto = downloadto;
    }

    public boolean isDownloaddetailedspeed() {
        return downloaddetailedspeed;
    }

    public void setDownloaddetailedspeed(boolean downloaddetailedspeed) {
        this.downloaddetailedspeed = downloaddetailedspeed;
    }

    public boolean isDownloadeventsandfaults() {
        return downloadeventsandfaults;
    }

    public void setDownloadeventsandfaults(boolean downloadeventsandfaults) {
        this.downloadeventsandfaults = downloadeventsandfaults;
    }

    /**
     * Firmware that cannot skip technical data always reports true, whatever the stored flag
     * holds.
     */
    public boolean isDownloadtechnicaldata() {
        if (CanDisableTechnicalDataDownload()) {
            return downloadtechnicaldata;
        } else {
            return true;
        }
    }

    public void setDownloadtechnicaldata(boolean downloadtechnicaldata) {
        this.downloadtechnicaldata = downloadtechnicaldata;
    }

    public void setDownloadTimes(long downloaddays) {
        setDownloadTimes(downloaddays, !isManualdownload());
    }

    /**
     * Sets the requested range as seconds ending at today's day start; when fromlastdownload is
     * set, the start may move back to the end of the last downloaded range, or to 0 for a first
     * full download.
     */
    public void setDownloadTimes(long downloaddays, boolean fromlastdownload) {

        // download range is kept in seconds, aligned to the start of the day
        this.downloadto = (System.currentTimeMillis() / Globals.ONEDAYmS) * Globals.ONEDAY;
        // Start is end minus downloaddays plus one day's seconds, so downloaddays is subtracted in
        // the same unit as the second count.
        this.downloadfrom = this.downloadto - downloaddays + 24 * 60 * 60;
        if (fromlastdownload) {
            // downloadfrom is seconds and the download end is milliseconds, hence the
            // multiplication by 1000L; the range is only extended when a previous start exists.
            if (this.downloadfrom * 1000L > this.getTachographDownloadEnd() &&
                this.getTachographDownloadStart() != 0) {
                this.downloadfrom = (this.getTachographDownloadEnd() / Globals.ONEDAYmS) * Globals.ONEDAY;
            }
            // With no tachograph download yet and the company asking for everything on first
            // download, start 0 requests all stored data.
            if (this.getTachographDownloaded() == 0 && 
                getCompany().getSettings().isTachographFirstDownloadAll()) {
                this.downloadfrom = 0;
            }
        }
    }

    public boolean isCompanydownload() {
        return companydownload;
    }

    public void setCompanydownload(boolean companydownload) {
        this.companydownload = companydownload;
    }
    public boolean isWebinitializeddownload() {
        return webinitializeddownload;
    }

    public void setWebinitializeddownload(boolean webinitializeddownload) {
        this.webinitializeddownload = webinitializeddownload;
    }

    public boolean isDontupdatedownloaddate() {
        return dontupdatedownloaddate;
    }

    public void setDontupdatedownloaddate(boolean dontupdatedownloaddate) {
        this.dontupdatedownloaddate = dontupdatedownloaddate;
    }

    public Status getDownloadstatus() {
        return downloadstatus;
    }

    public void setDownloadstatus(Status downloadstatus) {
        this.downloadstatus = downloadstatus;
    }

    /**
     * Moves the terminal between companies in this order: leave the old company, switch companyid,
     * then rebuild settings, dates and logger from the new company before joining and re-sorting
     * its list.
     */
    public void moveTerminel(Company newcompany) {
        Company currentcompany = getCompany();
        currentcompany.removeTerminal(this);
        // Must precede the date and logger updates, since getCompany reads companyid and would
        // still return the old company.
        setCompanyid(newcompany.getId());
        setDownloaddetailedspeed(newcompany.getSettings().isDownloadDetailedSpeed());
        setTachographNextDownloadDate();
        setCardNextDownloadDate();
        this.logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.norsazo.Tachosafe." + getCompany().getName() + "." + this.id);
        newcompany.addTerminal(this);
        newcompany.sortTerminals();                                    
    }    


    /**
     * Type 1 or 2 needs firmware 0x29 or later; types 4, 5 and 7 support front download at any
     * firmware.
     */
    public boolean FrontDownloadAvailable() {   
        return (((type == 1 || type == 2) && fw >= 0x29) ||
                (type == 4) || type == 5 || type == 7);
    }

    public boolean FWUpdateSendCRC() {
        return ((type == 4 || type == 5) && fw >= 6) ||
                type == 7;
    }

    public boolean SendDownloadFailed() {
        return ((type == 4 || type == 5) && fw >= 6) ||
                type == 7;
    }

    public boolean FormatAvailable() {
        return ((type == 4 || type == 5) && fw > 7) ||
                type == 7;
    }

    public boolean DownloadStatusAvailable() {
        return ((type == 4 || type == 5) && fw >= 17) ||
            ((type == 1 || type == 2 || type == 3) && fw >= 50) ||
            type == 7;
    }

    /**
     * True only for type 4 below firmware 12 while the current calendar month is December.
     */
    public boolean DateNotSet() {
        return (type == 4 && fw < 12 && Calendar.getInstance().get(Calendar.MONTH)==Calendar.DECEMBER);
    }

    public boolean SendingDriverCardChange() {
        return ((type == 4 || type == 5) && fw >= 14) ||
                ((type == 1 || type == 2 || type == 3) && fw >= 47) ||
                type == 7;
    }

    public boolean SendCANErrorResolved() {
        return ((type == 4 || type == 5) && fw >= 9) ||
                ((type == 1 || type == 2 || type == 3) && fw >= 48) ||
                type == 7;
    }

    public boolean CanDisableTechnicalDataDownload() {
        return ((type == 4 || type == 5) && fw >= 19) ||
                ((type == 1 || type == 2 || type == 3) && fw >= 51) ||
                type == 7;
    }

    public boolean SendATCommand() {
        return ((type == 4 || type == 5) && fw >= 23) ||
                type == 7;
    }

    public boolean LogFileDownloadAvailable() {
        return (type == 4 && fw >= 24) ||
                (type == 5 && fw >= 25) ||
                type == 7;
    }

    /**
     * Unlike the other checks this lists old firmware: types 4 and 5 below 29 return true, every
     * other type false.
     */
    public boolean NoFreeSpaceCheck() {
        return (type == 4 && fw < 29) ||
                (type == 5 && fw < 29);
    }

    public boolean TerminalSettingsAvailable() {
        return ((type == 4 || type == 5) && fw >= 30) ||
                ((type == 1 || type == 2 || type == 3) && fw >= 62) ||
                type == 7;
    }
}
