package IxteNix;

import java.util.Comparator;

/**
 * One message of the message table: its type, text and time, and the company and terminal it
 * belongs to (either may be null).
 */
public class Messages {

    /**
     * The names are also keys of the language bundle.
     */
    public enum MessageType {
        Success, Info, Warning, Error, Critical
    }

    private final MessageType type;
    private final String message;
    private final long timestamp;
    private final Company company;
    private final Terminal term;

    public Messages(MessageType type, String msg, Company company) {
        this(type, msg, company, null);
    }

    public Messages(MessageType type, String msg, Company company, Terminal term) {
        this.type = type;
        this.message = msg;
        this.company = company;
        this.term = term;
        this.timestamp = System.currentTimeMillis();
    }

    public MessageType gettype() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public Company getCompany() {
        return company;
    }

    public Terminal getTerm() {
        return term;
    }

    /**
     * Newest message first.
     */
    public static class MessagesComparator implements Comparator<Messages> {

        @Override
        public int compare(Messages m1, Messages m2) {
            return Long.compare(m2.getTimestamp(), m1.getTimestamp());
        }
    }
}
