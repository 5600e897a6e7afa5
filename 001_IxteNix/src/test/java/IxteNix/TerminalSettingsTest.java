package IxteNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The terminal settings dialog shows a terminal's settings block and, on OK, returns it encoded again. */
public class TerminalSettingsTest {

    @Before
    public void setUp() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Main.messages = ResourceBundle.getBundle("Language/Language");
    }

    /** Opens the dialog on the block, steps the keep-alive time up once if asked, as its arrow does, and presses OK. */
    private static byte[] pressOk(int type, byte[] block, boolean stepKeepAlive) throws Exception {
        javax.swing.Timer timer = new javax.swing.Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof TerminalSettings && w.isShowing()) {
                    ((javax.swing.Timer) e.getSource()).stop();
                    try {
                        if (stepKeepAlive) {
                            JSpinner time = field(w, "KeepAliveTimejSpinner");
                            time.setValue(time.getNextValue());
                        }
                    } finally {
                        ((JButton) field(w, "OKjButton")).doClick();
                    }
                }
            }
        });
        timer.start();
        TerminalSettings[] dialog = new TerminalSettings[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new TerminalSettings(null, (byte) type, block, 0));
        timer.stop();
        assertEquals(TerminalSettings.RET_OK, dialog[0].getReturnStatus());
        return dialog[0].getReturnData();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = TerminalSettings.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A newer-family block: UART 57600 baud, line control 8 data bits even parity, CAN 125000 and 500000 baud, the flag word, CAN address 200. */
    private static byte[] newerBlock(long flags) {
        byte[] b = new byte[21];
        Globals.WriteLongToArray(57600, b, 0);
        Globals.WriteLongToArray(0x1B, b, 4);
        Globals.WriteLongToArray(125000, b, 8);
        Globals.WriteLongToArray(500000, b, 12);
        Globals.WriteLongToArray(flags, b, 16);
        b[20] = (byte) 200;
        return b;
    }

    @Test(timeout = 20000)
    public void newerFamilyBlockComesBackAsShownAndEdited() throws Exception {
        // front download, button, D8 type 1 sending 2, startup text, detailed speed, days option 1,
        // 30 days, roaming, keep-alive every 10
        long flags = 0x0AC3C747L;
        assertArrayEquals(newerBlock(flags), pressOk(5, newerBlock(flags), false));
        assertArrayEquals(newerBlock(flags + 0x01000000L), pressOk(4, newerBlock(flags), true));
    }

    @Test(timeout = 20000)
    public void shortRangeDetailedSpeedComesBack() throws Exception {
        // UART index 1, CAN index 2, front download, button and detailed speed, CAN address 100
        byte[] block = {1, 2, 0x0B, 100};
        assertArrayEquals(block, pressOk(2, block, false));
    }
}
