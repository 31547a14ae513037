/*
 * Checks that ScrollableFlowLayout sizes its panel to the width of the enclosing viewport. With
 * seven 100x40 children and 5-pixel gaps, the rows wrap to fit that width, and the reported
 * preferred height equals where FlowLayout actually puts the bottom of the last row. With no
 * viewport width known, the preferred size is plain FlowLayout's single row.
 */
package com.fendanex.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JViewport;

import org.junit.jupiter.api.Test;

class ScrollableFlowLayoutTest {

    private static JPanel panel(int n) {
        JPanel p = new JPanel(new ScrollableFlowLayout(FlowLayout.LEFT, 5, 5));
        for (int i = 0; i < n; i++) {
            JPanel c = new JPanel();
            c.setPreferredSize(new Dimension(100, 40));
            p.add(c);
        }
        return p;
    }

    // bottom of the last component as FlowLayout places it, plus the gap below
    private static int placedHeight(JPanel p, Dimension size) {
        // A height of 500 leaves room for every row, so the last component's position is not cut
        // short by the panel size.
        p.setSize(size);
        p.doLayout();
        Component last = p.getComponent(p.getComponentCount() - 1);
        return last.getY() + last.getHeight() + 5;
    }

    @Test
    void wrapsToTheViewportWidthAndReportsTheWrappedHeight() {
        JPanel p = panel(7);
        JViewport vp = new JViewport();
        vp.setView(p);

        // Three children need 5 + 3 × 105 = 320 ≤ 330, and a fourth would need 425. Seven children
        // therefore take 3 rows, each 40 + 5 tall, below a 5-pixel top gap.
        vp.setSize(330, 100); // 3 a row: 3 rows
        assertEquals(new Dimension(320, 5 + 3 * 45), p.getPreferredSize());
        assertEquals(p.getPreferredSize().height, placedHeight(p, new Dimension(330, 500)));

        // Two children need 215 ≤ 220, while three would need 320.
        vp.setSize(220, 100); // narrower: 2 a row, 4 rows
        assertEquals(new Dimension(215, 5 + 4 * 45), p.getPreferredSize());
        assertEquals(p.getPreferredSize().height, placedHeight(p, new Dimension(220, 500)));

        vp.setSize(50, 100); // narrower than one component: one a row
        // Even a row too narrow for one child still holds one child, so each of the 7 children
        // takes its own row.
        assertEquals(5 + 7 * 45, p.getPreferredSize().height);
    }

    @Test
    void oneRowWhileNoWidthIsKnown() {
        JPanel p = panel(3);
        assertEquals(new FlowLayout(FlowLayout.LEFT, 5, 5).preferredLayoutSize(p), p.getPreferredSize());
    }
}
