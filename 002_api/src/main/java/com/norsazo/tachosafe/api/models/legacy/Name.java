/*
 * Mutable holder pairing a code-page byte with a name string, with plain getters and setters.
 */
package com.norsazo.tachosafe.api.models.legacy;

public class Name {
     /// Code page of information.

    private byte codePage;

    private String name;

    /**
     * Defaults to code page 0 and a null name, so callers of getName must handle null.
     */
    public Name() {
        codePage = 0;
        name = null;
    }

    public Name(byte codePage, String name) {
        this.codePage = codePage;
        this.name = name;
    }

    public byte getCodePage() {
        return codePage;
    }

    public void setCodePage(byte codePage) {
        this.codePage = codePage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
