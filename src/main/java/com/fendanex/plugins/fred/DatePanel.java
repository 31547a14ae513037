/*
 * Builds a date picker that reads a yyyy-MM-dd date from a text field, lets the user pick a day,
 * month or year with the mouse or arrow keys, and writes the picked date back into that field. One
 * shared Calendar, select, drives everything: the navigation bar, the day grid, the month grid and
 * the decade grid read it when rebuilt or painted, and each click or key press changes it first
 * and then rebuilds through refresh. The mode value curStatus picks which grid refresh places
 * under the navigation bar, and clicking the title cycles it from days to months to years and
 * back. Each grid refills a shared label list whose setSelect methods find the label under a point
 * or at an index and mark it selected. A double click on a day closes the owning popup menu or
 * dialog.
 */
package com.fendanex.plugins.fred;

import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class DatePanel extends JPanel{

	/**
	 * Base width in unscaled pixels; every pane multiplies it by the display scale factor read in
	 * initPane, so a factor of 1.5 gives 405 pixels.
	 */
	private static final int PANEL_WIDTH = 270;
	private static final int NAVIGATION_HEIGHT = 25;  
	private static final int WEEK_HEIGHT = 20;      
	/**
	 * Heights of the day grid and of the 3-by-4 grids before scaling; the month height is reused
	 * by the year grid.
	 */
	private static final int WEEK_PANE_HEIGHT = 105;
	private static final int MONTH_PANE_HEIGHT = 125;
	
	/** 
     * all components 
     *  date, panel, labels are all controlled by the select Calendar.
     *  a simple SimpleDateFormat to transform calendar data to string 
     */
	private Calendar select ;          // to mark current date and control the display.
	/**
	 * Trimmed text of the field, read once in initPane; later edits to the field are not read
	 * back.
	 */
	private String selectStr;          // current selection String
	/**
	 * View mode: 1 shows the day grid, 2 the month grid, and any other value the decade grid,
	 * matching the branches in refresh.
	 */
	private int curStatus ;
	private JPanel datePanel;
	private JPNavigation jpNavigation;
	/**
	 * down1 holds the weekday header and day grid, down2 the month grid under its top line, down3
	 * the year grid likewise; refresh puts one of them in datePanel's center.
	 */
	private JPanel down1;
	private JPanel down2;
	private JPanel down3;
	
    private JPWeek jpWeek;
    
	private JPDay jpDay;
	private JPMonth jpMonth;
    private JPTopLine jpMonthTopLine;
    private JPYear jpYear;
    private JPTopLine jpYearTopLine;
    
    /**
     * Lists reused across rebuilds: each pane's updatePanel clears and refills its list, so an
     * index into a list only holds until the next refresh.
     */
    private final DayLabelList   dll = new DayLabelList();
    private final MonthLabelList mll = new MonthLabelList();
    private final YearLabelList  yll = new YearLabelList();
    
	/**
	 * The field the picker edits; initPane and every selection cast it to JTextField, so any other
	 * component fails with a ClassCastException.
	 */
	private JComponent parent;            
    private Color selColor = SystemColor.textHighlight;
    private Color selForeColor = SystemColor.textHighlightText;
    private Color txtDisableColor = SystemColor.textInactiveText;
    /**
     * Captured once at construction, so the highlighted today cell stays on the day the panel was
     * built.
     */
    private Calendar now = Calendar.getInstance();
    /**
     * One pattern serves both reading the field and writing the pick back, so the field receives a
     * four-digit year and two-digit month and day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    
    //Adapt to the display scaling setting
    private int scalingWidth =0;
    private double scalingFactor=0;
    
    /**
     * At most one of these is set, by the matching constructor; a double click on a day hides the
     * menu or disposes the dialog, and with neither set the panel stays open.
     */
    private JPopupMenu ownerMenu = null;
    private JDialog owner = null;

    /**
     * With no owner to close, a double click on a day only selects it.
     */
    public DatePanel(JComponent parent){
        this.parent = parent;
    	initPane();   	        
    }

    public DatePanel(JPopupMenu owner, JComponent parent){
        this.parent = parent;
    	ownerMenu = owner;
    	initPane();
    }
    
    public DatePanel(JDialog owner, JComponent parent){
    	this.parent = parent;
        this.owner = owner;
        initPane();
    }
    
    /**
     * Order matters: the scale factor and select must be set before the child panes are built,
     * because their constructors size themselves with scalingWidth and call updatePanel, which
     * reads select and curStatus.
     */
    private void initPane(){
    	curStatus = 1;
        
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout());
        
        scalingFactor = UITools.getScaleFactor();
        scalingWidth =  (int) (PANEL_WIDTH * scalingFactor);

        select = Calendar.getInstance();
        selectStr = ((JTextField) parent).getText().trim();
    	// Empty or unreadable text yields the current moment, so the picker opens on today.
    	select.setTime(getSelectDate(selectStr));
        
    	
        datePanel = new JPanel(new BorderLayout(5,5)); //center
        down1 = new JPanel(new BorderLayout());
        down2 = new JPanel(new BorderLayout());
        down3 = new JPanel(new BorderLayout());
        
        jpNavigation  = new JPNavigation();
        jpWeek = new JPWeek();
        jpDay = new JPDay();
        jpMonthTopLine = new JPTopLine();
        jpMonth = new JPMonth();
        jpYearTopLine = new JPTopLine();
        jpYear = new JPYear();
        
        down1.add(jpWeek, BorderLayout.NORTH);
        down1.add(jpDay, BorderLayout.CENTER);
        
        down2.add(jpMonthTopLine, BorderLayout.NORTH);   
        down2.add(jpMonth, BorderLayout.CENTER);
        
        down3.add(jpYearTopLine, BorderLayout.NORTH);
        down3.add(jpYear, BorderLayout.CENTER);
        
        // Only the day view is added here; refresh below clears datePanel and adds the holder for
        // the current mode anyway.
        datePanel.add(down1, BorderLayout.CENTER);
        datePanel.add(jpNavigation, BorderLayout.NORTH);
        
        add(datePanel, BorderLayout.CENTER);
        
        refresh();
    }
    
    /**
     * Every change to select or to the mode must end in this call, or a repaint of the current
     * grid, or the labels show stale dates; the chosen grid is rebuilt from select each time.
     */
    private void refresh(){

   	   // Updated first so the title matches the new mode and select before the grid is rebuilt.
   	   jpNavigation.updatePanel();
	   if (curStatus == 1) {
			datePanel.removeAll();
	        datePanel.add(jpNavigation, BorderLayout.NORTH);
	        datePanel.add(down1, BorderLayout.CENTER);
	        down1.setVisible(true);
	        down2.setVisible(false);
	        down3.setVisible(false);
	        jpDay.updatePanel();
	    } else if (curStatus == 2) {
	    	datePanel.removeAll();
	    	datePanel.add(jpNavigation, BorderLayout.NORTH);
	    	datePanel.add(down2, BorderLayout.CENTER);
	        down1.setVisible(false);
	        down2.setVisible(true);
	        down3.setVisible(false);
	        jpMonth.updatePanel();
	    } else {
	    	// Any mode other than 1 or 2 lands here, so the decade grid is the fallback.
	    	datePanel.removeAll();
	    	datePanel.add(jpNavigation, BorderLayout.NORTH);  	
	    	datePanel.add(down3, BorderLayout.CENTER);
	    	down1.setVisible(false);
	    	down2.setVisible(false);
	    	down3.setVisible(false); 
	        down3.setVisible(true);
	    	jpYear.updatePanel();
	    }
        // updateComponentTreeUI reapplies the look and feel and then invalidates, validates and
        // repaints the tree, which lays out the children just re-added after removeAll.
        SwingUtilities.updateComponentTreeUI(datePanel);
    }
    
    /**
     * Returns the current date and time when the text is empty, when StrUtil.processDate returns
     * null, or when sdf cannot parse its result; otherwise the parsed date at midnight in the
     * default time zone.
     */
    private Date getSelectDate(String dateStr){
        Date d = new Date();
        String tmpDate = null;
    	if (dateStr.length() == 0) {
            return d;
        }
    	
        /** 
         * SimpleDateFormat to format string to Date 
         *  only allows format check, but not semantic check, such like the # of days in Feb.
         * 
         */
        tmpDate = StrUtil.processDate(dateStr, false);
        if (tmpDate == null) {
            return d;
        }
        
        try{
            // SimpleDateFormat is lenient by default, so a day past the end of a month rolls into
            // the next month here instead of failing.
            d = sdf.parse(tmpDate);
        }catch(ParseException e){
        	return d;
        }
        return d;
    }
    
 	/**
 	 * Maps a Calendar.MONTH index, 0 being January, to a name: type 1 gives the full name used in
 	 * the title, any other type the three-letter form used in month cells; indexes outside 0 to 11
 	 * give an empty string.
 	 */
 	private String convertMonth(int month, int type) {   
		String ret = "";    
		 switch (month) {
			 case 0 : ret = type == 1?"January":"Jan"; break;
			 case 1 : ret = type == 1?"February":"Feb"; break;
			 case 2 : ret = type == 1?"March":"Mar"; break;
			 case 3 : ret = type == 1?"April":"Apr"; break;
			 case 4 : ret = type == 1?"May":"May"; break;
			 case 5 : ret = type == 1?"June":"Jun"; break;
			 case 6 : ret = type == 1?"July":"Jul"; break;
			 case 7 : ret = type == 1?"August":"Aug"; break;
			 case 8 : ret = type == 1?"September":"Sep"; break;
			 case 9 : ret = type == 1?"October":"Oct"; break;
			 case 10 : ret = type == 1?"November":"Nov"; break;
		     case 11 : ret = type == 1?"December":"Dec"; break;
		 }
		 return ret;
	 }
	
	/**
	 * Top bar with a back arrow, a clickable title and a forward arrow; the arrows step select by
	 * a month, a year or ten years depending on the mode, and the title cycles the mode.
	 */
	private class JPNavigation extends JPanel{

	    	/**
	    	 * Scratch value holding the start of the shown decade, recomputed by each arrow press
	    	 * in decade mode.
	    	 */
	    	int year;
	    	JLabel left;
	        JLabel right;
	        JLabel center;
	        JLabel centerpane;

	        public JPNavigation(){
	            super(new BorderLayout(5,5));
	            initJPNavigation();
	        }
	         
	        private void initJPNavigation(){
	            left  = new JLabel("<html><a href=\\\"\\\" style=\\\"text-decoration:none;\\\"> &lt&lt</a></html>", JLabel.CENTER);
	            right = new JLabel("<html><a href=\\\"\\\" style=\\\"text-decoration:none;\\\">&gt&gt </a></html>", JLabel.CENTER);
	            centerpane = new JLabel("",JLabel.CENTER);
	            // A label serves as a container here so the title label can fill the center area.
	            centerpane.setLayout(new BorderLayout());
				center = new JLabel("",JLabel.CENTER); //initial value, won't display.
	            centerpane.add(center, BorderLayout.CENTER);
	            
	            this.add(left, BorderLayout.WEST);
	            this.add(centerpane, BorderLayout.CENTER);
	            this.add(right, BorderLayout.EAST);
	            this.setPreferredSize(new Dimension(scalingWidth, (int)(NAVIGATION_HEIGHT * scalingFactor)));
	            
	        	// Runs after the labels exist because updatePanel writes into center.
	        	updatePanel();	 

	        	left.addMouseListener(new MouseAdapter(){
				@Override
	            public void mouseEntered(MouseEvent me){
	                left.setCursor(new Cursor(Cursor.HAND_CURSOR));                
					// The tip is reset on every entry so it always names the step for the current
					// mode.
					if (curStatus == 1) {
					    left.setToolTipText("Previous month");
					} else if (curStatus == 2) {
					    left.setToolTipText("Previous year");
					} else if (curStatus == 3) {
					    left.setToolTipText("Previous 10 years");
					}
	            }
				@Override
	            public void mouseExited(MouseEvent me){
	                left.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	            }
				@Override
	            public void mousePressed(MouseEvent me){
					if (curStatus == 1) {
					    select.add(Calendar.MONTH, -1);
					} else if (curStatus == 2) {
					    select.add(Calendar.YEAR, -1);
					} else {  //subtract 10 years
					    // The decade start is taken before the step, so pressing from the 1810s
					    // moves to the 1800s and then disables the arrow; the step itself is
					    // skipped while the arrow is disabled, making the 1800s the earliest
					    // decade reachable with this arrow.
					    year = select.get(Calendar.YEAR) / 10 * 10;
					    if(left.isEnabled()) {
					       select.add(Calendar.YEAR, -10);
					    }
					    if (year == 1810) {
					    	left.setEnabled(false);
					    }
					    // A step back always leaves room forward, so the forward arrow is
					    // re-enabled.
					    if (!right.isEnabled()) {
					    	right.setEnabled(true);
					    }

					}
	                // Rebuilds title and grid from the moved select; the focus request that
	                // follows goes to the navigation bar, the enclosing panel.
	                refresh();
					requestFocusInWindow();
	            }
				@Override
	            public void mouseReleased(MouseEvent me){
	            }
	        });
				
	        right.addMouseListener(new MouseAdapter(){
				@Override
	            public void mouseEntered(MouseEvent me){
	                right.setCursor(new Cursor(Cursor.HAND_CURSOR));
					if (curStatus == 1) {
					    right.setToolTipText("Next month");
					} else if (curStatus == 2) {
					    right.setToolTipText("Next year");
					} else if (curStatus == 3) {
					    right.setToolTipText("Next 10 years");
					}
	            }
				@Override
	            public void mouseExited(MouseEvent me){
	                right.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	            }
				@Override
	            public void mousePressed(MouseEvent me){
					if (curStatus == 1) {
					    select.add(Calendar.MONTH, 1);
					} else if (curStatus == 2) {
					    select.add(Calendar.YEAR, 1);
					} else {
					    // Mirror of the back arrow: the decade start is taken before the step, so
					    // pressing from the 9980s moves to the 9990s and disables the forward
					    // arrow.
					    year = select.get(Calendar.YEAR) / 10 * 10;
					    if(right.isEnabled()) {
							select.add(Calendar.YEAR, 10);
						}
					    if (year == 9980) {
					        right.setEnabled(false);
					    }	
					    if (!left.isEnabled()) {
					       left.setEnabled(true);
					    }
					}
	                refresh();
					requestFocusInWindow();
	            }
				@Override
	            public void mouseReleased(MouseEvent me){
	            }
	        });
	         
	        center.addMouseListener(new MouseAdapter(){
				@Override
	            public void mouseEntered(MouseEvent me){
	                center.setCursor(new Cursor(Cursor.HAND_CURSOR));
	            }
				@Override
	            public void mouseExited(MouseEvent me){
	                center.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	            }
				@Override
	            public void mousePressed(MouseEvent me){
						// Each click advances day, month, decade, then back to day; refresh then
						// shows the grid for the new curStatus and the arrows' steps follow it.
						if (curStatus == 1) {
						    curStatus = 2;
						} else if (curStatus == 2) {
						    curStatus = 3;
						} else {
						    curStatus = 1;
						}
	                refresh();
					requestFocusInWindow();
	            }
				@Override
	            public void mouseReleased(MouseEvent me){
	            }
	        });
	        
	    }
	    
	    /**
	     * In day and month mode the title shows the full month name and year of select; in decade
	     * mode it shows select's own year, not the decade start.
	     */
	    private void updatePanel(){
	    	if (curStatus != 3) {
	    		center.setText("<html><a href=\\\"\\\" style=\\\"text-decoration:none;\\\">" + convertMonth(select.get(Calendar.MONTH), 1) + " " + select.get(Calendar.YEAR)+"</a></html>");
	    	} else {
	    		center.setText("<html><a href=\\\"\\\" style=\\\"text-decoration:none;\\\">" + select.get(Calendar.YEAR)+"</a></html>");
	    	}
	    }
	    
		
	    }
	    
	    /**
	     * Fixed Sunday-first header; its order must match JPDay, which always starts each row on a
	     * Sunday.
	     */
	    private class JPWeek extends JPanel{
	         
	    	public JPWeek(){
	            super(new GridLayout(1,7));
	            this.setPreferredSize(new Dimension(scalingWidth,(int) (WEEK_HEIGHT * scalingFactor)));
	            add(new JLabel("Sun", JLabel.CENTER));
	            add(new JLabel("Mon", JLabel.CENTER));
	            add(new JLabel("Tue", JLabel.CENTER));
	            add(new JLabel("Wed", JLabel.CENTER));
	            add(new JLabel("Thu", JLabel.CENTER));
	            add(new JLabel("Fri", JLabel.CENTER));
	            add(new JLabel("Sat", JLabel.CENTER));
	        }
	        
	        /**
	         * Draws only a bottom rule; super.paintComponent is not called, so the panel paints no
	         * background of its own.
	         */
	        @Override
	        protected void paintComponent(Graphics g) {
	            g.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1);
	        }
	         
	    }
	         
	    /**
	     * One-pixel-tall separator drawn across the top of the month and year grids.
	     */
	    private class JPTopLine extends JPanel{
	         
	    	public JPTopLine() {
				super();
	            this.setPreferredSize(new Dimension(scalingWidth,1));
	        }
	         
	        @Override
	        protected void paintComponent(Graphics g) {
	            g.drawLine(0, 0, this.getWidth(), 0);
	        }
	    }
	    
	    /**
	     * Six rows of seven day cells; the 1st lands at cell 1 to 7, so even a 31-day month ends
	     * by cell 37 and the remaining cells show the next month.
	     */
	    private class JPDay extends JPanel{
	         
	        public JPDay(){
	            super(new GridLayout(6,7));      
	            this.setPreferredSize(new Dimension(scalingWidth,(int)(WEEK_PANE_HEIGHT * scalingFactor)));
	            updatePanel();
	        }
	         
	        /**
	         * Works on a copy of select, so select itself is not moved while the grid is built.
	         */
	        public void updatePanel(){
	            removeAll();
	            dll.clear();
	            Date temp = select.getTime();
	            Calendar today = Calendar.getInstance();
	            today.setTime(temp);
	            today.set(Calendar.DAY_OF_MONTH, 1);
	            // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday in every locale, so the grid
	            // lines up with the Sunday-first header.
	            int index = today.get(Calendar.DAY_OF_WEEK);
	            // Example: a Wednesday 1st gives index 4, the copy steps back 4 days, and since
	            // the loop adds a day before each label, cell 0 is 3 days before the 1st, a
	            // Sunday, and the 1st sits at cell 3. A Sunday 1st uses 8, so a full previous week
	            // fills row one and the 1st sits at cell 7.
	            int sum = index == 1 ? 8:index;  // sum: 2~8, index: 1~7, 2nd=forward 1 week(7days)
	            today.add(Calendar.DATE, 0 - sum);   //  <0, calendar shift backward.
	            // Cells of the neighbouring months are greyed and made inert by DayLabel itself,
	            // based on select's month.
	            for (int i = 0; i < 42; i ++) {
	               today.add(Calendar.DATE, 1);
	               dll.addLabel(new DayLabel(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)));
	            }
	            for (DayLabel dl : dll.getLabelList()) {
	                 add(dl);
	            }
	            today.setTime(temp);
	        }
	    }
	    
	    /**
	     * Twelve month cells for select's year in three rows of four; the four columns are why the
	     * up and down keys on a month move by four.
	     */
	    private class JPMonth extends JPanel{
	         
	    	public JPMonth(){
	            super(new GridLayout(3,4));
	            this.setPreferredSize(new Dimension(scalingWidth,(int)(MONTH_PANE_HEIGHT * scalingFactor)));
	            updatePanel();
	        }
	         
	        public void updatePanel(){
	            removeAll();
	            mll.clear();
	            Date temp = select.getTime();
	            Calendar today = Calendar.getInstance();
	            today.setTime(temp);
	            // Only the month is reset; year and day come from select. Calendar.add clamps the
	            // day to each month's length, so from day 31 January keeps 31, February gets 28 or
	            // 29 and each later month keeps February's value; each label stores that day, and
	            // selecting it writes it into select.
	            today.set(Calendar.MONTH, 0);
	            for (int i = 0;i < 12;i ++) {
	               mll.addLabel(new MonthLabel(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)));

	               today.add(Calendar.MONTH, 1);
	            }
	            for(MonthLabel ml : mll.getLabelList()){  
	               add(ml);
	            }
	            today.setTime(temp);
	        }
	    }

	    /**
	     * Ten year cells for the decade holding select's year, laid out in a 3-by-4 grid, so the
	     * last row has two empty slots.
	     */
	    private class JPYear extends JPanel{
	    	public JPYear(){
	            super(new GridLayout(3,4));
	            this.setPreferredSize(new Dimension(scalingWidth,(int)(MONTH_PANE_HEIGHT * scalingFactor)));
	            updatePanel();
	        }
	         
	        public void updatePanel(){
	            removeAll();
	            yll.clear();
	            Date temp = select.getTime();
	            Calendar today = Calendar.getInstance();
	            today.setTime(temp);
	            // Integer division drops the last digit: 2047 / 10 * 10 = 2040, so the cells show
	            // 2040 to 2049.
	            int year = today.get(Calendar.YEAR) / 10 * 10;
	            today.set(Calendar.YEAR, year);
	            // Month and day come from select; adding a year to 29 February clamps to the 28th
	            // in a non-leap year.
	            for (int i = 0; i < 10; i ++) {
	               yll.addLabel(new YearLabel(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)));
	               today.add(Calendar.YEAR, 1);

	            }

	            for(YearLabel yl : yll.getLabelList()){  
	               add(yl);
	            }
	            today.setTime(temp);
	        }
	    }
	    
	    /**
	     * One day cell; it is its own mouse, motion and key listener, paints its outline from
	     * select, and on selection writes its date into select.
	     */
	    private class DayLabel extends JLabel implements Comparator<DayLabel>,MouseListener,MouseMotionListener, KeyListener{
	         
	        private int year;
	        private int month;
	        private int day;
	        private boolean isSelected;
	         
	        public DayLabel(int y, int m, int d){
	             super("" + d, JLabel.CENTER);
	             this.year = y;
	             this.day = d;
				 this.month = m;
				// With traversal keys disabled, Tab reaches keyPressed instead of moving focus,
				// and there it acts like the right arrow.
				setFocusTraversalKeysEnabled(false);	
				addKeyListener(this);
				addMouseListener(this);
	            addMouseMotionListener(this);
				requestFocusInWindow();
				setFocusable(true);
	 
	            // Cells outside select's month take the inactive text colour and drop their
	            // listeners; isEnabled below reads that colour, so colour and enabled state stay
	            // tied.
	            if(m != select.get(Calendar.MONTH)){
	                setForeground(txtDisableColor);
					// days outside the shown month ignore keyboard and mouse.
					removeKeyListener(this);				 
					removeMouseListener(this);
					removeMouseMotionListener(this);	
	            }
	             
	            // A JLabel is not opaque by default, so the background set here is not what shows;
	            // the visible fill for today comes from paintComponent.
	            if (y == now.get(Calendar.YEAR) && m == now.get(Calendar.MONTH) && d == now.get(Calendar.DAY_OF_MONTH)) {
	                setBackground(selColor);
	                setForeground(selForeColor);
	            }
	        }
	 
	        public int getDay(){
	            return this.day;
	        }
	         
	        public boolean getSelected(){
	            return isSelected;
	        }
	 
	        /**
	         * Selecting writes this cell's year, month and day into select. A cell of the shown
	         * month only repaints the day grid; a cell of another month, which a drag can reach,
	         * changes select's month, so the panel is rebuilt and this label discarded.
	         * Deselecting only clears the flag and repaints.
	         */
	        public void setSelected(boolean b){
	            this.isSelected = b;
	            if(b){
	                int temp = select.get(Calendar.MONTH);
	                select.set(year, month, day);
	                if(temp == month)
	                    SwingUtilities.updateComponentTreeUI(jpDay);
	                else
	                    refresh();
	            }
	            repaint();                     
				requestFocusInWindow();				
	        }
	         
	        /**
	         * The outline marks the cell matching select's day and month; today's cell is filled
	         * before super paints the number, so the number stays on top of the fill.
	         */
	        protected void paintComponent(Graphics g){
	            if (day == select.get(Calendar.DAY_OF_MONTH) && month == select.get(Calendar.MONTH)) {
	                Graphics2D gd=(Graphics2D)g;
	                gd.setColor(selColor);
	                Polygon p = new Polygon();
	                p.addPoint(0, 0);
	                p.addPoint(getWidth()-1, 0);
	                p.addPoint(getWidth()-1, getHeight()-1);
	                p.addPoint(0, getHeight()-1);
	                gd.drawPolygon(p);
	            }
	            if (year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH) && day == now.get(Calendar.DAY_OF_MONTH)) {
	                g.setColor(selColor);
	                g.fillRect(0,0,getWidth(),getHeight());
	            }
	            super.paintComponent(g);
	        }
	         
	        /**
	         * Tests a point against bounds in the parent's coordinates, which is why callers
	         * convert event points into jpDay space before asking the list.
	         */
	        public boolean contains(Point p){
	            return this.getBounds().contains(p);
	        }
	         
	        private void update(){
	            repaint();
	        }

	        /**
	         * Selects through the list so any previously selected cell is cleared, then writes the
	         * date to the field; a second click of the same gesture closes the menu or dialog,
	         * while a single click keeps the panel open.
	         */
	        public void mouseClicked(MouseEvent me){
	            Point p = SwingUtilities.convertPoint(this, me.getPoint(), jpDay);
	            dll.setSelect(p);
	            ((JTextField)parent).setText(sdf.format(select.getTime()));
				if (me.getClickCount() > 1) {
					if(ownerMenu!=null){
    					ownerMenu.setVisible(false);
    				} else if(owner != null){
    					owner.dispose();
    				}
				} else {
					requestFocusInWindow();
	            	repaint(); 
				}
	        }
	        
	        /**
	         * Only flags and repaints this cell; select is not changed until the release or click
	         * selects through the list.
	         */
	        public void mousePressed(MouseEvent me){
	             isSelected = true;
	             update();
	        }
	 
	        /**
	         * Repeats the selection on release so the field tracks the pointer; on macOS a double
	         * click also closes the owner here.
	         */
	        public void mouseReleased(MouseEvent me){
	             Point p = SwingUtilities.convertPoint(this, me.getPoint(), jpDay);
	             dll.setSelect(p);
	             ((JTextField)parent).setText(sdf.format(select.getTime()));
				 if(Platform.isMac()){
					if (me.getClickCount() > 1) {
						if(ownerMenu!=null){
							ownerMenu.setVisible(false);
						} else if(owner != null){
							owner.dispose();
						}
					}
				}
								             
	        }
	 
	        /**
	         * Draws a hover outline straight onto the component's graphics; it is not part of
	         * paintComponent, so the repaint in mouseExited, or any other repaint, erases it.
	         */
	        public void mouseEntered(MouseEvent me){
	        	Graphics g = this.getGraphics();
	            Graphics2D gd=(Graphics2D)g;
	            g.setColor(selColor);
	            Polygon p = new Polygon();
	            p.addPoint(0, 0);
	            p.addPoint(getWidth()-1, 0);
	            p.addPoint(getWidth()-1, getHeight()-1);
	            p.addPoint(0, getHeight()-1);
	            gd.drawPolygon(p);
	        }
	 
	        public void mouseExited(MouseEvent me){
				repaint();
	        }
	        
	        /**
	         * The point is converted to grid space, so dragging past this cell selects whichever
	         * cell lies under the pointer, greyed ones included, which switches the month.
	         */
	        public void mouseDragged(MouseEvent me) {
        		Point p = SwingUtilities.convertPoint(this, me.getPoint(), jpDay);
        		dll.setSelect(p);
	        }
	         
	        public void mouseMoved(MouseEvent me) {}
	        
			/**
			 * Each key first moves select and updates the field, then moves the selection index by
			 * the same step: 7 for a row, 1 for a cell. When that index falls off the grid or onto
			 * a grey cell, the list rebuilds the grid for the new month.
			 */
			public void keyPressed(KeyEvent e) {

				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					select.add(Calendar.DATE, 7);
					((JTextField)parent).setText(sdf.format(select.getTime()));
					// getSelect returns the index kept by the last selection, so the step is
					// counted from the highlighted cell, not from select.
					dll.setSelect(dll.getSelect() + 7);
	 			}

				if (e.getKeyCode() == KeyEvent.VK_UP) {
					select.add(Calendar.DATE, -7);
					((JTextField)parent).setText(sdf.format(select.getTime()));
					dll.setSelect(dll.getSelect() - 7);
				}

				if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					select.add(Calendar.DATE, -1);
					((JTextField)parent).setText(sdf.format(select.getTime()));
					dll.setSelect(dll.getSelect() - 1);
				}

				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					select.add(Calendar.DATE, 1);
					((JTextField)parent).setText(sdf.format(select.getTime()));
					dll.setSelect(dll.getSelect() + 1);
				}
				
				if (e.getKeyCode() == KeyEvent.VK_TAB) {
					select.add(Calendar.DATE, 1);
					((JTextField)parent).setText(sdf.format(select.getTime()));
					dll.setSelect(dll.getSelect() + 1);
				}
				
	        }
			
			public void keyReleased(KeyEvent e) {
			}

			public void keyTyped(KeyEvent e) {
			} 

			/**
			 * Enabled state is inferred from the foreground RGB rather than setEnabled, so
			 * changing the greyed colour or the today colours changes which cells count as
			 * enabled.
			 */
			@Override
			public boolean isEnabled() {

				Color c = getForeground();
				if (c.getRed() == txtDisableColor.getRed()
						&& c.getGreen() == txtDisableColor.getGreen()
						&& c.getBlue() == txtDisableColor.getBlue()) {
					return false;
				}
				return true;
			} 
	 
			public int compare(DayLabel dl1, DayLabel dl2) {
	            Calendar c1 = Calendar.getInstance();
	            c1.set(dl1.year, dl1.month, dl1.day);
	            Calendar c2 = Calendar.getInstance();
	            c2.set(dl2.year, dl2.month, dl2.day);
	            return c1.compareTo(c2);
	        }
	    }
	     
	    /**
	     * Holds the 42 cells in grid order, index 0 top-left, plus the index of the selected one,
	     * which keyboard moves use as their starting point.
	     */
	    public class DayLabelList{
	         
	        private List<DayLabel> list;
	        /**
	         * Stays -1 until a cell is selected; a first right arrow then asks for cell 0, which
	         * is always a previous-month cell because the 1st sits at cell 1 to 7, so the grid is
	         * rebuilt and the cell found by day.
	         */
	        private int selIndex = -1;
	 
	        public DayLabelList(){
	            list = new ArrayList<DayLabel>();
	        }
	 
	        public List<DayLabel> getLabelList(){
	            return list;
	        }
	         
	        public void addLabel(DayLabel dl){
	            list.add(dl);
	        }
	         
	        public void clear(){
	            list.clear();
	        }
	         
	        /**
	         * The last cell containing the point wins and its index is kept; other selected cells
	         * are cleared during the loop. Selecting happens after the loop because it may call
	         * refresh, which clears and refills this list. If no cell contains the point, nothing
	         * is selected and selIndex keeps its value.
	         */
	        public void setSelect(Point p){
	             DayLabel tmpDL = null;
	             int i = 0;
	             for(DayLabel dl : list){
	                  if(dl.contains(p)){
	                      tmpDL = dl;
	                      selIndex = i;
	                  }else if(dl.getSelected()){
	                      dl.setSelected(false);
	                  }
	                  i++;
	             }           
	             if(tmpDL != null){
	                  tmpDL.setSelected(true);
	             }
	        }
	         
	        /**
	         * An index outside 0 to 41, or one landing on a grey cell, means select has moved into
	         * another month: refresh rebuilds the grid from select and the cell is found again by
	         * day number. Example: from the 31st at cell 33, right makes select the 1st of next
	         * month and asks for cell 34; if that cell is grey the grid is rebuilt and the 1st is
	         * looked up.
	         */
	        public void setSelect(int index){
	           if (index < 0 || index >= 42) {
	               refresh();
	               selIndex = convertToSelect();
	               list.get(selIndex).setSelected(true);
	           } else {
	               DayLabel tmpDL = list.get(index);
	               if (tmpDL.isEnabled()) {
	                    tmpDL.setSelected(true);
	                    selIndex = index;
	               } else {
						refresh();
						selIndex = convertToSelect();
						list.get(selIndex).setSelected(true);
				   		}
	           }
	        }
	         
	        public int getSelect(){
	            return this.selIndex;
	        }
	         
	        /**
	         * Matches day number and enabled state; the enabled check is needed because grey cells
	         * of neighbouring months repeat numbers such as 1 or 30. Returns -1 when nothing
	         * matches.
	         */
	        public int convertToSelect(){
	            int i = 0;
	            for (i = 0;i < list.size();i ++) {
	                if(list.get(i).getDay() == select.get(Calendar.DATE) && list.get(i).isEnabled()){
	                	return i;
	         		    }
	            }
	            return -1;
	        }
	    }
	    
	    /**
	     * One month cell, built like DayLabel but never greyed; selecting it sets select to its
	     * year, month and stored day.
	     */
	    private class MonthLabel extends JLabel implements Comparator<MonthLabel>,MouseListener,MouseMotionListener,KeyListener{

	        private int year;
	        private int month;
	        private int day;
	        private boolean isSelected;

	        public MonthLabel(int y, int m, int d){
	             super(""+convertMonth(m, 2), JLabel.CENTER);
	             this.year = y;
	             this.month = m;
	             this.day = d;
				 setFocusTraversalKeysEnabled(false);
				 addKeyListener(this);
				 addMouseListener(this);
	             addMouseMotionListener(this);
				 requestFocusInWindow();
				 setFocusable(true);
	             // Highlights the current month only when the grid shows the current year.
	             if (y == now.get(Calendar.YEAR) && m == now.get(Calendar.MONTH)) {
	                setBackground(selColor);
	                setForeground(selForeColor);
	             }
	        }
	         
	        public boolean getSelected(){
	            return isSelected;
	        }
	 
	        /**
	         * If select's year already equals this cell's, only the month grid is repainted;
	         * otherwise the whole panel is rebuilt from select.
	         */
	        public void setSelected(boolean b){
	            this.isSelected = b;
	            if(b){
	            	int temp = select.get(Calendar.YEAR);
	            	select.set(year, month, day);
	                if(temp == year){
	                	SwingUtilities.updateComponentTreeUI(jpMonth);
	                }else
	                	refresh();
	            }
	            repaint();     
				requestFocusInWindow();                
	        }
	        
	        /**
	         * The outline follows select's month alone, since the grid is built for select's year.
	         */
	        protected void paintComponent(Graphics g){
	            if (month == select.get(Calendar.MONTH)) {
	                Graphics2D gd=(Graphics2D)g;
	                gd.setColor(selColor);
	                Polygon p = new Polygon();
	                p.addPoint(0, 0);
	                p.addPoint(getWidth()-1, 0);
	                p.addPoint(getWidth()-1, getHeight()-1);
	                p.addPoint(0, getHeight()-1);
	                gd.drawPolygon(p);
	            }
	            if (year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH)) {
	                g.setColor(selColor);
	                g.fillRect(0,0,getWidth(),getHeight());
	            }
	            super.paintComponent(g);
	        }
	         
	        public boolean contains(Point p){
	            return this.getBounds().contains(p);
	        }
	         
	        private void update(){
	            repaint();
	        }
	 
	        public void mouseClicked(MouseEvent me){ }
	         
	        public void mousePressed(MouseEvent me){
	             isSelected = true;
	             update();
	        }
	 
	        /**
	         * Picks the month under the pointer and returns to the day grid for it; the field is
	         * written only by key moves and day picks, not here.
	         */
	        public void mouseReleased(MouseEvent me){
	             Point p = SwingUtilities.convertPoint(this, me.getPoint(), jpMonth);
	             mll.setSelect(p);
				curStatus = 1; //switch back to day pane.
	             refresh();
	        }
	 
	        public void mouseEntered(MouseEvent me){
	             Graphics g = this.getGraphics();
	             Graphics2D gd=(Graphics2D)g;
	             g.setColor(selColor);
	             Polygon p = new Polygon();
	             p.addPoint(0, 0);
	             p.addPoint(getWidth()-1, 0);
	             p.addPoint(getWidth()-1, getHeight()-1);
	             p.addPoint(0, getHeight()-1);
	             gd.drawPolygon(p);

	        }
	 
	        public void mouseExited(MouseEvent me){
	             repaint();
	        }
	        
	         public void mouseDragged(MouseEvent me) {
	        	Point p = SwingUtilities.convertPoint(this, me.getPoint(), jpMonth);
	             mll.setSelect(p);
	         }
	         
	         public void mouseMoved(MouseEvent me) {}
	 
	        public int compare(MonthLabel ml1, MonthLabel ml2) {
	            Calendar c1 = Calendar.getInstance();
	            c1.set(ml1.year, ml1.month, ml1.day);
	            Calendar c2 = Calendar.getInstance();
	            c2.set(ml2.year, ml2.month, ml2.day);
	            return c1.compareTo(c2);
	        }


			/**
			 * Up and down move four months, one grid row; left, right and Tab move one. A move
			 * past December or January changes select's year, which is why setSelect rebuilds the
			 * grid before marking the new month.
			 */
			public void keyPressed(KeyEvent e) {

				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					select.add(Calendar.MONTH, 4); 
					((JTextField)parent).setText(sdf.format(select.getTime()));
					mll.setSelect(select.get(Calendar.MONTH));
	 			}

				if (e.getKeyCode() == KeyEvent.VK_UP) {
					select.add(Calendar.MONTH, -4);
					((JTextField)parent).setText(sdf.format(select.getTime()));
					mll.setSelect(select.get(Calendar.MONTH));
				}

				if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					select.add(Calendar.MONTH, -1); 
					((JTextField)parent).setText(sdf.format(select.getTime()));
					mll.setSelect(select.get(Calendar.MONTH));
				}

				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					select.add(Calendar.MONTH, 1); 
					((JTextField)parent).setText(sdf.format(select.getTime()));
					mll.setSelect(select.get(Calendar.MONTH));
				}

				if (e.getKeyCode() == KeyEvent.VK_TAB) {
					select.add(Calendar.MONTH, 1);
					((JTextField)parent).setText(sdf.format(select.getTime()));
					mll.setSelect(select.get(Calendar.MONTH));
				}
	
			}

			public void keyReleased(KeyEvent e) {}

			public void keyTyped(KeyEvent e) {
			}
	    }
	     
	    public class MonthLabelList{
	         
	        private List<MonthLabel> list = new ArrayList<MonthLabel>();
	 
	        public List<MonthLabel> getLabelList(){
	            return list;
	        }
	         
	        public void addLabel(MonthLabel ml){
	            list.add(ml);
	        }
	         
	        public void clear(){
	            list.clear();
	        }
	         
	        /**
	         * Same rule as the day list, but no index is kept, because key moves look cells up by
	         * select's month.
	         */
	        public void setSelect(Point p){
	             MonthLabel tmpML = null;
	             for(MonthLabel ml : list){
	                  if(ml.contains(p)){
	                      tmpML = ml;
	                  }else if(ml.getSelected()){
	                      ml.setSelected(false);
	                  }
	             }           
	             if(tmpML != null){
	                  tmpML.setSelected(true);
	             }
	        }
	         
	        /**
	         * Wraps an index one year out of range, so -1 becomes 11 and 12 becomes 0; refresh
	         * runs first so the cells belong to select's current year before one is selected.
	         */
	        public void setSelect(int index){
	            if (index < 0) {
					index = index + 12;
	            } else if (index >= 12) {
	            	index = index - 12;
				}
	            refresh();
	            list.get(index).setSelected(true);
	        }
	    }

	    /**
	     * One year cell; selecting it sets select's year while keeping the month and day stored
	     * from select when the decade grid was built.
	     */
	    private class YearLabel extends JLabel implements Comparator<YearLabel>,MouseListener,MouseMotionListener,KeyListener{
	        private int year;
	        private int month;
	        private int day;
	        private boolean isSelected;
	         
	        public YearLabel(int y, int m, int d){
	             super(""+y, JLabel.CENTER);
	             this.year = y;
	             this.day = d;
	             this.month = m;
	        	setFocusTraversalKeysEnabled(false);
	        	addKeyListener(this);
	        	addMouseListener(this);
	            addMouseMotionListener(this);
	        	requestFocusInWindow();
	        	setFocusable(true);
	            // Highlights the current year's cell whenever that year lies in the shown decade.
	            if (y == now.get(Calendar.YEAR)) {
	                setBackground(selColor);
	                setForeground(selForeColor);
	            }
	        }
	        public int getYear(){
	            return this.year;
	        }
	         
	        public boolean getSelected(){
	            return isSelected;
	        }
	 
	        public void setSelected(boolean b){
	            this.isSelected = b;
	            if(b){
	            	int temp = select.get(Calendar.YEAR);
	            	select.set(year, month, day);
	                if(temp == year){
	                	SwingUtilities.updateComponentTreeUI(jpYear);
	                }else
	                	refresh();
	            }
	            repaint(); 
	            requestFocusInWindow();  
	        }
	        
	        protected void paintComponent(Graphics g){
	            if (year == select.get(Calendar.YEAR)) {
	                Graphics2D gd=(Graphics2D)g;
	                gd.setColor(selColor);
	                Polygon p = new Polygon();
	                p.addPoint(0, 0);
	                p.addPoint(getWidth()-1, 0);
	                p.addPoint(getWidth()-1, getHeight()-1);
	                p.addPoint(0, getHeight()-1);
	                gd.drawPolygon(p);
	            }
	            if (year == now.get(Calendar.YEAR)) {
	                g.setColor(selColor);
	                g.fillRect(0,0,getWidth(),getHeight());
	            }
	            super.paintComponent(g);
	        }
	         
	        public boolean contains(Point p){
	            return this.getBounds().contains(p);
	        }
	         
	        private void update(){
	            repaint();
	        }
	 
	        public void mouseClicked(MouseEvent me){  
	        }
	         
	        public void mousePressed(MouseEvent me){
	             isSelected = true;
	             update();
	        }
	 
	        /**
	         * Picks the year under the pointer and returns to the day grid, which refresh builds
	         * for that year.
	         */
	        public void mouseReleased(MouseEvent me){
	             Point p = SwingUtilities.convertPoint(this, me.getPoint(), jpYear);
	             yll.setSelect(p);
				 curStatus = 1; //switch back to day pane.
	             refresh();
	        }
	 
	        public void mouseEntered(MouseEvent me){
	             Graphics g = this.getGraphics();
	             Graphics2D gd=(Graphics2D)g;
	             g.setColor(selColor);
	             Polygon p = new Polygon();
	             p.addPoint(0, 0);
	             p.addPoint(getWidth()-1, 0);
	             p.addPoint(getWidth()-1, getHeight()-1);
	             p.addPoint(0, getHeight()-1);
	             gd.drawPolygon(p);

	        }
	 
	        public void mouseExited(MouseEvent me){
	             repaint();

	        }
	        
	         public void mouseDragged(MouseEvent me) {
	        	Point p = SwingUtilities.convertPoint(this, me.getPoint(), jpYear);
	             yll.setSelect(p);
	         }
	         
	         public void mouseMoved(MouseEvent me) {}
	 
	        public int compare(YearLabel yl1, YearLabel yl2) {
	            Calendar c1 = Calendar.getInstance();
	            c1.set(yl1.year, yl1.month, yl1.day);
	            Calendar c2 = Calendar.getInstance();
	            c2.set(yl2.year, yl2.month, yl2.day);
	            return c1.compareTo(c2);
	        }


			/**
			 * Up and down move four years, matching the four columns; left, right and Tab move
			 * one. Crossing into another decade is handled by setSelect, which rebuilds the grid
			 * first.
			 */
			public void keyPressed(KeyEvent e) {

				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					select.add(Calendar.YEAR, 4); 
					((JTextField)parent).setText(sdf.format(select.getTime()));
					yll.setSelect(select.get(Calendar.YEAR));
	 			}

				if (e.getKeyCode() == KeyEvent.VK_UP) {
					select.add(Calendar.YEAR, -4); 
					((JTextField)parent).setText(sdf.format(select.getTime()));
					yll.setSelect(select.get(Calendar.YEAR));
				}

				if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					select.add(Calendar.YEAR, -1);
					((JTextField)parent).setText(sdf.format(select.getTime()));
					yll.setSelect(select.get(Calendar.YEAR));
				}

				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					select.add(Calendar.YEAR, 1); 
					((JTextField)parent).setText(sdf.format(select.getTime()));
					yll.setSelect(select.get(Calendar.YEAR));
				}

				if (e.getKeyCode() == KeyEvent.VK_TAB) {
					select.add(Calendar.YEAR, 1); 
					((JTextField)parent).setText(sdf.format(select.getTime()));
					yll.setSelect(select.get(Calendar.YEAR));
				}
	
			}

			public void keyReleased(KeyEvent e) {}

			public void keyTyped(KeyEvent e) {}

	    }
	    	     
	    public class YearLabelList{
	         
	        private List<YearLabel> list = new ArrayList<YearLabel>();
	 
	        public List<YearLabel> getLabelList(){
	            return list;
	        }
	         
	        public void addLabel(YearLabel yl){
	            list.add(yl);
	        }
	         
	        public void clear(){
	            list.clear();
	        }
	         
	        public void setSelect(Point p){
	             YearLabel tmpYL = null;
	             for(YearLabel yl : list){
	                  if(yl.contains(p)){
	                      tmpYL = yl;
	                  }else if(yl.getSelected()){
	                      yl.setSelected(false);
	                  }
	             }           
	             if(tmpYL != null){
	                  tmpYL.setSelected(true);
	             }
	        }
	         
	        /**
	         * Rebuilds the grid from select before searching, so in decade mode the cell for
	         * select's new year is present; the lookup is by year value, not by position.
	         */
	        public void setSelect(int year){
				refresh();
				int index = convertToSelect(year);
				list.get(index).setSelected(true);
	        }
	        
	        /**
	         * Linear search by year value; returns -1 when the year is not among the current
	         * cells.
	         */
	        public int convertToSelect(int year){
	            int i = 0;
	            for (i = 0; i < list.size(); i ++) {
	                if (list.get(i).getYear() == year) {
	                	return i;
	                }
	            }
	            return -1;
	        }
	    }
}
