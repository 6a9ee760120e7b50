package plg.ui.preview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children from top to bottom at their preferred sizes, each centred
 * horizontally, so that an enclosing scroll pane scrolls vertically.
 */
public class VerticalLayout implements LayoutManager {
    // The alignment codes the plugin passes (0 and 1 in PreviewToolWindow), the only layout made.
    public static final int CENTER = 0;
    public static final int TOP = 1;

    private final int vgap;

    /**
     * @param vgap      pixels between two children
     * @param alignment horizontal alignment of the children: CENTER
     * @param anchor    where the stack sits when there is room left: TOP
     */
    public VerticalLayout(int vgap, int alignment, int anchor) {
        this.vgap = vgap;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        Dimension size = new Dimension(0, 0);
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                size.width = Math.max(size.width, d.width);
                size.height += (size.height > 0 ? vgap : 0) + d.height;
            }
        }
        return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int width = parent.getWidth() - insets.left - insets.right;
        int y = insets.top;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                c.setBounds(insets.left + (width - d.width) / 2, y, d.width, d.height);
                y += d.height + vgap;
            }
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }
}
