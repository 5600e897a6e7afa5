/*
 * Holds a driver card holder's name, birth date and preferred language as plain mutable values.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.CardHolderName;

public class DriverCardHolderIdentification {
    private CardHolderName cardHolderName;
    /**
     * Both strings are kept exactly as given; no format check or parsing happens here.
     */
    private String cardHolderBirthDate;
    private String cardHolderPreferredLanguage;

    public DriverCardHolderIdentification(CardHolderName cardHolderName, String cardHolderBirthDate, String cardHolderPreferredLanguage) {
        this.cardHolderName = cardHolderName;
        this.cardHolderBirthDate = cardHolderBirthDate;
        this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
    }

    /**
     * Only the name gets a fresh empty object. Birth date and language stay null until set, so
     * readers must handle null for both.
     */
    public DriverCardHolderIdentification() {
        this.cardHolderName = new CardHolderName();
        this.cardHolderBirthDate = null;
        this.cardHolderPreferredLanguage = null;
    }

    public CardHolderName getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(CardHolderName cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardHolderBirthDate() {
        return cardHolderBirthDate;
    }

    public void setCardHolderBirthDate(String cardHolderBirthDate) {
        this.cardHolderBirthDate = cardHolderBirthDate;
    }

    public String getCardHolderPreferredLanguage() {
        return cardHolderPreferredLanguage;
    }

    public void setCardHolderPreferredLanguage(String cardHolderPreferredLanguage) {
        this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
    }
}
