/*
 * Holds the program's shared constants (country codes with their paired file names, timer and
 * retry periods in milliseconds, server ports, report thresholds) and a set of static helpers that
 * every other class can call without state. The byte helpers move integers and hex text in and out
 * of byte arrays, the dialog helpers wrap JOptionPane so a null parent still gets a temporary
 * owner frame, and the date helpers turn millisecond timestamps into localized text through
 * Main.messages. Apart from the mutable timer fields, nothing here keeps state between calls.
 */
package IxteNix;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class Globals {

    /**
     * Country selectors 0 to 4; each has a C and V file name below, and CUSTOM reuses the EUROPE
     * names.
     */
    public static final byte EUROPE = 0;
    public static final byte FRANCE = 1;
    public static final byte ITALY = 2;
    public static final byte SPAIN = 3;
    public static final byte CUSTOM = 4;

    public static final String FN_C_EUROPE = "cn_f_s_dt.DDD";
    public static final String FN_V_EUROPE = "cr_dt.DDD";
    public static final String FN_C_FRANCE = "cnd2t4.C1B";
    public static final String FN_V_FRANCE = "crd2t4.V1B";
    public static final String FN_C_SPAIN = "C_n_c_d_t4.TGD";
    public static final String FN_V_SPAIN = "V_r_c_d_t4.TGD";
    public static final String FN_C_ITALY = "C_d_t_f1_s_n.DDD";
    public static final String FN_V_ITALY = "M_d_t_r_v.DDD";
    public static final String FN_C_CUSTOM = FN_C_EUROPE;
    public static final String FN_V_CUSTOM = FN_V_EUROPE;

    //FTP last server version
    public static final byte LastServerVersion = 3;
    public static final byte UploadSource = 2;

    //API
    public static final String APILink = "/TachoSafe/fileUpload";
    public static final String APILogin = "/TachoSafe/auth/login";
    public static final String SettingsSavelink = "/web/companysettings/save";
    public static final String SettingsLoadlink = "/web/companysettings/load";

    public static final boolean DEBUG = true;

    //Timers
    public static final long ONEDAY = 60 * 60 * 24;
    public static final long ONEDAYmS = ONEDAY * 1000;
    public static int LoginErrorConnectionRetry = 1000 * 60 * 1;
    public static int CheckTerminalsDownloadingWaitingTime = 60 * 4;//4 min
    public static long CheckTerminalsOfflineInterval = 1000l * 60l * 60l * 24l;
    public static int CheckTerminalsOnlineInterval = 1000 * 60 * 60;//Check every hour

    public static int CheckTerminalsCANErrorInterval = 1000 * 60 * 5;//Check error CAN every 5 min

    public static int DelayCardDownload = 1000 * 60 * 30;
    public static int DelayCardDownloadShort = 1000 * 60 * 3;

    public static int DelayTachographDownload = 1000 * 60 * 30;
    public static int DelayTachographDownloadShort = 1000 * 60 * 3;
    public static int CheckDriverCardInterval = 1000 * 60 * 60;

    public static int WaitDriverCardDownloadTime = 1000 * 60 * 1;

    //default if no value is specified
    public static int ResponseTimeout = 50000; //50s
    public static int MainWaitTimeout = 10 * 1000;//10s

    public static int RetryCount = 5;

    //Reports default days before importance
    public static final int DaysOffline = 5;
    public static final int DaysOfflineCritical = 15;
    public static final int DriverCardDownloadPast = 5;
    public static final int DriverCardDownloadPastCritical = 15;
    /**
     * 1000*60*60*24*14 = 1,209,600,000 ms (14 days), which still fits in int arithmetic before
     * widening to long.
     */
    public static final long DriverCardExpireWarning = 1000 * 60 * 60 * 24 * 14;

    //CSV chunk count
    public static final int RowCount = 10000;

    //FTP settings
    public static final int FTPRetryTimeout = 1000 * 60 * 60 * 2;
    public static final int FTPWaitTimeout = 1000 * 60 * 60;//1hour
    public static final int FTPRetryCount = 20;

    //API settings
    public static final int APIRetryTimeout = 1000 * 60 * 60 * 2;
    /**
     * One minute shorter than APIRetryTimeout: 7,200,000 - 60,000 = 7,140,000 ms.
     */
    public static final int APIFirstRetryTimeout = APIRetryTimeout - (1000 * 60);
    public static final int APIWaitTimeout = 1000 * 60 * 60;//1hour
    public static final int APIRetryCount = 20;

    //aws settings
    public static final int AWSRetryTimeout = 1000 * 60 * 60 * 2;
    public static final int AWSWaitTimeout = 1000 * 60 * 60;//1hour
    public static final int AWSRetryCount = 20;

    public static final int UnsecureServerPort = 4040;
    public static final int SecureServerPort = 4044;

    /**
     * Each entry pairs a language code with an empty second string.
     */
    public static final String[][] Languages = {{"bg", ""}, {"en", ""}, {"fr", ""}, {"de", ""}, {"el", ""}, {"sk", ""}, {"es", ""}};
    /**
     * Five periods in milliseconds: half a day, then 1, 2, 4 and 6 days; Downloadcount and
     * DownloadDecrease have the same five slots.
     */
    public static final long[] Intervals = {ONEDAY / 2 * 1000, ONEDAY * 1 * 1000, ONEDAY * 2 * 1000, ONEDAY * 4 * 1000, ONEDAY * 6 * 1000};
    public static final long[] Downloadcount = {0, 5, 5, 5, 5};
    public static final long[] DownloadDecrease = {0, 2, 2, 2, 2};

    /**
     * Reads four bytes with the lowest byte first; masking with 0xFF stops sign extension, so
     * {0x01,0x00,0x00,0x80} gives 0x80000001, always non-negative. The caller must supply off+4 <=
     * arr.length.
     */
    public static long ReadLongFromArray(byte[] arr, int off) {
        long l = arr[off++] & 0xFF;
        l |= (long) (arr[off++] & 0xFF) << 8;
        l |= (long) (arr[off++] & 0xFF) << 16;
        l |= (long) (arr[off++] & 0xFF) << 24;
        return l;
    }

    /**
     * Two bytes, low byte first, giving 0 to 65535; e.g. {0x34,0x12} gives 0x1234.
     */
    public static int ReadIntFromArray(byte[] arr, int off) {
        int l = arr[off++] & 0xFF;
        l |= (arr[off++] & 0xFF) << 8;
        return l;
    }

    /**
     * Reads four bytes with the highest byte first, the same order WriteLongToArray produces, so a
     * value written there reads back here.
     */
    public static long ReadLongFromArrayLE(byte[] arr, int off) {
        long l = (long) (arr[off++] & 0xFF) << 24;
        l |= (long) (arr[off++] & 0xFF) << 16;
        l |= (long) (arr[off++] & 0xFF) << 8;
        l |= (long) (arr[off++] & 0xFF);
        return l;
    }

    /**
     * Writes only the low 32 bits, highest byte first; higher bits of l are dropped.
     */
    public static void WriteLongToArray(long l, byte[] arr, int off) {
        arr[off++] = (byte) ((l & 0xFF000000) >> 24);
        arr[off++] = (byte) ((l & 0xFF0000) >> 16);
        arr[off++] = (byte) ((l & 0xFF00) >> 8);
        arr[off++] = (byte) (l & 0xFF);
    }

    /**
     * Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: 0x0A becomes
     * "10a", then "0A".
     */
    public static String getHexString(byte b) {
        return Integer.toString((b & 0xFF) + 0x100, 16).substring(1).toUpperCase();
    }

    /**
     * Encodes only the low 16 bits as four hex digits, high byte first; 0x1A2B gives "1A2B" and
     * bits above 16 are ignored.
     */
    public static String getHexString(int b) {
        return Integer.toString(((b >> 8) & 0xFF) + 0x100, 16).substring(1).toUpperCase() + Integer.toString((b & 0xFF) + 0x100, 16).substring(1).toUpperCase();
    }

    public static String getHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        return getHexString(b, 0, b.length);
    }

    public static String getHexString(byte[] b, int len) {
        if (b == null) {
            return "";
        }
        return getHexString(b, 0, len);
    }

    /**
     * Builds two uppercase hex digits per byte from off to off+len-1; a range past the array end
     * is caught and logged, and the digits built so far are returned.
     */
    public static String getHexString(byte[] b, int off, int len) {
        String result = "";
        if (b == null) {
            return "";
        }

        try {
            for (int i = off; i < off + len; i++) {
                result = result + Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
            }
        } catch (Exception ex) {
            Main.getLogger().error(null, ex);
        }

        return result.toUpperCase();
    }

    /**
     * Parses two hex characters per byte, so "0AFF" gives {0x0A, -1}; a trailing odd character is
     * ignored and non-hex text throws NumberFormatException.
     */
    public static byte[] getByteArray(String s) {
        int len = s.length() / 2;
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) {
            ret[i] = (byte) Integer.parseInt(s.substring(i * 2, (i * 2) + 2), 16);
        }
        return ret;
    }

    /**
     * Encodes with the platform default charset and appends one zero byte, so the result is one
     * byte longer than the encoded text.
     */
    public static byte[] getBytesFromString(String s) {
        byte[] bytearray = s.getBytes();
        byte[] output = new byte[bytearray.length + 1];
        System.arraycopy(bytearray, 0, output, 0, bytearray.length);
        output[bytearray.length] = 0;  // null terminate
        return output;
    }

    public static void showMessageDialog(Component comp, Object message, String title, int messageType) {
        // Logging sits inside a catch of Error, so a failing logger still lets the dialog appear.
        try {
            Main.getLogger().info(message.toString());
        } catch (java.lang.Error e) {
        }

        // With no parent, a temporary undecorated frame centred on screen becomes the owner and is
        // disposed once the modal dialog returns.
        if (comp == null) {
            JFrame frame = new JFrame(title);
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(comp);
            JOptionPane.showMessageDialog(frame, message, title, messageType);
            frame.dispose();
        } else {
            JOptionPane.showMessageDialog(comp, message, title, messageType);
        }
    }

    /**
     * Shows a modal message whose single OK button counts down once a second and closes the dialog
     * itself when the count runs out.
     */
    public static void showMessageDialogCountDown(java.awt.Component comp, Object message, final String title, int messageType, final int time) {
        Main.getLogger().info(message.toString());
        JFrame frame = new JFrame(title);
        frame.setUndecorated(true);
        frame.setVisible(true);
        frame.setLocationRelativeTo(comp);
        String[] options = new String[1];
        options[0] = Main.messages.getString("SettingsWindow.ButtonOK") + " (" + Integer.toString(time) + ")";
        JOptionPane op = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, null, options);

        final JDialog dialog = op.createDialog(frame, title);
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The Swing timer fires on the event thread while the modal setVisible blocks; for time =
        // 3 the button reads 2, 1, 0 on the first three ticks and the fourth tick disposes the
        // dialog, about four seconds in.
        Timer timer = new Timer(1000, new ActionListener() {
            int counter = time;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (counter > 0) {
                    counter = counter - 1;
                    String[] options = new String[1];
                    options[0] = Main.messages.getString("SettingsWindow.ButtonOK") + " (" + Integer.toString(counter) + ")";
                    op.setOptions(options);
                } else {
                    dialog.dispose();
                }
            }
        });
        timer.start();
        dialog.setVisible(true);
        // Stopping the timer after the dialog returns keeps later ticks from touching a dialog
        // that the user has already closed.
        timer.stop();
        frame.dispose();
    }

    public static String showInputDialog(Component comp, Object message, String title, int messageType) {
        Main.getLogger().info(message.toString());
        if (comp == null) {
            JFrame frame = new JFrame(title);
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(comp);
            String s = JOptionPane.showInputDialog(frame, message, title, messageType);
            frame.dispose();
            return s;
        }

        return JOptionPane.showInputDialog(comp, message, title, messageType);
    }

    public static int showConfirmDialog(Component comp, Object message, String title, int messageType) {
        int r;
        if (comp == null) {
            JFrame frame = new JFrame(title);
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(comp);
            r = JOptionPane.showConfirmDialog(frame, message, title, messageType);
            frame.dispose();
        } else {
            r = JOptionPane.showConfirmDialog(comp, message, title, messageType);
        }

        return r;
    }

    /**
     * Same countdown as showMessageDialogCountDown, but with OK and Cancel buttons; only the
     * Cancel label carries the remaining seconds.
     */
    public static int showConfirmDialogCountDown(Component comp, Object message, final String title, final int time) {
        JFrame frame = new JFrame(title);
        frame.setUndecorated(true);
        frame.setVisible(true);
        frame.setLocationRelativeTo(comp);
        String[] options = new String[2];
        options[0] = Main.messages.getString("SettingsWindow.ButtonOK");
        options[1] = Main.messages.getString("SettingsWindow.ButtonCancel") + " (" + Integer.toString(time) + ")";
        JOptionPane op = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options);

        final JDialog dialog = op.createDialog(frame, title);
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Timer timer = new Timer(1000, new ActionListener() {
            int counter = time;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (counter > 0) {
                    counter = counter - 1;
                    String[] options = new String[2];
                    options[0] = Main.messages.getString("SettingsWindow.ButtonOK");
                    options[1] = Main.messages.getString("SettingsWindow.ButtonCancel") + " (" + Integer.toString(counter) + ")";
                    op.setOptions(options);
                } else {
                    dialog.dispose();
                }
            }
        });
        timer.start();
        dialog.setVisible(true);
        timer.stop();

        Object selectedValue = op.getValue();
        int r;

        // A timeout disposes the dialog without a choice, leaving the pane's uninitialized marker,
        // so it maps to CLOSED_OPTION like a closed window. Because the Cancel label includes the
        // counter, it never equals the plain OK text and falls to CANCEL_OPTION.
        if (selectedValue == null || selectedValue == "uninitializedValue") {
            r = JOptionPane.CLOSED_OPTION;
        } else if (selectedValue == Main.messages.getString("SettingsWindow.ButtonOK")) {
            r = JOptionPane.OK_OPTION;
        } else {
            r = JOptionPane.CANCEL_OPTION;
        }
        frame.dispose();

        return r;
    }

    /**
     * Returns an ImageIcon, or null if the path was invalid.
     */
    public static javax.swing.ImageIcon createImageIcon(String path) {
        return createImageIcon(path, "");
    }

    /**
     * Resolves the path through the thread's context class loader; a missing resource is reported
     * on stderr and yields null instead of an exception.
     */
    public static javax.swing.ImageIcon createImageIcon(String path, String description) {
        java.net.URL imageURL = Thread.currentThread().getContextClassLoader().getResource(path);

        if (imageURL == null) {
            System.err.println("Resource not found: " + path);
            return null;
        } else {
            return new javax.swing.ImageIcon(imageURL, description);
        }
    }

    public static java.net.URL getURLResource(String path) {
        java.net.URL imageURL = Thread.currentThread().getContextClassLoader().getResource(path);

        if (imageURL == null) {
            System.err.println("Resource not found: " + path);
            return null;
        } else {
            return imageURL;
        }
    }

    /**
     * Removes only one trailing dot, then turns spaces, path separators, wildcards, quotes, angle
     * brackets, pipes, semicolons, percent signs and NUL characters into underscores, so "a/b c?."
     * becomes "a_b_c_".
     */
    public static String ReplaceSpecialChars(String name) {
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        name = name.replace(" ", "_").replace("%", "_").replace("*", "_").replace("\\", "_").replace("/", "_").replace(":", "_").replace("?", "_").replace("\"", "_").replace("<", "_").replace(">", "_").replace("|", "_").replace(";", "_").replace("'", "_").replace("\"", "_").replaceAll("\\x00", "_");

        return name;
    }

    /**
     * Whole days elapsed, truncated by integer division; 36 hours ago gives 1, and a future date
     * gives zero or a negative count.
     */
    public static long getDayDifference(long date) {
        return (System.currentTimeMillis() - date) / (1000 * 60 * 60 * 24);
    }

    /**
     * Days from today's local midnight, floored; tomorrow at 10:00 is 34 hours ahead, 34/24 =
     * 1.42, giving 1, while later today gives 0.
     */
    public static long getDayIn(long date) {
        Calendar midnight = new GregorianCalendar();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        return (long) Math.floor(((date) - midnight.getTimeInMillis()) / (1000.0 * 60.0 * 60.0 * 24.0));
    }

    public static String getDateReadable(long date, boolean now) {
        long time = System.currentTimeMillis();

        // Zero and timestamps below a fixed threshold count as unset and show NOW or Never
        // depending on the now flag.
        if (date == 0 || date < 946684800000l) {
            if (now) {
                return Main.messages.getString("NOW");
            } else {
                return Main.messages.getString("Never");
            }
        }

        if (date == Long.MAX_VALUE) {
            return Main.messages.getString("Never");
        }
        // Past dates pick the coarsest unit below its limit: 90 minutes ago is under 24 hours, so
        // 5,400,000/3,600,000 = 1 hour, and the fraction is dropped.
        if (date < time) {
            //past
            if ((time - date) < (1000 * 60 * 60)) {
                //less than one hour
                time = (time - date) / (1000 * 60);
                return Stringformat(Main.messages.getString("MinutesAgo"), time);
            } else if ((time - date) < (1000l * 60l * 60l * 24l)) {
                //more than one hour but less than 24hour
                time = (time - date) / (1000 * 60 * 60);
                return Stringformat(Main.messages.getString("HoursAgo"), time);
            } else {
                time = getDayDifference(date);

                return Stringformat(Main.messages.getString("DaysAgo"), time);
            }
        } else {
            //future
            time = getDayIn(date);
            if (time == 0) {
                return Main.messages.getString("Today");
            } else {
                return Stringformat(Main.messages.getString("InDays"), time);
            }
        }
    }

    /**
     * The first byte at start gives the ISO-8859 part number and the next length-1 bytes are the
     * text; a value of 1 decodes as ISO-8859-1. An unsupported number is logged and the bytes are
     * decoded with the default charset.
     */
    public static String GetStringFromByteArray(byte[] src, int start, int length) {
        String Return;

        try {
            Return = new String(src, start + 1, length - 1, "ISO-8859-" + src[start]);
        } catch (UnsupportedEncodingException ex) {
            Main.getLogger().error("GetStringFromByteArray UnsupportedEncoding: " + getHexString(src, start, length));
            Return = new String(src, start + 1, length - 1);
        }
        // Trimming removes the padding spaces and control characters that fill fixed-width fields.
        Return = Return.trim();

        return Return;
    }

    public static String getFormatedDay(long timestamp, boolean now) {
        return getFormatedDate(timestamp, now, false);
    }

    public static String getFormatedDayHour(long timestamp, boolean now) {
        return getFormatedDate(timestamp, now, true);
    }

    public static String getFormatedDate(long timestamp, boolean now, boolean hour) {
        return getFormatedDate(timestamp, now, hour, false);
    }

    /**
     * Zero and Long.MAX_VALUE are read as unset values, handled as in getDateReadable; otherwise
     * the localized day or day-and-hour pattern formats the time in the default zone, or in UTC
     * when utc is set.
     */
    public static String getFormatedDate(long timestamp, boolean now, boolean hour, boolean utc) {
        if (timestamp == 0) {
            if (now) {
                return Main.messages.getString("NOW");
            } else {
                return Main.messages.getString("Never");
            }
        }

        if (timestamp == Long.MAX_VALUE) {
            return Main.messages.getString("Never");
        }

        SimpleDateFormat formatter;
        if (hour) {
            formatter = new SimpleDateFormat(Main.messages.getString("DateDisplayFormat"));
        } else {
            formatter = new SimpleDateFormat(Main.messages.getString("DayDisplayFormat"));
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        if (utc) {
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return formatter.format(cal.getTime());
    }

    public static String Stringformat(String pattern, Object... arguments) {
        // MessageFormat treats a single quote as an escape, so doubling every quote keeps
        // apostrophes literal: "l'heure {0}" with 5 gives "l'heure 5" instead of losing the
        // placeholder.
        pattern = pattern.replaceAll("'", "''");
        return java.text.MessageFormat.format(pattern, arguments);
    }

    /**
     * Does nothing unless the path is an existing regular file; the permission set replaces all
     * current bits, leaving read and execute for owner and group and read for others.
     */
    public static void setExecutable(java.io.File file) {
        if (file.exists() && file.isFile()) {
            Set<PosixFilePermission> perms = new HashSet<>();

            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            try {

                Files.setPosixFilePermissions(file.toPath(), perms);
            } catch (IOException ex) {
                Main.getLogger().error("setExecutable IOException", ex);
            }
        }
    }

    /**
     * True only when every character can be encoded as US-ASCII; an empty string gives true.
     */
    public static boolean isASCII(String str) {
        java.nio.charset.CharsetEncoder asciiEncoder = java.nio.charset.StandardCharsets.US_ASCII.newEncoder();
        return asciiEncoder.canEncode(str);
    }

    public static void setTrayIconToolTip(java.net.URL img, String text) {
        try {
            Main.systemTray.setImage(img);
            // The tooltip is cut to at most 64 characters; any failure, including an uninitialized
            // tray, is logged rather than thrown.
            Main.systemTray.setTooltip(text.substring(0, Math.min(text.length(), 64)));
        } catch (Exception ex) {
            Main.getLogger().error("setTrayIconToolTip Exception", ex);
        }

    }

    /**
     * Greedy wrapping: each word gets a trailing space and a newline is written before any word
     * that would push the line past maxLineLength. With 10, "aaa bbb ccc" becomes "aaa bbb \nccc
     * ". Runs of spaces collapse, and a word longer than the limit still gets its own line.
     */
    public static String addLinebreaks(String input, int maxLineLength) {
        StringTokenizer tok = new StringTokenizer(input, " ");
        StringBuilder output = new StringBuilder(input.length());
        int lineLen = 0;
        while (tok.hasMoreTokens()) {
            String word = tok.nextToken() + " ";

            if (lineLen + word.length() > maxLineLength) {
                output.append("\n");
                lineLen = 0;
            }
            output.append(word);
            lineLen += word.length();
        }
        return output.toString();
    }

}
