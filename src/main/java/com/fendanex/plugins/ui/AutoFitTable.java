/*
 * A JTable whose columns can be sized to fit their content. Construction turns off auto-resize,
 * gives newly added columns a scaled default width, clears the selection on a left click in the
 * header, and locks the column order. It also wraps the header renderer so the header alignment
 * can be changed later. resizeColumnWidth measures each column's header and rendered cells and
 * sets preferred widths, capped by an optional maximum.
 */
package com.fendanex.plugins.ui;

import com.fendanex.ui.UITools;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class AutoFitTable extends JTable {
	
	private boolean autoSizeColumns = true;
	/**
	 * Width cap in unscaled pixels. resizeColumnWidth scales it and applies it only when the
	 * scaled value is positive.
	 */
	private int autoSizeColumnWidhtMax = -1;
	
	/**
	 * HeaderRenderer's constructor, called from setupDataTableDefaults, reads this value. Field
	 * initialisers run before the constructor body, so headers start centred.
	 */
	int headerAlignment = JLabel.CENTER;
	
	public AutoFitTable() {
		super();
		setupDataTableDefaults();
	}
	
	public AutoFitTable(int numRows, int numColumns) {
		super(numRows, numColumns);
		setupDataTableDefaults();
	}
	
	public AutoFitTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		setupDataTableDefaults();
	}
	
	public AutoFitTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
		setupDataTableDefaults();
	}
	 
	public AutoFitTable(TableModel dm,
            TableColumnModel cm) {
		super(dm, cm);
		setupDataTableDefaults();
	}
	
	public AutoFitTable(TableModel dm) {
		super(dm);
		setupDataTableDefaults();
	}
	
	public AutoFitTable(Vector<? extends Vector<?>> rowData, Vector<?> columnNames) {
		super(rowData, columnNames);
		setupDataTableDefaults();
	}
	
	private void setupDataTableDefaults() {				
		// Auto-resize is off so the preferred widths set here and by resizeColumnWidth are kept,
		// rather than stretched to fill the table's width.
		setAutoResizeMode(AUTO_RESIZE_OFF);
		
		int defaulpixelwidth = 100;
		// The default width is scaled for the display; a scale factor of 1.5 gives 150 pixels.
		int DEFAULT_COLUMN_WIDTH = (int)(100 * UITools.getScaleFactor());
				
		TableColumnModel columnModel = getColumnModel();
		
		// Only columns added after this listener is registered get the default width. Columns the
		// superclass constructor already created keep their existing width.
		columnModel.addColumnModelListener(new TableColumnModelListener() {
			@Override
			public void columnAdded(TableColumnModelEvent e) {
				TableColumnModel model = (TableColumnModel) e.getSource();
				
				final TableColumn column = model.getColumn(e.getToIndex());
				column.setPreferredWidth(DEFAULT_COLUMN_WIDTH);
			}

			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {}@Override
			
			public void columnRemoved(TableColumnModelEvent e) {}@Override
			
			public void columnMoved(TableColumnModelEvent e) {}@Override
			
			public void columnMarginChanged(ChangeEvent e) {}
		});
		
		JTableHeader header = getTableHeader();
		
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1)
					clearSelection();
			}
		});
		
		header.setDefaultRenderer(new HeaderRenderer(this));
		header.setReorderingAllowed(false);
	}

	public boolean isAutoSizeColumns() {
		return autoSizeColumns;
	}

	public void setAutoSizeColumns(boolean autoSizeColumns) {
		this.autoSizeColumns = autoSizeColumns;
	}

	public int getAutoSizeColumnWidhtMax() {
		return autoSizeColumnWidhtMax;
	}

	public void setAutoSizeColumnWidhtMax(int autoSizeColumnWidhtMax) {
		this.autoSizeColumnWidhtMax = autoSizeColumnWidhtMax;
	}
	
	public void setHeaderAlignment(int headerAlignment) {
		this.headerAlignment = headerAlignment;
		JTableHeader header = getTableHeader();
		if (header != null && header.getDefaultRenderer() instanceof HeaderRenderer) {
			((HeaderRenderer)header.getDefaultRenderer()).renderer.setHorizontalAlignment(headerAlignment);
			header.repaint();
		}
	}
	
	/**
	 * Does nothing when autoSizeColumns is false, so callers can call it unconditionally.
	 */
	public void resizeColumnWidth() {
		if (!autoSizeColumns) {
			return;
		}
		resizeColumnWidth(this, autoSizeColumnWidhtMax);
	}
	
	public static void resizeColumnWidth(JTable table, int maxWidth) {
		maxWidth = UITools.scaleX(maxWidth);
		
		for (int column = 0; column < table.getColumnCount(); column++) {
	        TableColumn tableColumn = table.getColumnModel().getColumn(column);
	        // Measuring starts from the column's minimum width, so cell content never sizes a
	        // column below that minimum.
	        int preferredWidth = tableColumn.getMinWidth();
	        
	        int headerwidth = getColumnHeaderWidth(table, column);
	        
	        for (int row = 0; row < table.getRowCount(); row++) {
	        	TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
	            Component c = table.prepareRenderer(cellRenderer, row, column);
	            // Padding is twice the intercell spacing but at least 8. With spacing 1, a cell
	            // that prefers 60 pixels gets 68.
	            int width = c.getPreferredSize().width + Math.max(table.getIntercellSpacing().width * 2, 8);
	            preferredWidth = Math.max(preferredWidth, width);
	            
	            // Once the cap or the column's own maximum is reached, the remaining rows are
	            // skipped, since no row can widen the column further.
	            if (maxWidth > 0 && preferredWidth >= maxWidth) {
	            	preferredWidth = maxWidth;
	            	break;
	            }
	            	
	            
	            if (preferredWidth >= tableColumn.getMaxWidth()) {
	            	preferredWidth = tableColumn.getMaxWidth();
	            	break;
	            }
	            	
	        }
	        
	        // The header width is applied after the caps, so a wide header can still push the
	        // column past maxWidth.
	        preferredWidth = Math.max(preferredWidth, headerwidth);
	        
	        tableColumn.setPreferredWidth( preferredWidth );
	    }
    }
	
	private static int getColumnHeaderWidth(JTable table, int column) {
		int min = 30;
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		
    	Object value = tableColumn.getHeaderValue();
        TableCellRenderer renderer = tableColumn.getHeaderRenderer();

        if (renderer == null)
        {
            renderer = table.getTableHeader().getDefaultRenderer();
        }

        Component c = renderer.getTableCellRendererComponent(
            table, value, false, false, -1, column);
        
        // Header padding is the smaller of twice the spacing and 8, unlike the cells, which use
        // the larger. With spacing 1 the padding is 2, so a header preferring 20 pixels measures
        // 22 and is raised to the 30-pixel minimum.
        int padding = Math.min(table.getIntercellSpacing().width * 2, 8);
        
        return Math.max(min, c.getPreferredSize().width + padding);
	}
	
	/**
	 * Delegates to the header's original default renderer, kept in renderer so setHeaderAlignment
	 * can change its alignment. The cast requires that renderer to be a DefaultTableCellRenderer.
	 */
	class HeaderRenderer implements TableCellRenderer {

		DefaultTableCellRenderer renderer;

		public HeaderRenderer(JTable dataTable) {
			renderer = (DefaultTableCellRenderer)
					dataTable.getTableHeader().getDefaultRenderer();
			renderer.setHorizontalAlignment(headerAlignment);
		}

		@Override
		public Component getTableCellRendererComponent(
				JTable dataTable, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {
			return renderer.getTableCellRendererComponent(
					dataTable, value, isSelected, hasFocus, row, col);
		}
	}
}
