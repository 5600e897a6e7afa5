package IxteNix;

import java.util.ArrayList;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

/**
 * Message table over the live list the main window shows (newest first, new rows go in at index
 * 0). Every cell is a String; column 4 is the localized type that the row colours match.
 */
public class MessagesListModel extends AbstractTableModel {

    private static final String[] Columns = {"MessagesList.Time", "CompanyName", "MessagesList.Terminal",
        "MessagesList.Vehicle", "MessagesList.Type", "MessagesList.Message"};
    public static int[] Width = {110, 120, 130, 90, 60, 500};
    public static boolean[] Visible = {true, true, true, true, true, true};

    private final ArrayList<Messages> messages;
    /**
     * Only with child companies shown do the rows come from several companies, so only then is
     * the company column filled.
     */
    private final boolean showSubTerminals;

    public MessagesListModel(ArrayList<Messages> messages, boolean showSubTerminals) {
        this.messages = messages;
        this.showSubTerminals = showSubTerminals;
    }

    @Override
    public int getRowCount() {
        return messages == null ? 0 : messages.size();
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
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Messages m = messages.get(row);
        Terminal t = m.getTerm();
        switch (column) {
            case 0: return Globals.getFormatedDayHour(m.getTimestamp(), false);
            case 1: return showSubTerminals && m.getCompany() != null ? m.getCompany().getName() : "";
            case 2: return t == null ? "" : Objects.toString(t.getID(), "");
            case 3: return t == null ? "" : Objects.toString(t.getRegistrationNumber(), "");
            case 4: return Main.messages.getString(m.gettype().name());
            default: return Objects.toString(m.getMessage(), "");
        }
    }
}
