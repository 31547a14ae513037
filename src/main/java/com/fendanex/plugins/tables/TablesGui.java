/*
 * Builds the table-layout builder window for a collection. The user picks a collection, dimensions
 * and levels on the left, and adds terms to the row, column and table drop panels on the right.
 * The frame then writes the assembled Layout to CollectAPI and exports the collection to a temp
 * file for a preview. The preview is HTML in a JavaFX panel when that class can be loaded,
 * otherwise plain text. One static instance is built on the event thread, and a daemon thread
 * polls the busy and modal state to retitle and enable or disable it. Three AtomicBoolean flags
 * mute listeners while the code itself repopulates models or runs commands, and onCommandCall
 * resyncs everything when the command dispatcher reports a change.
 */
package com.fendanex.plugins.tables;

import com.fendanex.Resource;
import com.fendanex.StCommandEventDispatcher;
import com.fendanex.StCommandListener;
import com.fendanex.collect.CollectAPI;
import com.fendanex.collect.Dim;
import com.fendanex.collect.Layout;
import com.fendanex.collect.Term;
import com.fendanex.plugins.PlatformNotSupportedException;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.sfi.util.Preference;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Acts as both the window and a command listener; the constructor registers it with
 * StCommandEventDispatcher, so onCommandCall runs after commands execute elsewhere.
 */
public class TablesGui extends StFrame implements StCommandListener {
	
	private static final long serialVersionUID = 2L;
	/**
	 * Preference node that dispose writes and invokeNewInstance reads: window bounds, both divider
	 * positions, and the textpreview flag that the constructor checks.
	 */
	private static final String PREFNODE = "tablesbuilder";
	
	/**
	 * The same value is used as minimum, preferred and maximum height of each layout scroll pane,
	 * which pins all three panes to one height inside the layout panel.
	 */
	private static final int LAYOUT_PANE_HT = 95;
	/**
	 * Only the row pane gets this minimum width; the column and table panes use a minimum width of
	 * 10.
	 */
	private static final int LAYOUT_PANE_MIN_WIDTH = 375;

	// ==================== Components ====================
	
	private JComboBox<String> collectionComboBox;
	/**
	 * Single-selection list; its selected item decides which dimension the add buttons use and
	 * which levels the level list shows.
	 */
	private JList<TableBuilderListItem> dimensionList;
	/**
	 * Refilled whenever the dimension selection changes; its multi-selection becomes the levels of
	 * a newly added Dim.
	 */
	private JList<TableBuilderListItem> levelList;
	/**
	 * The order of LabeledDropDown components in this panel is the order of row Terms sent to the
	 * backend by getTerms.
	 */
	private DroppablePanel rowWrapPanel;
	/**
	 * Column terms, read in component order like the row panel.
	 */
	private DroppablePanel columnWrapPanel;
	/**
	 * Table terms, read in component order like the row panel.
	 */
	private DroppablePanel tableWrapPanel;
	/**
	 * Wraps rowWrapPanel; horizontal scrolling is off so the WrapLayout wraps dropdowns to the
	 * visible width.
	 */
	private JScrollPane rowLayoutScrollPane;
	private JScrollPane columnLayoutScrollPane;
	private JScrollPane tableLayoutScrollPane;
	/**
	 * Holds the help, copy and reset buttons; any of the getters can throw NullButtonException,
	 * which callers catch.
	 */
	private ActionPanel actionPanel;
	
	/**
	 * Set once in the constructor and never changed afterwards; it picks which preview fields are
	 * used, jfxPreview when true and previewTextArea with textPreviewPane when false, leaving the
	 * other side null.
	 */
	private boolean isJavaFxAvailable = false;
	
	/* Fallback preview plain text content area */
    private JScrollPane textPreviewPane;
    /**
     * Stays null on the JavaFX path, so only the text branch of updatePreview touches it.
     */
    private JTextArea previewTextArea = null;
	
	/* Content panel for FX preview pane */
	private Object jfxPreview = null;
	
	// ==================== Event blocks ====================
	private AtomicBoolean pauseCollectionListener = new AtomicBoolean(false);
	/**
	 * Raised by updateDimensions so its repopulate-and-reselect does not fire the selection
	 * listener, which would reload levels in the middle of the update.
	 */
	private AtomicBoolean pauseDimensionListener = new AtomicBoolean(false);
	/**
	 * Raised around commands this frame runs itself (reset, preview export) and around its own
	 * message box, so onCommandCall ignores the notifications they cause.
	 */
	private AtomicBoolean pauseCommandListener = new AtomicBoolean(false);
	
	/* Frame instance */
	static TablesGui singleton = null;
	
	/**
	 * Same start path as the first init call, without reset.
	 */
	public static void main(String[] args) {
		invokeNewInstance(false);
	}
	
	/**
	 * Last known dialog placement; updated on move and resize
	 */
	static Point location = new Point(0, 0);
	/**
	 * Together with location, refreshed by saveLocation on every move and resize; the reset path
	 * of invokeNewInstance reapplies both to the replacement frame. Both start at zero until the
	 * first such event.
	 */
	static Dimension size = new Dimension(0, 0); 

	/**
	 * Horizontal split: splitPane1 on the left, layout and preview panel on the right. Its divider
	 * is saved in dispose and restored at startup.
	 */
	private JSplitPane splitPane0;
	/**
	 * Vertical split: dimensions and levels on top, label/style dialog buttons and action panel
	 * below.
	 */
	private JSplitPane splitPane1;
	private JButton addToRowBtn;
	private JButton addToColumnBtn;
	private JButton addToTableBtn;
	/**
	 * Captured when the frame is built so DimensionAndLevelsJList can restore the shared
	 * ToolTipManager after shortening its delays.
	 */
	final int defaultTooltipTimeout = ToolTipManager.sharedInstance().getDismissDelay();
	final int defaultTooltipWait = ToolTipManager.sharedInstance().getInitialDelay();
	private JButton btnExport;
	/**
	 * Last busy and modal values seen by the monitor thread; the EDT task is queued only when a
	 * fresh poll differs from these.
	 */
	private boolean busyState = false;
	private boolean modalState = false;

	/**
	 *  Update dialog placement static variables 
	 */
	private static void saveLocation() {
		// Reads the static singleton rather than this; the component listener calls it for moves
		// and resizes.
		location = singleton.getLocation();
		size = singleton.getSize();	
	}

	/**
	 * bReset true builds a new frame at the last known location and size and disposes the old one;
	 * false builds a fresh frame and restores bounds and dividers from preferences. Every call
	 * also starts another monitor thread.
	 */
	private static void invokeNewInstance(boolean bReset) {

		// Polls every 50 ms for the life of the process; it is a daemon, so it does not keep the
		// JVM alive.
		Thread monitor = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}

					// No frame yet, or close cleared it; keep polling.
					if (singleton == null)
						continue;

					final boolean busy = UITools.isStataBusy();
					final boolean modal = UITools.isStataModal();
					// Example: busy flips from false to true, so the title gains the busy suffix
					// and the frame is disabled; the next poll that still reads true queues
					// nothing.
					if (busy != singleton.busyState || modal != singleton.modalState) {
						singleton.busyState = busy;
						singleton.modalState = modal;

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// close may have cleared the singleton between the poll and this
								// EDT task.
								if (singleton == null) /* closed meanwhile */
									return;
								if (busy)
									singleton.setTitle(Resource.getUIEX("TABLES_TITLE") + " "
											+ Resource.getUIEX("TABLES_TITLE_BUSY"));
								else
									singleton.setTitle(Resource.getUIEX("TABLES_TITLE"));

								// A modal state disables the frame regardless of busy; otherwise
								// the frame is enabled exactly when not busy.
								if (singleton.modalState)
									singleton.setEnabled(false);
								else
									singleton.setEnabled(!busy);
							}
						});
					}
				}
			}
		});
		monitor.setDaemon(true);
		monitor.start();

		try {
			// If this throws, nothing is queued and no frame is built. The message goes through
			// SFIToolkit.error only when errorDebug returns false.
			Utils.checkPlatformSupport();
			
		    EventQueue.invokeLater(new Runnable() {
		        public void run() {
					// The new frame is fully built and positioned before the old one is disposed.
					// The old frame's dispose still writes its own bounds to preferences.
					if (bReset) {
						TablesGui old = singleton;
						singleton = new TablesGui();
						singleton.setMinimumSize(singleton.getMinimumSize());
						singleton.setLocation(location);
						singleton.setSize(size);
						old.dispose();
						
						singleton.showFrame();
						singleton.toFront();
					} else {
						singleton = new TablesGui();
						
						String locX = Preference.getSavedPref(PREFNODE, "location_x", "");
						String locY = Preference.getSavedPref(PREFNODE, "location_y", "");
						String sizeX = Preference.getSavedPref(PREFNODE, "size_cx", "");
						String sizeY = Preference.getSavedPref(PREFNODE, "size_cy", "");
						
						// Saved bounds are used only when all four values are present; otherwise
						// the frame is centered.
						if( !locX.isEmpty() && !locY.isEmpty() && !sizeX.isEmpty() && !sizeY.isEmpty()) {
							int x = Integer.parseInt(locX);
							int y = Integer.parseInt(locY);
							int cx = Integer.parseInt(sizeX);
							int cy = Integer.parseInt(sizeY);

							// The whole saved rectangle must be on screen. Example: a window saved
							// at x=3000 on a display that is now gone fails this check and is
							// centered instead.
							if (UITools.isRectFullyVisible(new Rectangle(x, y, cx, cy))) {
								singleton.setLocation(Integer.parseInt(locX), Integer.parseInt(locY));
								singleton.setSize(Integer.parseInt(sizeX), Integer.parseInt(sizeY));
								
								try { 
									// Each divider is restored independently; an empty or
									// non-numeric value makes parseInt throw, the exception is
									// swallowed, and the constructor's divider setting stays.
									String sSplit1 = Preference.getSavedPref(PREFNODE, "split1", "");
									int location = Integer.parseInt(sSplit1);
									singleton.splitPane1.setDividerLocation(location);
								}
								catch (Exception e) {}
								
								try { 
									String sSplit0 = Preference.getSavedPref(PREFNODE, "split0", "");
									int location = Integer.parseInt(sSplit0);
									singleton.splitPane0.setDividerLocation(location);
								}
								catch (Exception e) {}
								
							} else {
								singleton.setLocationRelativeTo(null);
							}
						} else {
							singleton.setLocationRelativeTo(null);
						}
					
						singleton.showFrame();
						singleton.toFront();
					}
		        }
		    });
		} catch (PlatformNotSupportedException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		} catch (Exception e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}
	}

	/**
	 * Show the Tables dialog
	 *
	 * @param args
	 * @return 0
	 */
	public static int init(String ... args) {
		// The first call builds the frame. Later calls refresh the collection list, without
		// keeping the selection, only when the frame is hidden, then show it and raise it.
		if (singleton == null) {
			invokeNewInstance(false);
		} else {
			if (!singleton.isVisible()) {
				singleton.updateCollections(false);
			}
			singleton.showFrame();
			singleton.toFront();
		}
		return 0;
	}
	
	/**
	 * Reset the dialog
	 * 
	 * @param args
	 * @return 0
	 */
	public static int reset(String ... args) {
		// After the user confirms, every collection listed in the combo box is made current and
		// its layout cleared. The command listener is paused so these commands do not trigger
		// onCommandCall resyncs; the panels are then rebuilt from the cleared backend and the
		// preview is exported again.
		int response = JOptionPane.showConfirmDialog(singleton, Resource.getUIEX("TABLES_MSGBOX_DISCARD_COLLECTED_LAYOUTS"), "Stata", JOptionPane.YES_NO_OPTION);
		if (response == JOptionPane.OK_OPTION) {
			int size = singleton.collectionComboBox.getItemCount();
			singleton.pauseCommandListener.set(true);
			for (int i=0; i<size; i++) {
				SFIToolkit.executeCommand(
						"quietly collect set " + singleton.collectionComboBox.getModel().getElementAt(i), false);
				SFIToolkit.executeCommand(
						"quietly collect layout, clear", false);
			}
			singleton.pauseCommandListener.set(false);
			singleton.reloadFrontend();
			singleton.updatePreview(); 
		}
		return 0;
	}
	
	/**
	 * Callback when the Stata theme is changed
	 * 
	 */
	public void onThemeChange() {
		// The icons and the terms are rebuilt on the EDT; reloadFrontend recreates every dropdown
		// from the backend layout, so they are new components built after the theme change.
		super.onThemeChange();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				IconLoader.makeIconicButton(addToRowBtn, "/com/fendanex/plugins/ui/icons/add-plain.ico");
				IconLoader.makeIconicButton(addToColumnBtn, "/com/fendanex/plugins/ui/icons/add-plain.ico");
				IconLoader.makeIconicButton(addToTableBtn, "/com/fendanex/plugins/ui/icons/add-plain.ico");
				
				if (actionPanel != null) actionPanel.resetIcons();
					
				//	This will repopulate, synchronize with Collect backend 
				reloadFrontend();
			}
		});
	}

	/**
	 * Dispose the dialog on demand, that is, if it exists
	 * 
	 * @param args
	 * @return 0
	 */
	public static int close(String ... args) {
		// Clearing the singleton makes the next init build a new frame and makes the monitor
		// thread skip its polls.
		if (singleton != null) {
			singleton.dispose();
			singleton = null;
		}
		return 0;
	}
	
	/**
	 * When disposed, persist relevant panel positions / dimensions via Preference (referenced by class constant)
	 */
	@Override
	public void dispose() {
		// Preferences are written before super.dispose, while the split panes and bounds are still
		// readable; invokeNewInstance(false) reads them back on the next start.
		Preference.setSavedPref(PREFNODE, "split0", String.valueOf(splitPane0.getDividerLocation()));
		Preference.setSavedPref(PREFNODE, "split1", String.valueOf(splitPane1.getDividerLocation()));
		
		Preference.setSavedPref(PREFNODE, "location_x", String.valueOf(getX()));
		Preference.setSavedPref(PREFNODE, "location_y", String.valueOf(getY()));
		Preference.setSavedPref(PREFNODE, "size_cx", String.valueOf(getWidth()));
		Preference.setSavedPref(PREFNODE, "size_cy", String.valueOf(getHeight()));
		
		super.dispose();
	}
	
	/**
	 * The model is cleared first, so a null result leaves an empty list. The first two entries of
	 * each row become the two constructor arguments of a TableBuilderListItem.
	 */
	public void repopDimsModel(DefaultListModel<TableBuilderListItem> model, String cid) {
		model.removeAllElements();
		String[][] pairs = CollectAPI.getDimLabelPairs(cid);
		if (pairs == null) {
			return;
		}
		for (String[] vec : pairs) {
			TableBuilderListItem pair = new TableBuilderListItem(vec[0], vec[1]);
			model.addElement(pair);
		}
	}
	
	/**
	 * Same as repopDimsModel, for the levels of one dimension, passed as the value of the selected
	 * dimension item.
	 */
	public void repopLevsModel(DefaultListModel<TableBuilderListItem> model, String cid, String dim) {
		model.removeAllElements();
		String[][] pairs = CollectAPI.getLevLabelPairs(cid, dim);
		if (pairs == null) {
			return;
		}
		for (String[] vec : pairs) {
			TableBuilderListItem pair = new TableBuilderListItem(vec[0], vec[1]);
			model.addElement(pair);
		}
	}

	/**
	 * Create the frame.
	 */
	public TablesGui() {
		// The constructor builds every component first, then syncs the dimensions, preview and
		// panels, and registers listeners and key bindings last.
		setTitle(Resource.getUIEX("TABLES_TITLE"));
		
		// Moves and resizes keep the static location and size current so a reset rebuild can reuse
		// them.
		addComponentListener(new ComponentAdapter() {
			
			@Override
			public void componentShown(ComponentEvent arg0) {
			}
			
			@Override
			public void componentMoved(ComponentEvent arg0) {
				saveLocation();
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				saveLocation();
			}
		});
		
		// The top-level split; its right side is the layout and preview area built further down.
		splitPane0 = new JSplitPane();
		splitPane0.setBorder(null);
		splitPane0.setContinuousLayout(true);
		getContentPane().add(splitPane0, BorderLayout.CENTER);
	
		//	==================== Window View ====================
		
		//	Left side top/bottom splitter
		splitPane1 = new JSplitPane();
		splitPane1.setPreferredSize(new Dimension(320, 25));
		splitPane1.setMinimumSize(new Dimension(150, 25));
		splitPane1.setBorder(null);
		splitPane1.setContinuousLayout(true);
		// Weight 1 gives all extra height to the top component, the dimension and level lists.
		splitPane1.setResizeWeight(1.);
		splitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane0.setLeftComponent(splitPane1);
		
		//	==================== Collection Variable Layout (Left side) ====================
		JPanel dimensionsAndLevelsPanel = new JPanel();
		// Two equal growing columns for the dimension and level lists; row 1 holds the collection
		// chooser spanning both columns, and row 2 grows to hold the lists.
		dimensionsAndLevelsPanel.setLayout(new MigLayout("insets 0, gap 0", "[100px,grow,fill][100px,grow,fill]", "[][30.00][grow]"));
		dimensionsAndLevelsPanel.setMinimumSize(new Dimension(220, 200));
		
		JPanel collectionPanel = new JPanel();
		dimensionsAndLevelsPanel.add(collectionPanel, "cell 0 1 2 1,growx");
		collectionPanel.setLayout(new MigLayout("insets 5 10 5 10", "[205px,grow]", "[37px]"));
		
		JLabel collectionLabel = new JLabel(Resource.getUIEX("TABLES_LBL_COLLECTION"));
		collectionPanel.add(collectionLabel, "cell 0 0,alignx left");
		
		collectionComboBox = new JComboBox<String>();
		// The combo box is filled and the current collection selected before the item listener is
		// added, so this first selection triggers nothing.
		collectionComboBox.setModel(new DefaultComboBoxModel<String>(CollectAPI.getCollections()));
		collectionComboBox.setSelectedItem(CollectAPI.getCurrent());
		// On a user selection: reload dimensions (selecting the first), load that dimension's
		// levels, rebuild the panels from the new collection's backend layout, write it back, and
		// refresh the preview. reloadFrontend must run before updateCollectBackend; otherwise the
		// previous collection's terms would be written into the new one.
		collectionComboBox.addItemListener(event -> {
			if (pauseCollectionListener.get()) {
				return;
			}
			
			if (event.getStateChange() == ItemEvent.SELECTED) {
				updateDimensions(event.getItem().toString(), false);
				updateLevels(event.getItem().toString(), dimensionList.getSelectedValue(), false);
				reloadFrontend();
				updateCollectBackend();
				updatePreview();
			}
		});
		collectionPanel.add(collectionComboBox, "cell 0 0,growx");
		
		// Each DimensionAndLevelsJList installs the truncating renderer and the tooltip behavior.
		dimensionList = new DimensionAndLevelsJList();
		DefaultListModel<TableBuilderListItem> dimensionModel = new DefaultListModel<TableBuilderListItem>();

		repopDimsModel(dimensionModel, String.valueOf(collectionComboBox.getSelectedItem()));
		
		dimensionList.setModel(dimensionModel);
		// Reloads the level list for the selected dimension. Events are skipped while adjusting
		// and while updateDimensions holds the pause flag; a null selection leaves the levels as
		// they are.
		dimensionList.addListSelectionListener(new ListSelectionListener() {
			@SuppressWarnings("unchecked")
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting() || pauseDimensionListener.get()) {
					return;
				}

				TableBuilderListItem dim = dimensionList.getSelectedValue();
				if (dim == null) {
					return;
				}

				DefaultListModel<TableBuilderListItem> listModel =
						(DefaultListModel<TableBuilderListItem>) levelList.getModel();

				repopLevsModel(listModel, collectionComboBox.getSelectedItem().toString(), dim.getValue());
			}
		});
		// Single selection, so each add uses exactly one dimension.
		dimensionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION );

		//	Scroll panes wrap the dimensions and levels list boxes.
		JScrollPane dimensionPane = new JScrollPane();
		// There is no horizontal scrolling; CustomListCellRenderer truncates long labels with an
		// ellipsis, and the list shows the full text as a tooltip.
		dimensionPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		dimensionPane.setViewportView(dimensionList);
		
		JPanel panel_1 = new JPanel();
		dimensionPane.setColumnHeaderView(panel_1);
		panel_1.setLayout(new MigLayout("insets 4", "[]", "[]"));
		
		JLabel lblDimensions = new JLabel(Resource.getUIEX("TABLES_LBL_DIMENSIONS"));
		panel_1.add(lblDimensions, "cell 0 0");
		//	Set the left component to the dimensions/levels box
		splitPane1.setLeftComponent(dimensionsAndLevelsPanel);

		//	Levels panel
		JPanel panel_2 = new JPanel();
		JScrollPane levelPane = new JScrollPane();
		levelPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		levelPane.setColumnHeaderView(panel_2);
		panel_2.setLayout(new MigLayout("insets 4", "[]", "[]"));

		JLabel lblLevels = new JLabel(Resource.getUIEX("TABLES_LBL_LEVELS"));
		panel_2.add(lblLevels, "cell 0 0");
		
		//	Level JList	
		levelList = new DimensionAndLevelsJList();
		DefaultListModel<TableBuilderListItem> levelsModel = new DefaultListModel<TableBuilderListItem>();

		levelPane.setViewportView(levelList);
		levelList.setLayoutOrientation(JList.VERTICAL);
		levelList.setModel(levelsModel);
		levelPane.setViewportView(levelList);

		dimensionsAndLevelsPanel.add(dimensionPane, "cell 0 2,grow");
		dimensionsAndLevelsPanel.add(levelPane, "cell 1 2,grow");

		// ==================== Labels and styles panel ====================
		JPanel labelsAndStylesPanel = new JPanel();
		splitPane1.setRightComponent(labelsAndStylesPanel);
		labelsAndStylesPanel.setLayout(new BorderLayout(0, 0));
		
		JScrollPane labelsAndStylesScrollPane = new JScrollPane();
		labelsAndStylesPanel.add(labelsAndStylesScrollPane, BorderLayout.CENTER);
		// A unit increment of 5 pixels per wheel or arrow step.
		labelsAndStylesScrollPane.getVerticalScrollBar().setUnitIncrement(5);

		JPanel childDialogButtonPanel = new JPanel();
		childDialogButtonPanel.setLayout(new MigLayout("fillx"));
		
		// Each row gives a dialog name in position 0, passed to UITools.showDialog, and the button
		// text in position 1. The buttons are stacked in MigLayout cells 0,i.
		String[][] buttonLabels = CollectAPI.getTablesButtonLabels();
		int i=0;
		for (String[] ss : buttonLabels) {
			JButton button = new JButton(ss[1]);
			button.setRolloverEnabled(false);
			String dlg = ss[0];
			// The wait cursor is shown while showDialog runs, and the previous cursor type is
			// restored afterwards.
			button.addActionListener((e) -> {
				int prev = getCursor().getType();
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				UITools.showDialog( dlg, dlg, collectionComboBox.getSelectedItem().toString() );
				setCursor(Cursor.getPredefinedCursor(prev));				
			});
			childDialogButtonPanel.add(button, "cell 0 " + i + ",grow");
			i++;
		}
		
		labelsAndStylesScrollPane.setViewportView(childDialogButtonPanel);
		
		JPanel labelsAndStylesHeader = new JPanel();
		labelsAndStylesPanel.add(labelsAndStylesHeader, BorderLayout.NORTH);
		labelsAndStylesHeader.setLayout(new MigLayout("insets 4", "[49px]", "[]"));
		
		JLabel labelsAndStylesLabel = new JLabel(Resource.getUIEX("TABLES_LBL_LABEL_AND_STYLE_DLGS"));
		labelsAndStylesHeader.add(labelsAndStylesLabel, "cell 0 0,alignx left,aligny top");
		
		// ==================== Right side: Drag and Drop Area ====================
		JPanel rightLayoutPanel = new JPanel();
		splitPane0.setRightComponent(rightLayoutPanel);
		rightLayoutPanel.setLayout(new MigLayout("insets 0", "[grow]", "[250][250,grow]"));
		
		// DrawablePanel paints the drag image on top of its children while a drag is in progress.
		JPanel layoutPanel = new DrawablePanel();
		layoutPanel.setPreferredSize(new Dimension(860, 350));
		layoutPanel.setLayout(new MigLayout("insets 5 1 5 5, fill", "[]", "[][][]"));
		
		JPanel rowPanel = new JPanel();
		rowPanel.setLayout(new BorderLayout());
		layoutPanel.add(rowPanel, "cell 0 0,grow");
		
		JPanel rowButtonPanel = new JPanel();
		rowButtonPanel.setLayout(new MigLayout("insets 0, fill, gap 0", "[]", "[]"));
		rowPanel.add(rowButtonPanel,  BorderLayout.WEST);
		
		addToRowBtn = new JButton("");
		IconLoader.makeIconicButton(addToRowBtn, "/com/fendanex/plugins/ui/icons/add-plain.ico");
	
		rowButtonPanel.add(addToRowBtn, "cell 0 0");
		addToRowBtn.setToolTipText(Resource.getUIEX("TABLES_TOOLTIP_ADD_SELECTED_TO_ROWS"));
		Insets buttonInsets = new Insets(2, 2, 2, 2);
		addToRowBtn.setMargin(buttonInsets);
		// The new term is added to the panel and the layout is written to the backend; the preview
		// is exported, and the panels are rebuilt from what the backend now holds.
		addToRowBtn.addActionListener((e) -> {
			addNewItemToPanel(rowWrapPanel);
			updateCollectBackend();
			updatePreview();
			reloadFrontend();
		});
		
		WrapPanelMouseListener wrapPanelMouseListener = new WrapPanelMouseListener();
		
		rowWrapPanel = new DroppablePanel(this);
		// LEADING WrapLayout flows dropdowns left to right and wraps them into new lines within
		// the pane width.
		rowWrapPanel.setLayout(new WrapLayout(FlowLayout.LEADING));
		rowWrapPanel.addMouseListener(wrapPanelMouseListener);
		
		rowLayoutScrollPane = new JScrollPane();
		rowLayoutScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		rowLayoutScrollPane.setViewportView(rowWrapPanel);
		rowLayoutScrollPane.setBorder(BorderFactory.createTitledBorder(Resource.getUIEX("TABLES_LBL_ROWS")));
		rowLayoutScrollPane.setMinimumSize(new Dimension(LAYOUT_PANE_MIN_WIDTH, LAYOUT_PANE_HT));
		// A preferred width of 10 lets the layout, not the content, decide the width.
		rowLayoutScrollPane.setPreferredSize(new Dimension(10, LAYOUT_PANE_HT));
		rowLayoutScrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, LAYOUT_PANE_HT));
		rowPanel.add(rowLayoutScrollPane, BorderLayout.CENTER);
		
		JPanel columnPanel = new JPanel();
		columnPanel.setLayout(new BorderLayout());
		layoutPanel.add(columnPanel, "cell 0 1,grow");
		
		JPanel columnButtonPanel = new JPanel();
		columnButtonPanel.setLayout(new MigLayout("insets 0 0 0 0, fill, gap 0", "[]", "[]"));
		columnPanel.add(columnButtonPanel,  BorderLayout.WEST);
		
		addToColumnBtn = new JButton("");
		IconLoader.makeIconicButton(addToColumnBtn, "/com/fendanex/plugins/ui/icons/add-plain.ico");
		
		columnButtonPanel.add(addToColumnBtn, "cell 0 0");
		addToColumnBtn.setToolTipText(Resource.getUIEX("TABLES_TOOLTIP_ADD_SELECTED_TO_COLUMNS"));
		addToColumnBtn.setMargin(buttonInsets);
		addToColumnBtn.addActionListener((e) -> {
			addNewItemToPanel(columnWrapPanel);
			updateCollectBackend();
			updatePreview();
			reloadFrontend();
		});
		
		columnWrapPanel = new DroppablePanel(this);
		columnWrapPanel.setLayout(new WrapLayout(FlowLayout.LEADING));
		columnWrapPanel.addMouseListener(wrapPanelMouseListener);
		
		columnLayoutScrollPane = new JScrollPane();
		columnLayoutScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		columnLayoutScrollPane.setViewportView(columnWrapPanel);
		columnLayoutScrollPane.setBorder(BorderFactory.createTitledBorder(Resource.getUIEX("TABLES_LBL_COLUMNS")));
		columnLayoutScrollPane.setMinimumSize(new Dimension(10, LAYOUT_PANE_HT));
		columnLayoutScrollPane.setPreferredSize(new Dimension(10, LAYOUT_PANE_HT));
		columnLayoutScrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, LAYOUT_PANE_HT));
		columnPanel.add(columnLayoutScrollPane, BorderLayout.CENTER);
		
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		layoutPanel.add(tablePanel, "cell 0 2,grow");
		
		JPanel tableButtonPanel = new JPanel();
		tableButtonPanel.setLayout(new MigLayout("insets 0 0 0 0, fill, gap 0", "[]", "[]"));
		tablePanel.add(tableButtonPanel,  BorderLayout.WEST);
		
		addToTableBtn = new JButton("");
		IconLoader.makeIconicButton(addToTableBtn, "/com/fendanex/plugins/ui/icons/add-plain.ico");
		
		tableButtonPanel.add(addToTableBtn, "cell 0 0");
		addToTableBtn.setToolTipText(Resource.getUIEX("TABLES_TOOLTIP_ADD_SELECTED_TO_TABLES"));
		addToTableBtn.setMargin(buttonInsets);
		addToTableBtn.addActionListener((e) -> {
			addNewItemToPanel(tableWrapPanel);
			updateCollectBackend();
			updatePreview();
			reloadFrontend();
		});
		
		tableWrapPanel = new DroppablePanel(this);
		tableWrapPanel.setLayout(new WrapLayout(FlowLayout.LEADING));
		tableWrapPanel.addMouseListener(wrapPanelMouseListener);
		
		tableLayoutScrollPane = new JScrollPane();
		tableLayoutScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		tableLayoutScrollPane.setViewportView(tableWrapPanel);
		tableLayoutScrollPane.setBorder(BorderFactory.createTitledBorder(Resource.getUIEX("TABLES_LBL_TABLES")));
		tableLayoutScrollPane.setMinimumSize(new Dimension(10, LAYOUT_PANE_HT));
		tableLayoutScrollPane.setPreferredSize(new Dimension(10, LAYOUT_PANE_HT));
		tableLayoutScrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, LAYOUT_PANE_HT));
		tablePanel.add(tableLayoutScrollPane, BorderLayout.CENTER);
		
		JPanel previewPanel = new JPanel();
		previewPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		previewPanel.setLayout(new BorderLayout(0, 0));
		
		rightLayoutPanel.add(layoutPanel, "cell 0 0,grow");
		rightLayoutPanel.add(previewPanel, "cell 0 1,grow");
		
		// ==================== Action Panel (bottom panel) ====================
		actionPanel = new ActionPanel(this, ActionPanel.BTN_HELP, ActionPanel.BTN_COPY, ActionPanel.BTN_RESET);
		// A missing help button raises NullButtonException, which is reported the same way as the
		// other setup errors.
		try { 
			actionPanel.getHelpButton().setViewCmd("help tables_builder");
		} catch (NullButtonException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}
		try {
			/* Reset prompts for confirmation before clearing layouts */
			actionPanel.getResetButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TablesGui.reset();
				}
			});
		} catch (NullButtonException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}
		try {
			JButton copyButton = actionPanel.getCopyButton();
			copyButton.setToolTipText(Resource.getUIEX("TABLES_TOOLTIP_COPY_LAYOUT_TO_CLIPBOARD"));
			// Copies the layout command text for the selected collection to the system clipboard;
			// nothing is copied when CollectAPI returns null.
			copyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String cid = collectionComboBox.getSelectedItem().toString();
					String cmd = CollectAPI.getLayoutCommand(cid);
					if (cmd != null) {
						StringSelection ss = new StringSelection(cmd);
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);				
					}
				}
			});
		}catch (NullButtonException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}
		
		JPanel actionContainerPanel = new JPanel();
		actionContainerPanel.setLayout(new MigLayout("insets 0 8 6 4", "[]", "[]"));
		actionContainerPanel.add(actionPanel, "cell 0 0,alignx left,aligny top");
		labelsAndStylesPanel.add(actionContainerPanel, BorderLayout.SOUTH);
		
		// =============== Preview Panel ================
		JPanel previewPanelHeader = new JPanel();
		previewPanel.add(previewPanelHeader, BorderLayout.NORTH);
		previewPanelHeader.setLayout(new MigLayout("insets 4 4 4 8", "[][grow,fill][]", "[]"));
		
		JLabel previewPanelLabel = new JLabel(Resource.getUIEX("TABLES_PANEL_LBL_PREVIEW"));
		previewPanelHeader.add(previewPanelLabel, "cell 0 0");
		
		btnExport = new JButton(Resource.getUIEX("BTN_EXPORT"));
		btnExport.addActionListener((e) -> {
			String dlg1 = "collect_export";
			int prev = getCursor().getType();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			UITools.showDialog( dlg1, dlg1, collectionComboBox.getSelectedItem().toString() );
			setCursor(Cursor.getPredefinedCursor(prev));
		});
		
		previewPanelHeader.add(btnExport, "cell 2 0");
		
		JPanel previewContentPanel = new JPanel();
		previewContentPanel.setBorder(javax.swing.UIManager.getBorder("ScrollPane.border"));
		previewPanel.add(previewContentPanel, BorderLayout.CENTER);
		previewContentPanel.setLayout(new BorderLayout(0, 0));
		
		try {
			// A saved textpreview value of true skips the JavaFX probe. Otherwise, whether
			// JFXPanel can be loaded decides the preview kind, and a ClassNotFoundException
			// selects the text fallback.
			boolean bTextOnlyPref = Boolean.valueOf(Preference.getSavedPref(PREFNODE, "textpreview", "false"));
			if (!bTextOnlyPref) {
				getClass().getClassLoader().loadClass("javafx.embed.swing.JFXPanel");
				isJavaFxAvailable = true;
			}
		} catch (ClassNotFoundException ex) {
	    	isJavaFxAvailable =  false;
		}
		
		if (isJavaFxAvailable) {
			/* Fancy JavaFX rendering for report preview, if available */
			jfxPreview = new JFXPreviewPanel();
			JFXPreviewPanel localJFXPreview = (JFXPreviewPanel) jfxPreview;
			localJFXPreview.addToPanel(previewContentPanel, BorderLayout.CENTER);
		} else {
			/* Fallback text preview */
			textPreviewPane = new JScrollPane();
			previewTextArea = new JTextArea();
			textPreviewPane.setViewportView(previewTextArea);
			previewPanel.add(textPreviewPane);
			previewTextArea.setEditable(false);
			previewTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		}

		// pack gives the split panes a size before the proportional divider location of 0.3 of the
		// width is applied.
		pack();
		
		labelsAndStylesScrollPane.setColumnHeader(null);
		splitPane0.setDividerLocation(0.3);
		dimensionList.grabFocus();
		
		Dimension dim = new Dimension(1200, 800);
		setSize(dim);
		// The minimum is half of the default size: 600 by 400.
		setMinimumSize(new Dimension((int)(dim.width*0.5), (int)(dim.height*0.5)));
		
		/* Initialize the frontend components and backend Layout object */
		String current = collectionComboBox.getSelectedItem().toString();
		
		// Initial sync: dimensions with the first one selected, the preview, then the panels from
		// the backend layout. Nothing is written back to the backend here.
		updateDimensions(current, false);
		updatePreview();
		reloadFrontend();
		
		/* Start with the first dimension selected */
		dimensionList.clearSelection();
		// updateDimensions already selected index 0 with the listener paused, so selecting 0 again
		// would fire no event; clearing first forces a change that makes the listener load the
		// levels.
		dimensionList.setSelectedIndex(0);
		
		// From here on, commands run elsewhere reach onCommandCall.
		StCommandEventDispatcher.addListener(this);
		setupKeyActions();
	}

	/**
	 * Register "Escape", "Delete/Backspace" as well as other in-frame aux key actions for the frame 
	 */
	private void setupKeyActions() {
		// Called before the frame binds its own Escape action on the same root pane.
		actionPanel.removeEscapeAction();
		
		ActionListener actionListenerEscape = new ActionListener() {
			
			public void actionPerformed(ActionEvent actionEvent) {
				// Escape clears the selection of every selected dropdown in all three panels; the
				// casts hold because getLayoutPanels keeps only LabeledDropDown instances.
				getAllLayoutPanels().stream()
					.filter(c -> ((LabeledDropDown) c).isSelected())
					.forEach(c -> {
						LabeledDropDown d = (LabeledDropDown) c;
						d.clearSelection();
					});
			}
		};
		
		KeyStroke vkEscape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(
			actionListenerEscape,
			vkEscape,
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// Removes each selected dropdown; each removal writes the backend and exports the preview
		// again, so deleting three selected terms runs three exports.
		ActionListener actionListenerDelete = new ActionListener() {
			
			public void actionPerformed(ActionEvent actionEvent) {
				getAllLayoutPanels().stream()
					.filter(c -> ((LabeledDropDown) c).isSelected())
					.forEach(c -> {
						LabeledDropDown d = (LabeledDropDown) c;
						removeDropDown(d);
					});
			}
		};
		
		KeyStroke vkDelete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		
		// On macOS the delete binding uses Backspace instead of Delete.
		if (Platform.isMac())
			vkDelete = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
		
		getRootPane().registerKeyboardAction(
			actionListenerDelete,
			vkDelete,
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		ActionListener actionListenerTab = new ActionListener() {
			
			public void actionPerformed(ActionEvent actionEvent) {
				// Tab moves focus from the embedded JavaFX preview back to the collection combo
				// box; when the text preview is in use, the binding does nothing.
				if (isJavaFxAvailable) {
					JFXPreviewPanel localPreview = (JFXPreviewPanel) jfxPreview;
					if (localPreview != null && localPreview.fxPanel.hasFocus()) {
						collectionComboBox.grabFocus();
					}
				}
			}
		};
		
		KeyStroke vkTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
		getRootPane().registerKeyboardAction(
			actionListenerTab,
			vkTab,
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Clear selections for all draggable term objects in the specified DroppablePanel
	 */
	protected void clearTermSelections(DroppablePanel dp) {
		// Used by the panel click listener and by DroppablePanel.unselectAll.
		List<Component> components = getLayoutPanels(dp);
		for (Component c : components) {
			LabeledDropDown ldd = (LabeledDropDown) c;
			ldd.clearSelection();
		}
	}

	/**
	 * Remove the specified LabeledDropDown from its parent DroppablePanel 
	 */
	protected void removeDropDown(LabeledDropDown d) {
		// The dropdown is detached and its parent laid out again before the remaining terms are
		// written to the backend. Unlike the add path, the panels are not rebuilt from the backend
		// afterwards.
		Container parent = d.getParent();
		parent.remove(d);
		parent.revalidate();
		parent.repaint();
		updateCollectBackend();
		updatePreview();
	}

	/**
	 * Return the gui add-to-layout component instances in the given DroppablePanel
	 */
	protected List<Component> getLayoutPanels(JPanel panel) {
		// Keeps the components' visual order and drops everything that is not a LabeledDropDown.
		// The returned list is a new one that getAllLayoutPanels appends to.
		return new ArrayList<Component>(Arrays.asList(panel.getComponents()))
				.stream()
				.filter(c -> c instanceof LabeledDropDown)
				.collect(Collectors.toList());
	}
	
	/**
	 * Return the gui add-to-layout component instances for all three DroppablePanels
	 */
	protected List<Component> getAllLayoutPanels() {
		// The order is rows, then columns, then tables.
		List<Component> components = getLayoutPanels(rowWrapPanel);
		components.addAll(getLayoutPanels(columnWrapPanel));
		components.addAll(getLayoutPanels(tableWrapPanel));
		return components;
	}

	/**
	 * Create and display a dialog to edit a given LabeledDropDown object 
	 */
	protected void createModifyTermDialog(LabeledDropDown e) {		
		// The dialog gets the collection name, the dropdown's term and the dropdown itself, and is
		// centered on the frame.
		String collection = collectionComboBox.getSelectedItem().toString();
		ModifyTermDialog dialog = new ModifyTermDialog(singleton, collection, e.getTerm(), e);
		dialog.setLocationRelativeTo(singleton);
		dialog.setVisible(true);
		dialog.toFront();
	}

	/**
	 * If a dimension is selected, add a new term for it (with the selected levels) to the specified
	 * DroppablePanel; alternatively append it to the selected terms in the given panel 
	 * 
	 */
	protected void addNewItemToPanel(DroppablePanel panel) {
		// Does nothing when no dimension is selected. With no levels selected, the Dim gets an
		// empty levels array.
		TableBuilderListItem s = dimensionList.getSelectedValue();
		
		if (s != null) {
			Dim dim = new Dim(s.getValue());
			List<TableBuilderListItem> levels = levelList.getSelectedValuesList();
			dim.levels = levels.stream().map(TableBuilderListItem::getValue)
										  .collect(Collectors.toList())
										  .toArray(String[]::new);
			
			List<Component> components = getLayoutPanels(panel);
			
			/* If any terms in the panel are selected, append the new dim to each of them */
			List<Component> selected = components.stream()
					.filter(c -> c != null
					&& ((LabeledDropDown) c).isSelected()).collect(Collectors.toList());
			
			// When dropdowns in this panel are selected, the Dim is appended to each of their
			// terms instead of creating a new dropdown. Example: a term with 2 elements becomes 3,
			// with the new Dim at index 2. All selected terms share the one Dim instance, and
			// selections in the other panels are ignored.
			if (!selected.isEmpty()) {
				for (Component c : selected) {
					LabeledDropDown l = (LabeledDropDown) c;
					Dim[] newDims = Arrays.copyOf(l.getTerm().elements, l.getTerm().elements.length + 1);
					newDims[l.getTerm().elements.length] = dim;
					l.getTerm().elements = newDims; 
				} 
			} else {
				/* Else create a new dropdown for the term */
				Term toAdd = new Term(dim);
				// A new dropdown gets a popup menu with Edit and Remove. Remove finds its dropdown
				// through the menu item's linked component, not through the enclosing variable.
				DraggableLabeledDropDown dropDown = new DraggableLabeledDropDown(null, toAdd, panel);
				JPopupMenu popupMenu = new JPopupMenu();
	
	            LinkedMenuItem edit = new LinkedMenuItem(Resource.getUIEX("BTN_EDIT"), dropDown);
	            edit.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						createModifyTermDialog(dropDown);
					}
				});
	            popupMenu.add(edit);
	            
	            LinkedMenuItem remove = new LinkedMenuItem(Resource.getUIEX("BTN_REMOVE"), dropDown);
	            remove.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						DraggableLabeledDropDown dropDown = (DraggableLabeledDropDown) ((LinkedMenuItem) e.getSource()).getLinkedComponent();
						removeDropDown(dropDown);
					}
				});
	            popupMenu.add(remove);
	            
	            dropDown.setPopupMenu(popupMenu);
				panel.add(dropDown);
			}
			// Runs for both branches, so an appended term is laid out again as well.
			panel.revalidate();
			panel.repaint();
		}
	}
	
	/**
	 * Register popup menu events to existing LabeledDropDown objects in the given DroppablePanel  
	 */
	protected void addExistingToPanel(JPanel panel, DraggableLabeledDropDown dropDown) {
		// Gives dropdowns rebuilt by reloadFrontend the same Edit and Remove popup as newly added
		// ones, then adds them to the panel.
		JPopupMenu popupMenu = new JPopupMenu();

        LinkedMenuItem edit = new LinkedMenuItem(Resource.getUIEX("BTN_EDIT"), dropDown);
        edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createModifyTermDialog(dropDown);
			}
		});
        popupMenu.add(edit);
        
        LinkedMenuItem remove = new LinkedMenuItem(Resource.getUIEX("BTN_REMOVE"), dropDown);
        remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DraggableLabeledDropDown dropDown = (DraggableLabeledDropDown) ((LinkedMenuItem) e.getSource()).getLinkedComponent();
				removeDropDown(dropDown);
			}
		});
        popupMenu.add(remove);
        
        dropDown.setPopupMenu(popupMenu);
		panel.add(dropDown);
		panel.revalidate();
		panel.repaint();
	}
	
	/**
	 * Listen for commands from Stata
	 */
	public void onCommandCall() {

		/* If event caused by tables dialog, this dialog is hidden, or nothing changed - return */
		if( pauseCommandListener.get() || !isVisible() || !CollectAPI.isChanged() )
			return;

		CollectAPI.resetBreakKey();

		// The collection list is read on the calling thread before switching to the EDT.
		String[] collections = CollectAPI.getCollections();

		try {
			// If the selected collection no longer exists, the user is told. Notifications are
			// muted while the message box is open.
			SwingUtilities.invokeAndWait(() -> {
				String currentCollection = String.valueOf(collectionComboBox.getSelectedItem());
				if (!Arrays.asList(collections).contains(currentCollection)) {
					pauseCommandListener.set(true);
					JOptionPane.showMessageDialog(this,
							Resource.getUIEX("TABLES_MSGBOX_STORED_COLLECTIONS_CHANGED"));
					pauseCommandListener.set(false);
				}
			});

			// Resyncs everything on the EDT, keeping earlier selections where they still exist.
			updateAll(true);
			// Skipped when an exception is caught, so the change flag is not reset for that failed
			// update.
			CollectAPI.resetChanged();
		} catch (InvocationTargetException | InterruptedException e) {
			SFIToolkit.errorDebug(e);
		}
	}

	/**
	 * The update order is collections, dimensions, levels, panels from the backend, write back,
	 * then preview; each step reads the selection that the step before it set.
	 */
	private void updateAll(boolean preserveSelection) {
		try {
			SwingUtilities.invokeAndWait(() -> {
				updateCollections(preserveSelection);
				String collection = collectionComboBox.getSelectedItem().toString();
				updateDimensions(collection, preserveSelection);
				updateLevels(collection, dimensionList.getSelectedValue(), preserveSelection);
				reloadFrontend();
				updateCollectBackend();
				updatePreview();
			});
		} catch (InvocationTargetException | InterruptedException e) {
			SFIToolkit.errorDebug(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void updateCollections(boolean preserveSelection) {
		String[] collections = CollectAPI.getCollections();
		DefaultComboBoxModel<String> model =
				(DefaultComboBoxModel<String>) collectionComboBox.getModel();

		// Read before removeAllElements clears the selection.
		String previousSelection = model.getSelectedItem().toString();

		// Repopulating and reselecting would otherwise fire the combo box item listener and run
		// its whole update chain in the middle of this one.
		pauseCollectionListener.set(true);
		model.removeAllElements();
		for (String s : collections) {
			model.addElement(s);
		}

		// Example: the previous selection was t1 and the new list is {default, t1}, so t1 stays
		// selected. If t1 is gone, or preserveSelection is false, CollectAPI.getCurrent is
		// selected.
		if(preserveSelection && comboModelContains(model, previousSelection)) {
			model.setSelectedItem(previousSelection);
		} else {
			model.setSelectedItem(CollectAPI.getCurrent());
		}
		pauseCollectionListener.set(false);
	}

	/**
	 * A linear scan comparing with String.equals.
	 */
	private boolean comboModelContains(DefaultComboBoxModel<String> model, String toCompare) {
		int size = model.getSize();
		for(int i=0; i<size; i++) {
			if(model.getElementAt(i).equals(toCompare)) {
				return true;
			}
		} return false;
	}

	@SuppressWarnings("unchecked")
	private void updateDimensions(String collection, boolean preserveSelection) {
		DefaultListModel<TableBuilderListItem> model =
				(DefaultListModel<TableBuilderListItem>) dimensionList.getModel();

		// The pause flag keeps the listener from reloading the levels; the caller does that itself
		// afterwards.
		pauseDimensionListener.set(true);
		/* Capture the selection before repopulating clears it */
		TableBuilderListItem previousSelection = dimensionList.getSelectedValue();
		repopDimsModel(model, collection);

		// Items are matched with TableBuilderListItem.equals against the newly built model.
		if(preserveSelection && listModelContains(model, previousSelection)) {
			dimensionList.setSelectedValue(previousSelection, true);
		} else {
			// On an empty model, index 0 is out of range and JList selects nothing.
			dimensionList.setSelectedIndex(0);
		}
		pauseDimensionListener.set(false);
	}

	private boolean listModelContains(DefaultListModel<TableBuilderListItem> model, TableBuilderListItem toCompare) {
		int size = model.getSize();
		for(int i=0; i<size; i++) {
			if(model.getElementAt(i).equals(toCompare)) {
				return true;
			}
		} return false;
	}

	@SuppressWarnings("unchecked")
	private void updateLevels(String collection, TableBuilderListItem dimension, boolean preserveSelection) {
		DefaultListModel<TableBuilderListItem> model =
				(DefaultListModel<TableBuilderListItem>) levelList.getModel();

		// With no dimension, the level list is emptied and nothing is selected.
		if(dimension == null) {
			model.removeAllElements();
			levelList.clearSelection();
			return;
		}
		// Captured before repopLevsModel empties the model.
		List<TableBuilderListItem> previousSelections = levelList.getSelectedValuesList();
		repopLevsModel(model, collection, dimension.getValue());

		if(preserveSelection) {
			selectMatches(model, previousSelections);
		} else {
			levelList.clearSelection();
		}
	}

	/**
	 * Example: previous selections [b] against the model [a, b, c] give indices [1]. Any model
	 * entry equal to a previous selection is selected, and entries with no match are dropped.
	 */
	private void selectMatches(DefaultListModel<TableBuilderListItem> model, List<TableBuilderListItem> toCompare) {
		int size = model.getSize();
		int listSize = toCompare.size();

		List<Integer> selections = new ArrayList<Integer>();
		for(int i=0; i<listSize; i++) {
			for(int j=0; j<size; j++) {
				if(toCompare.get(i).equals(model.get(j))) {
					selections.add(j);
				}
			}
		}
		levelList.setSelectedIndices(selections.stream().mapToInt(i -> i).toArray());
	}

	/**
	 * Terms come in the components' visual order; the Term objects are the ones the dropdowns
	 * hold, not copies.
	 */
	private Term[] getTerms(JPanel container) {
		List<Component> panels = getLayoutPanels(container);
		List<Term> terms = new ArrayList<Term>();
		for(Component c : panels) {
			terms.add( ((LabeledDropDown) c).getTerm() );
		}
		return terms.toArray(Term[]::new);
	}

	/**
	 * The Layout is built from the three panels' terms: rows, columns, tables.
	 */
	private Layout getTermLayout() {
		Term[] rows = getTerms(rowWrapPanel);
		Term[] cols = getTerms(columnWrapPanel);
		Term[] tables = getTerms(tableWrapPanel);
		return new Layout(rows, cols, tables);
	}

	/**
	 * rowWrapPanel; columnWrapPanel; tableWrapPanel
	 * 	LabeledDropDowns
	 * 		Terms
	 * 			Dims
	*/
	void reloadFrontend() {
		// All three panels are emptied and rebuilt from the selected collection's backend layout.
		// Existing dropdowns and their selections are discarded, and every new one gets its popup
		// through addExistingToPanel.
		Layout layout = CollectAPI.getLayout(collectionComboBox.getSelectedItem().toString());

		rowWrapPanel.removeAll();
		rowWrapPanel.revalidate();
		rowWrapPanel.repaint();
		Term[] rows = layout.row;
		for(Term t : rows) {
			addExistingToPanel(rowWrapPanel, new DraggableLabeledDropDown(null, t, rowWrapPanel));
		}

		columnWrapPanel.removeAll();
		columnWrapPanel.revalidate();
		columnWrapPanel.repaint();
		Term[] columns = layout.column;
		for(Term t : columns) {
			addExistingToPanel(columnWrapPanel, new DraggableLabeledDropDown(null, t, columnWrapPanel));
		}

		tableWrapPanel.removeAll();
		tableWrapPanel.revalidate();
		tableWrapPanel.repaint();
		Term[] tables = layout.table;
		for(Term t : tables) {
			addExistingToPanel(tableWrapPanel, new DraggableLabeledDropDown(null, t, tableWrapPanel));
		}
	}

	/**
	 * Sends the terms currently held by the three panels as the layout of the selected collection.
	 */
	void updateCollectBackend() {
		CollectAPI.setLayout(collectionComboBox.getSelectedItem().toString(), getTermLayout());
	}

	/**
	 * Exports the selected collection with the builder option to a temp file, HTML for the JavaFX
	 * panel or plain text otherwise, and shows the result. The command listener is paused so the
	 * export does not trigger onCommandCall, and the temp file is deleted in every case.
	 */
	void updatePreview() {
		String cid = collectionComboBox.getSelectedItem().toString();
		
		/* Default disable any chance of calling CollectAPI.Export with problem 'collection' */
		btnExport.setEnabled(false);

		if (isJavaFxAvailable) {
			
			JFXPreviewPanel localPreview = (JFXPreviewPanel) jfxPreview;
			
			int prev = getCursor().getType();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			String tempfile = SFIToolkit.getTempFile();
			String command = "quietly collect export \""+tempfile+"\", builder name("+cid+") replace as(html)";
			pauseCommandListener.set(true);
			int rc = SFIToolkit.executeCommand(command, false);
			pauseCommandListener.set(false);
			
			StringBuffer content = new StringBuffer();
			File f = new File(tempfile);

			try {
				// The JavaFX preview is updated only when the export returns 0 and the file
				// exists; otherwise it keeps its previous content.
				if (rc == 0 && f.exists()) {
					try (BufferedReader br = Files.newBufferedReader(Paths.get(tempfile))) {
						String line;
						while ((line = br.readLine()) != null) {
							// Each line is prefixed with a separator, and trim removes the leading
							// one before the content is shown.
							content = content.append(System.lineSeparator()).append(line);
						}
						
						localPreview.updatePreview(content.toString().trim());
						setCursor(Cursor.getPredefinedCursor(prev));
					} catch (IOException e) {
						SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
					}
				}
			} finally {
				// Runs even after an IOException, so the cursor is always restored and the temp
				// file removed.
				setCursor(Cursor.getPredefinedCursor(prev));
				f.delete();
			}
		} else {
			// The text preview is cleared up front and stays empty when the export fails or
			// reading throws.
			previewTextArea.setText("");
			String tempfile = SFIToolkit.getTempFile();
			String command = "quietly collect export \""+tempfile+"\", builder name("+cid+") replace as(txt)";
			pauseCommandListener.set(true);
			int rc = SFIToolkit.executeCommand(command, false);
			pauseCommandListener.set(false);
			
			File f = new File(tempfile);
			try {
				if (rc == 0 && f.exists()) {
					try (Stream<String> stream = Files.lines( Paths.get(tempfile))) {
						// Builds the text by appending each line after a separator. A line
						// separator contains no regex metacharacters, so replaceFirst removes
						// exactly the leading one.
						stream.forEach(s -> previewTextArea.setText(
									previewTextArea.getText() + System.lineSeparator() + s));
						/* Replace the leading system line separator */
						previewTextArea.setText(previewTextArea.getText().replaceFirst(System.lineSeparator(), ""));
					} catch (IOException e) {
						previewTextArea.setText("");
					}
				}
				else
					previewTextArea.setText("");
			} finally {
				f.delete();
			}
		}
		
		/*
		 *  Finally - enable/disable export button functionality if the collection is void
		 *  	either via no layout or format specified ("no tables")
		 */
		btnExport.setEnabled(CollectAPI.isExportable(cid));
		
		// The copy button follows the same exportable state as export; a missing copy button is
		// ignored.
		try {
			actionPanel.getCopyButton().setEnabled(CollectAPI.isExportable(cid));
		} catch (NullButtonException e1) {
		}
	}

	/**
	 * While the mouse is over a list, the shared ToolTipManager shows tips after 100 ms and keeps
	 * them for 30 s; on exit it gets back the frame's captured defaults. The manager is shared, so
	 * the change applies to every component until the mouse leaves.
	 */
	private final class DimensionAndLevelsJList extends JList<TableBuilderListItem> {
		private static final long serialVersionUID = 1L;
		final int dismissDelay = 30000;
		final int initialDelay = 100;

		public DimensionAndLevelsJList() {
			super();
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					ToolTipManager.sharedInstance().setDismissDelay(dismissDelay);
					ToolTipManager.sharedInstance().setInitialDelay(initialDelay);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					ToolTipManager.sharedInstance().setDismissDelay(defaultTooltipTimeout);
					ToolTipManager.sharedInstance().setInitialDelay(defaultTooltipWait);
				}
			});

			// A one-pixel top line in the list's foreground color.
			setBorder(new MatteBorder(1, 0, 0, 0, getForeground()));
			setCellRenderer(new CustomListCellRenderer());
		}

		/**
		 * The list cell renderer will reset usingEllipses as called when the JList's dimensions
		 * have changed. getToolTipText() returns null if usingEllipses is false.
		 */
		public String getToolTipText(MouseEvent me) {
			// locationToIndex returns the nearest cell, or -1 for an empty list. A tooltip appears
			// only when the renderer last truncated that item.
			int index = locationToIndex(me.getPoint());
			ListModel<TableBuilderListItem> model = getModel();
			if (index > -1) {
				TableBuilderListItem item = model.getElementAt(index);

				if (item.usingEllipses)
					return item.toString();
			}
			return null;
		}
	}
	
	/**
	 * A JMenuItem that can be linked to a Component.
	 * 	This is added in order to allow the selected DraggableLabeledDropDown component
	 * 	to be referenced inside listener blocks for popup menu elements.
	 *
	 */
	private class LinkedMenuItem extends JMenuItem {
		private static final long serialVersionUID = 1L;
		/**
		 * The dropdown whose popup owns this item; the Remove action reads it back from the event
		 * source.
		 */
		private Component component;

		public LinkedMenuItem(String label, Component c) {
			super(label);
			this.component = c;
		}

		public Component getLinkedComponent() {
			return component;
		}
	}

	/**
	 * Records any DroppablePanel added through the two-argument add, and paints the drag image
	 * above its children.
	 */
	class DrawablePanel extends JPanel implements Serializable {

		private static final long serialVersionUID = 5574678405360130064L;

		private List<DroppablePanel> droppablePanels;

		public DrawablePanel() {
			this.droppablePanels = new ArrayList<DroppablePanel>();
		}

		@Override
		public void add(Component c, Object constraints) {
			super.add(c, constraints);

			if (c instanceof DroppablePanel) {
				this.droppablePanels.add((DroppablePanel)c);
			}
		}

		/**
		 * The image is drawn after super.paint so it appears over the child panels.
		 */
		public void paint (Graphics g) {
			super.paint(g);
			drawDraggable(g);
		}

		public List<? extends JPanel> getDroppablePanels() {
			return this.droppablePanels;
		}

		/**
		 * The point is converted to screen coordinates relative to
		 * DragGestureHandler.draggableBounds. It counts as inside when a zero-size rectangle at
		 * that point lies within the top-level window's bounds.
		 */
		private boolean isInsideWindow(Point p) {
			Point copy = new Point(p);
			SwingUtilities.convertPointToScreen(
					copy, DragGestureHandler.draggableBounds);
			return SwingUtilities.isRectangleContainingRectangle(
					this.getTopLevelAncestor().getBounds(), new Rectangle(copy.x, copy.y, 0, 0));
		}

		private void drawDraggable(Graphics g) {
			// The image is drawn only during a drag and only while its coordinates lie inside the
			// window.
			if (DragGestureHandler.isInDrag && isInsideWindow(DragGestureHandler.coords)) {
				g.drawImage(DragGestureHandler.drawable,
						DragGestureHandler.coords.x,
						DragGestureHandler.coords.y, this);
			}
			return;
		}
	}

	/**
	 * A drop target panel: dropIndex starts at -1, and the rectangle, when set, is painted as an
	 * outline over the children.
	 */
	class DroppablePanel extends JPanel {
		DropTarget dropTarget;
		DropHandler dropHandler;

		int dropIndex;

		Rectangle rectangle;

		TablesGui parent;

		public DroppablePanel(TablesGui parent) {
			super();
			this.parent = parent;
			this.dropIndex = -1;
		}

		public void setDropIndex(int index) {
			this.dropIndex = index;
		}

		public void setDropRectangle(Rectangle r) {
			this.rectangle = r;
		}

		/**
		 * The DropTarget is created when the panel gets its native peer and accepts move actions
		 * only; removeNotify detaches the same handler.
		 */
		public void addNotify() {
			super.addNotify();
			dropHandler = new DropHandler();
			dropTarget = new DropTarget(this, DnDConstants.ACTION_MOVE, dropHandler, true);
		}

		public void removeNotify() {
			super.removeNotify();
			dropTarget.removeDropTargetListener(dropHandler);
		}

		/**
		 * The drop outline is drawn after the children so it stays visible over them.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			drawDropLine(g);
		}

		private void drawDropLine(Graphics g) {
			if(rectangle != null) {
				g.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
			}
		}

		/**
		 * Clears the term selections in this panel through the owning frame.
		 */
		protected void unselectAll() {
			parent.clearTermSelections(this);
		}
	}

	/**
	 * Truncates each label to the visible list width and records on the model item whether it was
	 * cut, which the list's getToolTipText reads.
	 */
	class CustomListCellRenderer extends JLabel implements ListCellRenderer<TableBuilderListItem> {

		@Override
		public Component getListCellRendererComponent(JList<? extends TableBuilderListItem> list, TableBuilderListItem value,
				int index, boolean isSelected, boolean cellHasFocus) {
			String text = value.toString();
			ListModel<? extends TableBuilderListItem> model = list.getModel();
			setOpaque(true);

			// Under Nimbus the colors come from its table defaults; under other looks they come
			// from the list's own selection colors.
			if (UIManager.getLookAndFeel().getName().compareToIgnoreCase("Nimbus") == 0) {
				if (isSelected) {
					setBackground((Color) UIManager.getLookAndFeelDefaults().get("Table[Enabled+Selected].textBackground"));
					setForeground((Color) UIManager.getLookAndFeelDefaults().get("Table[Enabled+Selected].textForeground"));
				} else {
					setBackground((Color) UIManager.getLookAndFeelDefaults().get("Table:\"Table.cellRenderer\".background"));
					setForeground((Color) UIManager.getLookAndFeelDefaults().get("Table:\"Table.cellRenderer\".foreground"));                        }
			} else {
				if (isSelected) {
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				} else {
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
			}

			// A 1-pixel left padding, which is counted in labelBorderWidth below.
			setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));

			Insets labelInsets = getBorder().getBorderInsets(this);
			int labelBorderWidth = labelInsets.left + labelInsets.right;

			int w = list.getWidth();
			FontMetrics fm = getFontMetrics(getFont());
			String ellipses = "\u2026";
			int w2 = fm.stringWidth(ellipses);

			// When the list sits in a scroll pane (viewport, then pane), the available width is
			// the pane's visible width minus its border insets and minus the vertical scrollbar if
			// one is showing.
			if (list.getParent().getParent() instanceof JScrollPane) {
				JScrollPane scroll = (JScrollPane)list.getParent().getParent();

				w = scroll.getVisibleRect().width;

				Insets insets = scroll.getBorder().getBorderInsets(scroll);
				w -= (insets.left + insets.right);

				JScrollBar bar = scroll.getVerticalScrollBar();

				if (bar != null && bar.isVisible()) w -= bar.getWidth();
			}

			// Subtracts the list border and the label padding. Example: a visible width of 120,
			// border insets 2, no scrollbar, list insets 0, padding 1 leaves 117 pixels.
			Insets insets = list.getBorder().getBorderInsets(list);
			w -= (insets.left + insets.right + labelBorderWidth);

			String s = text;

			// The ellipsis width is reserved first. Example: with 117 pixels available and a
			// 9-pixel ellipsis, characters are dropped from the end until the text is at most 108
			// pixels wide, then the ellipsis is appended.
			if (fm.stringWidth(text) > w) {
				w -= w2;
				int len = 0;

				// Stops at one character even if that character is still wider than the space.
				while (fm.stringWidth(s) > w && (len = s.length()) > 1) {
					s = s.substring(0, len-1);
				}
				s += ellipses;
				// This writes to the shared model item, so the flag reflects the most recent
				// render of that row.
				model.getElementAt(index).usingEllipses = true;
			} else {
				model.getElementAt(index).usingEllipses = false;
			}
			setText(s);
			return this;
		}
	}
	
	/**
	 * One instance is shared by all three drop panels; only clicks are handled.
	 */
	class WrapPanelMouseListener implements MouseListener {

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}


		@Override
		public void mouseExited(MouseEvent e) {
		}


		@Override
		public void mouseEntered(MouseEvent e) {
		}


		/**
		 * If a drop panel (row, column, or table) is clicked, the selected Term objects 
		 * 	in that panel are cleared
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			// A click whose source is the drop panel itself clears the term selections of that
			// panel only.
			if (e.getSource() instanceof DroppablePanel) {
				clearTermSelections((DroppablePanel) e.getSource());
			}
		}

	}
}
