/*
 * Shows the main window: a left tab pane holds a company tree and a smart-card-reader tree, and on
 * the right a vehicles table and a driver-cards table sit in InformationjTabbedPane above a
 * messages table. CompanySelected fills DisplayedTerminals and DisplayedDriverCards from
 * Main.selectedCompany and swaps the table models. Row selection sets Main.selectedTerminal or
 * Main.selectedDriver and shows that entry's messages through DisplayMessages, and the rest of the
 * program reads this state through Main's static fields. Each terminal command from the
 * right-click menu is refused while the terminal's thread is alive; otherwise it puts a new
 * TachographRemote in t.Socket and calls Main.StartTerminalThread. Other code reports changes
 * through MessageTableDataInserted, UpdateTerminalTable and the similar methods, which fire
 * table-model events.
 */
package IxteNix;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.RowFilter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.PatternPredicate;
import org.jdesktop.swingx.sort.TableSortController;

/**
 * Each table's model is built from one of the Displayed lists, so an index from
 * convertRowIndexToModel is also an index into that list. indexOf on a list gives a model row,
 * which convertRowIndexToView turns into the row on screen under the current sort and filter.
 */
public final class Mainwindow extends javax.swing.JFrame 
{
    /**
     * Tree over SmartCardReaders.getRoot(); UpdateSmartCardReaders either reloads its
     * DefaultTreeModel as a whole or reports a change to a single reader node.
     */
    private SmartCardReaderTree SmartCardReaderJtree;
    /**
     * Tree rooted at Main.MainCompany; ReloadCompanyList replaces the root of its DefaultTreeModel
     * instead of building a new tree.
     */
    private CompanyTree CompanyTreeJtree;
    /**
     * Replaced on every CompanySelected; UpdateTerminalTable and the clear-log button fire events
     * on whichever instance is current.
     */
    private TerminalListModel Terminalmodel;
    /**
     * Replaced on every CompanySelected; UpdateDriverTable and DriverTableDataInserted fire their
     * events on it.
     */
    private DriverCardListModel DriverCardmodel;
    /**
     * Replaced on every DisplayMessages call; the MessageTableDataInserted overloads announce new
     * rows at index 0 on it.
     */
    private MessagesListModel MessageModel;
    /**
     * Built once in the constructor and attached to tableVehicleList when CompanySelected first
     * creates that table, so it must be assigned before CompanySelected runs.
     */
    private final MouseAdapter Terminaladapter;
    /**
     * Like the terminal listener, it is attached once, to the first tableCardList, and keeps
     * working after later calls swap the model.
     */
    private final ListSelectionListener DriverCardSelectionListener;
    /**
     * Keeps Main.selectedTerminal in step with the vehicles table, including clearing it when the
     * selection becomes empty.
     */
    private final ListSelectionListener TerminalSelectionListener;
    /**
     * Created on the first CompanySelected and kept after that; later calls only swap its model,
     * so columns, renderers, listeners and the filter panel persist.
     */
    private JXTable tableVehicleList;
    /**
     * Created and kept like tableVehicleList; it shows DisplayedDriverCards and sits in tab index
     * 1.
     */
    private JXTable tableCardList;
    /**
     * Created on the first DisplayMessages call and placed in StatusjScrollPane; later calls only
     * replace its model.
     */
    private JXTable tableStatusList;
    /**
     * The list behind Terminalmodel; a terminal's position here is its model row.
     */
    private ArrayList<Terminal> DisplayedTerminals;
    /**
     * The list behind DriverCardmodel; a card's position here is its model row.
     */
    private ArrayList<DriverCard> DisplayedDriverCards;
    /**
     * The list behind MessageModel. The message-insert methods add to its front and then announce
     * row 0, so the list and the model event must stay in step.
     */
    private ArrayList<Messages> DisplayedMessages;
    // Guards DisplayedMessages, which is replaced while it is locked, so the list itself cannot.
    private final Object DisplayedMessagesLock = new Object();
    
    /** Creates new form MainWindow */
    public Mainwindow() 
    {
        // initComponents must run first: it creates LeftjTabbedPane, whose tab index 1
        // UpdateSmartCardLabel renames, and InformationjTabbedPane, which the listener and
        // CompanySelected below use.
        initComponents();
	// Titles the readers tab from the current reader list before the tree itself exists.
	UpdateSmartCardLabel();
        // An empty list until CompanySelected below shows the company's messages.
        DisplayedMessages = new ArrayList<>();
        
        //create and set smartcard tree
        SmartCardReaderJtree = new SmartCardReaderTree(SmartCardReaders.getRoot());
        
        // When SmartCardReaders reports a size error, the message is shown in the small label
        // under the reader tree.
        if (SmartCardReaders.isSizeerror())
            SetInformationText(Main.messages.getString("CantDetectSmartcardChange"));
        
        //create and set company tree
        CompanyTreeJtree = new CompanyTree(Main.MainCompany);
        
        //set scroll panels
        CompaniesjScrollPane.setViewportView(CompanyTreeJtree);
        // initComponents created both scroll panes while the trees were still null, so the trees
        // are placed into them only now.
        SmartCardReadersjScrollPane.setViewportView(SmartCardReaderJtree);
        
        //Center the mainwindow 
        Toolkit tk = Toolkit.getDefaultToolkit();  
        // Centres the frame using the size that pack() gave it in initComponents; for example, a
        // 1280x800 frame on a 1920x1080 screen is placed at (320, 140).
        Dimension screenSize = tk.getScreenSize();  
        int screenHeight = screenSize.height;  
        int screenWidth = screenSize.width;
        Dimension frameSize = getSize();  
        int frameheight=frameSize.height;  
        int framewidth=frameSize.width;  
        setLocation((screenWidth-framewidth)/2,(screenHeight-frameheight)/2);
        
        //Create the mouse listener for terminals 
        this.Terminaladapter = new MouseAdapter() 
        {
            // Runs for any mouse button. Selecting the row under the pointer first lets a right
            // click act on that row, and the selection change also runs TerminalSelectionListener.
            @Override
            public void mousePressed(final MouseEvent e) 
            {
		//if there is no main company then do nothing
                if (Main.MainCompany == null)
                    return;
                
                //Select the clicked row
                int r = tableVehicleList.rowAtPoint(e.getPoint());
                // rowAtPoint gives -1 below the last row. A press on empty table space therefore
                // clears the selection in both tables instead of choosing a row.
                if (r >= 0 && r < tableVehicleList.getRowCount()) 
                {
                    tableVehicleList.setRowSelectionInterval(r, r);
                } 
                else 
                {
		    clearStatusTable();
                }
                
                //if no one is selected then return
                if (tableVehicleList.getSelectedRow() == -1) 
                {
                    // With no row selected, the messages pane falls back to the selected company's
                    // terminal messages.
                    getTerminalMessages();
                    return;
                }
                // The view row is converted because a sorted or filtered table shows rows in a
                // different order from DisplayedTerminals.
                int rowindex = tableVehicleList.convertRowIndexToModel(tableVehicleList.getSelectedRow());
                if (rowindex < 0)
                    return;
                
                //get the selected terminal
                final Terminal t = DisplayedTerminals.get(rowindex);
                
                //if there is a smart card reader
                boolean hascardreader = t.getCompany().hasSmartCardReader();
                
                //create the terminal popup menu
		if (e.getComponent() instanceof JXTable)
        	{
			//show the popupmenu
			if (!SwingUtilities.isLeftMouseButton(e) && SwingUtilities.isRightMouseButton(e)) 
                       	{
                    		// The menu is only built for a right press without the left button,
                    		// and it is rebuilt on every press, so its items always reflect the
                    		// terminal's state at that moment.
                    		PopupMenu popup = new PopupMenu();
			
				//title
                        	MenuItem mi = new MenuItem();
                    		// A disabled first item acts as a title naming the terminal.
                    		mi.setLabel(Globals.Stringformat(Main.messages.getString("VechicleMenu"),t.getName()));
                    		mi.setEnabled(false);
                    		popup.add(mi);
				
				//seperator
                    		popup.addSeparator();
				
				//online status check
                    		mi = new MenuItem();
                    		// The online check is always enabled; CheckOnlineStatus itself reports
                    		// when another command is running.
                    		mi.setLabel(Main.messages.getString("OnlineCheck"));
                    		popup.add(mi);
                    		// Every action captures t, the terminal under the pointer at press
                    		// time, so the chosen command goes to that terminal even if the
                    		// selection changes before the click.
                    		mi.addActionListener(evt -> CheckOnlineStatus(t));
                    		
				//seperator
                    		popup.addSeparator();
				
				//Download Now (menu)
				mi = new MenuItem();
                    		mi.setLabel(Main.messages.getString("DownloadCurrentTachograph"));
				// && binds tighter than ||, so the item is disabled when the terminal is offline,
				// or it has neither a card reader nor front download, or it uses front download
				// that is not available right now. For example, an online terminal whose company
				// has a reader and that does not use front download gets an enabled item.
				if (t.getTerminalState() == Terminal.StateOffline || !hascardreader && !t.isFrontdownload() || t.isFrontdownload() && !t.FrontDownloadAvailable())
                    			mi.setEnabled(false);
                    		popup.add(mi);
                    		// The press position in screen coordinates is passed on so the
                    		// Download dialog can be placed at it.
                    		mi.addActionListener(evt -> DownloadTachograph(t,e.getXOnScreen(),e.getYOnScreen()));
				
				 //Download Cards Now (menu)
				mi = new MenuItem();
                    		mi.setLabel(Main.messages.getString("DownloadCurrentCards"));
				// Same enable rule as the tachograph download, since the card download needs the
				// same path to the data.
				if (t.getTerminalState() == Terminal.StateOffline || !hascardreader && !t.isFrontdownload() || t.isFrontdownload() && !t.FrontDownloadAvailable())
                    			mi.setEnabled(false);
				popup.add(mi);
				// DownloadCards opens no dialog, so it needs no screen position.
				mi.addActionListener(evt -> DownloadCards(t));

				popup.addSeparator();
				
				 //Download Last (menu)
				mi = new MenuItem();
                    		mi.setLabel(Main.messages.getString("DownloadLastTachograph"));
				// Fetching the last data only needs the terminal to be online; the card-reader
				// condition does not apply here.
				if (t.getTerminalState() == Terminal.StateOffline)
                    			mi.setEnabled(false);
                    		popup.add(mi);
                    		mi.addActionListener(new ActionListener() {

                        		@Override
                        		public void actionPerformed(ActionEvent evt) {
                            			// Starts directly at the data-fetch state without a
                            			// dialog.
                            			DownloadLastTachographData(t);
                        		}
                    		});
				
				 //Download Last Cards (menu)
				mi = new MenuItem();
                    		// The item for fetching the last card data only needs the terminal to
                    		// be online.
                    		mi.setLabel(Main.messages.getString("DownloadLastCards"));
				if (t.getTerminalState() == Terminal.StateOffline)
                    			mi.setEnabled(false);
				popup.add(mi);
				mi.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent evt)
                        {
                            // Starts directly at the first card's data state.
                            DownloadLastCards(t);
                        }
                    });
				
				// Only terminals whose ID starts with "TSW" get the AP list entry.
				if (t.getID().startsWith("TSW"))
				{
					popup.addSeparator();
					
					 //GetAPList  (menu)
					mi = new MenuItem();
					mi.setLabel(Main.messages.getString("GetAPList"));
					if (t.getTerminalState() == Terminal.StateOffline)
					{
						
					}
					popup.add(mi);
					mi.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent evt)
						{
							// GetAPList needs the press position to place its APList dialog.
							GetAPList(t,e.getXOnScreen(),e.getYOnScreen());
						}
					});
				}
                                
                                popup.addSeparator();
                                
                                // The firmware, log file, debug, settings and serial items are
                                // added only when Main.UserMode equals 1.
                                if (Main.UserMode == 1)
                                {
                                    //UpdateFW (menu)
                                    mi = new MenuItem();
                                    // Firmware update only needs the terminal to be online;
                                    // UpdateFW asks for the file.
                                    mi.setLabel(Main.messages.getString("UpdateFW"));
                                    if (t.getTerminalState() == Terminal.StateOffline)
                                        mi.setEnabled(false);
                                    popup.add(mi);
                                    mi.addActionListener(new ActionListener()
                                    {
                                        @Override
                                        public void actionPerformed(ActionEvent evt)
                                        {
                                            UpdateFW(t);
                                        }
                                    });
                                    
                                     //Download Logfile Now (menu)
                                    mi = new MenuItem();
                                    mi.setLabel(Main.messages.getString("DownloadCurrentLogfile"));
                                    // Also disabled when the terminal reports that a log file
                                    // download is not available.
                                    if (t.getTerminalState() == Terminal.StateOffline || !t.LogFileDownloadAvailable())
                                        mi.setEnabled(false);
                                    popup.add(mi);
                                    mi.addActionListener(new ActionListener()
                                    {
                                        @Override
                                        public void actionPerformed(ActionEvent evt)
                                        {
                                            DownloadLogfile(t,e.getXOnScreen(),e.getYOnScreen());
                                        }
                                    });
                                    
                                     //Change Debug Now (menu)
                                    mi = new MenuItem();
                                    mi.setLabel(Main.messages.getString("ChangeDebug"));
                                    // Uses the same availability check as the log file download.
                                    if (t.getTerminalState() == Terminal.StateOffline || !t.LogFileDownloadAvailable())
                                        mi.setEnabled(false);
                                    popup.add(mi);
                                    mi.addActionListener(new ActionListener()
                                    {
                                        @Override
                                        public void actionPerformed(ActionEvent evt)
                                        {
                                            ChangeDebug(t,e.getXOnScreen(),e.getYOnScreen());
                                        }
                                    });
                                    
                                    //Change Setting Now (menu)
                                    mi = new MenuItem();
                                    mi.setLabel(Main.messages.getString("ChangeTerminalSettings"));
                                    // Disabled when the terminal reports that its settings are not
                                    // available.
                                    if (t.getTerminalState() == Terminal.StateOffline || !t.TerminalSettingsAvailable())
                                        mi.setEnabled(false);
                                    popup.add(mi);
                                    mi.addActionListener(new ActionListener()
                                    {
                                        @Override
                                        public void actionPerformed(ActionEvent evt)
                                        {
                                            ChangeTerminalSettings(t,e.getXOnScreen(),e.getYOnScreen());
                                        }
                                    });
                                    
                                    //Change Serial Now (menu)
                                    mi = new MenuItem();
                                    mi.setLabel(Main.messages.getString("ChangeSerial"));
                                    // Changing the serial only needs the terminal to be online.
                                    if (t.getTerminalState() == Terminal.StateOffline)
                                        mi.setEnabled(false);
                                    popup.add(mi);
                                    mi.addActionListener(new ActionListener()
                                    {
                                        @Override
                                        public void actionPerformed(ActionEvent evt)
                                        {
                                            ChangeSerial(t,e.getXOnScreen(),e.getYOnScreen());
                                        }
                                    });
                                    
                                }
                                
                                //Erase Now (menu)
				mi = new MenuItem();
                    		// Erase and restart are shown for every user mode, and each is
                    		// disabled only while the terminal is offline.
                    		mi.setLabel(Main.messages.getString("EraseDownloads"));
				if (t.getTerminalState() == Terminal.StateOffline)
                    			mi.setEnabled(false);
                    		popup.add(mi);
                    		mi.addActionListener(new ActionListener() 
                        	{
                            		@Override
                            		public void actionPerformed(ActionEvent evt) 
					{
                                		Erase(t);
                            		}
                        	});
				
				 //restart Now (menu)
				mi = new MenuItem();
                    		mi.setLabel(Main.messages.getString("RestartTerminal"));
				// Restarting needs an online terminal.
				if (t.getTerminalState() == Terminal.StateOffline)
                    			mi.setEnabled(false);
                    		popup.add(mi);
                    		mi.addActionListener(new ActionListener() 
                        	{
                            		@Override
                            		public void actionPerformed(ActionEvent evt) 
					{
                                		RestartTerminal(t);
                            		}
                        	});
                    
				//seperator
                    		popup.addSeparator();
				
				//cancel command (menu)
				mi = new MenuItem();
                    		// Always enabled; CancelCommand itself shows a message when no command
                    		// is running.
                    		mi.setLabel(Main.messages.getString("CancelCommand"));
                    		popup.add(mi);
                    		mi.addActionListener(new ActionListener() 
                        	{

                            		@Override
                            		public void actionPerformed(ActionEvent evt) 
					{
                                		CancelCommand(t);
                            		}
                        	});
                    		

                    		//display menu
                        	tableVehicleList.add(popup);
                        	// The AWT PopupMenu is shown relative to the component that was
                        	// pressed, at the press point.
                        	popup.show(e.getComponent(), e.getX(), e.getY());
			}
        	}
           }
       	};
	
	// The selection model fires on every change, including the clearSelection calls from
	// clearSelectedTerminal; an empty selection resets Main.selectedTerminal.
	this.TerminalSelectionListener = new ListSelectionListener() 
	{
		@Override
        	public void valueChanged(ListSelectionEvent e) 
		{
			if (tableVehicleList.getSelectedRow() > -1) 
                	{
				// The row is already selected at this point, so TerminalSelected takes its first
				// branch and only updates the messages and Main.selectedTerminal.
				TerminalSelected(DisplayedTerminals.get(tableVehicleList.convertRowIndexToModel(tableVehicleList.getSelectedRow())));
			} 
                	else 
                	{
				// setSelectedTerminal stores the old value in Main.prevselectedTerminal before
				// clearing the current one.
				setSelectedTerminal(null);
			}		
		}
	};
	
	
	// Mirrors the terminal listener for the cards table and drives DriverCardSelected.
	this.DriverCardSelectionListener = new ListSelectionListener() 
	{
	    @Override
            public void valueChanged(ListSelectionEvent e) 
	    {
		if (tableCardList.getSelectedRow() > -1) 
                {
                    // The card row is already selected, so DriverCardSelected takes its first
                    // branch.
                    DriverCardSelected(DisplayedDriverCards.get(tableCardList.convertRowIndexToModel(tableCardList.getSelectedRow())));
		} 
                else 
                {
		    // An empty card selection resets Main.selectedDriver and records the old one in
		    // Main.prevselectedDriver.
		    setSelectedDriverCard(null);
		}		
	    }
	};
        
      	 //if the tab is changed, the status table need to be updated
        InformationjTabbedPane.addChangeListener(new javax.swing.event.ChangeListener() 
        {
            @Override
            public void stateChanged(ChangeEvent e) 
            {
                JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
		// Registered before CompanySelected runs, so even the tab selection caused by the first
		// addTab already refreshes the messages.
		DisplayAllMessages(sourceTabbedPane);
            }
        });

        //select the Main company and display it
        CompanyTreeJtree.setSelectionRow(0);
        // Row 0 of the company tree is chosen first. CompanySelected builds the tables only if
        // Main.MainCompany is also Main.selectedCompany; otherwise it just sets the tree selection
        // path and returns.
        CompanySelected(Main.MainCompany);
        
        // On Linux, Toolkit.sync flushes the display so the newly built window is drawn.
        if (Main.getOperatingSystemType() == Main.OSType.Linux)
        {
            // The sync call is logged, so it can be seen when the window is built on Linux.
            Main.getLogger().info("Sync called in linux enviroment.");
            tk.sync();
        }
    }

    /**
     * Picks the message list for the visible tab, but only when nothing is selected in that tab.
     * Index 0 is the vehicles tab and 1 the cards tab, in the order CompanySelected adds them.
     */
    private void DisplayAllMessages(JTabbedPane sourceTabbedPane) 
    {
        // -1 means the pane has no tabs yet.
        int index = sourceTabbedPane.getSelectedIndex();

        // Nothing to show without a company; a tab change during start-up before any company is
        // set ends here.
        if (index == -1 || Main.selectedCompany == null) {
            return;
        }
        // If a terminal is selected on tab 0, or a card on tab 1, the messages already shown for
        // it are left as they are.
        if (index == 0 && Main.selectedTerminal == null) {
            getTerminalMessages();
        } else if (index == 1 && Main.selectedDriver == null) {
            // With child companies included, the combined list is sorted here; the single-company
            // list is shown in the order the company returns it.
            if (Main.ShowSubTerminals) {
                synchronized (DisplayedMessagesLock) {
                    // Replacing and sorting happen under DisplayedMessagesLock, which also guards
                    // the front inserts in MessageTableDataInserted.
                    DisplayedMessages = Main.selectedCompany.getAllDriverCardsMessages();
                    Collections.sort(DisplayedMessages, new Messages.MessagesComparator());
                    DisplayMessages(DisplayedMessages);
                }
            } else {
                // The company's own card messages are shown without sorting.
                DisplayMessages(Main.selectedCompany.getDriverCardsMessages());
            }
        }
    }
    
    //display the terminal messages
    private void getTerminalMessages()
    {
        // Called from the constructor path and from mouse presses, so a missing company is ignored
        // instead of raising an error.
        if (Main.selectedCompany == null)
        {
            return;
        }
        // Sub-terminals mode gathers the messages of all child terminals and respects
        // ShowOnlyProblems; the other mode shows only the company's own terminal messages.
        if (Main.ShowSubTerminals)
        {
            synchronized (DisplayedMessagesLock)
            {
                // The list returned here is the one that is sorted and displayed.
                DisplayedMessages = Main.selectedCompany.getAllTerminalMessages(Main.ShowOnlyProblems);
                //add the status messages when the main company is selected
                if (Main.MainCompany == Main.selectedCompany)
                {
                    // The program-wide status messages are mixed in only while the main company is
                    // selected.
                    if (Main.Statusmessages != null)
                    {
                        DisplayedMessages.addAll(Main.Statusmessages);
                    }
                }
                // Sorting after the status messages are appended places them among the terminal
                // messages by MessagesComparator instead of at the end.
                Collections.sort(DisplayedMessages, new Messages.MessagesComparator());
                DisplayMessages(DisplayedMessages);
            }
        }
        else
        {
            // Shown without sorting and outside the lock.
            DisplayMessages(Main.selectedCompany.getTerminalMessages());
        }
    }
    
    //select a card
    public void DriverCardSelected(DriverCard c)
    {
	//if already selected, then the selection listener is fired by card
        if (tableCardList.getSelectedRow() != -1 && DisplayedDriverCards.get(tableCardList.convertRowIndexToModel(tableCardList.getSelectedRow())) == c)
        {
            // This branch runs when c is already the selected row, the case where
            // DriverCardSelectionListener called in. Messages and Main.selectedDriver change only
            // when c differs from the previous card, so repeated selection events do not rebuild
            // the message table.
            if (Main.selectedDriver != c)
            {
                DisplayMessages(c.getMessages());
                setSelectedDriverCard(c);
            }
            // Only one of the two tables keeps a selection; clearing the vehicles table fires its
            // listener, which sets Main.selectedTerminal to null.
            clearSelectedTerminal();
        }
        else
        {
            //select the card row and its tab, the selection listener will fire the event.
            int index = DisplayedDriverCards.indexOf(c);
            // The list index is a model row; a sorted or filtered table shows it at another row.
            if (index != -1)
                index = tableCardList.convertRowIndexToView(index);
            // Selecting the row fires DriverCardSelectionListener, which calls back into this
            // method and takes the first branch, so the messages are updated there and not here.
            tableCardList.getSelectionModel().setSelectionInterval(index,index);
            // The row is selected before the switch to the cards tab. When the tab change runs
            // DisplayAllMessages, Main.selectedDriver is already set, so the card's messages are
            // not replaced by the company's.
            if (InformationjTabbedPane.getSelectedIndex() != 1)
                InformationjTabbedPane.setSelectedIndex(1);
        }
    }
    
    //select a terminal
    public void TerminalSelected(Terminal t)
    {
	//if already selected, then the selection listener is fired by terminal
        if (tableVehicleList.getSelectedRow() != -1 && DisplayedTerminals.get(tableVehicleList.convertRowIndexToModel(tableVehicleList.getSelectedRow())) == t)
        {
            // Same pattern as DriverCardSelected: the work happens only when the listener reports
            // a row that really changed.
            if (Main.selectedTerminal != t)
            {
                DisplayMessages(t.getMessages());
                setSelectedTerminal(t);
            }
            // Clearing the card table fires its listener, which resets Main.selectedDriver.
            clearSelectedDriver();
        }
        else
        {
            //select the terminal row, the selection listener will fire the event.
            int index = DisplayedTerminals.indexOf(t);
            // The list index is a model row; a sorted or filtered table shows it at another row.
            if (index != -1)
                index = tableVehicleList.convertRowIndexToView(index);
            // The listener does the rest; unlike the card case, the visible tab is not changed.
            tableVehicleList.getSelectionModel().setSelectionInterval(index,index);
        }
    }
	
    
    /**
     * Clears both tables, which through their listeners also resets Main.selectedTerminal and
     * Main.selectedDriver.
     */
    public void clearStatusTable()
    {
        clearSelectedTerminal();
	clearSelectedDriver();			
    }
    
    public void clearSelectedDriver()
    {
	    // Before the cards table exists there is no listener to run, so the selected card in Main
	    // is reset directly.
	    if (tableCardList != null)
                tableCardList.clearSelection();
            else
                setSelectedDriverCard(null);
    }
    
    public void clearSelectedTerminal()
    {
	    // Same fallback for the vehicles table before its first creation.
	    if (tableVehicleList != null)
                tableVehicleList.clearSelection();	
            else
                setSelectedTerminal(null);
    }
	
    public void CompanySelected(Company selectedCompany)
    {
 	// Read before anything else, because the first addTab selects tab 0 on its own. On the first
 	// call the pane has no tabs, the index is -1, and no earlier tab is restored.
 	int selectedindex = InformationjTabbedPane.getSelectedIndex();
        // A null company leaves the tables unchanged.
        if (selectedCompany == null)
        {
            return;
        }    

        //another company than the selected one: select it in the tree
        if (selectedCompany != Main.selectedCompany)
        {
            // For a company other than Main.selectedCompany this call only changes the tree
            // selection. The tables are rebuilt only by a call whose argument is
            // Main.selectedCompany.
            CompanyTreeJtree.setSelectionPath(new javax.swing.tree.TreePath(selectedCompany.getPath()));
            return;
        }
        // ShowSubTerminals decides whether child companies are included. Both lists are sorted
        // only in that mode.
        if (Main.ShowSubTerminals)
        {
            // Terminals honour ShowOnlyProblems in both modes; the driver-card lists do not take
            // that flag.
            DisplayedTerminals = selectedCompany.getAllChildTerminals(Main.ShowOnlyProblems);
            Collections.sort(DisplayedTerminals, Company.TerminalComparator());
            DisplayedDriverCards = selectedCompany.getAllDriverCards();
            Collections.sort(DisplayedDriverCards, Company.DriverCardComparator());
        }
        else
        {
            // The company's own lists are used in the order it returns them.
            DisplayedTerminals = selectedCompany.getTerminals(Main.ShowOnlyProblems);
            DisplayedDriverCards = selectedCompany.getDriverCards();
        }
        // A new model is needed each time because DisplayedTerminals may now be a different list.
        Terminalmodel = new TerminalListModel(DisplayedTerminals);

        // Two renderers: the plain one for recorded dates, and one with setNow(true) for the
        // next-download columns (vehicle model columns 11 and 13, card column 6).
        DateRemderer daterenderernever = new DateRemderer();
        DateRemderer daterenderernow = new DateRemderer();

        daterenderernow.setNow(true);

        // The first call builds the table, its filter panel and its tab; later calls keep all of
        // that and only swap the model.
        if (tableVehicleList == null)
        {

            // The tooltip is computed per cell from the Terminal object itself rather than from
            // the rendered text.
            tableVehicleList = new JXTable(Terminalmodel)
            {
                @Override
                public String getToolTipText(MouseEvent e)
                {
                    String tip = null;
                    java.awt.Point p = e.getPoint();
                    int rowIndex = rowAtPoint(p);
                    // An empty string is returned when the pointer is below the last row.
                    if (rowIndex < 0)
                        return "";
                    int colIndex = columnAtPoint(p);

                    // Both indexes are converted, so the switch below works on model columns no
                    // matter how the user moved or hid columns.
                    int realColumnIndex = convertColumnIndexToModel(colIndex);
                    int realRowIndex = convertRowIndexToModel(rowIndex);

                    Terminal t = DisplayedTerminals.get(realRowIndex);
                    // The icon column gives its description, the date columns give the terminal's
                    // formatted date strings, and every other column gives the cell's toString.
                    switch (realColumnIndex)
                    {
                        case 1:
                            // Model column 1 must hold an ImageIcon, or this cast throws
                            // ClassCastException.
                            tip = ((ImageIcon)getValueAt(rowIndex, colIndex)).getDescription();
                            break;
                        case 2:
                            tip = t.getTerminalLastOnlineFormatString();
                            break;
                        case 8:
                            tip = t.getTachographDownloadedFormatString();
                            break;
                        case 9:
                            tip = t.getTachographDownloadStartFormatString();
                            break;
                        case 11:
                            tip = t.getTachographNextDownloadDateFormatString();
                            break;
                        case 12:
                            tip = t.getCardLastDownloadDateFormatString();
                            break;
                        case 13:
                            tip = t.getCardNextDownloadDateFormatString();
                            break;
                        default:
                            tip = getValueAt(rowIndex, colIndex).toString();
                            break;
                    }
                    return tip;
                }
            };
            
            //set the date renderers
            TableColumnModel m = tableVehicleList.getColumnModel();
            // The table was just created, so view and model column indexes still match and these
            // renderers go to the intended model columns.
            m.getColumn(2).setCellRenderer(daterenderernever);
            m.getColumn(8).setCellRenderer(daterenderernever);
            m.getColumn(9).setCellRenderer(daterenderernever);
            m.getColumn(12).setCellRenderer(daterenderernever);
            m.getColumn(11).setCellRenderer(daterenderernow);
            m.getColumn(13).setCellRenderer(daterenderernow);

            // The mouse handler is attached only once here; swapping the model later does not
            // remove it.
            tableVehicleList.addMouseListener(Terminaladapter);
            // The selection listener stays on the selection model, which setModel keeps.
            tableVehicleList.getSelectionModel().addListSelectionListener(this.TerminalSelectionListener);

            //Make sure that you see the column selection icon
            tableVehicleList.setColumnControlVisible(true);

            // The control for choosing visible columns is shown in the scroll pane's corner, so
            // the table is wrapped here.
            JScrollPane scrollPane = new JScrollPane(tableVehicleList);

            //set the column widths and visibility
            for (int i = 0; i < 15;i++)
            {
                // Each model index is converted fresh, because hiding a column shifts the view
                // positions of those after it; with model column 3 hidden, model column 4 sits at
                // view index 3. Both width and visibility arrays must hold 15 entries.
                tableVehicleList.getColumnExt(tableVehicleList.convertColumnIndexToView(i)).setPreferredWidth(TerminalListModel.Width[i]);
                tableVehicleList.getColumnExt(tableVehicleList.convertColumnIndexToView(i)).setVisible(TerminalListModel.Visible[i]);
            }

            // Places a filter field and button above the scroll pane and links them to this
            // table's row sorter.
            JPanel TerminaljPanel = AddFilter(scrollPane,tableVehicleList);
            
            // The table name lets other code find the table by name.
            tableVehicleList.setName("tableVehicleList");
            
            // The first title shows the full list size. UpdateVehicleTitle right after replaces it
            // with visible rows and online terminals.
            InformationjTabbedPane.addTab(Main.messages.getString("MainWindow.Vehicles") + " (" + DisplayedTerminals.size() + ")", Globals.createImageIcon("images/client_icon_32x32.png",
		    Main.messages.getString("MainWindow.Vehicles")), TerminaljPanel);
        }
        else
        {
            // The sorted column and its direction are read before setModel and then applied again,
            // so a new model keeps the user's sort.
            SortOrder sortOrder = null;
            Object identifier = null;
            if (tableVehicleList.getSortedColumn() != null)
            {
                identifier = tableVehicleList.getSortedColumn().getIdentifier();
                if (identifier != null)
                    sortOrder = tableVehicleList.getSortOrder(identifier);
            }
            // With column creation switched off, setModel keeps the existing columns, so widths,
            // hidden columns and the date renderers survive the model swap.
            tableVehicleList.setAutoCreateColumnsFromModel(false);
            // The filter set through AddFilter is on the row sorter, which the rest of this method
            // does not change.
            tableVehicleList.setModel(Terminalmodel);
            // The saved order is applied again only when a sorted column was found.
            if (sortOrder != null)
                tableVehicleList.setSortOrder(identifier,sortOrder);
        }
        // Called in both branches, because the visible-row and online counts change with every new
        // terminal list.
        UpdateVehicleTitle();     
        
        // Built after the vehicles table, so tab index 0 is vehicles and index 1 is cards.
        DriverCardmodel = new DriverCardListModel(DisplayedDriverCards);
        
        if (tableCardList == null)
        {
            // The tooltip works like the vehicles table's: the date columns use the card's
            // formatted strings and column 0 a fixed text.
            tableCardList = new JXTable(DriverCardmodel){
                @Override
                public String getToolTipText(MouseEvent e)
                {
                    java.awt.Point p = e.getPoint();
                    int rowIndex = rowAtPoint(p);

                    // Below the last row there is no card, so an empty tooltip is returned.
                    if (rowIndex < 0)
                        return "";

                    int colIndex = columnAtPoint(p);
                    int realRowIndex = convertRowIndexToModel(rowIndex);
                      int realColumnIndex = convertColumnIndexToModel(colIndex);

                    // realRowIndex indexes DisplayedDriverCards, the list behind DriverCardmodel.
                    DriverCard d = DisplayedDriverCards.get(realRowIndex);
                    String tip;
                    switch (realColumnIndex)
                    {
                        case 0:
                            tip = Main.messages.getString("DisplayDriverCardsErrorsToolTipp");
                            break;
                        case 5:
                                tip = d.getLastDownloadDateFormatString();
                                break;
                        case 6:
                                tip = d.getNextDownloadDateFormatString();
                                break;
                        case 7:
                                tip = d.getCardExpireDateFormatString();
                                break;
                        default:
                                // Every column not named above must return a String from
                                // getValueAt, or this cast fails.
                                tip =  (String)getValueAt(rowIndex,colIndex);
                                break;    
                    }
                    return tip;
                }
            };
            
            //set the date renderers
            TableColumnModel m = tableCardList.getColumnModel();
            // Model column 5 shows a recorded date and column 6 a next-download date.
            m.getColumn(5).setCellRenderer(daterenderernever);
            m.getColumn(6).setCellRenderer(daterenderernow);

            // Attached once, like the terminal listener; it keeps working after later model swaps.
            tableCardList.getSelectionModel().addListSelectionListener(DriverCardSelectionListener);
       
            //Make sure that you see the column selection icon
            tableCardList.setColumnControlVisible(true);

            // Wrapped for the same reason as the vehicles table, so the column control is shown.
            JScrollPane scrollPane = new JScrollPane(tableCardList);

            //set the column widths and visibility
            for (int i = 0; i < 9;i++)
            {
                // Works like the vehicles loop over 9 model columns; DriverCardListModel.Width and
                // Visible must hold 9 entries.
                tableCardList.getColumnExt(tableCardList.convertColumnIndexToView(i)).setPreferredWidth(DriverCardListModel.Width[i]);
                tableCardList.getColumnExt(tableCardList.convertColumnIndexToView(i)).setVisible(DriverCardListModel.Visible[i]);
            }

            //add the filter
            JPanel DriverjPanel = AddFilter(scrollPane,tableCardList);
            // The table name lets other code find the table by name.
            tableCardList.setName("tableCardList");
            // The initial count is replaced by UpdateCardsTitle right after.
            InformationjTabbedPane.addTab(Main.messages.getString("MainWindow.Cards") + " (" + DisplayedDriverCards.size() + ")", Globals.createImageIcon("images/driver_32x32.png",
                    Main.messages.getString("MainWindow.Cards")), DriverjPanel);
        }

        else
        {
            // Keeps the user's sort on the cards table across the model swap, as for vehicles.
            SortOrder sortOrder = null;
            Object identifier = null;
            if (tableCardList.getSortedColumn() != null)
            {
                identifier = tableCardList.getSortedColumn().getIdentifier();
                if (identifier != null)
                    sortOrder = tableCardList.getSortOrder(identifier);
            }
            
            // Keeps the columns, widths and renderers when the new model is set.
            tableCardList.setAutoCreateColumnsFromModel(false);
            tableCardList.setModel(DriverCardmodel);
            if (sortOrder != null)
                tableCardList.setSortOrder(identifier,sortOrder);
        }
        // Refreshes the cards tab title with the visible row count.
        UpdateCardsTitle();
	
 	//restore the previously selected tab
        if (selectedindex >= 0 && InformationjTabbedPane.getTabCount() > selectedindex)
            InformationjTabbedPane.setSelectedIndex(selectedindex);
	
	// Called explicitly, because restoring the same index fires no tab change, yet the message
	// list must match the new company data.
	DisplayAllMessages(InformationjTabbedPane);
    }
        
    /**
     * Returns a panel with the filter field and button on top and the given scroll pane below;
     * pressing Enter in the field or clicking the button applies the filter to that table's row
     * sorter.
     */
    private JPanel AddFilter(JScrollPane scrollPane,final JXTable table)
    {
        final JButton filterjButton = new JButton(Main.messages.getString("Filter"));
        JPanel TerminaljPanel = new JPanel();
        final JTextField filterjTextField =new JTextField();
        
        GroupLayout TerminaljPanelLayout = new GroupLayout(TerminaljPanel);
        TerminaljPanel.setLayout(TerminaljPanelLayout);
        // A wide trailing gap keeps the field and button at the left edge while the panel grows.
        TerminaljPanelLayout.setHorizontalGroup(
        TerminaljPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(scrollPane)
        .addGroup(TerminaljPanelLayout.createSequentialGroup()
        .addGap(2, 2, 2)
        .addComponent(filterjTextField, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(filterjButton)
        .addContainerGap(690, Short.MAX_VALUE))
		);
        // The table area takes all extra height; the filter row keeps its natural height.
        TerminaljPanelLayout.setVerticalGroup(
        TerminaljPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(GroupLayout.Alignment.TRAILING, TerminaljPanelLayout.createSequentialGroup()
        .addGroup(TerminaljPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(filterjTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(filterjButton))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 542, Short.MAX_VALUE))
        );
        
        // One listener serves both the button and Enter in the text field.
        ActionListener filterActionListener = new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                 // The field is read when the filter is applied, not while typing.
                 String text = filterjTextField.getText();

                 // The cast requires the table's row sorter to be a TableSortController.
                 TableSortController<TableModel> sorter = (TableSortController<TableModel>)table.getRowSorter();

                 // A null row filter shows all rows again.
                 if (text.length() == 0) 
                 {
                    sorter.setRowFilter(null);
                 }
                 else 
                 {
                    // The text is used as a case-insensitive regular expression tested against
                    // every column. An empty field removes the filter, and text that is no valid
                    // expression, such as an unbalanced bracket, is matched as typed.
                    try
                    {
                        // The filter applies to the rows on screen only; the Displayed lists and
                        // the models keep every entry.
                        sorter.setRowFilter(RowFilter.regexFilter("(?i)"+text));
                    }
                    catch (PatternSyntaxException ex)
                    {
                        // Pattern.quote turns the text into a literal match, with the same
                        // case-insensitive flag.
                        sorter.setRowFilter(RowFilter.regexFilter("(?i)"+Pattern.quote(text)));
                    }
                 }
                 
                 // The sorter's model is compared with each table's current model to find which
                 // tab title to refresh, since the listener only holds the table it was built for.
                 if (sorter.getModel().equals(tableVehicleList.getModel()))
                 {
                    UpdateVehicleTitle();
                 }
                 else if (sorter.getModel().equals(tableCardList.getModel()))
                 {    
                    UpdateCardsTitle();
                 }
            }
        };
		
        filterjButton.addActionListener(filterActionListener);
        filterjTextField.addActionListener(filterActionListener);
        
        return TerminaljPanel;
    }
    
    /**
     * Sets tab 0's title to "visible rows / online terminals". The first count follows the filter,
     * the second counts all of DisplayedTerminals; for 10 terminals with 7 not offline and a
     * filter leaving 4 rows, the title ends in "(4/7)".
     */
    private void UpdateVehicleTitle()
    {
        //the tabs are not created yet
        if (InformationjTabbedPane == null || InformationjTabbedPane.getComponentCount() == 0)
            return;
        // A terminal counts as online when its state is anything other than Terminal.StateOffline.
        int online = 0;
        for (Terminal t:DisplayedTerminals)
        {
            if (t.getTerminalState() != Terminal.StateOffline)
            {
                online++;
            }
        }
        // getRowCount on the JXTable gives the rows left after filtering.
        InformationjTabbedPane.setTitleAt(0, Main.messages.getString("MainWindow.Vehicles") + " (" + tableVehicleList.getRowCount() + "/" + Integer.toString(online) + ")");
    }
    
    /**
     * The count check makes sure tab index 1 exists before it is renamed.
     */
    private void UpdateCardsTitle()
    {
        //the tabs are not created yet
        if (InformationjTabbedPane == null || tableCardList == null || InformationjTabbedPane.getComponentCount() <= 1)
            return;
        // The count is the number of rows left after filtering.
        InformationjTabbedPane.setTitleAt(1, Main.messages.getString("MainWindow.Cards") + " (" + tableCardList.getRowCount() + ")");
    }
	
    /**
     * Setting a new root on the existing model refreshes the tree without replacing the component.
     */
    public void ReloadCompanyList()
    {
        ((DefaultTreeModel)CompanyTreeJtree.getModel()).setRoot(Main.MainCompany);
    }
		
    
    /**
     * Shows messarr in the messages table. The list passed in becomes DisplayedMessages, so later
     * front inserts by the MessageTableDataInserted methods go into it.
     */
    public void DisplayMessages(ArrayList<Messages> messarr)
    {
        DisplayedMessages = messarr;
        
        // ShowSubTerminals is handed to the model with the list, so the model knows which display
        // mode it serves.
        MessageModel = new MessagesListModel(DisplayedMessages,Main.ShowSubTerminals);

        if (tableStatusList == null)
        {
            // The tooltip is the cell's value, so every message column must return a String from
            // getValueAt.
            tableStatusList = new JXTable(MessageModel){
                @Override
                public String getToolTipText(MouseEvent e)
                {
                    java.awt.Point p = e.getPoint();
                    int rowIndex = rowAtPoint(p);
                    int colIndex = columnAtPoint(p);
                    if (rowIndex < 0)
                        return "";
                    return (String)getValueAt(rowIndex,colIndex);
                }
            };
            
            //Make sure that you see the column selection icon
            tableStatusList.setColumnControlVisible(true);
            
             // Each highlighter colours a row whose model column 4 matches the localized type
             // word: light grey for info, red for error, yellow for warning, green for success,
             // magenta for critical; the text stays black.
             PatternPredicate patternPredicate = new PatternPredicate(Main.messages.getString("Info"), 4);
             ColorHighlighter info = new ColorHighlighter(patternPredicate, Color.LIGHT_GRAY , Color.BLACK);
             patternPredicate = new PatternPredicate(Main.messages.getString("Error"), 4);
             ColorHighlighter error = new ColorHighlighter(patternPredicate, Color.RED , Color.BLACK);
             patternPredicate = new PatternPredicate(Main.messages.getString("Warning"), 4);
             ColorHighlighter warning = new ColorHighlighter(patternPredicate, Color.YELLOW , Color.BLACK);
             patternPredicate = new PatternPredicate(Main.messages.getString("Success"), 4);
             ColorHighlighter success = new ColorHighlighter(patternPredicate, Color.GREEN , Color.BLACK);
             patternPredicate = new PatternPredicate(Main.messages.getString("Critical"), 4);
             ColorHighlighter critical = new ColorHighlighter(patternPredicate, Color.MAGENTA , Color.BLACK);
             
             //Add them...
             tableStatusList.setHighlighters(info,error,warning,success,critical);

            //set the column widths and visibility
            for (int i = 0; i < 6;i++)
            {
                // Covers 6 model columns, converting each to its current view index as in the
                // other tables.
                tableStatusList.getColumnExt(tableStatusList.convertColumnIndexToView(i)).setPreferredWidth(MessagesListModel.Width[i]);
                tableStatusList.getColumnExt(tableStatusList.convertColumnIndexToView(i)).setVisible(MessagesListModel.Visible[i]);
            }

            // The table is placed in the lower pane the first time only; later calls change only
            // its model.
            StatusjScrollPane.setViewportView(tableStatusList);
            
            
            // A double click on a message selects its terminal in the vehicles table and scrolls
            // to it.
            tableStatusList.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent mouseEvent) 
                {
                    // The selection is read on every press, but only the second press of a double
                    // click acts on it.
                    if (tableStatusList.getSelectedRow() < 0)
                        return;
                    
                    // The model index finds the message in DisplayedMessages under any sort order.
                    int rowindex = tableStatusList.convertRowIndexToModel(tableStatusList.getSelectedRow());
                    if (rowindex < 0)
                        return;
                    
                    if (mouseEvent.getClickCount() == 2)
                    {
                        // getTerm supplies the terminal; TerminalSelected selects its row, and the
                        // listener then shows that terminal's messages.
                        TerminalSelected(DisplayedMessages.get(rowindex).getTerm());
                        // Scrolls so the newly selected terminal row is visible.
                        tableVehicleList.scrollRowToVisible(tableVehicleList.getSelectedRow());
                    }
                }
            });
        }
        else
        {
            // Keeps the current sort of the messages table when a new list is shown.
            SortOrder sortOrder = null;
            Object identifier = null;
            if (tableStatusList.getSortedColumn() != null)
            {
                identifier = tableStatusList.getSortedColumn().getIdentifier();
                if (identifier != null)
                    sortOrder = tableStatusList.getSortOrder(identifier);
            }
            // Keeps the existing columns, with their widths and hidden state, across the swap.
            tableStatusList.setAutoCreateColumnsFromModel(false);
            tableStatusList.setModel(MessageModel);
            if (sortOrder != null)
                tableStatusList.setSortOrder(identifier,sortOrder);
        }
    }
    
    /**
     * Announces a new top row only when no company, terminal or card is selected at all.
     */
    public void MessageTableDataInserted()
    {
        if (MessageModel == null)
            return;
        if (Main.selectedTerminal == null && Main.selectedDriver == null && Main.selectedCompany == null)
        {
            try
            {
                // Tells the table one row was added at index 0; errors raised while the table
                // handles the event are swallowed.
                MessageModel.fireTableRowsInserted(0, 0);
            }
            catch (IndexOutOfBoundsException | NullPointerException e)
            {}
        }
    }
    
    /**
     * Handles a new message for terminal t. If t is the selected terminal and the table already
     * has rows, only the event is fired. Otherwise, while the vehicles tab shows the company
     * overview and the company contains t, t's first message is added to the front.
     */
    public void MessageTableDataInserted(Terminal t)
    {
        if (MessageModel == null)
            return;
        // MessageModel cannot be null here, having been checked above; the other conditions pick
        // the selected-terminal case.
        if (Main.selectedTerminal != null && t != null && MessageModel != null && Main.selectedTerminal == t && MessageModel.getRowCount() > 0)
        {
            try
            {
                MessageModel.fireTableRowsInserted(0, 0);
            }
            catch (IndexOutOfBoundsException | NullPointerException e)
            {}
        }
        else if (InformationjTabbedPane.getSelectedIndex() == 0 && Main.selectedTerminal == null && Main.selectedDriver == null && Main.selectedCompany != null && Main.selectedCompany.containsTerminal(t))
        {
            // The same lock as DisplayAllMessages and getTerminalMessages, so a front insert
            // cannot mix with replacing and sorting the list.
            synchronized (DisplayedMessagesLock)
            {
                //if only problems are shown, only add critical messages
                if (Main.ShowOnlyProblems)
                {
                    // With only problems shown, only Critical messages are added and announced.
                    if (t.getMessages().get(0).gettype().equals(Messages.MessageType.Critical))
                        DisplayedMessages.add(0, t.getMessages().get(0));
                    else
                        return;
                }
                else
                {
                    // t's message list must hold at least one entry, since index 0 is taken as the
                    // new message and placed at the top.
                    DisplayedMessages.add(0, t.getMessages().get(0));
                }
                try
                {
                    // Fired inside the lock right after the insert, so the table sees the list and
                    // the event together.
                    MessageModel.fireTableRowsInserted(0, 0);
                }
                catch (IndexOutOfBoundsException | NullPointerException e)
                {
                }
            }
        }
    }
    
    /**
     * Card counterpart: fires only, when c is the selected card and the table has rows, or adds
     * c's first message to the front while the cards tab shows the company overview. There is no
     * problems-only filter here.
     */
    public void MessageTableDataInserted(DriverCard c)
    {
        if (MessageModel == null)
            return;
        if (Main.selectedDriver != null && Main.selectedDriver == c && MessageModel.getRowCount() > 0)
        {
           try
            {
                MessageModel.fireTableRowsInserted(0, 0);
            }
            catch (IndexOutOfBoundsException | NullPointerException e)
            {}
        }
        else if (InformationjTabbedPane.getSelectedIndex() == 1 && Main.selectedDriver == null && Main.selectedTerminal == null && Main.selectedCompany != null && Main.selectedCompany.containsDriverCard(c))
        {
            // The same lock guards the card message insert.
            synchronized (DisplayedMessagesLock)
            {
                // c's message list must not be empty, since index 0 is read.
                DisplayedMessages.add(0, c.getMessages().get(0));
                try
                {
                    MessageModel.fireTableRowsInserted(0, 0);
                }
                catch (IndexOutOfBoundsException | NullPointerException e)
                {}
            }
        }
    }

    /**
     * The whole card table is redrawn only when the selected company contains c; the tab title is
     * refreshed in any case.
     */
    public void DriverTableDataInserted(DriverCard c)
    {
        if (DriverCardmodel != null && Main.selectedCompany != null && Main.selectedCompany.containsDriverCard(c))
            DriverCardmodel.fireTableDataChanged();
        UpdateCardsTitle();
    }
    
    /**
     * Redraws one cell of the card table. indexOf gives the model row, which is what
     * fireTableCellUpdated expects, so no view conversion is needed.
     */
    public void UpdateDriverTable(DriverCard c,int collumn)
    {
        if (DriverCardmodel == null)
            return;
	// A card not in the current list (-1) has no row to update.
	int row = DisplayedDriverCards.indexOf(c);
        if (row == -1)
            return;
        // Errors raised while the cell event is handled are swallowed, so the title refresh below
        // still runs.
        try
	{
            DriverCardmodel.fireTableCellUpdated(row, collumn);
            
        }
        catch (NullPointerException e)
        {
        }
        // A cell change can change the counts, so the title is refreshed.
        UpdateCardsTitle();
    }
	
    /**
     * Redraws one cell of the vehicles table for term; the row is taken from DisplayedTerminals in
     * model coordinates.
     */
    public void UpdateTerminalTable(Terminal term,int collumn)
    {
        if (DisplayedTerminals == null || Terminalmodel == null)
            return;
        // Terminals not in the current list give -1 and are skipped.
        int row = DisplayedTerminals.indexOf(term);
	if (row < 0)
            return;
        // Logs a warning through the terminal's own logger and stops when the model reports fewer
        // rows than the index.
        if (Terminalmodel.getRowCount() < row)
        {
            term.getLogger().warn("Row : " + row + " smaller then size: " + Terminalmodel.getRowCount());
            return;
        }
        try
        {
	    // Errors from the renderers while the event is handled are swallowed.
	    Terminalmodel.fireTableCellUpdated(row, collumn);
               
        }
	catch (NullPointerException | StringIndexOutOfBoundsException  e)
        {
        }
	// A cell change may be a change of online state, so the online count in the title is computed
	// again.
	UpdateVehicleTitle();
    }
    
    /**
     * Passing the root means the set of readers changed: the tree is reloaded and the root's
     * visibility adjusted. Passing one reader only reports that node's change.
     */
    public void UpdateSmartCardReaders(SmartCardReader reader)
    {
        //if the root is passed, then the childs are updated
        if (reader == SmartCardReaders.getRoot())
        {
            //the root has no children, so it's made visible
            if (SmartCardReaders.getRoot().getChildCount() == 0)
            {
                // With no readers the root is shown and expanded, so the tree is not blank.
                SmartCardReaderJtree.expandRow(0);
                SmartCardReaderJtree.setRootVisible(true);
            }
            //the root has children, so the root is NOT made visible
            else if (SmartCardReaderJtree.isRootVisible())
            {
                // Once readers exist the root is hidden, so the readers appear at the top level;
                // this happens only when the root is currently shown.
                SmartCardReaderJtree.expandRow(0);
                SmartCardReaderJtree.setRootVisible(false);
            }
            //update the tree
            ((DefaultTreeModel)SmartCardReaderJtree.getModel()).reload();
        }
        //a child is passed, so node changed event must be fired
        else
        	((DefaultTreeModel)SmartCardReaderJtree.getModel()).nodeChanged(reader);
	// Refreshes the readers tab title after every tree update.
	UpdateSmartCardLabel();
    }
    	    
    /**
     * Sets left tab 1's title to "readers / known company cards"; with 3 readers of which 1 holds
     * a known company card the title ends in "(3/1)". Every child of the root must be a
     * SmartCardReader for the cast.
     */
    private void UpdateSmartCardLabel()
    {
	// Counts the readers whose card is a known company card.
	int knowcompanycards = 0;
	for (int i = 0; i < SmartCardReaders.getRoot().getChildCount();i++)
	    if (((SmartCardReader)SmartCardReaders.getRoot().getChildAt(i)).isKnownCompanyCard())
		knowcompanycards++;
	// Tab index 1 is the smart card readers tab added in initComponents.
	LeftjTabbedPane.setTitleAt(1,Main.messages.getString("SmartCardReaders") + " (" +  Integer.toString(SmartCardReaders.getRoot().getChildCount()) + 
					"/" + Integer.toString(knowcompanycards) + ")");
    }
    
    /**
     * AddjButton starts disabled in initComponents; this method and DisableAddButton are the only
     * places here that change that.
     */
    public void EnableAddButton()
    {
        AddjButton.setEnabled(true);
    }
    
    /**
     * Disables adding a company card again.
     */
    public void DisableAddButton()
    {
	AddjButton.setEnabled(false);
    }
    
    
    
    /**
     * Has Main.CardReaders rescan with argument true, then reloads the whole tree and its tab
     * title.
     */
    private void RefreshjButtonActionPerformed(ActionEvent evt)
    {
	// The rescan runs before the reload, so the reloaded tree shows the new readers.
	Main.CardReaders.UpdateSmartCardReaders(true);
	// Passing the root makes UpdateSmartCardReaders reload the tree.
	UpdateSmartCardReaders(SmartCardReaders.getRoot());
    }

    /**
     * Registers the card in the selected reader as a company card. A reader must be selected in
     * the tree, since the selection path is read without a null check.
     */
    private void AddjButtonActionPerformed(ActionEvent evt)
    {
        SmartCardReader selectedsmartcard = (SmartCardReader)SmartCardReaderJtree.getSelectionPath().getLastPathComponent();
        // The reader's card number is copied to the start of an 8-byte array; bytes past its
        // length stay zero, and a card number longer than 8 bytes would make arraycopy throw.
        byte[] insertcardnumber = new byte[8];
        System.arraycopy(selectedsmartcard.getCardnumber(), 0, insertcardnumber, 0, selectedsmartcard.getCardnumber().length);
        // The dialog offers every company name, with the main company preselected.
        String[] option = Company.getAllCompaniNames();
        String companyName = (String)JOptionPane.showInputDialog(this,Main.messages.getString("PleaseSelectCompanyCard"),
                Main.messages.getString("SelectCompanyCard"),JOptionPane.PLAIN_MESSAGE,null,
                option,Main.MainCompany.getName());
        
	// Cancelling the company choice returns null and ends here.
	if (companyName == null)
            return;


        String s;

        // Asks again until exactly 16 characters are entered or the dialog is cancelled; entering
        // 15 characters shows the length error quoting 15 and prompts again.
        while (true)
        {
            s = Globals.showInputDialog(this, Globals.Stringformat(Main.messages.getString("TakeOutTheSmartCard"),selectedsmartcard.getName()),
                    Main.messages.getString("CardNumber"), JOptionPane.PLAIN_MESSAGE);
            if (s == null)
                return;
			//check len=16
            if (s.length() == 16)
                break;
            else
                Globals.showMessageDialog(this, Globals.Stringformat(Main.messages.getString("CardNumberLenthError"),s.length()),
                        Main.messages.getString("CardNumberLenthErrorTitle"), JOptionPane.ERROR_MESSAGE);
        }

        // The chosen name is looked up in Company.namemap to get the company id for the new card.
        CompanyCard compcard = new CompanyCard(insertcardnumber,s,((Company)Company.namemap.get(companyName)).getId() );
        // The reader is stored on the card object, linking the command to the reader holding the
        // card.
        compcard.setReader(selectedsmartcard);
        //set the new card
        Main.Mainconnection.CompanyCardCommand(compcard,(byte) 1);
        // Tells the user to put the card back once the command has been handed over.
        Globals.showMessageDialog(this,Main.messages.getString("PutBackTheCard"),Main.messages.getString("PutBackTheCardTitle"),  
                                  JOptionPane.PLAIN_MESSAGE);
    }
    
    
    /**
     * Only acts when the terminal's thread is running: Break is queued on the socket's wstate, and
     * DelayDownload(true) is set on the terminal.
     */
    public void CancelCommand(Terminal t)
    {
        if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            // The request goes through wstate, which the running terminal connection reads; the
            // thread is not stopped here.
            t.Socket.wstate.add(MainConnection.State.Break);
            t.DelayDownload(true);
        }
        else
        {
            // Without a running thread there is nothing to cancel, and the user is told so.
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("NoCommandInProgress"),
                                                            Main.GetTitle(),JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Main.CheckOnlineState returns false when it cannot start the check, and that is reported as
     * a command already in progress.
     */
    public void CheckOnlineStatus(Terminal t)
    {
        if (!Main.CheckOnlineState(t))
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);

        }
    }
    
    /**
     * Opens the Download dialog at the press position and starts a tachograph download when the
     * dialog returns status 1.
     */
    public void DownloadTachograph(final Terminal t,int x,int y)
    {
        // Only one command per terminal: a live TerminalThread blocks new commands.
        if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            //We show the download window
            Download d = new Download(getFrames()[0],true,x,y,t);
            // The status is read right after the constructor returns; any value other than 1
            // starts nothing.
            if (d.getReturnStatus() == 1)
            {
                try
                {
                    //start a download
                    t.clearDownload();
                    // The download flags go on the terminal before the socket is made;
                    // clearDownload resets earlier flags first.
                    t.setDownloadTachograph();
                    t.setManualdownload(true);
                    t.setDontupdatedownloaddate(d.isDontUpdateDownloadTime());
                    t.setDownloaddetailedspeed(d.isDownloadDetailedSpeed());
                    // The next download date becomes now. For an interval download the socket gets
                    // from and to dates and starts in InitializeDownload; otherwise the day count
                    // and detailed-speed flag go to the TachographRemote constructor.
                    t.setTachographNextDownloadDate(System.currentTimeMillis());
                    
                    //check if we select a day interval
                    if (d.isIntervalDownload())
                    {
                        //we create a new connection
                        t.Socket = new TachographRemote(t);
                        //set the from and to date
                        t.Socket.setDownloadTachogaph(d.getDownloadFrom(), d.getDownloadTo());
                        //set the state to the initial download
                        t.Socket.tstate = MainConnection.State.InitializeDownload;
                    }
                    else
                    {
                        //we create a new connection
                        t.Socket = new TachographRemote(t,d.getDownloadDays(),d.isDownloadDetailedSpeed());
                    }
                    //we start a thread for the download
                    Main.StartTerminalThread(t);
                }
                catch (NumberFormatException er)
                {
                    // A NumberFormatException during setup shows the same dialog as a busy
                    // terminal.
                    Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                        Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * Opens the log file dialog and, on status 1, starts a connection in the DownloadLogfile state
     * with the data from the dialog.
     */
    public void DownloadLogfile(final Terminal t,int x,int y)
    {
        if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            //We show the logfile window
            DownloadLogfile d = new DownloadLogfile(getFrames()[0],true,x,y);
            if (d.getReturnStatus() == 1)
            {
                try
                {
                    //we create a new connection
                    t.Socket = new TachographRemote(t);
                    // The state is set before the dialog's data is handed to the socket, and both
                    // happen before the thread starts.
                    t.Socket.tstate = MainConnection.State.DownloadLogfile;
                    t.Socket.setDownloadLogfile(d.getSendData());
                    //we start a thread for the download
                    Main.StartTerminalThread(t);
                }
                catch (NumberFormatException er)
                {
                    Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                        Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * Starts a configuration command for the debug section right away, without a dialog.
     */
    public void ChangeDebug(final Terminal t,int x,int y)
    {
        if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
                
            try
            {
                // ChangeDebug, ChangeTerminalSettings and ChangeSerial differ only in the CommProt
                // section constant passed here.
                t.Socket = new TachographRemote(t, CommProt.CONFIGURATION_SECTION_DEBUG);
                //we start a thread for the command
                Main.StartTerminalThread(t);
            }
            catch (Exception er)
            {
                Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                        Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
             }
        }
    }
    
    /**
     * Same flow as ChangeDebug with the settings section.
     */
    public void ChangeTerminalSettings(final Terminal t,int x,int y)
    {
        if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
                
            try
            {
                t.Socket = new TachographRemote(t, CommProt.CONFIGURATION_SECTION_SETTINGS);
                //we start a thread for the command
                Main.StartTerminalThread(t);
            }
            catch (Exception er)
            {
                Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                        Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
             }
        }
    }
    
    /**
     * Same flow as ChangeDebug with the serial number section.
     */
    public void ChangeSerial(final Terminal t,int x,int y)
    {
        if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
                
            try
            {
                t.Socket = new TachographRemote(t, CommProt.CONFIGURATION_SECTION_SERIAL_NUMBER);
                //we start a thread for the command
                Main.StartTerminalThread(t);
            }
            catch (Exception er)
            {
                Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                        Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
             }
        }
    }
    
    /**
     * Sets both card download flags, makes the next card download date now, and starts a
     * connection in InitializeDownload.
     */
    public void DownloadCards(Terminal t)
    {
	if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            // Earlier flags are cleared before the card flags are set, so only the two cards are
            // downloaded.
            t.clearDownload();
            t.setDownloadCard1();
            t.setDownloadCard2();
            t.setManualdownload(true);
            t.setCardNextDownloadDate(System.currentTimeMillis());
            t.Socket = new TachographRemote(t);
            t.Socket.tstate = MainConnection.State.InitializeDownload;
            Main.StartTerminalThread(t);
        }
    }
    
    /**
     * Unlike DownloadCards, this marks the terminal as sending, leaves the next download date
     * alone and starts directly in DownloadCard1Data, skipping InitializeDownload.
     */
    public void DownloadLastCards(final Terminal t)
    {
        if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            // The terminal is marked as sending before its thread starts.
            t.setTerminalState(Terminal.StateSending);
            t.clearDownload();
            t.setDownloadCard1();
            t.setDownloadCard2();
            t.setManualdownload(true);
            t.Socket = new TachographRemote(t);
            t.Socket.tstate = MainConnection.State.DownloadCard1Data;
            Main.StartTerminalThread(t);
        }
    }
    
    /**
     * Tachograph counterpart of DownloadLastCards: it starts directly in DownloadTachographData
     * and leaves the next download date alone.
     */
    public void DownloadLastTachographData(final Terminal t)
    {
        if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            // The state, flags and socket are all set before the thread starts.
            t.setTerminalState(Terminal.StateSending);
            t.clearDownload();
            t.setDownloadTachograph();
            t.setManualdownload(true);
            t.Socket = new TachographRemote(t);
            t.Socket.tstate = MainConnection.State.DownloadTachographData;
            Main.StartTerminalThread(t);
        }
    }
    
    /**
     * Fetches the AP list, edits it in a dialog and sends it back. The calling thread waits on
     * t.Socket's monitor for up to 20000 ms (20 s) and continues earlier when that monitor is
     * notified.
     */
    public void GetAPList(final Terminal t,int x,int y)
    {
	if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
	    // t.AP is cleared before the fetch starts, so a value found after the wait can only come
	    // from this fetch.
	    t.Socket = new TachographRemote(t);
	    t.Socket.tstate = MainConnection.State.GetAPList;
	    t.AP = null;
            Main.StartTerminalThread(t);
	    
	    //wait up to 20 seconds for the AP list
	    synchronized(t.Socket)
	    {
		// The wait holds the lock on the same socket object that was just put in t.Socket.
		try 
		{
			// Returns after the timeout even if nothing arrived; the checks below decide what
			// happened.
			t.Socket.wait(20000);
		} 
		catch (InterruptedException ex) 
		{
			t.getLogger().error(null, ex);
		}
	    }
	    // The dialog opens only when the fetch filled t.AP and APListData reports it is loaded;
	    // otherwise the user is told AP lists are not available.
	    if (t.AP != null && APListData.isLoaded())
	    {
		APList d = new APList(t,getFrames()[0],true,x,y);
		if (d.getReturnStatus() == 1)
                {
		    // The edited list replaces t.AP before the send connection is made.
		    t.AP = d.GetData();
		    // Checked again, because the fetch thread may still be alive after the wait.
		    if (t.TerminalThread != null && t.TerminalThread.isAlive())
		    {
			Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
		    }
		    else
		    {
			//send the new AP list
			t.Socket = new TachographRemote(t);
			// A fresh connection in the SetAPList state sends the edited list.
			t.Socket.tstate = MainConnection.State.SetAPList;
	  		Main.StartTerminalThread(t);
		    }
                }
	    }
	    else
	    {
		Globals.showMessageDialog(tableVehicleList,Main.messages.getString("APNotImplemented"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
	    }
        }
	
    }
    
    /**
     * Asks for a firmware file and starts a connection built from the terminal and that file.
     */
    private void UpdateFW(final Terminal t)
    {
        if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            // The .mhx filter is added as a choice; the chooser's default all-files filter
            // remains.
            JFileChooser fc = new JFileChooser();
            javax.swing.filechooser.FileFilter ff = new javax.swing.filechooser.FileNameExtensionFilter(Main.messages.getString("MotorolaHexFile"),"mhx");
            fc.addChoosableFileFilter(ff);
            int returnVal = fc.showOpenDialog(tableVehicleList);

            if (returnVal == JFileChooser.APPROVE_OPTION) 
            {
                File file = fc.getSelectedFile();
                // Nothing starts unless the user approves a file.
                t.Socket = new TachographRemote(t,file);
                Main.StartTerminalThread(t);
            }
        }
    }
    
    /**
     * Marks all data for deletion and starts a connection in DeleteTachographData.
     */
    private void Erase(Terminal t)
    {
	if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
	    // The socket is created before setDeleteAll and the state assignment, and all three happen
	    // before the thread starts.
	    t.Socket = new TachographRemote(t);
	    t.setDeleteAll();
	    t.Socket.tstate = MainConnection.State.DeleteTachographData;
	    Main.StartTerminalThread(t);
	}
    }
    
    /**
     * Starts a connection in the Restart state.
     */
    public void RestartTerminal(Terminal t)
    {
	if (t.TerminalThread != null && t.TerminalThread.isAlive())
        {
            Globals.showMessageDialog(tableVehicleList,Main.messages.getString("AnotherCommandInProgress"),
                                                            Main.GetName() + Main.messages.getString("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
	    //new remote
	    t.Socket = new TachographRemote(t);
	    // Setting the state on the new socket chooses the restart command.
	    t.Socket.tstate = MainConnection.State.Restart;
	    Main.StartTerminalThread(t);
	}
    }
    
    /**
     * Wraps the text in html so the JLabel wraps it, and turns newlines into line breaks; "a\nb"
     * becomes "<html>a<br>b</html>".
     */
    public final void SetInformationText(String text)
    {
	    InformationText.setText("<html>" + text.replace("\n","<br>") + "</html>");
    }
	    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        // Builds the fixed layout: companies and readers on the left, the information tabs over
        // the message pane on the right, and the File, View and Help menus.
        HorizontaljSplitPane = new JSplitPane();
        LeftjTabbedPane = new JTabbedPane();
        CompaniesjSplitPane = new JSplitPane();
        // CompanyTreeJtree is still null here, so the pane starts empty; the constructor sets its
        // viewport later.
        CompaniesjScrollPane = new JScrollPane(CompanyTreeJtree);
        CompaniesButtonsjPanel = new JPanel();
        ShowChildTerminalsjCheckBox = new JCheckBox();
        ShowOnlyProblemsjCheckBox = new JCheckBox();
        jButton1 = new JButton();
        SmartCardReadersjPanel = new JPanel();
        // Like the companies pane, this one is filled with the tree by the constructor.
        SmartCardReadersjScrollPane = new JScrollPane(SmartCardReaderJtree);
        SmartCardReaderButtonsjPanel = new JPanel();
        RefreshjButton = new JButton();
        AddjButton = new JButton();
        InformationText = new JLabel();
        VerticaljSplitPane = new JSplitPane();
        jPanel1 = new JPanel();
        InformationjTabbedPane = new JTabbedPane();
        StatusjPanel = new JPanel();
        StatusjScrollPane = new JScrollPane();
        MenuBar = new JMenuBar();
        FileMenu = new JMenu();
        SettingItem = new JMenuItem();
        CompanySettingsjMenuItem = new JMenuItem();
        jSeparator3 = new JPopupMenu.Separator();
        DownloadAlljMenuItem = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        LoginLogoutItem = new JMenuItem();
        jSeparator2 = new JPopupMenu.Separator();
        ExitItem = new JMenuItem();
        ViewMenu = new JMenu();
        VehiclesItem = new JMenuItem();
        CardsItem = new JMenuItem();
        jSeparator4 = new JPopupMenu.Separator();
        RefreshItem = new JMenuItem();
        HelpMenu = new JMenu();
        HelpItem = new JMenuItem();
        AboutItem = new JMenuItem();

        // The window title is the program name followed by its version string.
        setTitle(Main.GetName() + Main.GetVersionStr());
        setIconImage(Globals.createImageIcon("images/icon.png", "").getImage());

        // The left side starts 310 pixels wide, matching LeftjTabbedPane's preferred width.
        HorizontaljSplitPane.setDividerLocation(310);
        HorizontaljSplitPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        LeftjTabbedPane.setBorder(BorderFactory.createBevelBorder(0));
        LeftjTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        LeftjTabbedPane.setMinimumSize(new Dimension(300, 500));
        LeftjTabbedPane.setOpaque(true);
        LeftjTabbedPane.setPreferredSize(new Dimension(310, 667));

        CompaniesjSplitPane.setBorder(null);
        // The company tree stays on top and the buttons below it; a resize weight of 1.0 gives all
        // extra height to the tree.
        CompaniesjSplitPane.setDividerLocation(670);
        CompaniesjSplitPane.setDividerSize(3);
        CompaniesjSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        CompaniesjSplitPane.setResizeWeight(1.0);

        CompaniesjScrollPane.setMinimumSize(new Dimension(150, 30));
        CompaniesjScrollPane.setPreferredSize(new Dimension(300, 680));
        CompaniesjSplitPane.setTopComponent(CompaniesjScrollPane);

        CompaniesButtonsjPanel.setMaximumSize(new Dimension(300, 82));
        CompaniesButtonsjPanel.setMinimumSize(new Dimension(300, 60));
        CompaniesButtonsjPanel.setName("");
        CompaniesButtonsjPanel.setPreferredSize(new Dimension(300, 60));

        // The checkbox starts from Main.ShowSubTerminals so it matches the mode CompanySelected
        // uses.
        ShowChildTerminalsjCheckBox.setSelected(Main.ShowSubTerminals);
        ShowChildTerminalsjCheckBox.setText(Main.messages.getString("ShowChildCompanies"));
        ShowChildTerminalsjCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ShowChildTerminalsjCheckBoxActionPerformed(evt);
            }
        });

        ShowOnlyProblemsjCheckBox.setSelected(Main.ShowOnlyProblems);
        ShowOnlyProblemsjCheckBox.setText(Main.messages.getString("ShowOnlyProblems"));
        // The problems-only checkbox starts disabled and nothing here enables it; its handler
        // still works if other code does.
        ShowOnlyProblemsjCheckBox.setEnabled(false);
        ShowOnlyProblemsjCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ShowOnlyProblemsjCheckBoxActionPerformed(evt);
            }
        });

        // jButton1 is the clear-log button handled by jButton1ActionPerformed.
        jButton1.setText(Main.messages.getString("MainWindow.ClearLog"));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout CompaniesButtonsjPanelLayout = new GroupLayout(CompaniesButtonsjPanel);
        CompaniesButtonsjPanel.setLayout(CompaniesButtonsjPanelLayout);
        CompaniesButtonsjPanelLayout.setHorizontalGroup(
            CompaniesButtonsjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(CompaniesButtonsjPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(CompaniesButtonsjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(CompaniesButtonsjPanelLayout.createSequentialGroup()
                        .addComponent(ShowOnlyProblemsjCheckBox)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(CompaniesButtonsjPanelLayout.createSequentialGroup()
                        .addComponent(ShowChildTerminalsjCheckBox)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 78, Short.MAX_VALUE)
                        .addComponent(jButton1)))
                .addContainerGap())
        );
        CompaniesButtonsjPanelLayout.setVerticalGroup(
            CompaniesButtonsjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(CompaniesButtonsjPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(CompaniesButtonsjPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ShowChildTerminalsjCheckBox)
                    .addComponent(jButton1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ShowOnlyProblemsjCheckBox)
                .addContainerGap())
        );

        CompaniesjSplitPane.setRightComponent(CompaniesButtonsjPanel);

        // Tab index 0 of the left pane; the readers tab added later is index 1, which
        // UpdateSmartCardLabel and updateSmartCardReaderJtree rely on.
        LeftjTabbedPane.addTab(Main.messages.getString("Companies"), Globals.createImageIcon("images/company_16x16.png", ""), CompaniesjSplitPane);

        SmartCardReadersjPanel.setName(Main.messages.getString("SmartCardReaders"));

        SmartCardReadersjScrollPane.setPreferredSize(new Dimension(300, 719));

        SmartCardReaderButtonsjPanel.setPreferredSize(new Dimension(300, 41));

        // Refreshing the readers is done through an icon button with a tooltip.
        RefreshjButton.setIcon(Globals.createImageIcon("images/refresh_24x24.png", ""));
        RefreshjButton.setToolTipText(Main.messages.getString("RefreshSmartCardReaders"));
        RefreshjButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                RefreshjButtonActionPerformed(evt);
            }
        });

        AddjButton.setIcon(Globals.createImageIcon("images/add_24x24.png", ""));
        // Adding a company card starts disabled until EnableAddButton is called.
        AddjButton.setEnabled(false);
        AddjButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AddjButtonActionPerformed(evt);
            }
        });

        // InformationText is the small label that SetInformationText fills.
        InformationText.setFont(new Font("Tahoma", 0, 9));

        GroupLayout SmartCardReaderButtonsjPanelLayout = new GroupLayout(SmartCardReaderButtonsjPanel);
        SmartCardReaderButtonsjPanel.setLayout(SmartCardReaderButtonsjPanelLayout);
        SmartCardReaderButtonsjPanelLayout.setHorizontalGroup(
            SmartCardReaderButtonsjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, SmartCardReaderButtonsjPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(AddjButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(InformationText, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(RefreshjButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        SmartCardReaderButtonsjPanelLayout.setVerticalGroup(
            SmartCardReaderButtonsjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(SmartCardReaderButtonsjPanelLayout.createSequentialGroup()
                .addGroup(SmartCardReaderButtonsjPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(InformationText, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(SmartCardReaderButtonsjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(RefreshjButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addComponent(AddjButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout SmartCardReadersjPanelLayout = new GroupLayout(SmartCardReadersjPanel);
        SmartCardReadersjPanel.setLayout(SmartCardReadersjPanelLayout);
        SmartCardReadersjPanelLayout.setHorizontalGroup(
            SmartCardReadersjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(SmartCardReaderButtonsjPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(SmartCardReadersjScrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        SmartCardReadersjPanelLayout.setVerticalGroup(
            SmartCardReadersjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(SmartCardReadersjPanelLayout.createSequentialGroup()
                .addComponent(SmartCardReadersjScrollPane, GroupLayout.DEFAULT_SIZE, 696, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(SmartCardReaderButtonsjPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Loaded with getResource on an absolute path, so the image must be on the class path.
        LeftjTabbedPane.addTab(Main.messages.getString("SmartCardReaders"), new ImageIcon(getClass().getResource("/images/smartcard_reader_16x16.png")), SmartCardReadersjPanel);

        HorizontaljSplitPane.setLeftComponent(LeftjTabbedPane);

        // The information tabs sit above the message pane; a resize weight of 1.0 gives extra
        // height to the tabs.
        VerticaljSplitPane.setDividerLocation(600);
        VerticaljSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        VerticaljSplitPane.setResizeWeight(1.0);
        VerticaljSplitPane.setPreferredSize(new Dimension(964, 798));

        // The tab pane starts with no tabs; CompanySelected adds the vehicles and cards tabs.
        InformationjTabbedPane.setPreferredSize(new Dimension(962, 599));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 971, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(InformationjTabbedPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGap(0, 0, 0)))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 599, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(InformationjTabbedPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGap(0, 0, 0)))
        );

        // jPanel1 only wraps InformationjTabbedPane so it can sit in the split pane.
        VerticaljSplitPane.setTopComponent(jPanel1);

        StatusjPanel.setMinimumSize(new Dimension(400, 150));

        // StatusjScrollPane holds tableStatusList once DisplayMessages first runs.
        StatusjScrollPane.setPreferredSize(new Dimension(962, 192));

        GroupLayout StatusjPanelLayout = new GroupLayout(StatusjPanel);
        StatusjPanel.setLayout(StatusjPanelLayout);
        StatusjPanelLayout.setHorizontalGroup(
            StatusjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(StatusjScrollPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        StatusjPanelLayout.setVerticalGroup(
            StatusjPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(StatusjScrollPane, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
        );

        VerticaljSplitPane.setRightComponent(StatusjPanel);

        HorizontaljSplitPane.setRightComponent(VerticaljSplitPane);

        FileMenu.setText(Main.messages.getString("MainWindow.File"));

        // Shortcuts use Ctrl, except Refresh (F5) and Help (F1), which use no modifier.
        SettingItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        SettingItem.setIcon(new ImageIcon(getClass().getResource("/images/global_settings_24x24.png")));
        SettingItem.setText(Main.messages.getString("MainWindow.Settings"));
        SettingItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SettingItemonMenuSettings(evt);
            }
        });
        FileMenu.add(SettingItem);

        CompanySettingsjMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        CompanySettingsjMenuItem.setIcon(new ImageIcon(getClass().getResource("/images/company_settings_24x24.png")));
        CompanySettingsjMenuItem.setText(Main.messages.getString("MainWindow.CompanySettings"));
        CompanySettingsjMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                CompanySettingsjMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(CompanySettingsjMenuItem);
        FileMenu.add(jSeparator3);

        DownloadAlljMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
        DownloadAlljMenuItem.setIcon(new ImageIcon(getClass().getResource("/images/download_24x24.png")));
        DownloadAlljMenuItem.setText(Main.messages.getString("DownloadAllTerminals"));
        DownloadAlljMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DownloadAlljMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(DownloadAlljMenuItem);
        FileMenu.add(jSeparator1);

        LoginLogoutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));
        LoginLogoutItem.setIcon(new ImageIcon(getClass().getResource("/images/logout_24x24.png")));
        LoginLogoutItem.setText(Main.messages.getString("MainWindow.Logout"));
        LoginLogoutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                LoginLogoutItemonMenuLoginLogout(evt);
            }
        });
        FileMenu.add(LoginLogoutItem);
        FileMenu.add(jSeparator2);

        ExitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
        ExitItem.setIcon(new ImageIcon(getClass().getResource("/images/exit_24x24.png")));
        ExitItem.setText(Main.messages.getString("MainWindow.Exit"));
        ExitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ExitItemonMenuExit(evt);
            }
        });
        FileMenu.add(ExitItem);

        MenuBar.add(FileMenu);

        ViewMenu.setText(Main.messages.getString("MainWindow.View"));

        VehiclesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, ActionEvent.CTRL_MASK));
        VehiclesItem.setIcon(new ImageIcon(getClass().getResource("/images/client_icon_24x24.png")));
        VehiclesItem.setText(Main.messages.getString("MainWindow.Vehicles"));
        VehiclesItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VehiclesItemonMenuVehicles(evt);
            }
        });
        ViewMenu.add(VehiclesItem);

        CardsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, ActionEvent.CTRL_MASK));
        CardsItem.setIcon(new ImageIcon(getClass().getResource("/images/driver_24x24.png")));
        CardsItem.setText(Main.messages.getString("MainWindow.Cards"));
        CardsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                CardsItemonMenuCards(evt);
            }
        });
        ViewMenu.add(CardsItem);
        ViewMenu.add(jSeparator4);

        // F5 reloads all connections through RefreshItemActionPerformed.
        RefreshItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        RefreshItem.setIcon(new ImageIcon(getClass().getResource("/images/refresh_24x24.png")));
        RefreshItem.setText(Main.messages.getString("MainWindow.Refresh"));
        RefreshItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                RefreshItemActionPerformed(evt);
            }
        });
        ViewMenu.add(RefreshItem);

        MenuBar.add(ViewMenu);

        HelpMenu.setText(Main.messages.getString("MainWindow.Help"));

        // F1 opens the help URL in a browser through showHelp.
        HelpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        HelpItem.setIcon(new ImageIcon(getClass().getResource("/images/help_24x24.png")));
        HelpItem.setText(Main.messages.getString("MainWindow.Help"));
        HelpItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                HelpItemonMenuHelp(evt);
            }
        });
        HelpMenu.add(HelpItem);

        AboutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
        AboutItem.setIcon(new ImageIcon(getClass().getResource("/images/about_24x24.png")));
        AboutItem.setText(Main.messages.getString("MainWindow.About"));
        AboutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                AboutItemonMenuAbout(evt);
            }
        });
        HelpMenu.add(AboutItem);

        MenuBar.add(HelpMenu);

        setJMenuBar(MenuBar);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(HorizontaljSplitPane, GroupLayout.DEFAULT_SIZE, 1280, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(HorizontaljSplitPane, GroupLayout.DEFAULT_SIZE, 779, Short.MAX_VALUE)
        );

        // pack sets the window size that the constructor then uses to centre it.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void SettingItemonMenuSettings(ActionEvent evt)//GEN-FIRST:event_SettingItemonMenuSettings
    {//GEN-HEADEREND:event_SettingItemonMenuSettings
        // A new settings window is created each time the menu item is chosen.
        SettingsWindow s = new SettingsWindow();
        s.setVisible(true);
    }//GEN-LAST:event_SettingItemonMenuSettings

    private void LoginLogoutItemonMenuLoginLogout(ActionEvent evt)//GEN-FIRST:event_LoginLogoutItemonMenuLoginLogout
    {//GEN-HEADEREND:event_LoginLogoutItemonMenuLoginLogout
        //log out
        Main.logout();
    }//GEN-LAST:event_LoginLogoutItemonMenuLoginLogout

    /**
     * Exit is left entirely to Main.Exit.
     */
    private void ExitItemonMenuExit(ActionEvent evt)//GEN-FIRST:event_ExitItemonMenuExit
    {//GEN-HEADEREND:event_ExitItemonMenuExit
        //Exit the program
        Main.Exit();
    }//GEN-LAST:event_ExitItemonMenuExit

    /**
     * The vehicles tab exists only after CompanySelected has run, hence the count check.
     */
    private void VehiclesItemonMenuVehicles(ActionEvent evt)//GEN-FIRST:event_VehiclesItemonMenuVehicles
    {//GEN-HEADEREND:event_VehiclesItemonMenuVehicles
        //Select the vehicles tab
        if (InformationjTabbedPane != null && InformationjTabbedPane.getTabCount() > 0)
            InformationjTabbedPane.setSelectedIndex(0);
    }//GEN-LAST:event_VehiclesItemonMenuVehicles

    /**
     * Selecting the cards tab fires the tab listener, which refreshes the messages.
     */
    private void CardsItemonMenuCards(ActionEvent evt)//GEN-FIRST:event_CardsItemonMenuCards
    {//GEN-HEADEREND:event_CardsItemonMenuCards
        //Select the drivercards tab
	    
        if (InformationjTabbedPane != null && InformationjTabbedPane.getTabCount() > 1)
            InformationjTabbedPane.setSelectedIndex(1);
    }//GEN-LAST:event_CardsItemonMenuCards
	
    /**
     * Menu item and static helper share the same browser call.
     */
    private void HelpItemonMenuHelp(ActionEvent evt)//GEN-FIRST:event_HelpItemonMenuHelp
    {//GEN-HEADEREND:event_HelpItemonMenuHelp
	showHelp();
    }//GEN-LAST:event_HelpItemonMenuHelp

    private void AboutItemonMenuAbout(ActionEvent evt)//GEN-FIRST:event_AboutItemonMenuAbout
    {//GEN-HEADEREND:event_AboutItemonMenuAbout
	// A new about window is built and shown each time.
	AboutWindow a = new AboutWindow();
	a.show();
    }//GEN-LAST:event_AboutItemonMenuAbout

    private void CompanySettingsjMenuItemActionPerformed(ActionEvent evt)//GEN-FIRST:event_CompanySettingsjMenuItemActionPerformed
    {//GEN-HEADEREND:event_CompanySettingsjMenuItemActionPerformed
        // The company settings window is not modal and starts from Main.selectedCompany.
        SelectCompanySettings selectcompsettings = new SelectCompanySettings(this,false,Main.selectedCompany,SelectCompanySettings.Option.CompanySettings);
        selectcompsettings.setVisible(true);
    }//GEN-LAST:event_CompanySettingsjMenuItemActionPerformed

    private void RefreshItemActionPerformed(ActionEvent evt)//GEN-FIRST:event_RefreshItemActionPerformed
    {//GEN-HEADEREND:event_RefreshItemActionPerformed
        // While Main.LoadingList is set the reload is refused with a warning; otherwise all
        // connections are closed before the main connection starts again.
        if (!Main.LoadingList)
        {
            //close all companyconnection
            Main.CloseAllConnections();
            Main.StartMainConnection();
        }
        else
        {
            Globals.showMessageDialog(this, Main.messages.getString("PleasWaitLoadingTerminals"),
                    Main.GetName() + Main.messages.getString("WarningTitle"), JOptionPane.WARNING_MESSAGE);
        }
    }//GEN-LAST:event_RefreshItemActionPerformed

    private void DownloadAlljMenuItemActionPerformed(ActionEvent evt)//GEN-FIRST:event_DownloadAlljMenuItemActionPerformed
    {//GEN-HEADEREND:event_DownloadAlljMenuItemActionPerformed
        // The download-all window is not modal and works on Main.selectedCompany.
        DownloadAll downloadall = new DownloadAll(this,false,Main.selectedCompany);
        downloadall.setVisible(true);
    }//GEN-LAST:event_DownloadAlljMenuItemActionPerformed

    private void ShowOnlyProblemsjCheckBoxActionPerformed(ActionEvent evt)//GEN-FIRST:event_ShowOnlyProblemsjCheckBoxActionPerformed
    {//GEN-HEADEREND:event_ShowOnlyProblemsjCheckBoxActionPerformed
        // Selections are cleared first, so the rebuilt tables and messages start from the company
        // overview.
        Main.ShowOnlyProblems = ShowOnlyProblemsjCheckBox.isSelected();
        //clear the selected driver or terminal
        setSelectedDriverCard(null);
        setSelectedTerminal(null);
	CompanySelected(Main.selectedCompany);
    }//GEN-LAST:event_ShowOnlyProblemsjCheckBoxActionPerformed

    private void ShowChildTerminalsjCheckBoxActionPerformed(ActionEvent evt)//GEN-FIRST:event_ShowChildTerminalsjCheckBoxActionPerformed
    {//GEN-HEADEREND:event_ShowChildTerminalsjCheckBoxActionPerformed
        // Same order as the problems checkbox: store the flag, drop the selections, rebuild.
        Main.ShowSubTerminals = ShowChildTerminalsjCheckBox.isSelected();
        //clear the selected driver or terminal
        setSelectedDriverCard(null);
        setSelectedTerminal(null);
        CompanySelected(Main.selectedCompany);
    }//GEN-LAST:event_ShowChildTerminalsjCheckBoxActionPerformed

    /**
     * Clears messages for what is on display, in priority order: the selected terminal, else the
     * selected card, else the main company (terminals and cards), else the selected company for
     * the visible tab only.
     */
    private void jButton1ActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButton1ActionPerformed
    {//GEN-HEADEREND:event_jButton1ActionPerformed
        //first check if a driver or terminal is in the display
        if (Main.selectedTerminal != null)
        {
            Main.selectedTerminal.clearMessages();
        }
        //check if a driver
        else if (Main.selectedDriver != null)
        {
            Main.selectedDriver.clearMessages();
        }
        //maincompany selected
        else if (Main.selectedCompany == Main.MainCompany)
        {
            // For the main company both terminal and card messages are cleared, child companies
            // included when the checkbox is set.
            if (ShowChildTerminalsjCheckBox.isSelected())
            {
                Main.MainCompany.clearAllTerminalMessages();
                Main.MainCompany.clearAllDriverCardsMessages();
            }
            else
            {
                Main.MainCompany.clearTerminalMessages();
                Main.MainCompany.clearDriverCardsMessages();
            }
        }
        //another company is selected
        else if (Main.selectedCompany != null)
        {
            // For any other company only the visible tab's kind of messages is cleared.
            if (InformationjTabbedPane.getSelectedIndex() == 0)
            {
                if (ShowChildTerminalsjCheckBox.isSelected())
                {
                    Main.selectedCompany.clearAllTerminalMessages();
                }
                else
                {
                    Main.selectedCompany.clearTerminalMessages();
                }
            }
            else if (ShowChildTerminalsjCheckBox.isSelected())
            {
                Main.selectedCompany.clearAllDriverCardsMessages();
            }
            else
            {
                Main.selectedCompany.clearDriverCardsMessages();
            }
        }
        else 
            return;
        // All three models must exist here: the list shown is emptied, and all three tables are
        // redrawn, since their columns can depend on the cleared messages.
        DisplayedMessages.clear();
        MessageModel.fireTableDataChanged();
        Terminalmodel.fireTableDataChanged();
	DriverCardmodel.fireTableDataChanged();
    }//GEN-LAST:event_jButton1ActionPerformed


    /**
     * Static, so it can be called without a window. It opens Settings.getHelpUrl() in the system
     * browser when the desktop supports browsing; bad URIs and I/O errors are logged.
     */
    public static void showHelp() 
    {
    
        // Without desktop or browse support the call does nothing.
        if (Desktop.isDesktopSupported()) 
        {
            Desktop desktop = Desktop.getDesktop();
      
            if (!desktop.isSupported(Desktop.Action.BROWSE))
                return;
            
            try 
            {
                // A help URL that is not valid URI syntax lands in the catch below and is only
                // logged.
                URI uri = new URI(Settings.getHelpUrl());
                desktop.browse(uri);
            }
            catch (IOException |URISyntaxException ioe) 
            {
                Main.getLogger().error(null,ioe);
            }
        }
    }
    
    // Variables declaration//GEN-BEGIN:variables
    private JMenuItem AboutItem;
    /**
     * Enabled only through EnableAddButton; starts disabled.
     */
    private JButton AddjButton;
    private JMenuItem CardsItem;
    private JPanel CompaniesButtonsjPanel;
    private JScrollPane CompaniesjScrollPane;
    private JSplitPane CompaniesjSplitPane;
    private JMenuItem CompanySettingsjMenuItem;
    private JMenuItem DownloadAlljMenuItem;
    private JMenuItem ExitItem;
    private JMenu FileMenu;
    private JMenuItem HelpItem;
    private JMenu HelpMenu;
    private JSplitPane HorizontaljSplitPane;
    private JLabel InformationText;
    /**
     * Public, so other code can read or switch the vehicles and cards tabs directly.
     */
    public javax.swing.JTabbedPane InformationjTabbedPane;
    /**
     * Index 0 holds the companies and index 1 the smart card readers.
     */
    private JTabbedPane LeftjTabbedPane;
    private JMenuItem LoginLogoutItem;
    private JMenuBar MenuBar;
    private JMenuItem RefreshItem;
    private JButton RefreshjButton;
    private JMenuItem SettingItem;
    private JCheckBox ShowChildTerminalsjCheckBox;
    private JCheckBox ShowOnlyProblemsjCheckBox;
    private JPanel SmartCardReaderButtonsjPanel;
    private JPanel SmartCardReadersjPanel;
    private JScrollPane SmartCardReadersjScrollPane;
    private JPanel StatusjPanel;
    private JScrollPane StatusjScrollPane;
    private JMenuItem VehiclesItem;
    private JSplitPane VerticaljSplitPane;
    private JMenu ViewMenu;
    /**
     * The clear-log button.
     */
    private JButton jButton1;
    private JPanel jPanel1;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    private JPopupMenu.Separator jSeparator3;
    private JPopupMenu.Separator jSeparator4;
    // End of variables declaration//GEN-END:variables
    private void setSelectedTerminal(Terminal t)
    {
        // The old value is kept in Main.prevselectedTerminal before the new one is set, so other
        // code can see what was selected before.
        Main.prevselectedTerminal = Main.selectedTerminal;
        Main.selectedTerminal = t;
    }
    
    private void setSelectedDriverCard(DriverCard d)
    {
        // Same bookkeeping for cards through Main.prevselectedDriver.
        Main.prevselectedDriver = Main.selectedDriver;
        Main.selectedDriver = d;
    }
    
    public CompanyTree getCompanyTreeJtree()
    {
        // Gives other code access to the company tree.
        return CompanyTreeJtree;
    }
    
    public void updateSmartCardReaderJtree()
    {
        // Redraws the reader tree only while its tab (index 1) is visible.
        if (LeftjTabbedPane.getSelectedIndex() == 1)
            SmartCardReaderJtree.updateUI();
    }
}
