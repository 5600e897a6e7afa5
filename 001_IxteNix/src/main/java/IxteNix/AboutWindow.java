package IxteNix;

import java.awt.event.ActionEvent;

/**
 * Shows the program name and version. The callers open it with show().
 */
public class AboutWindow extends javax.swing.JDialog {

    public AboutWindow() {
        super((java.awt.Frame) null, false);
        initComponents();
        setLocationRelativeTo(null);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        IconjLabel = new javax.swing.JLabel();
        ProgramNamejLabel = new javax.swing.JLabel();
        VersionjLabel = new javax.swing.JLabel();
        ButtonOK = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Main.messages.getString("About")); // NOI18N
        setName("AboutWindow"); // NOI18N
        setResizable(false);

        IconjLabel.setIcon(new javax.swing.ImageIcon(Main.ClientTerminalList));
        ProgramNamejLabel.setFont(ProgramNamejLabel.getFont().deriveFont(java.awt.Font.BOLD));
        ProgramNamejLabel.setText(Settings.getProgramName());
        VersionjLabel.setText(Main.GetVersionStr());

        ButtonOK.setText(Main.messages.getString("Ok")); // NOI18N
        ButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonOKActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(IconjLabel)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(ProgramNamejLabel)
                    .addComponent(VersionjLabel)
                    .addComponent(ButtonOK, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(IconjLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(ProgramNamejLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(VersionjLabel)))
                .addGap(18, 18, 18)
                .addComponent(ButtonOK)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void ButtonOKActionPerformed(ActionEvent evt) {
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton ButtonOK;
    private javax.swing.JLabel IconjLabel;
    private javax.swing.JLabel ProgramNamejLabel;
    private javax.swing.JLabel VersionjLabel;
    // End of variables declaration
}
