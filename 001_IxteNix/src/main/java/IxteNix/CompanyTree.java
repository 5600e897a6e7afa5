package IxteNix;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * JTree over the main company and its child companies. Selecting a company is the one place that
 * sets Main.selectedCompany (the former selection goes to Main.prevselectedCompany) and tells the
 * main window, which then fills its tables. A company that can use a company card in a local
 * reader is drawn with the reader icon.
 */
public class CompanyTree extends JTree {

    private static final ImageIcon CompanyIcon = scaled(new ImageIcon(Main.ClientCompanyList));
    private static final ImageIcon CompanyWithReaderIcon = scaled(new ImageIcon(Main.ClientCompanyCardList));

    public CompanyTree(Company root) {
        super(new DefaultTreeModel(root));
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new CompanyRenderer());
        addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // A cleared selection (e.g. a new root after a reload) stores null, so the former
                // company stays in prevselectedCompany for DataLoaded to restore.
                Main.prevselectedCompany = Main.selectedCompany;
                Main.selectedCompany = (Company) getLastSelectedPathComponent();
                // While the main window is being built it selects row 0 and shows the tables
                // itself.
                if (Main.MainWindow != null && Main.selectedCompany != null) {
                    Main.MainWindow.CompanySelected(Main.selectedCompany);
                }
            }
        });
    }

    private static ImageIcon scaled(ImageIcon icon) {
        if (icon.getImage() == null || icon.getIconWidth() <= 0) {
            return icon;
        }
        return new ImageIcon(icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
    }

    private static class CompanyRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof Company) {
                setIcon(((Company) value).hasSmartCardReader() ? CompanyWithReaderIcon : CompanyIcon);
            }
            return this;
        }
    }
}
