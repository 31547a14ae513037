package com.fendanex.plugins;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * A FlowLayout that wraps its components to the width available to the container (the viewport's
 * width when the container scrolls in a JScrollPane) and reports the height of the wrapped rows,
 * so that a scroll pane scrolls vertically only.
 */
public class ScrollableFlowLayout extends FlowLayout {
    private static final long serialVersionUID = 1L;

    public ScrollableFlowLayout() {
        super();
    }

    public ScrollableFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    // The width the rows may fill: the viewport's when scrolling, else the container's own
    private static int availableWidth(Container target) {
        Container parent = target.getParent();
        int width = (parent instanceof JViewport) ? parent.getWidth() : target.getWidth();
        return width > 0 ? width : Integer.MAX_VALUE;
    }

    // Sizes the rows as FlowLayout.layoutContainer places them
    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int hgap = getHgap();
            int vgap = getVgap();
            Insets insets = target.getInsets();
            long avail = availableWidth(target);
            long maxWidth = avail - (insets.left + insets.right + hgap * 2);

            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;

            for (int i = 0; i < target.getComponentCount(); i++) {
                Component c = target.getComponent(i);
                if (!c.isVisible())
                    continue;

                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();

                if (rowWidth == 0 || rowWidth + d.width <= maxWidth) {
                    if (rowWidth > 0)
                        rowWidth += hgap;
                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                } else {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + vgap;
                    rowWidth = d.width;
                    rowHeight = d.height;
                }
            }
            if (rowWidth > 0) {
                width = Math.max(width, rowWidth);
                height += rowHeight + vgap;
            }

            width += insets.left + insets.right + hgap * 2;
            height += insets.top + insets.bottom + vgap;
            return new Dimension(width, height);
        }
    }
}
