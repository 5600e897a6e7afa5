/*
 * Finds the smart card readers, builds the shared reader tree and map from them, and keeps a
 * background thread watching for reader and card changes. UpdateSmartCardReaders first closes and
 * removes the old readers, then gets terminals either through a serial PC/SC provider, when
 * jSerialComm reports a device, or through the default factory, optionally re-creating the
 * platform PC/SC context by reflection beforehand. For each listed terminal it adds a numbered
 * SmartCardReader to the static root and map, then starts or refreshes the change thread and
 * passes the root to the main window. The change thread compares terminal lists after each change
 * to add and remove readers, reports card insertions and removals, and on service errors calls
 * UpdateSmartCardReaders(true) again from its own thread. The static root, map and sizeerror flag
 * are shared between the UI thread and the change thread.
 */
package IxteNix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import ro.svt.comsmartcardio.Smartcardio;
import ro.svt.comsmartcardio.jSerialComm;

/**
 * One instance drives the updates, while the reader tree root and the map are static so other code
 * can read them through the class.
 */
public final class SmartCardReaders {
    TerminalFactory factory;
    /**
     * Static root node whose children are the current SmartCardReader nodes; the tree view and
     * getSmartCardValues both read it.
     */
    private static SmartCardReader root;
    CardTerminals terminals = null;
    List<CardTerminal> terminallist = null; 
    /**
     * Holds the readers added here, keyed by each reader's card number string.
     */
    public static HashMap map = new HashMap();
    private SmartCardReaderChange cardchange;
    private Thread cardchangeThread;
    /**
     * Set when the change thread meets an error it cannot recover from; while set, the watch loop
     * exits and the change thread shows a warning.
     */
    private static boolean sizeerror;
    /**
     * True when jSerialComm found a serial device during the last update, which selects the serial
     * PC/SC provider.
     */
    private boolean comsmartcardio;
    
    SmartCardReaders() {
        // The root must exist before the first update, because CloseAllCardReaders reads its
        // children.
        root= new SmartCardReader();
        UpdateSmartCardReaders();
    }
    
    public void UpdateSmartCardReaders() {
        UpdateSmartCardReaders(false);
    }
        
    public void UpdateSmartCardReaders(boolean reinitialize) {
        boolean noreader=false;
        // Old readers are closed and removed before terminals are listed again, so a new reader
        // never shares the tree with the one it replaces.
        CloseAllCardReaders();
        comsmartcardio = jSerialComm.getFirstDevice() != null;
        // The platform context is re-created only when a reinitialize is asked for and no serial
        // device is present; this branch skips the factory setup below and relies on the factory
        // and list that ReinitializeService leaves.
        if (reinitialize && ! comsmartcardio)
            noreader = ReinitializeService(comsmartcardio);
        else {
                try {
                    if (comsmartcardio) {
                        Main.getLogger().info("Trying comsmartcardio");
                        // The provider is added before asking for the "COM2PCSC" factory, which
                        // this call looks up by provider name.
                        Security.addProvider(new Smartcardio()); 
                        factory = TerminalFactory.getInstance("PC/SC", null, "COM2PCSC");
                    }
                    else {
                        Main.getLogger().info("get Default terminal factory.");
                        factory = TerminalFactory.getDefault();
                    }
                } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
                    Main.getLogger().error(null, ex);
                    // A missing algorithm or provider falls back to the platform default factory.
                    factory = TerminalFactory.getDefault();
                }
                
                try {
                    terminals = factory.terminals();
                    if ( terminals == null)
                        noreader = true;
                    else {
                        terminallist = terminals.list();
                        if (terminallist.isEmpty())
                            noreader = true;
                    }
                }  catch(CardException ex) {
                    // The PC/SC error name comes from the cause's message: no readers only sets
                    // noreader, a stopped or missing service also shows a critical message, and
                    // any other error is logged and reported as unknown.
                    switch ( ex.getCause().getMessage()) {
                        case "SCARD_E_NO_READERS_AVAILABLE":
                            noreader = true;
                            break;
                        case "SCARD_E_NO_SERVICE":
                        case "SCARD_E_SERVICE_STOPPED":
                            noreader = true;
                            Main.setMessage(Messages.MessageType.Critical,Main.messages.getString("SmartCardReaderServiceStopped"));
                            break;
                        default:
                            Main.getLogger().error(null, ex);
                            Main.setMessage(Messages.MessageType.Error, Main.messages.getString("SmartCardReaderUnknownError"));
                            break;
                    }
                } catch (ro.svt.comsmartcardio.Smartcardio.EstablishContextException ex)  {
                    noreader = true;
                 } 
        }
        // With no readers, no nodes are added and no change thread is started or refreshed.
        if (noreader){
            Main.setMessage(Messages.MessageType.Critical, Main.messages.getString("NoSmartCardReader"));
        }
        else {
            Main.getLogger().info("Smart card reader count :"+terminallist.size());
            // Readers are numbered from 1 in list order, so three terminals get indices 1, 2 and
            // 3.
            int i=1;
            for (CardTerminal t : terminallist) { 
               SmartCardReader cardreader = new SmartCardReader(t,i);
               i++;
               map.put(cardreader.getCardnumberString(),cardreader);
               root.add(cardreader);
            }
            // The change thread gets the terminals and list found here, so it must run after they
            // are set.
            UpdateCardChangeThread();
            if (Main.MainWindow != null )
                Main.MainWindow.UpdateSmartCardReaders(getRoot());
        }   
    }
    
    /**
     * Re-creates the PC/SC context by reflection and lists the terminals again; it returns true
     * when no readers are usable, either because the new list is empty or because an error was
     * caught. Its caller in UpdateSmartCardReaders passes comsmartcardio only when that is false,
     * so that call takes the platform classes.
     */
    private boolean ReinitializeService(boolean jnasmartcardio) { 
        try {                  
            Main.getLogger().info("Reinitializing Smart Card Service.");
            Class pcscterminal;
            if (jnasmartcardio)
                pcscterminal = Class.forName("ro.svt.comsmartcardio.Smartcardio");
            else 
                pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
            // The private contextId field of the terminals class is opened so it can be replaced
            // with a new context below.
            Field contextId = pcscterminal.getDeclaredField("contextId");
            contextId.setAccessible(true);
            Class pcsc;
            if (jnasmartcardio)
                pcsc = Class.forName("jnasmartcardio.PCSC");
            else 
                pcsc = Class.forName("sun.security.smartcardio.PCSC");
            Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[] { Integer.TYPE });
            SCardEstablishContext.setAccessible(true);

            Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
            SCARD_SCOPE_USER.setAccessible(true);
            // Establishes a new context with the PCSC class's SCARD_SCOPE_USER value and stores
            // the returned long in contextId.
            long newId = (Long)SCardEstablishContext.invoke(pcsc, new Object[] { Integer.valueOf(SCARD_SCOPE_USER.getInt(pcsc)) });
            contextId.setLong(pcscterminal, newId);
            factory = TerminalFactory.getDefault();
            // The factory and terminals are taken again after the context is replaced, so the new
            // objects use the new context.
            terminals = factory.terminals();

            Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
            fieldTerminals.setAccessible(true);
            Class classMap = Class.forName( "java.util.Map" );
            Method clearMap = classMap.getDeclaredMethod("clear");
            // Empties the Map held in the terminals field through the Map interface's clear
            // method, so list() below builds its terminal entries afresh.
            clearMap.invoke(fieldTerminals.get(terminals));
            terminallist = terminals.list();
                return terminallist.isEmpty();
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | NoSuchMethodException | SecurityException ex) {
            // Reflection failures are logged at info level and end at the final return true, which
            // reports no reader.
            Main.getLogger().info("ReinitializeService exception",ex);
        } catch (CardException ex) { 
            // Only no readers returns at once; the listed service errors log just their message,
            // other card errors log the whole exception, and both fall through to return true.
            switch ( ex.getCause().getMessage()) {
                case "SCARD_E_NO_READERS_AVAILABLE":
                    Main.getLogger().warn("SCARD_E_NO_READERS_AVAILABLE");
                    return true;
                case "SCARD_E_UNKNOWN_READER":
                case "SCARD_E_NO_SERVICE":
                case "SCARD_E_SYSTEM_CANCELLED":
                case "SCARD_E_SERVICE_STOPPED":
                case "Unknown error 0x6c6":
                case "SCARD_E_INSUFFICIENT_BUFFER":
                    Main.getLogger().error(ex.getCause().getMessage());
                    break;
                default:
                    Main.getLogger().error(null, ex);
                    break;
            }
        } catch (InvocationTargetException ex) {
            // A failure inside SCardEstablishContext waits five seconds before returning true,
            // which slows down repeated reinitialize calls made by the change thread.
            Main.getLogger().error("InvocationTargetException while invoking PCSC restart functionality. Wait 5 seconds.");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }
      

    /**
     * Starts a change thread unless one is still running. A running thread keeps its loop and just
     * receives the new terminals and list. The change thread itself, which calls this after a
     * service error and then ends, gets a new thread. Clearing sizeerror first keeps the new or
     * running loop from stopping at once.
     */
    public void UpdateCardChangeThread() {
        sizeerror = false;
        if ( cardchangeThread == null || !cardchangeThread.isAlive() || cardchangeThread == Thread.currentThread()) {  
          if (cardchangeThread != null)
            cardchangeThread.interrupt();
          cardchange = new SmartCardReaderChange(terminals,terminallist);
          cardchangeThread = new Thread(cardchange);
          // The start time in the name tells successive change threads apart in logs.
          cardchangeThread.setName("Card Change Thread "+new Date().toString());
          cardchangeThread.start();
        } else {
            cardchange.setTerminals(terminals);
            cardchange.setTerminallist(terminallist);
        }
    }
    
    /**
     * Closes every reader before emptying the tree. This runs before the terminals are listed
     * again, so the serial terminals closed are those of the previous update, and platform
     * terminals from the default factory are left as they are.
     */
    public void CloseAllCardReaders() {
        // The count is read once before the loop, and Close runs on every child before all are
        // removed together.
        int count = root.getChildCount();
        if (count > 0) {
            for (int i=0 ; i<count; i++) 
                ((SmartCardReader)root.getChildAt(i)).Close();
            root.removeAllChildren();
            if (Main.MainWindow != null )
                Main.MainWindow.UpdateSmartCardReaders(root);
        }
        // Only the serial provider's terminals are closed explicitly, and a failing close is
        // logged without stopping the update.
        if (terminals instanceof ro.svt.comsmartcardio.Smartcardio.comCardTerminals)
            try {
                ((ro.svt.comsmartcardio.Smartcardio.comCardTerminals)terminals).close();
            } catch (ro.svt.comsmartcardio.Smartcardio.comPCSCException ex) {
                Main.getLogger().error(null,ex);
            }
    }

    public static SmartCardReader getRoot() {
        return root;
    }
    
    /**
     * Watches one CardTerminals object for changes; UpdateCardChangeThread can swap its terminals
     * and list through the setters while it runs.
     */
    public class SmartCardReaderChange implements Runnable {
        private CardTerminals terminals;
        private List<CardTerminal> terminallist;
        SmartCardReaderChange(CardTerminals terminals, List<CardTerminal> terminallist ) {
                this.terminals = terminals;
                this.terminallist = terminallist;
                if (Main.MainWindow != null )                
                    Main.MainWindow.SetInformationText("");                
        }

        @Override
        public void run() {
            try { 
                List<CardTerminal> newterminallist;
                List<CardTerminal> connectedterminals;
                List<CardTerminal> removedterminals;
                // The loop runs while there is a non-empty list and no sizeerror; a null or empty
                // list ends the thread without a warning.
                while ( terminallist != null && !terminallist.isEmpty()  && !isSizeerror() ) {
                    if ( terminals == null)
                        continue;

                    // A one second timeout returns false when nothing changed, so the loop
                    // condition is checked again at least once a second.
                    if ( ! terminals.waitForChange(1000)) 
                        continue;
                    Main.getLogger().info("Card Change Occured.");
                    // Two copies of the current list are made because one serves as the new
                    // baseline and the other is cut down to the connected set.
                    newterminallist = new LinkedList(terminals.list()); //get all smartcard reader names
                    connectedterminals = new LinkedList(terminals.list()); //get all smartcard reader names
                    removedterminals = new LinkedList(terminallist); 

                    // The difference runs both ways: an old list [A, B] and new list [B, C] give
                    // connected [C] and removed [A].
                    connectedterminals.removeAll(removedterminals); //newly connected smart card readers
                    removedterminals.removeAll(newterminallist); //disconnected smartcard readers
                    //Look through newly connected smart card readers
                    for (CardTerminal cj:connectedterminals) {
                        Main.getLogger().info("Smart card reader connected: "+cj.getName());
                        // The stored list is replaced before the reader is added, so the next pass
                        // compares against the list that already contains this terminal.
                        setTerminallist(newterminallist); //update list so we wont catch the same change again
                        // A new reader is numbered one above the index of the tree's last leaf, so
                        // it follows the readers already shown.
                        SmartCardReader cardreader = new SmartCardReader(cj, ((SmartCardReader)root.getLastLeaf()).getIndex()+1);
                        map.put(cardreader.getCardnumberString(),cardreader);
                        root.add(cardreader);
                        if (Main.MainWindow != null )
                            Main.MainWindow.UpdateSmartCardReaders(getRoot());                    
                    }
                    //Look through removed  smart card readers
                    for (CardTerminal cj:removedterminals) {
                        Main.getLogger().info("Smart card reader removed: "+cj.getName());
                        // Removed readers are looked up by terminal name in SmartCardReader's map
                        // and dropped from it; the node is removed only if the root still holds
                        // it.
                        SmartCardReader smartcard = (SmartCardReader)SmartCardReader.map.get(cj.getName());
                        setTerminallist(newterminallist); 
                        SmartCardReader.map.remove(cj.getName());
                        if (root.isNodeChild(smartcard)) { 
                            root.remove(smartcard);
                            if (Main.MainWindow != null )
                                Main.MainWindow.UpdateSmartCardReaders(getRoot());
                        }
                    }
                    //Look for card insert smart card readers
                    for (CardTerminal cj: terminals.list(CardTerminals.State.CARD_INSERTION)) {
                        Main.getLogger().info("Card Inserted :"+cj.getName());
                        SmartCardReader smartcard = (SmartCardReader)SmartCardReader.map.get(cj.getName());
                        if (smartcard != null) {
                            smartcard.CardInserted();
                            Main.Mainconnection.AddCompanyCardChange(smartcard);
                        } else
                            Main.getLogger().error("Card not in the terminal list map:"+cj.getName());
                    }
                    //Look for card removed smart card readers
                    for (CardTerminal cj: terminals.list(CardTerminals.State.CARD_REMOVAL)) {
                        Main.getLogger().info("Card Removed :"+cj.getName());
                        SmartCardReader smartcard = (SmartCardReader)SmartCardReader.map.get(cj.getName());
                        if (smartcard != null) {
                            smartcard.CardRemoved();
                            Main.Mainconnection.AddCompanyCardChange(smartcard);
                        } else 
                            Main.getLogger().error("Card not in the terminal list map:"+cj.getName());
                    }
                }
            } catch (CardException ex) {
                // Service and reader errors log a warning and rebuild everything through
                // UpdateSmartCardReaders(true), which starts a fresh change thread because this
                // thread is the current one; the return then skips the warning below.
                switch ( ex.getCause().getMessage()) {
                    case "SCARD_E_SERVICE_STOPPED":
                    case "SCARD_E_NO_READERS_AVAILABLE":
                    case "SCARD_E_NO_SERVICE":
                    case "SCARD_E_INSUFFICIENT_BUFFER":
                    case "SCARD_E_UNKNOWN_READER":
                    case "SCARD_E_SYSTEM_CANCELLED":
                        Main.getLogger().warn(ex.getCause().getMessage());
                        UpdateSmartCardReaders(true);
                        return;
                    // This error and any unlisted card error set sizeerror, so the warning below
                    // is shown and the next change thread started by an update clears it again.
                    case "Unknown error 0x6c6":
                        Main.getLogger().error(ex.getCause().getMessage());
                        sizeerror=true;
                        break;
                    default:
                        Main.getLogger().error(null, ex);
                        sizeerror=true;
                        break;
                }
            } catch (Exception ex) {
                // Any other exception is only logged and ends the thread, and the warning appears
                // only if sizeerror was already set.
                Main.getLogger().error("SmartCardReaderChange", ex);
            }
            if (sizeerror) {
                Main.setMessage(Messages.MessageType.Warning, Main.messages.getString("CantDetectSmartcardChange"));
                if (Main.MainWindow != null )                
                    Main.MainWindow.SetInformationText(Main.messages.getString("CantDetectSmartcardChange"));                
            }
        }

        /**
         * Lets UpdateCardChangeThread hand new terminals to a running loop without starting
         * another thread.
         */
        public void setTerminals(CardTerminals terminals) {
            this.terminals = terminals ;
        }

        public void setTerminallist(List<CardTerminal> terminallist) {
            this.terminallist = terminallist ;
        }          
    }
    
    
    /**
     * Counts the readers under the root: index 0 holds all readers, 1 known company cards, 2
     * unknown company cards, 3 readers not holding a company card. For example, three readers with
     * one known card and two non-company cards give {3, 1, 0, 2}; counts are Java bytes, so a
     * count above 127 wraps to a negative value.
     */
    public static byte[] getSmartCardValues() {
        byte[] ret = {0,0,0,0};
        Enumeration en = root.children();
        while (en.hasMoreElements()) {
            SmartCardReader reader =  (SmartCardReader)en.nextElement();
            ret[0]++;
            if (reader.isKnownCompanyCard())
                ret[1]++;
            if (reader.isUnknownCompanyCard())
                ret[2]++;
            if (reader.isNotCompanyCard())
                ret[3]++;
        }
        return ret;
    }

    
    /**
     * Read by the change loop on each pass and by other code checking whether change detection
     * stopped.
     */
    public static boolean isSizeerror() {
        return sizeerror;
    }
    
}
