/*
 * Shows the smart card readers held under a root SmartCardReader as a single-selection Swing tree
 * and ties clicks and selection to the main window. The constructor sets the renderer, selection
 * listener, tooltip registration and mouse listener, and each of them reads the SmartCardReader
 * node behind the selected or painted row. Selecting a row enables or disables the main window's
 * add button and prints the reader's card details. A right click re-runs the reader's CardInserted
 * or CardRemoved for its current connection state, and a left click passes the reader's Terminal
 * to the main window. The renderer colours each row by the reader's card state and builds its
 * tooltip.
 */
package IxteNix;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * JTree showing the smart card readers below a root element
 *
 */
public class SmartCardReaderTree extends JTree {
    /**
     * Holds the same object as this, so the anonymous mouse listener and the inner listener and
     * renderer classes can reach the tree's selection and row methods.
     */
    private JTree tree;

    /**
     * Constructor for the SmartCardReaderTree class.
     */
    public SmartCardReaderTree( SmartCardReader graphNode ) {
        super(graphNode);
        tree = this;
        
        // With a single selection, getLastSelectedPathComponent in the listeners is always the row
        // just clicked or chosen.
        this.getSelectionModel().setSelectionMode
            (TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        // Set the icon for leaf nodes.
        Icon smartCardIcon = Globals.createImageIcon("images/smartcard_reader_16x16.png");
        // One renderer instance paints every row, so it uses the same icon for leaves and for open
        // and closed branch nodes.
        SmartCardReaderRenderer renderer = new SmartCardReaderRenderer(smartCardIcon);        
        this.setCellRenderer(renderer);        
        
        // Listen for when the selection changes.
        addTreeSelectionListener(new SmartCardReaderSelectionListener()); 
        
        // With a tree of just a root element
        // this JTree looks better if we expand
        // the root (so that it's children are visible)
        // and hide the root          
        if(tree.getRowCount() > 1 ) {         
           // The condition holds only when the root already shows at least one child row, so an
           // empty root stays visible instead of leaving a blank tree.
           expandRow(0); 
           this.setRootVisible(false);
        } 
    
        // JTree shows no tooltips unless it is registered with the shared ToolTipManager, so the
        // text set by the renderer would otherwise never appear.
        ToolTipManager.sharedInstance().registerComponent(this);        
        // Create a MouseListener for the tree.
        // This will do the following for right clicks:
        // 1. Select the row that got right-clicked on.
        // 2. Refresh the card state of the selected reader.
        // For left clicks it selects the terminal the reader is locked in.
        MouseListener ml = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Handle right mouse button click
                if(SwingUtilities.isRightMouseButton(e)) {
                    // Get which row got right-clicked on
                    int selRow = tree.getRowForLocation(e.getX(), e.getY());
                    
                    // If a row was successfully right-clicked on . . .
                    if(selRow != -1) {
                        /* Select the row that got right-clicked on,
                        so the selected reader can be read below */
                        tree.setSelectionRow(selRow);
                        
                        // The row was selected on the previous line, so this cast gets the clicked
                        // reader, and every node in this tree is expected to be a SmartCardReader.
                        SmartCardReader selectedSmartCardReader = (SmartCardReader)tree.getLastSelectedPathComponent();
                        // Calls CardInserted when a card is connected and CardRemoved otherwise,
                        // so the reader re-reads its state from the present hardware.
                        if(selectedSmartCardReader.isCardConnected())
                            selectedSmartCardReader.CardInserted();
                        else
                            selectedSmartCardReader.CardRemoved();
                    }      
                } else if(SwingUtilities.isLeftMouseButton(e)) {
                   int selRow = tree.getRowForLocation(e.getX(), e.getY());
                    // If a row was successfully left-clicked on . . .
                    if(selRow != -1) {                        
                        // Selecting the row here also fires the selection listener before the
                        // terminal lookup below.
                        tree.setSelectionRow(selRow);
                        
                        SmartCardReader selectedSmartCardReader = (SmartCardReader)tree.getLastSelectedPathComponent();
                        // A null Terminal from getWroking means there is nothing to select in the
                        // main window.
                        Terminal terminal = selectedSmartCardReader.getWroking();
                        if (terminal != null)
                            Main.MainWindow.TerminalSelected(terminal);
                    }   
                }
            }
        };
        
        // Add the MouseListener to the tree so we can catch clicks.
        tree.addMouseListener(ml);
    }
    

    /**
     * Runs on every selection change, including selection set by the mouse listener.
     */
    class SmartCardReaderSelectionListener implements TreeSelectionListener {
        @Override
        public void valueChanged (TreeSelectionEvent e) // Update the add button when the selected node changes.
        {
            // The selection is empty after it is cleared or the tree is rebuilt, which gives null
            // here and ends the handler.
            SmartCardReader selectedSmartCardReader = (SmartCardReader)tree.getLastSelectedPathComponent();
            if(selectedSmartCardReader == null)
                return;
            // The add button is enabled only for an unknown company card; the check on MainWindow
            // covers selection events fired before the main window exists.
            if (Main.MainWindow != null ) {
                if (selectedSmartCardReader.isUnknownCompanyCard())
                    Main.MainWindow.EnableAddButton();
                else
                    Main.MainWindow.DisableAddButton();
            }
            // Writes the selected reader's name, card type, card number in hex and error text to
            // standard output.
            System.out.println(selectedSmartCardReader.getName() +" Card Type : "+selectedSmartCardReader.getCardtype()+ " Card Number : "+Globals.getHexString(selectedSmartCardReader.getCardnumber())+ " Error : "+selectedSmartCardReader.getErrorString());
        }
    }
    /**
     * Paints every row with the same icon and a background picked from the reader's state.
     */
    class SmartCardReaderRenderer extends DefaultTreeCellRenderer {
        public SmartCardReaderRenderer( Icon smartCardIcon){
            this.setLeafIcon(smartCardIcon);
            this.setClosedIcon(smartCardIcon);
            this.setOpenIcon(smartCardIcon);           
        }
        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value,
                                boolean sel, boolean expanded, boolean leaf, 
                                int row,boolean hasFocus){
            // Because one renderer paints all rows, each branch below sets both background
            // colours, so no colour from the row painted before carries over.
            String tooltip ;
            SmartCardReader reader = (SmartCardReader)value;
            // The checks run in priority order: error red, then for a known company card expired
            // orange, held by a terminal yellow, expiring cyan, otherwise green; then unknown
            // company card magenta, not a company card pink, else white with light grey when
            // selected. For example, an expired known card that getWroking also reports gives
            // orange, since the expiry test comes first.
            if (reader.hasError())  {
                this.setBackgroundNonSelectionColor(Color.RED);  
                this.setBackgroundSelectionColor(Color.RED.darker());
            }
            else
                if (reader.isKnownCompanyCard())  {
                    if (reader.isExpiredCompanyCard()) {
                        this.setBackgroundNonSelectionColor(Color.ORANGE);
                        this.setBackgroundSelectionColor(Color.ORANGE.darker());
                    } else if (reader.getWroking() != null) {
                        this.setBackgroundNonSelectionColor(Color.YELLOW);
                        this.setBackgroundSelectionColor(Color.YELLOW.darker());
                    } else if (reader.isExpiringCompanyCard()) {
                        this.setBackgroundNonSelectionColor(Color.CYAN);
                        this.setBackgroundSelectionColor(Color.CYAN.darker());                  
                    } else {
                        this.setBackgroundNonSelectionColor(Color.GREEN);
                        this.setBackgroundSelectionColor(Color.GREEN.darker());
                    }
                } else 
                    if (reader.isUnknownCompanyCard()) {
                        this.setBackgroundNonSelectionColor(Color.MAGENTA);
                        this.setBackgroundSelectionColor(Color.MAGENTA.darker());
                    } else 
                        if (reader.isNotCompanyCard()) {
                            this.setBackgroundNonSelectionColor(Color.PINK);
                            this.setBackgroundSelectionColor(Color.PINK.darker());
                        } else {
                            this.setBackgroundNonSelectionColor(Color.WHITE);
                            this.setBackgroundSelectionColor(Color.LIGHT_GRAY);
                        }
            tooltip = reader.getName();
            // The multi-line HTML tooltip is built only when the reader has a company card with an
            // expiry date string; otherwise the tooltip is the reader name plus " - " and the
            // error text when there is one.
            if (reader.getCompanycard() != null && reader.getCompanycard().getCardExpiryDateString() != null) {
                tooltip = "<html>";
                tooltip += Main.messages.getString("SmartCardReaders")+":"+reader.getName();
                if (reader.getErrorString() != null)
                    tooltip += "<br><b>"+Main.messages.getString("ErrorTitle")+":"+reader.getErrorString()+"</b>";
                tooltip += "<br>"+Main.messages.getString("CompanyName")+": "+reader.getCompanycard().getCompanyName();
                // The expiry line is opened in bold when the card is expiring, and the closing tag
                // is added on the expired or expiring status line that follows.
                tooltip += "<br>"+(reader.isExpiringCompanyCard()?"<b>":"")+Main.messages.getString("CardExpirationDate")+": "+reader.getCompanycard().getCardExpiryDateString();
                if (reader.isExpiredCompanyCard())
                    tooltip += "<br>"+Main.messages.getString("CompanyCardExpired")+(reader.isExpiringCompanyCard()?"</b>":"");
                else if (reader.isExpiringCompanyCard())
                    tooltip += "<br>"+Main.messages.getString("CompanyCardExpiring")+(reader.isExpiringCompanyCard()?"</b>":"");
                if (reader.getWroking() != null)
                    tooltip += "<br>"+Main.messages.getString("LockedInTerminal")+": "+reader.getWroking().getName();
                tooltip +="</html>";
            } else
                if (reader.getErrorString() != null)
                    tooltip += " - "+reader.getErrorString();
            this.setToolTipText(tooltip);
            // Called after the colours and tooltip are set, so the label it configures uses them;
            // it returns this renderer itself as the row component.
            super.getTreeCellRendererComponent(tree, value,  sel, expanded, leaf, row,hasFocus);
            return this;
        }
    }
}
