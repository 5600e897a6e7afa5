package IxteNix;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.JOptionPane;

/**
 * Modal dialog choosing the days of the terminal log file to fetch. getSendData() is the payload
 * of command 0x5A with sequence 0: be32 from, be32 to, in UTC seconds (from the start of the
 * first day to the end of the last day).
 */
public class DownloadLogfile extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    private int returnStatus = RET_CANCEL;
    private final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    public DownloadLogfile(java.awt.Frame parent, boolean modal, int x, int y) {
        super(parent, modal);
        initComponents();
        // Centred on (x, y), like the Download dialog.
        Dimension frameSize = getSize();
        setLocation(x - frameSize.width / 2, y - frameSize.height / 2);
        setVisible(true);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public byte[] getSendData() {
        byte[] data = new byte[8];
        long from = (DownloadFromjXDatePicker.getDate().getTime() / Globals.ONEDAYmS) * Globals.ONEDAY;
        long to = (DownloadTojXDatePicker.getDate().getTime() / Globals.ONEDAYmS) * Globals.ONEDAY + 86399L;
        Globals.WriteLongToArray(from, data, 0);
        Globals.WriteLongToArray(to, data, 4);
        return data;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        DownloadFromjLabel = new javax.swing.JLabel();
        DownloadFromjXDatePicker = new org.jdesktop.swingx.JXDatePicker();
        DownloadTojLabel = new javax.swing.JLabel();
        DownloadTojXDatePicker = new org.jdesktop.swingx.JXDatePicker();
        ButtonOK = new javax.swing.JButton();
        ButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Main.messages.getString("DownloadCurrentLogfile")); // NOI18N
        setName("DownloadLogfile"); // NOI18N
        setResizable(false);

        // Today is the default for both days.
        DownloadFromjLabel.setText(Main.messages.getString("DownloadFrom")); // NOI18N
        DownloadFromjXDatePicker.setTimeZone(utcZone);
        DownloadFromjXDatePicker.setFormats(new DateFormat[]{new SimpleDateFormat(Main.messages.getString("DayDisplayFormat"))});
        DownloadFromjXDatePicker.setDate(Calendar.getInstance(utcZone).getTime());
        DownloadTojLabel.setText(Main.messages.getString("DownloadTo")); // NOI18N
        DownloadTojXDatePicker.setTimeZone(utcZone);
        DownloadTojXDatePicker.setFormats(new DateFormat[]{new SimpleDateFormat(Main.messages.getString("DayDisplayFormat"))});
        DownloadTojXDatePicker.setDate(Calendar.getInstance(utcZone).getTime());

        ButtonOK.setText(Main.messages.getString("Ok")); // NOI18N
        ButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonOKActionPerformed(evt);
            }
        });
        ButtonCancel.setText(Main.messages.getString("Cancel")); // NOI18N
        ButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(DownloadFromjLabel)
                            .addComponent(DownloadTojLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(DownloadFromjXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(DownloadTojXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(ButtonOK)
                        .addGap(18, 18, 18)
                        .addComponent(ButtonCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(DownloadFromjLabel)
                    .addComponent(DownloadFromjXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(DownloadTojLabel)
                    .addComponent(DownloadTojXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(ButtonOK)
                    .addComponent(ButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void ButtonOKActionPerformed(ActionEvent evt) {
        if (DownloadFromjXDatePicker.getDate().getTime() > DownloadTojXDatePicker.getDate().getTime()) {
            Globals.showMessageDialog(this, Main.messages.getString("DownloadStartGreaterThenEnd"),
                    Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            doClose(RET_OK);
        }
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonOK;
    private javax.swing.JLabel DownloadFromjLabel;
    private org.jdesktop.swingx.JXDatePicker DownloadFromjXDatePicker;
    private javax.swing.JLabel DownloadTojLabel;
    private org.jdesktop.swingx.JXDatePicker DownloadTojXDatePicker;
    // End of variables declaration
}
