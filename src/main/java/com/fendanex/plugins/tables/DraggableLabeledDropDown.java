/*
 * Adds drag-to-move support to a LabeledDropDown. Every constructor chains into the six-argument
 * one, filling in a null term, a null icon, button type 1 and a maximum width of 320 where they
 * are not given. That constructor builds the superclass and then registers a default drag gesture
 * recognizer on this component, which reports move gestures to a DragGestureHandler bound to this
 * instance.
 */
package com.fendanex.plugins.tables;

import com.fendanex.collect.Term;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

public class DraggableLabeledDropDown extends LabeledDropDown implements Serializable
{

  private static final long serialVersionUID = 2115539464439619982L;
  /**
   * Maximum width used by every constructor that takes no explicit width.
   */
  private final static int MAXWIDTH = 320;
  private DragGestureRecognizer dgr;
  /**
   * Field initializers run after super() returns and before the rest of the constructor body, so
   * the handler already exists when the recognizer is created; it holds this component as the
   * panel it snapshots and moves.
   */
  private DragGestureHandler dragGestureHandler = new DragGestureHandler(this);

  public DraggableLabeledDropDown(JPopupMenu popup, TablesGui.DroppablePanel parent)
  {
    this(popup, null, null, 1, parent);
  }

  public DraggableLabeledDropDown(JPopupMenu popup, int buttonType, TablesGui.DroppablePanel parent)
  {
    this(popup, null, null, buttonType, parent);
  }

  public DraggableLabeledDropDown(JPopupMenu popup, Icon icon, TablesGui.DroppablePanel parent)
  {
    this(popup, null, icon, 1, parent);
  }

  public DraggableLabeledDropDown(JPopupMenu popup, Icon icon, int buttonType, TablesGui.DroppablePanel parent)
  {
    this(popup, null, icon, buttonType, parent);
  }

  public DraggableLabeledDropDown(JPopupMenu popup, Term term, TablesGui.DroppablePanel parent)
  {
    this(popup, term, null, 1, parent);
  }

  public DraggableLabeledDropDown(JPopupMenu popup, Term term, int buttonType, TablesGui.DroppablePanel parent)
  {
    this(popup, term, null, buttonType, parent);
  }

  public DraggableLabeledDropDown(JPopupMenu popup, Term term, Icon icon, int buttonType, TablesGui.DroppablePanel parent)
  {
    this(popup, term, icon, buttonType, MAXWIDTH, parent);
  }

  public DraggableLabeledDropDown(JPopupMenu popup, Term term, Icon icon, int buttonType, int maxWidth, TablesGui.DroppablePanel parent)
  {
    super(popup, term, icon, buttonType, maxWidth, parent);
    // Only move gestures are recognized; the recognizer is kept in dgr for the component's
    // lifetime.
    dgr = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, dragGestureHandler);
  }

}
