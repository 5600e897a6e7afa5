package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A driver card known to the server or downloaded by a terminal, with its download dates and its
 * messages. Each instance registers itself by card number.
 */
public class DriverCard {

    private static final HashMap<String, DriverCard> map = new HashMap<>();

    private int companyid;
    private String cardnumber;
    private String firstname;
    private String lastname;
    private String lastrdu;
    private long lastdownloaddate;
    private long cardexpiredate;
    private long lastdisplaymessagedate = 0;
    private boolean displayerror;
    private final ArrayList<Messages> messages = new ArrayList<>();

    /**
     * Reads one driver card record of the server's list (0x88, seq 1..n), all numbers big-endian:
     * be32 company id, be32 last download (seconds), be32 card expiry (seconds), u8 display error
     * (0|1), then four UTF-8 lines ending in '\n': card number (16 chars), last name, first name,
     * id of the terminal that downloaded the card last (may be empty).
     */
    DriverCard(DataInputStream in) throws IOException {
        this.companyid = in.readInt();
        this.lastdownloaddate = (in.readInt() & 0xFFFFFFFFL) * 1000L;
        this.cardexpiredate = (in.readInt() & 0xFFFFFFFFL) * 1000L;
        this.displayerror = in.readByte() != 0;
        // The binary fields come first: the reader buffers ahead on the same stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.cardnumber = trim(reader.readLine());
        this.lastname = trim(reader.readLine());
        this.firstname = trim(reader.readLine());
        this.lastrdu = trim(reader.readLine());
        map.put(this.cardnumber, this);
    }

    /**
     * A card met for the first time in a download; downloadtime in milliseconds.
     */
    DriverCard(byte[] cardnumber, long downloadtime, String rduid, String lastname, String firstname, int companyid) {
        this.cardnumber = trim(new String(cardnumber, StandardCharsets.UTF_8));
        this.lastdownloaddate = downloadtime;
        this.lastrdu = rduid;
        this.lastname = lastname;
        this.firstname = firstname;
        this.companyid = companyid;
        this.displayerror = true;
        map.put(this.cardnumber, this);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    public static DriverCard getDriverCardbyCardNumber(String cardnumber) {
        if (cardnumber == null) {
            return null;
        }
        return map.get(cardnumber.trim());
    }

    public int getCompanyid() {
        return companyid;
    }

    public Company getCompany() {
        return Company.getCompanybyId(companyid);
    }

    /**
     * "Last name First name", the sort key of the card lists.
     */
    public String getName() {
        return lastname + " " + firstname;
    }

    public String getFirstName() {
        return firstname;
    }

    public void setFirstName(String firstname) {
        this.firstname = firstname;
    }

    public String getLastName() {
        return lastname;
    }

    public void setLastName(String lastname) {
        this.lastname = lastname;
    }

    public String getCardNumberString() {
        return cardnumber;
    }

    public void setCardNumber(byte[] cardnumber) {
        String number = trim(new String(cardnumber, StandardCharsets.UTF_8));
        if (!number.equals(this.cardnumber)) {
            map.remove(this.cardnumber);
            this.cardnumber = number;
            map.put(number, this);
        }
    }

    /**
     * Id of the terminal that downloaded the card last.
     */
    public String getLastRDU() {
        return lastrdu;
    }

    public void setLastRDU(Terminal t) {
        this.lastrdu = t.getID();
    }

    public long getLastDownloadDate() {
        return lastdownloaddate;
    }

    public String getLastDownloadDateFormatString() {
        return Globals.getFormatedDayHour(lastdownloaddate, false);
    }

    public void setLastDownloadDate(long date) {
        this.lastdownloaddate = date;
        UpdateDriverTable(5);
        UpdateDriverTable(6);
    }

    /**
     * Follows the card download rules of the card's company.
     */
    public long getNextDownloadDate() {
        return getCompany().getNextCardDownloadDate(lastdownloaddate);
    }

    public String getNextDownloadDateFormatString() {
        return Globals.getFormatedDayHour(getNextDownloadDate(), true);
    }

    public String getCardExpireDateFormatString() {
        return Globals.getFormatedDay(cardexpiredate, false);
    }

    public long getLastDisplayMessageDate() {
        return lastdisplaymessagedate;
    }

    public void setLastDisplayMessageDate(long date) {
        this.lastdisplaymessagedate = date;
    }

    public boolean isDisplayError() {
        return displayerror;
    }

    public void setDisplayError(boolean displayerror) {
        this.displayerror = displayerror;
    }

    public ArrayList<Messages> getMessages() {
        return messages;
    }

    public String getLastMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? "" : messages.get(0).getMessage();
        }
    }

    public void clearMessages() {
        messages.clear();
    }

    /**
     * Puts the message first and logs it, as Terminal does.
     */
    public void setMessage(Messages.MessageType type, String msg) {
        synchronized (messages) {
            messages.add(0, new Messages(type, msg, getCompany()));
        }
        switch (type) {
            case Error:
            case Critical:
                getLogger().error(msg);
                break;
            case Warning:
                getLogger().warn(msg);
                break;
            default:
                getLogger().info(msg);
                break;
        }
        if (Main.MainWindow != null) {
            Main.MainWindow.MessageTableDataInserted(this);
        }
        UpdateDriverTable(8);
    }

    private org.slf4j.Logger getLogger() {
        return getCompany() == null ? Main.getLogger() : getCompany().getLogger();
    }

    /**
     * Refreshes one column of this card's row when the main window exists.
     */
    private void UpdateDriverTable(int column) {
        if (Main.MainWindow != null) {
            Main.MainWindow.UpdateDriverTable(this, column);
        }
    }
}
