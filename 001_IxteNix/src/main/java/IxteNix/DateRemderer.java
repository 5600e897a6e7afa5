package IxteNix;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a timestamp cell (Long, milliseconds) as readable text such as "3 days ago" with
 * Globals.getDateReadable. With now set, an unset date reads NOW instead of Never.
 */
public class DateRemderer extends DefaultTableCellRenderer {

    private boolean now = false;

    public void setNow(boolean now) {
        this.now = now;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String text = "";
        if (value instanceof Long) {
            text = Globals.getDateReadable((Long) value, now);
        }
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    }
}
