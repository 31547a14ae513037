package com.fendanex.plugins.tables;

import com.fendanex.plugins.ScrollableFlowLayout;

/**
 * A FlowLayout that wraps the term panels to the width of the layout pane's viewport and reports
 * the wrapped height, so that the Rows, Columns and Tables panes scroll vertically only.
 */
public class WrapLayout extends ScrollableFlowLayout {

	private static final long serialVersionUID = 1L;

	public WrapLayout(int align) {
		// Gaps of 5 pixels horizontally and vertically between the term panels.
		super(align, 5, 5);
	}
}
