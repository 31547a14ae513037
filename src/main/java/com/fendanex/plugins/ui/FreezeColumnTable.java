package com.fendanex.plugins.ui;

import com.fendanex.ui.UITools;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Shows a narrow fixed table as the row header beside a scrolling main table, in one scroll pane,
 * with both sharing one selection model.
 */
public class FreezeColumnTable implements ChangeListener, PropertyChangeListener {
	private JTable main;
	private JTable fixed;
	private JScrollPane scrollPane;

	// Base column width for 100% scaling
	int default_column_width = 40;

	public FreezeColumnTable(Class<?> clazz, JScrollPane scrollPane, AbstractTableModel fixedTableModel, AbstractTableModel mainTableModel) {
		fixed = new JTable();

		// AutoFitTable is checked first because it is a JTable and would also pass the second
		// test. Other JTable classes get a plain JTable, not an instance of clazz.
		if( AutoFitTable.class.isAssignableFrom(clazz)) {
			main = new AutoFitTable();
		} else if( JTable.class.isAssignableFrom(clazz)) {
			main = new JTable();
		} else {
			throw new ClassCastException();
		}

		this.scrollPane = scrollPane;

		// Set the table models
		main.setModel(mainTableModel);
		// If the main table's selection model is replaced later, propertyChange hands the new one
		// to the fixed table.
		main.addPropertyChangeListener(this);
		fixed.setModel(fixedTableModel);

		// A shared model makes selecting a row in either table select it in both.
		fixed.setSelectionModel(main.getSelectionModel());
		// Focus stays on the main table.
		fixed.setFocusable(false);
		// ma is a field initializer, so it is already set before the constructor body runs.
		fixed.getTableHeader().addMouseListener(ma);

		// Set the fixed table column width
		int FIXED_COLUMN_WIDTH = (int) (default_column_width * UITools.getScaleFactor());
		TableColumnModel model = fixed.getColumnModel();
		for (int i = 0; i < model.getColumnCount(); i++) {
			model.getColumn(i).setPreferredWidth(FIXED_COLUMN_WIDTH);
		}
		Font font = scrollPane.getFont();
		FontMetrics metrics = fixed.getFontMetrics(font);
		int hgt = metrics.getHeight();
		// Row height follows the scroll pane's font
		fixed.setRowHeight(hgt);

		// Match the main table's row height
		main.setRowHeight(fixed.getRowHeight());

		// Put the table into the scroll pane
		scrollPane.setViewportView(main);

		// Designate the fixed table as the row headers
		// Table should be re-sized to its preferred width, and that this
		// information is updated to the viewport
		fixed.setPreferredScrollableViewportSize(fixed.getPreferredSize());
		// The preferred viewport size set above is what makes the row header take the fixed
		// columns' width.
		scrollPane.setRowHeaderView(fixed);
		scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, fixed.getTableHeader());

		// Change listener is used to keep the fixed table's position in sync with the main one
		scrollPane.getRowHeader().addChangeListener(this);

		int NUMBER_OF_ROWS = 12;
		// Example: a 16 px row gives 192 px. Width 0 leaves the width to the layout.
		int height = NUMBER_OF_ROWS * (fixed.getRowHeight());
		// Preferred height shows a fixed number of rows
		Dimension preview = new Dimension(0, height);
		scrollPane.setPreferredSize(preview);

		fixed.getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
			}
		});
	}

	public JTable getFixedJTable() {
		return fixed;
	}

	public JTable getMainJTable() {
		return main;
	}

	// Implement the ChangeListener
	public void stateChanged(ChangeEvent e) {
		// Keep the fixed table in sync with the main scrollable table
		JViewport viewport = (JViewport) e.getSource();
		// Scrolling the row header, e.g. by wheel, moves the main table through the shared
		// vertical scroll bar.
		if (this.scrollPane != null) {
			this.scrollPane.getVerticalScrollBar()
					.setValue(viewport.getViewPosition().y);
		}
	}

	// Implement the PropertyChangeListener
	public void propertyChange(PropertyChangeEvent e) {
		// Keep the row selection model in sycn with the main table
		if ("selectionModel".equals(e.getPropertyName())) {
			fixed.setSelectionModel(main.getSelectionModel());
		}
	}

	/**
	 * Lets the last column of the fixed table be resized by dragging its header edge
	 */
	MouseAdapter ma = new MouseAdapter() {
		TableColumn column;
		int columnWidth;
		int pressedX;
		@Override
		public void mousePressed(MouseEvent e) {
		  	JTableHeader header = (JTableHeader) e.getComponent();
		  	TableColumnModel tcm = header.getColumnModel();
		  	int columnIndex = tcm.getColumnIndexAtX(e.getX());
		  	Cursor cursor = header.getCursor();
		  	// Only the last column is resized, and only when the header already shows the
		  	// east-resize cursor at its edge. The == test relies on predefined cursors being
		  	// shared instances.
		  	if (columnIndex == tcm.getColumnCount()-1 && cursor == Cursor
		        .getPredefinedCursor(Cursor.E_RESIZE_CURSOR)) {
		  		column = tcm.getColumn(columnIndex);
		  		columnWidth = column.getWidth();
		        pressedX = e.getX();
		        // Motion is tracked only between a valid press and the release, so column is set
		        // whenever mouseDragged runs.
		        header.addMouseMotionListener(this);
		  	}
		} 

		@Override
		public void mouseReleased(MouseEvent e) {
		  	JTableHeader header = (JTableHeader) e.getComponent();
		  	header.removeMouseMotionListener(this);
		}
		  
		@Override
		public void mouseDragged(MouseEvent e) {
			// Example: width 60, pressed at x=58, dragged to x=70 gives 72.
			int width = columnWidth - pressedX + e.getX();
			column.setPreferredWidth(width);
			column.setWidth(width);
			syncTableColumns();
		}
	};

	public void syncTableColumns() {
		fixed.setPreferredScrollableViewportSize(fixed.getPreferredSize());
		// scroll pane
		JScrollPane sp = (JScrollPane) this.fixed.getParent().getParent();
		sp.revalidate();
	}
}
