/*
 * Presents the terminal list as a Swing table: each row is the Terminal at that index of the given
 * list, and the column headers are resource keys looked up through Main.messages on each call.
 * getColumnClass tells the table which renderer to use (an icon for the state, Long for dates and
 * counts, String otherwise), and getValueAt maps the same column numbers to Terminal getters. Both
 * switches and the Width and Visible arrays therefore have to stay in step with the order of
 * Columns.
 */
package IxteNix;

import java.util.ArrayList;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

/**
 * Vehicle table over the displayed terminals, one row each. Dates are Long milliseconds drawn by
 * DateRemderer; column numbers match the ones Terminal passes to UpdateTerminalTable.
 */
public class TerminalListModel extends AbstractTableModel {

    /**
     * Resource keys, not titles; the index of a key here is the column number used by both
     * switches below.
     */
    private static final String[] Columns = {"TerminalList.Name", "TerminalList.State", "TerminalList.LastOnline",
        "TerminalList.ID", "CompanyName", "TerminalList.RegistrationNumber", "TerminalList.VIN", "TerminalList.Firmware",
        "TerminalList.TachographDownloaded", "TerminalList.DownloadStart", "TerminalList.DownloadedDays",
        "TerminalList.TachographNextDownload", "TerminalList.CardLastDownload", "TerminalList.CardNextDownload",
        "TerminalList.LastMessage"};
    /**
     * Public, mutable and indexed by column, with 15 entries like Columns; columns 7 and 9 start
     * hidden.
     */
    public static int[] Width = {120, 30, 90, 130, 120, 90, 130, 50, 90, 90, 50, 90, 90, 90, 300};
    public static boolean[] Visible = {true, true, true, true, true, true, true, false, true, false, true, true, true, true, true};

    /**
     * The list is kept by reference, so rows follow its current contents rather than a copy made
     * at construction.
     */
    private final ArrayList<Terminal> terminals;

    public TerminalListModel(ArrayList<Terminal> terminals) {
        this.terminals = terminals;
    }

    @Override
    public int getRowCount() {
        // A null list gives an empty table instead of an exception.
        return terminals == null ? 0 : terminals.size();
    }

    @Override
    public int getColumnCount() {
        return Columns.length;
    }

    @Override
    public String getColumnName(int column) {
        // ResourceBundle.getString throws MissingResourceException for a key the bundle lacks.
        return Main.messages.getString(Columns[column]);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        switch (column) {
            case 1:
                return ImageIcon.class;
            // These columns are declared Long, so the values their getters return are drawn as
            // Long.
            case 2: case 7: case 8: case 9: case 10: case 11: case 12: case 13:
                return Long.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Text columns turn null into an empty string, while the Long columns pass their getter's
        // value through unchanged.
        Terminal t = terminals.get(row);
        switch (column) {
            case 0: return Objects.toString(t.getName(), "");
            case 1: return t.getStateIcon();
            case 2: return t.getTerminalLastOnline();
            case 3: return Objects.toString(t.getID(), "");
            case 4: return t.getCompany() == null ? "" : t.getCompany().getName();
            case 5: return Objects.toString(t.getRegistrationNumber(), "");
            case 6: return Objects.toString(t.getIdentificationnNumber(), "");
            case 7: return t.getFw();
            case 8: return t.getTachographDownloaded();
            case 9: return t.getTachographDownloadStart();
            case 10: return t.getTachographDownloadDays();
            case 11: return t.getTachographNextDownloadDate();
            case 12: return t.getCardLastDownloadDate();
            case 13: return t.getCardNextDownloadDate();
            // Column 14, and any larger index, shows the last message.
            default: return t.getLastMessage();
        }
    }
}
