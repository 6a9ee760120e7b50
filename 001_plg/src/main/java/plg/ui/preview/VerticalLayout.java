package plg.ui.preview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children from top to bottom at their preferred heights, so that an
 * enclosing scroll pane scrolls vertically.
 */
public class VerticalLayout implements LayoutManager {
    // horizontal alignment of the children
    public static final int CENTER = 0;
    public static final int RIGHT = 1;
    public static final int LEFT = 2;
    public static final int BOTH = 3;
    // vertical anchor of the whole stack; CENTER as above
    public static final int TOP = 1;
    public static final int BOTTOM = 2;

    private final int vgap;
    private final int alignment;
    private final int anchor;

    /**
     * @param vgap      pixels between two children
     * @param alignment CENTER, RIGHT, LEFT, or BOTH to stretch the children to the full width
     * @param anchor    TOP, CENTER or BOTTOM, where the stack sits when there is room left
     */
    public VerticalLayout(int vgap, int alignment, int anchor) {
        this.vgap = vgap;
        this.alignment = alignment;
        this.anchor = anchor;
    }

    /**
     * The size of the stack without the insets.
     */
    private Dimension stackSize(Container parent) {
        Dimension size = new Dimension(0, 0);
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                size.width = Math.max(size.width, d.width);
                size.height += (size.height > 0 ? vgap : 0) + d.height;
            }
        }
        return size;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension size = stackSize(parent);
        Insets insets = parent.getInsets();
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
        int free = parent.getHeight() - insets.top - insets.bottom - stackSize(parent).height;
        int y = insets.top + (anchor == CENTER ? free / 2 : anchor == BOTTOM ? free : 0);
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                int w = alignment == BOTH ? width : d.width;
                int x = insets.left + (alignment == CENTER ? (width - w) / 2 : alignment == RIGHT ? width - w : 0);
                c.setBounds(x, y, w, d.height);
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
