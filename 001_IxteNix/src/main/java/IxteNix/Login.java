/*
 * Builds a fixed-size form with a user name field, filled from the saved user name, and a password
 * field, plus OK and Cancel. OK is the root pane's default button, so Enter in either field acts
 * as OK. The OK handler sets the status, hides the dialog and calls Main.login, which reads
 * getReturnStatus, getUsername and getPassword. Cancel only hides the dialog and leaves the status
 * as it was, so the status reads RET_CANCEL until OK is first pressed.
 */
package IxteNix;

import java.awt.event.ActionEvent;

/**
 * Non-modal dialog asking for the user name and password. It shows itself when built, since
 * nothing else shows it at the first start. OK stores RET_OK and hands over to Main.login(), which
 * saves the values and connects; Cancel or closing only hides it.
 */
public class Login extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Changed only by the OK handler; Cancel and closing the window leave it as it is.
     */
    private int returnStatus = RET_CANCEL;

    /**
     * The dialog shows itself here; with modal true, Swing's setVisible does not return until the
     * dialog is hidden, so neither does this constructor.
     */
    public Login(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // With a null argument the dialog is centred on the screen, not over the parent.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public String getUsername() {
        // Spaces around the user name are trimmed off.
        return UsernamejTextField.getText().trim();
    }

    public String getPassword() {
        // The password is taken as typed, spaces included.
        return new String(PasswordjPasswordField.getPassword());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        UsernamejLabel = new javax.swing.JLabel();
        UsernamejTextField = new javax.swing.JTextField();
        PasswordjLabel = new javax.swing.JLabel();
        PasswordjPasswordField = new javax.swing.JPasswordField();
        ButtonOK = new javax.swing.JButton();
        ButtonCancel = new javax.swing.JButton();

        // Closing only hides the dialog, so its fields keep their text if it is shown again.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(Settings.getProgramName() + " - " + Main.messages.getString("Login")); // NOI18N
        setName("Login"); // NOI18N
        setResizable(false);

        UsernamejLabel.setText(Main.messages.getString("Login.Username")); // NOI18N
        // Starts with the saved user name, so usually only the password needs typing.
        UsernamejTextField.setText(Settings.getUsername());
        PasswordjLabel.setText(Main.messages.getString("Login.Password")); // NOI18N

        ButtonOK.setText(Main.messages.getString("Ok")); // NOI18N
        ButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonOKActionPerformed(evt);
            }
        });
        // Enter in either field presses OK.
        getRootPane().setDefaultButton(ButtonOK);

        ButtonCancel.setText(Main.messages.getString("Cancel")); // NOI18N
        ButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonCancelActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels are right-aligned in one column and both fields have a fixed width of 220 pixels;
        // the buttons sit in a row below.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(UsernamejLabel)
                            .addComponent(PasswordjLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(UsernamejTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(PasswordjPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)))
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
                    .addComponent(UsernamejLabel)
                    .addComponent(UsernamejTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(PasswordjLabel)
                    .addComponent(PasswordjPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(ButtonOK)
                    .addComponent(ButtonCancel))
                .addContainerGap())
        );

        // Sizes the dialog to its parts; it must run after the layout is set, and as the dialog is
        // not resizable, that size stays.
        pack();
    }// </editor-fold>

    private void ButtonOKActionPerformed(ActionEvent evt) {
        // Main.login() reads the status and the fields, saves them, disposes this dialog and
        // starts the connection.
        returnStatus = RET_OK;
        // The status is set before the dialog is hidden, so any code that resumes when it is
        // hidden already sees RET_OK.
        setVisible(false);
        Main.login();
    }

    private void ButtonCancelActionPerformed(ActionEvent evt) {
        // The status is left as it is, so after an earlier OK it still reads RET_OK.
        setVisible(false);
    }

    // Variables declaration - do not modify
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonOK;
    private javax.swing.JLabel PasswordjLabel;
    private javax.swing.JPasswordField PasswordjPasswordField;
    private javax.swing.JLabel UsernamejLabel;
    private javax.swing.JTextField UsernamejTextField;
    // End of variables declaration
}
