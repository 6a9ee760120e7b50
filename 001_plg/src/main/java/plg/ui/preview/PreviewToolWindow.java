/*
 * Shows preview items in a scrollable column inside an IDE tool window, with a toolbar to toggle
 * edit markers, collapse or expand sketch previews, and switch to popup mode. The constructor
 * builds the Swing tree through $$$setupUI$$$, then installs the layout and listeners and
 * registers rootPanel as the tool window's content. Items arrive through setSketches or
 * addSketches and are kept in myPreviewItems, mirrored by their panels in myPreviewContent. The
 * edit toggle, the accordion and the width fitting all walk that list. Width fitting is done by
 * updateContentSize, which runs on resize, on opening, after the list is replaced and after
 * collapsing or expanding.
 */
package plg.ui.preview;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.AncestorListenerAdapter;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.AncestorEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PreviewToolWindow {
    /**
     * Top of the Swing tree, added to the tool window as its content; its size and its parent's
     * size drive width fitting.
     */
    private JPanel rootPanel;
    /**
     * Child of the scroll viewport holding one panel per listed item; setContent can replace those
     * panels without touching myPreviewItems.
     */
    private JPanel myPreviewContent;
    private JPanel toolBar;
    private JScrollPane scrollPanel;

    private JLabel myEditToggle;
    private JLabel myAccordionButton;

    private JLabel myUnpinButton;
    private JButton myEditMode;

    /**
     * Items currently listed, in insertion order; addSketches rejects an item already present by
     * equals.
     */
    @NotNull
    private List<PreviewItem> myPreviewItems;

    @NotNull
    private ToolWindow myToolWindow;
    private String myTitle;

    /**
     * True from construction until the unpin button is clicked; isViewable reports false after
     * that.
     */
    private boolean isRegistered;

    /**
     * Current edit-marker mode, pushed to every listed item on toggle and given to each item added
     * later.
     */
    private boolean activeEditMode;
    /**
     * True while sketch previews are shown; changed only through setSketchesVisible.
     */
    private boolean sketchesExpanded;
    private Icon editModeOffIcon;
    private Icon editModeOnIcon;

    private Icon accordionUpIcon;
    private Icon accordionDownIcon;

    public PreviewToolWindow(@NotNull String title,
                             @NotNull ToolWindow toolWindow,
                             @NotNull Project project) {
        // Must run first, because it creates every panel and label the lines below configure.
        $$$setupUI$$$();
        myPreviewItems = new ArrayList<>();
        activeEditMode = false;
        sketchesExpanded = true;
        this.editModeOffIcon = IconLoader.getIcon("/plg/ui/icons/EditModeOff.png");
        this.editModeOnIcon = IconLoader.getIcon("/plg/ui/icons/EditModeOn.png");
        this.accordionUpIcon = IconLoader.getIcon("/plg/ui/icons/arrows_up.png");
        this.accordionDownIcon = IconLoader.getIcon("/plg/ui/icons/arrows_down.png");

        myTitle = title;
        isRegistered = true;
        myToolWindow = toolWindow;
        myToolWindow.setTitle(myTitle);
        // Replaces the BorderLayout set during setup on the content panel.
        VerticalLayout verticalLayout = new VerticalLayout(5, VerticalLayout.CENTER, VerticalLayout.TOP);
        myPreviewContent.setLayout(verticalLayout);
        myPreviewContent.revalidate();
        myPreviewContent.repaint();

        // repaint the content once the panel is added to a component hierarchy
        rootPanel.addAncestorListener(new AncestorListenerAdapter() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                myPreviewContent.repaint();
            }
        });

        // Fits every item again whenever the root panel is resized, using its new size.
        rootPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(@NotNull ComponentEvent e) {
                updateContentSize(e.getComponent().getSize());
            }
        });
        // Items are given the viewport's width, so horizontal scrolling is turned off; each wheel
        // or arrow step moves 16 pixels vertically.
        scrollPanel.getHorizontalScrollBar().setEnabled(false);
        scrollPanel.getVerticalScrollBar().setUnitIncrement(16);

        myEditToggle.setIcon(this.editModeOffIcon);
        myEditToggle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Flips the flag, swaps the icon and applies the new mode to every listed item.
                activeEditMode = !activeEditMode;
                myEditToggle.setIcon(activeEditMode ? editModeOnIcon : editModeOffIcon);

                for(PreviewItem previewItem : myPreviewItems) {
                    previewItem.setEditMode(activeEditMode);
                }
            }
        });
        myAccordionButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // setSketchesVisible has already updated sketchesExpanded by the time of the check
                // below, so the up arrow marks the expanded state and the down arrow the collapsed
                // one.
                setSketchesVisible(!sketchesExpanded);

                if(sketchesExpanded) {
                    myAccordionButton.setIcon(accordionUpIcon);
                } else {
                    myAccordionButton.setIcon(accordionDownIcon);
                }
            }
        });

        ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
        // Empty display name and not lockable; adding this content is what puts rootPanel into the
        // tool window.
        Content content = contentFactory.createContent(rootPanel, "", false);
        toolWindow.getContentManager().addContent(content);

        myUnpinButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Hides the preview handler, switches the manager to popup mode, marks this window
                // unregistered and empties its list.
                PreviewManager.getInstance(project).getPreviewHandler().setVisible(false);
                PreviewManager.getInstance(project).setPopupPreviewMode();

                isRegistered = false;
                clearSketches();
            }
        });
    }

    /**
     * Returns at once if the state is unchanged; otherwise shows or hides the sketch preview of
     * each PreviewSketch item, leaving other item types alone, and fits widths to the parent's
     * size, so rootPanel must already have a parent.
     */
    public void setSketchesVisible(boolean visible) {
        if(sketchesExpanded == visible) {
            return;
        }
        sketchesExpanded = visible;

        for(PreviewItem previewItem : myPreviewItems) {
            if(previewItem instanceof PreviewSketch) {
                ((PreviewSketch) previewItem).getSVGPreviewContainer().setSketchPreviewVisible(sketchesExpanded);
            }
        }
        updateContentSize(rootPanel.getParent().getSize());
    }

    /**
     * Scrolls the {@link #scrollPanel} to the top on the UI thread.
     */
    public void scrollToTop() {
        // Runs at once when already on the event dispatch thread, otherwise queues the scroll
        // there.
        UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
                scrollPanel.getVerticalScrollBar().setValue(0);
            }
        });
    }

    /**
     * Clears panels and items together so the two stay in step; no size update happens here.
     */
    public void clearSketches() {
        myPreviewContent.removeAll();
        myPreviewItems.clear();
    }

    /**
     * Edit mode and tool-window mode are set before the panel is added, and a sketch's SVG panel
     * is made visible. The first width is the content panel's current width minus its side insets:
     * 400 wide with 5 and 5 insets gives 390, passed along with the current scroll bar width.
     */
    public void addSketches(@NotNull PreviewItem preview) {
        if(myPreviewItems.contains(preview)) {
            return;
        }
        preview.setEditMode(activeEditMode);
        preview.setToolWindowMode(true);
        myPreviewItems.add(preview);
        myPreviewContent.add(preview.getPanel());
        if(preview instanceof PreviewSketch) {
            ((PreviewSketch) preview).getSVGPanelExt().setVisible(true);
        }
        preview.setWidth((
                            myPreviewContent.getWidth() -
                            myPreviewContent.getInsets().left - myPreviewContent.getInsets().right),
                            getScrollBarWidth());
    }

    public void setSketches(@NotNull Collection<PreviewItem> previews) {
        // After rebuilding the list, every item is fitted once more to the parent's size rather
        // than the content panel's own width.
        clearSketches();

        for(PreviewItem preview : previews) {
            addSketches(preview);
        }

        updateContentSize(rootPanel.getParent().getSize());
    }

    /**
     * Available width is the given width minus the horizontal insets of rootPanel and scrollPanel:
     * 300 wide with 2+2 and 1+1 insets gives 294.
     */
    private void updateContentSize(@NotNull Dimension size) {
        int width = rootPanel.getInsets().left + rootPanel.getInsets().right;
        width += scrollPanel.getInsets().left + scrollPanel.getInsets().right;
        width = ((int) size.getWidth()) - width;

        // When setting the Width to PreviewItems the Vertical ScrollBar may become active
        int initialScrollbarWidth = getScrollBarWidth();
        for(PreviewItem previewItem : myPreviewItems) {
            previewItem.setWidth(width, getScrollBarWidth());
        }
        if(initialScrollbarWidth != getScrollBarWidth()) {
            for(PreviewItem previewItem : myPreviewItems) {
                previewItem.setWidth(width, getScrollBarWidth());
            }
        }
        // trigger UI refresh
        myPreviewContent.revalidate();
        myPreviewContent.repaint();
    }

    /**
     * Zero while the vertical bar is hidden, otherwise its width plus its own left and right
     * insets, e.g. 12 + 1 + 1 = 14.
     */
    private int getScrollBarWidth() {
        int result = 0;
        if(scrollPanel.getVerticalScrollBar().isVisible()) {
            result = scrollPanel.getVerticalScrollBar().getWidth();
            result += scrollPanel.getVerticalScrollBar().getInsets().left + scrollPanel.getVerticalScrollBar().getInsets().right;
        }
        return result;
    }

    public void setTitle(@NotNull String title) {
        myTitle = title;
        myToolWindow.setTitle(title);
    }
    /**
     * True only if the tool window is available and the unpin button has not been used.
     */
    public boolean isViewable() {
        return myToolWindow.isAvailable() && isRegistered;
    }

    /**
     * Shows one arbitrary component in place of the item panels; myPreviewItems keeps its entries,
     * so resizing still reaches them.
     */
    public void setContent(@NotNull JComponent content) {
        myPreviewContent.removeAll();
        myPreviewContent.add(content);
        myPreviewContent.revalidate();
        myPreviewContent.repaint();
    }

    @Nullable
    public ToolWindow getToolWindow() {
        return myToolWindow;
    }

    public boolean isShowing() {
        return myToolWindow.isVisible();
    }

    public boolean isActive() {
        return myToolWindow.isActive();
    }

    /**
     * Changes whether the tool window is available, not its focus; no runnable is passed.
     */
    public void setActive(boolean active) {
        myToolWindow.setAvailable(active, null);
    }

    /**
     * Opening also fits items to the parent's current size; closing does not.
     */
    public void setOpen(boolean isOpen) {
        if (isOpen) {
            myToolWindow.show(null);
            updateContentSize(rootPanel.getParent().getSize());
        } else {
            myToolWindow.hide(null);
        }
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    /**
     * Builds the static tree: a toolbar at the top with the edit toggle on the left and, on the
     * right, a grid row of accordion button, empty spacer and unpin button; below it a holder
     * whose scroll pane wraps myPreviewContent.
     */
    private void $$$setupUI$$$() {
        rootPanel = new JPanel();
        rootPanel.setLayout(new BorderLayout(0, 0));
        toolBar = new JPanel();
        toolBar.setLayout(new BorderLayout(0, 0));
        rootPanel.add(toolBar, BorderLayout.NORTH);
        myEditToggle = new JLabel();
        myEditToggle.setIcon(new ImageIcon(getClass().getResource("/plg/ui/icons/EditModeOff.png")));
        myEditToggle.setPreferredSize(new Dimension(150, 24));
        myEditToggle.setName("Edit Markers: off");
        myEditToggle.setText("");
        myEditToggle.setMinimumSize(new Dimension(25, 25));
        toolBar.add(myEditToggle, BorderLayout.WEST);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridBagLayout());
        toolBar.add(panel1, BorderLayout.EAST);
        myUnpinButton = new JLabel();
        myUnpinButton.setIcon(new ImageIcon(getClass().getResource("/plg/ui/icons/unpin.png")));
        myUnpinButton.setToolTipText("Switch to Popup Mode");
        myUnpinButton.setText("");
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        panel1.add(myUnpinButton, gbc);
        myAccordionButton = new JLabel();
        myAccordionButton.setIcon(new ImageIcon(getClass().getResource("/plg/ui/icons/arrows_up.png")));
        myAccordionButton.setText("");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        panel1.add(myAccordionButton, gbc);
        final JPanel panel2 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel1.add(panel2, gbc);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel3.setPreferredSize(new Dimension(0, 0));
        rootPanel.add(panel3, BorderLayout.CENTER);
        scrollPanel = new JScrollPane();
        // Fill-both with can-shrink, can-grow and want-grow in both directions lets the scroll
        // pane take the whole single cell.
        panel3.add(scrollPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        myPreviewContent = new JPanel();
        myPreviewContent.setLayout(new BorderLayout(0, 0));
        scrollPanel.setViewportView(myPreviewContent);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }

}
