/*
 * Tests the table models, the company tree and the dialogs on companies and terminals built from
 * binary records. Modal dialogs are opened inside SwingUtilities.invokeAndWait and do not return
 * until closed, so a Swing Timer, whose ticks still run while the dialog waits, looks for the
 * showing window in Window.getWindows() and clicks its controls. The find and table helpers search
 * a component tree depth first. setUp points the home directory at a temporary folder and clears
 * Main's static window, connection and selection fields so that one test's state does not reach
 * another, and each GUI test is skipped when the display is headless.
 */
package IxteNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The windows' jobs: the tables show a company's terminals, cards and messages, the company tree
 * sets the selected company, DownloadAll marks terminals for a company download and a terminal
 * dialog returns the bytes of its configuration block.
 */
public class WindowsTest {

    /**
     * A new folder for each test, used as home directory and log folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so restoreHome can undo setUp's change to the JVM-wide property.
     */
    private final String home = System.getProperty("user.home");

    @Before
    public void setUp() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        new Settings();
        Main.messages = ResourceBundle.getBundle("Language/Language");
        Field logger = Main.class.getDeclaredField("logger");
        logger.setAccessible(true);
        // Main's logger is private and static; reflection replaces it with one created for the
        // temporary folder.
        logger.set(null, Main.CreateLogger("WindowsTest", tmp.getRoot().getPath() + File.separator));
        Main.MainWindow = null;
        Main.Mainconnection = null;
        Main.selectedCompany = null;
        // The tree test expects no previous company after its first selection, which holds only
        // because this field is reset here.
        Main.prevselectedCompany = null;
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
    }

    /** The company record as MainConnection reads it (0x15). */
    private static Company company(int id, int parent, String name) throws Exception {
        // Four big-endian ints (id, parent and two further values), then the name ended by a
        // newline.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeInt(id);
        out.writeInt(parent);
        out.writeInt(80);
        out.writeInt(18);
        out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
        return new Company(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));
    }

    /** The terminal record as MainConnection reads it (0x17), online. */
    private static Terminal terminal(Company c, String id, String vrn, int lastonline) throws Exception {
        // Fixed-size header fields, then newline-ended strings: the ID, the plate, "Truck " plus
        // the plate, "VIN" plus the plate and five empty strings, followed by two single bytes.
        // The time since online is in seconds, since the table shows it multiplied by 1000.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeByte(1);
        out.writeInt(c.getId());
        out.writeInt(lastonline);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(30);
        out.writeByte(0);
        out.writeInt(86400);
        out.writeInt(0);
        out.write((id + "\n" + vrn + "\nTruck " + vrn + "\nVIN" + vrn + "\n\n\n\n\n\n").getBytes(StandardCharsets.UTF_8));
        out.writeByte(4);
        out.writeByte(0);
        Terminal t = new Terminal(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));
        // Registered with the company so that getTerminals and its tables include it.
        c.addTerminal(t);
        return t;
    }

    @Test
    public void tablesShowTerminalsCardsAndMessages() throws Exception {
        Company c = company(501, 0, "Fleet");
        Terminal t1 = terminal(c, "TSW00000000000001", "AB-101", 1700000000);
        Terminal t2 = terminal(c, "TSW00000000000002", "AB-102", 1700000100);

        // Rows keep insertion order, so row 1 is t2.
        TerminalListModel terminals = new TerminalListModel(c.getTerminals());
        assertEquals(2, terminals.getRowCount());
        assertEquals("TSW00000000000002", terminals.getValueAt(1, 3));
        assertEquals("Fleet", terminals.getValueAt(1, 4));
        assertEquals("AB-102", terminals.getValueAt(1, 5));
        // Seconds become milliseconds: 1700000100 gives 1700000100000.
        assertEquals(1700000100L * 1000L, terminals.getValueAt(1, 2));
        assertTrue(terminals.getValueAt(0, 1) instanceof ImageIcon);

        DriverCard card = new DriverCard("DRV0000000000501".getBytes(StandardCharsets.UTF_8), 1700000000000L,
                t1.getID(), "Doe", "Jane", c.getId());
        c.addDriverCard(card);
        DriverCardListModel cards = new DriverCardListModel(c.getDriverCards());
        assertEquals(1, cards.getRowCount());
        assertEquals("DRV0000000000501", cards.getValueAt(0, 1));
        assertEquals(1700000000000L, cards.getValueAt(0, 5));
        // Column 0 is the editable display-errors switch of the card.
        assertEquals(Boolean.TRUE, cards.getValueAt(0, 0));
        assertTrue(cards.isCellEditable(0, 0));
        // Writing the cell changes the card object itself, not a copy held by the model.
        cards.setValueAt(Boolean.FALSE, 0, 0);
        assertFalse(card.isDisplayError());

        // Column 4 holds the localized type that the row colours match.
        t2.setMessage(Messages.MessageType.Error, "No answer");
        // Column 3 shows the terminal's plate, even though the row belongs to a message.
        MessagesListModel messages = new MessagesListModel(t2.getMessages(), true);
        assertEquals(Main.messages.getString("Error"), messages.getValueAt(0, 4));
        assertEquals("No answer", messages.getValueAt(0, 5));
        assertEquals("AB-102", messages.getValueAt(0, 3));
    }

    @Test
    public void treeSelectionSetsTheSelectedCompany() throws Exception {
        Company root = company(601, 0, "Main");
        Company child = company(602, 601, "Branch");
        root.addChildCompany(child);

        CompanyTree tree = new CompanyTree(root);
        // Row 0 is the root, because the tree is built on it.
        tree.setSelectionRow(0);
        assertSame(root, Main.selectedCompany);
        assertNull(Main.prevselectedCompany);

        // The path comes from the company's own getPath, so Company values are the tree's nodes.
        tree.setSelectionPath(new TreePath(child.getPath()));
        assertSame(child, Main.selectedCompany);
        assertSame(root, Main.prevselectedCompany);

        // A cleared selection keeps the former company for a reload to restore.
        tree.clearSelection();
        assertNull(Main.selectedCompany);
        assertSame(child, Main.prevselectedCompany);
    }

    @Test
    public void downloadAllMarksEveryTerminalForACompanyDownload() throws Exception {
        // DownloadAll is a dialog and cannot be built without a display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Company root = company(701, 0, "Main");
        Company child = company(702, 701, "Branch");
        root.addChildCompany(child);
        Terminal own = terminal(root, "TSW00000000000701", "CD-701", 1700000000);
        Terminal sub = terminal(child, "TSW00000000000702", "CD-702", 1700000000);
        long before = System.currentTimeMillis();

        // Created non-modal and never shown, so the constructor returns at once and MarkTerminals
        // can be called directly.
        DownloadAll d = new DownloadAll(null, false, root);
        // The from and to values, 864000 s or ten days apart, must arrive unchanged in every
        // marked terminal.
        d.MarkTerminals(true, true, true, 1700000000L, 1700864000L, 90, true, false);
        d.dispose();

        // The child company's terminal is included, so marking reaches into child companies.
        for (Terminal t : Arrays.asList(own, sub)) {
            assertTrue(t.isCompanydownload());
            assertTrue(t.isDownloadTachograph() && t.isDownloadCard1() && t.isDownloadCard2());
            assertTrue(t.isDownloaddetailedspeed());
            assertEquals(1700000000L, t.getDownloadfrom());
            assertEquals(1700864000L, t.getDownloadto());
            // Due now, so Main.CheckTaskRunnable starts the download on its next tick.
            assertTrue(t.getTachographNextDownloadDate() >= before && t.getTachographNextDownloadDate() <= System.currentTimeMillis());
            assertTrue(t.getCardNextDownloadDate() <= System.currentTimeMillis());
        }
    }

    @Test(timeout = 20000)
    public void changeSerialReturnsTheEditedBlock() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Block 5 as the terminal sends it: section byte already removed, serial padded with 0.
        byte[] block = Arrays.copyOf("SN-0001".getBytes(StandardCharsets.US_ASCII), 12);
        String[] shown = new String[1];
        javax.swing.Timer timer = new javax.swing.Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ChangeSerial && w.isShowing()) {
                    // The first text field found depth first; its text shows the serial without
                    // the padding.
                    JTextField field = find((Container) w, JTextField.class, null);
                    shown[0] = field.getText();
                    field.setText("SN-0042");
                    find((Container) w, JButton.class, Main.messages.getString("Ok")).doClick();
                    ((javax.swing.Timer) e.getSource()).stop();
                }
            }
        });
        timer.start();
        ChangeSerial[] serial = new ChangeSerial[1];
        // The constructor returns only once OK has closed the dialog, so the timer must be running
        // before it is called.
        SwingUtilities.invokeAndWait(() -> serial[0] = new ChangeSerial(null, block, 0));
        timer.stop();

        assertEquals("SN-0001", shown[0]);
        assertEquals(ChangeSerial.RET_OK, serial[0].getReturnStatus());
        // The edited serial comes back padded again to 12 bytes.
        assertArrayEquals(Arrays.copyOf("SN-0042".getBytes(StandardCharsets.US_ASCII), 12), serial[0].getSN());
    }

    @Test(timeout = 20000)
    public void downloadDialogWithAClearedDateClosesOnlyForADaysDownload() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Terminal t = terminal(company(901, 0, "Fleet"), "TSW00000000000901", "GH-901", 1700000000);
        boolean[] refused = new boolean[1];
        javax.swing.Timer timer = new javax.swing.Timer(200, new java.awt.event.ActionListener() {
            // Counts the ticks on which the Download dialog is seen showing; it only grows on
            // ticks where that dialog is showing, because of the short circuit before it.
            int step;

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Download && w.isShowing() && step++ == 0) {
                        // Interval download with the end date cleared: OK asks for the date.
                        find((Container) w, JRadioButton.class, Main.messages.getString("DownloadInterval")).doClick();
                        find((Container) w, JXDatePicker.class, null).setDate(null);
                        // Posted for later so this timer callback ends before OK runs and the
                        // message box it opens starts its own modal wait.
                        SwingUtilities.invokeLater(find((Container) w, JButton.class, Main.messages.getString("Ok"))::doClick);
                    } else if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        refused[0] = true;
                        w.dispose();
                    } else if (w instanceof Download && w.isShowing() && step > 3) {
                        // A days download does not use the dates, so OK closes the dialog.
                        find((Container) w, JRadioButton.class, Main.messages.getString("DownloadDay")).doClick();
                        // Runs on the fourth tick that sees the dialog, since step is then 4:
                        // about 600 ms after the first action at 200 ms per tick, which leaves
                        // time for the message box.
                        JButton ok = find((Container) w, JButton.class, Main.messages.getString("Ok"));
                        try {
                            ok.doClick();
                        } finally {
                            // If OK did not close it, Cancel does, so invokeAndWait returns and
                            // the test fails on its assertions instead of running into the
                            // timeout.
                            if (w.isShowing()) {
                                find((Container) w, JButton.class, Main.messages.getString("Cancel")).doClick();
                            }
                            ((javax.swing.Timer) e.getSource()).stop();
                        }
                    }
                }
            }
        });
        timer.start();
        Download[] d = new Download[1];
        SwingUtilities.invokeAndWait(() -> d[0] = new Download(null, true, 400, 300, t));
        timer.stop();

        assertTrue(refused[0]);
        assertEquals(Download.RET_OK, d[0].getReturnStatus());
        assertFalse(d[0].isIntervalDownload());
    }

    /** The main window on a company with two terminals, each with one message. */
    private static Mainwindow mainWindow(Company c) throws Exception {
        // Static state that Mainwindow reads while it is built.
        Main.MainCompany = c;
        Main.selectedTerminal = null;
        Main.selectedDriver = null;
        // Created only once for the whole JVM, when no root exists yet.
        if (SmartCardReaders.getRoot() == null) {
            new SmartCardReaders();
        }
        Mainwindow[] w = new Mainwindow[1];
        SwingUtilities.invokeAndWait(() -> w[0] = new Mainwindow());
        return w[0];
    }

    /**
     * Depth-first search for the first JXTable whose model is of the given class; it returns null
     * if there is none.
     */
    private static JXTable table(Container parent, Class<?> model) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JXTable && model.isInstance(((JXTable) c).getModel())) {
                return (JXTable) c;
            }
            JXTable found = c instanceof Container ? table((Container) c, model) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test(timeout = 20000)
    public void messageDoubleClickSelectsItsTerminalInASortedTable() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Company c = company(911, 0, "Fleet");
        Terminal first = terminal(c, "TSW00000000000911", "GH-911", 1700000000);
        Terminal second = terminal(c, "TSW00000000000912", "GH-912", 1700000000);
        first.setMessage(Messages.MessageType.Info, "first message");
        second.setMessage(Messages.MessageType.Info, "second message");
        Mainwindow w = mainWindow(c);
        try {
            SwingUtilities.invokeAndWait(() -> {
                // Vehicles sorted by terminal ID, descending: the first terminal is the last row.
                JXTable vehicles = table(w.getContentPane(), TerminalListModel.class);
                // Column 3 holds the terminal ID; sorted descending, the view order differs from
                // the model order, which the click must map back.
                vehicles.getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey(3, SortOrder.DESCENDING)));
                JXTable messages = table(w.getContentPane(), MessagesListModel.class);
                int row = 0;
                // Message rows may be sorted too, so each view row is converted to its model index
                // before its text is read.
                while (!"first message".equals(messages.getModel().getValueAt(messages.convertRowIndexToModel(row), 5))) {
                    row++;
                }
                messages.setRowSelectionInterval(row, row);
                java.awt.Rectangle cell = messages.getCellRect(row, 0, true);
                // A press with click count 2, one pixel inside the first cell, is the double click
                // the table reacts to; it is dispatched on the event thread.
                messages.dispatchEvent(new MouseEvent(messages, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1));
            });
            assertSame(first, Main.selectedTerminal);
        } finally {
            // Disposes the window and clears the statics even when the assertion fails.
            SwingUtilities.invokeAndWait(w::dispose);
            Main.MainCompany = null;
            Main.selectedTerminal = null;
        }
    }

    @Test(timeout = 20000)
    public void terminalMessageWaitsWhileTheMessageListIsRebuilt() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Company c = company(921, 0, "Fleet");
        Terminal t = terminal(c, "TSW00000000000921", "GH-921", 1700000000);
        t.setMessage(Messages.MessageType.Info, "first message");
        Mainwindow w = mainWindow(c);
        CountDownLatch rebuilding = new CountDownLatch(1), release = new CountDownLatch(1);
        // The real list is kept so finally can put it back.
        ArrayList<Messages> status = Main.Statusmessages;
        try {
            Main.MainWindow = w;
            // The rebuild stops in the middle, after the displayed list was replaced.
            Main.Statusmessages = new ArrayList<Messages>() {
                @Override
                public Object[] toArray() {
                    rebuilding.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return super.toArray();
                }
            };
            SwingUtilities.invokeLater(() -> w.CompanySelected(c));
            // Waits until the rebuild is in progress before the competing thread starts.
            assertTrue(rebuilding.await(10, TimeUnit.SECONDS));
            // A terminal thread reports a message meanwhile.
            Thread terminal = new Thread(() -> t.setMessage(Messages.MessageType.Warning, "second message"));
            terminal.start();
            // Polls every 10 ms for up to 300 rounds, about 3 s, until the thread is BLOCKED on a
            // monitor or has finished.
            for (int i = 0; i < 300 && terminal.getState() != Thread.State.BLOCKED && terminal.isAlive(); i++) {
                Thread.sleep(10);
            }
            // The state is read before releasing the rebuild. BLOCKED shows that setMessage waits
            // for a monitor held while CompanySelected rebuilds, and a thread that had not waited
            // would have ended as TERMINATED.
            Thread.State state = terminal.getState();
            release.countDown();
            terminal.join();
            assertEquals(Thread.State.BLOCKED, state);
        } finally {
            // Releases again in case an assertion failed earlier, so the event thread does not
            // stay stuck inside toArray.
            release.countDown();
            Main.Statusmessages = status;
            Main.MainWindow = null;
            SwingUtilities.invokeAndWait(w::dispose);
            Main.MainCompany = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container parent, Class<T> type, String text) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((javax.swing.AbstractButton) c).getText()))) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
