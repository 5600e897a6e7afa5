/*
 * Describes one uploaded driver-card file as a listing entry: its file id, upload time, card
 * number, driver first names and surnames, first and last activity times, and original file name.
 * The only constructor takes all eight values, so every instance starts fully populated. The
 * setters then let any single field be replaced.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class UploadedDriverFile {

    private int fileId;
    /**
     * uploadedDate, firstActivity and lastActivity are long time values. Nothing checks that
     * firstActivity comes before lastActivity.
     */
    private long uploadedDate;
    private String cardNumber;
    /**
     * First names and surnames are kept as separate strings, and the class has no accessor that
     * joins them.
     */
    private String driverFirstNames;
    private String driverSurnames;
    private long firstActivity;
    private long lastActivity;
    private String originalFileName;

    /**
     * Arguments are positional. cardNumber, driverFirstNames and driverSurnames are adjacent
     * Strings, and the three long values are split by them, so a swapped argument compiles
     * silently. originalFileName comes last, after the two activity times.
     */
    public UploadedDriverFile(int fileId, long uploadedDate, String cardNumber, String driverFirstNames, String driverSurnames, long firstActivity, long lastActivity, String originalFileName) {
        this.fileId = fileId;
        this.uploadedDate = uploadedDate;
        this.cardNumber = cardNumber;
        this.driverFirstNames = driverFirstNames;
        this.driverSurnames = driverSurnames;
        this.firstActivity = firstActivity;
        this.lastActivity = lastActivity;
        this.originalFileName = originalFileName;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public long getUploadedDate() {
        return uploadedDate;
    }

    public void setUploadedDate(long uploadedDate) {
        this.uploadedDate = uploadedDate;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public long getFirstActivity() {
        return firstActivity;
    }

    public void setFirstActivity(long firstActivity) {
        this.firstActivity = firstActivity;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public String getDriverFirstNames() {
        return driverFirstNames;
    }

    public void setDriverFirstNames(String driverFirstNames) {
        this.driverFirstNames = driverFirstNames;
    }

    public String getDriverSurnames() {
        return driverSurnames;
    }

    public void setDriverSurnames(String driverSurnames) {
        this.driverSurnames = driverSurnames;
    }

}
