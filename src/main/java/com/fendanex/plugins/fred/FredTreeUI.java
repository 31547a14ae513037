/*
 * Shows tags grouped under up to seven category branches below a hidden root. updateView first
 * calls restore to clear the tree. It then attaches only the categories that have at least one
 * tag, in a fixed order, and inserts one leaf per tag through the model. Group ids src, rls, seas,
 * freq, geot and geo each have their own category, and any other id goes to Concepts. Each leaf's
 * notes become its tooltip.
 */
package com.fendanex.plugins.fred;

import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Represents the FredTree GUI where tags  can be displayed
 *
 */
@SuppressWarnings("serial")
public class FredTreeUI extends JTree {
	private static final long serialVersionUID = 1L;
	private DefaultTreeModel tagModel;
	/**
	 * The category nodes are created once and reused, being detached and reattached on each
	 * update.
	 */
	private ToolTipTreeNode srcNode = null, rlsNode = null, seasNode = null, freqNode = null, geotNode = null,
			geoNode = null, genNode = null;

	private DefaultTreeCellRenderer renderer = null;

	private DefaultMutableTreeNode root = null;


	public FredTreeUI(DefaultMutableTreeNode root) {
		super(root);

		this.root = root;

		srcNode = new ToolTipTreeNode("Sources", null);
		rlsNode = new ToolTipTreeNode("Releases", null);
		seasNode = new ToolTipTreeNode("Seasonal Adjustment", null);
		freqNode = new ToolTipTreeNode("Frequencies", null);
		geotNode = new ToolTipTreeNode("Geography Types", null);
		geoNode = new ToolTipTreeNode("Geographies", null);
		genNode = new ToolTipTreeNode("Concepts", null);

		// Registration with ToolTipManager is needed for getToolTipText(MouseEvent) to be asked at
		// all.
		ToolTipManager.sharedInstance().registerComponent(this);

		renderer = new DefaultTreeCellRenderer();

		// Null icons make rows show only their text.
		renderer.setOpenIcon(null);
		renderer.setClosedIcon(null);
		renderer.setLeafIcon(null);

		// Wraps the same root passed to super, and setModel below makes all updates go through
		// this model.
		tagModel = new DefaultTreeModel(root);

		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setShowsRootHandles(true);
		setRootVisible(false);
		setModel(tagModel);		
		setCellRenderer(renderer);
	}


	public void updateView(Vector<Tag> vTag) {
		String tname = null;
		String tgid = null;
		String tnote = null;
		boolean hasRls = false, hasSrc = false, hasSeas = false, hasFreq = false, hasGeot = false, hasGeo = false,
				hasGen = false;

		int size = vTag.size();
		// Clean up the tree of all nodes
		restore();

		// An empty vector leaves the tree cleared.
		if (size <= 0)
			return;

		// Add top level nodes

		for (int i = 0; i < size; i++) {
			tgid = vTag.get(i).getGroup_id();
			if (tgid.equals("src"))
				hasSrc = true;
			else if (tgid.equals("rls"))
				hasRls = true;
			else if (tgid.equals("seas"))
				hasSeas = true;
			else if (tgid.equals("freq"))
				hasFreq = true;
			else if (tgid.equals("geot"))
				hasGeot = true;
			else if (tgid.equals("geo"))
				hasGeo = true;
			else
				hasGen = true;
			// The scan stops early once all seven categories have been seen.
			if (hasSrc && hasRls && hasSeas && hasFreq && hasGeot && hasGeo && hasGen)
				break;
		}
		// The order of these adds sets the display order, whatever the order of the tags.
		if (hasSrc)
			root.add(srcNode);
		if (hasRls)
			root.add(rlsNode);
		if (hasSeas)
			root.add(seasNode);
		if (hasFreq)
			root.add(freqNode);
		if (hasGeot)
			root.add(geotNode);
		if (hasGeo)
			root.add(geoNode);
		if (hasGen)
			root.add(genNode);

		// Inform the model that the root has changed so the tree will refresh
		tagModel.nodeStructureChanged(root);

		// Add the tag child nodes
		for (int i = 0; i < size; i++) {
			tgid = vTag.get(i).getGroup_id();
			tname = vTag.get(i).getName();
			tnote = vTag.get(i).getNotes();
			// An empty note means no note is available
			if (tnote.length() == 0)
				tnote = null;

			// Uses the same dispatch as the first loop, so each tag goes to a category that was
			// attached above.
			if (tgid.equals("src"))
				addTagNode(tname, tnote, tagModel, srcNode);
			else if (tgid.equals("rls"))
				addTagNode(tname, tnote, tagModel, rlsNode);
			else if (tgid.equals("seas"))
				addTagNode(tname, tnote, tagModel, seasNode);
			else if (tgid.equals("freq"))
				addTagNode(tname, tnote, tagModel, freqNode);
			else if (tgid.equals("geot"))
				addTagNode(tname, tnote, tagModel, geotNode);
			else if (tgid.equals("geo"))
				addTagNode(tname, tnote, tagModel, geoNode);
			else
				addTagNode(tname, tnote, tagModel, genNode);
		}
	}


	private void addTagNode(String tname, String tnote, DefaultTreeModel model, DefaultMutableTreeNode parent) {
		 ToolTipTreeNode child = new ToolTipTreeNode(tname, tnote);
		 
        // Appends at the end and notifies listeners of the insert, so the new leaf appears without
        // reloading the tree.
        model.insertNodeInto(child, parent, parent.getChildCount());
		
	}
	
	/**
	 * Empties each category, then detaches all categories from the root, notifying the model after
	 * each step.
	 */
	public void restore() {

		// Remove all of the tag child nodes and inform the model because we
		// need to refresh the tree

		srcNode.removeAllChildren();
		rlsNode.removeAllChildren();
		seasNode.removeAllChildren();
		freqNode.removeAllChildren();
		geotNode.removeAllChildren();
		geoNode.removeAllChildren();
		genNode.removeAllChildren();
		
		tagModel.nodeStructureChanged(srcNode);
		tagModel.nodeStructureChanged(rlsNode);
		tagModel.nodeStructureChanged(seasNode);
		tagModel.nodeStructureChanged(freqNode);
		tagModel.nodeStructureChanged(geotNode);
		tagModel.nodeStructureChanged(geoNode);
		tagModel.nodeStructureChanged(genNode);
		// Remove all of the nodes off the root and inform the model because we
		// need to refresh the tree

		root.removeAllChildren();
		tagModel.nodeStructureChanged(root);
		
	}

	public String getToolTipText(MouseEvent evt) {
		// There is no tooltip away from a row; categories and leaves with empty notes hold null
		// text.
		if (getRowForLocation(evt.getX(), evt.getY()) == -1)
			return null;
		TreePath curPath = getPathForLocation(evt.getX(), evt.getY());
		// The cast relies on every visible node being a ToolTipTreeNode, which updateView ensures.
		return ((ToolTipTreeNode) curPath.getLastPathComponent()).getToolTipText();
	}
	
	
	/**
	 * Tree node that carries tooltip text, where null means no tooltip.
	 */
	class ToolTipTreeNode extends DefaultMutableTreeNode {
		private String toolTipText;

		public ToolTipTreeNode(String str, String toolTipText) {
			super(str);
			this.toolTipText = toolTipText;
		}

		public String getToolTipText() {
			return toolTipText;
		}
	}

}
