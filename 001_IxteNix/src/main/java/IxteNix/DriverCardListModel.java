/*
 * Shows a list of DriverCard objects as a Swing table, with headers looked up by key in the
 * language bundle. Cells are read from the cards on every call, so a change to a card or to the
 * list appears once the table is told to repaint or is sent a table event. Only column 0 can be
 * edited, and setValueAt is the one place where the model writes back to a card. The static Width
 * and Visible arrays are indexed by column, like Columns.
 */
package IxteNix;

import java.util.ArrayList;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

/**
 * Driver card table over the displayed cards, one row each. Column 0 switches the card's error
 * display and sends the change to the server; the date columns 5 and 6 are Long milliseconds
 * drawn by DateRemderer; the other columns are Strings.
 */
public class DriverCardListModel extends AbstractTableModel {

    private static final String[] Columns = {"DriverCardList.DisplayErrors", "CardNumber", "DriverCardList.LastName",
        "DriverCardList.FirstName", "DriverCardList.LastRDU", "DriverCardList.LastDownload",
        "DriverCardList.NextDownload", "CardExpirationDate", "TerminalList.LastMessage"};
    /**
     * Width and Visible are shared by every instance, and their order must match Columns: entry 0
     * is the error switch and entry 8 the last message, nine entries in each array.
     */
    public static int[] Width = {30, 130, 120, 120, 130, 90, 90, 90, 300};
    public static boolean[] Visible = {true, true, true, true, true, true, true, true, true};

    private final ArrayList<DriverCard> cards;

    public DriverCardListModel(ArrayList<DriverCard> cards) {
        // The list is kept as given, not copied, so cards added or removed later show through it;
        // whoever changes the list must fire the table events.
        this.cards = cards;
    }

    @Override
    public int getRowCount() {
        // A null list shows as an empty table.
        return cards == null ? 0 : cards.size();
    }

    @Override
    public int getColumnCount() {
        return Columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return Main.messages.getString(Columns[column]);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // JTable chooses its renderer from these classes: Boolean draws a check box, and Long
        // sends the raw milliseconds of columns 5 and 6 to the date renderer.
        switch (column) {
            case 0:
                return Boolean.class;
            case 5: case 6:
                return Long.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        DriverCard d = cards.get(row);
        switch (column) {
            case 0: return d.isDisplayError();
            case 1: return Objects.toString(d.getCardNumberString(), "");
            case 2: return Objects.toString(d.getLastName(), "");
            case 3: return Objects.toString(d.getFirstName(), "");
            case 4: return Objects.toString(d.getLastRDU(), "");
            case 5: return d.getLastDownloadDate();
            // Worked out again on each call from the company's card download rules, so it follows
            // schedule changes without any stored value.
            case 6: return d.getNextDownloadDate();
            // Already formatted here, so column 7 is a String, unlike the date columns 5 and 6.
            case 7: return d.getCardExpireDateFormatString();
            // Covers column 8; the text shown is the first entry of the card's message list, where
            // setMessage inserts each new message.
            default: return d.getLastMessage();
        }
    }

    /**
     * Column 0: the card keeps the new switch and the server is told about it.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        // Other columns, and any value that is not a Boolean, are ignored without error.
        if (column != 0 || !(value instanceof Boolean)) {
            return;
        }
        DriverCard d = cards.get(row);
        d.setDisplayError((Boolean) value);
        // With no server connection the new value is kept only on the card.
        if (Main.Mainconnection != null) {
            Main.Mainconnection.UpdateDriverCardDisplayError(d.getCardNumberString());
        }
        // Fired last, after the card holds the new value, so the repainted cell reads it.
        fireTableCellUpdated(row, column);
    }
}
