/*
 * Modal dialog that lets the user limit an import to a block of rows and columns. Each of the four
 * bounds (first row, last row, first column, last column) has a checkbox that enables its spinner.
 * Spinner and checkbox listeners cross-call the onSpin*Update methods so that, when both bounds of
 * an axis are checked, the first never exceeds the last. A caller seeds the values with setRange,
 * shows the dialog, and then reads getR1, getR2, getC1 and getC2. cancelFlag, set by onOK and
 * onCancel, decides whether those getters report the edited spinners or the seeded values, with -1
 * meaning a bound is not set.
 */
package com.fendanex.plugins.imports;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StDialog;
import com.fendanex.sfi.SFIToolkit;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class StImportDelimitedUI_Range extends StDialog {

   private final JPanel contentPanel = new JPanel();

   private SpinnerNumberModel spinModelRows1;
   private SpinnerNumberModel spinModelRows2;
   private SpinnerNumberModel spinModelCols1;
   private SpinnerNumberModel spinModelCols2;

   private JCheckBox ckRow1;
   private JCheckBox ckRow2;
   private JCheckBox ckCol1;
   private JCheckBox ckCol2;

   /**
    * Sentinel the getters return for a bound that is unchecked or zero, and the starting value of
    * every stored bound.
    */
   private final static int DEFAULT = -1;
   /**
    * Upper limit of both column spinners; row spinners are capped only by the int range.
    */
   private final static int COLMAX = 100000;
   private final static int ROWMAX = Integer.MAX_VALUE;

   /**
    * Bounds last passed to setRange, returned by the getters while cancelFlag is true, so a
    * canceled dialog hands back what it was given.
    */
   private Integer r1 = DEFAULT;
   private Integer r2 = DEFAULT;
   private Integer c1 = DEFAULT;
   private Integer c2 = DEFAULT;

   /**
    * True unless the latest close went through onOK; the constructor and every setVisible call set
    * it back to true.
    */
   private boolean cancelFlag = true;

   private JSpinner spRow1;
   private JSpinner spRow2;
   private JSpinner spCol2;
   private JSpinner spCol1;

   /**
    * Launch the application.
    */
   public static void main(String[] args) {
      // Opens the dialog without an owner frame; DISPOSE_ON_CLOSE frees it when the window is
      // closed.
      try {
         StImportDelimitedUI_Range dialog = new StImportDelimitedUI_Range(null);
         dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
         dialog.setVisible(true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Create the dialog.
    * @param owner
    */
   public StImportDelimitedUI_Range(Frame owner) {
      super(owner, true);
      cancelFlag = true;
      init();
   }

   /**
    * Stores the raw bounds for the canceled case, then displays them: negative values such as -1
    * show as 0 and leave the matching checkbox cleared. Spinners are set before checkboxes, and
    * selecting a box fires its item listener, which enforces first <= last. For example, on a new
    * dialog rows (5, 3) end up showing 5 and 5 once both boxes are checked, while r2 still holds
    * 3.
    */
   public void setRange(int r1, int r2, int c1, int c2) {
      this.r1 = r1;
      this.r2 = r2;
      this.c1 = c1;
      this.c2 = c2;

      spinModelRows1.setValue(Math.max(0, r1));
      spinModelRows2.setValue(Math.max(0, r2));
      spinModelCols1.setValue(Math.max(0, c1));
      spinModelCols2.setValue(Math.max(0, c2));

      ckRow1.setSelected(((Integer) spinModelRows1.getValue()) > 0);
      ckRow2.setSelected(((Integer) spinModelRows2.getValue()) > 0);
      ckCol1.setSelected(((Integer) spinModelCols1.getValue()) > 0);
      ckCol2.setSelected(((Integer) spinModelCols2.getValue()) > 0);
   }

   private void init() {

      setResizable(false);
      getContentPane().setLayout(new BorderLayout());
      contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      getContentPane().add(contentPanel, BorderLayout.CENTER);
      // Two equal-width columns, with the rows panel on the left and the columns panel on the
      // right; the button bar spans both underneath.
      contentPanel.setLayout(new MigLayout("", "[grow 50][grow 50]", "[grow][]"));

      // Every spinner starts at 0, which the getters treat the same as unchecked.
      spinModelRows1 = new SpinnerNumberModel(0, 0, ROWMAX, 1);
      spinModelRows2 = new SpinnerNumberModel(0, 0, ROWMAX, 1);
      spinModelCols1 = new SpinnerNumberModel(0, 0, COLMAX, 1);
      spinModelCols2 = new SpinnerNumberModel(0, 0, COLMAX, 1);

      JPanel rowPanel = new JPanel();
      rowPanel.setBorder(BorderFactory.createTitledBorder(Resource.getUIEX("IMPORT_DELIMITED_LBL_ROWS")));
      contentPanel.add(rowPanel, "cell 0 0,grow");
      rowPanel.setLayout(new MigLayout("", "[40][60.00]", "[][]"));

      spRow1 = new JSpinner(spinModelRows1);
      // Editing the first-row spinner calls onSpinRow2Update, which raises the last row to match.
      // The listeners are crossed, so the bound not being edited is the one that moves: first
      // raised to 10 while last is 5 makes last 10.
      spRow1.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            onSpinRow2Update();
         }
      });
      rowPanel.add(spRow1, "cell 1 0,growx");

      ckRow1 = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_FIRST"));
      // Toggling first enables or disables the spinner. If both boxes are now checked, it then
      // pulls the first row down to the last row when the first is larger.
      ckRow1.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent event) {
            onCkRow1();
            onSpinRow1Update();
         }
      });
      rowPanel.add(ckRow1, "cell 0 0");

      spRow2 = new JSpinner(spinModelRows2);
      // Editing the last row lowers the first row to match: with first at 10, setting last to 3
      // leaves both at 3. The resulting change on the first spinner runs onSpinRow2Update, which
      // finds them equal and does nothing.
      spRow2.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            onSpinRow1Update();
         }
      });
      rowPanel.add(spRow2, "cell 1 1,growx");

      ckRow2 = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_LAST"));
      ckRow2.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent event) {
            onCkRow2();
            onSpinRow2Update();
         }
      });
      rowPanel.add(ckRow2, "cell 0 1");

      JPanel colPanel = new JPanel();
      colPanel.setBorder(BorderFactory.createTitledBorder(Resource.getUIEX("IMPORT_DELIMITED_LBL_COLS")));
      contentPanel.add(colPanel, "cell 1 0,grow");
      colPanel.setLayout(new MigLayout("", "[40][60.00]", "[][]"));

      // The column spinners and checkboxes repeat the row wiring against the column models.
      spCol1 = new JSpinner(spinModelCols1);
      spCol1.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            onSpinCol2Update();
         }
      });
      colPanel.add(spCol1, "cell 1 0,growx");

      ckCol1 = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_FIRST"));
      ckCol1.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent event) {
            onCkCol1();
            onSpinCol1Update();
         }
      });
      colPanel.add(ckCol1, "cell 0 0");

      spCol2 = new JSpinner(spinModelCols2);
      spCol2.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            onSpinCol1Update();
         }
      });
      colPanel.add(spCol2, "cell 1 1,growx");

      ckCol2 = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_LAST"));
      ckCol2.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent event) {
            onCkCol2();
            onSpinCol2Update();
         }
      });
      colPanel.add(ckCol2, "cell 0 1");

      ActionPanel actionPanel = new ActionPanel(null, ActionPanel.BTN_RESET, ActionPanel.BTN_CANCEL, ActionPanel.BTN_OK);
      contentPanel.add(actionPanel, "cell 0 1 2 1, grow");
      // Each button getter can throw NullButtonException; one failing skips the listener
      // registrations after it.
      try {
         actionPanel.getOkButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

               onOK();
            }
         });
         setDefaultButton(actionPanel.getOkButton());

         actionPanel.getCancelButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               onCancel();
            }
         });
         actionPanel.getResetButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               reset();
            }
         });

      } catch (NullButtonException e) {
         // The message goes to error only when errorDebug returns false.
         if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
            SFIToolkit.error(e.getMessage());
         }
      }

      // Matches each spinner's enabled state to its initially unchecked box, so all four spinners
      // start disabled.
      onCkRow1();
      onCkRow2();
      onCkCol1();
      onCkCol2();
      pack();

   }

   private void onCkRow1() {
      spRow1.setEnabled(ckRow1.isSelected());
   }

   private void onCkRow2() {
      spRow2.setEnabled(ckRow2.isSelected());
   }

   private void onCkCol1() {
      spCol1.setEnabled(ckCol1.isSelected());
   }

   private void onCkCol2() {
      spCol2.setEnabled(ckCol2.isSelected());
   }

   /**
    * Zeros the spinners before clearing the boxes. Clearing a box fires its listener, which
    * disables the spinner; with a box unchecked, the ordering checks do nothing.
    */
   private void reset() {
      spinModelRows1.setValue(0);
      spinModelRows2.setValue(0);
      spinModelCols1.setValue(0);
      spinModelCols2.setValue(0);

      ckRow1.setSelected(false);
      ckRow2.setSelected(false);
      ckCol1.setSelected(false);
      ckCol2.setSelected(false);

   }

   /**
    * Acts only while both row boxes are checked; an unchecked bound places no limit on the other.
    */
   private void onSpinRow1Update() {
      if ((Integer)spinModelRows2.getValue() < (Integer)spinModelRows1.getValue() && ckRow1.isSelected() && ckRow2.isSelected()) {
         spinModelRows1.setValue(spinModelRows2.getValue());
      }
   }

   private void onSpinRow2Update() {
      if ((Integer)spinModelRows1.getValue() > (Integer)spinModelRows2.getValue() && ckRow1.isSelected() && ckRow2.isSelected()) {
         spinModelRows2.setValue(spinModelRows1.getValue());
      }
   }

   private void onSpinCol1Update() {
      if ((Integer)spinModelCols2.getValue() < (Integer)spinModelCols1.getValue() && ckCol1.isSelected() && ckCol2.isSelected()) {
         spinModelCols1.setValue(spinModelCols2.getValue());
      }
   }

   private void onSpinCol2Update() {
      if ((Integer)spinModelCols1.getValue() > (Integer)spinModelCols2.getValue() && ckCol1.isSelected() && ckCol2.isSelected()) {
         spinModelCols2.setValue(spinModelCols1.getValue());
      }
   }

   /**
    * @return the r1
    */
   public int getR1() {
      // After OK, a checked spinner at 0 still yields DEFAULT, so 0 and unchecked both mean no
      // bound: checked at 12 gives 12, checked at 0 gives -1. While cancelFlag is true, the value
      // from setRange (or -1) comes back instead.
      int val = (Integer) spinModelRows1.getValue();
      if (!cancelFlag) {
         if (ckRow1.isSelected() && val != 0) {
            return val;
         } else {
            return DEFAULT;
         }
      } else {
         return r1;
      }
   }

   /**
    * @return the r2
    */
   public int getR2() {
      int val = (Integer) spinModelRows2.getValue();
      if (!cancelFlag) {
         if (ckRow2.isSelected() && val != 0) {
            return val;
         } else {
            return DEFAULT;
         }
      } else {
         return r2;
      }
   }

   /**
    * @return the c1
    */
   public int getC1() {
      int val = (Integer) spinModelCols1.getValue();
      if (!cancelFlag) {
         if (ckCol1.isSelected() && val != 0) {
            return val;
         } else {
            return DEFAULT;
         }
      } else {
         return c1;
      }
   }

   /**
    * @return the c2
    */
   public int getC2() {
      int val = (Integer) spinModelCols2.getValue();
      if (!cancelFlag) {
         if (ckCol2.isSelected() && val != 0) {
            return val;
         } else {
            return DEFAULT;
         }
      } else {
         return c2;
      }
   }

   /**
    * True until OK is pressed during the current showing; it tells callers which source the
    * getters are reading from.
    */
   public boolean isCanceled() {
      return cancelFlag;
   }

   public void onOK() {
      // The flag is cleared before super.onOK, so from then on the getters read the spinners.
      cancelFlag = false;
      super.onOK();
   }

   public void onCancel() {
      cancelFlag = true;
      super.onCancel();
   }

   public void setVisible(boolean b) {
      // Each call, whether showing or hiding, sets cancelFlag to true before delegating, so a new
      // showing starts out canceled.
      cancelFlag = true;
      super.setVisible(b);
   }

}
