package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.PlatformNotSupportedException;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class FredMainUI {

    private StFrame stFrame = null;
    private Font lblFont;

    class TagPanel extends JPanel {

        public JLabel lblFilterTag = new JLabel(Resource.getUIEX("FRED_MAIN_LBL_FILTERS"));
        public JPanel plWithTagsList = new JPanel();
        public JScrollPane spWithTags;
        public JList<String> listTag;
        public DefaultListModel<String> listTagModel;

        public JButton btnAdd;
        public JButton btnDelete;
        public JPanel plFilterTag;
        public JScrollPane spFilterTag;
        public FredTreeUI trTag;

        private FontMetrics metrics;

        /**
         * Create the panel.
         */
        public TagPanel() {
    
            plWithTagsList.setLayout(new BorderLayout(0, 0));

            spWithTags = new JScrollPane();
            plWithTagsList.add(spWithTags, BorderLayout.CENTER);

            listTag = new JList<>();
            listTagModel = new DefaultListModel<>();
            spWithTags.setViewportView(listTag);
            listTag.setModel(listTagModel);
    
            plFilterTag = new JPanel();
            plFilterTag.setLayout(new BorderLayout());

            spFilterTag = new JScrollPane();
            plFilterTag.add(spFilterTag, BorderLayout.CENTER);

            trTag = new FredTreeUI(new DefaultMutableTreeNode("Root"));
            metrics = trTag.getFontMetrics(lblFont);
            spFilterTag.setViewportView(trTag);
            trTag.setRowHeight(metrics.getHeight());
            int preferHeight = trTag.getRowHeight() * 9;
            spFilterTag.setPreferredSize(new Dimension(0, preferHeight));

            btnAdd = new JButton(Resource.getUIEX("FRED_MAIN_BTN_ADD_FILTERS"));
            btnAdd.setEnabled(false);
            btnDelete = new JButton(Resource.getUIEX("BTN_REMOVE"));
            btnDelete.setEnabled(false);
    
            setLayout(new MigLayout("insets 0 0 0 0", "[]", "[grow]3[]15[]2[]3[]"));
            add(plFilterTag, "cell 0 0, growy, aligny top");
            add(btnAdd, "cell 0 1, alignx left, aligny top");
            add(lblFilterTag, "cell 0 2, alignx left, wrap 2");
            add(plWithTagsList, "cell 0 3, aligny top");
            add(btnDelete, "cell 0 4, alignx left, aligny top");
    
            setPreferredSize(new Dimension(UITools.scaleX(170), preferHeight));
            plFilterTag.setPreferredSize(new Dimension(UITools.scaleX(170), preferHeight));
            plFilterTag.setMinimumSize(new Dimension(UITools.scaleX(170), preferHeight / 2));
            plWithTagsList.setMaximumSize(new Dimension(UITools.scaleX(170), UITools.scaleY(70)));
            plWithTagsList.setMinimumSize(new Dimension(UITools.scaleX(170), UITools.scaleY(70)));
        }

        public JButton getAdd() {
            return btnAdd;
        }

        public JButton getDelete() {
            return btnDelete;
        }

        public JList<String> getListTag() {
            return listTag;
        }

        public FredTreeUI getTree() {
            return trTag;
        }

        public DefaultListModel<String> getListModel() {
            return listTagModel;
        }

        public void checkAddEnabled() {
            TreePath tp = trTag.getSelectionPath();
            if (tp == null) {
                btnAdd.setEnabled(false);
            } else {
                if (tp.getPathCount() == 3) {
                    btnAdd.setEnabled(true);
                } else {
                    btnAdd.setEnabled(false);
                }
            }
        }

        public void checkDeleteEnabled() {
            if (listTagModel.getSize() > 0){
                if (listTag.getSelectedValuesList().size() > 0) {
                    btnDelete.setEnabled(true);
                } else {
                    btnDelete.setEnabled(false);
                }
            } else {
                btnDelete.setEnabled(false);
            }
            
        }
    }

    class SortPanel extends JPanel {

        public JLabel lblSortBy;
        // 1 group: Sort By
        public JComboBox<String> cbSortBy;

        // 2 group: Order
        public JComboBox<String> cbSortOrder;

        // flag that is cleared while the sort order is changed by code
        private boolean trigSortOrder; 

        /**
         * Create the panel.
         */
        public SortPanel(String[] sortby, String[] sortorder) {

            cbSortBy = new JComboBox<String>(sortby);
            cbSortOrder = new JComboBox<String>(sortorder);
            lblSortBy = new JLabel(Resource.getUIEX("FRED_MAIN_LBL_SORTBY"));

            setLayout(new MigLayout("insets 0 0 0 0", "[grow][][]", "[]"));
            add(lblSortBy, "cell 0 0, alignx right");
            add(cbSortBy, "cell 1 0, alignx right");
            add(cbSortOrder, "cell 2 0, alignx right");

            trigSortOrder = true;
        }

        public void setSortBy(int index) {
            cbSortBy.setSelectedIndex(index);
        }

        public void setSortOrder(int index) {
            cbSortOrder.setSelectedIndex(index);
        }

        public void checkSortOrder() {
            trigSortOrder = false;
            if (cbSortBy.getSelectedIndex() == 0 || cbSortBy.getSelectedIndex() == 3) {
                cbSortOrder.setSelectedIndex(0);
            } else {
                cbSortOrder.setSelectedIndex(1);
            }
            trigSortOrder = true;
        }

        public boolean getTrigSortOrder() {
            return trigSortOrder;
        }

        public JComboBox<String> getSortBy() {
            return cbSortBy;
        }

        public JComboBox<String> getSortOrder() {
            return cbSortOrder;
        }
    }

    class PagePanel extends JPanel {

        public JButton nbFirst = new JButton();
        public JButton nbPrevious;
        public JButton nbNext;
        public JButton nbLast;
        public JButton nbDescribe;
        public JButton nbAdd;
        public JLabel lblSummary;

        public long total;  // total records found on Fred site
    
        /**
         * Create the panel.
         */
        public PagePanel() {
    
            IconLoader.makeIconicButton(nbFirst, "/com/fendanex/plugins/ui/icons/first.ico");
            nbPrevious = new JButton();
            IconLoader.makeIconicButton(nbPrevious, "/com/fendanex/plugins/ui/icons/prev.ico");
            nbNext = new JButton();
            IconLoader.makeIconicButton(nbNext, "/com/fendanex/plugins/ui/icons/next.ico");
            nbLast = new JButton();
            IconLoader.makeIconicButton(nbLast, "/com/fendanex/plugins/ui/icons/last.ico");
            nbDescribe = new JButton(Resource.getUIEX("FRED_MAIN_BTN_DESCRIBE"));
            nbAdd = new JButton(Resource.getUIEX("FRED_MAIN_BTN_ADD"));
            lblSummary = new JLabel("");
    
            SwingUtilities.updateComponentTreeUI(this);

            setLayout(new MigLayout("insets 0 0 0 0", "[]1[]1[]1[]1[grow][][]", "[]"));
            add(nbFirst, "cell 0 0");
            add(nbPrevious, "cell 1 0");
            add(nbNext, "cell 2 0");
            add(nbLast, "cell 3 0");
            add(lblSummary, "cell 4 0, growx");
            add(nbDescribe, "cell 5 0, alignx right");
            add(nbAdd, "cell 6 0, alignx right");
        }

        public JButton getNbFirst(){
            return nbFirst;
        }

        public JButton getNbPrevious(){
            return nbPrevious;
        }

        public JButton getNbNext(){
            return nbNext;
        }

        public JButton getNbLast(){
            return nbLast;
        }

        public JButton getNbDescribe() {
            return nbDescribe;
        }

        public JButton getNbAdd() {
            return nbAdd;
        }

        public void setDescribeEnabled(boolean bEnabled) {
            nbDescribe.setEnabled(bEnabled);
        }

        public void setAddEnabled(boolean bEnabled) {
            nbAdd.setEnabled(bEnabled);
        }

        public void setDescribeVisible(boolean bVisible) {
            nbDescribe.setVisible(bVisible);
        }

        public void setAddVisible(boolean bVisible) {
            nbAdd.setVisible(bVisible);
        }

        public void setAllEnable() {
            nbFirst.setEnabled(true);
            nbNext.setEnabled(true);
            nbPrevious.setEnabled(true);
            nbLast.setEnabled(true);
            lblSummary.setEnabled(true);
            nbDescribe.setEnabled(true);
            nbAdd.setEnabled(true);
        }

        public void setAllDisable() {
            nbFirst.setEnabled(false);
            nbNext.setEnabled(false);
            nbPrevious.setEnabled(false);
            nbLast.setEnabled(false);
            lblSummary.setEnabled(false);
            nbDescribe.setEnabled(false);
            nbAdd.setEnabled(false);
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public void setCurrentPage(int curPage) {
            int totalPage = (int)(total/1000 + 1);

            if (total > 1000) {
                if(curPage == 1) {
                    nbFirst.setEnabled(false);
                    nbPrevious.setEnabled(false);
                    nbNext.setEnabled(true);
                    nbLast.setEnabled(true);
                    lblSummary.setText("1-1000 of " + total);
                } else if (curPage == totalPage) {
                    nbFirst.setEnabled(true);
                    nbPrevious.setEnabled(true);
                    nbNext.setEnabled(false);
                    nbLast.setEnabled(false);
                    lblSummary.setText("" + ((curPage-1) * 1000 + 1) + "-" + total + " of " + total);
                } else {
                    nbFirst.setEnabled(true);
                    nbPrevious.setEnabled(true);
                    nbNext.setEnabled(true);
                    nbLast.setEnabled(true);
                    lblSummary.setText("" + ((curPage-1) * 1000 + 1) + "-" + (curPage * 1000) + " of " + total);
                }
            } else {
                if (total > 0) {
                    lblSummary.setText("1-" + total + " of " + total);
                } else {
                    lblSummary.setText("");
                }
                nbFirst.setEnabled(false);
                nbPrevious.setEnabled(false);
                nbNext.setEnabled(false);
                nbLast.setEnabled(false);
            }
        }
    }

    /* Holds the current tab and its selection, and starts the matching worker.
     */
    class TabAction {
        private int tab;
        private int trigger;
        private long category_id;
        private String category_name;
        private long release_id;
        private long source_id;
        private long rcalendar_id;

        public TabAction() {
            tab = 1;
            trigger = 1;
            category_id = -1;
            category_name = "";
            release_id = -1;
            source_id = -1;
            rcalendar_id = -1;
        }

        public void setTab(int tab) {
            this.tab = tab;
        }

        public void setTrigger(int trigger) {
            this.trigger = trigger;
        }

        public void setCategoryId(long category_id) {
            this.category_id = category_id;
        }

        public void setCategoryName(String category_name) {
            this.category_name = category_name;
        }

        public void setReleaseId(long release_id) {
            this.release_id = release_id;
        }

        public void setSourceId(long source_id) {
            this.source_id = source_id;
        }

        public void setRCalendarId(long rcalendar_id) {
            this.rcalendar_id = rcalendar_id;
        }

        public void doTask(){

            if (tab == 1){
                SearchWorker searchWorker = new SearchWorker(trigger);
                searchWorker.execute();
            } else if (tab == 2) {
                CategoryWorker categoryWorker = new CategoryWorker(category_id, category_name, trigger);
                categoryWorker.execute();
            } else if (tab == 3) {
                ReleaseWorker releaseWorker = new ReleaseWorker(release_id, trigger);
                releaseWorker.execute();
            } else if (tab == 4) {
                SourceWorker sourceWorker = new SourceWorker(source_id, trigger);
                sourceWorker.execute();
            } else if (tab == 5) {
                ReleaseCalendarWorker releaseCalendarWorker = new ReleaseCalendarWorker(rcalendar_id, trigger);
                releaseCalendarWorker.execute();
            }            
        }
    }  

    private void setupDefaultActions(JFrame f) {
        ActionListener actionListenerCancel = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                onCancel();
            }
        };

        final JRootPane rootPane = f.getRootPane();
        final KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        rootPane.registerKeyboardAction(actionListenerCancel, cancel, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private void cleanup() {
    }

    private void onCancel() {
        cleanup();
        stFrame.dispose();
    }

    private static void invokeNewInstance() {
        try {
            Utils.checkPlatformSupport();
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    String skey = StrUtil.getApiKey();
                    if (skey.equals("")) {
                        FredApiKeyUI.init("");
                    } else {
                        if(!StrUtil.checkApiKey(skey)) {
                            FredApiKeyUI.init(skey);
                        } else {
                            if (singleton == null){
                                singleton = new FredMainUI();
                            } else {
                                singleton.stFrame.showFrame();
                            }
                        }
                    }
                }
            });
        } catch (PlatformNotSupportedException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"))
               SFIToolkit.error(e.getMessage());
        } catch (Exception e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"))
               SFIToolkit.error(e.getMessage());
        }
    }

    // Singleton pattern
    private static FredMainUI singleton = null;

    /**
     * Launches the FRED window.
     * 
     */
    public static int init(String[] args) {
        invokeNewInstance();
        return 0;
    }

    /**
     * Closes the window if it has been created.
     * 
     */
    public static int close(String[] args) {
        if (singleton != null) {
            singleton.stFrame.dispose();
        }
        return 0;
    }

    /**
     * Launch the window.
     */
    public static void main(String[] args) {
        invokeNewInstance();
    }
}
