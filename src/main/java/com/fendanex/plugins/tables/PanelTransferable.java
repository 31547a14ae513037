/*
 * Wraps a JPanel so Swing drag-and-drop can move it inside one JVM. The constructor builds a
 * local-object data flavor, and getTransferData hands back the panel reference only when a caller
 * asks for that flavor.
 */
package com.fendanex.plugins.tables;

import com.fendanex.Javacall;
import com.fendanex.sfi.SFIToolkit;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JPanel;

public class PanelTransferable implements Transferable {


	/**
	 * This field is static, so each new instance overwrites it. If building the flavor fails, it
	 * keeps whatever an earlier instance set, or null if none did.
	 */
	static DataFlavor singletonFlavor;
	private JPanel panel;

	public PanelTransferable(JPanel panel) {
		this.panel = panel;
		try {
			// The JVM-local MIME type hands the object over by reference rather than serializing
			// it.
			String mime = DataFlavor.javaJVMLocalObjectMimeType
					+ ";class=\"" + DraggableLabeledDropDown.class.getName() + "\"";
			singletonFlavor = new DataFlavor(mime,
					"Term Data", Javacall.getClassLoader(TablesGui.class.getName()));
		} catch (ClassNotFoundException e) {
			SFIToolkit.errorDebug(e.getMessage());
			Arrays.asList(e.getStackTrace()).forEach(s->SFIToolkit.errorDebug(s.toString()));
		}
	}

	public DataFlavor getDataFlavor() {
		return singletonFlavor;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{singletonFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		boolean supported = false;
		for (DataFlavor mine : getTransferDataFlavors()) {
			if (mine.equals(flavor)) {
				supported = true;
				break;
			}
		}
		return supported;
	}

	public JPanel getPanel() {
		return panel;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		Object data = null;
		if (isDataFlavorSupported(flavor)) {
			data = panel;
		}

		return data;
	}
}
