/*
 * Holds a driver's personal and card identification details: names, birth date, preferred
 * language, licence and card numbers, issuing state and authority, and the card's issue,
 * validity-start and expiry values. It can be built empty and filled through setters, or filled
 * all at once through the eleven-argument constructor.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class DriverInfo {
    private String firstNames;
    private String lastName;
    /**
     * Kept as text, unlike issueDate, validityBegin and expiryDate, which are longs, so the two
     * kinds of date cannot be compared directly without converting one.
     */
    private String birthDate;
    private String preferredLanguage;
    private String drivingLicenceNumber;
    private String cardNumber;
    private String issuingMemberState;
    private String issuingAuthorityName;
    /**
     * Issue, validity-start and expiry values are stored as given; nothing enforces that issue is
     * not after validity start or that validity start is not after expiry.
     */
    private long issueDate;
    private long validityBegin;
    private long expiryDate;

    /**
     * Leaves every String field null and every long field 0, so callers must not assume any field
     * is set after using this constructor.
     */
    public DriverInfo() {

    }

    /**
     * The first eight arguments are all Strings and the last three are all longs, so swapping two
     * arguments of the same type compiles and silently stores values in the wrong fields.
     */
    public DriverInfo(String firstNames, String lastName, String birthDate, String preferredLanguage, String drivingLicenceNumber, String cardNumber, String issuingMemberState, String issuingAuthorityName, long issueDate, long validityBegin, long expiryDate) {
        this.firstNames = firstNames;
        this.lastName = lastName;
        this.birthDate = birthDate;
        this.preferredLanguage = preferredLanguage;
        this.drivingLicenceNumber = drivingLicenceNumber;
        this.cardNumber = cardNumber;
        this.issuingMemberState = issuingMemberState;
        this.issuingAuthorityName = issuingAuthorityName;
        this.issueDate = issueDate;
        this.validityBegin = validityBegin;
        this.expiryDate = expiryDate;
    }

    public String getFirstNames() {
        return firstNames;
    }

    public void setFirstNames(String firstNames) {
        this.firstNames = firstNames;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public String getDrivingLicenceNumber() {
        return drivingLicenceNumber;
    }

    public void setDrivingLicenceNumber(String drivingLicenceNumber) {
        this.drivingLicenceNumber = drivingLicenceNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getIssuingMemberState() {
        return issuingMemberState;
    }

    public void setIssuingMemberState(String issuingMemberState) {
        this.issuingMemberState = issuingMemberState;
    }

    public String getIssuingAuthorityName() {
        return issuingAuthorityName;
    }

    public void setIssuingAuthorityName(String issuingAuthorityName) {
        this.issuingAuthorityName = issuingAuthorityName;
    }

    public long getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(long issueDate) {
        this.issueDate = issueDate;
    }

    public long getValidityBegin() {
        return validityBegin;
    }

    public void setValidityBegin(long validityBegin) {
        this.validityBegin = validityBegin;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }
}
