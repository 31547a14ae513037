package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class FredMainUI{

	//GUI declare
	private FredTableUI tblCategory=null;
	private FredTableUI tblCategorySeries=null;
	private TagPanel categoryTagPanel=null;

	private FredTableUI tblRelease=null;
	private JLabel lblReleaseTotal=null;

	private FredTableUI tblReleaseSeries=null;
	private TagPanel releaseTagPanel=null;

	private FredTableUI tblSource=null;
	private JLabel lblSourceTotal=null;

	private FredTableUI tblSourceRelease=null;
	private JLabel lblSourceReleaseTotal=null;

	private FredTableUI tblSourceSeries=null;
	private TagPanel sourceTagPanel=null;

	private JLabel lblStatus=null;

	private JPanel releaseSubPanel1=null;
	private JPanel releaseSubPanel2=null;

	private JPanel sourceSubPanel1=null;
	private JPanel sourceSubPanel2=null;
	private JPanel sourceSubPanel3=null;

	private JButton btnCategoryGo=null;
	private JButton btnReleaseGo=null;
	private JButton btnSourceGo=null;

	//data declare
	private Vector<Category> vCategory=null;
	private Vector<Series> vCategorySeries=null;
	private long categorySeriesTotal=0;

	private Vector vRelease=null;
	private long releaseSeriesTotal=0;

	private PagePanel categoryPagePanel=null;
	private PagePanel releasePagePanel=null;
	private PagePanel sourcePagePanel=null;

	private SortPanel categorySortPanel=null;
	private SortPanel releaseSortPanel=null;
	private SortPanel sourceSortPanel=null;

	private Vector vSource=null;
	private long sourceSeriesTotal=0;

	private int categoryPage=1;
	private int releasePage=1;
	private int sourcePage=1;

	private long curCategoryId=0;
	private boolean endCategory=false;

	private long lastCategoryId=-1;

	private int curSourcePane=1;


	class CategoryWorker extends SwingWorker<Object, Object>{
		String[][] data=null;
		int status=0;

		int crows=0;//category.size()
		int trows=0;//treenode.size()
		int srows=0;//series.size()

		String order_by=getSeriesOrderby(categorySortPanel.getSortBy().getSelectedItem().toString());
		String sort_order=getSeriesSortOrder(categorySortPanel.getSortOrder().getSelectedItem().toString());

		final Long offset=(long) (categoryPage-1)*1000;

		String tags="";
		Vector<Tag> vTag=null;
		DefaultListModel<String> listTagModel=categoryTagPanel.getListModel();
		FredTreeUI trTag=categoryTagPanel.getTree();

		int trigger=0;
		long category_id;
		String category_name;
		boolean hasRelated=false;

		public CategoryWorker(long category_id, String category_name, int trigger){
			this.trigger=trigger;
			this.category_id=category_id;
			this.category_name=category_name;

			crows=vCategory.size();
			if(trigger==1&&crows>0){//double click
				checkCategoryButton();
				lblStatus.setText("Ready");
				return;
			}

			if(trigger==1||trigger==2){//going down
				listTagModel.removeAllElements();
			}else{//get series by tag order by series_count desc Limit 1000...
				trows=listTagModel.size();
				if(trows>0){
					for(int i=0;i<trows;i++){
						if(i==0){
							tags=listTagModel.getElementAt(i);
						}else{
							tags+=";"+listTagModel.getElementAt(i);
						}
					}
				}
			}

			if(tags.length()==0){
				tags=null;
			}

			lblStatus.setText("Working...");
		}

		@Override
		protected Object doInBackground() throws Exception {
			if(trigger==1&&crows>0){//double click
				return null;
			}

			//down
			if(trigger==1||trigger==2){
				//get category's children
				Vector<Category> vTempCategory=new Vector<Category>(200);
				status=Fred2Stata._getCategoryChildren2(category_id, vTempCategory);
				if(status>0){
					return null;
				}
				crows=vTempCategory.size();
				if(crows>0){
					vCategory.clear();
					for(int i=0;i<crows;i++){
						vCategory.add(i, vTempCategory.get(i));
					}

					endCategory=false;
					hasRelated=false;
				}else{
					status=Fred2Stata._getCategoryRelated2(category_id, vTempCategory);

					if(status>0){
						return null;
					}
					crows=vTempCategory.size();
					if(crows>0){
						vCategory.clear();
						for(int i=0;i<crows;i++){
							vCategory.add(i, vTempCategory.get(i));
						}

						endCategory=false;
						hasRelated=true;
					}else{
						endCategory=true;
					}
				}

				vTempCategory.clear();
			}

			curCategoryId=category_id;
			vCategorySeries.clear();
			if(hasRelated==false){
				categorySeriesTotal=Fred2Stata._getCategorySeries2(category_id, (long)1000, offset, order_by, sort_order, tags, vCategorySeries);

				if(categorySeriesTotal<0){
					return null;
				}

				srows=vCategorySeries.size();
				if(srows>0&&trigger!=3){
					vTag=new Vector<Tag>(1000);
					Fred2Stata._getCategoryTag2(category_id, tags, null, 1000L, 0L, "series_count", "desc", vTag);
				}
			}

			return null;
		}

		@Override
		protected void done(){
			if(trigger==1||trigger==2){
				if(status>0){
					setErrorStatus(0-status);
					return;
				}

				if(crows>0){
					data=new String[crows][1];
					for(int i=0;i<crows;i++){
						data[i][0]=vCategory.get(i).getName();
					}

					tblCategory.setTableData(data, 0);
					tblCategory.getMainTable().getTableHeader().getColumnModel().getColumn(0).setHeaderValue(category_name);
					tblCategory.getMainTable().getTableHeader().repaint();
				}

				btnCategoryGo.setEnabled(false);
			}

			if(categorySeriesTotal<0){
				setErrorStatus((int)categorySeriesTotal);
				checkCategoryButton();
				trTag.restore();
				return;
			}

			srows=vCategorySeries.size();
			if(srows>0){
				data=new String[srows][3];
				for(int i=0;i<srows;i++){
					data[i][0]=vCategorySeries.get(i).getId();
					data[i][1]=vCategorySeries.get(i).getTitle();
					data[i][2]=vCategorySeries.get(i).getFrequency();
				}

				tblCategorySeries.setTableData(data, categoryPage-1);
				categoryPagePanel.setTotal(categorySeriesTotal);

				if(trigger!=3&&trigger!=1){
					trTag.updateView(vTag);
					vTag.clear();
				}
			}else{
				tblCategorySeries.setTableData((String[][])null, 0);
				trTag.restore();
			}

			lblStatus.setText("Ready");

			checkCategoryButton();

			lastCategoryId=category_id;

			super.done();
		}
	}

	class ReleaseWorker extends SwingWorker<Object, Object>{
		//get release data when tableData=null and dbclk on trees' node
		String[][] data=null;

		int status=0;

		int rrows=0;//release.size()
		int trows=0;//treenode.size()
		int srows=0;//series.size()

		String tags="";
		Long release_id;
		int trigger=0;//1,2- get releases, otherwise get the release's series

		Long offset=(long) (releasePage-1)*1000;

		String order_by=getSeriesOrderby(releaseSortPanel.getSortBy().getSelectedItem().toString());
		String sort_order=getSeriesSortOrder(releaseSortPanel.getSortOrder().getSelectedItem().toString());

		Vector<Tag> vTag=null;
		DefaultListModel<String> listTagModel=releaseTagPanel.getListModel();
		FredTreeUI trTag=releaseTagPanel.getTree();


		public ReleaseWorker(Long release_id, int trigger){
			this.release_id=release_id;
			this.trigger=trigger;

			if(release_id==-1){
				releaseSubPanel1.setVisible(true);
				releaseSubPanel2.setVisible(false);
			}else{
				releaseSubPanel1.setVisible(false);
				releaseSubPanel2.setVisible(true);

				checkReleaseButton();
			}

			if(trigger==1&&vRelease.size()>0){//dbclk, without getting data from web
				lblStatus.setText("Ready");
				return;
			}

			if(trigger==1||trigger==2||trigger==3){
				listTagModel.removeAllElements();
			}else{//dbclk, do the searching
				trows=listTagModel.size();
				if(trows>0){
					for(int i=0;i<trows;i++){
						if(i==0){
							tags=listTagModel.getElementAt(i);
						}else{
							tags+=";"+listTagModel.getElementAt(i);
						}
					}
				}
			}

			if(tags.length()==0){
				tags=null;
			}

			lblStatus.setText("Working...");
			tblReleaseSeries.setTableData((String[][])null, 0);
		}

		@Override
		protected Object doInBackground() throws Exception {
			if(trigger==1&&vRelease.size()>0){//dbclk- >go back
				return null;
			}

			vRelease.clear();
			
			if(trigger==1||trigger==2){//dbclk +go
				status= Fred2Stata._getReleases2(1000L, 0L, "name", "asc", vRelease);

				if(status>0){
					return null;
				}
			}else{
				releaseSeriesTotal= Fred2Stata._getReleaseSeries2(release_id, 1000L, offset, order_by, sort_order, tags, vRelease);

				if(releaseSeriesTotal<0){
					return null;
				}
				if(releaseSeriesTotal>0&&trigger!=4){
					vTag=new Vector<Tag>(1000);

					Fred2Stata._getReleaseTag2(release_id, tags, null, 1000L, 0L, "series_count", "desc", vTag);
				}
			}
			return null;
		}

		@Override
		protected void done(){
			if(trigger==1||trigger==2){//dbclk- STATUS ONLY
				if(status>0){
					setErrorStatus(0-status);
					return;
				}

				if(releaseSeriesTotal>0){
					return;
				}
				rrows=vRelease.size();
				if(rrows>0){
					data= new String[rrows][1];
					for(int i=0;i<rrows;i++){
						data[i][0]=((Release)vRelease.get(i)).getName();
					}

					tblRelease.setTableData(data, 0);
					lblReleaseTotal.setText(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL")+rrows);
					releaseSeriesTotal=0;
					lblStatus.setText("Ready");

					btnReleaseGo.setVisible(true);
					btnReleaseGo.setEnabled(false);
				}else{

					lblStatus.setText("No records found");

					btnReleaseGo.setVisible(false);
					btnReleaseGo.setEnabled(false);
				}
			}else{
				if(releaseSeriesTotal>0){
					srows=vRelease.size();
					data= new String[srows][3];
					for(int i=0;i<srows;i++){
						data[i][0]=((Series)vRelease.get(i)).getId();
						data[i][1]=((Series)vRelease.get(i)).getTitle();
						data[i][2]=((Series)vRelease.get(i)).getFrequency();
					}
					tblReleaseSeries.setTableData(data, releasePage-1);
					releasePagePanel.setTotal(releaseSeriesTotal);

					if(trigger!=4){//dbclk, do not iniTree
						trTag.updateView(vTag);
						vTag.clear();
					}

					lblStatus.setText("Ready");
				}else{//zero or Error
					if(releaseSeriesTotal<0){
						setErrorStatus((int)releaseSeriesTotal);
						checkReleaseButton();
						trTag.restore();
						return;
					}

					lblStatus.setText("No records found");
					tblReleaseSeries.setTableData((String[][])null, 0);

					trTag.restore();
				}

				checkReleaseButton();
				btnReleaseGo.setVisible(false);
				btnReleaseGo.setEnabled(false);
			}

			super.done();
		}
	}

	class SourceWorker extends SwingWorker<Object, Object>{

		//get source data when tableData=null and dbclk on trees' node
		String[][] data=null;
		int status=0;
		int srows=0;//source.size()
		int trows=0;//treenode.size()
		int rrows=0;//source release.size()
		int serows=0;//series.size()
		String tags="";
		Long source_id;
		int trigger=0;//tree 1,2, source release 3, release od 4, series dbclk 5

		String order_by=getSeriesOrderby(sourceSortPanel.getSortBy().getSelectedItem().toString());
		String sort_order=getSeriesSortOrder(sourceSortPanel.getSortOrder().getSelectedItem().toString());

		Long offset=(long) (sourcePage-1)*1000;

		Vector<Tag> vTag=null;
		DefaultListModel<String> listTagModel=sourceTagPanel.getListModel();
		FredTreeUI trTag=sourceTagPanel.getTree();

		public SourceWorker(Long source_id, int trigger){
			this.trigger=trigger;
			this.source_id=source_id;

			if(curSourcePane==1){
				sourceSubPanel1.setVisible(true);
				sourceSubPanel2.setVisible(false);
				sourceSubPanel3.setVisible(false);
			}else if(curSourcePane==2){
				sourceSubPanel1.setVisible(false);
				sourceSubPanel2.setVisible(true);
				sourceSubPanel3.setVisible(false);
			}else{
				sourceSubPanel1.setVisible(false);
				sourceSubPanel2.setVisible(false);
				sourceSubPanel3.setVisible(true);

				checkSourceButton();
			}

			//back to source list
			if(trigger==1&&vSource.size()>0){//double click, without getting data from web
				checkSourceButton();
				lblStatus.setText("Ready");
				return;
			}

			if(trigger==1||trigger==2||trigger==3||trigger==4){//dbclk  do NOT do the searching
				listTagModel.removeAllElements();
			}else{//dbclk, do the searching- get source series
				trows=listTagModel.size();
				if(trows>0){
					for(int i=0;i<trows;i++){
						if(i==0){
							tags=listTagModel.getElementAt(i);
						}else{
							tags+=";"+listTagModel.getElementAt(i);
						}
					}
				}
			}

			if(tags.length()==0){
				tags=null;
			}

			lblStatus.setText("Working...");
			tblSourceSeries.setTableData((String[][])null, 0);
		}

		@Override
		protected Object doInBackground() throws Exception {
			if(trigger==1&&vSource.size()>0){//dbclk- >go back
				return null;
			}

			vSource.clear();

			if(trigger==1||trigger==2){//dbclk +go
				//get source
				status= Fred2Stata._getSources2(1000L, 0L, "name", "asc", vSource);

				if(status>0){
					return null;
				}
			}else{
				if(trigger==3){
					status=Fred2Stata._getSourceReleases2(source_id, 1000L, 0L, null, null, vSource);

					if(status>0){
						return null;
					}
				}else{
					//get source series
					sourceSeriesTotal= Fred2Stata._getReleaseSeries2(source_id, 1000L, offset, order_by, sort_order, tags, vSource);

					if(sourceSeriesTotal<0){
						return null;
					}

					serows=vSource.size();
					if(serows>0&&trigger!=5){
						vTag=new Vector<Tag>(1000);

						Fred2Stata._getReleaseTag2(source_id, tags, null, 1000L, 0L, "series_count", "desc", vTag);
					}
				}

			}
			return null;
		}

		@Override
		protected void done(){
			if(trigger==1||trigger==2){//dbclk- STATUS ONLY
				if(status>0){
					setErrorStatus(0-status);
					return;
				}

				if(curSourcePane==2||curSourcePane==3){
					return;
				}

				srows=vSource.size();
				if(srows>0){
					data= new String[srows][1];
					for(int i=0;i<srows;i++){
						data[i][0]=((Source)vSource.get(i)).getName();
					}

					tblSource.setTableData(data, 0);
					lblSourceTotal.setText(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL")+srows);
					sourceSeriesTotal=0;
					lblStatus.setText("Ready");

					btnSourceGo.setEnabled(false);
					btnSourceGo.setVisible(true);
				}else{

					lblStatus.setText("No records found");
					btnSourceGo.setEnabled(false);
					btnSourceGo.setVisible(false);
				}

			}else{
				if(trigger==3){
					if(status>0){
						setErrorStatus(0-status);
						return;
					}

					rrows=vSource.size();
					if(rrows>0){
						data= new String[rrows][1];
						for(int i=0;i<rrows;i++){
							data[i][0]=((Release)vSource.get(i)).getName();
						}

						tblSourceRelease.setTableData(data, 0);
						lblSourceReleaseTotal.setText(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL")+rrows);
						sourceSeriesTotal=0;
						lblStatus.setText("Ready");

						btnSourceGo.setEnabled(false);
						btnSourceGo.setVisible(true);
					}else{

						lblStatus.setText("No records found");
						btnSourceGo.setEnabled(false);
						btnSourceGo.setVisible(false);
					}
				}else{
					if(serows>0){
						data= new String[serows][3];
						for(int i=0;i<serows;i++){
							data[i][0]=((Series)vSource.get(i)).getId();
							data[i][1]=((Series)vSource.get(i)).getTitle();
							data[i][2]=((Series)vSource.get(i)).getFrequency();
						}
						tblSourceSeries.setTableData(data, sourcePage-1);
						sourcePagePanel.setTotal(sourceSeriesTotal);

						if(trigger!=5){
							trTag.updateView(vTag);
							vTag.clear();
						}

						lblStatus.setText("Ready");
					}else{//zero or Error
						if(sourceSeriesTotal<0){
							setErrorStatus((int)sourceSeriesTotal);
							trTag.restore();
							return;
						}

						lblStatus.setText("No records found");
						tblSourceSeries.setTableData((String[][])null, 0);

						trTag.restore();

					}
					checkSourceButton();
					btnSourceGo.setEnabled(false);
					btnSourceGo.setVisible(false);
				}
			}
		}
	}

}
