/*
 * Holds an address string together with a one-byte code page. The no-argument constructor starts
 * with code page 0 and a null address, and either field can be set on its own.
 */
package com.norsazo.tachosafe.api.models.legacy;

/** Holds address information. */
public class Address {

    private byte codePage;
    private String address;

    public Address() {codePage = 0; address = null;}

    public Address(byte codePage, String address) {
        this.codePage = codePage;
        this.address = address;
    }

    public byte getCodePage() {
        return codePage;
    }

    public void setCodePage(byte codePage) {
        this.codePage = codePage;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

}
