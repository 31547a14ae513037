/*
 * Lets a panel be dragged with a move cursor while a half-transparent snapshot of it follows the
 * mouse inside its enclosing DrawablePanel ancestor. dragGestureRecognized records the parent and
 * that ancestor, takes the snapshot, starts the drag with a PanelTransferable and registers this
 * object for source and motion events. dragMouseMoved then recomputes coords on every move, and
 * dragDropEnd clears the snapshot and the isInDrag flag. The drag state sits in static fields, so
 * it is shared by all handler instances and describes one drag at a time.
 */
package com.fendanex.plugins.tables;

import java.awt.AlphaComposite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DragGestureHandler implements DragGestureListener, DragSourceListener, DragSourceMotionListener, Serializable
{


  private static final long serialVersionUID = -4479228263350881313L;

  private PanelTransferable transferable;

  static Container draggableBounds;
  static Container parent;
  private JPanel child;
  public static BufferedImage drawable;
  public static Point coords;
  public static boolean isInDrag = false;
  private static Point dragOrigin;

  public DragGestureHandler(JPanel child)
  {
    this.child = child;
  }

  /**
   * Paints the panel into an ARGB image of its current size through a 0.5 source-over alpha, so
   * the snapshot is half transparent; a zero width or height makes the BufferedImage constructor
   * throw.
   */
  private BufferedImage createImage(JPanel panel)
  {
    int w = panel.getWidth();
    int h = panel.getHeight();
    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    float opacity = 0.5f;
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
    panel.paint(g);
    return bi;
  }

  @Override
  public void dragGestureRecognized(DragGestureEvent dge)
  {
    parent = child.getParent();
    draggableBounds = SwingUtilities.getAncestorOfClass(TablesGui.DrawablePanel.class, child);
    drawable = createImage(child);
    transferable = new PanelTransferable(child);
    DragSource ds = dge.getDragSource();
    ds.startDrag(dge, Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR), transferable, this);
    ds.addDragSourceMotionListener(this);
    dragOrigin = dge.getDragOrigin();
    // dragOrigin is in the child's coordinates; going through the screen into the ancestor and
    // then subtracting dragOrigin gives the child's top-left corner in the ancestor, e.g. child at
    // (40,10), grabbed at (5,3): (45,13) minus (5,3) is (40,10).
    Point p = new Point(dragOrigin); // Calculate the offsets and store them
    SwingUtilities.convertPointToScreen(p, child); // for use in dragMouseMoved
    SwingUtilities.convertPointFromScreen(p, draggableBounds);
    p.translate(-dragOrigin.x, -dragOrigin.y);
    coords = new Point(p.x, p.y);
    isInDrag = true;
    child.repaint();
    draggableBounds.repaint();
  }

  @Override
  public void dragEnter(DragSourceDragEvent dsde)
  {
    dsde.getDragSourceContext().setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
  }

  @Override
  public void dragOver(DragSourceDragEvent dsde)
  {
  }

  @Override
  public void dropActionChanged(DragSourceDragEvent dsde)
  {
  }

  @Override
  public void dragExit(DragSourceEvent dse)
  {
    // Leaving a target shows the no-drop cursor; dragEnter puts the move cursor back.
    dse.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
  }

  @Override
  public void dragDropEnd(DragSourceDropEvent dsde)
  {
    if (!dsde.getDropSuccess())
    {
      // If the drop is not successful, the child stays where it was in its original parent
      parent.invalidate();
      parent.repaint();
    }
    // Clearing the snapshot and repainting the ancestor removes the floating image whether or not
    // the drop worked.
    drawable = null;
    draggableBounds.repaint();
    isInDrag = false;
  }

  @Override
  public void dragMouseMoved(DragSourceDragEvent dsde)
  {
    child.repaint();
    Point p = dsde.getLocation(); // Remember the coordinates with respect to the original parent, so that the child can be painted at the right spot in JPanel in
                           // drawable screen bounds
    SwingUtilities.convertPointFromScreen(p, draggableBounds);

    coords = new Point(p.x, p.y);
    // Same offset as at drag start, so coords stays the child's top-left, e.g. mouse at (100,50)
    // in the ancestor, grabbed at (5,3), gives (95,47).
    coords.translate(-dragOrigin.x, -dragOrigin.y);
    draggableBounds.repaint();
  }
}
