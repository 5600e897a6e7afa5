/*
 * Describes one uploaded vehicle-unit file as a listing entry: file id, upload time, vehicle
 * registration number, first and last activity times, and original file name. Its single
 * all-values constructor gives each instance every field, and a setter exists for each field.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class UploadedTachoFile {

    private int fileId;
    private long uploadedDate;
    /**
     * The registration number is stored exactly as given, with no trimming or case change.
     */
    private String registrationNumber;
    private long firstActivity;
    private long lastActivity;
    private String originalFileName;

    /**
     * uploadedDate, firstActivity and lastActivity are all long, so their positions (second,
     * fourth and fifth) must be kept. Nothing checks that the first activity precedes the last.
     */
    public UploadedTachoFile(int fileId, long uploadedDate, String registrationNumber, long firstActivity, long lastActivity, String originalFileName) {
        this.fileId = fileId;
        this.uploadedDate = uploadedDate;
        this.registrationNumber = registrationNumber;
        this.firstActivity = firstActivity;
        this.lastActivity = lastActivity;
        this.originalFileName = originalFileName;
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

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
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

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }
}
