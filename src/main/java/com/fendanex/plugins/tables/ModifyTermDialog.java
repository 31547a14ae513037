/*
 * A modal Swing dialog that lets the user edit a Term: which dimensions of a collection it uses,
 * their order, and which levels of each are included and in what order. initMap builds the working
 * state in dimToLevelMap from the term and CollectAPI, and deepMapCopy keeps an untouched snapshot
 * for Reset. The left table lists dimensions, and selecting a row loads that dimension's level
 * rows into the right table. Checkbox edits, popup actions and drag-and-drop moves write back into
 * the map, and each one ends in updateLabel, which rebuilds the term and its displayed spec. On a
 * command, the edited term is handed to the dropdown, or the dropdown is removed when the term is
 * empty, and the owner frame is refreshed.
 */
package com.fendanex.plugins.tables;

import com.fendanex.Resource;
import com.fendanex.collect.CollectAPI;
import com.fendanex.collect.Dim;
import com.fendanex.collect.Term;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.CommandEvent;
import com.fendanex.plugins.ui.CommandListener;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StDialog;
import com.fendanex.sfi.SFIToolkit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DropMode;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ModifyTermDialog extends StDialog {

	private JTable dimensionTable;
	private DefaultTableModel dimensionModel;
	private JTable levelTable;
	private DefaultTableModel levelModel;
	private Term term;
	private JTextPane label;
	/**
	 * Dimensions from the incoming term that exist in the collection, in term order; the
	 * constructor uses it to place these rows first.
	 */
	private ArrayList<TableBuilderListItem> parsedDimension;
	/**
	 * Working state keyed by dimension item, holding every dimension of the collection, not just
	 * those in the term; checkbox, popup and drag edits all change this map.
	 */
	private LinkedHashMap<TableBuilderListItem, DimensionWrapper> dimToLevelMap;
	/**
	 * Snapshot of dimToLevelMap taken before any edit; Reset copies from it, so it must never be
	 * edited directly.
	 */
	private LinkedHashMap<TableBuilderListItem, DimensionWrapper> copyOfMap;
	/**
	 * Collection name passed to every CollectAPI lookup.
	 */
	String collection;

	// Marker class giving the dimension table its own drag and drop flavor
	private class DimensionTableTransferData {

	}
	
	/**
	 * Edit state for one dimension: whether it is checked, plus its level rows, each a two-element
	 * list of [Boolean checked, TableBuilderListItem level] kept in the order shown in the level
	 * table.
	 */
	private class DimensionWrapper implements Serializable{
		boolean selected;
		List<List<Object>> levelRows;
		
		public DimensionWrapper(boolean selected, List<List<Object>> data) {
			this.selected = selected;
			this.levelRows = data;
		}
		
		@Override
		public String toString() {
			return "[" + selected + ", " + levelRows.toString() + "]";
		}
	}
	
	// Marker class giving the level table its own drag and drop flavor
	private class LevelTableTransferData {
		
	}
	
	/**
	 * The owner must be a TablesGui, because the command listener casts it to call the refresh
	 * methods.
	 */
	public ModifyTermDialog(JFrame owner, String collection, Term term, LabeledDropDown toModify) {
		super(owner, Resource.getUIEX("TABLES_LBL_MODIFY_TERM"), true); 
		this.collection = collection;
		// The map is built and copied before any table exists, so the snapshot holds the state
		// exactly as parsed from the term.
		initMap(term);
		copyOfMap = new LinkedHashMap<TableBuilderListItem, DimensionWrapper> ();
		deepMapCopy(dimToLevelMap,copyOfMap);
		
		JPanel panel = new JPanel();
		getContentPane().setLayout(new BorderLayout());
		panel.setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.NORTH);

		this.term = term;
		label = new JTextPane();
		label.setText(term.getSpec());
		label.setEditable(false);
		StyledDocument doc = label.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_JUSTIFIED);
        doc.setParagraphAttributes(0, doc.getLength(), center, false);
		panel.add(label, BorderLayout.CENTER);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		centerPanel.setLayout(new BorderLayout(0, 0));

		JPanel dimensionsAndLevelsPanel = new JPanel();
		dimensionsAndLevelsPanel.setLayout(new MigLayout("insets 0, gap 0",
				"[100px,grow,fill][100px,grow,fill]", "[grow,fill]"));
		
		/* BEGIN Dimensions (left) panel */
		dimensionModel = new DefaultTableModel(
				new Object[] { "Checkboxes", "Dimensions" }, 0) {
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				if(columnIndex == 0) {
					return Boolean.class;
				}
				else {
					return TableBuilderListItem.class;
				}
			}
			
			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}
		};
		

		dimensionTable = new JTable();
		dimensionTable.setModel(dimensionModel);
		dimensionTable.getColumn("Checkboxes").setMaxWidth(
				new JCheckBox("").getMinimumSize().width);
				
		dimensionTable.setTableHeader(null);
		
		ArrayList<TableBuilderListItem> dims = new ArrayList<TableBuilderListItem>();
		for(String[] vec: CollectAPI.getDimLabelPairs(collection)) {
			dims.add(new TableBuilderListItem(vec[0], vec[1]));
		}
		
		// Checked rows come first in term order, then the unchecked rest in collection order; for
		// example, term [B, A] over collection [A, B, C] gives B, A, C. Removing each match from
		// dims makes a second occurrence of the same dimension in the term find no index and be
		// skipped.
		for(TableBuilderListItem item: parsedDimension) {
			int idx = dims.indexOf(item);
			if(idx < 0) {
				continue;
			}
			dimensionModel.addRow(new Object[] {true, dims.get(idx)});
			dims.remove(idx);
		}
		
		for(TableBuilderListItem dimItem: dims) {
			dimensionModel.addRow(new Object[] {false, dimItem});
		}
		

		// Only column 0 updates reach the body; row inserts, removals and full refreshes report
		// all columns (-1), so reloading rows does not write back to the map.
		dimensionModel.addTableModelListener(event -> {
			int row = event.getFirstRow();
			int column = event.getColumn();
			TableModel model = (TableModel) event.getSource();
			if (column == 0) {
				Boolean checked = (Boolean) model.getValueAt(row, column);
				TableBuilderListItem pair = (TableBuilderListItem) model.getValueAt(row, 1);
				DimensionWrapper wrapper = dimToLevelMap.get(pair);
				wrapper.selected = checked;
				updateLabel();
			}
		});

		dimensionTable.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		// Rebuilds the level table from the chosen dimension's levelRows; toArray gives each table
		// row its own array, so changes reach the map only through the level model listener or
		// drag cleanup.
		dimensionTable.getSelectionModel().addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting() && dimensionTable.getSelectedRow() != -1) {
				int selectedRow = dimensionTable.getSelectedRow();
				TableBuilderListItem pair = (TableBuilderListItem) dimensionModel.getValueAt(selectedRow, 1);
				for (int i = levelModel.getRowCount() - 1; i >= 0; i--) {
					levelModel.removeRow(i);
				}
				DimensionWrapper wrapper = dimToLevelMap.get(pair);
				List<List<Object>> rows = wrapper.levelRows;
				for (List<Object> row : rows) {
					levelModel.addRow(row.toArray());
				}
				levelModel.fireTableDataChanged();
			}
		});
		
	
		// Each table gets its own marker class as its flavor, so canImport rejects rows dragged
		// from the other table and drops can only reorder within one table.
		dimensionTable.setTransferHandler(new ListItemTransferHandler(new DimensionTableTransferData().getClass()));
		dimensionTable.setDropMode(DropMode.INSERT_ROWS);
		dimensionTable.setDragEnabled(true);
		
		
		JScrollPane dimensionPane = new JScrollPane();
		dimensionPane.setViewportView(dimensionTable);

		JPanel dimensionWrapper = new JPanel();
		dimensionWrapper.setLayout(new MigLayout("", "[]", "[]"));

		
		JPanel dimensionContainer = new JPanel();
		dimensionContainer.setPreferredSize(new Dimension(-1, 150));
		dimensionContainer.setLayout(new BorderLayout());
		dimensionContainer.add(dimensionPane, BorderLayout.CENTER);
		dimensionContainer.add(dimensionWrapper, BorderLayout.NORTH);
		JLabel lblDimensions = new JLabel(Resource.getUIEX("TABLES_LBL_DIMENSIONS"));
		dimensionWrapper.add(lblDimensions, "cell 0 0");
		/* END Dimensions (left) panel */

		/* BEGIN Levels (right) panel */
		JPanel levelWrapper = new JPanel();
		JScrollPane levelPane = new JScrollPane();
		levelWrapper.setLayout(new MigLayout("", "[]", "[]"));
		JLabel lblLevels = new JLabel(Resource.getUIEX("TABLES_LBL_LEVELS"));
		levelWrapper.add(lblLevels, "cell 0 0");

		JPanel levelContainer = new JPanel();
		levelContainer.setPreferredSize(new Dimension(-1, 150));
		levelContainer.setLayout(new BorderLayout());
		levelContainer.add(levelPane, BorderLayout.CENTER);
		levelContainer.add(levelWrapper, BorderLayout.NORTH);

		levelModel = new DefaultTableModel(new Object[] { "Checkboxes",
				"Levels" }, 0) {
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				if(columnIndex == 0) {
					return Boolean.class;
				}
				else {
					return TableBuilderListItem.class;
				}
			}
			
			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}
		};
		

		levelModel.addTableModelListener(event -> {
			int row = event.getFirstRow();
			int column = event.getColumn();
			TableModel model = (TableModel) event.getSource();
			if (column == 0) {
				Boolean checked = (Boolean) model.getValueAt(row, column);
				// The edited row index is used directly as the levelRows index; this holds because
				// the level table is always loaded from levelRows in order and drag cleanup writes
				// any new order back.
				DimensionWrapper wrapper = dimToLevelMap.get(dimensionModel.getValueAt(dimensionTable.getSelectedRow(), 1));
				wrapper.levelRows.get(row).set(0, checked);
				updateLabel();
			}
		});

		levelTable = new JTable();
		levelTable.setModel(levelModel);
		levelTable.getColumn("Checkboxes").setMaxWidth(
				new JCheckBox("").getMinimumSize().width);
		levelTable.setTableHeader(null);
		
		levelTable.setTransferHandler(new ListItemTransferHandler(new LevelTableTransferData().getClass()));
		levelTable.setDropMode(DropMode.INSERT_ROWS);
		levelTable.setDragEnabled(true);

		// Only the level table gets the check/uncheck popup; its setValueAt calls go through the
		// level model listener above.
		setPopupMenu(levelTable);

		levelPane.setViewportView(levelTable);
		/* END Levels (right) panel */

		
		dimensionsAndLevelsPanel.add(dimensionContainer, "cell 0 0,grow");
		dimensionsAndLevelsPanel.add(levelContainer, "cell 1 0,grow");
		
		centerPanel.add(dimensionsAndLevelsPanel, BorderLayout.CENTER);

		JPanel labelPanel = new JPanel();
		JLabel note = new JLabel(Resource.getUIEX("TABLES_DRAGABILITY_NOTE"));
		note.setFont(note.getFont().deriveFont(Font.ITALIC));
		labelPanel.add(note);
		centerPanel.add(labelPanel, BorderLayout.SOUTH);
		
		
		ActionPanel actionPanel = new ActionPanel(this, ActionPanel.BTN_OK, ActionPanel.BTN_CANCEL, ActionPanel.BTN_RESET);
		try {
			actionPanel.getResetButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Restores the snapshot into the working map while leaving copyOfMap
					// untouched, so Reset can be used more than once.
					deepMapCopy(copyOfMap,dimToLevelMap);
					// The selected dimension is read before updateModel clears the rows and with
					// them the selection.
					TableBuilderListItem dimItem = (TableBuilderListItem)dimensionModel.getValueAt(dimensionTable.getSelectedRow(),1);
					// The dimension rows are rebuilt in map order, which is term dimensions first
					// and then the rest in collection order, so dragged reordering is undone too.
					updateModel(dimensionModel,false);
					
					int ct = dimensionTable.getRowCount();
					
					int indexToSelect = -1;
					
					for (int i = 0; i < ct; i++) {
						if (dimensionModel.getValueAt(i,1).equals(dimItem)) {
							indexToSelect = i;
						}
					}
					
					if (indexToSelect > -1) {
						// Reselecting fires the selection listener, so the level table is reloaded
						// for the same dimension before the explicit reload below.
						dimensionTable.addRowSelectionInterval(indexToSelect,indexToSelect);
					}
					
					updateModel(levelModel,true);
					updateLabel();
				}
			});
		} catch (NullButtonException e1) {
			e1.printStackTrace();
		}
		
		ModifyTermDialog self = this;
		actionPanel.addCommandListener(new CommandListener() {

			@Override
			public void onCommand(CommandEvent e) {
				// A term with no dimensions removes its dropdown from the parent layout instead of
				// storing an empty term; this includes the case where every dimension is
				// unchecked.
				if (self.term == null || self.term.elements.length == 0) {
					Container parent = toModify.getParent();
					parent.remove(toModify);
					parent.invalidate();
					parent.repaint();
				} else {
					toModify.setTerm(self.term);
				}
				
				((TablesGui) owner).updateCollectBackend();
				((TablesGui) owner).updatePreview();
				((TablesGui) owner).reloadFrontend();

			}

		});

		try {
			actionPanel.getCancelButton().addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}

			});
		} catch (NullButtonException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)))
				SFIToolkit.errorln(e.getMessage());
		}

		JPanel actionWrapPanel = new JPanel();
		actionWrapPanel.setLayout(new MigLayout("", "[105px,grow]",
				"[15.00px,grow]"));
		actionWrapPanel.add(actionPanel, "cell 0 0,growx,aligny top");
		getContentPane().add(actionWrapPanel, BorderLayout.SOUTH);
		// Selecting the first row loads the level table at startup; this needs the collection to
		// have at least one dimension.
		dimensionTable.setRowSelectionInterval(0, 0);

		setLocationRelativeTo(owner);
		setMinimumSize(new Dimension(300, 200));
		setPreferredSize(new Dimension(550, 350));
		pack();
	}

	/**
	 * Adds a popup to the table that sets the checkbox of every selected row to true or false
	 * through the model, so the model listeners see each change, plus a select-all item.
	 */
	private void setPopupMenu(JTable table) {
		JPopupMenu popupMenu = new JPopupMenu();

		JMenuItem checkSelected = new JMenuItem(
				Resource.getMenu("POPUP_CHECK_SELECTION"));
		checkSelected.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.requestFocus();
				int[] rows = table.getSelectedRows();
				for (int row : rows) {
					table.getModel().setValueAt(true, row, 0);
				}
			}
		});
		popupMenu.add(checkSelected);

		JMenuItem uncheckSelected = new JMenuItem(
				Resource.getMenu("POPUP_UNCHECK_SELECTION"));
		uncheckSelected.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.requestFocus();
				int[] rows = table.getSelectedRows();
				for (int row : rows) {
					table.getModel().setValueAt(false, row, 0);
				}
			}
		});
		popupMenu.add(uncheckSelected);
		
		JMenuItem selectAll = new JMenuItem(
				Resource.getMenu("POPUP_SELECT_ALL"));
		selectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.requestFocus();
				table.setRowSelectionInterval(0, table.getRowCount()-1);
			}
		});
		popupMenu.addSeparator();
		popupMenu.add(selectAll);

		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Check and uncheck are enabled only while at least one row is selected;
				// select-all is always enabled.
				boolean enableSelect = table.getSelectedRows().length > 0;
				checkSelected.setEnabled(enableSelect);
				uncheckSelected.setEnabled(enableSelect);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		table.setComponentPopupMenu(popupMenu);
	}

	/**
	 * Linear search of the collection's [name, label] pairs by name; returns a new item, or null
	 * when the name is not in the collection.
	 */
	private TableBuilderListItem findDimLabelPair(String dim) {
		String[][] pairs = CollectAPI.getDimLabelPairs(collection);
		for(String[] vec: pairs) {
			if(vec[0].equals(dim)) {
				return new TableBuilderListItem(vec[0], vec[1]);
			}
		}
		return null;
	}
	
	/**
	 * Same search over one dimension's level pairs; null means the level is not in the collection.
	 */
	private TableBuilderListItem findLevLabelPair(String dim, String level) {
		String[][] pairs = CollectAPI.getLevLabelPairs(collection, dim);
		for(String[] vec: pairs) {
			if(vec[0].equals(level)) {
				return new TableBuilderListItem(vec[0], vec[1]);
			}
		}
		return null;
	}
	
	/**
	 * Fills dimToLevelMap in two passes: first the term's known dimensions, checked, with their
	 * known levels checked in term order; then every collection dimension, adding missing ones
	 * unchecked and appending any levels not yet listed as unchecked rows.
	 */
	private void initMap(Term term) {
		dimToLevelMap = new LinkedHashMap<TableBuilderListItem, DimensionWrapper>();
		parsedDimension = new ArrayList<TableBuilderListItem>();
		Dim[] dimensions = term.elements;
		for (Dim dimension : dimensions) {
			TableBuilderListItem dimItem = findDimLabelPair(dimension.name);
			
			if (dimItem != null) {
				// Unknown levels are dropped; each row is a mutable ArrayList so the listeners can
				// set index 0 in place.
				List<List<Object>> data = Stream.of(dimension.levels)
					  .map(level -> findLevLabelPair(dimension.name, level))
					  .filter(Objects::nonNull)
					  .map(item -> new ArrayList<Object>(Arrays.asList(true, item)))
					  .collect(Collectors.toList());
				dimToLevelMap.put(dimItem, new DimensionWrapper(true, data));
				parsedDimension.add(dimItem);
			}
		}
		
		// Ensuring that there are levels for all dimensions
		String[][] dimPairs = CollectAPI.getDimLabelPairs(collection);
		for(String[] dimVec: dimPairs) {
			TableBuilderListItem dimItem = new TableBuilderListItem(dimVec[0], dimVec[1]);
			if(!dimToLevelMap.containsKey(dimItem)) {
				dimToLevelMap.put(dimItem, new DimensionWrapper(false, new ArrayList<List<Object>>()));
			}
			DimensionWrapper wrapper = dimToLevelMap.get(dimItem);
			
			// Collection levels already present are skipped by comparing items, so a term
			// dimension with levels [y] over collection levels [x, y, z] ends with rows y(true),
			// x(false), z(false).
			wrapper.levelRows.addAll(Stream.of(CollectAPI.getLevLabelPairs(collection, dimItem.getValue()))
							.map(vec -> new TableBuilderListItem(vec[0], vec[1]))
							.filter(levItem -> wrapper.levelRows.stream().noneMatch(row -> row.get(1).equals(levItem)))
							.map(item -> new ArrayList<Object>(Arrays.asList(false, item)))
							.collect(Collectors.toList()));
		}
	}
	
	/**
	 * Clears the target, then copies entries in source order with a new wrapper and new row lists,
	 * so later row edits on one map do not show in the other; the key and level item objects
	 * themselves are shared.
	 */
	private void deepMapCopy(LinkedHashMap<TableBuilderListItem, DimensionWrapper> from, LinkedHashMap<TableBuilderListItem, DimensionWrapper> to) {
		to.clear();
		Set<Entry<TableBuilderListItem, DimensionWrapper>> set = from.entrySet();
		for (Entry<TableBuilderListItem, DimensionWrapper> entry : set) {
			List<List<Object>> copy = new ArrayList<List<Object>>();
			for(List<Object> row: entry.getValue().levelRows) {
				copy.add(new ArrayList<Object>(Arrays.asList(row.get(0), row.get(1))));
			}
			to.put(entry.getKey(), new DimensionWrapper(entry.getValue().selected, copy));
		}
	}
	
	/**
	 * Empties the model and refills it either from the selected dimension's levelRows or from
	 * every map entry in map order; the rows are reinserted with their current checked values.
	 */
	private void updateModel(DefaultTableModel model,boolean isLevelModel) {
		for (int i = model.getRowCount() - 1; i >= 0; i--) {
			model.removeRow(i);
		}
		if (isLevelModel) {
			// The level branch relies on a dimension row being selected, so it must run after that
			// selection is made.
			DimensionWrapper wrapper = dimToLevelMap.get(dimensionModel.getValueAt(dimensionTable.getSelectedRow(),1));
			for(List<Object> row: wrapper.levelRows) {
				model.addRow(new Object[] {row.get(0), row.get(1)});
			}
		}
		else {
			for (Entry<TableBuilderListItem, DimensionWrapper> entry : dimToLevelMap.entrySet()) {
				model.addRow(new Object[] {entry.getValue().selected, entry.getKey()});
			}
		}
		model.fireTableDataChanged();
	}
		
	/* BEGIN drag and drop handler */
	class ListItemTransferHandler extends TransferHandler {
		protected final DataFlavor localObjectFlavor;
        /**
         * Model rows captured at drag start; cleanup removes them after a move.
         */
        protected int[] indices;
        protected int addIndex = -1; //Location where items were added
        protected int addCount;  //Number of items added.
        
        /**
         * The marker class becomes the DataFlavor's representation class, which makes the two
         * tables' flavors differ.
         */
        public ListItemTransferHandler(Class<? extends Object> flavorClass) {
        	localObjectFlavor = new DataFlavor(flavorClass,
                    "Array of items");
        }
        
		@Override
        protected Transferable createTransferable(JComponent c) {
			JTable source = (JTable) c;
			// The glass pane is shown during the drag so that the move cursor set in
			// getSourceActions is visible; exportDone hides it again.
			c.getRootPane().getGlassPane().setVisible(true);
			indices = source.getSelectedRows();
			Object[][] selectedData = new Object[indices.length][source.getColumnCount()];

			for(int i = 0; i < indices.length; i++) {
				for(int j = 0; j < source.getColumnCount(); j++) {
					selectedData[i][j] = source.getModel().getValueAt(indices[i], j);
				}
			}
            return new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[]{localObjectFlavor};
                }
                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return Objects.equals(localObjectFlavor, flavor);
                }
                @Override
                public Object getTransferData(DataFlavor flavor)
                        throws UnsupportedFlavorException, IOException {
                    if (isDataFlavorSupported(flavor)) {
                        return selectedData;
                    } else {
                        throw new UnsupportedFlavorException(flavor);
                    }
                }
            };
        }
        
        @Override
        public boolean canImport(TransferSupport info) {
            // Accepts only drops carrying this handler's own flavor.
            return info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
        }
        
        @Override
        public int getSourceActions(JComponent c) {
        	Component glassPane = c.getRootPane().getGlassPane();
            glassPane.setCursor(DragSource.DefaultMoveDrop);
            // Only moves are offered, so exportDone always takes the remove path after a completed
            // drop.
            return MOVE;
        }

        @Override
        public boolean importData(TransferSupport info) {
        	TransferHandler.DropLocation tdl = info.getDropLocation();
            if (!canImport(info)
                    || !(tdl instanceof JTable.DropLocation)) {
                return false;
            }
            JTable.DropLocation dl = (JTable.DropLocation)tdl;
            JTable target = (JTable) info.getComponent();
            DefaultTableModel model = (DefaultTableModel) target.getModel();
            int max = model.getRowCount();
            int index = dl.getRow();
            // A negative drop row becomes the row count, and min clamps larger rows to it; with 5
            // rows, -1 or 7 both insert at 5, appending.
            index = index < 0 ? max : index; //If it is out of range, it is appended to the end
            index = Math.min(index, max);
            addIndex = index;
            try {
            	Object[][] data = (Object[][]) info.getTransferable().getTransferData(localObjectFlavor);
            	for (int i = 0; i < data.length; i++) {
            		// Rows are inserted one after another from the drop index and each new row is
            		// added to the selection; addIndex and addCount let cleanup find the original
            		// rows afterwards.
            		int idx = index++;
            		model.insertRow(idx, data[i]);
            		target.addRowSelectionInterval(idx, idx);
            	}
                addCount = data.length;
                return true;
            } catch (UnsupportedFlavorException | IOException ex) {
                ex.printStackTrace();
            }
            return false;
        }
        
        @Override
        protected void exportDone(JComponent c, Transferable data, int action) {
        	// Runs after every drag, dropped or not, so the glass pane is always hidden and the
        	// handler state is reset.
        	c.getRootPane().getGlassPane().setVisible(false);
            cleanup(c, action == MOVE);
        }
        
        private void cleanup(JComponent c, boolean remove) {
        	JTable source = (JTable)c;
            if (remove && Objects.nonNull(indices)) {
            	// Inserting above an original row pushes it down by addCount. Dragging row 3 of
            	// [a,b,c,d,e] to index 1 gives [a,d,b,c,d,e], so index 3 becomes 4 and removing it
            	// leaves [a,d,b,c,e].
            	if (addCount > 0) {
                    //If it is moved within the same table, adjust the migration position
                    for (int i = 0; i < indices.length; i++) {
                        if (indices[i] >= addIndex) {
                            indices[i] += addCount;
                        }
                    }
                }
            	DefaultTableModel model = ((DefaultTableModel) source.getModel());
                // Removal runs from the last index down so earlier removals do not shift the rows
                // still to be removed.
                for (int i = indices.length - 1; i >= 0; i--) {
                    model.removeRow(indices[i]);
                }
            }
            // The fields are reset so that a cancelled later drag, which sets no new addCount,
            // does not reuse old offsets.
            indices = null;
            addCount = 0;
            addIndex = -1;
            // The level table's new row order is copied into the selected dimension's levelRows;
            // the dimension order needs no copy because updateLabel reads it straight from
            // dimensionModel.
            if (source.equals(levelTable)) {
            	DimensionWrapper wrapper = dimToLevelMap.get(dimensionModel.getValueAt(dimensionTable.getSelectedRow(), 1));
                int ct = source.getModel().getRowCount();
                List<List<Object>> newOrderedList = new ArrayList<List<Object>>();
                for (int i = 0; i < ct; i++) {
                	TableModel model = source.getModel();
                	newOrderedList.add(new ArrayList<Object>(Arrays.asList(model.getValueAt(i, 0), model.getValueAt(i, 1))));
                }
                wrapper.levelRows = newOrderedList;
            }
            updateLabel();
        }

	}
	/* END drag and drop handler */

	private void updateLabel() {
		// The term is rebuilt from the current dimension table order: it keeps checked dimensions
		// only, each with the values of its checked levels in row order. Rows A(checked, x true, y
		// false) and B(unchecked) give one Dim named A with levels [x]. A checked dimension with
		// no checked levels gets an empty level array.
		Term newTerm = new Term(dimensionModel.getDataVector().stream()
				.map(v -> (TableBuilderListItem) v.elementAt(1))
				.filter(dim -> dimToLevelMap.get(dim).selected)
				.map(dim -> new Dim(dim.getValue(), dimToLevelMap.get(dim).levelRows.stream()
						.filter(row -> (Boolean) row.get(0))
						.map(row -> ((TableBuilderListItem)row.get(1)).getValue())
						.toArray(String[]::new)))
				.toArray(Dim[]::new));
		term = newTerm;
		// The spec shown on top always follows the last rebuilt term, and this term is what the
		// command listener passes to the dropdown.
		label.setText(term.getSpec());
	}
}
