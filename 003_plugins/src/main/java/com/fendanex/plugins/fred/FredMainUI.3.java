package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.ui.UITools;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.tree.TreePath;

public class FredMainUI {
    private StFrame stFrame = null;

    private JPanel rlsCalendarSubPanel1;
    private TagPanel searchTagPanel;
    private PagePanel searchPagePanel;
    private FredTableUI tblSearchSeries;

    private TagPanel categoryTagPanel;
    private PagePanel categoryPagePanel;
    private FredTableUI tblCategorySeries;

    private TagPanel releaseTagPanel;
    private PagePanel releasePagePanel;
    private FredTableUI tblReleaseSeries;

    private TagPanel sourceTagPanel;
    private PagePanel sourcePagePanel;
    private FredTableUI tblSourceSeries;

    private TagPanel rlsCalendarTagPanel;
    private PagePanel rlsCalendarPagePanel, rlsCalendarSeriesPagePanel;
    private JLabel lblRlsCalendarTotal;
    private FredTableUI tblRlsCalendarSeries;

    private FredTableUI tblImport;

    private TabAction tabAction;

    private Vector<Series> vSearchSeries, vCategorySeries;
    private Vector vRelease, vSource, vRlsCalendar;
    private Vector<Series> vImport;
    private long rlsCalendarSeriesTotal = 0, rlsCalendarTotal = 0;
    private int searchPage = 1, categoryPage = 1, releasePage = 1, sourcePage = 1, rlsCalendarPage = 1;
    private int curRlsCalendarOffset = 0;
    private long curCategoryId = 0, curReleaseId = -1, curSourceId = -1, curRlsCalendarId = -1;

    private FredSeriesUI seriesDlg = null;
    private FredImportUI importDlg = null;

    private void checkSearchButton() {
        if (vSearchSeries.size() > 0) searchPagePanel.setAllEnable(); else searchPagePanel.setAllDisable();
        searchPagePanel.setCurrentPage(searchPage);
        searchPagePanel.setDescribeEnabled(tblSearchSeries.getMainTable().getSelectedRowCount() == 1);
        searchPagePanel.setAddEnabled(tblSearchSeries.getMainTable().getSelectedRowCount() >= 1);
    }

    private void checkCategoryButton() {
        if (vCategorySeries.size() > 0) categoryPagePanel.setAllEnable(); else categoryPagePanel.setAllDisable();
            categoryPagePanel.setCurrentPage(categoryPage);
        categoryPagePanel.setDescribeEnabled(tblCategorySeries.getMainTable().getSelectedRowCount() == 1);
        categoryPagePanel.setAddEnabled(tblCategorySeries.getMainTable().getSelectedRowCount() >= 1);
    }

    private void checkReleaseButton() {
        if (vRelease.size() > 0) releasePagePanel.setAllEnable(); else releasePagePanel.setAllDisable();
            releasePagePanel.setCurrentPage(releasePage);
        releasePagePanel.setDescribeEnabled(tblReleaseSeries.getMainTable().getSelectedRowCount() == 1);
        releasePagePanel.setAddEnabled(tblReleaseSeries.getMainTable().getSelectedRowCount() >= 1);
    }

    private void checkSourceButton() {
        if (vSource.size() > 0) sourcePagePanel.setAllEnable(); else sourcePagePanel.setAllDisable();
            sourcePagePanel.setCurrentPage(sourcePage);
        sourcePagePanel.setDescribeEnabled(tblSourceSeries.getMainTable().getSelectedRowCount() == 1);
        sourcePagePanel.setAddEnabled(tblSourceSeries.getMainTable().getSelectedRowCount() >= 1);
    }

    private void checkRlsCalendarButton() {
        if (rlsCalendarSubPanel1.isVisible()) {
            if (rlsCalendarTotal > 1000) {
                rlsCalendarPagePanel.setVisible(true);
                lblRlsCalendarTotal.setVisible(false);
                rlsCalendarPagePanel.setAllEnable();
                rlsCalendarPagePanel.setDescribeVisible(false);
                rlsCalendarPagePanel.setAddVisible(false);
            } else {
                rlsCalendarPagePanel.setVisible(false);
                lblRlsCalendarTotal.setVisible(true);
            }
            rlsCalendarPagePanel.setCurrentPage(curRlsCalendarOffset);
        } else {
            if (rlsCalendarSeriesTotal > 0) {
                rlsCalendarSeriesPagePanel.setAllEnable();
                rlsCalendarSeriesPagePanel.setDescribeVisible(true);
                rlsCalendarSeriesPagePanel.setAddVisible(true);
                rlsCalendarSeriesPagePanel.setDescribeEnabled(tblRlsCalendarSeries.getMainTable().getSelectedRowCount() == 1);
                rlsCalendarSeriesPagePanel.setAddEnabled(tblRlsCalendarSeries.getMainTable().getSelectedRowCount() >= 1);
            } else {
                rlsCalendarSeriesPagePanel.setAllDisable();
            }
            rlsCalendarSeriesPagePanel.setCurrentPage(rlsCalendarPage);
        }
    }

    //tab 1 - Search Series, 2 - Category Series, 3 - Release Series, 4 - Source Series, other - Release Calendar Series
    private JPopupMenu createSeriesRightClickMenu(final int tab) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item;
        boolean enabled;

        final JTable sTable;
        final int size;

        if (tab == 1) {
            sTable = tblSearchSeries.getMainTable();
            size = vSearchSeries.size();
        } else if (tab == 2) {
            sTable = tblCategorySeries.getMainTable();
            size = vCategorySeries.size();
        } else if (tab == 3) {
            sTable = tblReleaseSeries.getMainTable();
            size = vRelease.size();
        } else if (tab == 4) {
            sTable = tblSourceSeries.getMainTable();
            size = vSource.size();
        } else {
            sTable = tblRlsCalendarSeries.getMainTable();
            size = vRlsCalendar.size();
        }

        final int[] selRows = sTable.getSelectedRows();


        //Add Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_ADD_SERIES"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (tab == 1) addSeriesToImport(vSearchSeries, tblSearchSeries.getMainTable().getSelectedRows());
                else if (tab == 2) addSeriesToImport(vCategorySeries, tblCategorySeries.getMainTable().getSelectedRows());
                else if (tab == 3) addSeriesToImport(vRelease, tblReleaseSeries.getMainTable().getSelectedRows());
                else if (tab == 4) addSeriesToImport(vSource, tblSourceSeries.getMainTable().getSelectedRows());
                else addSeriesToImport(vRlsCalendar, tblRlsCalendarSeries.getMainTable().getSelectedRows());
                updateImport();
            }
        });
        enabled = true;
        if (selRows.length < 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);
        popup.addSeparator();

        //Describe Series Item
        enabled = false;
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_DESCRIBE_SERIES"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (seriesDlg == null) {
                    if (tab == 1) seriesDlg = new FredSeriesUI(stFrame, vSearchSeries.get(tblSearchSeries.getMainTable().getSelectedRow()));
                    else if (tab == 2) seriesDlg = new FredSeriesUI(stFrame, vCategorySeries.get(tblCategorySeries.getMainTable().getSelectedRow()));
                    else if (tab == 3) seriesDlg = new FredSeriesUI(stFrame, (Series) vRelease.get(tblReleaseSeries.getMainTable().getSelectedRow()));
                    else if (tab == 4) seriesDlg = new FredSeriesUI(stFrame, (Series) vSource.get(tblSourceSeries.getMainTable().getSelectedRow()));
                    else seriesDlg = new FredSeriesUI(stFrame, (Series) vRlsCalendar.get(tblRlsCalendarSeries.getMainTable().getSelectedRow()));
                    UITools.centerOnParent(seriesDlg);
                }
                seriesDlg.setVisible(true);
                if (seriesDlg.isCanceled()) seriesDlg = null;
            }
        });
        enabled = true;
        if (selRows.length != 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);

        //Import Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_IMPORT_SERIES"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String imStr = "";
                for (int i = 0; i < selRows.length; i++) {
                    if (tab == 1) imStr += vSearchSeries.get(selRows[i]).getId() + " ";
                    else if (tab == 2) imStr += vCategorySeries.get(selRows[i]).getId() + " ";
                    else if (tab == 3) imStr += ((Series) vRelease.get(selRows[i])).getId() + " ";
                    else if (tab == 4) imStr += ((Series) vSource.get(selRows[i])).getId() + " ";
                    else imStr += ((Series) vRlsCalendar.get(selRows[i])).getId() + " ";
                }
                if (importDlg == null) {
                    importDlg = new FredImportUI(stFrame, imStr.trim());
                    UITools.centerOnParent(importDlg);
                }
                else importDlg.setSeries(imStr.trim());
                importDlg.setVisible(true);
            }
        });
        enabled = true;
        if (selRows.length < 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);

        //Select All Item
        popup.addSeparator();
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_SELECT_ALL"));
        item.setEnabled(true);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (size > 0) sTable.setRowSelectionInterval(0, size - 1);
            }
        });
        popup.add(item);

        return popup;
    }

    private JPopupMenu createImportRightClickMenu() {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item;
        boolean enabled;
        
        final JTable imTable = tblImport.getMainTable();
        final int[] selRows = imTable.getSelectedRows();

        //Remove Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_REMOVE_SERIES"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                for (int i = selRows.length - 1; i >= 0; i--) vImport.remove(selRows[i]);

                int nRows = vImport.size();

                String[][] data = new String[nRows][2];

                for (int i = 0; i < nRows; i++) {
                    data[i][0] = vImport.get(i).getTitle();
                    data[i][1] = vImport.get(i).getId();
                }

                tblImport.setTableData(data, 0);
            }
        });
        enabled = true;
        if (selRows.length < 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);
        popup.addSeparator();

        //Describe Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_DESCRIBE_SERIES"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (seriesDlg == null) {
                    seriesDlg = new FredSeriesUI(stFrame, vImport.get(imTable.getSelectedRow()));
                    UITools.centerOnParent(seriesDlg);
                }
                seriesDlg.setVisible(true);
                if (seriesDlg.isCanceled()) seriesDlg = null;
            }
        });
        enabled = true;
        if (selRows.length != 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);

        //Import Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_IMPORT_SERIES"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String imStr = "";
                for (int i = 0; i < selRows.length; i++) imStr += vImport.get(selRows[i]).getId() + " ";
                if (importDlg == null) {
                    importDlg = new FredImportUI(stFrame, imStr.trim());
                    UITools.centerOnParent(importDlg);
                }
                else importDlg.setSeries(imStr.trim());
                importDlg.setVisible(true);
            }
        });
        enabled = true;
        if (selRows.length < 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);

        //Select All Item
        popup.addSeparator();
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_SELECT_ALL"));
        item.setEnabled(true);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (vImport.size() > 0) imTable.setRowSelectionInterval(0, vImport.size() - 1);
            }
        });
        popup.add(item);

        return popup;
    }
    //tab 1 - Search Tag, 2 - Category Tag, 3 - Release Tag, 4 - Source Tag, other - Release Calendar Tag
    private JPopupMenu createTagsRightClickMenu(final int tab) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item;

        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_ADD_TO_FILTER"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (tab == 1) {
                    TreePath tp = searchTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        searchTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        searchPage = 1;
                        tabAction.setTab(1);
                        tabAction.setTrigger(3);
                        tabAction.doTask();
                        searchPagePanel.setCurrentPage(1);
                        searchTagPanel.checkAddEnabled();
                    }
                } else if (tab == 2) {
                    TreePath tp = categoryTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        categoryTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        categoryPage = 1;
                        tabAction.setTab(2);
                        tabAction.setCategoryId(curCategoryId);
                        tabAction.setCategoryName("");
                        tabAction.setTrigger(4);
                        tabAction.doTask();
                        categoryPagePanel.setCurrentPage(1);
                        categoryTagPanel.checkAddEnabled();
                    }
                } else if (tab == 3) {
                    TreePath tp = releaseTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        releaseTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        releasePage = 1;
                        tabAction.setTab(3);
                        tabAction.setReleaseId(curReleaseId);
                        tabAction.setTrigger(5);
                        tabAction.doTask();
                        releasePagePanel.setCurrentPage(1);
                        releaseTagPanel.checkAddEnabled();
                    }
                } else if (tab == 4) {
                    TreePath tp = sourceTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        sourceTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        sourcePage = 1;
                        tabAction.setTab(4);
                        tabAction.setSourceId(curSourceId);
                        tabAction.setTrigger(6);
                        tabAction.doTask();
                        sourcePagePanel.setCurrentPage(1);
                        sourceTagPanel.checkAddEnabled();
                    }
                } else {
                    TreePath tp = rlsCalendarTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        rlsCalendarTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        rlsCalendarPage = 1;
                        tabAction.setTab(5);
                        tabAction.setRCalendarId(curRlsCalendarId);
                        tabAction.setTrigger(5);
                        tabAction.doTask();
                        rlsCalendarPagePanel.setCurrentPage(1);
                        rlsCalendarTagPanel.checkAddEnabled();
                    }
                }
            }
        });
        popup.add(item);

        return popup;
    }
}
