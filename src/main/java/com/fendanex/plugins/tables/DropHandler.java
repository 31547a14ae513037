/*
 * Drop-target listener for DroppablePanel containers that accepts only data in
 * PanelTransferable.singletonFlavor. While a drag hovers, dragOver builds candidate insertion
 * slots, one before the first item and one just after each draggable, picks the slot nearest the
 * mouse and stores its marker rectangle and slot index on the panel. drop moves the dragged
 * dropdown into the panel at that stored index, asks the owning TablesGui to refresh, and then
 * resets the index and rectangle, as dragExit also does. drop therefore depends on dragOver having
 * set dropIndex.
 */
package com.fendanex.plugins.tables;

import com.fendanex.sfi.SFIToolkit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

public class DropHandler implements DropTargetListener
{

  @Override
  public void dragEnter(DropTargetDragEvent dtde)
  {
    if (dtde.isDataFlavorSupported(PanelTransferable.singletonFlavor))
    {
      dtde.acceptDrag(DnDConstants.ACTION_MOVE);
    }
    else
    {
      dtde.rejectDrag();
    }
  }

  @Override
  public void dragOver(DropTargetDragEvent dtde)
  {
    Point mouseLoc = dtde.getLocation();
    DraggableLabeledDropDown dldd;
    TablesGui.DroppablePanel d;
    try
    {
      // The transferable hands back the dragged component itself, not a copy of its data.
      dldd = (DraggableLabeledDropDown) dtde.getTransferable().getTransferData(PanelTransferable.singletonFlavor);
      d = null;
    }
    catch (UnsupportedFlavorException | IOException e)
    {
      SFIToolkit.errorDebug(e.getMessage());
      Arrays.asList(e.getStackTrace()).forEach(s -> SFIToolkit.errorDebug(s.toString()));
      return;
    }
    try
    {
      // If the target component is not a DroppablePanel, the error is logged and d stays null, so
      // no slot is chosen.
      d = (TablesGui.DroppablePanel) ((DropTarget) dtde.getSource()).getComponent();
    }
    catch (ClassCastException e)
    {
      SFIToolkit.errorDebug(e.getMessage());
      Arrays.asList(e.getStackTrace()).forEach(s -> SFIToolkit.errorDebug(s.toString()));
    }
    if (d != null && d instanceof TablesGui.DroppablePanel)
    {
      Component[] components = d.getComponents();
      DraggableLabeledDropDown[] draggables = Stream.of(components).filter(DraggableLabeledDropDown.class::isInstance)
          .toArray(DraggableLabeledDropDown[]::new);
      ArrayList<Rectangle> rects = new ArrayList<Rectangle>();

      WrapLayout w = (WrapLayout) d.getLayout();

      // First slot sits 4 pixels left of where the layout places the first item, with the dragged
      // item's height.
      int x = d.getInsets().left + w.getHgap() - 4;
      int y = d.getInsets().top + w.getVgap();
      rects.add(new Rectangle(x, y, 1, dldd.getHeight()));

      for (DraggableLabeledDropDown draggable : draggables)
      {

        // Each slot is a 1-pixel-wide bar 2 pixels right of a draggable's right edge, so list
        // index k means inserting after the k-th draggable.
        rects.add(new Rectangle(draggable.getX() + draggable.getWidth() + 2, draggable.getY(), 1, draggable.getHeight()));
      }

      ArrayList<Point> points = new ArrayList<Point>();

      for (Rectangle r : rects)
      {
        // With width 1 the integer half-width is 0, so the centre lies on the bar, e.g. x=50,
        // y=10, height 30 gives (50,25).
        points.add(new Point(r.x + r.width / 2, r.y + r.height / 2));
      }

      // The first point is always nearer than this start value, and there is at least one slot, so
      // closest is set.
      double distance = Float.MAX_VALUE;
      Point closest = null;

      for (Point p : points)
      {
        double dist = mouseLoc.distance(p);
        if (dist < distance)
        {
          distance = dist;
          closest = p;
        }
      }

      // With no break, if several bars contain the chosen point the last one is kept.
      for (int i = 0; i < rects.size(); i++)
      {
        if (rects.get(i).contains(closest))
        {
          d.setDropRectangle(rects.get(i));
          d.setDropIndex(i);
        }
      }
    }

  }

  @Override
  public void dropActionChanged(DropTargetDragEvent dtde)
  {
  }

  @Override
  public void dragExit(DropTargetEvent dte)
  {
    Component component = dte.getDropTargetContext().getComponent();
    if (component instanceof TablesGui.DroppablePanel)
    {
      TablesGui.DroppablePanel d = (TablesGui.DroppablePanel) component;
      // Index -1 and a null rectangle clear the insertion marker.
      d.setDropIndex(-1);
      d.rectangle = null;
    }
  }

  @Override
  public void drop(DropTargetDropEvent dtde)
  {
    boolean success = false;
    if (dtde.isDataFlavorSupported(PanelTransferable.singletonFlavor))
    {
      Transferable transferable = dtde.getTransferable();
      try
      {
        Object data = transferable.getTransferData(PanelTransferable.singletonFlavor);
        if (data instanceof DraggableLabeledDropDown)
        {
          DraggableLabeledDropDown panel = (DraggableLabeledDropDown) data;
          DropTargetContext dtc = dtde.getDropTargetContext();
          Component component = dtc.getComponent();
          if (component instanceof TablesGui.DroppablePanel)
          {
            TablesGui.DroppablePanel droppablePanel = (TablesGui.DroppablePanel) component;

            Container parent = panel.getParent();
            // Within the same panel, removing the item first shifts later items down, e.g. items
            // A,B,C with A at 0 dropped at slot 2: after removal B is at 0, so the index becomes 1
            // and A lands between B and C.
            if (parent.equals(droppablePanel))
            {
              int index = 0;
              // Get the panel's index in the droppable panel.
              for (int i = 0; i < droppablePanel.getComponentCount(); i++)
              {
                if (droppablePanel.getComponent(i).equals(panel))
                {
                  index = i;
                  break;
                }
              }
              // If the component comes before the drop index, decrement the dropIndex because its removal from its original position will shift
              // components down.
              if (index < droppablePanel.dropIndex)
              {
                droppablePanel.dropIndex--;
              }
            }

            if (parent != null)
            {
              parent.remove(panel);
              parent.revalidate();
              parent.repaint();
            }
            // Inserts at the slot index dragOver stored.
            droppablePanel.add(panel, droppablePanel.dropIndex);
            success = true;
            dtde.acceptDrop(DnDConstants.ACTION_MOVE);

            // The owning TablesGui is refreshed in a fixed order: backend, preview, then frontend.
            TablesGui owner = (TablesGui) SwingUtilities.getAncestorOfClass(TablesGui.class, component);
            if (owner != null)
            {
              owner.updateCollectBackend();
              owner.updatePreview();
              owner.reloadFrontend();
            }

            droppablePanel.invalidate();
            droppablePanel.repaint();
          }
          else
          {
            success = false;
            dtde.rejectDrop();
          }
        }
        else
        {
          success = false;
          dtde.rejectDrop();
        }
      }
      catch (Exception exp)
      {
        success = false;
        dtde.rejectDrop();
        exp.printStackTrace();
      }
      ((TablesGui.DroppablePanel) dtde.getDropTargetContext().getComponent()).setDropIndex(-1);
      ((TablesGui.DroppablePanel) dtde.getDropTargetContext().getComponent()).rectangle = null;
      // Reports the outcome to the drag source, which reads it through getDropSuccess in
      // DragGestureHandler.dragDropEnd.
      dtde.dropComplete(success);
    }
    else
    {
      success = false;
      dtde.rejectDrop();
    }
  }

}
