/*
 * Shows string data in a Swing table split in two inside a scroll pane supplied by the caller. A
 * one-column table of row numbers sits in the row header and stays fixed, while the main data
 * table scrolls beside it. The two tables share one selection model, and scrolling the row header
 * moves the vertical scroll bar. Call register first, then setupTable, which builds both models
 * and the FreezeColumnTable and sizes the columns and the pane. Then call setTableData for each
 * page of data, and call cleanup to empty both models.
 */
package com.fendanex.plugins.fred;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

@SuppressWarnings("serial")
public class FredTableUI {
	
	private JScrollPane scrollPane = null;
	private DataTableModel dataModel = null;
    private FixedColRowModel rowModel = null;
	private JTable table;
	private JTable fixedTable;
	/**
	 * Multiplies every pixel size used here: the 100-pixel column unit, the 40-pixel row-number
	 * column, the 50-pixel base pane width and the 24-pixel scroll bar allowance.
	 */
	private double scalingFactor = 1.0;
	/**
	 * colNames, colWidths, nrows and ncols are read by the FreezeColumnTable constructor, so
	 * setupTable assigns them before creating it.
	 */
	private String[] colNames = null;
	private String[][] tdata = null;
	private float[] colWidths = null;
	private int nrows = 0, ncols = 0;
	
	public FredTableUI(double scalingFactor) {
		this.scalingFactor = scalingFactor;
	}
	
	/**
	 * Must be called before setupTable, because the FreezeColumnTable constructor reads the pane's
	 * font and installs views into it.
	 */
	public void register(JScrollPane scrollPane) {
		this.scrollPane = scrollPane;
	}

	public JTable getMainTable() {
		return table;
	}

	public DataTableModel getDataModel() {
		return dataModel;
	}

	public FixedColRowModel getRowModel() {
		return rowModel;
	}

	/**
	 * offset is the page index used for row numbering. Each row of tdata needs at least
	 * colNames.length entries, because getValueAt indexes it directly.
	 */
	public void setTableData(String tdata[][], int offset) {
		this.tdata = tdata;
		fillTable(offset);
	}
	
	/**
	 * Works only after setupTable; until then both tables are null.
	 */
	public void setVisible(boolean visible) {
		table.setVisible(visible);
		fixedTable.setVisible(visible);
	}
	
	/**
	 * colWidths holds multipliers of a 100-pixel unit. For example, scaling 1.5 and weight 2.0
	 * give (int)(150 * 2.0) = 300 pixels. The array needs at least colNames.length and ncols
	 * entries.
	 */
	public void setupTable(String[] colNames, float[] colWidths, int nrows, int ncols) {
		this.colNames = colNames;
		this.colWidths = colWidths;
		this.nrows = nrows;
		this.ncols = ncols;

		dataModel = new DataTableModel(colNames, null);
		rowModel = new FixedColRowModel(null);

		final FreezeColumnTable freezeTable = new FreezeColumnTable(scrollPane, rowModel, dataModel);
		fixedTable = freezeTable.getFixedTable();
		table = freezeTable.getMainTable();
		table.setDefaultRenderer(Object.class, new CustomTableCellRenderer());
		// setShowGrid(false) clears both line kinds, and the next two calls turn them back on, so
		// the light gray grid set below is drawn.
		table.setShowGrid(false);
		table.setShowVerticalLines(true);
		table.setShowHorizontalLines(true);
		// With auto-resize off the preferred widths are kept and the main table scrolls sideways
		// instead of squeezing columns.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setGridColor(new Color(235, 235, 235));
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		JTableHeader header = table.getTableHeader();
        // A left-button press on the header clears the selection, and because the selection model
        // is shared, the row-number highlight clears too.
        header.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
            	if (e.getButton() == 1)
            		table.clearSelection();
            }
		});
		
		// The HeaderRenderer constructor reads the header's current default renderer, so it must
		// run before that renderer is replaced here.
		header.setDefaultRenderer(new HeaderRenderer(table));
        header.setReorderingAllowed(false);
        
        // The fixed table copies the line settings and grid color so its rows match the main table
        // visually.
        fixedTable.setShowHorizontalLines(table.getShowHorizontalLines());
        fixedTable.setGridColor(table.getGridColor());

        int DEFAULT_COLUMN_WIDTH = (int)(100.0 * scalingFactor);
        TableColumnModel columnModel = table.getColumnModel();
		// Columns exist at this point because the models were created with colNames, which fired a
		// structure change.
		for (int i = 0; i < colNames.length; i++) {
			columnModel.getColumn(i).setPreferredWidth((int) (DEFAULT_COLUMN_WIDTH * colWidths[i]));
		}
	}
	
	private void fillTable(int offset) {
		int rows = 0, rowCnt = 0;
		if (tdata != null) {
			rows = tdata.length;
		} else {
			rows = 0;
		}
        
        // Row numbers continue across pages of 1000 rows
        long[] rowData = new long[rows];
        // Example: with offset 2, the first row gets 0 + 1 + 2000 = 2001.
        for(int i=0; i<rows; i++)
        	 rowData[i] = i + 1 + 1000 * offset;
        
        rowCnt = rows;
		
		dataModel.setData(colNames, tdata);
		// Caps the row count at the number of rows just loaded, so no rows are hidden.
		dataModel.setMaxLength(rowCnt);
        rowModel.setRowData(rowData);
		rowModel.setMaxLength(rowCnt);
	}
	
    /**
     * Read-only model over an object grid, with columns taken from a name array and the row count
     * capped by maxLength.
     */
    class DataTableModel extends AbstractTableModel {
    	
		private static final long serialVersionUID = 1L;
		private String[] columnNames = null;
        private Object[][] tdata = null;
        /**
         * Integer.MAX_VALUE means there is no cap until setMaxLength is called.
         */
        private int maxLength = Integer.MAX_VALUE;
        
        public DataTableModel(String[] colNames, Object[][] tdata) {
            setData(colNames, tdata);
        }
        
        public void setMaxLength(int length) {
        	maxLength = length;
        }
        
        public int getColumnCount() {
        	if (columnNames == null)
        		return 0;
            return columnNames.length;
        }

        public int getRowCount() {
            if (tdata == null)
                return 0;
            return Math.min(tdata.length, maxLength);
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return tdata[row][col];
        }

        /**
         * A structure change is fired when the new names are null, differ in count, or differ at
         * any position; otherwise only a data change is fired. For example, ["A","B"] to ["A","C"]
         * rebuilds the columns, while identical names keep them.
         */
        public void setData(String[] colNames, Object[][] tdata) {
        	int width = 0;
        	boolean updateCols = false;
        	
        	if (columnNames != null)
        		width = columnNames.length;
        	
        	if (colNames == null || width != colNames.length) {
        		updateCols = true;
        	}
        	else {
        		for(int i=0; i<colNames.length; i++) {
            		if (!columnNames[i].equals(colNames[i])) {
            			updateCols =true;
            			break;
            		}
            	}
        	}
        	
        	this.tdata = tdata;
        	columnNames = colNames;
        	if (updateCols)
        		fireTableStructureChanged();
        	else
        		fireTableDataChanged();
        }
        
        /**
         * An out-of-range index is ignored, and no event is fired in either case.
         */
        public void setColumnAt(int col, String name) {
        	try {
        		columnNames[col] = name;
        	} catch (ArrayIndexOutOfBoundsException e) {
        	}
        }
        
        /**
         * Returns an empty string for an out-of-range index.
         */
        public String getColumnAt(int col) {
        	String name = "";
        	try {
        		name = columnNames[col];
        	} catch (ArrayIndexOutOfBoundsException e) {
        	}
        	return name;
        }
        
        @Override
        public Class<? extends Object> getColumnClass(int col) {
        	// The column class comes from the value in the first row, and JTable picks the cell
        	// renderer from it.
        	Object value = getValueAt(0, col);
        	return value == null ? Object.class : value.getClass();

        }
    }

    /**
     * Model of a single "#" column holding row numbers; a null array gives no columns and no rows.
     */
    class FixedColRowModel extends AbstractTableModel {
    	
		private static final long serialVersionUID = 1L;
		long[] rows = null;
        private int maxLength = Integer.MAX_VALUE;

        public FixedColRowModel(long[] rows) {
        	// A null argument becomes an empty array, so both counts start at zero.
        	if (rows == null)
        		this.rows = new long[0];
        	else
        		this.rows = rows;
        }
        

        public void setMaxLength(int length) {
        	maxLength = length;
        }
        
        public int getColumnCount() {
        	if (rows == null)
        		return 0;
            return 1;
        }

        public int getRowCount() {
            if (rows == null)
            	return 0;
            return Math.min(rows.length, maxLength);
        }

        public String getColumnName(int col) {
            return "#";
        }

        public Object getValueAt(int row, int col) {
        	if (rows == null)
        		return "";
            return rows[row];
        }

        /**
         * cleanup passes null here, which makes getColumnCount return 0 after the structure
         * change.
         */
        public void setRowData(long[] rows) {
        	this.rows = rows;
           fireTableStructureChanged();
        }
    }



	/**
	 * Centers and then delegates to the header's original renderer; the cast needs that renderer
	 * to be a DefaultTableCellRenderer.
	 */
	private static class HeaderRenderer implements TableCellRenderer {
		DefaultTableCellRenderer renderer;

		public HeaderRenderer(JTable table) {
			renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
			renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int col) {
			return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		}
	}

	public class CustomTableCellRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {

			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (c instanceof JLabel && value != null) {
				JLabel l = (JLabel) c;
				// Put some insets around the text
				l.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));

				l.setHorizontalAlignment(SwingConstants.LEFT);
				// Clears only the BOLD bit, so BOLD|ITALIC becomes ITALIC.
				l.setFont(l.getFont().deriveFont(l.getFont().getStyle() & ~Font.BOLD));
				
				// Example: a 100-pixel column minus 1 pixel of spacing minus 2 + 2 pixels of
				// border insets leaves 95 pixels for text.
				int availableWidth = table.getColumnModel().getColumn(column).getWidth();
				availableWidth = (int) (availableWidth - table.getIntercellSpacing().getWidth());
				
				Insets borderInsets = getBorder().getBorderInsets(c);
				availableWidth = availableWidth - (borderInsets.left + borderInsets.right);
				
				FontMetrics fm = getFontMetrics(getFont());

				String cellText = value.toString();
				
				// A tooltip is set only when the text is wider than the space. It holds at most
				// 225 characters plus "..." when cut, so a 300-character value shows its first 225
				// characters. Otherwise the tooltip is cleared, because this renderer is reused
				// for every cell.
				if (fm.stringWidth(cellText) > availableWidth) {
					String sTip = value.toString().substring(0, Math.min(225, value.toString().length()));
					if (sTip.length() < value.toString().length())
						sTip = sTip + "...";
					l.setToolTipText(sTip);
					}
				else
					l.setToolTipText(null);
				
				return c;
			}

			return c;

		}
	}

	/**
	 * Puts main in the viewport and fixed in the row header, keeps their selection shared, and
	 * moves the vertical scroll bar when the row header scrolls.
	 */
	public class FreezeColumnTable implements ChangeListener, PropertyChangeListener {

		private JTable main = new JTable();

		private JTable fixed = new JTable();

		private JScrollPane scrollPane;

		public FreezeColumnTable(JScrollPane scrollPane, AbstractTableModel fixedModel, AbstractTableModel mainModel) {
			this.scrollPane = scrollPane;

			this.main.setModel(mainModel);
			// If main's selection model is replaced later, propertyChange gives the same model to
			// fixed.
			this.main.addPropertyChangeListener(this);
			
			this.fixed.setModel(fixedModel);
			this.fixed.setSelectionModel(main.getSelectionModel());
			this.fixed.setFocusable(false);
			// ma is a field initializer, and those run before this constructor body, so it is
			// already set here.
			this.fixed.getTableHeader().addMouseListener(ma);
			
	        int FIXED_COLUMN_WIDTH = (int)(40.0 * scalingFactor);
			TableColumnModel model = this.fixed.getColumnModel();
			if (model.getColumnCount() > 0)
				model.getColumn(0).setPreferredWidth(FIXED_COLUMN_WIDTH);
			
			// Both tables use the font height of the scroll pane as their row height, so their
			// rows line up.
			Font font = scrollPane.getFont();
			FontMetrics metrics = this.fixed.getFontMetrics(font);
			int hgt = metrics.getHeight();
			this.fixed.setRowHeight(hgt);
			
			this.main.setRowHeight(this.fixed.getRowHeight());

			scrollPane.setViewportView(main);
			// Sets the row header's viewport width to the fixed table's own width.
			this.fixed.setPreferredScrollableViewportSize(this.fixed.getPreferredSize());
			scrollPane.setRowHeaderView(this.fixed);
			scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, this.fixed.getTableHeader());
			
			// Scrolling over the row numbers moves the row header viewport, and stateChanged then
			// moves the main scroll bar to the same y.
			scrollPane.getRowHeader().addChangeListener(this);
			
			// set the scroll panel size
			
			int NUMBER_OF_ROWS = nrows+2;
			// Example: nrows 20 with a 16-pixel row height gives (20 + 2) * 16 = 352.
			int height = NUMBER_OF_ROWS * fixed.getRowHeight();
	        int DEFAULT_COLUMN_WIDTH = (int)(100.0 * scalingFactor);
	        // Example: scaling 1 with weights 1 and 1.5 gives 50 + 100 + 150 = 300, plus 24 for
	        // the scroll bar, which is 324.
	        int width = (int)(50.0 * scalingFactor);
	        
			for (int i = 0; i < ncols; i++) {
	 			width = (int) (width + DEFAULT_COLUMN_WIDTH * colWidths[i]);
	 		}

	        int SCROLLBARWIDTH = (int) (24.0 * scalingFactor);
			
			Dimension preview = new Dimension(width + SCROLLBARWIDTH, height);
			
			scrollPane.setPreferredSize(preview);
		}
		
		public JTable getFixedTable() {
			return fixed;
		}
		
		public JTable getMainTable() {
			return main;
		}

		public void stateChanged(ChangeEvent e) {
			JViewport viewport = (JViewport) e.getSource();
			scrollPane.getVerticalScrollBar().setValue(viewport.getViewPosition().y);
		}

		public void propertyChange(PropertyChangeEvent e) {
			if ("selectionModel".equals(e.getPropertyName())) {
				this.fixed.setSelectionModel(this.main.getSelectionModel());
			}
		}
		
		// Lets the user resize the last column of the fixed table by dragging its right edge
		MouseAdapter ma = new MouseAdapter() {
            TableColumn column;
            int columnWidth, pressedX;

            // A drag starts only when the press is on the last column and the header shows the
            // east-resize cursor; the motion listener lasts until release.
            public void mousePressed(MouseEvent e) {
                JTableHeader header = (JTableHeader)e.getComponent();
                TableColumnModel tcm = header.getColumnModel();
                int columnIndex = tcm.getColumnIndexAtX(e.getX());
                Cursor cursor = header.getCursor();
                if (columnIndex == tcm.getColumnCount()-1
                    && cursor == Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)) {
                    column = tcm.getColumn(columnIndex);
                    columnWidth = column.getWidth();
                    pressedX = e.getX();
                    header.addMouseMotionListener(this);
                }
            }

            public void mouseReleased(MouseEvent e) {
                JTableHeader header = (JTableHeader)e.getComponent();
                header.removeMouseMotionListener(this);
            }

            public void mouseDragged(MouseEvent e) {
                // New width is the original width plus the drag distance; for example, 40 pixels
                // pressed at x 38 and dragged to 58 becomes 60.
                int width = columnWidth-pressedX+e.getX();
                column.setPreferredWidth(width);
                JTableHeader header = (JTableHeader)e.getComponent();
                JTable table = header.getTable();
                table.setPreferredScrollableViewportSize(table.getPreferredSize());
                // The table's parent is the row header viewport, and that viewport's parent is the
                // scroll pane, which is revalidated to show the new width.
                JScrollPane scrollPane = (JScrollPane)table.getParent().getParent();
                scrollPane.revalidate();
            }
        };
        
        
    }

	/**
	 * Null names and null row data make both models report zero columns.
	 */
	public void cleanup() {
		dataModel.setData(null, null);
		rowModel.setRowData(null);
		
	}
	
}
