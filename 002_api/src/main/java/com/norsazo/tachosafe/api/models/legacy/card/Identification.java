/*
 * Bundles one card identification with both a driver and a workshop card-holder identification
 * under an integer id. Both DriverCard and WorkshopCard hold this same type.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

public class Identification {
    private int id;
    private CardIdentification cardIdentification;
    private DriverCardHolderIdentification driverCardHolderIdentification;
    private WorkshopCardHolderIdentification workshopCardHolderIdentification;

    /**
     * Stores the arguments as given. Any part may be null, and nothing here checks which holder
     * part is filled.
     */
    public Identification(int id, CardIdentification cardIdentification, DriverCardHolderIdentification driverCardHolderIdentification, WorkshopCardHolderIdentification workshopCardHolderIdentification) {
        this.id = id;
        this.cardIdentification = cardIdentification;
        this.driverCardHolderIdentification = driverCardHolderIdentification;
        this.workshopCardHolderIdentification = workshopCardHolderIdentification;
    }

    /**
     * Creates all three parts as fresh empty objects, so each getter returns a non-null object
     * until a setter stores null.
     */
    public Identification() {
        this.id = 0;
        this.cardIdentification = new CardIdentification();
        this.driverCardHolderIdentification = new DriverCardHolderIdentification();
        this.workshopCardHolderIdentification = new WorkshopCardHolderIdentification();
    }

    public int getId() {
        return id;
    }

    /**
     * Sets the same id field; only the parameter name differs from the getter.
     */
    public void setId(int identificationId) {
        this.id = identificationId;
    }

    public CardIdentification getCardIdentification() {
        return cardIdentification;
    }

    public void setCardIdentification(CardIdentification cardIdentification) {
        this.cardIdentification = cardIdentification;
    }

    public DriverCardHolderIdentification getDriverCardHolderIdentification() {
        return driverCardHolderIdentification;
    }

    public void setDriverCardHolderIdentification(DriverCardHolderIdentification driverCardHolderIdentification) {
        this.driverCardHolderIdentification = driverCardHolderIdentification;
    }

    public WorkshopCardHolderIdentification getWorkshopCardHolderIdentification() {
        return workshopCardHolderIdentification;
    }

    public void setWorkshopCardHolderIdentification(WorkshopCardHolderIdentification workshopCardHolderIdentification) {
        this.workshopCardHolderIdentification = workshopCardHolderIdentification;
    }
}
