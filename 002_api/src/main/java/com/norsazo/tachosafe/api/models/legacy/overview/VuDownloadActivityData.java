/*
 * Holds who downloaded and when: a downloading time as a long, a FullCardNumber, and a Name for a
 * company or workshop. Unlike the record classes it has no id or parentId field, and Overview
 * holds one instance of it.
 */
package com.norsazo.tachosafe.api.models.legacy.overview;

import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
import com.norsazo.tachosafe.api.models.legacy.Name;

public class VuDownloadActivityData {
    private long downloadingTime;
    private FullCardNumber fullCardNumber;
    private Name companyOrWorkshopName;


    /**
     * Zero time with fresh empty FullCardNumber and Name; this is the state Overview's no-arg
     * constructor starts from.
     */
    public VuDownloadActivityData() {
        downloadingTime = 0;
        fullCardNumber = new FullCardNumber();
        companyOrWorkshopName = new Name();
    }

    /**
     * Stores the given references as they are, so passing null leaves the matching getter
     * returning null.
     */
    public VuDownloadActivityData(long downloadingTime, FullCardNumber fullCardNumber, Name companyOrWorkshopName) {
        this.downloadingTime = downloadingTime;
        this.fullCardNumber = fullCardNumber;
        this.companyOrWorkshopName = companyOrWorkshopName;
    }

    public long getDownloadingTime() {
        return downloadingTime;
    }

    public void setDownloadingTime(long downloadingTime) {
        this.downloadingTime = downloadingTime;
    }

    public FullCardNumber getFullCardNumber() {
        return fullCardNumber;
    }

    public void setFullCardNumber(FullCardNumber fullCardNumber) {
        this.fullCardNumber = fullCardNumber;
    }

    public Name getCompanyOrWorkshopName() {
        return companyOrWorkshopName;
    }

    public void setCompanyOrWorkshopName(Name companyOrWorkshopName) {
        this.companyOrWorkshopName = companyOrWorkshopName;
    }
}
