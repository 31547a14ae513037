package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class FredMainUI {
    /**
     * JComponents on searchTabPanel
     */
    private JTextField tfSeriesKeywords;
    private JRadioButton rdbtnSeriesId;
    private TagPanel searchTagPanel;
    private SortPanel searchSortPanel;
    private PagePanel searchPagePanel;
    private FredTableUI tblSearchSeries;
    /**
     * JComponents on categoryTabPanel
     */
    private TagPanel categoryTagPanel;
    private PagePanel categoryPagePanel;
    /**
     * JComponents on releaseTabPanel
     */
    private TagPanel releaseTagPanel;
    private PagePanel releasePagePanel;
    /**
     * JComponents on sourceTabPanel
     */
    private TagPanel sourceTagPanel;
    private PagePanel sourcePagePanel;
    /**
     * JComponents on rlsCalendarTabPanel
     */
    private TagPanel rlsCalendarTagPanel;
    private PagePanel rlsCalendarPagePanel;
    private JLabel lblStatus;

    private TabAction tabAction;
    private Vector<Series> vSearchSeries;
    private long searchSeriesTotal = 0;

    /**
     * Page id for each tab.
     */
    private int searchPage = 1;
    private int categoryPage = 1;
    private int releasePage = 1;
    private int sourcePage = 1;
    private int rlsCalendarPage = 1;

    /**
     * Current selected filter id
     */
    private long curCategoryId = 0;
    private long curReleaseId = -1;
    private long curSourceId = -1;
    private long curRlsCalendarId = -1;

    private JPopupMenu createTagFilterRightClickMenu(final int tab) {
        JPopupMenu popup = new JPopupMenu();
        final int[] selTagFilters;
        final int selSize;
        if (tab == 1) {
            selTagFilters = searchTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }
        else if (tab == 2) {
            selTagFilters = categoryTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }
        else if (tab == 3) {
            selTagFilters = releaseTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }
        else if (tab == 4) {
            selTagFilters = sourceTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }
        else {
            selTagFilters = rlsCalendarTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }

        JMenuItem item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_REMOVE_FROM_FILTER"));
        item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (tab == 1) {
                        for (int i = selSize - 1; i >= 0; i--) {
                            searchTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        searchPage = 1;
                        tabAction.setTab(1);
                        tabAction.setTrigger(3);
                        tabAction.doTask();
                        searchPagePanel.setCurrentPage(searchPage);
                        searchTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == 2) {
                        for (int i = selSize - 1; i >= 0; i--) {
                            categoryTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        categoryPage = 1;
                        tabAction.setTab(2);
                        tabAction.setCategoryId(curCategoryId);
                        tabAction.setCategoryName("");
                        tabAction.setTrigger(4);
                        tabAction.doTask();
                        categoryPagePanel.setCurrentPage(categoryPage);
                        categoryTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == 3) {
                        for (int i = selSize - 1; i >= 0; i--) {
                            releaseTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        releasePage = 1;
                        tabAction.setTab(3);
                        tabAction.setReleaseId(curReleaseId);
                        tabAction.setTrigger(5);
                        tabAction.doTask();
                        releasePagePanel.setCurrentPage(releasePage);
                        releaseTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == 4) {
                        for (int i = selSize - 1; i >= 0; i--) {
                            sourceTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        sourcePage = 1;
                        tabAction.setTab(4);
                        tabAction.setSourceId(curSourceId);
                        tabAction.setTrigger(6);
                        tabAction.doTask();
                        sourcePagePanel.setCurrentPage(sourcePage);
                        sourceTagPanel.checkDeleteEnabled();
                    }
                    else {
                        for (int i = selSize - 1; i >= 0; i--) {
                            rlsCalendarTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        rlsCalendarPage = 1;
                        tabAction.setTab(5);
                        tabAction.setRCalendarId(curRlsCalendarId);
                        tabAction.setTrigger(5);
                        tabAction.doTask();
                        rlsCalendarPagePanel.setCurrentPage(rlsCalendarPage);
                        rlsCalendarTagPanel.checkDeleteEnabled();
                    }
                }
            });

        boolean enabled = false;
        if (selSize > 0) enabled = true;
        item.setEnabled(enabled);
        popup.add(item);

        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_REMOVE_ALL"));
        item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (tab == 1) {
                        searchTagPanel.getListModel().removeAllElements();
                        searchPage = 1;
                        tabAction.setTab(1);
                        tabAction.setTrigger(3);
                        tabAction.doTask();
                        searchPagePanel.setCurrentPage(searchPage);
                        searchTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == 2) {
                        categoryTagPanel.getListModel().removeAllElements();
                        categoryPage = 1;
                        tabAction.setTab(2);
                        tabAction.setCategoryId(curCategoryId);
                        tabAction.setCategoryName("");
                        tabAction.setTrigger(4);
                        tabAction.doTask();
                        categoryPagePanel.setCurrentPage(categoryPage);
                        categoryTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == 3) {
                        releaseTagPanel.getListModel().removeAllElements();
                        releasePage = 1;
                        tabAction.setTab(3);
                        tabAction.setReleaseId(curReleaseId);
                        tabAction.setTrigger(5);
                        tabAction.doTask();
                        releasePagePanel.setCurrentPage(releasePage);
                        releaseTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == 4) {
                        sourceTagPanel.getListModel().removeAllElements();
                        sourcePage = 1;
                        tabAction.setTab(4);
                        tabAction.setSourceId(curSourceId);
                        tabAction.setTrigger(6);
                        tabAction.doTask();
                        sourcePagePanel.setCurrentPage(sourcePage);
                        sourceTagPanel.checkDeleteEnabled();
                    }
                    else {
                        rlsCalendarTagPanel.getListModel().removeAllElements();
                        rlsCalendarPage = 1;
                        tabAction.setTab(5);
                        tabAction.setRCalendarId(curRlsCalendarId);
                        tabAction.setTrigger(5);
                        tabAction.doTask();
                        rlsCalendarPagePanel.setCurrentPage(rlsCalendarPage);
                        rlsCalendarTagPanel.checkDeleteEnabled();
                    }
                }
            });
        item.setEnabled(true);
        popup.add(item);

        return popup;
    }

    private String getSeriesOrderby(String order) {
        String ret = "popularity";
        if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_UPDATED"))) {
            ret = "last_updated";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_ID"))) {
            ret = "series_id";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_TITLE"))) {
            ret = "title";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_FREQ"))) {
            ret = "frequency";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_OBSEND"))) {
            ret = "observation_end";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_OBSSTRT"))) {
            ret = "observation_start";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_UNITS"))) {
            ret = "units";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_SEASADJ"))) {
            ret = "seasonal_adjustment";
        }
        else {
            ret = "popularity";
        }

        return ret;
    }

    public String getSeriesSortOrder(String sorder) {
        String ret = "asc";
        if (sorder.equals(Resource.getUIEX("FRED_MAIN_SORT_ORDER_DESCEND"))) {
            ret = "desc";
        }
        return ret;
    }

    public void setErrorStatus(int status) {
        if (status == -6111 || status == -6107) {
            lblStatus.setText(Resource.getUIEX("FRED_MAIN_COMMUNICATION_ERROR"));
        } else if (status == -6114) {
            lblStatus.setText(Resource.getUIEX("FRED_MAIN_CONNECTION_TIMEOUT"));
        } else if (status == -6112) {
            lblStatus.setText(Resource.getUIEX("FRED_MAIN_FRED_KEY_INVALID"));
        }
    }

    class SearchWorker extends SwingWorker<Object, Object> {
        String search_text = tfSeriesKeywords.getText().trim();
        String search_type = "full_text";
        final Long limit = 1000L;
        String order_by = getSeriesOrderby(searchSortPanel.getSortBy().getSelectedItem().toString());
        String sort_order = getSeriesSortOrder(searchSortPanel.getSortOrder().getSelectedItem().toString());
        String[][] data;
        int trows = 0;
        int srows = 0;
        String tags = "";
        Long offset = (searchPage - 1) * limit;
        DefaultListModel<String> listTagModel = searchTagPanel.getListModel();
        Vector<Tag> vTag = null;
        FredTreeUI trTag = searchTagPanel.getTree();
        int trigger;

        public SearchWorker(int trigger) {
            this.trigger = trigger;
            if (trigger == 1) {
                checkSearchButton();
                return;
            }
            if (rdbtnSeriesId.isSelected()) search_type = "series_id";
            if (trigger != 1 && trigger != 4) {
                trows = listTagModel.size();
                if (trows > 0) {
                    for (int i = 0; i < trows; i++) {
                        if (i == 0) {
                            tags = listTagModel.getElementAt(i);
                        }
                        else {
                            tags = tags + ";" + listTagModel.getElementAt(i);
                        }
                    }
                }
            }
            else {
                /* Update series tag */
                listTagModel.removeAllElements();
            }
            if (tags.length() == 0) tags = null;
            lblStatus.setText("Working...");
        }

        @Override
        protected Object doInBackground() throws Exception {
            if (trigger == 1) {return null;}
            vSearchSeries.clear();
            searchSeriesTotal = Fred2Stata._getSeriesSearch2(search_text,search_type,limit,offset,order_by,sort_order,tags,vSearchSeries);
            if (searchSeriesTotal < 0) return null;
            srows = vSearchSeries.size();
            if (srows > 0 && trigger != 2) {
                vTag = new Vector<Tag>(1000);
                Fred2Stata._getSeriesSearchTag2(search_text,1000L,0L,"series_count","desc",tags,vTag);
            }
            return null;
        }

        @Override
        protected void done() {
            if (trigger == 1) {return;}
            if (searchSeriesTotal < 0) {
                setErrorStatus((int)searchSeriesTotal);
                checkSearchButton();
                trTag.restore();
                return;
            }
            if (srows > 0) {
                data = new String [srows][3];
                for (int i = 0; i < srows; i++) {
                    data[i][0] = vSearchSeries.get(i).getId();
                    data[i][1] = vSearchSeries.get(i).getTitle();
                    data[i][2] = vSearchSeries.get(i).getFrequency();
                }
                tblSearchSeries.setTableData(data, searchPage - 1);
                searchPagePanel.setTotal(searchSeriesTotal);
                if (trigger != 2) {
                    trTag.updateView(vTag);
                    vTag.clear();
                }
                lblStatus.setText("Ready");
            }
            else {
                lblStatus.setText("No records found");
                tblSearchSeries.setTableData((String[][]) null, 0);
                searchPagePanel.setTotal(0L);
                trTag.restore();
            }
            checkSearchButton();
        }
    }
}
