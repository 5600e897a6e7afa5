/*
 * Edits the CompanySettings of one company chosen from a combo box that holds every company Main
 * returns. LoadSettings copies the chosen settings into the controls and ends with EnableControls;
 * it runs once in the constructor and again on each change of company. Each period combo box
 * refills its day combo box through FillPeriodDays, so the day list always matches the period
 * shown. ButtonOKActionPerformed copies the controls back into the same CompanySettings, saves it,
 * updates the terminals' download dates and closes the dialog through doClose, which records the
 * status.
 */
package IxteNix;

import java.awt.event.ActionEvent;
import java.text.DateFormatSymbols;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Picks a company (the one passed in first) and edits its CompanySettings: download schedule,
 * server, storage and file names, FTP/SFTP and S3 upload. OK saves them and works out the next
 * download dates of all terminals again, so the values take effect at once.
 */
public class SelectCompanySettings extends javax.swing.JDialog {

    /**
     * What the dialog edits for the chosen company.
     */
    public enum Option {
        /**
         * Its name is also the end of the bundle key read for the title, as "MainWindow." + name.
         */
        CompanySettings
    }

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Stays RET_CANCEL unless OK saves; closing the window with the frame's close box also leaves
     * it so.
     */
    private int returnStatus = RET_CANCEL;

    public SelectCompanySettings(java.awt.Frame parent, boolean modal, Company company, Option option) {
        super(parent, modal);
        initComponents();
        // The program name and the localized option text are joined with no separator added here.
        setTitle(Main.GetName() + Main.messages.getString("MainWindow." + option.name()));
        // The listener that reloads the settings is added only after the companies are added and
        // one is selected, so filling the box does not run LoadSettings once per company.
        for (Company c : Main.getAllCompanies()) {
            CompanyjComboBox.addItem(c);
        }
        // A null company falls back to the main company. JComboBox selects an object only if it is
        // in its list, so if neither is there, the first company, selected when it was added,
        // stays chosen.
        CompanyjComboBox.setSelectedItem(company != null ? company : Main.MainCompany);
        LoadSettings();
        // Choosing another company shows its values; unsaved edits are dropped.
        CompanyjComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                LoadSettings();
            }
        });
        // Centred over the parent window.
        setLocationRelativeTo(parent);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * The items are localized texts, but the selected index is what gets stored, so the order of
     * the keys fixes the stored values; for example, the types list maps the interval text to 0
     * and the period text to 1.
     */
    private static JComboBox<String> combo(String... keys) {
        JComboBox<String> box = new JComboBox<>();
        for (String key : keys) {
            box.addItem(Main.messages.getString(key));
        }
        return box;
    }

    /**
     * The day of a period rule: a weekday (0 = Monday) for periods 0-3, a day of the month (0 =
     * the 1st) for period 4 and an hour for period 5, as Company.getNextDownloadDate reads it.
     */
    private static void FillPeriodDays(JComboBox<String> period, JComboBox<String> day, int selected) {
        // Emptied first so that the same box can switch between 7, 31 and 24 entries.
        day.removeAllItems();
        int p = period.getSelectedIndex();
        if (p < 4) {
            // getWeekdays uses Calendar numbering, Sunday 1 to Saturday 7, with index 0 empty. The
            // formula makes the list start on Monday: d = 0 gives index 2 (Monday), d = 5 gives 7
            // (Saturday), d = 6 gives (7 % 7) + 1 = 1 (Sunday). The program locale is used, or the
            // JVM default when none is set.
            String[] weekdays = new DateFormatSymbols(Main.currentLocale == null ? java.util.Locale.getDefault() : Main.currentLocale).getWeekdays();
            for (int d = 0; d < 7; d++) {
                day.addItem(weekdays[((d + 1) % 7) + 1]);
            }
        } else {
            // Period 4 lists "1" to "31", one above their index, so index 14 shows "15". Period 5
            // lists the hours "0" to "23", where the text equals the index.
            for (int d = 0; d < (p == 4 ? 31 : 24); d++) {
                day.addItem(Integer.toString(p == 4 ? d + 1 : d));
            }
        }
        // Clamps the old index into the new list: a month day at index 30 (the 31st) becomes 6
        // (Sunday) on a switch to a weekly period, and -1 from an empty box becomes 0.
        day.setSelectedIndex(Math.max(0, Math.min(selected, day.getItemCount() - 1)));
    }

    /**
     * Null when no company is selected, which makes both loading and saving do nothing with the
     * settings.
     */
    private CompanySettings getSettings() {
        Company c = (Company) CompanyjComboBox.getSelectedItem();
        return c == null ? null : c.getSettings();
    }

    /**
     * With no company selected the controls keep whatever they show.
     */
    private void LoadSettings() {
        CompanySettings s = getSettings();
        if (s == null) {
            return;
        }
        // Any stored type other than 1 shows as the interval type at index 0.
        TachographDownloadTypejComboBox.setSelectedIndex(s.getTachographDownloadType() == 1 ? 1 : 0);
        TachographDownloadDaysIntervaljSpinner.setValue(s.getTachographDownloadDaysInterval());
        // Clamped to the six periods, 0 to 5; a stored 9, for example, shows as period 5. The
        // period must be set before FillPeriodDays, which builds the day list from the selected
        // period.
        TachographDownloadPeriodjComboBox.setSelectedIndex(Math.max(0, Math.min(s.getTachographDownloadPeriod(), 5)));
        // Runs after the period is selected, and with the stored day, so it replaces whatever list
        // the period combo box's own listener built from the day previously shown.
        FillPeriodDays(TachographDownloadPeriodjComboBox, TachographDownloadPeriodDayjComboBox, s.getTachographDownloadPeriodDay());
        TachographDownloadDaysjSpinner.setValue(s.getTachographDownloadDays());
        CardDownloadTypejComboBox.setSelectedIndex(s.getCardDownloadType() == 1 ? 1 : 0);
        CardDownloadDaysIntervaljSpinner.setValue(s.getCardDownloadDaysInterval());
        // Same order as for the tachograph: period first, then its days.
        CardDownloadPeriodjComboBox.setSelectedIndex(Math.max(0, Math.min(s.getCardDownloadPeriod(), 5)));
        FillPeriodDays(CardDownloadPeriodjComboBox, CardDownloadPeriodDayjComboBox, s.getCardDownloadPeriodDay());
        DownloadDetailedSpeedjCheckBox.setSelected(s.isDownloadDetailedSpeed());
        DownloadRoamingjCheckBox.setSelected(s.isDownloadRoaming());
        DisableDriverCardDownloadjCheckBox.setSelected(s.isDisableDriverCardDownload());
        TachographFirstDownloadAlljCheckBox.setSelected(s.isTachographFirstDownloadAll());
        UseMotherCompanyCompanyCardjCheckBox.setSelected(s.isUseMotherCompanyCompanyCard());
        DownloadStatusIntervaljSpinner.setValue(s.getDownloadStatusInterval());
        ServerNamejTextField.setText(s.getServerName());
        ServerPortjSpinner.setValue(s.getServerPort());
        SecurejCheckBox.setSelected(s.isSecure());
        TempDirectoryjTextField.setText(s.getTempDirectory());
        StorageDirectoryjTextField.setText(s.getStorageDirectory());
        SeparateDirjCheckBox.setSelected(s.getSeparateDir());
        // Clamped between the first format and Globals.CUSTOM, the index EnableControls treats as
        // the custom format that enables the two file name fields.
        FileFormatjComboBox.setSelectedIndex(Math.max(0, Math.min(s.getFileFormat(), Globals.CUSTOM)));
        CardFilenamejTextField.setText(s.getCardFilename());
        VehicleFilenamejTextField.setText(s.getVehicleFilename());
        FTPjCheckBox.setSelected(s.isFTP());
        // Clamped to the four protocol entries, 0 to 3, built in initComponents.
        FTPProtocoljComboBox.setSelectedIndex(Math.max(0, Math.min(s.getFTPProtocol(), 3)));
        FTPHostNamejTextField.setText(s.getFTPHostName());
        FTPPortjSpinner.setValue(s.getFTPPort());
        FTPUsePassivejCheckBox.setSelected(s.isFTPUsePassive());
        FTPUserNamejTextField.setText(s.getFTPUserName());
        // The stored password is put back into the field, masked.
        FTPPasswordjPasswordField.setText(s.getFTPPassword());
        FTPPathjTextField.setText(s.getFTPPpath());
        FTPPrivatekeyjTextField.setText(s.getFTPPrivatekey());
        FTPMoveFilesjCheckBox.setSelected(s.isFTPMoveFiles());
        FTPMoveDirectoryjTextField.setText(s.getFTPMoveDirectory());
        S3UploadjCheckBox.setSelected(s.isS3Upload());
        S3BucketjTextField.setText(s.getS3Bucket());
        S3RegionjTextField.setText(s.getS3Region());
        S3AccessKeyjTextField.setText(s.getS3AccessKey());
        S3SecretKeyjPasswordField.setText(s.getS3SecretKey());
        S3EndpointjTextField.setText(s.getS3Endpoint());
        // Run last so that the enabled state fits the type and format just loaded.
        EnableControls();
    }

    /**
     * The control pair that the chosen type does not use is only disabled: it keeps its value, and
     * OK still saves it.
     */
    private void EnableControls() {
        boolean tachoperiod = TachographDownloadTypejComboBox.getSelectedIndex() == 1;
        TachographDownloadDaysIntervaljSpinner.setEnabled(!tachoperiod);
        TachographDownloadPeriodjComboBox.setEnabled(tachoperiod);
        TachographDownloadPeriodDayjComboBox.setEnabled(tachoperiod);
        boolean cardperiod = CardDownloadTypejComboBox.getSelectedIndex() == 1;
        CardDownloadDaysIntervaljSpinner.setEnabled(!cardperiod);
        CardDownloadPeriodjComboBox.setEnabled(cardperiod);
        CardDownloadPeriodDayjComboBox.setEnabled(cardperiod);
        // The custom file names can be edited only with the custom format selected.
        boolean custom = FileFormatjComboBox.getSelectedIndex() == Globals.CUSTOM;
        CardFilenamejTextField.setEnabled(custom);
        VehicleFilenamejTextField.setEnabled(custom);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Index 0 is the interval type and index 1 the period type, the value that EnableControls
        // and LoadSettings test for.
        String[] types = {"CompanySettings.TypeInterval", "CompanySettings.TypePeriod"};
        // Six periods, indexes 0 to 5, matching FillPeriodDays: 0 to 3 list weekdays, 4 the days
        // of the month and 5 the hours.
        String[] periods = {"CompanySettings.Period0", "CompanySettings.Period1", "CompanySettings.Period2",
            "CompanySettings.Period3", "CompanySettings.Period4", "CompanySettings.Period5"};
        CompanyjComboBox = new javax.swing.JComboBox<>();
        TachographDownloadTypejComboBox = combo(types);
        // Days between downloads, starting at 1 and allowed from 1 to 3650 in steps of 1.
        TachographDownloadDaysIntervaljSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(1, 1, 3650, 1));
        TachographDownloadPeriodjComboBox = combo(periods);
        TachographDownloadPeriodDayjComboBox = new javax.swing.JComboBox<>();
        // Starts at 90, allowed from 1 to 9000.
        TachographDownloadDaysjSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(90, 1, 9000, 1));
        CardDownloadTypejComboBox = combo(types);
        CardDownloadDaysIntervaljSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(1, 1, 3650, 1));
        CardDownloadPeriodjComboBox = combo(periods);
        CardDownloadPeriodDayjComboBox = new javax.swing.JComboBox<>();
        DownloadDetailedSpeedjCheckBox = new javax.swing.JCheckBox(Main.messages.getString("SettingsWindow.DownloadDetailedSpeed"));
        DownloadRoamingjCheckBox = new javax.swing.JCheckBox(Main.messages.getString("EnableInRoaming"));
        DisableDriverCardDownloadjCheckBox = new javax.swing.JCheckBox(Main.messages.getString("CompanySettings.DisableDriverCardDownload"));
        TachographFirstDownloadAlljCheckBox = new javax.swing.JCheckBox(Main.messages.getString("CompanySettings.TachographFirstDownloadAll"));
        UseMotherCompanyCompanyCardjCheckBox = new javax.swing.JCheckBox(Main.messages.getString("CompanySettings.UseMotherCompanyCompanyCard"));
        // From 0 to 3600 in steps of 10.
        DownloadStatusIntervaljSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(0, 0, 3600, 10));
        ServerNamejTextField = new javax.swing.JTextField();
        // Starts at Globals.UnsecureServerPort; any port from 1 to 65535 can be chosen.
        ServerPortjSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(Globals.UnsecureServerPort, 1, 65535, 1));
        SecurejCheckBox = new javax.swing.JCheckBox(Main.messages.getString("SettingsWindow.Secure"));
        TempDirectoryjTextField = new javax.swing.JTextField();
        StorageDirectoryjTextField = new javax.swing.JTextField();
        SeparateDirjCheckBox = new javax.swing.JCheckBox(Main.messages.getString("CompanySettings.SeparateDir"));
        FileFormatjComboBox = combo("CompanySettings.Europe", "CompanySettings.France", "CompanySettings.Italy",
                "CompanySettings.Spain", "CompanySettings.Custom");
        CardFilenamejTextField = new javax.swing.JTextField();
        VehicleFilenamejTextField = new javax.swing.JTextField();
        FTPjCheckBox = new javax.swing.JCheckBox(Main.messages.getString("CompanySettings.FTP"));
        // The protocol names are fixed; only the private key part of the fourth entry is
        // localized.
        FTPProtocoljComboBox = new javax.swing.JComboBox<>(new String[]{"FTP", "FTPS", "SFTP", "SFTP (" + Main.messages.getString("CompanySettings.FTPPrivatekey") + ")"});
        FTPHostNamejTextField = new javax.swing.JTextField();
        // Starts at 21, within the 1 to 65535 port range.
        FTPPortjSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(21, 1, 65535, 1));
        FTPUsePassivejCheckBox = new javax.swing.JCheckBox(Main.messages.getString("CompanySettings.FTPUsePassive"));
        FTPUserNamejTextField = new javax.swing.JTextField();
        FTPPasswordjPasswordField = new javax.swing.JPasswordField();
        FTPPathjTextField = new javax.swing.JTextField();
        FTPPrivatekeyjTextField = new javax.swing.JTextField();
        FTPMoveFilesjCheckBox = new javax.swing.JCheckBox(Main.messages.getString("CompanySettings.FTPMoveFiles"));
        FTPMoveDirectoryjTextField = new javax.swing.JTextField();
        S3UploadjCheckBox = new javax.swing.JCheckBox(Main.messages.getString("CompanySettings.S3Upload"));
        S3BucketjTextField = new javax.swing.JTextField();
        S3RegionjTextField = new javax.swing.JTextField();
        S3AccessKeyjTextField = new javax.swing.JTextField();
        S3SecretKeyjPasswordField = new javax.swing.JPasswordField();
        S3EndpointjTextField = new javax.swing.JTextField();
        SettingsjTabbedPane = new javax.swing.JTabbedPane();
        CompanyjLabel = new javax.swing.JLabel(Main.messages.getString("CompanyName"));
        ButtonOK = new javax.swing.JButton();
        ButtonCancel = new javax.swing.JButton();

        // Closing the window disposes it without going through doClose, so the status stays
        // RET_CANCEL and nothing is saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("SelectCompanySettings"); // NOI18N
        // Port numbers without digit grouping.
        ServerPortjSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(ServerPortjSpinner, "#"));
        FTPPortjSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(FTPPortjSpinner, "#"));

        // One listener shared by the two type boxes and the format box, since each change can
        // switch which controls are enabled.
        java.awt.event.ActionListener enableListener = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EnableControls();
            }
        };
        TachographDownloadTypejComboBox.addActionListener(enableListener);
        CardDownloadTypejComboBox.addActionListener(enableListener);
        FileFormatjComboBox.addActionListener(enableListener);
        // The argument reads the day index before FillPeriodDays empties the box, so the same
        // index, clamped, is selected in the new list.
        TachographDownloadPeriodjComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FillPeriodDays(TachographDownloadPeriodjComboBox, TachographDownloadPeriodDayjComboBox, TachographDownloadPeriodDayjComboBox.getSelectedIndex());
            }
        });
        CardDownloadPeriodjComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FillPeriodDays(CardDownloadPeriodjComboBox, CardDownloadPeriodDayjComboBox, CardDownloadPeriodDayjComboBox.getSelectedIndex());
            }
        });

        // Each row pairs a bundle key for its label with its control; rows of check boxes, which
        // carry their own text, get an empty JLabel.
        SettingsjTabbedPane.addTab(Main.messages.getString("CompanySettings.Download"), SettingsWindow.createFormPanel(new Object[][]{
            {"CompanySettings.TachographDownloadType", TachographDownloadTypejComboBox},
            {"CompanySettings.DownloadDaysInterval", TachographDownloadDaysIntervaljSpinner},
            {"CompanySettings.DownloadPeriod", TachographDownloadPeriodjComboBox},
            {"CompanySettings.DownloadPeriodDay", TachographDownloadPeriodDayjComboBox},
            {"DownlodDays", TachographDownloadDaysjSpinner},
            {"CompanySettings.CardDownloadType", CardDownloadTypejComboBox},
            {"CompanySettings.DownloadDaysInterval", CardDownloadDaysIntervaljSpinner},
            {"CompanySettings.DownloadPeriod", CardDownloadPeriodjComboBox},
            {"CompanySettings.DownloadPeriodDay", CardDownloadPeriodDayjComboBox},
            {new JLabel(), DownloadDetailedSpeedjCheckBox},
            {new JLabel(), DownloadRoamingjCheckBox},
            {new JLabel(), DisableDriverCardDownloadjCheckBox},
            {new JLabel(), TachographFirstDownloadAlljCheckBox},
            {new JLabel(), UseMotherCompanyCompanyCardjCheckBox},
            {"CompanySettings.DownloadStatusInterval", DownloadStatusIntervaljSpinner}}));
        SettingsjTabbedPane.addTab(Main.messages.getString("CompanySettings.Files"), SettingsWindow.createFormPanel(new Object[][]{
            {"SettingsWindow.Server", ServerNamejTextField},
            {"SettingsWindow.Port", ServerPortjSpinner},
            {new JLabel(), SecurejCheckBox},
            {"SettingsWindow.TempDirectory", TempDirectoryjTextField},
            {"CompanySettings.StorageDirectory", StorageDirectoryjTextField},
            {new JLabel(), SeparateDirjCheckBox},
            {"CompanySettings.FileFormat", FileFormatjComboBox},
            {"CompanySettings.CardFilename", CardFilenamejTextField},
            {"CompanySettings.VehicleFilename", VehicleFilenamejTextField}}));
        // These two tab titles are fixed texts, not read from the bundle.
        SettingsjTabbedPane.addTab("FTP / SFTP", SettingsWindow.createFormPanel(new Object[][]{
            {new JLabel(), FTPjCheckBox},
            {"CompanySettings.FTPProtocol", FTPProtocoljComboBox},
            {"SettingsWindow.Server", FTPHostNamejTextField},
            {"SettingsWindow.Port", FTPPortjSpinner},
            {new JLabel(), FTPUsePassivejCheckBox},
            {"Login.Username", FTPUserNamejTextField},
            {"Login.Password", FTPPasswordjPasswordField},
            {"CompanySettings.FTPPath", FTPPathjTextField},
            {"CompanySettings.FTPPrivatekey", FTPPrivatekeyjTextField},
            {new JLabel(), FTPMoveFilesjCheckBox},
            {"CompanySettings.FTPMoveDirectory", FTPMoveDirectoryjTextField}}));
        SettingsjTabbedPane.addTab("S3", SettingsWindow.createFormPanel(new Object[][]{
            {new JLabel(), S3UploadjCheckBox},
            {"CompanySettings.S3Bucket", S3BucketjTextField},
            {"CompanySettings.S3Region", S3RegionjTextField},
            {"CompanySettings.S3AccessKey", S3AccessKeyjTextField},
            {"CompanySettings.S3SecretKey", S3SecretKeyjPasswordField},
            {"CompanySettings.S3Endpoint", S3EndpointjTextField}}));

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

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The company box stretches to the full width; the tabbed pane and the button row line up
        // under it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(CompanyjLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(CompanyjComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(SettingsjTabbedPane)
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
                    .addComponent(CompanyjLabel)
                    .addComponent(CompanyjComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(SettingsjTabbedPane)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(ButtonOK)
                    .addComponent(ButtonCancel))
                .addContainerGap())
        );

        // Sizes the dialog from the tabs and controls just built.
        pack();
    }// </editor-fold>

    private void ButtonOKActionPerformed(ActionEvent evt) {
        CompanySettings s = getSettings();
        // With no company selected the dialog closes as cancelled and nothing is saved.
        if (s == null) {
            doClose(RET_CANCEL);
            return;
        }
        // The selected indexes are stored as they are: the type as 0 or 1, the period as 0 to 5.
        s.setTachographDownloadType(TachographDownloadTypejComboBox.getSelectedIndex());
        s.setTachographDownloadPeriod(TachographDownloadPeriodjComboBox.getSelectedIndex());
        // The day is stored as its index, not its text: a monthly "15" is stored as 14, and for
        // hours the index and the hour are the same.
        s.setTachographDownloadPeriodDay(TachographDownloadPeriodDayjComboBox.getSelectedIndex());
        // The spinner models are built from int values, so getValue returns an Integer and this
        // cast holds.
        s.setTachographDownloadDays((Integer) TachographDownloadDaysjSpinner.getValue());
        s.setCardDownloadType(CardDownloadTypejComboBox.getSelectedIndex());
        s.setCardDownloadPeriod(CardDownloadPeriodjComboBox.getSelectedIndex());
        s.setCardDownloadPeriodDay(CardDownloadPeriodDayjComboBox.getSelectedIndex());
        s.setDownloadDetailedSpeed(DownloadDetailedSpeedjCheckBox.isSelected());
        s.setDownloadRoaming(DownloadRoamingjCheckBox.isSelected());
        s.setDisableDriverCardDownload(DisableDriverCardDownloadjCheckBox.isSelected());
        s.setTachographFirstDownloadAll(TachographFirstDownloadAlljCheckBox.isSelected());
        s.setUseMotherCompanyCompanyCard(UseMotherCompanyCompanyCardjCheckBox.isSelected());
        s.setDownloadStatusInterval((Integer) DownloadStatusIntervaljSpinner.getValue());
        // Values that follow the server's company record, the program settings or the companies
        // folder by default are only written when changed, so an untouched default keeps
        // following them.
        if ((Integer) TachographDownloadDaysIntervaljSpinner.getValue() != s.getTachographDownloadDaysInterval()) {
            // The Integer from the spinner is unboxed against the int getter, so this comparison
            // is by value, not by reference.
            s.setTachographDownloadDaysInterval((Integer) TachographDownloadDaysIntervaljSpinner.getValue());
        }
        if ((Integer) CardDownloadDaysIntervaljSpinner.getValue() != s.getCardDownloadDaysInterval()) {
            s.setCardDownloadDaysInterval((Integer) CardDownloadDaysIntervaljSpinner.getValue());
        }
        // The name is compared and stored trimmed, so extra spaces alone do not count as a change.
        if (!ServerNamejTextField.getText().trim().equals(s.getServerName())) {
            s.setServerName(ServerNamejTextField.getText().trim());
        }
        if ((Integer) ServerPortjSpinner.getValue() != s.getServerPort()) {
            s.setServerPort((Integer) ServerPortjSpinner.getValue());
        }
        if (SecurejCheckBox.isSelected() != s.isSecure()) {
            s.setSecure(SecurejCheckBox.isSelected());
        }
        // A blank field never clears the stored folder; it keeps its earlier value.
        if (!TempDirectoryjTextField.getText().trim().isEmpty() && !TempDirectoryjTextField.getText().trim().equals(s.getTempDirectory())) {
            s.setTempDirectory(TempDirectoryjTextField.getText().trim());
        }
        if (!StorageDirectoryjTextField.getText().trim().isEmpty() && !StorageDirectoryjTextField.getText().trim().equals(s.getStorageDirectory())) {
            s.setStorageDirectory(StorageDirectoryjTextField.getText().trim());
        }
        // From here on, the values are written on every OK, including the file names and period
        // fields that are disabled at the time.
        s.setSeparateDir(SeparateDirjCheckBox.isSelected());
        // The format is stored as the combo box index, narrowed to a byte.
        s.setFileFormat((byte) FileFormatjComboBox.getSelectedIndex());
        s.setCardFilename(CardFilenamejTextField.getText().trim());
        s.setVehicleFilename(VehicleFilenamejTextField.getText().trim());
        s.setFTP(FTPjCheckBox.isSelected());
        s.setFTPProtocol(FTPProtocoljComboBox.getSelectedIndex());
        s.setFTPHostName(FTPHostNamejTextField.getText().trim());
        s.setFTPPort((Integer) FTPPortjSpinner.getValue());
        s.setFTPUsePassive(FTPUsePassivejCheckBox.isSelected());
        // The user name and the password are stored untrimmed, unlike the host name and the path.
        s.setFTPUserName(FTPUserNamejTextField.getText());
        s.setFTPPassword(new String(FTPPasswordjPasswordField.getPassword()));
        s.setFTPPpath(FTPPathjTextField.getText().trim());
        s.setFTPPrivatekey(FTPPrivatekeyjTextField.getText().trim());
        s.setFTPMoveFiles(FTPMoveFilesjCheckBox.isSelected());
        // As with the other folders, a blank field keeps the earlier folder.
        if (!FTPMoveDirectoryjTextField.getText().trim().isEmpty() && !FTPMoveDirectoryjTextField.getText().trim().equals(s.getFTPMoveDirectory())) {
            s.setFTPMoveDirectory(FTPMoveDirectoryjTextField.getText().trim());
        }
        s.setS3Upload(S3UploadjCheckBox.isSelected());
        s.setS3Bucket(S3BucketjTextField.getText().trim());
        s.setS3Region(S3RegionjTextField.getText().trim());
        s.setS3AccessKey(S3AccessKeyjTextField.getText().trim());
        // The secret key is read from its password field and stored as typed.
        s.setS3SecretKey(new String(S3SecretKeyjPasswordField.getPassword()));
        s.setS3Endpoint(S3EndpointjTextField.getText().trim());
        // Runs only after every value above has been set on the settings object.
        s.Save();
        // The next download dates follow the new schedule straight away.
        Terminal.UpdateDownloadDates();
        // OK is recorded only after the settings are saved and the dates updated.
        doClose(RET_OK);
    }

    /**
     * The status is set before the dialog is hidden and disposed, so a caller reading
     * getReturnStatus once a modal setVisible returns gets the right value.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonOK;
    private javax.swing.JComboBox<String> CardDownloadPeriodDayjComboBox;
    private javax.swing.JComboBox<String> CardDownloadPeriodjComboBox;
    private javax.swing.JComboBox<String> CardDownloadTypejComboBox;
    private javax.swing.JSpinner CardDownloadDaysIntervaljSpinner;
    private javax.swing.JTextField CardFilenamejTextField;
    /**
     * Holds Company objects; the default renderer shows the text of each one's toString.
     */
    private javax.swing.JComboBox<Company> CompanyjComboBox;
    private javax.swing.JLabel CompanyjLabel;
    private javax.swing.JCheckBox DisableDriverCardDownloadjCheckBox;
    private javax.swing.JCheckBox DownloadDetailedSpeedjCheckBox;
    private javax.swing.JCheckBox DownloadRoamingjCheckBox;
    private javax.swing.JSpinner DownloadStatusIntervaljSpinner;
    private javax.swing.JCheckBox FTPjCheckBox;
    private javax.swing.JTextField FTPHostNamejTextField;
    private javax.swing.JTextField FTPMoveDirectoryjTextField;
    private javax.swing.JCheckBox FTPMoveFilesjCheckBox;
    private javax.swing.JPasswordField FTPPasswordjPasswordField;
    private javax.swing.JTextField FTPPathjTextField;
    private javax.swing.JSpinner FTPPortjSpinner;
    private javax.swing.JTextField FTPPrivatekeyjTextField;
    private javax.swing.JComboBox<String> FTPProtocoljComboBox;
    private javax.swing.JCheckBox FTPUsePassivejCheckBox;
    private javax.swing.JTextField FTPUserNamejTextField;
    private javax.swing.JComboBox<String> FileFormatjComboBox;
    private javax.swing.JTextField S3AccessKeyjTextField;
    private javax.swing.JTextField S3BucketjTextField;
    private javax.swing.JTextField S3EndpointjTextField;
    private javax.swing.JTextField S3RegionjTextField;
    private javax.swing.JPasswordField S3SecretKeyjPasswordField;
    private javax.swing.JCheckBox S3UploadjCheckBox;
    private javax.swing.JCheckBox SecurejCheckBox;
    private javax.swing.JCheckBox SeparateDirjCheckBox;
    private javax.swing.JTextField ServerNamejTextField;
    private javax.swing.JSpinner ServerPortjSpinner;
    private javax.swing.JTabbedPane SettingsjTabbedPane;
    private javax.swing.JTextField StorageDirectoryjTextField;
    private javax.swing.JSpinner TachographDownloadDaysIntervaljSpinner;
    private javax.swing.JSpinner TachographDownloadDaysjSpinner;
    private javax.swing.JComboBox<String> TachographDownloadPeriodDayjComboBox;
    private javax.swing.JComboBox<String> TachographDownloadPeriodjComboBox;
    private javax.swing.JComboBox<String> TachographDownloadTypejComboBox;
    private javax.swing.JCheckBox TachographFirstDownloadAlljCheckBox;
    private javax.swing.JTextField TempDirectoryjTextField;
    private javax.swing.JCheckBox UseMotherCompanyCompanyCardjCheckBox;
    private javax.swing.JTextField VehicleFilenamejTextField;
    // End of variables declaration
}
