// Stand-in for ro.svt.comsmartcardio.Smartcardio, the java.security.Provider of the serial smart card reader
// library (no registry serves it). It offers the TerminalFactory type "PC/SC" under the provider name
// "COM2PCSC"; its terminals are the simulated readers configured through jSerialComm (see SmartCardReader).
package ro.svt.comsmartcardio;

import java.io.File;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class Smartcardio extends Provider {

    private static final long POLL = 100;

    public Smartcardio() {
        super("COM2PCSC", "1.0", "Smart card readers on serial ports (simulated)");
        put("TerminalFactory.PC/SC", Factory.class.getName());
    }

    /** A CardException whose cause carries the PC/SC code name as its message, as PC/SC providers report. */
    static CardException error(String code) {
        return new CardException(code, new comPCSCException(code));
    }

    public static final class Factory extends TerminalFactorySpi {
        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            if (jSerialComm.getFirstDevice() == null)
                throw new EstablishContextException("No serial smart card reader found");
            return new comCardTerminals();
        }
    }

    /** The readers of one context. list() hands out the same reader objects for as long as they stay configured. */
    public static class comCardTerminals extends CardTerminals {
        private final Map<File, SmartCardReader> readers = new HashMap<>();
        private List<CardTerminal> listed;
        private Set<CardTerminal> present;
        private List<CardTerminal> inserted = new ArrayList<>();
        private List<CardTerminal> removed = new ArrayList<>();
        private volatile boolean closed;

        comCardTerminals() {
            listed = current();
            present = present(listed);
        }

        private synchronized List<CardTerminal> current() {
            List<CardTerminal> list = new ArrayList<>();
            for (File device : jSerialComm.getDevices())
                list.add(readers.computeIfAbsent(device, d -> new SmartCardReader(d, readers.size() + 1)));
            return list;
        }

        private static Set<CardTerminal> present(List<CardTerminal> list) {
            Set<CardTerminal> set = new HashSet<>();
            for (CardTerminal t : list)
                if (((SmartCardReader) t).image() != null)
                    set.add(t);
            return set;
        }

        @Override
        public synchronized List<CardTerminal> list(State state) throws CardException {
            List<CardTerminal> all = current();
            switch (state) {
                case CARD_INSERTION:
                    return Collections.unmodifiableList(new ArrayList<>(inserted));
                case CARD_REMOVAL:
                    return Collections.unmodifiableList(new ArrayList<>(removed));
                case CARD_PRESENT:
                case CARD_ABSENT:
                    List<CardTerminal> list = new ArrayList<>();
                    Set<CardTerminal> now = present(all);
                    for (CardTerminal t : all)
                        if (now.contains(t) == (state == State.CARD_PRESENT))
                            list.add(t);
                    return Collections.unmodifiableList(list);
                default:
                    return Collections.unmodifiableList(all);
            }
        }

        /**
         * Polls the card images until a card is inserted or removed, or a reader comes or goes, since the
         * previous call (or since this context was made). A reader that is gone reports no card removal. After close() it only waits out the timeout.
         */
        @Override
        public boolean waitForChange(long timeout) throws CardException {
            if (timeout < 0)
                throw new IllegalArgumentException("timeout must not be negative");
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                if (!closed && changed())
                    return true;
                long left = timeout == 0 ? POLL : end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                try {
                    Thread.sleep(Math.min(POLL, left));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw error("SCARD_E_CANCELLED");
                }
            }
        }

        private synchronized boolean changed() {
            List<CardTerminal> all = current();
            Set<CardTerminal> now = present(all);
            inserted = new ArrayList<>();
            removed = new ArrayList<>();
            for (CardTerminal t : all)
                if (now.contains(t) && !present.contains(t))
                    inserted.add(t);
            for (CardTerminal t : present)
                if (!now.contains(t) && all.contains(t))
                    removed.add(t);
            boolean change = !all.equals(listed) || !inserted.isEmpty() || !removed.isEmpty();
            listed = all;
            present = now;
            return change;
        }

        public void close() throws comPCSCException {
            closed = true;
        }
    }

    /** Thrown when no context can be established, i.e. no serial reader is there. */
    public static class EstablishContextException extends RuntimeException {
        public EstablishContextException(String message) {
            super(message);
        }
    }

    /** A PC/SC error; its message is the PC/SC code name, e.g. "SCARD_W_REMOVED_CARD". */
    public static class comPCSCException extends CardException {
        public comPCSCException(String code) {
            super(code);
        }
    }
}
