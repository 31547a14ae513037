package com.fendanex.plugins.tables;

import java.util.Objects;

/**
 * A dimension or level of a collection as the lists and tables show it: its value (the name the
 * collection knows it by) and its label. Items are equal when their values are equal, since new items
 * are made for every lookup and the dialogs use them as map keys.
 */
public class TableBuilderListItem {

	private final String value;
	private final String label;
	
	/* Set by the list renderer when the text did not fit and was cut short */
	public boolean usingEllipses = false;

	public TableBuilderListItem(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The text shown: the label, or the value when there is no label
	 */
	@Override
	public String toString() {
		// An empty label counts as none, so the value is shown instead.
		return (label == null || label.isEmpty()) ? value : label;
	}

	/**
	 * Equality and hash use only the value, so items with the same value but different labels
	 * match. listModelContains and selectMatches depend on this to find a previous selection among
	 * the freshly made items after a repopulate.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof TableBuilderListItem && Objects.equals(value, ((TableBuilderListItem) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
