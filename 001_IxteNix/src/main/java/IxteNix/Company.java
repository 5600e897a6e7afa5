/*
 * Models one company as a node in a Swing tree, so companies form a parent/child hierarchy and
 * each node carries its own terminals, company cards and driver cards. A company is built by
 * reading its id, admin id, two download intervals and name from a binary stream. It then
 * registers itself in two static lookup maps and creates its settings and its own logger. Most
 * operations come in pairs: one acts on this company's own list, and an "All" variant recurses
 * through the children depth-first. The settings drive download scheduling, the search for a free
 * smart card reader (which may climb to the mother company) and the deletion of stored files
 * already copied to the upload move directory.
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;

public final class Company extends DefaultMutableTreeNode {

    /**
     * Registry of every constructed company keyed by id, shared across all instances; a later
     * company with the same id replaces the earlier entry, and nothing in this class removes
     * entries.
     */
    public static HashMap idmap = new HashMap<>();
    /**
     * Registry keyed by the name read at construction; like idmap it is filled only by the
     * constructor, so renaming with setName does not re-key it.
     */
    public static HashMap namemap = new HashMap<>();

    private int id;
    private int adminid;

    /**
     * The name of the company.
     */
    private String name;
    /**
     * Array that stores the Terminals of this Company. This doesn't include
     * Terminals from other child companies.
     */
    private final ArrayList<Terminal> Terminals;
    private final ArrayList<CompanyCard> CompanyCards;
    private final ArrayList<DriverCard> DriverCards;

    /**
     * Created in the constructor after the stream is read; it supplies the directories, intervals
     * and download options used throughout the class.
     */
    private final CompanySettings settings;

    /**
     * Assigned last in the constructor, so getLogger falls back to the application logger while
     * this is still null.
     */
    public final Logger logger;

    /**
     * Reads in a fixed order: id, admin id, tachograph interval, card interval (four ints), then
     * the name as one text line. Values not reached before an IOException keep their defaults (80
     * and 18 days for the intervals, 0 for the ids, null for the name), and construction continues
     * with them.
     */
    Company(DataInputStream in) {
        int TachographDownloadDaysInterval = 80;
        int CardDownloadDaysInterval = 18;

        try {
            this.id = in.readInt();
            this.adminid = in.readInt();
            TachographDownloadDaysInterval = in.readInt();
            CardDownloadDaysInterval = in.readInt();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            this.name = reader.readLine();
        } catch (IOException ex) {
            // The logger field is not assigned yet at this point, so getLogger returns the
            // application-wide logger.
            getLogger().error(null, ex);
        }

        // Create the Terminal Object array.
        this.Terminals = new ArrayList<>();

        this.CompanyCards = new ArrayList<>();

        this.DriverCards = new ArrayList<>();

        // Registration happens even after a failed read, so a partly read company can appear under
        // id 0 or a null name.
        Company.idmap.put(this.id, this);
        Company.namemap.put(this.name, this);

        // Create the Company Settings.
        this.settings = new CompanySettings(this, TachographDownloadDaysInterval, CardDownloadDaysInterval);

        this.logger = Main.CreateLogger("com.norsazo.Tachosafe." + this.name, this.settings.getTempDirectory());

    }

    /**
     * Tree label: the name alone for a leaf, "Name (n)" when every descendant is a direct child,
     * otherwise "Name (direct/total)". Example: two children, one of which has three children of
     * its own, gives allchildrensize 5 and the label "Name (2/5)".
     */
    @Override
    public String toString() {
        if (this.children != null && this.children.size() > 0) {
            int allchildrensize = this.getAllChildCompanies().size();
            if (allchildrensize == this.children.size()) {
                return this.name + " (" + this.children.size() + ")";
            }
            return this.name + " (" + this.children.size() + "/" + allchildrensize + ")";
        }
        return this.name;
    }

    /**
     * Returns null when no company was registered under this id.
     */
    public static Company getCompanybyId(int id) {
        return (Company)Company.idmap.get(id);
    }

    public static Company getCompanybyName(String name) {
        return (Company)Company.namemap.get(name);
    }

    /**
     * Returns a snapshot of the registered names sorted case-insensitively; later changes to
     * namemap do not affect the returned array.
     */
    public static String[] getAllCompaniNames() {
        List< String> companykey = new ArrayList<>(Company.namemap.keySet());
        Collections.sort(companykey, String.CASE_INSENSITIVE_ORDER);

        return companykey.toArray(new String[0]);
    }

    /**
     * Detaches all direct child companies from this node, then invokes finalize and logs anything
     * it throws; the company stays in idmap and namemap.
     */
    public void clear() {
        if (!this.isLeaf()) {
            this.removeAllChildren();
        }

        try {
            this.finalize();
        } catch (Throwable ex) {
            this.getLogger().error(null, ex);
        }
    }

    /**
     * Returns the company's own logger, or the application logger while the company's own is
     * unset, as during construction.
     */
    public Logger getLogger() {
        if (this.logger == null) {
            return Main.getLogger();
        }
        return this.logger;
    }

    public int getId() {
        return this.id;
    }

    public int getAdminid() {
        return this.adminid;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Changes only the field; the namemap key and the logger name keep the name read at
     * construction.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Collects every descendant, not just direct children, in depth-first pre-order: each child is
     * followed by its own descendants. This company itself is not included, and a leaf yields an
     * empty list.
     */
    public ArrayList<Company> getAllChildCompanies() {
        ArrayList<Company> childcompanies  = new ArrayList<>();
        if (!this.isLeaf()) {
            this.children.forEach((company) -> {
                childcompanies.add((Company) company);
                childcompanies.addAll(((Company) company).getAllChildCompanies());
            });
        }

        return childcompanies;
    }

    public void addChildCompany(Company comp) {
        this.add(comp);
    }

    /**
     * Sorts only the direct children in place by name, ignoring case, which reorders the node's
     * position among siblings in the tree.
     */
    public void sortChildCompanys(){
        if(this.children != null){
            Collections.sort(this.children, Company.CompanyComparator());
        }
    }
    
    /**
     * Compares companies by name ignoring case; the raw Comparator type lets it be passed to
     * Collections.sort on the untyped child list.
     */
    public static Comparator CompanyComparator(){
        return (Comparator<Company>) (Company o1, Company o2) -> o1.getName().compareToIgnoreCase(o2.getName());
    }
    
    /**
     * Sorts bottom-up: every subtree is sorted before this node's own children, so each level of
     * the tree ends up ordered by name.
     */
    public void sortAllChildCompanys(){
        if(!this.isLeaf()){
            this.children.forEach((company) -> {
                ((Company)company).sortAllChildCompanys();
            });         
        }
        
        this.sortChildCompanys();
    }

    /**
     * Returns null for the root of the tree; otherwise the parent node cast to Company.
     */
    public Company getMotherCompany() {
        if (this.isRoot()) {
            return null;
        }
        return (Company)this.getParent();
    }

    /**
     * Files of different length are never treated as equal. Otherwise the files are compared byte
     * by byte; a file that cannot be read is not treated as equal.
     */
    boolean sameContent(File file1, File file2) {

        if (file1.length() != file2.length()) {
            return false;
        }

        try (FileInputStream inStream1 = new FileInputStream(file1)) {
            try (FileInputStream inStream2 = new FileInputStream(file2)) {
                int data;
                // Reads both files one byte at a time in step; since the lengths already match,
                // both streams end together, and the first differing byte ends the comparison.
                while ((data = inStream1.read()) != -1) {
                    if (data != inStream2.read()) {
                        return false;
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // Two missing files both report length 0, pass the length check and land here, so they
            // are not treated as equal.
            logger.warn("FileNotFoundException ", ex);
            return false;
        } catch (IOException ex) {
            logger.warn("IOException ", ex);
            return false;
        }
        return true;
    }

    /**
     * Removes files from the storage directory that already have a copy with the same name and the
     * same bytes in the FTP move directory. Nothing happens when moving is disabled or the storage
     * directory cannot be listed, since listFiles returns null for a non-directory or on an I/O
     * error.
     */
    public void DeleteUploadedFiles() {
        File folder = new File(this.settings.getStorageDirectory());
        File[] files = folder.listFiles();

        // do we have files, and are uploaded files moved?
        if (files != null
                && this.settings.isFTPMoveFiles()) {

            logger.info("Deleting uploaded file for company {}", this.getName());
            // Iterate through all files
            for (File f : files) {   // for each file

                // Subdirectories are skipped and never recursed into.
                if (f.isFile()) {   // Do not do anything with sub directory

                    File upload = new File(this.settings.getFTPMoveDirectory() + File.separator + f.getName());

                    // A file is deleted only when the copy exists and matches byte for byte; a
                    // same-named copy with different content leaves the original in place.
                    if (upload.exists() && sameContent(f, upload)) {
                        if (f.delete()) {
                            logger.info("Uploaded file {} was deleted succesfully.", f.getName());
                        } else {
                            logger.warn("Couldn''t delete uploaded file {} .", f.getName());
                        }
                    }

                }
            }

        }

    }

    /**
     * Post-order: all descendants clean their directories before this company does, each using its
     * own settings.
     */
    public void DeleteAllUploadedFiles() {

        // go through all child companies..
        if (!this.isLeaf()) {
            this.children.forEach((company) -> {
                ((Company)company).DeleteAllUploadedFiles();
            });
        }

        // Lets process files for this Company
        this.DeleteUploadedFiles();

    }

    /**
     * Duplicates are allowed here, unlike addCompanyCard.
     */
    public void addTerminal(Terminal term) {
        this.Terminals.add(term);
    }

    public void removeTerminal(Terminal term) {
        this.Terminals.remove(term);
    }

    /**
     * Returns the live internal list, so changes made by the caller alter this company's
     * terminals.
     */
    public ArrayList<Terminal> getTerminals() {
        return this.Terminals;
    }

    /**
     * With onlyproblems set, builds a new list of the terminals that have at least one message
     * under the global Main.ShowOnlyProblems setting; otherwise the live internal list is
     * returned.
     */
    public ArrayList< Terminal> getTerminals(boolean onlyproblems) {
        if (onlyproblems) {
            return this.Terminals.stream().filter(t -> ( t.getMessages(Main.ShowOnlyProblems).size() > 0)
                    ).collect(Collectors.toCollection(ArrayList::new));
        } else {
            return this.Terminals;
        }
    }

    public ArrayList< Terminal> getAllChildTerminals() {
        return this.getAllChildTerminals(false);
    }

    /**
     * The result starts with this company's own terminals, followed by each descendant's in
     * depth-first order; it is always a fresh list.
     */
    public ArrayList< Terminal> getAllChildTerminals(boolean onlyproblems) {
        ArrayList<Terminal> childterm  = new ArrayList<>();
        
        childterm.addAll(this.getTerminals(onlyproblems));
        
        if (!this.isLeaf()) {
            this.children.forEach((company) -> {
                childterm.addAll(((Company)company).getAllChildTerminals(onlyproblems));
            });
        }

        return childterm;
    }

    /**
     * Sorts this company's own terminals in place by name, ignoring case.
     */
    public void sortTerminals() {
        Collections.sort(this.Terminals, Company.TerminalComparator());
    }

    public static Comparator TerminalComparator(){
        return (Comparator<Terminal>) (Terminal o1, Terminal o2) -> o1.getName().compareToIgnoreCase(o2.getName());
    }

    /**
     * Sorts the descendants' terminals first, then this company's own.
     */
    public void sortAllChildTerminals(){
        if(!this.isLeaf()){
            this.children.forEach((company) -> {
                ((Company)company).sortAllChildTerminals();
            });
        }
        
        this.sortTerminals();
    }
    
    /**
     * Own terminals are always checked; descendants are searched recursively only while
     * Main.ShowSubTerminals is on, and the flag is checked again at each level.
     */
    public boolean containsTerminal(Terminal t) {
        if (this.Terminals.contains(t)) {
            return true;
        } else if (Main.ShowSubTerminals && !this.isLeaf()) {
            if (this.children.stream().anyMatch((company) -> (((Company)company).containsTerminal(t)))) {
                return true;
            }
        }

        return false;

    }

    public ArrayList<Messages> getTerminalMessages() {
        return this.getTerminalMessages(false);
    }

    /**
     * Concatenates the messages of this company's own terminals in list order, passing
     * onlyCritical straight to each terminal's getMessages.
     */
    public ArrayList<Messages> getTerminalMessages(boolean onlyCritical) {
        ArrayList<Messages> messages = new ArrayList<>();
        this.Terminals.forEach((t) -> {
            messages.addAll(t.getMessages(onlyCritical));
        });

        return messages;
    }

    public ArrayList<Messages> getAllTerminalMessages() {
        return this.getAllTerminalMessages(false);
    }

    /**
     * Reuses the fresh list from getTerminalMessages and appends each child's subtree messages, so
     * this company's own messages come first.
     */
    public ArrayList<Messages> getAllTerminalMessages(boolean onlyCritical) {
        ArrayList<Messages> messages = this.getTerminalMessages(onlyCritical);

        if (!this.isLeaf()) {
            this.children.forEach((company) -> {
                messages.addAll(((Company)company).getAllTerminalMessages(onlyCritical));
            });
        }

        return messages;
    }

    public void clearTerminalMessages() {
        this.Terminals.forEach((t) -> {
            t.clearMessages();
        });
    }

    /**
     * Clears this company's terminal messages before descending into the children.
     */
    public void clearAllTerminalMessages() {
        this.clearTerminalMessages();
        if (!this.isLeaf()) {
            this.children.forEach((company) -> {
                ((Company)company).clearAllTerminalMessages();
            });
        }
    }

    public ArrayList<Messages> getDriverCardsMessages() {
        ArrayList<Messages> messages = new ArrayList<>();
        this.DriverCards.forEach((c) -> {
            messages.addAll(c.getMessages());
        });

        return messages;
    }

    /**
     * Same shape as getAllTerminalMessages, but for driver cards and without a critical-only
     * filter.
     */
    public ArrayList<Messages> getAllDriverCardsMessages() {
        ArrayList<Messages> messages = this.getDriverCardsMessages();

        if (!this.isLeaf()) {
            this.children.forEach((company) -> {
                messages.addAll(((Company)company).getAllDriverCardsMessages());
            });
        }

        return messages;
    }

    public void clearDriverCardsMessages() {
        this.DriverCards.forEach((d) -> {
            d.clearMessages();
        });
    }

    public void clearAllDriverCardsMessages() {
        this.clearDriverCardsMessages();

        if (!this.isLeaf()) {
            this.children.forEach((company) -> {
                ((Company)company).clearAllDriverCardsMessages();
            });
        }
    }

    /**
     * Ignores a card already present according to equals, so the list holds each card once.
     */
    public void addCompanyCard(CompanyCard compcard) {
        if (!this.CompanyCards.contains(compcard)) {
            this.CompanyCards.add(compcard);
        }
    }

    public void removeCompanyCard(CompanyCard compcard) {
        this.CompanyCards.remove(compcard);
    }

    public ArrayList<CompanyCard> getCompanyCards() {
        return this.CompanyCards;
    }
    
    public void sortCompanyCards() {
        Collections.sort(this.CompanyCards, this.CompanyCardComparator());
    }

    /**
     * Orders cards by their getCompanyCard string, ignoring case.
     */
    private Comparator CompanyCardComparator(){
        return (Comparator<CompanyCard>) (CompanyCard o1, CompanyCard o2) -> o1.getCompanyCard().compareToIgnoreCase(o2.getCompanyCard());
    }
    
    public void sortAllCompanyCards(){
        if(!this.isLeaf()){
            this.children.forEach((company) -> {
                ((Company)company).sortAllCompanyCards();
            });
        }
        
        this.sortCompanyCards();
    }
    
    /**
     * True when any own company card has a reader attached. Otherwise, if the settings allow using
     * the mother company's card, the question passes up the chain, possibly to the root.
     */
    public boolean hasSmartCardReader() {

        if (this.CompanyCards.stream().anyMatch((card) -> (card.getReader() != null))) {
            return true;
        } else if (this.getSettings().isUseMotherCompanyCompanyCard() && this.getMotherCompany() != null) {
            return this.getMotherCompany().hasSmartCardReader();
        }

        return false;
    }

    /**
     * Scans own cards that have readers: a reader already working with terminal t is returned at
     * once, otherwise the last free reader seen is kept. Only when none is free locally and the
     * settings allow it does the search move to the mother company. Returns null when nothing is
     * found.
     */
    public SmartCardReader getFreeSmartCardReader(Terminal t) {
        SmartCardReader selectedreader = null;

        try{
            for (CompanyCard card : this.CompanyCards) {
                if (card.getReader() != null) {

                    if (card.getReader().isFree(t)) {
                        selectedreader = card.getReader();
                    }

                    // Check if this terminal is already at work with a specific card
                    if (card.getReader().getWroking() != null && card.getReader().getWroking().equals(t)) {
                        // Returning here ranks a reader already bound to t above any free reader
                        // seen earlier in the loop.
                        return card.getReader();
                    }

                }
            }

            if (selectedreader == null && this.getSettings() != null
                    && this.getSettings().isUseMotherCompanyCompanyCard() && this.getMotherCompany() != null) {
                return this.getMotherCompany().getFreeSmartCardReader(t);
            }
        } catch (ConcurrentModificationException e){
            // card list changed meanwhile; use what was found so far
        }
        
        return selectedreader;
    }

    /**
     * No duplicate check, unlike addCompanyCard.
     */
    public void addDriverCard(DriverCard driver) {
        this.DriverCards.add(driver);
    }

    public ArrayList<DriverCard> getDriverCards() {
        return this.DriverCards;
    }

    /**
     * Own driver cards first, then every descendant's in depth-first order; a new list on each
     * call.
     */
    public ArrayList<DriverCard> getAllDriverCards() {
        ArrayList<DriverCard> drivercards  = new ArrayList<>();
        drivercards.addAll(this.DriverCards);

        if (!this.isLeaf()) {
            this.children.forEach((company) -> {
                drivercards.addAll(((Company)company).getAllDriverCards());
            });

        }

        return drivercards;
    }

    /**
     * Like containsTerminal, descendants are searched only while Main.ShowSubTerminals is on.
     */
    public boolean containsDriverCard(DriverCard c) {
        if (this.DriverCards.contains(c)) {
            return true;
        } else if (Main.ShowSubTerminals && this.children != null) {
            if (this.children.stream().anyMatch((company) -> (((Company)company).containsDriverCard(c)))) {
                return true;
            }
        }

        return false;
    }

    public void sortDriverCards() {
        if(this.DriverCards != null){
            Collections.sort(this.DriverCards, Company.DriverCardComparator());
        }
    }

    public static Comparator DriverCardComparator(){
        return (Comparator<DriverCard>) (DriverCard d1, DriverCard d2) -> d1.getName().compareToIgnoreCase(d2.getName());
    }
    
    public void sortAllDriverCards(){
        if(!this.isLeaf()){
            children.forEach((company) -> {
                ((Company)company).sortAllDriverCards();
            });
        }
        
        this.sortDriverCards();
    }
    
    public CompanySettings getSettings() {
        return this.settings;
    }

    /**
     * Returns Long.MAX_VALUE when driver card download is disabled, so the date is never reached;
     * a last date of 0 is returned as 0 without scheduling. Otherwise the card settings select the
     * schedule.
     */
    public long getNextCardDownloadDate(long lastdownloaddate) {

        if (this.getSettings().isDisableDriverCardDownload()) {
            return Long.MAX_VALUE;
        } else if (lastdownloaddate == 0) {
            return 0;
        } else {
            return getNextDownloadDate(lastdownloaddate, this.getSettings().getCardDownloadType(),
                    this.getSettings().getCardDownloadDaysInterval(),
                    this.getSettings().getCardDownloadPeriod(),
                    this.getSettings().getCardDownloadPeriodDay());
        }
    }

    /**
     * Same as card scheduling but without a disable switch: 0 stays 0, and any other date goes
     * through the tachograph settings.
     */
    public long getNextTachographDownloadDate(long lastdownloaddate) {

        if (lastdownloaddate == 0) {
            return 0;
        } else {
            return getNextDownloadDate(lastdownloaddate, this.getSettings().getTachographDownloadType(),
                    this.getSettings().getTachographDownloadDaysInterval(),
                    this.getSettings().getTachographDownloadPeriod(),
                    this.getSettings().getTachographDownloadPeriodDay());
        }
    }

    /**
     * Computes a time in milliseconds from the last download. Type 0 adds a fixed number of days,
     * type 1 follows a calendar rule chosen by period, and any other type returns the last date
     * unchanged.
     */
    private long getNextDownloadDate(long lastdownloaddate, int downloadtype, int interval, int period, int day) {
        long nextdownloaddate = lastdownloaddate;

        switch (downloadtype) {
            case 1:
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(lastdownloaddate);
                
                // The stored period is shifted by one: stored 0 to 3 become 1 to 4 weekday
                // occurrences, 4 becomes the monthly rule and 5 the next-day-at-hour rule. Any
                // other value skips all three branches, so only minutes, seconds and milliseconds
                // are cleared.
                period++;
                if (period > 0 && period < 5) {
                    // map day (0..6) onto Calendar.DAY_OF_WEEK (1..7)
                    int dayofweek = ((day + 1) % 7) + 1;
                    
                    // Steps forward a day at a time from the day after the last download, counting
                    // matching weekdays, and stops on the match that brings the count to zero.
                    // Example: stored period 1 (2 after the shift) with day 0 maps to Monday
                    // (((0+1)%7)+1 = 2); starting on a Monday, the loop passes the next Monday and
                    // stops on the one after.
                    do{
                        date.add(Calendar.DAY_OF_MONTH, 1);
                        if (date.get(Calendar.DAY_OF_WEEK) == dayofweek) {
                            period--;
                        }                        
                    }while(!(date.get(Calendar.DAY_OF_WEEK) == dayofweek && period <= 0));
                    
                    // With the resets after the branches, this yields midnight of the chosen day.
                    date.set(Calendar.HOUR_OF_DAY, 0);
                } else if (period == 5) {
                    
                    // Targets day-of-month day+1, clamped to the length of whichever month the
                    // loop is in. Example: day 30 targets the 31st; in a 30-day month the target
                    // drops to the 30th, and the next 31-day month restores the 31st.
                    int setday = day+1;
                    do {
                        date.add(Calendar.DAY_OF_MONTH, 1);
                        
                        if(date.getActualMaximum(Calendar.DAY_OF_MONTH) < setday){
                            setday = date.getActualMaximum(Calendar.DAY_OF_MONTH);
                        }else{
                            setday = day + 1;
                        }
                    }while(!(date.get(Calendar.DAY_OF_MONTH) == setday));
                        
                    date.set(Calendar.HOUR_OF_DAY, 0);
                } else if (period == 6) {
                    // Here day holds an hour: the result is the calendar day after the last
                    // download at that hour, in the default time zone of Calendar.getInstance.
                    final int hour = day;
                    date.add(Calendar.DAY_OF_MONTH, 1);
                    date.set(Calendar.HOUR_OF_DAY, hour);
                }

                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
   
                nextdownloaddate = date.getTimeInMillis();
                break;
            case 0:
                // The long constant keeps the product in long arithmetic, so large intervals cannot
                // overflow int. Example: 80 days gives 6,912,000,000 ms.
                nextdownloaddate = lastdownloaddate + (interval * Globals.ONEDAYmS);
                break;
            // Unknown download types leave the last download date as the result.
            default:
                break;
        }

        return nextdownloaddate;
    }
}
