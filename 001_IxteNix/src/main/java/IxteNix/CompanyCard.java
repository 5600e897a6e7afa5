/*
 * Keeps one company smart card's identification data in memory and moves it between three byte
 * formats: a stored record read through a DataInputStream, a card identification block read from
 * the card, and an outgoing buffer built by GetUpdateCompanyCardData. Both constructors register
 * the object in the static map under the hex form of its 8-byte serial number. Each setter
 * compares the new value with the current one and, only on a difference, logs both values through
 * the owning company's logger and raises the change flag. Callers read isChange to learn whether
 * an update altered anything and reset it with setChange(false).
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class CompanyCard {

    /**
     * Shared registry of every constructed card, keyed by getCompanySerialNumberString(); a later
     * card with the same serial replaces the earlier entry.
     */
    public static HashMap map = new HashMap();
    private byte[] SerialNumber;
    private int companyid;
    private SmartCardReader reader;
    private byte cardIssuingMemberState;
    private String cardNumber;
    private String cardIssuingAuthorityName;
    private long cardIssueDate;
    private long cardValidityBegin;
    private long cardExpiryDate;
    private String companyName;
    private String companyAddress;
    private String cardHolderPreferredLanguage;
    private boolean change;

    /**
     * The serial is copied into a fresh 8-byte array, so a shorter serial is zero-padded and one
     * longer than 8 bytes makes arraycopy throw before the card is registered.
     */
    CompanyCard(byte[] serial, String number, int compid) {
        SerialNumber = new byte[8];
        System.arraycopy(serial, 0, SerialNumber, 0, serial.length);
        cardNumber = number;
        companyid = compid;
        map.put(getCompanySerialNumberString(), this);
    }

    /**
     * Reads the record in this order: 4-byte company id, 8-byte serial, 16-byte card number, three
     * 4-byte dates in seconds, 1 member-state byte, then four UTF-8 text lines; if any read fails
     * the error is logged and the card is neither registered nor marked.
     */
    CompanyCard(DataInputStream in) {
        try {
            companyid = in.readInt();
            SerialNumber = new byte[8];
            in.readFully(SerialNumber, 0, 8);
            byte[] cardnumber = new byte[16];
            in.readFully(cardnumber, 0, 16);
            cardNumber = new String(cardnumber);
            // The int is widened to long before multiplying, because seconds times 1000 overflow
            // an int: 1,700,000,000 s gives 1,700,000,000,000 ms only in long arithmetic.
            cardIssueDate = (long) in.readInt() * 1000;
            cardValidityBegin = (long) in.readInt() * 1000;
            cardExpiryDate = (long) in.readInt() * 1000;
            cardIssuingMemberState = in.readByte();
            BufferedReader InReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            cardIssuingAuthorityName = InReader.readLine().trim();
            companyName = InReader.readLine().trim();
            companyAddress = InReader.readLine().trim();
            cardHolderPreferredLanguage = InReader.readLine().trim();
            // Registration happens only after every field has been read, so a failed read leaves
            // no half-filled card in the map.
            map.put(getCompanySerialNumberString(), this);
            change = false;
        } catch (IOException | NullPointerException ex) {
            // A record that ends early fails here too: readLine gives null at its end.
            Main.getLogger().error(null, ex);
        }
    }

    /**
     * Block layout by offset: 0 member state, 1 card number (16), 17 authority name (36), 53 issue
     * date, 57 validity begin, 61 expiry (4 bytes each, seconds turned into milliseconds), 65
     * company name (36), 101 address (36), 137 language (2); the block must hold at least 139
     * bytes.
     */
    public void UpdateCompanyCardData(byte[] CardIdentification) {
        String cardnumber = new String(CardIdentification, 1, 16, StandardCharsets.US_ASCII);
        // The ASCII check on the card number gates the whole update; on failure no field is
        // touched and the change flag stays as it was.
        if (Globals.isASCII(cardnumber)) {
            int i = 0;
            setCardIssuingMemberState(CardIdentification[i]);
            i += 1;
            setCardNumber(cardnumber);
            i += 16;
            setCardIssuingAuthorityName(Globals.GetStringFromByteArray(CardIdentification, i, 36));
            i += 36;
            setCardIssueDate(Globals.ReadLongFromArrayLE(CardIdentification, i) * 1000);
            i += 4;
            setCardValidityBegin(Globals.ReadLongFromArrayLE(CardIdentification, i) * 1000);
            i += 4;
            setCardExpiryDate(Globals.ReadLongFromArrayLE(CardIdentification, i) * 1000);
            i += 4;
            setCompanyName(Globals.GetStringFromByteArray(CardIdentification, i, 36));
            i += 36;
            setCompanyAddress(Globals.GetStringFromByteArray(CardIdentification, i, 36));
            i += 36;
            setCardHolderPreferredLanguage(new String(CardIdentification, i, 2));
        } else {
            Company.getCompanybyId(companyid).getLogger().info("None ASCII character in company card number, not updated");
        }
    }

    /**
     * Builds 46 bytes plus the encoded lengths of the three texts: for authority "ABC", name "Co"
     * and address "X" that is 41 fixed bytes, then 3+1, 2+1, 1+1 and 2 language bytes, filling all
     * 52 exactly.
     */
    public byte[] GetUpdateCompanyCardData() {
        byte[] cardissuingauthorityname = cardIssuingAuthorityName.getBytes(StandardCharsets.UTF_8);
        byte[] companyname = companyName.getBytes(StandardCharsets.UTF_8);
        byte[] companyaddress = companyAddress.getBytes(StandardCharsets.UTF_8);
        int buffsize = 4 + 8 + 16 + 4 + 4 + 4 + 1 + cardissuingauthorityname.length + 1
                + companyname.length + 1 + companyaddress.length + 1 + 2;
        byte[] send = new byte[buffsize];
        int index = 0;
        Globals.WriteLongToArray(companyid, send, index);
        index += 4;
        System.arraycopy(SerialNumber, 0, send, index, 8);
        index += 8;
        byte[] cardnumber = cardNumber.getBytes();
        System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
        index += cardnumber.length;
        // New Java arrays are already zero, so this loop mostly moves index past the padding to
        // keep the dates at offset 28.
        if (cardnumber.length < 16) {
            int remaining = 16 - cardnumber.length;
            while (remaining > 0) {
                send[index++] = 0;
                remaining--;
            }
        }
        // Milliseconds go back to whole seconds and any fraction is dropped, e.g. 1,500 ms becomes
        // 1.
        Globals.WriteLongToArray(cardIssueDate / 1000, send, index);
        index += 4;
        Globals.WriteLongToArray(cardValidityBegin / 1000, send, index);
        index += 4;
        Globals.WriteLongToArray(cardExpiryDate / 1000, send, index);
        index += 4;
        send[index++] = cardIssuingMemberState;
        System.arraycopy(cardissuingauthorityname, 0, send, index, cardissuingauthorityname.length);
        index += cardissuingauthorityname.length;
        send[index++] = 0;
        System.arraycopy(companyname, 0, send, index, companyname.length);
        index += companyname.length;
        send[index++] = 0;
        System.arraycopy(companyaddress, 0, send, index, companyaddress.length);
        index += companyaddress.length;
        send[index++] = 0;
        byte[] cardholderpreferredlanguage = cardHolderPreferredLanguage.getBytes();
        // Exactly two language bytes are copied, so a language string that encodes to fewer than
        // two bytes makes arraycopy throw.
        System.arraycopy(cardholderpreferredlanguage, 0, send, index, 2);
        index += 2;
        return send;
    }

    /**
     * Returns the internal array itself; changing it changes this card's serial but not the key
     * already stored in the map.
     */
    public byte[] getCompanySerialNumber() {
        return SerialNumber;
    }

    /**
     * Final, so the key computed inside the constructors cannot come from an overriding method.
     */
    public final String getCompanySerialNumberString() {
        return Globals.getHexString(SerialNumber);
    }

    public String getCompanyCard() {
        return getCardNumber();
    }

    public int getCompanyid() {
        return companyid;
    }

    public SmartCardReader getReader() {
        return reader;
    }

    public void setReader(SmartCardReader reader) {
        this.reader = reader;
    }

    public byte getCardIssuingMemberState() {
        return cardIssuingMemberState;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardIssuingAuthorityName() {
        return cardIssuingAuthorityName;
    }

    public long getCardIssueDate() {
        return cardIssueDate;
    }

    public long getCardValidityBegin() {
        return cardValidityBegin;
    }

    public long getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getCardExpiryDateString() {
        return Globals.getFormatedDay(cardExpiryDate, false);
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public String getCardHolderPreferredLanguage() {
        return cardHolderPreferredLanguage;
    }

    /**
     * Every setter below follows this pattern: an equal value is ignored without logging, and a
     * different one is logged, stored and sets the change flag.
     */
    public void setCardIssuingMemberState(byte cardIssuingMemberState) {
        if (this.cardIssuingMemberState != cardIssuingMemberState) {
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardIssuingMemberState changed from " + this.cardIssuingMemberState + " to : " + cardIssuingMemberState);
            this.cardIssuingMemberState = cardIssuingMemberState;
            setChange(true);
        }
    }

    public void setCardNumber(String cardNumber) {
        // Null-safe comparison: null to null counts as unchanged, while null to a value, or a
        // value to null, counts as a change.
        if (((this.cardNumber == null) ? (cardNumber != null) : !this.cardNumber.equals(cardNumber))) {
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardNumber changed from " + this.cardNumber + " to : " + cardNumber);
            this.cardNumber = cardNumber;
            setChange(true);
        }
    }

    public void setCardIssuingAuthorityName(String cardIssuingAuthorityName) {
        if (((this.cardIssuingAuthorityName == null) ? (cardIssuingAuthorityName != null) : !this.cardIssuingAuthorityName.equals(cardIssuingAuthorityName))) {
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardIssuingAuthorityName changed from " + this.cardIssuingAuthorityName + " to : " + cardIssuingAuthorityName);
            this.cardIssuingAuthorityName = cardIssuingAuthorityName;
            setChange(true);
        }
    }

    public void setCardIssueDate(long cardIssueDate) {
        if (this.cardIssueDate != cardIssueDate) {
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardIssueDate changed from " + this.cardIssueDate + " to : " + cardIssueDate);
            this.cardIssueDate = cardIssueDate;
            setChange(true);
        }
    }

    public void setCardValidityBegin(long cardValidityBegin) {
        if (this.cardValidityBegin != cardValidityBegin) {
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardValidityBegin changed from " + this.cardValidityBegin + " to : " + cardValidityBegin);
            this.cardValidityBegin = cardValidityBegin;
            setChange(true);
        }
    }

    public void setCardExpiryDate(long cardExpiryDate) {
        if (this.cardExpiryDate != cardExpiryDate) {
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardExpiryDate changed from " + this.cardExpiryDate + " to : " + cardExpiryDate);
            this.cardExpiryDate = cardExpiryDate;
            setChange(true);
        }
    }

    public void setCompanyName(String companyName) {
        if (((this.companyName == null) ? (companyName != null) : !this.companyName.equals(companyName))) {
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard companyName changed from " + this.companyName + " to : " + companyName);
            this.companyName = companyName;
            setChange(true);
        }
    }

    public void setCompanyAddress(String companyAddress) {
        if (((this.companyAddress == null) ? (companyAddress != null) : !this.companyAddress.equals(companyAddress))) {
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard companyAddress changed from " + this.companyAddress + " to : " + companyAddress);
            this.companyAddress = companyAddress;
            setChange(true);
        }
    }

    public void setCardHolderPreferredLanguage(String cardHolderPreferredLanguage) {
        if (((this.cardHolderPreferredLanguage == null) ? (cardHolderPreferredLanguage != null) : !this.cardHolderPreferredLanguage.equals(cardHolderPreferredLanguage))) {
            Company.getCompanybyId(companyid).getLogger().info("CompanyCard cardHolderPreferredLanguage changed from " + this.cardHolderPreferredLanguage + " to : " + cardHolderPreferredLanguage);
            this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
            setChange(true);
        }
    }

    public boolean isChange() {
        return change;
    }

    /**
     * Nothing in this class clears the flag after an update; the stream constructor sets it false
     * and callers reset it here.
     */
    public void setChange(boolean change) {
        this.change = change;
    }

}
