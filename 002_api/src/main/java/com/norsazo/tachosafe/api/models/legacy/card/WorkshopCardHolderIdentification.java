/*
 * Groups a workshop's name and address with a card holder's name and preferred language as one
 * mutable data object, set through the constructor or the setters and read back unchanged through
 * the getters.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.Address;
import com.norsazo.tachosafe.api.models.legacy.CardHolderName;
import com.norsazo.tachosafe.api.models.legacy.Name;

public class WorkshopCardHolderIdentification {
    private Name workshopName;
    private Address workshopAddress;
    private CardHolderName cardHolderName;
    private String cardHolderPreferredLanguage;

    /**
     * Keeps the passed references as they are, so a null argument leaves that field null.
     */
    public WorkshopCardHolderIdentification(Name workshopName, Address workshopAddress, CardHolderName cardHolderName, String cardHolderPreferredLanguage) {
        this.workshopName = workshopName;
        this.workshopAddress = workshopAddress;
        this.cardHolderName = cardHolderName;
        this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
    }

    /**
     * Builds blank Name, Address and CardHolderName objects, so their getters return non-null
     * objects on a fresh instance. cardHolderPreferredLanguage stays null until it is set.
     */
    public WorkshopCardHolderIdentification() {
        this.workshopName = new Name();
        this.workshopAddress = new Address();
        this.cardHolderName = new CardHolderName();
        this.cardHolderPreferredLanguage = null;
    }

    public Name getWorkshopName() {
        return workshopName;
    }

    public void setWorkshopName(Name workshopName) {
        this.workshopName = workshopName;
    }

    public Address getWorkshopAddress() {
        return workshopAddress;
    }

    public void setWorkshopAddress(Address workshopAddress) {
        this.workshopAddress = workshopAddress;
    }

    public CardHolderName getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(CardHolderName cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardHolderPreferredLanguage() {
        return cardHolderPreferredLanguage;
    }

    public void setCardHolderPreferredLanguage(String cardHolderPreferredLanguage) {
        this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
    }
}
