package plg.ui.preview;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;

/**
 * Modal dialog that lets the user choose the views an artifact is shown in.
 */
public class ViewsDialog {

    /**
     * @param views   the views to choose from; the first one is selected at the start
     * @param results receives the chosen views; stays empty on Cancel
     * @return whether the choice should be remembered; false on Cancel
     */
    public static boolean showDialog(@NotNull List<AvailableViews> views, @NotNull List<AvailableViews> results, boolean allowMultipleSelections) {
        JList<AvailableViews> list = new JList<>(views.toArray(new AvailableViews[0]));
        list.setSelectionMode(allowMultipleSelections ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedIndex(0);
        JCheckBox remember = new JCheckBox("Remember this choice");

        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(new JLabel("Show in:"), BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(remember, BorderLayout.SOUTH);

        if (JOptionPane.showConfirmDialog(null, panel, "Open in Web View", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return false;
        }
        results.addAll(list.getSelectedValuesList());
        return remember.isSelected();
    }
}
