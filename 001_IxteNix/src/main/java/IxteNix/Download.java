/*
 * Dialog that lets the user choose how a tachograph download is made: either a count of days from
 * a spinner, or a from/to interval picked as UTC dates, plus the detailed-speed and
 * don't-update-download-time options. The constructor sets the start date from the terminal's last
 * download end and the end date to now, builds the form, centres it on the given point and shows
 * it. For a modal dialog that setVisible call blocks until OK or Cancel calls doClose, after which
 * the caller reads getReturnStatus and the getters. The radio buttons switch which inputs are
 * enabled, and OK checks the dates before closing.
 */
package IxteNix;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JOptionPane;

public class Download extends javax.swing.JDialog {

    /**
     * Starts at the terminal's recorded download end, taken as milliseconds; the end calendar
     * starts at the current time.
     */
    private final java.util.Calendar downloadfromDate;
    private final java.util.Calendar downloadtoDate;
    /**
     * Both calendars and both pickers use UTC, so the chosen days and the seconds returned by the
     * getters do not depend on the machine's zone.
     */
    private final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Stays RET_CANCEL unless OK passes its checks, so any other way of closing reports a cancel.
     */
    private int returnStatus = RET_CANCEL;
    private final Terminal t;

    /**
     * Creates new form Download
     */
    public Download(java.awt.Frame parent, boolean modal, int x, int y, Terminal t) {
        // Fields t and downloadfromDate are set before initComponents because it reads the company
        // settings and the start date while building the form.
        super(parent, modal);
        this.t = t;
        downloadfromDate = Calendar.getInstance(utcZone);
        downloadfromDate.setTimeInMillis(t.getTachographDownloadEnd());
        downloadtoDate = Calendar.getInstance(utcZone);
        initComponents();
        // Each picker gets its zone and then its date again, so the date shown is the one held by
        // the UTC calendar.
        DownloadFromjXDatePicker.setTimeZone(utcZone);
        DownloadFromjXDatePicker.setDate(downloadfromDate.getTime());
        DownloadTojXDatePicker.setTimeZone(utcZone);
        DownloadTojXDatePicker.setDate(downloadtoDate.getTime());
        // The size is the one fixed by pack() in initComponents; for a 300 by 200 dialog centred
        // on (500, 400) the top-left corner lands at (350, 300).
        Dimension frameSize = getSize();
        int frameheight = frameSize.height;
        int framewidth = frameSize.width;
        setLocation(x - framewidth / 2, y - frameheight / 2);
        // Replaces the spinner's default of 90 with the company's configured day count.
        DownloadDay.setValue(t.getCompany().getSettings().getTachographDownloadDays());
        // Sets the starting enabled state: days mode is preselected, so the spinner is enabled and
        // both pickers are disabled.
        EnableDisableDownload();
        // For a modal dialog this call returns only after doClose, so the constructor finishes
        // with the choice already made.
        setVisible(true);

    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public boolean isIntervalDownload() {
        return DownloadIntervaljRadioButton.isSelected();
    }

    /**
     * Milliseconds become seconds, e.g. 2 January 1970 00:00 UTC gives 86400; a picker holding no
     * date makes this throw, which OK prevents only in interval mode.
     */
    public long getDownloadFrom() {
        return (DownloadFromjXDatePicker.getDate().getTime()) / 1000;
    }

    public long getDownloadTo() {
        return (DownloadTojXDatePicker.getDate().getTime()) / 1000;
    }

    /**
     * Caps the spinner value at 9000 whatever value it holds, so 12000 gives 9000.
     */
    public Integer getDownloadDays() {
        Integer dd = ((Integer) DownloadDay.getValue());
        return dd > 9000 ? 9000 : dd;
    }

    public boolean isDownloadDetailedSpeed(){
        return DownloadDetailedSpeed.isSelected();
    }

    public boolean isDontUpdateDownloadTime(){
        return DontUpdateDownloadedTimejCheckBox.isSelected();
    }

    /**
     * The status is stored before hiding, so a modal caller resuming from setVisible already sees
     * it.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroupDownload = new javax.swing.ButtonGroup();
        ButtonCancel = new javax.swing.JButton();
        ButtonOK = new javax.swing.JButton();
        jLabelDownloadDay = new javax.swing.JLabel();
        DownloadDetailedSpeed = new javax.swing.JCheckBox();
        DownloadDay = new javax.swing.JSpinner();
        DownloadFromjXDatePicker = new org.jdesktop.swingx.JXDatePicker();
        DownloadTojXDatePicker = new org.jdesktop.swingx.JXDatePicker();
        DownloadFromjLabel = new javax.swing.JLabel();
        DownloadTojLabel = new javax.swing.JLabel();
        DownloadDaysjRadioButton = new javax.swing.JRadioButton();
        DownloadIntervaljRadioButton = new javax.swing.JRadioButton();
        DontUpdateDownloadedTimejCheckBox = new javax.swing.JCheckBox();

        // Undecorated and not resizable, so the dialog has no title bar and closes through its OK
        // and Cancel buttons.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Download"); // NOI18N
        setUndecorated(true);
        setResizable(false);

        ButtonCancel.setText(Main.messages.getString("Cancel")); // NOI18N
        ButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonCancelActionPerformed(evt);
            }
        });

        ButtonOK.setText(Main.messages.getString("Ok")); // NOI18N
        ButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonOKActionPerformed(evt);
            }
        });

        jLabelDownloadDay.setText(Main.messages.getString("DownlodDays")); // NOI18N

        // Starts from the company setting, but the user's choice here is returned through
        // isDownloadDetailedSpeed.
        DownloadDetailedSpeed.setSelected(t.getCompany().getSettings().isDownloadDetailedSpeed());
        DownloadDetailedSpeed.setText(Main.messages.getString("SettingsWindow.DownloadDetailedSpeed")); // NOI18N
        DownloadDetailedSpeed.setToolTipText(Main.messages.getString("SettingsWindow.DownloadDetailedSpeed.toolTipText")); // NOI18N
        DownloadDetailedSpeed.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        DownloadDetailedSpeed.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        DownloadDetailedSpeed.setMargin(new java.awt.Insets(2, -1, 2, 2));

        // Default 90, minimum 1, maximum 9000, step 1; the constructor overwrites the value
        // afterwards.
        DownloadDay.setModel(new javax.swing.SpinnerNumberModel(90, 1, 9000, 1));

        DownloadFromjXDatePicker.setDate(downloadfromDate.getTime());
        // The display format comes from the resource bundle, so the date text shown follows the
        // active message set.
        DownloadFromjXDatePicker.setFormats(new DateFormat[]{new SimpleDateFormat(Main.messages.getString("DayDisplayFormat"))});

        DownloadTojXDatePicker.setDate(downloadtoDate.getTime());
        DownloadTojXDatePicker.setFormats(new DateFormat[]{new SimpleDateFormat(Main.messages.getString("DayDisplayFormat"))});

        DownloadFromjLabel.setText(Main.messages.getString("DownloadFrom")); // NOI18N

        DownloadTojLabel.setText(Main.messages.getString("DownloadTo")); // NOI18N

        // The group keeps the two radio buttons exclusive, so exactly one of days or interval mode
        // is in force at a time.
        buttonGroupDownload.add(DownloadDaysjRadioButton);
        DownloadDaysjRadioButton.setSelected(true);
        DownloadDaysjRadioButton.setText(Main.messages.getString("DownloadDay")); // NOI18N
        DownloadDaysjRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DownloadDaysjRadioButtonActionPerformed(evt);
            }
        });

        buttonGroupDownload.add(DownloadIntervaljRadioButton);
        DownloadIntervaljRadioButton.setText(Main.messages.getString("DownloadInterval")); // NOI18N
        DownloadIntervaljRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DownloadIntervaljRadioButtonActionPerformed(evt);
            }
        });

        DontUpdateDownloadedTimejCheckBox.setText(Main.messages.getString("DontUpdateDownloadedTime")); // NOI18N
        DontUpdateDownloadedTimejCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Left column: the days radio with its label and spinner indented under it, then the
        // interval radio with the labelled from and to pickers; the buttons and check boxes are
        // aligned to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(DownloadDaysjRadioButton))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(27, 27, 27)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jLabelDownloadDay)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(DownloadDay, javax.swing.GroupLayout.PREFERRED_SIZE, 56, javax.swing.GroupLayout.PREFERRED_SIZE))
                                    .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                            .addComponent(DownloadFromjLabel)
                                            .addComponent(DownloadTojLabel))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addComponent(DownloadTojXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(DownloadFromjXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                            .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(DownloadIntervaljRadioButton)))
                        .addGap(0, 1, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(ButtonOK)
                                .addGap(18, 18, 18)
                                .addComponent(ButtonCancel))
                            .addComponent(DownloadDetailedSpeed, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(DontUpdateDownloadedTimejCheckBox, javax.swing.GroupLayout.Alignment.TRAILING))))
                .addContainerGap())
        );
        // Top to bottom: days radio, day count, interval radio, from, to, detailed speed,
        // don't-update box, then a stretchable gap that pushes OK and Cancel to the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(DownloadDaysjRadioButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelDownloadDay)
                    .addComponent(DownloadDay, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(DownloadIntervaljRadioButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(DownloadFromjXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(DownloadFromjLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(DownloadTojXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(DownloadTojLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(DownloadDetailedSpeed)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(DontUpdateDownloadedTimejCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(ButtonOK)
                    .addComponent(ButtonCancel))
                .addContainerGap())
        );

        // Fixes the dialog size that the constructor reads to centre it.
        pack();
    }// </editor-fold>

    private void ButtonCancelActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * The dialog is rejected when from is later than to, and equal times are accepted. For
     * example, from 10 March to 9 March shows an error and keeps the dialog open. A cleared picker
     * holds no date, which only the interval download rejects, since the days download does not
     * use the dates.
     */
    private void ButtonOKActionPerformed(ActionEvent evt) {
        Date from = DownloadFromjXDatePicker.getDate();
        Date to = DownloadTojXDatePicker.getDate();
        if ((from == null || to == null) && isIntervalDownload()) {
            Globals.showMessageDialog(this,
                    Main.messages.getString("DownloadDateMissing"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else if (from != null && to != null && from.getTime() > to.getTime()) {
            Globals.showMessageDialog(this,
                    Main.messages.getString("DownloadStartGreaterThenEnd"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            doClose(RET_OK);
        }
    }

    /**
     * The spinner is enabled exactly when interval mode is off, and both pickers exactly when it
     * is on.
     */
    private void EnableDisableDownload() {
        boolean interval = false;
        if (DownloadIntervaljRadioButton.isSelected()) {
            interval = true;
        }
        DownloadDay.setEnabled(!interval);
        DownloadFromjXDatePicker.setEnabled(interval);
        DownloadTojXDatePicker.setEnabled(interval);
    }
    /**
     * Both radio buttons call the same method because only the clicked button fires an action,
     * while the group changes the selection of both.
     */
    private void DownloadIntervaljRadioButtonActionPerformed(ActionEvent evt) {
        EnableDisableDownload();
    }

    private void DownloadDaysjRadioButtonActionPerformed(ActionEvent evt) {
        EnableDisableDownload();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonOK;
    private javax.swing.JCheckBox DontUpdateDownloadedTimejCheckBox;
    /**
     * Holds an Integer, which getDownloadDays relies on when it casts the value.
     */
    private javax.swing.JSpinner DownloadDay;
    private javax.swing.JRadioButton DownloadDaysjRadioButton;
    private javax.swing.JCheckBox DownloadDetailedSpeed;
    private javax.swing.JLabel DownloadFromjLabel;
    /**
     * Its date is null when the user clears it, which the OK handler checks in interval mode.
     */
    private org.jdesktop.swingx.JXDatePicker DownloadFromjXDatePicker;
    private javax.swing.JRadioButton DownloadIntervaljRadioButton;
    private javax.swing.JLabel DownloadTojLabel;
    private org.jdesktop.swingx.JXDatePicker DownloadTojXDatePicker;
    private javax.swing.ButtonGroup buttonGroupDownload;
    private javax.swing.JLabel jLabelDownloadDay;
    // End of variables declaration
}
