package IxteNix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One entry of a terminal's access point (WiFi) list. The statics describe the list last read
 * from a terminal: whether it was read completely, the "use open networks" flag and the count
 * the terminal announced.
 *
 * Record (terminal answer A1, seq 1..n, and the client's A2 answer to each A3 request): SSID and
 * password as UTF-8 strings, each ending with a 0 byte.
 */
public class APListData {

    private static boolean loaded = false;
    private static boolean useopen = false;
    private static int count = 0;

    private final String ssid;
    private final String password;

    APListData(Terminal term, DataInputStream in) throws IOException {
        this.ssid = readString(in);
        this.password = readString(in);
    }

    /**
     * A new entry made in the access point list dialog.
     */
    public APListData(Terminal term, String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    private static String readString(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) > 0) {
            b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    public byte[] getDataByte() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(ssid.getBytes(StandardCharsets.UTF_8));
        b.write(0);
        b.writeBytes(password.getBytes(StandardCharsets.UTF_8));
        b.write(0);
        return b.toByteArray();
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean loaded) {
        APListData.loaded = loaded;
    }

    public static boolean isUseopen() {
        return useopen;
    }

    public static void setUseopen(boolean useopen) {
        APListData.useopen = useopen;
    }

    public static void setCount(int count) {
        APListData.count = count;
    }
}
