package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Main window of the FRED browser.
 */
public class FredMainUI {

	private StFrame		 stFrame = null;

	// variable definitions
	// --------------------

	private	javax.swing.JPanel                        	rlsCalendarSubPanel1;
	private	javax.swing.JPanel                        	rlsCalendarSubPanel2;
	private	javax.swing.JPanel                        	navCategory;
	private	javax.swing.JPanel                        	navRelease;
	private	javax.swing.JPanel                        	navSource;
	private	javax.swing.JPanel                        	navRlsCalendar;
	private	javax.swing.JButton                       	btnRlsCalendarGo;
	private	javax.swing.JTextField                    	tfRlsCalendarFrom;
	private	javax.swing.JTextField                    	tfRlsCalendarTo;
	private	TagPanel                 		rlsCalendarTagPanel;
	private	SortPanel            		rlsCalendarSortPanel;
	private	PagePanel			rlsCalendarPagePanel;
	private	PagePanel		rlsCalendarSeriesPagePanel;
	private	FredTableUI                               	tblRlsCalendar;
	private	javax.swing.JLabel                        	lblRlsCalendarTotal;
	private	FredTableUI                               	tblRlsCalendarSeries;
	private	FredTableUI                               	tblImport;
	private	javax.swing.JLabel                        	lblStatus;

	private	TabAction                                 	tabAction;
	private	Vector                                    	vRlsCalendar;
	private	Vector<Series>                            		vImport;

	private	long                                       	rlsCalendarSeriesTotal= 0;
	private	long                                       	rlsCalendarTotal      = 0;
	private	int                                        	rlsCalendarPage       = 1;
	private int                                       	curRlsCalendarOffset  = 0;

	private	long                                       	curReleaseId= -1;
	private	long                                       	curSourceId = -1;
	private	int                                        	curSourcePane    =  1;
	private	long                                       	curRlsCalendarId= -1;

	private	Vector<NavigationLabel>                   	vNavCategory;
	private	Vector<NavigationLabel>                   	vNavRelease;
	private	Vector<NavigationLabel>                   	vNavSource;
	private	Vector<NavigationLabel>                   	vNavRlsCalendar;



	class ReleaseCalendarWorker extends SwingWorker<Object, Object> {
		String      [][]data;

		int           rcrows  		= 0;
		int			    trows 		= 0;
		int           srows   		= 0;

		String        order_by  = getSeriesOrderby( rlsCalendarSortPanel.getSortBy().getSelectedItem().toString() );
		String        sort_order= getSeriesSortOrder( rlsCalendarSortPanel.getSortOrder().getSelectedItem().toString() );
		String        start     = tfRlsCalendarFrom.getText().trim();
		String        end       = tfRlsCalendarTo.getText().trim();
		String			  tags			= "";
		Vector<Tag>   vTag	= null;

		Long          offset1 	 = ( rlsCalendarPage - 1 ) * 1000L;
		Long          offset2   = ( curRlsCalendarOffset - 1 ) * 1000L;

		DefaultListModel<String> listTagModel = rlsCalendarTagPanel.getListModel();
		FredTreeUI               trTag        = rlsCalendarTagPanel.getTree();

		Long          release_id;
		int           trigger;

		public ReleaseCalendarWorker( Long _release_id, int _trigger ) {
			release_id= _release_id;
			trigger	 	= _trigger;

			if ( release_id == -1 ) {
				rlsCalendarSubPanel1.setVisible(true);
				rlsCalendarSubPanel2.setVisible(false);
			}
			else {
				rlsCalendarSubPanel1.setVisible(false);
				rlsCalendarSubPanel2.setVisible(true);
			}

		 	if( trigger == 1 ) {
				checkRlsCalendarButton();
				return;
			}
			else if( trigger == 2
			      || trigger == 3
			      || trigger == 6         )
		 	{
				if ( start.equals("") ) {
					start	=  null;
				} else {
					start	= StrUtil.processDate( start, false );
					if ( start == null ) {
						JOptionPane.showMessageDialog( stFrame, Resource.getUIEX("FRED_MSGBOX_INVALID_DATE"), "Stata", Utils.JOptionErrorType() );
						return;
					}
				}
				if ( end.equals("") ) {
					end	=  null;
				} else {
	 				end	= StrUtil.processDate( end, true );
					if ( end == null ) {
						JOptionPane.showMessageDialog( stFrame, Resource.getUIEX("FRED_MSGBOX_INVALID_DATE"), "Stata", Utils.JOptionErrorType() );
						return;
					}
				}
		 	}

			tags	= "";
			if( trigger == 2
			 || trigger == 4   ) {  listTagModel.removeAllElements(); }

			if( trigger == 5
			 || trigger == 7   ) {
   			trows= listTagModel.size();

   			if ( trows > 0 ) {
   				for(int i = 0; i < trows; i++) {
   					if ( i == 0 ) { tags  = listTagModel.getElementAt(i);                  }
   					else          { tags += ";"+listTagModel.getElementAt(i);              }
   				}
   			}
        }
			if( tags.length() == 0 ) { tags  = null; }

			lblStatus.setText("Working...");
			tblRlsCalendarSeries.setTableData( (String[][])null, 0 );
		}

		@Override
		protected Object doInBackground() throws Exception {
			if( trigger == 1 ) return null;

			vRlsCalendar.clear();
			if ( trigger != 2
			 &&  trigger != 3
			 &&  trigger != 6       ) {

				rlsCalendarSeriesTotal = Fred2Stata._getReleaseSeries2  ( release_id, 1000L, offset1, order_by, sort_order, tags, vRlsCalendar );
				if ( rlsCalendarSeriesTotal < 0 ) { return null; }

				if ( rlsCalendarSeriesTotal > 0 )  {
					if ( trigger != 7   ) {
						vTag = new Vector<Tag>(1000);
						Fred2Stata._getReleaseTag2( release_id, tags, null, 1000L, 0L, "series_count", "desc", vTag );
					}
				}

			} else {
				rlsCalendarTotal       = Fred2Stata._getReleaseCalendar2( start,   end,   1000L, offset2, null, null, false, vRlsCalendar );
				if ( rlsCalendarTotal < 0 ) { return null; }
			}

			return null;
		}

		@Override
		protected void done() {
			if( trigger == 1 ) return;

			if ( trigger != 2
			 &&  trigger != 3
			 &&  trigger != 6 		 ) {
				if  ( rlsCalendarSeriesTotal > 0 ) {

					srows= vRlsCalendar.size();
					data=new String[srows][3];
					for (int i=0; i<srows; i++) {
						data[i][0]= ((Series)vRlsCalendar.get(i)).getId();
						data[i][1]= ((Series)vRlsCalendar.get(i)).getTitle();
						data[i][2]= ((Series)vRlsCalendar.get(i)).getLast_updated();
					}
					tblRlsCalendarSeries.setTableData(data, rlsCalendarPage-1);
					rlsCalendarSeriesPagePanel.setTotal( rlsCalendarSeriesTotal );
					rlsCalendarTotal = 0;

					if ( trigger != 7             ) {
						trTag.updateView( vTag );
						vTag.clear();
					}
					lblStatus.setText("Ready");

				} else if  ( rlsCalendarSeriesTotal < 0 ){
					setErrorStatus((int)rlsCalendarSeriesTotal);
					checkRlsCalendarButton();
					trTag.restore();
					return;
				} else {
					lblStatus.setText("No records found");
					tblRlsCalendarSeries.setTableData((String [][])null, 0);
					trTag.restore();
				}
				checkRlsCalendarButton();
				btnRlsCalendarGo.setEnabled(false);

			} else {
				if ( rlsCalendarTotal < 0 ) {
					setErrorStatus((int)rlsCalendarTotal);
					return;
				}

				rcrows= vRlsCalendar.size();

				if ( rcrows > 0 ) {
					data		= new String[rcrows][2];

					for (int i=0; i<rcrows; i++) {
						data[i][0]= ((Release)vRlsCalendar.get(i)).getRelease_date();
						data[i][1]= ((Release)vRlsCalendar.get(i)).getName();
					}

					tblRlsCalendar.setTableData (data, curRlsCalendarOffset - 1);
					if ( rlsCalendarTotal <= 1000 ) {
						lblRlsCalendarTotal.setText( "Total Releases: "+rlsCalendarTotal);
					} else {
						rlsCalendarPagePanel.setTotal( rlsCalendarTotal );
					}

					rlsCalendarSeriesTotal = 0;
					lblStatus.setText("Ready");

					btnRlsCalendarGo.setEnabled(false);

				} else {
					lblStatus.setText("No records found");
					tblRlsCalendar.setTableData((String [][])null, 0);

					rlsCalendarPagePanel.setTotal(0);
					lblRlsCalendarTotal.setText( "Total Releases: 0");

					btnRlsCalendarGo.setEnabled(false);
				}
				checkRlsCalendarButton();
			}

			super.done();
		}
	}


	private void updateImport() {
		int totalRecords	= 0;

		totalRecords = vImport.size();

                if ( totalRecords == 0 ) return;

		String [][]data=new String[totalRecords][2];
		for (int i=0; i<totalRecords; i++) {
			data[i][0]= vImport.get(i).getTitle();
			data[i][1]= vImport.get(i).getId();
		}
		tblImport.setTableData (data, 0);
	}



	public boolean checkExistSeries(String id) {
		for(int i = 0; i < vImport.size(); i++) {
			if ( vImport.get(i).getId().equals( id ) ) { return true; }
		}
		return false;
	}

	public void addSeriesToImport(Vector vAdd, int []vIndex) {
		int size = vIndex.length;

		if (vImport.size() >= 1000) {
			lblStatus.setText("Warning: series not added. Only 1000 series may be imported at once.");
			return;
		}
		for (int i=0; i<size; i++) {
			if ( checkExistSeries( ((Series)vAdd.get(vIndex[i])).getId() ) ) continue;
			if (vImport.size() >= 1000) {
				lblStatus.setText("Warning: not all series added. Only 1000 series may be imported at once.");
				return;
			}
			vImport.add( (Series)vAdd.get(vIndex[i]) );
		}
		lblStatus.setText("Ready");
	}

    private String getImportSeries() {
		String ret = "";
		if ( tblImport.getMainTable().getSelectedRowCount()== 0)
			for (int i=0; i<vImport.size(); i++) {
				if(i != 0) ret+= " ";
				ret+= vImport.get(i).getId();
			}
		else {
		    int []selected = tblImport.getMainTable().getSelectedRows();
		    for( int i =0; i < selected.length; i++) {
				if(i != 0) ret+= " ";
				ret += vImport.get(selected[i]).getId();
		    }
		}
		return ret;
    }

	private void showCalendarPopup(JComponent parent) {
		JPopupMenu menu = new JPopupMenu();
		DatePanel datePanel = new DatePanel(menu, parent);
		menu.add(datePanel);
		menu.show(parent, 0, parent.getHeight());
		datePanel.grabFocus();
	}

	public void catRefresh() {
		navCategory.removeAll();

		for (int i=0; i<vNavCategory.size(); i++)
			navCategory.add( (JLabel)vNavCategory.get(i) );

		SwingUtilities.updateComponentTreeUI(navCategory);
	}

	public void clickNavCategory(String lblText) {
		int size = vNavCategory.size();
		int index = 0;

		for(int i = 0; i < size; i++) {
			if ( vNavCategory.get(i).getLableText().equals(lblText)) {
				index = i;
				break;
			}
		}

		NavigationLabel nl = vNavCategory.get(index);
		int trigger= nl.getTrigger();
		long cid   = nl.getId();

		for (int i=size-1; i>index; i--) { vNavCategory.removeElementAt(i); }

		catRefresh();

		if ( cid == 0 ) {
			tabAction.setTab(2);
			tabAction.setCategoryId(cid);
			tabAction.setCategoryName("Categories");
			tabAction.setTrigger(trigger);
			tabAction.doTask();
		} else if ( lblText.length() > 0 ) {
			tabAction.setTab(2);
			tabAction.setCategoryId(cid);
			tabAction.setCategoryName(lblText.substring(2));  // drop the two-character label prefix
			tabAction.setTrigger(trigger);
			tabAction.doTask();
		} else {
			tabAction.setTab(2);
			tabAction.setCategoryId(cid);
			tabAction.setCategoryName("Categories");
			tabAction.setTrigger(trigger);
			tabAction.doTask();
		}
	}


	public void rlsRefresh() {
		navRelease.removeAll();

		for (int i=0; i<vNavRelease.size(); i++)
			navRelease.add( (JLabel)vNavRelease.get(i) );

		SwingUtilities.updateComponentTreeUI(navRelease);
	}


	public void clickNavRelease(String lblText) {
		int size = vNavRelease.size();
		int index = 0;

		for(int i = 0; i < size; i++) {
			if ( vNavRelease.get(i).getLableText().equals(lblText)) {
				index = i;
				break;
			}
		}

		NavigationLabel nl = vNavRelease.get(index);
		int trigger= nl.getTrigger();
		long rid   = nl.getId();

		for (int i=size-1; i>index; i--) { vNavRelease.removeElementAt(i); }

		rlsRefresh();

		if( trigger == 3 )  { return; }

		curReleaseId = rid;

		tabAction.setTab(3);
		tabAction.setReleaseId(rid);
		tabAction.setTrigger(trigger);
		tabAction.doTask();

	}

	public void srcRefresh() {
		navSource.removeAll();

		for (int i=0; i<vNavSource.size(); i++)
			navSource.add( (JLabel)vNavSource.get(i) );

		SwingUtilities.updateComponentTreeUI(navSource);
	}
	public void clickNavSource(String lblText) {
		int size = vNavSource.size();
		int index = 0;

		for(int i = 0; i < size; i++) {
			if ( vNavSource.get(i).getLableText().equals(lblText)) {
				index = i;
				break;
			}
		}

		NavigationLabel nl = vNavSource.get(index);
		int trigger= nl.getTrigger();
		long sid   = nl.getId();
		int sourcePane = nl.getSourcePane();

		for (int i=size-1; i>index; i--) { vNavSource.removeElementAt(i); }

		srcRefresh();

		if ( trigger == 4 ) return;

		curSourceId   = sid;
		curSourcePane = sourcePane;

		tabAction.setTab(4);
		tabAction.setSourceId(sid);
		tabAction.setTrigger(trigger);
		tabAction.doTask();
	}

	public void rlsCalendarRefresh() {
		navRlsCalendar.removeAll();

		for (int i=0; i<vNavRlsCalendar.size(); i++)
			navRlsCalendar.add( (JLabel)vNavRlsCalendar.get(i) );

		SwingUtilities.updateComponentTreeUI(navRlsCalendar);
	}

	public void clickNavRlsCalendar(String lblText) {
		int size = vNavRlsCalendar.size();
		int index = 0;

		for(int i = 0; i < size; i++) {
			if ( vNavRlsCalendar.get(i).getLableText().equals(lblText)) {
				index = i;
				break;
			}
		}

		NavigationLabel nl = vNavRlsCalendar.get(index);
		int trigger= nl.getTrigger();
		long rcid  = nl.getId();

		for (int i=size-1; i>index; i--) { vNavRlsCalendar.removeElementAt(i); }

		rlsCalendarRefresh();

		if ( trigger == 4 ) return;
		curRlsCalendarId = rcid;

		tabAction.setTab(5);
		tabAction.setRCalendarId(rcid);
		tabAction.setTrigger(trigger);
		tabAction.doTask();
	}

	class NavigationLabel extends JLabel {
		private int trigger;
		private long id;
		private int sourcePane;
		private String lblText;

		public NavigationLabel(String text) {
			super();

			setText("<html><a href=\\\"\\\" style=\\\"text-decoration:none;\\\">"+text+"</a></html>");
			lblText = text;
		}

		public void setTrigger (int trigger)  	{ this.trigger 		=   trigger; }
		public int getTrigger ()              	{ return                trigger; }

		public void setId      (long rid)      	{ id 				=      rid; }
		public long getId      ()            	{ return                     id; }

		public void setSourcePane(int sid)    { sourcePane 	= sid; }
		public int getSourcePane()            { return        sourcePane; }

		public String getLableText()          { return        lblText; }

	}

	class NavLabelMouseListener extends MouseAdapter {
		private int tab;
		private NavigationLabel nl;
		public NavLabelMouseListener(int _tab, NavigationLabel _nl) {
			tab = _tab;
			nl = _nl;
		}
		public void mouseEntered( MouseEvent me ) {
			if ( tab == 2 ) navCategory.setCursor(  new Cursor(Cursor.HAND_CURSOR)    );
			else if ( tab == 3 ) navRelease.setCursor( new Cursor(Cursor.HAND_CURSOR) );
			else if ( tab == 4 ) navSource.setCursor(  new Cursor(Cursor.HAND_CURSOR) );
			else                navRlsCalendar.setCursor( new Cursor(Cursor.HAND_CURSOR)          );
		}
		public void mouseExited( MouseEvent me ) {
			if ( tab == 2 ) navCategory.setCursor(  new Cursor(Cursor.DEFAULT_CURSOR) );
			else if ( tab == 3 ) navRelease.setCursor(  new Cursor(Cursor.DEFAULT_CURSOR) );
			else if ( tab == 4 ) navSource.setCursor(   new Cursor(Cursor.DEFAULT_CURSOR) );
			else                navRlsCalendar.setCursor(  new Cursor(Cursor.DEFAULT_CURSOR)      );
		}
		public void mousePressed( MouseEvent me ) {
			if ( tab == 2 ) clickNavCategory(nl.getLableText());
			else if ( tab == 3 ) clickNavRelease(nl.getLableText());
			else if ( tab == 4 ) clickNavSource(nl.getLableText());
			else                clickNavRlsCalendar(nl.getLableText());
		}
	}

}
