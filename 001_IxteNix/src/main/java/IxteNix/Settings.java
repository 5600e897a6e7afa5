package IxteNix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program settings. All members are static; they are kept in the Properties file
 * settings.properties in the per-user data folder (user.home/.IxteNix/), which is resolved when
 * the settings are loaded. The companies, temp and update folders lie under it and are created
 * when used.
 */
public class Settings {

    private static final String FILENAME = "settings.properties";

    private static String datadir;
    private static Properties prop = new Properties();

    public Settings() {
        Load();
    }

    /**
     * Reads the settings file of the data folder; missing values keep their defaults.
     */
    public static void Load() {
        datadir = null;
        prop = LoadFile(getDataDirectory() + FILENAME);
    }

    public static void Save() {
        SaveFile(prop, getDataDirectory(), FILENAME, "IxteNix settings");
    }

    /**
     * A Properties file; a missing one (never saved) gives empty Properties. Also used by
     * CompanySettings.
     */
    static Properties LoadFile(String file) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (FileNotFoundException ex) {
            // never saved: defaults
        } catch (IOException ex) {
            Main.getLogger().error("Couldn't read " + file, ex);
        }
        return p;
    }

    static void SaveFile(Properties p, String dir, String name, String comment) {
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(dir + name)) {
            p.store(out, comment);
        } catch (IOException ex) {
            Main.getLogger().error("Couldn't write " + dir + name, ex);
        }
    }

    public static String getDataDirectory() {
        if (datadir == null) {
            datadir = System.getProperty("user.home") + File.separator + ".IxteNix" + File.separator;
        }
        return datadir;
    }

    private static String get(String key, String def) {
        return prop.getProperty(key, def);
    }

    private static int getInt(String key, int def) {
        return getInt(prop, key, def);
    }

    /**
     * The number under key; def when it is missing or no number. Also used by CompanySettings.
     */
    static int getInt(Properties p, String key, int def) {
        try {
            return Integer.parseInt(p.getProperty(key, Integer.toString(def)).trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static long getLong(String key, long def) {
        try {
            return Long.parseLong(prop.getProperty(key, Long.toString(def)).trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static void set(String key, Object value) {
        prop.setProperty(key, value == null ? "" : value.toString());
    }

    private static String folder(String key, String def) {
        return folder(get(key, def));
    }

    /**
     * Returns the folder with a trailing separator, created if missing. Also used by
     * CompanySettings.
     */
    static String folder(String dir) {
        if (!dir.endsWith(File.separator) && !dir.endsWith("/")) {
            dir += File.separator;
        }
        new File(dir).mkdirs();
        return dir;
    }

    public static String getProgramName() {
        return get("ProgramName", "TachoSafe RDU Multi Company Manager");
    }

    public static String getHelpUrl() {
        return get("HelpUrl", "https://helpdesk.example/support");
    }

    public static String getServerName() {
        return get("ServerName", "localhost");
    }

    public static void setServerName(String name) {
        set("ServerName", name);
    }

    public static boolean isSecure() {
        return Boolean.parseBoolean(get("Secure", "false"));
    }

    public static void setSecure(boolean secure) {
        set("Secure", secure);
    }

    /**
     * Without a port of its own the server is reached on the plain or secure default port.
     */
    public static int getServerPort() {
        return getInt("ServerPort", isSecure() ? Globals.SecureServerPort : Globals.UnsecureServerPort);
    }

    public static void setServerPort(int port) {
        set("ServerPort", port);
    }

    /**
     * Seconds, at least 60.
     */
    public static int getKeepAliveTime() {
        return Math.max(60, getInt("KeepAliveTime", 60));
    }

    public static void setKeepAliveTime(int seconds) {
        set("KeepAliveTime", seconds);
    }

    public static String getLanguage() {
        return get("Language", Globals.Languages[1][0]);
    }

    public static void setLanguage(String language) {
        set("Language", language);
    }

    public static String getCountry() {
        return get("Country", Globals.Languages[1][1]);
    }

    public static void setCountry(String country) {
        set("Country", country);
    }

    /**
     * 0 direct, 1 through a SOCKS proxy, 2 direct.
     */
    public static int getConnectionType() {
        return getInt("ConnectionType", 0);
    }

    public static void setConnectionType(int type) {
        set("ConnectionType", type);
    }

    public static String getProxySOCKSServername() {
        return get("ProxySOCKSServername", "");
    }

    public static void setProxySOCKSServername(String name) {
        set("ProxySOCKSServername", name);
    }

    public static int getProxySOCKSPort() {
        return getInt("ProxySOCKSPort", 1080);
    }

    public static void setProxySOCKSPort(int port) {
        set("ProxySOCKSPort", port);
    }

    public static String getProxySOCKSUsername() {
        return get("ProxySOCKSUsername", "");
    }

    public static void setProxySOCKSUsername(String name) {
        set("ProxySOCKSUsername", name);
    }

    public static String getProxySOCKSPassword() {
        return get("ProxySOCKSPassword", "");
    }

    public static void setProxySOCKSPassword(String password) {
        set("ProxySOCKSPassword", password);
    }

    public static String getUpdateServer() {
        return get("UpdateServer", "http://localhost:8080/update/");
    }

    public static void setUpdateServer(String server) {
        set("UpdateServer", server);
    }

    /**
     * Days between two update checks.
     */
    public static int getUpdateInterval() {
        return getInt("UpdateInterval", 1);
    }

    public static void setUpdateInterval(int days) {
        set("UpdateInterval", days);
    }

    public static long getUpdateLastCheck() {
        return getLong("UpdateLastCheck", 0);
    }

    public static void setUpdateLastCheck(long time) {
        set("UpdateLastCheck", time);
    }

    public static boolean isUploadeToTachosafe() {
        return Boolean.parseBoolean(get("UploadeToTachosafe", "false"));
    }

    public static void setUploadeToTachosafe(boolean upload) {
        set("UploadeToTachosafe", upload);
    }

    public static String getUploadeToTachosafeURL() {
        return get("UploadeToTachosafeURL", "http://localhost:8080");
    }

    public static void setUploadeToTachosafeURL(String url) {
        set("UploadeToTachosafeURL", url);
    }

    public static String getTempDirectory() {
        return folder("TempDirectory", getDataDirectory() + "temp" + File.separator);
    }

    public static void setTempDirectory(String dir) {
        set("TempDirectory", dir);
    }

    public static String getCompaniesDirectory() {
        return folder("CompaniesDirectory", getDataDirectory() + "companies" + File.separator);
    }

    public static void setCompaniesDirectory(String dir) {
        set("CompaniesDirectory", dir);
    }

    public static String getUpdateDirectory() {
        return folder("UpdateDirectory", getDataDirectory() + "update" + File.separator);
    }

    /**
     * The folder of the running jar (or of the class folder), with a trailing separator.
     */
    public static String getCurrentDir() {
        File f = getCodeLocation();
        if (f.isFile()) {
            f = f.getParentFile();
        }
        return f.getAbsolutePath() + File.separator;
    }

    /**
     * The file name of the running jar; empty when the program runs from a class folder.
     */
    public static String getExecutableFileName() {
        File f = getCodeLocation();
        return f.isFile() ? f.getName() : "";
    }

    private static File getCodeLocation() {
        try {
            return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception ex) {
            return new File(System.getProperty("user.dir"));
        }
    }

    /**
     * The login user name; the login error text reads it as the e-mail.
     */
    public static String getUsername() {
        return get("Username", "");
    }

    public static void setUsername(String username) {
        set("Username", username);
    }

    public static String getEmail() {
        return getUsername();
    }

    public static String getPassword() {
        return get("Password", "");
    }

    public static void setPassword(String password) {
        set("Password", password);
    }
}
