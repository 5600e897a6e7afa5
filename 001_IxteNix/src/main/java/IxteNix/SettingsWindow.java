/*
 * A dialog that shows the stored program settings in editable fields and writes them back.
 * initComponents reads each current value from the Settings getters, places label and field rows
 * with createFormPanel and wires the listeners. OK copies every field into the Settings setters,
 * calls Settings.Save and closes with RET_OK. Cancel or the window's close button closes without
 * writing anything. Callers read the outcome from getReturnStatus once the dialog is gone.
 */
package IxteNix;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The program settings the user can change: language (used from the next start), server,
 * keep-alive, connection type with SOCKS proxy, update server and interval, upload to the web API
 * and the folders. OK writes them with the Settings setters and saves them.
 */
public class SettingsWindow extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Starts as RET_CANCEL, so every way of closing other than OK reports a cancel.
     */
    private int returnStatus = RET_CANCEL;

    public SettingsWindow() {
        // There is no owner frame, and false makes the dialog modeless, so showing it does not
        // block the caller; the return status only means something after it closes.
        super((java.awt.Frame) null, false);
        initComponents();
        setLocationRelativeTo(null);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Lays out rows of {label key or component, field} in two GroupLayout columns. Shared with
     * SelectCompanySettings.
     */
    static JPanel createFormPanel(Object[][] rows) {
        // Every component goes into both a horizontal and a vertical group, as GroupLayout
        // requires. Each row[0] must be a message key String or a JComponent, and each row[1] a
        // JComponent; anything else fails the casts. An empty rows array gives a panel holding
        // only the container gaps.
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Labels are right-aligned in the first column so they sit against the fields, which are
        // left-aligned in the second.
        GroupLayout.ParallelGroup labels = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);
        GroupLayout.ParallelGroup fields = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
        for (Object[] row : rows) {
            JComponent label = row[0] instanceof String ? new JLabel(Main.messages.getString((String) row[0])) : (JComponent) row[0];
            JComponent field = (JComponent) row[1];
            labels.addComponent(label);
            // Check boxes keep the width of their text, the other fields start at 220.
            fields.addComponent(field, GroupLayout.PREFERRED_SIZE, field instanceof javax.swing.JCheckBox ? GroupLayout.DEFAULT_SIZE : 220, Short.MAX_VALUE);
            // Each row aligns label and field on their text baseline and keeps the field at its
            // preferred height; only the width stretches, up to Short.MAX_VALUE.
            vertical.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(label)
                    .addComponent(field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        }
        // The two columns side by side form the horizontal axis, and the rows stacked in order
        // form the vertical axis.
        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(labels).addGroup(fields));
        layout.setVerticalGroup(vertical);
        return panel;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Left empty here; the language loop below fills it in the same order as
        // Globals.Languages.
        LanguagejComboBox = new javax.swing.JComboBox<>();
        ServerjTextField = new javax.swing.JTextField(Settings.getServerName());
        PortjSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(Settings.getServerPort(), 1, 65535, 1));
        SecurejCheckBox = new javax.swing.JCheckBox(Main.messages.getString("SettingsWindow.Secure"), Settings.isSecure());
        // The minimum of 60 matches the floor that Settings.getKeepAliveTime already applies to
        // the stored value.
        KeepAlivejSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(Settings.getKeepAliveTime(), 60, 3600, 10));
        ConnectionTypejComboBox = new javax.swing.JComboBox<>(new String[]{Main.messages.getString("SettingsWindow.ConnectionDirect"), Main.messages.getString("SettingsWindow.ConnectionSOCKS")});
        SOCKSServerjTextField = new javax.swing.JTextField(Settings.getProxySOCKSServername());
        SOCKSPortjSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(Settings.getProxySOCKSPort(), 1, 65535, 1));
        SOCKSUsernamejTextField = new javax.swing.JTextField(Settings.getProxySOCKSUsername());
        SOCKSPasswordjPasswordField = new javax.swing.JPasswordField(Settings.getProxySOCKSPassword());
        UpdateServerjTextField = new javax.swing.JTextField(Settings.getUpdateServer());
        // Days between update checks, from 0 to 365.
        UpdateIntervaljSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(Settings.getUpdateInterval(), 0, 365, 1));
        UploadjCheckBox = new javax.swing.JCheckBox(Main.messages.getString("SettingsWindow.UploadToTachosafe"), Settings.isUploadeToTachosafe());
        UploadURLjTextField = new javax.swing.JTextField(Settings.getUploadeToTachosafeURL());
        // Settings.getTempDirectory and getCompaniesDirectory create their folders when missing,
        // so opening this dialog creates both folders. The fields show the paths with a trailing
        // separator.
        TempDirectoryjTextField = new javax.swing.JTextField(Settings.getTempDirectory());
        CompaniesDirectoryjTextField = new javax.swing.JTextField(Settings.getCompaniesDirectory());
        CheckUpdateButton = new javax.swing.JButton();
        ButtonOK = new javax.swing.JButton();
        ButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Main.GetName() + Main.messages.getString("Settings")); // NOI18N
        setName("SettingsWindow"); // NOI18N

        // The languages of Globals.Languages, shown by their own name.
        for (String[] language : Globals.Languages) {
            // When no entry matches the stored language and country, the combo box keeps the first
            // item it was given. Item indices equal the array indices, and ButtonOKActionPerformed
            // relies on that.
            Locale locale = new Locale(language[0], language[1]);
            LanguagejComboBox.addItem(locale.getDisplayLanguage(locale));
            if (language[0].equals(Settings.getLanguage()) && language[1].equals(Settings.getCountry())) {
                LanguagejComboBox.setSelectedIndex(LanguagejComboBox.getItemCount() - 1);
            }
        }

        // Switching secure moves a default port to the other default.
        SecurejCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                int port = (Integer) PortjSpinner.getValue();
                // A custom port is left alone. Only a port equal to the other mode's default is
                // switched, so checking Secure turns the unsecure default into the secure one.
                if (SecurejCheckBox.isSelected() && port == Globals.UnsecureServerPort) {
                    PortjSpinner.setValue(Globals.SecureServerPort);
                } else if (!SecurejCheckBox.isSelected() && port == Globals.SecureServerPort) {
                    PortjSpinner.setValue(Globals.UnsecureServerPort);
                }
            }
        });

        // Port numbers without digit grouping.
        PortjSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(PortjSpinner, "#"));
        SOCKSPortjSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(SOCKSPortjSpinner, "#"));

        // Type 2 connects directly like type 0.
        ConnectionTypejComboBox.setSelectedIndex(Settings.getConnectionType() == 1 ? 1 : 0);
        // The listener is added after the initial selection, so setting the stored type does not
        // trigger it.
        ConnectionTypejComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EnableSOCKS();
            }
        });
        // Sets the SOCKS fields for the stored type once, before the user changes anything.
        EnableSOCKS();

        CheckUpdateButton.setText(Main.messages.getString("SettingsWindow.CheckUpdateButton")); // NOI18N
        CheckUpdateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CheckUpdateButtonActionPerformed(evt);
            }
        });

        ButtonOK.setText(Main.messages.getString("SettingsWindow.ButtonOK")); // NOI18N
        ButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonOKActionPerformed(evt);
            }
        });

        ButtonCancel.setText(Main.messages.getString("SettingsWindow.ButtonCancel")); // NOI18N
        ButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        // The array order is the on-screen order. An empty JLabel fills the label column for each
        // check box, so the box lines up with the fields.
        JPanel FormjPanel = createFormPanel(new Object[][]{
            {"SettingsWindow.Language", LanguagejComboBox},
            {"SettingsWindow.Server", ServerjTextField},
            {"SettingsWindow.Port", PortjSpinner},
            {new JLabel(), SecurejCheckBox},
            {"SettingsWindow.KeepAlive", KeepAlivejSpinner},
            {"SettingsWindow.ConnectionType", ConnectionTypejComboBox},
            {"SettingsWindow.SOCKSServer", SOCKSServerjTextField},
            {"SettingsWindow.SOCKSPort", SOCKSPortjSpinner},
            {"SettingsWindow.SOCKSUsername", SOCKSUsernamejTextField},
            {"SettingsWindow.SOCKSPassword", SOCKSPasswordjPasswordField},
            {"SettingsWindow.UpdateServer", UpdateServerjTextField},
            {"SettingsWindow.UpdateInterval", UpdateIntervaljSpinner},
            {new JLabel(), UploadjCheckBox},
            {"SettingsWindow.UploadURL", UploadURLjTextField},
            {"SettingsWindow.TempDirectory", TempDirectoryjTextField},
            {"SettingsWindow.CompaniesDirectory", CompaniesDirectoryjTextField}});

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The form spans the full width. Below it, a flexible gap pushes OK and Cancel to the
        // right edge, 18 pixels apart, while Check update stays on the left.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(FormjPanel)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(CheckUpdateButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(ButtonOK)
                .addGap(18, 18, 18)
                .addComponent(ButtonCancel)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(FormjPanel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(CheckUpdateButton)
                    .addComponent(ButtonOK)
                    .addComponent(ButtonCancel))
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes of the form and the button row.
        pack();
    }// </editor-fold>

    private void EnableSOCKS() {
        // Only index 1 (SOCKS) enables the proxy fields. Disabled fields keep their text, and OK
        // still saves it.
        boolean socks = ConnectionTypejComboBox.getSelectedIndex() == 1;
        SOCKSServerjTextField.setEnabled(socks);
        SOCKSPortjSpinner.setEnabled(socks);
        SOCKSUsernamejTextField.setEnabled(socks);
        SOCKSPasswordjPasswordField.setEnabled(socks);
    }

    private void CheckUpdateButtonActionPerformed(ActionEvent evt) {
        // The field values are not written to Settings here, only on OK, so a new update server
        // typed in the field does not reach Settings before this check.
        Main.CheckUpdate(this, true);
    }

    private void ButtonOKActionPerformed(ActionEvent evt) {
        // Math.max turns a missing selection (-1) into index 0. The index points into
        // Globals.Languages because the combo box was filled in that order.
        String[] language = Globals.Languages[Math.max(0, LanguagejComboBox.getSelectedIndex())];
        Settings.setLanguage(language[0]);
        Settings.setCountry(language[1]);
        Settings.setServerName(ServerjTextField.getText().trim());
        Settings.setServerPort((Integer) PortjSpinner.getValue());
        Settings.setSecure(SecurejCheckBox.isSelected());
        Settings.setKeepAliveTime((Integer) KeepAlivejSpinner.getValue());
        // Only 0 or 1 can be stored. A stored type 2 shows as index 0 and is written back as 0
        // when OK is pressed.
        Settings.setConnectionType(ConnectionTypejComboBox.getSelectedIndex());
        Settings.setProxySOCKSServername(SOCKSServerjTextField.getText().trim());
        Settings.setProxySOCKSPort((Integer) SOCKSPortjSpinner.getValue());
        // Unlike the server names, the user name is stored untrimmed. The password is rebuilt from
        // the field's char array.
        Settings.setProxySOCKSUsername(SOCKSUsernamejTextField.getText());
        Settings.setProxySOCKSPassword(new String(SOCKSPasswordjPasswordField.getPassword()));
        Settings.setUpdateServer(UpdateServerjTextField.getText().trim());
        Settings.setUpdateInterval((Integer) UpdateIntervaljSpinner.getValue());
        Settings.setUploadeToTachosafe(UploadjCheckBox.isSelected());
        Settings.setUploadeToTachosafeURL(UploadURLjTextField.getText().trim());
        // An emptied folder field keeps the folder it had; an unchanged one keeps following the
        // data folder.
        if (!TempDirectoryjTextField.getText().trim().isEmpty() && !TempDirectoryjTextField.getText().trim().equals(Settings.getTempDirectory())) {
            // A typed path without a trailing separator differs from the shown one and is stored
            // as typed; Settings.folder adds the separator when the path is read.
            Settings.setTempDirectory(TempDirectoryjTextField.getText().trim());
        }
        if (!CompaniesDirectoryjTextField.getText().trim().isEmpty() && !CompaniesDirectoryjTextField.getText().trim().equals(Settings.getCompaniesDirectory())) {
            Settings.setCompaniesDirectory(CompaniesDirectoryjTextField.getText().trim());
        }
        // Save writes every property, including ones this dialog does not show. A write error is
        // only logged inside Settings.SaveFile, so the dialog still closes with RET_OK.
        Settings.Save();
        doClose(RET_OK);
    }

    private void doClose(int retStatus) {
        // The status is set before dispose, so getReturnStatus answers correctly once the dialog
        // has closed.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonOK;
    private javax.swing.JButton CheckUpdateButton;
    private javax.swing.JTextField CompaniesDirectoryjTextField;
    private javax.swing.JComboBox<String> ConnectionTypejComboBox;
    private javax.swing.JSpinner KeepAlivejSpinner;
    private javax.swing.JComboBox<String> LanguagejComboBox;
    private javax.swing.JSpinner PortjSpinner;
    /**
     * Filled from the stored proxy password and read back with getPassword on OK.
     */
    private javax.swing.JPasswordField SOCKSPasswordjPasswordField;
    private javax.swing.JSpinner SOCKSPortjSpinner;
    private javax.swing.JTextField SOCKSServerjTextField;
    private javax.swing.JTextField SOCKSUsernamejTextField;
    private javax.swing.JCheckBox SecurejCheckBox;
    private javax.swing.JTextField ServerjTextField;
    private javax.swing.JSpinner UpdateIntervaljSpinner;
    private javax.swing.JTextField UpdateServerjTextField;
    private javax.swing.JCheckBox UploadjCheckBox;
    private javax.swing.JTextField UploadURLjTextField;
    /**
     * Holds the temp folder path as Settings returned it. An emptied field leaves the stored value
     * unchanged.
     */
    private javax.swing.JTextField TempDirectoryjTextField;
    // End of variables declaration
}
