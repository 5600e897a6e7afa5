/*
 * Groups a surname and first names, each held as a Name, and renders them first names first. The
 * no-argument constructor starts both as new Name objects, while the other constructor and the
 * setters store whatever they are given.
 */
package com.norsazo.tachosafe.api.models.legacy;

/** Holds cardholder related information. */

public class CardHolderName {
    private Name holderSurname;
    private Name holderFirstNames;

    public CardHolderName(Name holderSurname, Name holderFirstNames) {
        this.holderSurname = holderSurname;
        this.holderFirstNames = holderFirstNames;
    }

    public CardHolderName() {
        this.holderSurname = new Name();
        this.holderFirstNames = new Name();
    }

    public Name getHolderSurname() {
        return holderSurname;
    }

    public void setHolderSurname(Name holderSurname) {
        this.holderSurname = holderSurname;
    }

    public Name getHolderFirstNames() {
        return holderFirstNames;
    }

    public void setHolderFirstNames(Name holderFirstNames) {
        this.holderFirstNames = holderFirstNames;
    }

    @Override
    public String toString() {
        // Joins the two with a single space, so first names "A B" and surname "C" give "A B C".
        return holderFirstNames.getName() + " " + holderSurname.getName();
    }
}
