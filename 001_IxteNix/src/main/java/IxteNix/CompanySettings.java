package IxteNix;

import java.io.File;
import java.util.Properties;

/**
 * The settings of one company: download scheduling, server, storage and file naming, FTP/SFTP and
 * S3 upload. They are kept in &lt;companies folder&gt;/&lt;company id&gt;/companysettings.properties;
 * the download intervals sent by the server are the defaults of the two interval values.
 */
public class CompanySettings {

    private static final String FILENAME = "companysettings.properties";

    private final Company company;
    private final int defaultTachographDownloadDaysInterval;
    private final int defaultCardDownloadDaysInterval;
    private Properties prop = new Properties();

    public CompanySettings(Company company, int tachographDownloadDaysInterval, int cardDownloadDaysInterval) {
        this.company = company;
        this.defaultTachographDownloadDaysInterval = tachographDownloadDaysInterval;
        this.defaultCardDownloadDaysInterval = cardDownloadDaysInterval;
        Load();
    }

    public Company getCompany() {
        return company;
    }

    /**
     * The folder of this company's settings, with a trailing separator.
     */
    public String getCompanyDirectory() {
        return Settings.getCompaniesDirectory() + company.getId() + File.separator;
    }

    public final void Load() {
        prop = Settings.LoadFile(getCompanyDirectory() + FILENAME);
    }

    public void Save() {
        Settings.SaveFile(prop, getCompanyDirectory(), FILENAME, "Settings of company " + company.getName());
    }

    private String get(String key, String def) {
        return prop.getProperty(key, def);
    }

    private int getInt(String key, int def) {
        return Settings.getInt(prop, key, def);
    }

    private boolean getBool(String key, boolean def) {
        return Boolean.parseBoolean(prop.getProperty(key, Boolean.toString(def)));
    }

    private void set(String key, Object value) {
        prop.setProperty(key, value == null ? "" : value.toString());
    }

    private String folder(String key, String def) {
        return Settings.folder(get(key, def));
    }

    // Scheduling. Download type 0: every interval days; type 1: calendar rule by period and
    // period day (see Company.getNextDownloadDate).
    public int getTachographDownloadType() {
        return getInt("TachographDownloadType", 0);
    }

    public void setTachographDownloadType(int type) {
        set("TachographDownloadType", type);
    }

    public int getTachographDownloadDaysInterval() {
        return getInt("TachographDownloadDaysInterval", defaultTachographDownloadDaysInterval);
    }

    public void setTachographDownloadDaysInterval(int days) {
        set("TachographDownloadDaysInterval", days);
    }

    public int getTachographDownloadPeriod() {
        return getInt("TachographDownloadPeriod", 0);
    }

    public void setTachographDownloadPeriod(int period) {
        set("TachographDownloadPeriod", period);
    }

    public int getTachographDownloadPeriodDay() {
        return getInt("TachographDownloadPeriodDay", 0);
    }

    public void setTachographDownloadPeriodDay(int day) {
        set("TachographDownloadPeriodDay", day);
    }

    public int getCardDownloadType() {
        return getInt("CardDownloadType", 0);
    }

    public void setCardDownloadType(int type) {
        set("CardDownloadType", type);
    }

    public int getCardDownloadDaysInterval() {
        return getInt("CardDownloadDaysInterval", defaultCardDownloadDaysInterval);
    }

    public void setCardDownloadDaysInterval(int days) {
        set("CardDownloadDaysInterval", days);
    }

    public int getCardDownloadPeriod() {
        return getInt("CardDownloadPeriod", 0);
    }

    public void setCardDownloadPeriod(int period) {
        set("CardDownloadPeriod", period);
    }

    public int getCardDownloadPeriodDay() {
        return getInt("CardDownloadPeriodDay", 0);
    }

    public void setCardDownloadPeriodDay(int day) {
        set("CardDownloadPeriodDay", day);
    }

    /**
     * Number of days a tachograph download covers.
     */
    public int getTachographDownloadDays() {
        return getInt("TachographDownloadDays", 90);
    }

    public void setTachographDownloadDays(int days) {
        set("TachographDownloadDays", days);
    }

    public boolean isDownloadDetailedSpeed() {
        return getBool("DownloadDetailedSpeed", false);
    }

    public void setDownloadDetailedSpeed(boolean b) {
        set("DownloadDetailedSpeed", b);
    }

    public boolean isDownloadRoaming() {
        return getBool("DownloadRoaming", false);
    }

    public void setDownloadRoaming(boolean b) {
        set("DownloadRoaming", b);
    }

    public boolean isDisableDriverCardDownload() {
        return getBool("DisableDriverCardDownload", false);
    }

    public void setDisableDriverCardDownload(boolean b) {
        set("DisableDriverCardDownload", b);
    }

    public boolean isTachographFirstDownloadAll() {
        return getBool("TachographFirstDownloadAll", false);
    }

    public void setTachographFirstDownloadAll(boolean b) {
        set("TachographFirstDownloadAll", b);
    }

    /**
     * Seconds between download status polls; 0 uses the response timeout.
     */
    public int getDownloadStatusInterval() {
        return getInt("DownloadStatusInterval", 0);
    }

    public void setDownloadStatusInterval(int seconds) {
        set("DownloadStatusInterval", seconds);
    }

    public boolean isUseMotherCompanyCompanyCard() {
        return getBool("UseMotherCompanyCompanyCard", false);
    }

    public void setUseMotherCompanyCompanyCard(boolean b) {
        set("UseMotherCompanyCompanyCard", b);
    }

    // Server of the remote sessions; the program settings unless set for the company.
    public String getServerName() {
        return get("ServerName", Settings.getServerName());
    }

    public void setServerName(String name) {
        set("ServerName", name);
    }

    public int getServerPort() {
        return getInt("ServerPort", Settings.getServerPort());
    }

    public void setServerPort(int port) {
        set("ServerPort", port);
    }

    public boolean isSecure() {
        return getBool("Secure", Settings.isSecure());
    }

    public void setSecure(boolean secure) {
        set("Secure", secure);
    }

    // Storage and file naming
    public String getTempDirectory() {
        return folder("TempDirectory", getCompanyDirectory() + "temp" + File.separator);
    }

    public void setTempDirectory(String dir) {
        set("TempDirectory", dir);
    }

    public String getStorageDirectory() {
        return folder("StorageDirectory", getCompanyDirectory() + "downloads" + File.separator);
    }

    public void setStorageDirectory(String dir) {
        set("StorageDirectory", dir);
    }

    /**
     * Whether each vehicle or driver gets a folder of its own in the storage directory.
     */
    public boolean getSeparateDir() {
        return getBool("SeparateDir", false);
    }

    public void setSeparateDir(boolean b) {
        set("SeparateDir", b);
    }

    /**
     * Region code (Globals.EUROPE ... Globals.CUSTOM) choosing the file name patterns; CUSTOM uses
     * getCardFilename and getVehicleFilename.
     */
    public byte getFileFormat() {
        return (byte) getInt("FileFormat", Globals.EUROPE);
    }

    public void setFileFormat(byte format) {
        set("FileFormat", format);
    }

    public String getCardFilename() {
        return get("CardFilename", Globals.FN_C_CUSTOM);
    }

    public void setCardFilename(String pattern) {
        set("CardFilename", pattern);
    }

    public String getVehicleFilename() {
        return get("VehicleFilename", Globals.FN_V_CUSTOM);
    }

    public void setVehicleFilename(String pattern) {
        set("VehicleFilename", pattern);
    }

    // FTP upload. Protocol: 0 = FTP, 1 = FTPS, 2 = SFTP with password, 3 = SFTP with private key
    public boolean isFTP() {
        return getBool("FTP", false);
    }

    public void setFTP(boolean b) {
        set("FTP", b);
    }

    public int getFTPProtocol() {
        return getInt("FTPProtocol", 0);
    }

    public void setFTPProtocol(int protocol) {
        set("FTPProtocol", protocol);
    }

    public String getFTPHostName() {
        return get("FTPHostName", "");
    }

    public void setFTPHostName(String host) {
        set("FTPHostName", host);
    }

    public int getFTPPort() {
        return getInt("FTPPort", 21);
    }

    public void setFTPPort(int port) {
        set("FTPPort", port);
    }

    public boolean isFTPUsePassive() {
        return getBool("FTPUsePassive", true);
    }

    public void setFTPUsePassive(boolean b) {
        set("FTPUsePassive", b);
    }

    public String getFTPUserName() {
        return get("FTPUserName", "");
    }

    public void setFTPUserName(String name) {
        set("FTPUserName", name);
    }

    public String getFTPPassword() {
        return get("FTPPassword", "");
    }

    public void setFTPPassword(String password) {
        set("FTPPassword", password);
    }

    /**
     * Remote folder, ending with "/".
     */
    public String getFTPPpath() {
        return get("FTPPath", "/");
    }

    public void setFTPPpath(String path) {
        set("FTPPath", path);
    }

    /**
     * Private key file for SFTP protocol 3.
     */
    public String getFTPPrivatekey() {
        return get("FTPPrivatekey", "");
    }

    public void setFTPPrivatekey(String file) {
        set("FTPPrivatekey", file);
    }

    /**
     * Whether uploaded files are moved from the storage directory to the move directory.
     */
    public boolean isFTPMoveFiles() {
        return getBool("FTPMoveFiles", false);
    }

    public void setFTPMoveFiles(boolean b) {
        set("FTPMoveFiles", b);
    }

    public String getFTPMoveDirectory() {
        return folder("FTPMoveDirectory", getCompanyDirectory() + "uploaded" + File.separator);
    }

    public void setFTPMoveDirectory(String dir) {
        set("FTPMoveDirectory", dir);
    }

    // S3 upload
    public boolean isS3Upload() {
        return getBool("S3Upload", false);
    }

    public void setS3Upload(boolean b) {
        set("S3Upload", b);
    }

    public String getS3Bucket() {
        return get("S3Bucket", "");
    }

    public void setS3Bucket(String bucket) {
        set("S3Bucket", bucket);
    }

    public String getS3Region() {
        return get("S3Region", "");
    }

    public void setS3Region(String region) {
        set("S3Region", region);
    }

    public String getS3AccessKey() {
        return get("S3AccessKey", "");
    }

    public void setS3AccessKey(String key) {
        set("S3AccessKey", key);
    }

    public String getS3SecretKey() {
        return get("S3SecretKey", "");
    }

    public void setS3SecretKey(String key) {
        set("S3SecretKey", key);
    }

    /**
     * Endpoint URL of an S3 compatible service; empty for AWS itself.
     */
    public String getS3Endpoint() {
        return get("S3Endpoint", "");
    }

    public void setS3Endpoint(String endpoint) {
        set("S3Endpoint", endpoint);
    }
}
