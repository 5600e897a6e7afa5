package IxteNix;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog showing the access point list read from a terminal. The user edits, adds and
 * removes entries and the "use open networks" flag; GetData() returns the list to send, and OK
 * stores the flag in APListData.
 */
public class APList extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    private int returnStatus = RET_CANCEL;
    private final Terminal t;
    private final DefaultTableModel model;

    public APList(Terminal t, java.awt.Frame parent, boolean modal, int x, int y) {
        super(parent, modal);
        this.t = t;
        model = new DefaultTableModel(new Object[]{Main.messages.getString("APList.SSID"), Main.messages.getString("Login.Password")}, 0);
        if (t.AP != null) {
            for (APListData ap : t.AP) {
                model.addRow(new Object[]{ap.getSsid(), ap.getPassword()});
            }
        }
        initComponents();
        Dimension frameSize = getSize();
        setLocation(x - frameSize.width / 2, y - frameSize.height / 2);
        setVisible(true);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * The rows with an SSID, in table order.
     */
    public ArrayList<APListData> GetData() {
        ArrayList<APListData> list = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            String ssid = java.util.Objects.toString(model.getValueAt(i, 0), "").trim();
            Object password = model.getValueAt(i, 1);
            if (!ssid.isEmpty()) {
                list.add(new APListData(t, ssid, password == null ? "" : password.toString()));
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        APjScrollPane = new javax.swing.JScrollPane();
        APjTable = new javax.swing.JTable(model);
        UseOpenjCheckBox = new javax.swing.JCheckBox();
        AddjButton = new javax.swing.JButton();
        RemovejButton = new javax.swing.JButton();
        ButtonOK = new javax.swing.JButton();
        ButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Main.messages.getString("GetAPList") + " - " + t.getID()); // NOI18N
        setName("APList"); // NOI18N

        APjScrollPane.setViewportView(APjTable);
        APjScrollPane.setPreferredSize(new Dimension(400, 160));

        UseOpenjCheckBox.setSelected(APListData.isUseopen());
        UseOpenjCheckBox.setText(Main.messages.getString("APList.UseOpen")); // NOI18N

        AddjButton.setText(Main.messages.getString("APList.Add")); // NOI18N
        AddjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                model.addRow(new Object[]{"", ""});
            }
        });
        RemovejButton.setText(Main.messages.getString("APList.Remove")); // NOI18N
        RemovejButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                StopEditing();
                int row = APjTable.getSelectedRow();
                if (row >= 0) {
                    model.removeRow(row);
                }
            }
        });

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
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(APjScrollPane)
                    .addComponent(UseOpenjCheckBox)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(AddjButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(RemovejButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(ButtonOK)
                        .addGap(18, 18, 18)
                        .addComponent(ButtonCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(APjScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(UseOpenjCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(AddjButton)
                    .addComponent(RemovejButton)
                    .addComponent(ButtonOK)
                    .addComponent(ButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void StopEditing() {
        if (APjTable.isEditing()) {
            APjTable.getCellEditor().stopCellEditing();
        }
    }

    private void ButtonOKActionPerformed(ActionEvent evt) {
        StopEditing();
        APListData.setUseopen(UseOpenjCheckBox.isSelected());
        doClose(RET_OK);
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JScrollPane APjScrollPane;
    private javax.swing.JTable APjTable;
    private javax.swing.JButton AddjButton;
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonOK;
    private javax.swing.JButton RemovejButton;
    private javax.swing.JCheckBox UseOpenjCheckBox;
    // End of variables declaration
}
