/*
 * Builds a single Swing window for finding and opening statistical dialogs. The left tree offers
 * five groupings of the same PDialog entries, and the right panel shows one launcher button per
 * dialog under the selected node. Selecting a node stores it in currentNode and calls
 * updateFilter. updateFilter splits the filter text into tokens, walks every leaf below that node,
 * keeps dialogs whose tag-stripped label or keywords contain all tokens, and drops repeated
 * labels. It rebuilds the buttons only when that list differs from the cached one. Typing restarts
 * a 350 ms one-shot timer that runs updateFilter once typing pauses. The static init entry point
 * creates the window once on the event thread and later reuses it, expanding and selecting the
 * branch that matches its CallingDialog argument.
 */
package com.fendanex.plugins;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class StPowerUI {
    static final int ZONESTYLE_BOX = 1;
    static final int ZONESTYLE_LINE = 2;

    // power
    static PDialog PD_ONECORR;
    /**
     * All PD_ fields stay null until setupDialogInstances assigns them at the start of the
     * constructor. The tree leaves hold these same instances, so one dialog object can sit in many
     * leaves at once.
     */
    static PDialog PD_TWOCORR;
    static PDialog PD_ONEMEAN;
    static PDialog PD_ONEMEAN_TTEST;
    static PDialog PD_ONEMEAN_ZTEST;
    static PDialog PD_ONEPROP_BINOM;
    static PDialog PD_ONEPROP_SCORE;
    static PDialog PD_ONEPROP_WALD;
    static PDialog PD_ONEVAR_SD;
    static PDialog PD_ONEVAR_VAR;
    static PDialog PD_TWOMEANS;
    static PDialog PD_TWOMEANS_TTEST;
    static PDialog PD_TWOMEANS_ZTEST;
    static PDialog PD_TWOPROP_CHI2;
    static PDialog PD_TWOPROP_FISHER;
    static PDialog PD_TWOPROP_LRCHI2;
    static PDialog PD_TWOVAR_VAR;
    static PDialog PD_TWOVAR_SD;
    static PDialog PD_PAIREDMEANS_CORR;
    static PDialog PD_PAIREDMEANS_SDDIF;
    static PDialog PD_PAIREDMEANS_CORR_T;
    static PDialog PD_PAIREDMEANS_SDDIF_T;
    static PDialog PD_PAIREDMEANS_CORR_Z;
    static PDialog PD_PAIREDMEANS_SDDIF_Z;
    static PDialog PD_PAIREDPROP_DISCORD;
    static PDialog PD_PAIREDPROP_MARGINAL;
    static PDialog PD_COX;
    static PDialog PD_LOGRANK;
    static PDialog PD_EXPONENTIAL;
    static PDialog PD_ONEWAY;
    static PDialog PD_TWOWAY;
    static PDialog PD_REPEATED;
    static PDialog PD_TREND;
    static PDialog PD_MCC;
    static PDialog PD_CMH;
    static PDialog PD_ONESLOPE;
    static PDialog PD_RSQUARED_ALL;
    static PDialog PD_RSQUARED_SUBSET;
    static PDialog PD_PCORR;

    static PDialog PD_ONEMEAN_CLUSTER;
    static PDialog PD_ONEPROP_CLUSTER;
    static PDialog PD_TWOMEANS_CLUSTER;
    static PDialog PD_TWOPROP_CLUSTER;
    static PDialog PD_LOGRANK_CLUSTER;

    // ciwidth
    static PDialog PD_CI_ONEMEAN;
    static PDialog PD_CI_ONEVAR_VAR;
    static PDialog PD_CI_ONEVAR_SD;
    static PDialog PD_CI_TWOMEANS;
    static PDialog PD_CI_PAIREDMEANS_CORR;
    static PDialog PD_CI_PAIREDMEANS_SDDIF;

    private StFrame stFrame;
    /**
     * Left tree whose visible rows are addressed by index in setView and setSelection, so those
     * indexes depend on the top-level node order set in addNodes.
     */
    private TipTree tree;
    /**
     * Right-hand content panel, built as a DrawPanel so it can paint a message when empty. Only
     * its JButton children are replaced on each rebuild.
     */
    private JPanel btnPanel = new DrawPanel();
    /**
     * Node whose subtree updateFilter collects from. It is set on every non-null selection and
     * never cleared.
     */
    private DefaultMutableTreeNode currentNode = null;

    /**
     * Node used for the last completed rebuild. It is compared by identity with currentNode so
     * that an unchanged selection and filter skip all work.
     */
    private DefaultMutableTreeNode cachedNode;

    /**
     * The second argument, false, keeps the grey hint visible even while the field has keyboard
     * focus, as long as it is empty.
     */
    private JTextField textField = new HintTextField(Resource.getUIEX("POWER_LBL_FILTER_METHODS_HINT"), false /* hideOnFocus */);
    /**
     * Declared after textField, and Java runs field initialisers in textual order, so this reads
     * the field's text, which is empty after the HintTextField constructor calls setText("").
     */
    private String cachedFilter = textField.getText();

    /**
     * dlgList is the working list that is cleared and refilled on every updateFilter. dlgCacheList
     * holds the dialogs whose buttons are currently shown, and is compared against dlgList to
     * decide whether to rebuild.
     */
    ArrayList<PDialog> dlgList = new ArrayList<PDialog>();
    ArrayList<PDialog> dlgCacheList = new ArrayList<PDialog>();

    // Constructor
    private StPowerUI(CallingDialog cd) {
        // Must run before addNodes, because every leaf list reads the static PD_ fields, which are
        // null until this call assigns them. Each construction rebuilds all of them. init
        // constructs only while singleton is null.
        setupDialogInstances();

        // StFrame is the window used throughout; init and close reach it through
        // singleton.stFrame.
        stFrame = new StFrame();
        stFrame.setTitle(Resource.getUIEX("POWER_TITLE"));

        // Must be set before the first tree selection below. That selection builds buttons through
        // addButton, which sizes them from this value; the field's default of 0.0 would leave them
        // at base size.
        scalingFactor = UITools.getScaleFactor();

        // use a scaling factor of at least 1.2 on Solaris and Unix
        if (Platform.isSolaris() || Platform.isUnix())
            scalingFactor = Math.max(1.2, scalingFactor);

        // The base size of 900 by 500 is multiplied by the factor only when the factor exceeds
        // 1.0, so factors below 1 never shrink the window. With 1.2, the frame becomes 1080 by 600
        // at position 100,100 before centerOnParent is called near the end.
        int w = 900;
        int h = 500;
        if (scalingFactor > 1.0) {
            int width = (int) (scalingFactor * w);
            int height = (int) (scalingFactor * h);
            stFrame.setBounds(100, 100, width, height);
        } else {
            stFrame.setBounds(100, 100, w, h);
        }

        stFrame.getContentPane().setLayout(new BorderLayout(0, 0));
        // The minimum size of 520 by 350 is not scaled, so on a scaled display the window can
        // still be shrunk below the scaled starting layout.
        stFrame.setMinimumSize(new Dimension(520, 350));

        JSplitPane splitPane = new JSplitPane();
        splitPane.setContinuousLayout(true);
        stFrame.getContentPane().add(splitPane);

        // Kept in a field because TipTree.getToolTipText reads its horizontal scroll bar to decide
        // whether a row's label is clipped.
        scrollPane = new JScrollPane();

        // This minimum width of 200 and the right pane's minimum of 100 limit how far the divider
        // can be dragged, since JSplitPane respects its children's minimum sizes.
        scrollPane.setMinimumSize(new Dimension(200, 23));
        {
            // The divider starts at 292 pixels and is scaled like the frame. With factor 1.2 it
            // lands at 350, because the int cast truncates 350.4.
            double dividerPos = 292;
            if (scalingFactor > 1.0) {
                int divider = (int) (scalingFactor * dividerPos);
                splitPane.setDividerLocation(divider);
            } else {
                splitPane.setDividerLocation((int) dividerPos);
            }
        }

        JPanel leftPane = new JPanel();
        leftPane.setLayout(new BorderLayout());
        leftPane.add(scrollPane, BorderLayout.CENTER);

        JPanel leftLabelPane = new JPanel();
        leftPane.add(leftLabelPane, BorderLayout.NORTH);
        leftLabelPane.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

        JLabel leftPaneLabel = new JLabel(Resource.getUIEX("POWER_LBL_TREE_PANE"));
        leftLabelPane.add(leftPaneLabel);

        splitPane.setLeftComponent(leftPane);
        // The root holds a plain String, not a PTreeNode. Once addNodes has given it children it
        // is never a leaf, so the PTreeNode cast in traverseNodesAndFilter is never applied to it.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(Resource.getUIEX("POWER_TITLE"));

        tree = new TipTree(root);

        // The whole tree is built before any listener or selection exists, so the first selection
        // already sees the complete structure.
        addNodes(root);

        // The listener is registered before the first selection, so selecting row 1 immediately
        // stores the node and runs updateFilter, filling the button panel before the frame is
        // shown. At that point JTree has expanded the visible root, so row 1 is the first
        // top-level grouping.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent arg0) {
                do_tree_valueChanged(arg0);
            }
        });

        // Fill tree initially
        tree.setSelectionRow(1);

        scrollPane.setViewportView(tree);

        // Open, closed and leaf icons are removed, so rows show only the PTreeNode label from
        // toString. This also gives getToolTipLocation an icon offset of zero.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);
        renderer.setLeafIcon(null);
        tree.setCellRenderer(renderer);

        JPanel panel = new JPanel();
        splitPane.setRightComponent(panel);
        panel.setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane_1 = new JScrollPane();
        panel.add(scrollPane_1);
        scrollPane_1.setMinimumSize(new Dimension(100, 23));
        // A 16-pixel unit increment makes wheel and arrow scrolling over the button list move in
        // larger steps than the default, since the plain panel supplies no increment of its own.
        scrollPane_1.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane_1.setViewportView(btnPanel);

        btnPanel.setLayout(new ScrollableFlowLayout());
        // The cast relies on ScrollableFlowLayout being a FlowLayout. Left alignment makes the
        // buttons fill rows from the left edge.
        FlowLayout flowLayout = (FlowLayout) btnPanel.getLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        
        // This strip above the buttons holds only the filter field. The cast works because a
        // JPanel's default layout is a FlowLayout.
        JPanel panel_1 = new JPanel();
        FlowLayout flowLayout_1 = (FlowLayout) panel_1.getLayout();
        flowLayout_1.setAlignment(FlowLayout.RIGHT);
        panel_1.setAlignmentX(Component.RIGHT_ALIGNMENT);
        panel.add(panel_1, BorderLayout.NORTH);
        panel_1.add(textField);

        if (Platform.isWindows())
            textField.setColumns(25);
        else
            textField.setColumns(20);

        for (int i = 0; i < tree.getRowCount(); ++i) {
        }

        // This must come before setRootVisible(false), because setView's initializing path counts
        // the still-visible root as row 0 when choosing which row to expand.
        setView(cd, true);

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        // Hiding the root after setView shifts every row up by one. As a result, the indexes
        // setSelection uses next (0 and 3) refer to the first and fourth top-level groupings.
        tree.setRootVisible(false);
        // Selecting here fires the listener again, so currentNode switches to the branch matching
        // cd and updateFilter rebuilds the buttons for it. A CallingDialog other than StPower or
        // StCIWidth selects nothing here.
        setSelection(cd);

        Font font = leftPaneLabel.getFont();
        FontMetrics metrics = tree.getFontMetrics(font);
        // Row height is taken from the label font's full line height as measured by the tree,
        // giving every row the same fixed height.
        int hgt = metrics.getHeight();

        //
        // Adjust tree sizes
        //
        tree.setRowHeight(hgt);

        // Created here but started only by the filter field's handleChange. Each edit stops and
        // restarts it and it fires once, so it acts as a 350 ms debounce. The selections above
        // call updateFilter directly and do not need it.
        filterTimer = new Timer(350, new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateFilter();
            }
        });

        UITools.centerOnParent(stFrame);

        //
        // Finally, display the dialog.
        //
        stFrame.setVisible(true);
    }

    // Associate all dialogs with their actions
    private static void setupDialogInstances() {
        // power
        PD_ONECORR = new PDialog(Resource.getUIEX("POWER_LBL_ONECORR"), "power_onecorr",
                new String[] { "onecorrelation" });
        // Keyword arrays are read only by match: a token found in any keyword selects the dialog
        // even when the label lacks it. Dialogs sharing a keyword, such as the two one-variance
        // dialogs with onevariance, are therefore matched together.
        PD_TWOCORR = new PDialog(Resource.getUIEX("POWER_LBL_TWOCORR"), "power_twocorr",
                new String[] { "twocorrelation" });
        PD_ONEMEAN = new PDialog(Resource.getUIEX("POWER_LBL_ONEMEAN"), "power_onemean", new String[] { "onemean" });
        // The five-argument form supplies name, altname and message. The t and z variants share
        // their base dialog name and differ in altname and in the message string, and addButton
        // passes all three to UITools.showDialog.
        PD_ONEMEAN_TTEST = new PDialog(Resource.getUIEX("POWER_LBL_ONEMEAN_TTEST"), "power_onemean",
                "power_onemean_ttest", "ttest", new String[] { "onemean", "ttest" });
        PD_ONEMEAN_ZTEST = new PDialog(Resource.getUIEX("POWER_LBL_ONEMEAN_ZTEST"), "power_onemean",
                "power_onemean_ztest", "ztest", new String[] { "onemean", "ztest" });
        PD_ONEPROP_BINOM = new PDialog(Resource.getUIEX("POWER_LBL_ONEPROP_BINOM"), "power_oneprop_binom",
                new String[] { "oneproportion", "binomial" });
        PD_ONEPROP_SCORE = new PDialog(Resource.getUIEX("POWER_LBL_ONEPROP_SCORE"), "power_oneprop_score",
                new String[] { "oneproportion", "score" });
        PD_ONEPROP_WALD = new PDialog(Resource.getUIEX("POWER_LBL_ONEPROP_WALD"), "power_oneprop_wald",
                new String[] { "oneproportion", "wald" });
        PD_ONEVAR_SD = new PDialog(Resource.getUIEX("POWER_LBL_ONEVAR_SD"), "power_onevar_sd",
                new String[] { "onevariance" });
        PD_ONEVAR_VAR = new PDialog(Resource.getUIEX("POWER_LBL_ONEVAR_VAR"), "power_onevar_var",
                new String[] { "onevariance" });
        PD_TWOMEANS = new PDialog(Resource.getUIEX("POWER_LBL_TWOMEANS"), "power_twomeans",
                new String[] { "twomeans" });
        PD_TWOMEANS_TTEST = new PDialog(Resource.getUIEX("POWER_LBL_TWOMEANS_TTEST"), "power_twomeans",
                "power_twomeans_ttest", "ttest", new String[] { "twomeans", "ttest" });
        PD_TWOMEANS_ZTEST = new PDialog(Resource.getUIEX("POWER_LBL_TWOMEANS_ZTEST"), "power_twomeans",
                "power_twomeans_ztest", "ztest", new String[] { "twomeans", "ztest" });
        // Keywords may contain spaces, as in chi squared. Whole-phrase tokens like that arise only
        // from a quoted phrase in the filter, because unquoted text is split at whitespace into
        // separate tokens.
        PD_TWOPROP_CHI2 = new PDialog(Resource.getUIEX("POWER_LBL_TWOPROP_CHI2"), "power_twoprop_chi2",
                new String[] { "twoproportions", "chi", "chi2", "chi squared" });
        PD_TWOPROP_FISHER = new PDialog(Resource.getUIEX("POWER_LBL_TWOPROP_FISHER"), "power_twoprop_fisher",
                new String[] { "twoproportions", "fisher" });
        PD_TWOPROP_LRCHI2 = new PDialog(Resource.getUIEX("POWER_LBL_TWOPROP_LRCHI2"), "power_twoprop_lrchi2",
                new String[] { "twoproportions", "lrchi2" });
        PD_TWOVAR_VAR = new PDialog(Resource.getUIEX("POWER_LBL_TWOVAR_VAR"), "power_twovar_var",
                new String[] { "twovariances" });
        PD_TWOVAR_SD = new PDialog(Resource.getUIEX("POWER_LBL_TWOVAR_SD"), "power_twovar_sd",
                new String[] { "twovariances" });
        PD_PAIREDMEANS_CORR = new PDialog(Resource.getUIEX("POWER_LBL_PAIREDMEANS_CORR"), "power_pairedmeans_corr",
                new String[] { "pairedmeans" });
        PD_PAIREDMEANS_SDDIF = new PDialog(Resource.getUIEX("POWER_LBL_PAIREDMEANS_SDDIFF"), "power_pairedmeans_sddiff",
                new String[] { "pairedmeans", "sddiff" });
        PD_PAIREDMEANS_CORR_T = new PDialog(Resource.getUIEX("POWER_LBL_PAIREDMEANS_CORR_T"), "power_pairedmeans_corr",
                "power_pairedmeans_corr_t", "ttest", new String[] { "pairedmeans", "ttest" });
        PD_PAIREDMEANS_SDDIF_T = new PDialog(Resource.getUIEX("POWER_LBL_PAIREDMEANS_SDDIFF_T"),
                "power_pairedmeans_sddiff", "power_pairedmeans_sddiff_t", "ttest",
                new String[] { "pairedmeans", "sddiff", "ttest" });
        PD_PAIREDMEANS_CORR_Z = new PDialog(Resource.getUIEX("POWER_LBL_PAIREDMEANS_CORR_Z"), "power_pairedmeans_corr",
                "power_pairedmeans_corr_z", "ztest", new String[] { "pairedmeans", "ztest" });
        PD_PAIREDMEANS_SDDIF_Z = new PDialog(Resource.getUIEX("POWER_LBL_PAIREDMEANS_SDDIFF_Z"),
                "power_pairedmeans_sddiff", "power_pairedmeans_sddiff_z", "ztest",
                new String[] { "pairedmeans", "sddiff", "ztest" });
        PD_PAIREDPROP_DISCORD = new PDialog(Resource.getUIEX("POWER_LBL_PAIREDPROP_DISCORD"),
                "power_pairedprop_discord", new String[] { "pairedproportions" });
        PD_PAIREDPROP_MARGINAL = new PDialog(Resource.getUIEX("POWER_LBL_PAIREDPROP_MARGINAL"),
                "power_pairedprop_marginal", new String[] { "pairedproportions" });
        PD_COX = new PDialog(Resource.getUIEX("POWER_LBL_COX"), "power_cox", new String[] { "survival" });
        PD_LOGRANK = new PDialog(Resource.getUIEX("POWER_LBL_LOGRANK"), "power_logrank",
                new String[] { "logrank", "log-rank" });
        PD_EXPONENTIAL = new PDialog(Resource.getUIEX("POWER_LBL_EXPONENTIAL"), "power_exponential",
                new String[] { "survival" });
        PD_ONEWAY = new PDialog(Resource.getUIEX("POWER_LBL_ONEWAY_ANOVA"), "power_oneway",
                new String[] { "anova", "oneway" });
        PD_TWOWAY = new PDialog(Resource.getUIEX("POWER_LBL_TWOWAY_ANOVA"), "power_twoway",
                new String[] { "anova", "twoway" });
        PD_REPEATED = new PDialog(Resource.getUIEX("POWER_LBL_REPEATED_ANOVA"), "power_repeated",
                new String[] { "anova", "repeated" });
        // Built with the two-argument constructor, so keywords is null and match can find this
        // dialog only through its label text.
        PD_TREND = new PDialog(Resource.getUIEX("POWER_LBL_TREND"), "power_trend");
        PD_MCC = new PDialog(Resource.getUIEX("POWER_LBL_MCC"), "power_mcc", new String[] { "mcc" });
        PD_CMH = new PDialog(Resource.getUIEX("POWER_LBL_CMH"), "power_cmh", new String[] { "cmh" });
        PD_ONESLOPE = new PDialog(Resource.getUIEX("POWER_LBL_ONESLOPE"), "power_oneslope", new String[] { "oneslope" });
        PD_RSQUARED_ALL = new PDialog(Resource.getUIEX("POWER_LBL_RSQUARED_ALL"), "power_rsquared_all",
                new String[] { "rsquared", "r squared", "r2", "ftest" });
        PD_RSQUARED_SUBSET = new PDialog(Resource.getUIEX("POWER_LBL_RSQUARED_SUBSET"), "power_rsquared_subset",
                new String[] { "rsquared", "r squared", "r2", "ftest" });
        PD_PCORR = new PDialog(Resource.getUIEX("POWER_LBL_PCORR"), "power_pcorr",
                new String[] { "partial correlation" });

        // Cluster dialogs reuse the keywords of their non-cluster counterparts. A filter such as
        // ztest therefore lists the cluster one-mean dialog alongside the plain z-test dialogs
        // wherever both sit under the selected node.
        PD_ONEMEAN_CLUSTER = new PDialog(Resource.getUIEX("POWER_LBL_ONEMEAN_CLUSTER"), "power_onemean_cluster",
                new String[] { "onemean", "ztest" });
        PD_ONEPROP_CLUSTER = new PDialog(Resource.getUIEX("POWER_LBL_ONEPROP_CLUSTER"), "power_oneprop_cluster",
                new String[] { "oneproportion", "wald" });
        PD_TWOMEANS_CLUSTER = new PDialog(Resource.getUIEX("POWER_LBL_TWOMEANS_CLUSTER"), "power_twomeans_cluster",
                new String[] { "twomeans", "ztest" });
        PD_TWOPROP_CLUSTER = new PDialog(Resource.getUIEX("POWER_LBL_TWOPROP_CLUSTER"), "power_twoprop_cluster",
                new String[] { "twoproportions", "chi", "chi2", "chi squared" });
        PD_LOGRANK_CLUSTER = new PDialog(Resource.getUIEX("POWER_LBL_LOGRANK_CLUSTER"), "power_logrank_cluster",
                new String[] { "logrank", "log-rank" });

        // ciwidth
        PD_CI_ONEMEAN = new PDialog(Resource.getUIEX("POWER_LBL_CI_ONEMEAN"), "ciwidth_onemean",
                new String[] { "onemean", "ci", "confidence", "intervals" });
        PD_CI_ONEVAR_VAR = new PDialog(Resource.getUIEX("POWER_LBL_CI_ONEVAR_VAR"), "ciwidth_onevar_var",
                new String[] { "onevariance", "ci", "confidence", "intervals" });
        PD_CI_ONEVAR_SD = new PDialog(Resource.getUIEX("POWER_LBL_CI_ONEVAR_SD"), "ciwidth_onevar_sd",
                new String[] { "onevariance", "ci", "confidence", "intervals" });
        PD_CI_TWOMEANS = new PDialog(Resource.getUIEX("POWER_LBL_CI_TWOMEANS"), "ciwidth_twomeans",
                new String[] { "twomeans", "ci", "confidence", "intervals" });
        PD_CI_PAIREDMEANS_CORR = new PDialog(Resource.getUIEX("POWER_LBL_CI_PAIREDMEANS_CORR"),
                "ciwidth_pairedmeans_corr", new String[] { "pairedmeans", "ci", "confidence", "intervals" });
        PD_CI_PAIREDMEANS_SDDIF = new PDialog(Resource.getUIEX("POWER_LBL_CI_PAIREDMEANS_SDDIF"),
                "ciwidth_pairedmeans_sddiff", new String[] { "pairedmeans", "sddiff", "ci", "confidence", "intervals" });
    }

    /**
     * Set once in the constructor and at least 1.2 on Solaris and Unix. Any value at or below 1.0
     * leaves the frame, divider and button sizes at their base values.
     */
    private double scalingFactor;

    // Adds a dialog launcher button
    JButton addButton(final PDialog d, JPanel panel) {
        // PDialog has already wrapped the label in html tags, so Swing renders the button text as
        // HTML rather than as plain text.
        final JButton btn = new JButton(d.label);
        btn.setHorizontalAlignment(SwingConstants.LEFT);
        // A click passes the dialog's name, altname and message to UITools.showDialog. altname and
        // message are null for dialogs built with the two- or three-argument constructor.
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UITools.showDialog(d.name, d.altname, d.message);
            }
        });

        // Buttons start flat, as set at the end of this method. Hovering shows the fill and
        // border, and leaving hides them again unless the button holds keyboard focus, so the
        // focused button stays outlined.
        btn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                btn.setContentAreaFilled(true);
                btn.setBorderPainted(true);
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                btn.setContentAreaFilled(btn.hasFocus());
                btn.setBorderPainted(btn.hasFocus());
            }
        });

        // Focus mirrors hover so keyboard navigation shows the current button. Losing focus always
        // flattens the button, even while the pointer is still over it.
        btn.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                btn.setContentAreaFilled(true);
                btn.setBorderPainted(true);
            }

            public void focusLost(FocusEvent e) {
                btn.setContentAreaFilled(false);
                btn.setBorderPainted(false);
            }
        });

        // Width 275 and height 58 (Windows, Mac) or 60 (other platforms) are scaled together when
        // the factor exceeds 1.0. With 1.5 a Windows button becomes 412 by 87, because 412.5
        // truncates to 412.
        double width = 275;
        double hFactor = 1.0;
        if (scalingFactor > 1.0) {
            width = scalingFactor * width;
            hFactor = scalingFactor * hFactor;
        }

        if (Platform.isWindows())
            btn.setPreferredSize(new Dimension((int) width, (int) (58 * hFactor)));
        else if (Platform.isMac())
            btn.setPreferredSize(new Dimension((int) width, (int) (58 * hFactor)));
        else
            btn.setPreferredSize(new Dimension((int) width, (int) (60 * hFactor)));

        // These settings give the initial flat look that the mouse and focus listeners above
        // toggle on and off.
        btn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btn.setBorderPainted(false);
        btn.setContentAreaFilled(false);
        btn.setRolloverEnabled(true);
        // The button is appended to the given panel, so the panel's order follows the order in
        // which updateFilter's list is passed in.
        panel.add(btn);
        return btn;
    }

    // Builds the tree according to the desired layout.
    private void addNodes(DefaultMutableTreeNode root) {
        // setView and setSelection depend on the order of these five top-level nodes. Population
        // parameters must stay first (index 0) and confidence intervals fourth (index 3), or the
        // wrong branch is expanded and selected for each CallingDialog.
        DefaultMutableTreeNode byTargetParam = addTreeNode(root,
                new PTreeNode(Resource.getUIEX("POWER_NODE_POPULATION_PARAM"), null));
        addByPopulationParamItems(byTargetParam);

        DefaultMutableTreeNode byOutcome = addTreeNode(root,
                new PTreeNode(Resource.getUIEX("POWER_NODE_OUTCOME"), null));
        addByOutcomeItems(byOutcome);

        DefaultMutableTreeNode byAnalysis = addTreeNode(root,
                new PTreeNode(Resource.getUIEX("POWER_NODE_HYPOTHESIS_TYPE"), null));
        addByAnalysisItems(byAnalysis);

        DefaultMutableTreeNode byHypothesis = addTreeNode(root,
                new PTreeNode(Resource.getUIEX("POWER_NODE_CONFIDENCE_INTERVAL"), null));
        addByCIItems(byHypothesis);

        DefaultMutableTreeNode bySample = addTreeNode(root, new PTreeNode(Resource.getUIEX("POWER_NODE_SAMPLE"), null));
        addBySampleItems(bySample);

    }

    // by Outcome
    private void addByOutcomeItems(DefaultMutableTreeNode node) {
        // Continuous
        DefaultMutableTreeNode continuous = addTreeNode(node,
                new PTreeNode(Resource.getUIEX("POWER_NODE_CONTINUOUS"), null));
        {   // Continuous/Correlations
            // Nodes built with null dialogs are categories; only leaves carry a list. Each leaf
            // gets its own new ArrayList even when it repeats dialogs found elsewhere, so no list
            // is shared between nodes.
            DefaultMutableTreeNode corr = addTreeNode(continuous,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_CORRELATIONS"), null));

            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONECORR);
            addTreeNode(corr, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_CORRELATION"), d));

            d = new ArrayList<PDialog>();
            d.add(PD_PCORR);
            addTreeNode(corr, new PTreeNode(Resource.getUIEX("POWER_NODE_MULTIPLE_LINEAR_REGRESSION"), d));

            d = new ArrayList<PDialog>();
            d.add(PD_TWOCORR);
            addTreeNode(corr, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_CORRELATIONS"), d));
        }	// end Continuous/Correlations

        {   // Continuous/Means
            DefaultMutableTreeNode means = addTreeNode(continuous,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), null));

            DefaultMutableTreeNode anova = addTreeNode(means,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_ANOVA_MULTI_MEANS"), null));
            {   // Continuous/Means/ANOVA
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEWAY);
                addTreeNode(anova, new PTreeNode(Resource.getUIEX("POWER_NODE_ONEWAY"), d));

                d = new ArrayList<PDialog>();
                d.add(PD_TWOWAY);
                addTreeNode(anova, new PTreeNode(Resource.getUIEX("POWER_NODE_TWOWAY"), d));

                d = new ArrayList<PDialog>();
                d.add(PD_REPEATED);
                addTreeNode(anova, new PTreeNode(Resource.getUIEX("POWER_NODE_REPEATED_MEASURES"), d));
            }	// end Continuous/Means/ANOVA

            {   // Continuous/Means/One Sample
                // Dialog order within a leaf list becomes button order: here the plain one-mean
                // dialog, then its cluster variant, then the CI-width dialog.
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEMEAN);
                d.add(PD_ONEMEAN_CLUSTER);
                d.add(PD_CI_ONEMEAN);
                addTreeNode(means, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_MEAN"), d));
            }	// end Continuous/Means/One Sample

            {   // Continuous/Means/Two Independent Samples
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOMEANS);
                d.add(PD_TWOMEANS_CLUSTER);
                d.add(PD_CI_TWOMEANS);
                addTreeNode(means, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_MEANS"), d));
            }	// end Continuous/Means/Two Independent Samples

            {   // Continuous/Means/Two Paired Samples
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_PAIREDMEANS_CORR);
                d.add(PD_PAIREDMEANS_SDDIF);
                d.add(PD_CI_PAIREDMEANS_CORR);
                d.add(PD_CI_PAIREDMEANS_SDDIF);
                addTreeNode(means, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_PAIRED_MEANS"), d));
            }	// end Continuous/Means/Two Paired Samples
        }	// end Continuous/Means

        {	// Continuous/Rsquared
            // A leaf can sit directly under a category beside sub-categories. Rsquared here is a
            // leaf sibling of the Correlations, Means and Regression Slopes categories.
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_RSQUARED_ALL);
            d.add(PD_RSQUARED_SUBSET);
            addTreeNode(continuous, new PTreeNode(Resource.getUIEX("POWER_NODE_RSQUARED"), d));
        }	// end Continuous/Rsquared

        {   // Continuous/Regression Slopes
            DefaultMutableTreeNode regslopes = addTreeNode(continuous,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_REGRESSION_SLOPES"), null));

            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONESLOPE);
            addTreeNode(regslopes, new PTreeNode(Resource.getUIEX("POWER_NODE_SIMPLE_LINEAR_REGRESSION"), d));

            // Worked example of ordering. Selecting Continuous collects ONECORR, PCORR and TWOCORR
            // first, then the means dialogs, then RSQUARED_ALL and RSQUARED_SUBSET from the
            // Rsquared leaf. The RSQUARED pair and PCORR from this leaf are later dropped by
            // removeDuplicates, so only ONESLOPE from Regression Slopes adds a new button.
            d = new ArrayList<PDialog>();
            d.add(PD_RSQUARED_ALL);
            d.add(PD_RSQUARED_SUBSET);
            d.add(PD_PCORR);
            addTreeNode(regslopes, new PTreeNode(Resource.getUIEX("POWER_NODE_MULTIPLE_LINEAR_REGRESSION"), d));
        }	// end Continuous/Regression Slopes

        {	// Continuous/Std Devs
            DefaultMutableTreeNode stddev = addTreeNode(continuous,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_STD_DEVS"), null));

            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONEVAR_SD);
            d.add(PD_CI_ONEVAR_SD);
            addTreeNode(stddev, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_STD_DEV"), d));
            d = new ArrayList<PDialog>();
            d.add(PD_TWOVAR_SD);
            addTreeNode(stddev, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_STD_DEVS"), d));
        }	// end Continuous/Std Devs

        {   // Continuous/Variances
            DefaultMutableTreeNode variances = addTreeNode(continuous,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_VARIANCES"), null));

            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONEVAR_VAR);
            d.add(PD_CI_ONEVAR_VAR);
            addTreeNode(variances, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_VARIANCE"), d));
            d = new ArrayList<PDialog>();
            d.add(PD_TWOVAR_VAR);
            addTreeNode(variances, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_VARIANCES"), d));
        }	// end Continuous/Variances

        // Binary
        DefaultMutableTreeNode binary = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_BINARY"), null));
        {
            // Trend and MCC leaves are added before the proportion leaves, so in the Binary
            // subtree their buttons come first.
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_TREND);
            addTreeNode(binary, new PTreeNode(Resource.getUIEX("POWER_NODE_LINEAR_TREND_PROP_J2"), d));

            d = new ArrayList<PDialog>();
            d.add(PD_MCC);
            addTreeNode(binary, new PTreeNode(Resource.getUIEX("POWER_NODE_MCC_DATA"), d));
        }

        {   // Binary/One Proportion
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONEPROP_BINOM);
            d.add(PD_ONEPROP_SCORE);
            d.add(PD_ONEPROP_WALD);
            d.add(PD_ONEPROP_CLUSTER);
            addTreeNode(binary, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_PROP"), d));
        }	// end Binary/One Proportion

        {	// Binary/Stratified 2x2
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_CMH);
            addTreeNode(binary, new PTreeNode(Resource.getUIEX("POWER_NODE_STRATIFIED_2x2"), d));
        }

        {   // Binary/Two Independent Samples
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_TWOPROP_CHI2);
            d.add(PD_TWOPROP_CLUSTER);			
            d.add(PD_TWOPROP_FISHER);
            d.add(PD_TWOPROP_LRCHI2);
            addTreeNode(binary, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_PROP"), d));
        }	// end Binary/Two Independent Samples

        {   // Binary/Two Paired Samples
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_PAIREDPROP_DISCORD);
            d.add(PD_PAIREDPROP_MARGINAL);
            addTreeNode(binary, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_PAIRED_PROP"), d));
        }	// end Binary/Two Paired Samples

        {   // Survival
            // Within the outcome grouping, the Survival leaves are the only places holding PD_COX,
            // PD_EXPONENTIAL and the two log-rank dialogs.
            DefaultMutableTreeNode survival = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_SURVIVAL"), null));
            {   // Survival/One Regression Slope
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_COX);
                addTreeNode(survival, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_REGRESSION_SLOPE_COX"), d));
            }	// end Survival/One Regression Slopes

            {   // Survival/Two Exponential Hazard Rates
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_EXPONENTIAL);
                addTreeNode(survival, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_EXP_HAZ_RATES"), d));
            }	// end Survival/Two Exponential Hazard Rates

            {   // Survival/Two Survival Rates with LrTest
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_LOGRANK);
                d.add(PD_LOGRANK_CLUSTER);
                addTreeNode(survival, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_SURVIVAL_RATES_LRTEST"), d));
            }	// end Survival/Two Survival Rates with LrTest
        }	// end Survival
    }	// end addByOutcomeItems

    // Sample
    private void addBySampleItems(DefaultMutableTreeNode node) {
        {   // Cluster Samples
            // The sample grouping reuses the same PDialog instances as the other groupings. The
            // button cache therefore compares equal no matter which branch supplied a dialog.
            DefaultMutableTreeNode clustSamples = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_CLUSTER_SAMPLES"), null));
            {   // Cluster Samples/Means
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEMEAN_CLUSTER);
                d.add(PD_TWOMEANS_CLUSTER);
                addTreeNode(clustSamples, new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), d));
            }	// end Cluster Samples/Means

            {   // Cluster Samples/Proportions
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEPROP_CLUSTER);
                d.add(PD_TWOPROP_CLUSTER);
                addTreeNode(clustSamples, new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTIONS"), d));
            }	// end Cluster Samples/Proportions

            {   // Cluster Samples/Survival Rates
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_LOGRANK_CLUSTER);
                addTreeNode(clustSamples, new PTreeNode(Resource.getUIEX("POWER_NODE_SURVIVAL_RATES"), d));
            }	// end Cluster Samples/Survival Rates
        }	// end Cluster Samples

        {   // Dependent Samples
            DefaultMutableTreeNode depSamples = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_DEPENDENT_SAMPLES"), null));

            {   // Dependent Samples/Cluster-Randomized Design
                // This cluster-randomized category repeats the three Cluster Samples leaves above
                // with the same dialogs, so both branches produce the same buttons.
                DefaultMutableTreeNode clustSamples2 = addTreeNode(depSamples,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_CLUSTER_RANDOMIZED_DESIGN"), null));
                {   // Dependent Samples/Cluster-Randomized Design/Means
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_ONEMEAN_CLUSTER);
                    d.add(PD_TWOMEANS_CLUSTER);
                    addTreeNode(clustSamples2, new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), d));
                }	// end Dependent Samples/Cluster-Randomized Design/Means

                {   // Dependent Samples/Cluster-Randomized Design/Proportions
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_ONEPROP_CLUSTER);
                    d.add(PD_TWOPROP_CLUSTER);
                    addTreeNode(clustSamples2, new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTIONS"), d));
                }	// end Dependent Samples/Cluster-Randomized Design/Proportions

                {   // Dependent Samples/Cluster-Randomized Design/Survival Rates
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_LOGRANK_CLUSTER);
                    addTreeNode(clustSamples2, new PTreeNode(Resource.getUIEX("POWER_NODE_SURVIVAL_RATES"), d));
                }	// end Dependent Samples/Cluster-Randomized Design/Survival Rates
            }	// end Dependent Samples/Cluster-Randomized Design

            {   // Dependent Samples/Match Case-Control Data Analyzed by Conditional Logit
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_MCC);
                addTreeNode(depSamples, new PTreeNode(Resource.getUIEX("POWER_NODE_MCC_DATA"), d));
            }	// end Dependent Samples/Match Case-Control Data Analyzed by Conditional Logit

            {   // Dependent Samples/Paired Samples
                DefaultMutableTreeNode pairedSample2 = addTreeNode(depSamples,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_PAIRED_SAMPLES"), null));
                {   // Dependent Samples/Paired Samples/Means
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_PAIREDMEANS_CORR);
                    d.add(PD_PAIREDMEANS_SDDIF);
                    d.add(PD_CI_PAIREDMEANS_CORR);
                    d.add(PD_CI_PAIREDMEANS_SDDIF);
                    addTreeNode(pairedSample2, new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), d));
                }	// end Dependent Samples/Paired Samples/Means

                {   // Dependent Samples/Paired Samples/Proportions
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_PAIREDPROP_DISCORD);
                    d.add(PD_PAIREDPROP_MARGINAL);
                    addTreeNode(pairedSample2, new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTIONS"), d));
                }	// end Dependent Samples/Paired Samples/Proportions
            }	// end Dependent Samples/Paired Samples

            {   // Dependent Samples/Repeated Measures ANOVA
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_REPEATED);
                addTreeNode(depSamples, new PTreeNode(Resource.getUIEX("POWER_NODE_REPEATED_MEASURES_ANOVA"), d));
            }	// end Dependent Samples/Repeated Measures ANOVA
        }	// end Dependent Samples

        {   // Independent Samples
            // Among the Independent Samples leaves, only the survival-rates leaf also lists a
            // cluster variant; the means and proportions leaves here hold the non-cluster dialogs.
            DefaultMutableTreeNode indSample = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_IND_SAMPLES"), null));
            {   // Independent Samples/ANOVA Means
                DefaultMutableTreeNode anova1 = addTreeNode(indSample,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_ANOVA_MEANS"), null));
                {   // Independent Samples/ANOVA Means/One Way
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_ONEWAY);
                    addTreeNode(anova1, new PTreeNode(Resource.getUIEX("POWER_NODE_ONEWAY"), d));
                }	// end Independent Samples/ANOVA Means/One Way

                {   // Independent Samples/ANOVA Means/Two Way
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_TWOWAY);
                    addTreeNode(anova1, new PTreeNode(Resource.getUIEX("POWER_NODE_TWOWAY"), d));
                }	// end Independent Samples/ANOVA Means/Two Way
            }	// end Independent Samples/ANOVA Means

            {   // Independent Samples/Contingency Tables
                DefaultMutableTreeNode contingency_tables = addTreeNode(indSample,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_CONTINGENCY_TABLES"), null));

                {   // Independent Samples/Contingency Tables/Linear Trend Proportions
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_TREND);
                    addTreeNode(contingency_tables, new PTreeNode(Resource.getUIEX("POWER_NODE_LINEAR_TREND_PROP_J2"), d));
                }	// end Independent Samples/Contingency Tables/Linear Trend Proportions

                {   // Independent Samples/Contingency Tables/Stratified 2x2
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_CMH);
                    addTreeNode(contingency_tables, new PTreeNode(Resource.getUIEX("POWER_NODE_STRATIFIED_2x2"), d));
                }	// end Independent Samples/Contingency Tables/Stratified 2x2
            }	// end Independent Samples/Contingency Tables

            {   // Independent Samples/Correlations
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOCORR);
                d.add(PD_PCORR);
                addTreeNode(indSample, new PTreeNode(Resource.getUIEX("POWER_NODE_CORRELATIONS"), d));
            }	// end Independent Samples/Correlations

            {   // Independent Samples/Exponential Hazard Rates
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_EXPONENTIAL);
                addTreeNode(indSample, new PTreeNode(Resource.getUIEX("POWER_NODE_EXP_HAZARD_RATES"), d));
            }	// end Independent Samples/Exponential Hazard Rates

            {   // Independent Samples/Means
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOMEANS);
                d.add(PD_CI_TWOMEANS);
                addTreeNode(indSample, new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), d));
            }	// end Independent Samples/Means

            {   // Independent Samples/Proportions
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOPROP_CHI2);
                d.add(PD_TWOPROP_FISHER);
                d.add(PD_TWOPROP_LRCHI2);
                addTreeNode(indSample, new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTIONS"), d));
            }	// end Independent Samples/Proportions

            {   // Independent Samples/Regression
                DefaultMutableTreeNode regression = addTreeNode(indSample,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_REGRESSION"), null));
                {   // Independent Samples/Regression/Multiple Linear
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_RSQUARED_ALL);
                    d.add(PD_RSQUARED_SUBSET);
                    d.add(PD_PCORR);
                    addTreeNode(regression, new PTreeNode(Resource.getUIEX("POWER_NODE_MULTIPLE_LINEAR_REGRESSION"), d));
                }	// end Independent Samples/Regression/Multiple Linear

                {   // Independent Samples/Regression/Simple Linear
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_ONESLOPE);
                    addTreeNode(regression, new PTreeNode(Resource.getUIEX("POWER_NODE_SIMPLE_LINEAR_REGRESSION"), d));
                }	// end Independent Samples/Regression/Simple Linear
            }	// end Independent Samples/Regression

            {   // Independent Samples/Standard Deviations
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOVAR_SD);
                addTreeNode(indSample, new PTreeNode(Resource.getUIEX("POWER_NODE_STD_DEVS"), d));
            }	// end Independent Samples/Standard Deviations

            {   // Independent Samples/Survival Rates with LrTest
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_LOGRANK);
                d.add(PD_LOGRANK_CLUSTER);
                addTreeNode(indSample, new PTreeNode(Resource.getUIEX("POWER_NODE_SURVIVAL_RATES_LRTEST"), d));
            }	// end Independent Samples/Survival Rates with LrTest

            {   // Independent Samples/Variances
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOVAR_VAR);
                addTreeNode(indSample, new PTreeNode(Resource.getUIEX("POWER_NODE_VARIANCES"), d));
            }	// end Independent Samples/Variances
        }	// end Independent Samples

        {   // Multiple Samples
            DefaultMutableTreeNode multipleSamples = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_MULTIPLE_SAMPLES"), null));

            {   // Multiple Samples/Analysis of Variance
                DefaultMutableTreeNode anova2 = addTreeNode(multipleSamples,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_ANOVA"), null));
                {   // Multiple Samples/Analysis of Variance/One way
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_ONEWAY);
                    addTreeNode(anova2, new PTreeNode(Resource.getUIEX("POWER_NODE_ONEWAY"), d));
                }	// end Multiple Samples/Analysis of Variance/One way

                {   // Multiple Samples/Analysis of Variance/Two way
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_TWOWAY);
                    addTreeNode(anova2, new PTreeNode(Resource.getUIEX("POWER_NODE_TWOWAY"), d));
                }	// end Multiple Samples/Analysis of Variance/Two way

                {   // Multiple Samples/Analysis of Variance/Repeated Measures
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_REPEATED);
                    addTreeNode(anova2, new PTreeNode(Resource.getUIEX("POWER_NODE_REPEATED_MEASURES"), d));
                }	// end Multiple Samples/Analysis of Variance/Repeated Measures
            }	// end Multiple Samples/Analysis of Variance
        }	// end Multiple Samples

        {   // One Sample
            DefaultMutableTreeNode oneSample = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_SAMPLE"), null));

            {   // One Sample/Correlation
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONECORR);
                addTreeNode(oneSample, new PTreeNode(Resource.getUIEX("POWER_NODE_CORRELATION"), d));
            }	// end One Sample/Correlation

            {   // One Sample/Mean
                // Node labels such as POWER_NODE_MEAN (singular) differ from the POWER_NODE_MEANS
                // used elsewhere. Node labels take no part in filtering, since match reads only
                // the dialogs' labels and keywords.
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEMEAN);
                d.add(PD_ONEMEAN_CLUSTER);
                d.add(PD_CI_ONEMEAN);
                addTreeNode(oneSample, new PTreeNode(Resource.getUIEX("POWER_NODE_MEAN"), d));
            }	// end One Sample/Mean

            {   // One Sample/Proportion
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEPROP_BINOM);
                d.add(PD_ONEPROP_SCORE);
                d.add(PD_ONEPROP_WALD);
                d.add(PD_ONEPROP_CLUSTER);
                addTreeNode(oneSample, new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTION"), d));
            }	// end One Sample/Proportion

            {   // One Sample/Regression Slope
                DefaultMutableTreeNode regslope = addTreeNode(oneSample,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_REGRESSION_SLOPE"), null));
                {   // One Sample/Regression Slope/Cox Model
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_COX);
                    addTreeNode(regslope, new PTreeNode(Resource.getUIEX("POWER_NODE_COX_MODEL"), d));
                }	// end One Sample/Regression Slope/Cox Model

                {   // One Sample/Regression Slope/Simple Linear Regression
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_ONESLOPE);
                    addTreeNode(regslope, new PTreeNode(Resource.getUIEX("POWER_NODE_SIMPLE_LINEAR_REGRESSION"), d));
                }	// end One Sample/Regression Slope/Simple Linear Regression
            }	// end One Sample/Regression Slope

            {   // One Sample/Standard Deviation
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEVAR_SD);
                d.add(PD_CI_ONEVAR_SD);
                addTreeNode(oneSample, new PTreeNode(Resource.getUIEX("POWER_NODE_STD_DEV"), d));
            }	// end One Sample/Standard Deviation

            {   // One Sample/Variance
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEVAR_VAR);
                d.add(PD_CI_ONEVAR_VAR);
                addTreeNode(oneSample, new PTreeNode(Resource.getUIEX("POWER_NODE_VARIANCE"), d));
            }	// end One Sample/Variance
        }	// end One Sample

        {   // Paired (matched) Samples
            DefaultMutableTreeNode pairedSample = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_PAIRED_MATCHED_SAMPLES"), null));
            {   // Paired (matched) Samples/Means
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_PAIREDMEANS_CORR);
                d.add(PD_PAIREDMEANS_SDDIF);
                d.add(PD_CI_PAIREDMEANS_CORR);
                d.add(PD_CI_PAIREDMEANS_SDDIF);
                addTreeNode(pairedSample, new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), d));
            }	// end Paired (matched) Samples/Means

            {   // Paired (matched) Samples/Proportions
                // This proportions leaf also holds PD_MCC, unlike the paired proportions leaf
                // under Dependent Samples, so the two branches show different buttons.
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_PAIREDPROP_DISCORD);
                d.add(PD_PAIREDPROP_MARGINAL);
                d.add(PD_MCC);
                addTreeNode(pairedSample, new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTIONS"), d));
            }	// end Paired (matched) Samples/Proportions
        }	// end Paired (matched) Samples

        {	// Two Samples
            // Two Samples nests Independent and Paired levels. Selecting it collects from both, so
            // paired and independent dialogs are listed together.
            DefaultMutableTreeNode twoSample = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_SAMPLES"), null));
            {	// Two Samples/Independent
                DefaultMutableTreeNode independentTwoSample = addTreeNode(twoSample,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_INDEPENDENT"), null));

                {	// Two Samples/Independent/Contingency Tables
                    DefaultMutableTreeNode contingency_tables2 = addTreeNode(independentTwoSample,
                            new PTreeNode(Resource.getUIEX("POWER_NODE_CONTINGENCY_TABLES"), null));

                    {	// Two Samples/Independent/Contingency Tables/Linear Trend Proportions
                        ArrayList<PDialog> d = new ArrayList<PDialog>();
                        d.add(PD_TREND);
                        addTreeNode(contingency_tables2, new PTreeNode(Resource.getUIEX("POWER_NODE_LINEAR_TREND_PROP_J2"), d));
                    }	// end Two Samples/Independent/Contingency Tables/Linear Trend Proportions

                    {	// Two Samples/Independent/Contingency Tables/Stratified 2x2
                        ArrayList<PDialog> d = new ArrayList<PDialog>();
                        d.add(PD_CMH);
                        addTreeNode(contingency_tables2, new PTreeNode(Resource.getUIEX("POWER_NODE_STRATIFIED_2x2"), d));
                    }	// end Two Samples/Independent/Contingency Tables/Stratified 2x2
                }	// end Two Samples/Independent/Contingency Tables

                {	// Two Samples/Independent/Correlations
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_TWOCORR);
                    addTreeNode(independentTwoSample, new PTreeNode(Resource.getUIEX("POWER_NODE_CORRELATIONS"), d));
                }	// end Two Samples/Independent/Correlations

                {	// Two Samples/Independent/Exponential Hazard Rates
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_EXPONENTIAL);
                    addTreeNode(independentTwoSample, new PTreeNode(Resource.getUIEX("POWER_NODE_EXP_HAZARD_RATES"), d));
                }	// end Two Samples/Independent/Exponential Hazard Rates

                {	// Two Samples/Independent/Means
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_TWOMEANS);
                    d.add(PD_TWOMEANS_CLUSTER);
                    d.add(PD_CI_TWOMEANS);
                    addTreeNode(independentTwoSample, new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), d));
                }	// end Two Samples/Independent/Means

                {	// Two Samples/Independent/Proportions
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_TWOPROP_CHI2);
                    d.add(PD_TWOPROP_CLUSTER);			
                    d.add(PD_TWOPROP_FISHER);
                    d.add(PD_TWOPROP_LRCHI2);
                    addTreeNode(independentTwoSample, new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTIONS"), d));
                }	// end Two Samples/Independent/Proportions

                {	// Two Samples/Independent/Standard Deviations
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_TWOVAR_SD);
                    addTreeNode(independentTwoSample, new PTreeNode(Resource.getUIEX("POWER_NODE_STD_DEVS"), d));
                }	// end Two Samples/Independent/Standard Deviations

                {	// Two Samples/Independent/Survival Rates with LrTest
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_LOGRANK);
                    d.add(PD_LOGRANK_CLUSTER);
                    addTreeNode(independentTwoSample, new PTreeNode(Resource.getUIEX("POWER_NODE_SURVIVAL_RATES_LRTEST"), d));
                }	// end Two Samples/Independent/Survival Rates with LrTest

                {	// Two Samples/Independent/Variances
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_TWOVAR_VAR);
                    addTreeNode(independentTwoSample, new PTreeNode(Resource.getUIEX("POWER_NODE_VARIANCES"), d));
                }	// end Two Samples/Independent/Variances
            }	// end Two Samples/Independent

            {	// Two Samples/Paired
                DefaultMutableTreeNode pairedTwoSample = addTreeNode(twoSample,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_PAIRED"), null));
                {	// Two Samples/Paired/Means
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_PAIREDMEANS_CORR);
                    d.add(PD_PAIREDMEANS_SDDIF);
                    d.add(PD_CI_PAIREDMEANS_CORR);
                    d.add(PD_CI_PAIREDMEANS_SDDIF);
                    addTreeNode(pairedTwoSample, new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), d));
                }	// end Two Samples/Paired/Means

                {	// Two Samples/Paired/Proportions
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_PAIREDPROP_DISCORD);
                    d.add(PD_PAIREDPROP_MARGINAL);
                    addTreeNode(pairedTwoSample, new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTIONS"), d));
                }	// end Two Samples/Paired/Proportions
            }	// end Two Samples/Paired
        }	// end Two Samples
    }	// end addBySampleItems

    // by population parameters
    private void addByPopulationParamItems(DefaultMutableTreeNode node) {
        {   // Correlations
            // This is the first top-level grouping, the one expanded and selected for
            // CallingDialog.StPower. With an empty filter, selecting it lists every dialog in its
            // leaves once each, in first-seen order.
            DefaultMutableTreeNode correlations = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_CORRELATIONS"), null));

            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONECORR);
            addTreeNode(correlations, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_SAMPLE"), d));

            d = new ArrayList<PDialog>();
            d.add(PD_TWOCORR);
            addTreeNode(correlations, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_SAMPLES"), d));

            d = new ArrayList<PDialog>();
            d.add(PD_PCORR);
            addTreeNode(correlations, new PTreeNode(Resource.getUIEX("POWER_NODE_MULTIPLE_LINEAR_REGRESSION"), d));
        }	// end Correlations

        {   // Hazard Rates
            // Hazard Rates is a leaf directly under the grouping node, with no category in
            // between.
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_EXPONENTIAL);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_HAZARD_RATES"), d));
        }	// end Hazard Rates

        {	// Means
            // Means holds an ANOVA category followed by three leaves. Selecting Means collects the
            // ANOVA dialogs first, because that category was appended first.
            DefaultMutableTreeNode means = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), null));

            DefaultMutableTreeNode anova = addTreeNode(means,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_ANOVA_MULTI_MEANS"), null));
            {   // Means/ANOVA
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEWAY);
                addTreeNode(anova, new PTreeNode(Resource.getUIEX("POWER_NODE_ONEWAY"), d));

                d = new ArrayList<PDialog>();
                d.add(PD_TWOWAY);
                addTreeNode(anova, new PTreeNode(Resource.getUIEX("POWER_NODE_TWOWAY"), d));

                d = new ArrayList<PDialog>();
                d.add(PD_REPEATED);
                addTreeNode(anova, new PTreeNode(Resource.getUIEX("POWER_NODE_REPEATED_MEASURES"), d));
            }	// end Means/ANOVA
            {   // Means/One Sample
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEMEAN);
                d.add(PD_ONEMEAN_CLUSTER);
                d.add(PD_CI_ONEMEAN);
                addTreeNode(means, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_SAMPLE"), d));
            }	// end Means/One Sample

            {   // Means/Two Independent Samples
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOMEANS);
                d.add(PD_TWOMEANS_CLUSTER);
                d.add(PD_CI_TWOMEANS);
                addTreeNode(means, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_SAMPLES"), d));
            }	// end Means/Two Independent Samples

            {   // Means/Two Paired Samples
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_PAIREDMEANS_CORR);
                d.add(PD_PAIREDMEANS_SDDIF);
                d.add(PD_CI_PAIREDMEANS_CORR);
                d.add(PD_CI_PAIREDMEANS_SDDIF);
                addTreeNode(means, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_PAIRED_SAMPLES"), d));
            }	// end Means/Two Paired Samples
        }	// end Means

        {   // Odds Ratio
            DefaultMutableTreeNode oddsratio = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_ODDS_RATIO"), null));
            {   // Odds Ratio/Match Case-Control Data Analyzed by Conditional Logit
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_MCC);
                addTreeNode(oddsratio, new PTreeNode(Resource.getUIEX("POWER_NODE_MCC_DATA"), d));
            }	// end Odds Ratio/Match Case-Control Data Analyzed by Conditional Logit
            {   // Odds Ratio/Stratified 2x2 CMH Test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_CMH);
                addTreeNode(oddsratio, new PTreeNode(Resource.getUIEX("POWER_NODE_STRATIFIED_2x2_CMH_TEST"), d));
            }	// end Odds Ratio/Stratified 2x2 CMH Test
        }	// end Odds Ratio

        {	// Proportions
            // PD_MCC and PD_CMH appear both under Odds Ratio and here. Selecting the grouping node
            // lists them at their Odds Ratio position, which is traversed first, and
            // removeDuplicates drops these later copies.
            DefaultMutableTreeNode proportions = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTIONS"), null));
            {   // Proportions/Linear trend Ja CA test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TREND);
                addTreeNode(proportions, new PTreeNode(Resource.getUIEX("POWER_NODE_LINEAR_TREND_J2_CA_TEST"), d));
            }	// end Proportions/Linear trend Ja CA test
            {   // Proportions/Match Case-Control Data Analyzed by Conditional Logit
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_MCC);
                addTreeNode(proportions, new PTreeNode(Resource.getUIEX("POWER_NODE_MCC_DATA"), d));
            }	// end Proportions/Match Case-Control Data Analyzed by Conditional Logit
            {   // Proportions/One Sample
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEPROP_BINOM);
                d.add(PD_ONEPROP_SCORE);
                d.add(PD_ONEPROP_WALD);
                d.add(PD_ONEPROP_CLUSTER);
                addTreeNode(proportions, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_SAMPLE"), d));
            }	// end Proportions/One Sample
            {   // Proportions/Stratified 2x2 CMH Test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_CMH);
                addTreeNode(proportions, new PTreeNode(Resource.getUIEX("POWER_NODE_STRATIFIED_2x2_CMH_TEST"), d));
            }	// end Proportions/Stratified 2x2 CMH Test
            {   // Proportions/Two Independent Samples
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOPROP_CHI2);
                d.add(PD_TWOPROP_CLUSTER);
                d.add(PD_TWOPROP_FISHER);
                d.add(PD_TWOPROP_LRCHI2);
                addTreeNode(proportions, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_SAMPLES"), d));
            }	// end Proportions/Two Independent Samples
            {   // Proportions/Two paired Samples: McNemar's Test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_PAIREDPROP_DISCORD);
                d.add(PD_PAIREDPROP_MARGINAL);
                addTreeNode(proportions, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_PAIRED_SAMPLES_MCNEMARS_TEST"), d));
            }
        }	// end Proportions

        {   // Rsquared
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_RSQUARED_ALL);
            d.add(PD_RSQUARED_SUBSET);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_RSQUARED"), d));
        }	// end Rsquared

        {   // Regression Slopes
            DefaultMutableTreeNode regslopes = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_REGRESSION_SLOPES"), null));
            {   // Regression Slopes/Cox Model
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_COX);
                addTreeNode(regslopes, new PTreeNode(Resource.getUIEX("POWER_NODE_COX_MODEL"), d));
            }	// end Regression Slopes/Cox Model

            {   // Regression Slopes/Multiple Linear Regression
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_RSQUARED_ALL);
                d.add(PD_RSQUARED_SUBSET);
                d.add(PD_PCORR);
                addTreeNode(regslopes, new PTreeNode(Resource.getUIEX("POWER_NODE_MULTIPLE_LINEAR_REGRESSION"), d));
            }	// end Regression Slopes/Multiple Linear Regression

            {   // Regression Slopes/Simple Linear Regression
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONESLOPE);
                addTreeNode(regslopes, new PTreeNode(Resource.getUIEX("POWER_NODE_SIMPLE_LINEAR_REGRESSION"), d));
            }	// end Regression Slopes/Simple Linear Regression
        }	// end Regression Slopes

        {   // Std Devs
            DefaultMutableTreeNode stddev = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_STD_DEVS"), null));
            {   // Std Devs/One Sample
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEVAR_SD);
                d.add(PD_CI_ONEVAR_SD);
                addTreeNode(stddev, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_SAMPLE"), d));
            }	// end Std Devs/One Sample

            {   // Std Devs/Two Independent Samples
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOVAR_SD);
                addTreeNode(stddev, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_SAMPLES"), d));
            }	// end Std Devs/Two Independent Samples
        }	// end Std Devs

        {   // Survival Rates
            DefaultMutableTreeNode survival = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_SURVIVAL_RATES"), null));

            {   // Survival Rates/Exponential test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_EXPONENTIAL);
                addTreeNode(survival, new PTreeNode(Resource.getUIEX("POWER_NODE_EXPONENTIAL_TEST"), d));
            }	// end Survival Rates/Exponential test

            {   // Survival Rates/Logrank test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_LOGRANK);
                d.add(PD_LOGRANK_CLUSTER);
                addTreeNode(survival, new PTreeNode(Resource.getUIEX("POWER_NODE_LOGRANK_TEST"), d));
            }	// end Survival Rates/Logrank test
        }	// end Survival Rates

        {   // Variances
            DefaultMutableTreeNode variances = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_VARIANCES"), null));
            {   // Variances/One Sample
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEVAR_VAR);
                d.add(PD_CI_ONEVAR_VAR);
                addTreeNode(variances, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_SAMPLE"), d));
            }	// end Variances/One Sample

            {   // Variances/Two Independent Samples
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOVAR_VAR);
                addTreeNode(variances, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_SAMPLES"), d));
            }	// end Variances/Two Independent Samples
        }	// end Variances
    }	// end addByPopulationParamItems

    // by Analysis type
    private void addByAnalysisItems(DefaultMutableTreeNode node) {
        {   // ANOVA
            // Several dialogs appear both as a top-level leaf and inside a category, such as
            // PD_ONEPROP_BINOM under Exact Tests and PD_TWOPROP_FISHER there and at the top level.
            // Selecting this grouping node therefore relies on removeDuplicates to show each
            // button once.
            DefaultMutableTreeNode anova = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_ANOVA"), null));

            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONEWAY);
            addTreeNode(anova, new PTreeNode(Resource.getUIEX("POWER_NODE_ONEWAY"), d));

            d = new ArrayList<PDialog>();
            d.add(PD_TWOWAY);
            addTreeNode(anova, new PTreeNode(Resource.getUIEX("POWER_NODE_TWOWAY"), d));

            d = new ArrayList<PDialog>();
            d.add(PD_REPEATED);
            addTreeNode(anova, new PTreeNode(Resource.getUIEX("POWER_NODE_REPEATED_MEASURES"), d));
        }	// end ANOVA

        { // Binomial Test (one proportion, exact)
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONEPROP_BINOM);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_BINOMIAL_TEST"), d));
        }	// end Binomial Test

        {   // Chi2 Tests
            DefaultMutableTreeNode chi2 = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_CHI2_TESTS"), null));
            {   // Chi2 Tests/One Std Dev
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEVAR_SD);
                addTreeNode(chi2, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_STD_DEV"), d));
            }	// end Chi2 Tests/One Std Dev

            {   // Chi2 Tests/One Variance
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEVAR_VAR);
                addTreeNode(chi2, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_VARIANCE"), d));
            }	// end Chi2 Tests/One Variance

            {   // Chi2 Tests/Two Proportions, Pearson's test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOPROP_CHI2);
                d.add(PD_TWOPROP_CLUSTER);
                addTreeNode(chi2, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_PROPORTIONS_PEARSONS_TEST"), d));
            }	// end Chi2 Tests/Two Proportions, Pearson's test

            {   // Chi2 Tests/Two Proportions, Likelihood-ratio test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOPROP_LRCHI2);
                addTreeNode(chi2, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_PROPORTIONS_LRTEST"), d));
            }	// end Chi2 Tests/Two Proportions, Likelihood-ratio test
        }	// end Chi2 Tests

        { // Cluster-Randomized Design (cluster samples)
            DefaultMutableTreeNode cluster_random = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_CLUSTER_RANDOMIZED_DESIGN"), null));

            {   // Cluster-Randomized Design/Means
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEMEAN_CLUSTER);
                d.add(PD_TWOMEANS_CLUSTER);
                addTreeNode(cluster_random, new PTreeNode(Resource.getUIEX("POWER_NODE_MEANS"), d));
            }	// end Cluster-Randomized Design/Means

            {   // Cluster-Randomized Design/Proportions
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEPROP_CLUSTER);
                d.add(PD_TWOPROP_CLUSTER);
                addTreeNode(cluster_random, new PTreeNode(Resource.getUIEX("POWER_NODE_PROPORTIONS"), d));
            }	// end Cluster-Randomized Design/Proportions

            {   // Cluster-Randomized Design/Survival Rates
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_LOGRANK_CLUSTER);
                addTreeNode(cluster_random, new PTreeNode(Resource.getUIEX("POWER_NODE_SURVIVAL_RATES"), d));
            }	// end Cluster-Randomized Design/Survival Rates
        }	// end Cluster-Randomized Design

        { // Cochran-Armitage Trend Test
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_TREND);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_COCHRAN_ARMITAGE_TREND_TEST"), d));
        }	// end Cochran-Armitage Trend Test

        { // Cochran-Mantel-Haenszel Test
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_CMH);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_COCHRAN_MANTEL_HAENSZEL_TEST"), d));
        }	// end Cochran-Mantel-Haenszel Test

        {   // Contingency Tables
            DefaultMutableTreeNode contingency_tables = addTreeNode(node,
                    new PTreeNode(Resource.getUIEX("POWER_NODE_CONTINGENCY_TABLES"), null));
            {   // Contingency Tables/Linear Trend Proportions
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TREND);
                addTreeNode(contingency_tables, new PTreeNode(Resource.getUIEX("POWER_NODE_LINEAR_TREND_PROP_J2"), d));
            }

            {   // Contingency Tables/Match Case-Control Data Analyzed by Conditional Logit
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_MCC);
                addTreeNode(contingency_tables, new PTreeNode(Resource.getUIEX("POWER_NODE_MCC_DATA"), d));
            }	// end Contingency Tables/Match Case-Control Data Analyzed by Conditional Logit

            {   // Contingency Tables/Stratified 2x2
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_CMH);
                addTreeNode(contingency_tables, new PTreeNode(Resource.getUIEX("POWER_NODE_STRATIFIED_2x2"), d));
            }	// end Contingency Tables/Stratified 2x2
        }	// end Contingency Tables

        { // Cox Model
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_COX);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_COX_MODEL"), d));
        }	// end Cox Model

        {   // Exact Tests
            DefaultMutableTreeNode exact = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_EXACT_TESTS"), null));
            {   // Exact Tests/Binomial test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEPROP_BINOM);
                addTreeNode(exact, new PTreeNode(Resource.getUIEX("POWER_NODE_BINOMIAL_TEST"), d));
            }	// end Exact Tests/Binomial test

            {   // Exact Tests/Fisher's test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOPROP_FISHER);
                addTreeNode(exact, new PTreeNode(Resource.getUIEX("POWER_NODE_FISHERS_TEST"), d));
            }	// end Exact Tests/Fisher's test
        }	// end Exact Tests

        { // Exponential Test
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_EXPONENTIAL);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_EXPONENTIAL_TEST"), d));
        }	// end Exponential

        { // F Tests
            DefaultMutableTreeNode ftest = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_F_TESTS"), null));
            {   // F Tests/Two standard Deviations
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOVAR_SD);
                addTreeNode(ftest, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_STD_DEV"), d));
            }	// end F Tests/Two standard Deviations

            {   // F Tests/Two Variances
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOVAR_VAR);
                addTreeNode(ftest, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_VARIANCES"), d));
            }	// end F Tests/Two Variances

            {   // F Tests/Multiple Linear Regression
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_RSQUARED_ALL);
                d.add(PD_RSQUARED_SUBSET);
                addTreeNode(ftest, new PTreeNode(Resource.getUIEX("POWER_NODE_MULTIPLE_LINEAR_REGRESSION"), d));
            }	// end F Tests/Multiple Linear Regression
        }	// end F Tests

        { // Fisher's exact test
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_TWOPROP_FISHER);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_FISHERS_EXACT_TEST"), d));
        }	// end Fisher's exact test

        { // Fisher's z test
            DefaultMutableTreeNode fisher_z = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_FISHERS_Z_TEST"), null));

            {   // Fisher's z test/One correlation
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONECORR);
                addTreeNode(fisher_z, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_CORRELATION"), d));
            }	// end Fisher's z test/One correlation

            {   // Fisher's z test/Two independent correlations
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOCORR);
                addTreeNode(fisher_z, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_CORRELATIONS"), d));
            }	// end Fisher's z test/Two independent correlations
        }	// end Fisher's z test

        { // Likelihood-ratio test (two independent proportions)
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_TWOPROP_LRCHI2);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_LIKELIHOOD_RATIO_TEST"), d));
        }	// end Likelihood-ratio test (two independent proportions)

        {   // Linear Regression
            DefaultMutableTreeNode lreg = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_LINEAR_REGRESSION"), null));
            {   // Linear Regression/Simple Linear Regression
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONESLOPE);
                addTreeNode(lreg, new PTreeNode(Resource.getUIEX("POWER_NODE_SIMPLE_LINEAR_REGRESSION"), d));
            }	// end Linear Regression/Simple Linear Regression

            {   // Linear Regression/Multiple Linear Regression
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_RSQUARED_ALL);
                d.add(PD_RSQUARED_SUBSET);
                d.add(PD_PCORR);
                addTreeNode(lreg, new PTreeNode(Resource.getUIEX("POWER_NODE_MULTIPLE_LINEAR_REGRESSION"), d));
            }	// end Linear Regression/Multiple Linear Regression
        }	// end Linear Regression

        { // Logrank test (two survival rates)
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_LOGRANK);
            d.add(PD_LOGRANK_CLUSTER);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_LOGRANK_TEST"), d));
        }	// end Logrank test (two survival rates)

        { // Match Case-Control Data Analyzed by Conditional Logit
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_MCC);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_MCC_DATA"), d));
        }	// end Match Case-Control Data Analyzed by Conditional Logit

        { // McNemar's Test
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_PAIREDPROP_DISCORD);
            d.add(PD_PAIREDPROP_MARGINAL);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_MCNEMARS_TEST"), d));
        }	// end McNemar's Test

        { // Partial Correlation Test
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_PCORR);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_PARTIAL_CORRELATION_TEST"), d));
        } // end Partial Correlation Test

        { // Pearsons's Chi2 test (two independent proportions)
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_TWOPROP_CHI2);
            d.add(PD_TWOPROP_CLUSTER);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_PEARSONS_CHI2_TEST"), d));
        }	// end Pearsons's Chi2 test (two independent proportions)

        { // Rsquared Test
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_RSQUARED_ALL);
            d.add(PD_RSQUARED_SUBSET);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_RSQUARED_TEST"), d));
        }	// end Rsquared Test

        { // Score test (one proportion)
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONEPROP_SCORE);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_SCORE_TEST"), d));
        }	// end Score test (one proportion)


        { // Stratified 2x2
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_CMH);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_STRATIFIED_2x2"), d));
        }	// end Stratified 2x2

        {   // T Tests
            // The T Tests and Z Test categories are the only places that use the t- and z-specific
            // dialogs built with an altname. Their labels differ from the base dialogs, so
            // removeDuplicates never merges them with those.
            DefaultMutableTreeNode ttest = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_T_TEST"), null));
            {   // T Tests/One Mean
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEMEAN_TTEST);
                addTreeNode(ttest, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_MEAN"), d));
            }	// end T Tests/One Mean

            {   // T Tests/Two Independent Means
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOMEANS_TTEST);
                addTreeNode(ttest, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_MEANS"), d));
            }	// end T Tests/Two Independent Means

            {   // T Tests/Two Paired Means
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_PAIREDMEANS_CORR_T);
                d.add(PD_PAIREDMEANS_SDDIF_T);
                addTreeNode(ttest, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_PAIRED_MEANS"), d));
            }	// end T Tests/Two Paired Means
        }	// end T Tests

        { // Wald test
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_ONEPROP_WALD);
            d.add(PD_ONEPROP_CLUSTER);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_WALD_TEST"), d));
        }	// end Wald test

        {   // Z Test
            // The score and Wald proportion dialogs also appear as top-level leaves earlier in
            // this grouping. When the grouping node is selected, their buttons take those earlier
            // positions.
            DefaultMutableTreeNode ztest = addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_NODE_Z_TEST"), null));
            {   // Z Test/Fisher's z Test
                DefaultMutableTreeNode fishertest = addTreeNode(ztest,
                        new PTreeNode(Resource.getUIEX("POWER_NODE_FISHERS_Z_TEST"), null));
                {   // Z Test/Fisher's z Test/One Correlation
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_ONECORR);
                    addTreeNode(fishertest, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_CORRELATION"), d));
                }	// end Z Test/Fisher's z Test/One Correlation

                {   // Z Test/Fisher's z Test/Two correlations
                    ArrayList<PDialog> d = new ArrayList<PDialog>();
                    d.add(PD_TWOCORR);
                    addTreeNode(fishertest, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_CORRELATIONS"), d));
                }	// end Z Test/Fisher's z Test/Two correlations
            }	// end Z Test/Fisher's z Test

            {   // Z Test/One Mean
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEMEAN_ZTEST);	// power onemean ztest
                d.add(PD_ONEMEAN_CLUSTER);
                addTreeNode(ztest, new PTreeNode(Resource.getUIEX("POWER_NODE_ONE_MEAN"), d));
            }	// end Z Test/One Mean

            {   // Z Test/Score test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEPROP_SCORE);
                addTreeNode(ztest, new PTreeNode(Resource.getUIEX("POWER_NODE_SCORE_TEST"), d));
            }	// end Z Test/Score test

            {   // Z Test/Two Independent Means
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_TWOMEANS_ZTEST);
                d.add(PD_TWOMEANS_CLUSTER);
                addTreeNode(ztest, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_IND_MEANS"), d));
            }	// end Z Test/Two Independent Means

            {   // Z Test/Two Paired Means
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_PAIREDMEANS_CORR_Z);
                d.add(PD_PAIREDMEANS_SDDIF_Z);
                addTreeNode(ztest, new PTreeNode(Resource.getUIEX("POWER_NODE_TWO_PAIRED_MEANS"), d));
            }	// end Z Test/Two Paired Means

            {   // Z Test/Wald test
                ArrayList<PDialog> d = new ArrayList<PDialog>();
                d.add(PD_ONEPROP_WALD);
                d.add(PD_ONEPROP_CLUSTER);
                addTreeNode(ztest, new PTreeNode(Resource.getUIEX("POWER_NODE_WALD_TEST"), d));
            }	// end Z Test/Wald test
        }	// end Z Test
    }	// end addByAnalysisItems

    // by CI Items
    private void addByCIItems(DefaultMutableTreeNode node) {
        {   // one mean
            // These node labels reuse the POWER_LBL_CI_* keys that also label the dialogs, so a
            // tree row and its button show the same text, with the button's copy wrapped in html
            // tags. This is the fourth top-level node, the one setSelection picks for
            // CallingDialog.StCIWidth.
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_CI_ONEMEAN);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_LBL_CI_ONEMEAN"), d));
        }	// end one mean

        {   // one variance
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_CI_ONEVAR_VAR);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_LBL_CI_ONEVAR_VAR"), d));
        }	// end one variance

        {   // one sd
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_CI_ONEVAR_SD);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_LBL_CI_ONEVAR_SD"), d));
        }	// end one sd

        {   // two means
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_CI_TWOMEANS);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_LBL_CI_TWOMEANS"), d));
        }	// end two means

        {   // paired means
            ArrayList<PDialog> d = new ArrayList<PDialog>();
            d.add(PD_CI_PAIREDMEANS_CORR);
            d.add(PD_CI_PAIREDMEANS_SDDIF);
            addTreeNode(node, new PTreeNode(Resource.getUIEX("POWER_LBL_CI_PAIREDMEANS"), d));
        }	// end paired means
    }	// end addByCIItems

    // A dialog launched by a button: its button label, dialog names, message
    // and the keywords used by the filter.
    static class PDialog {
        /**
         * label always carries the html wrapper added in the constructor. match strips tags before
         * comparing, while findLabel compares the wrapped strings, which is equivalent when
         * spotting duplicates.
         */
        String label;
        String name;

        // alt name entry
        String altname;
        String message;

        /**
         * keywords is null for dialogs built with the two- or four-argument constructor, and match
         * checks for null before looping.
         */
        String[] keywords;

        public PDialog(String label, String name) {
            this(label, name, null, null, null);
        }

        public PDialog(String label, String name, String[] keys) {
            this(label, name, null, null, keys);
        }

        public PDialog(String label, String name, String altname, String msg) {
            this(label, name, altname, msg, null);
        }

        public PDialog(String label, String name, String altname, String msg, String[] keys) {
            // The <html> wrapper makes Swing render the button text as HTML, so any markup inside
            // the resource text is interpreted. match removes every <...> run before searching, so
            // the wrapper never matches a token.
            this.label = "<html>" + label + "</html>";
            this.name = name;
            this.altname = altname;
            this.message = msg;
            this.keywords = keys;
        }
    }

    /**
     * User object of every node created by addTreeNode. dialogs is null for categories and
     * non-null for leaves, and toString supplies the text shown in the tree rows and in TipTree
     * tooltips.
     */
    class PTreeNode {
        String label;
        String tip;
        ArrayList<PDialog> dialogs;

        public PTreeNode(String label, ArrayList<PDialog> dialogs) {
            this.label = label;
            this.dialogs = dialogs;
        }

        public String toString() {
            return label;
        }

    }

    /**
     * Case-insensitive substring test of a single token against one dialog. The tag-stripped label
     * is tried first, then each keyword in turn, and the method returns true on the first hit. For
     * example, token Chi lowercases to chi and matches PD_TWOPROP_CHI2 through its chi2 keyword.
     */
    private boolean match(PDialog d, String str) {
        String s = str.toLowerCase();
        // Tags are removed before matching so tokens such as html never hit the wrapper added by
        // PDialog.
        String label = d.label.replaceAll("<[^>]*>", "").toLowerCase();

        if (label.contains(s.toLowerCase()))
            return true;

        if (d.keywords != null) {
            for (String key : d.keywords) {
                String k = key.toLowerCase();
                // Keyword matching is also by substring: token two matches the twomeans,
                // twoproportions and twovariances keywords.
                if (k.contains(s))
                    return true;
            }
        }

        return false;
    }

    // Collects the dialogs of all leaves below node that match the filter tokens
    public void traverseNodesAndFilter(TreeNode node, String[] filterList) {
        // andLogic is the constant true, so each token must match. With no tokens the inner loop
        // never runs and toadd stays true, which is how an empty filter shows every dialog under
        // the node.
        final boolean andLogic = true;

        // A null node returns with nothing collected, leaving dlgList empty.
        if (node == null)
            return;

        /* Add the matching dialogs of a leaf to the list */
        if (node.isLeaf()) {
            // Every node below the root holds a PTreeNode because addTreeNode builds them all. A
            // leaf with null dialogs, meaning a category with no children, adds nothing.
            PTreeNode p = (PTreeNode) ((DefaultMutableTreeNode) node).getUserObject();
            if (p.dialogs == null)
                return;

            ArrayList<PDialog> dlgs = p.dialogs;

            for (int i = 0; i < dlgs.size(); ++i) {
                PDialog d = dlgs.get(i);

                boolean toadd = true;

                if (andLogic) {
                    // AND logic
                    for (String s : filterList) {
                        if (!match(d, s)) {
                            toadd = false;
                            break;
                        }
                    }
                } else {
                    // OR logic
                    for (String s : filterList) {
                        toadd = false;
                        if (match(d, s)) {
                            toadd = true;
                            break;
                        }
                    }
                }

                // Matches are appended leaf by leaf in tree order, which fixes the button order
                // before removeDuplicates runs.
                if (toadd) {
                    dlgList.add(d);
                }
            }

            // This marks the panel's layout stale. The buttons themselves are replaced later, in
            // addButtonsFromList.
            btnPanel.invalidate();
        } else if (node.getChildCount() >= 0) {
            // A non-leaf node recurses into each child in model order, so a selected category
            // collects the dialogs of all its descendant leaves depth-first.
            for (@SuppressWarnings("unchecked")
            Enumeration<TreeNode> e = (Enumeration<TreeNode>) node.children(); e.hasMoreElements();) {
                TreeNode n = e.nextElement();
                traverseNodesAndFilter(n, filterList);
            }
        }
    }

    /**
     * Fires on every selection change. getLastSelectedPathComponent is null when the selection is
     * cleared; then currentNode keeps the previous node and the buttons stay as they were.
     */
    protected void do_tree_valueChanged(TreeSelectionEvent arg0) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if (node == null) // Nothing is selected.
            return;

        // cache the tree node
        currentNode = node;

        // update content panel using filters
        updateFilter();
    }

    /**
     * One-shot 350 ms timer created at the end of the constructor. Swing timers fire on the event
     * dispatch thread, so updateFilter can touch components directly.
     */
    private Timer filterTimer;

    // Refresh the content of the content panel using the selected tree view as
    // well as the filter criterion (if present).
    public void updateFilter() {
        // Skips all work when neither the filter text nor the selected node has changed since the
        // last rebuild, comparing nodes by identity. cachedNode starts null, so the first
        // selection always proceeds.
        if (cachedFilter.equals(textField.getText()) && cachedNode == currentNode)
            return;

        // clear button set
        dlgList.clear();

        // Example tokenisation: the text two "chi squared" yields two and chi squared. An unclosed
        // quote, as in "chi sq, falls to the second alternative and yields "chi and sq; the stray
        // quote is stripped below.
        String text = textField.getText();

        // tokenize the string
        String regex = "\"([^\"]*)\"|(\\S+)";

        Matcher m = Pattern.compile(regex).matcher(text);
        List<String> tokenList = new ArrayList<String>();

        while (m.find()) {
            // group() returns the whole match including any quotes, which is why the quotes are
            // stripped by hand below.
            String tok = m.group();

            // strip quotes
            if (tok.startsWith("\""))
                tok = tok.substring(1);

            if (tok.endsWith("\""))
                tok = tok.substring(0, tok.length() - 1);

            // Tokens can be empty: a pair of empty quotes gives an empty string. Every label
            // contains that string, so it matches every dialog.
            tokenList.add(tok);
        }

        // Tokens are ANDed, so adding words can only narrow the list for the same node.
        traverseNodesAndFilter(currentNode, tokenList.toArray(new String[0]));

        // remove dialogs with duplicate labels
        removeDuplicates(dlgList);

        // do not rebuild the buttons if the list is unchanged
        if (isListEqual(dlgList, dlgCacheList))
            return;

        // Reached only when the deduplicated list differs in size, order or identity from the
        // buttons shown. When the list is unchanged, the method returns before updating
        // cachedFilter and cachedNode, so the check at the top does not skip a repeat of that same
        // input.
        addButtonsFromList(dlgList);
        btnPanel.repaint();
        btnPanel.validate();
        // Copies the elements rather than the list reference, because dlgList is cleared and
        // refilled on the next call. A shared reference would make every later comparison equal.
        cloneList(dlgList, dlgCacheList);

        // The caches are updated last, only after the buttons reflect the new list.
        cachedFilter = textField.getText();
        cachedNode = currentNode;
    }

    /**
     * Replaces the launcher buttons while leaving any non-button children of btnPanel in place.
     * Each new button gets the bullet icon that IconLoader loads from the given classpath
     * resource.
     */
    private void addButtonsFromList(ArrayList<PDialog> list) {
        Iterator<PDialog> iterator = list.iterator();

        // only remove the JButtons, if exist
        for (Component c : btnPanel.getComponents()) {
            // getComponents returns a copy of the child array, so removing children inside this
            // loop does not disturb the iteration.
            if (c instanceof JButton)
                btnPanel.remove(c);
        }

        while (iterator.hasNext()) {
            PDialog d = iterator.next();
            JButton newbtn = addButton(d, btnPanel);

            IconLoader.setButtonIcon(newbtn, "/com/fendanex/plugins/ui/icons/bullet.ico");
        }

        btnPanel.revalidate();
    }

    /**
     * Linear search by exact label string, html wrapper included. It returns false for an empty
     * list.
     */
    private static boolean findLabel(ArrayList<PDialog> list, String label) {
        Iterator<PDialog> iterator = list.iterator();

        while (iterator.hasNext()) {
            PDialog o = iterator.next();
            if (o.label.equals(label))
                return true;
        }

        return false;
    }

    /**
     * Keeps the first dialog for each label and drops later ones, preserving order, so two
     * distinct PDialog objects with equal labels also count as duplicates. For example, selecting
     * Continuous collects PD_PCORR from Correlations and again from Regression Slopes, and only
     * the first survives.
     */
    private static void removeDuplicates(ArrayList<PDialog> list) {
        ArrayList<PDialog> wrkList = new ArrayList<PDialog>();
        Iterator<PDialog> iterator = list.iterator();

        while (iterator.hasNext()) {
            PDialog o = iterator.next();
            if (!findLabel(wrkList, o.label))
                wrkList.add(o);
        }

        // Copies back into the caller's list so dlgList keeps its identity, which updateFilter and
        // the cache comparison depend on.
        cloneList(wrkList, list);
    }

    /**
     * Elements are compared with equals, which PDialog does not override, so lists are equal only
     * when they hold the same instances in the same order. That suffices here because each dialog
     * is one static instance reused by every leaf.
     */
    private static <T> boolean isListEqual(ArrayList<T> a, ArrayList<T> b) {
        if (a.size() != b.size())
            return false;

        Iterator<T> itr_a = a.iterator();
        Iterator<T> itr_b = b.iterator();

        while (itr_a.hasNext()) {
            T o1 = itr_a.next();
            T o2 = itr_b.next();

            if (!o1.equals(o2))
                return false;
        }

        return true;
    }

    /**
     * dest is cleared before copying, so src and dest must be different lists; passing the same
     * list would leave it empty.
     */
    private static <T> void cloneList(ArrayList<T> src, ArrayList<T> dest) {
        Iterator<T> iterator = src.iterator();

        dest.clear();

        while (iterator.hasNext()) {
            T o = iterator.next();
            dest.add(o);
        }
    }

    /**
     * Filter field that draws a grey hint while empty and turns every edit into a restart of
     * filterTimer. As an inner class it reads the enclosing StPowerUI's filterTimer, so edits
     * depend on that timer having been created.
     */
    public class HintTextField extends JTextField {
        String hint;
        private boolean hideOnFocus = false;

        public HintTextField() {
            this("", false);
        }

        public HintTextField(String hint, boolean hideOnFocus) {
            this.hint = hint;
            this.hideOnFocus = hideOnFocus;
            // Text is set before the document listener is attached, so this initial empty text
            // does not call handleChange. The timer does not exist yet while the outer fields are
            // being initialised.
            this.setText("");

            // All three document events, including attribute changes, restart the timer, so the
            // filter runs 350 ms after the last edit of any kind.
            this.getDocument().addDocumentListener(new DocumentListener() {
                public void removeUpdate(DocumentEvent arg0) {
                    handleChange();
                }

                public void insertUpdate(DocumentEvent arg0) {
                    handleChange();
                }

                public void changedUpdate(DocumentEvent arg0) {
                    handleChange();
                }
            });

            // Repaints on focus changes only when hideOnFocus is set, since only then does the
            // hint's visibility depend on focus.
            this.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    if (HintTextField.this.hideOnFocus)
                        HintTextField.this.repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    if (HintTextField.this.hideOnFocus)
                        HintTextField.this.repaint();
                }
            });
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        /**
         * The hint is painted after super.paint, on top of the empty field, starting 5 pixels in.
         * Its baseline is the height minus half the spare height minus one: a 26-pixel field with
         * font size 12 gets padding 7 and baseline 18.
         */
        @Override
        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            super.paint(g);

            if (this.hint != null && this.getText().isEmpty() && (!this.hideOnFocus || !hasFocus())) {
                g2.setColor(Color.GRAY);
                int padding = (this.getHeight() - this.getFont().getSize()) / 2;
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                g2.drawString(this.hint, 5, this.getHeight() - padding - 1);
            }
        }

        /**
         * setRepeats(false) makes the timer one-shot, and stop followed by start resets the delay.
         * Keystrokes 100 ms apart therefore trigger a single updateFilter, 350 ms after the last
         * one.
         */
        private void handleChange() {
            filterTimer.setRepeats(false);
            if (filterTimer.isRunning())
                filterTimer.stop();
            filterTimer.start();
        }
    }

    // A simple painter class for panel that has no components. This might occur
    // if the filter criterion yields an empty list from the desired tree view.
    class DrawPanel extends JPanel {
        /**
         * The message is read once when the panel is built. This panel is btnPanel itself, so the
         * loop below inspects its own children through the outer field.
         */
        final String s = Resource.getUIEX("POWER_LBL_NO_METHODS_FILTERED");

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            boolean toDraw = true;

            Graphics2D g2 = (Graphics2D) g;

            // Any JButton child suppresses the message, so it shows only when the filter left no
            // launchers under the selected node.
            for (Component c : btnPanel.getComponents()) {
                if (c instanceof JButton) {
                    toDraw = false;
                    break;
                }
            }

            if (toDraw) {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // The text is centred horizontally using half its width. The y value is the
                // baseline at half the height, so the text sits just above the vertical centre.
                g.drawString(s, this.getWidth() / 2 - g.getFontMetrics().stringWidth(s) / 2, this.getHeight() / 2);
            }
        }
    }

    // Extending JTree so we can customize tooltip events
    // Tips will appear only if the full node cannot be seen
    public class TipTree extends JTree {
        /**
         * Mirrors registration with the shared ToolTipManager, which asks only registered
         * components for tooltip text.
         */
        private boolean bTooltips;

        public TipTree() {
            init();
        }

        public TipTree(Hashtable<?, ?> value) {
            super(value);
            init();
        }

        public TipTree(Object[] value) {
            super(value);
            init();
        }

        public TipTree(TreeModel newModel) {
            super(newModel);
            init();
        }

        public TipTree(TreeNode root) {
            super(root);
            init();
        }

        public TipTree(TreeNode root, boolean asksAllowsChildren) {
            super(root, asksAllowsChildren);
            init();
        }

        public TipTree(Vector<?> value) {
            super(value);
            init();
        }

        /**
         * Every constructor calls init after super, so each TipTree registers itself with the
         * ToolTipManager from the start.
         */
        protected void init() {
            this.setToolTipsEnabled(true);
        }

        public boolean isToolTipsEnabled() {
            return bTooltips;
        }

        public void setToolTipsEnabled(boolean enabled) {
            this.bTooltips = enabled;

            if (bTooltips)
                ToolTipManager.sharedInstance().registerComponent(this);
            else
                ToolTipManager.sharedInstance().unregisterComponent(this);
        }

        /**
         * Places the tooltip over the start of the row's text, past any icon, so the full label
         * appears directly over the clipped one. Returning null when not over a row lets Swing use
         * its default placement. With the icon-free renderer set in the constructor, the offset is
         * 0.
         */
        public Point getToolTipLocation(MouseEvent e) {
            Point p = null;
            int row = getRowForLocation(e.getX(), e.getY());

            if (row != -1) {
                TreePath path = getPathForRow(row);

                if (path != null) {
                    Object comp = path.getLastPathComponent();

                    // The renderer component is requested with the row's selection, expansion and
                    // leaf state, so its icon matches what is painted in that row.
                    Component c = cellRenderer.getTreeCellRendererComponent(this, comp, isRowSelected(row),
                            !isCollapsed(row), getModel().isLeaf(comp), row, hasFocus());
                    if (c instanceof JLabel) {
                        JLabel renderer = (JLabel) c;

                        Icon icon = renderer.getIcon();
                        int xOffset = icon == null ? 0 : icon.getIconWidth() + renderer.getIconTextGap();

                        Rectangle bounds = getRowBounds(row);
                        p = new Point(bounds.x + xOffset, bounds.y);
                    }
                }
            }
            return p;
        }

        /**
         * Returns the node label only when the horizontal scroll bar is showing and the row starts
         * left of the scroll value or ends past value plus bar width. Example: with value 0 and
         * bar width 200, a row at x 20 with width 250 ends at 270, beyond 200, so its label
         * becomes the tip.
         */
        public String getToolTipText(MouseEvent e) {
            String tip = null;
            int x = e.getX();
            int y = e.getY();

            TreePath path = getPathForLocation(x, y);
            if (path != null) {
                JScrollBar hs = scrollPane.getHorizontalScrollBar();
                Rectangle r = getRowBounds(getRowForLocation(x, y));

                if (hs.isVisible() && (hs.getValue() > r.x || (r.x + r.width) > (hs.getValue() + hs.getWidth()))) {
                    tip = path.getLastPathComponent().toString();
                }
            }

            return tip;
        }
    }

    /**
     * Left pane's scroll pane, assigned early in the constructor. TipTree reads its horizontal
     * scroll bar for tooltips.
     */
    private JScrollPane scrollPane;

    /**
     * The try covers only the platform check and the scheduling. The constructor runs later on the
     * event thread, so exceptions thrown inside it do not reach these handlers. When
     * SFIToolkit.errorDebug returns false, each handler reports just the exception message through
     * SFIToolkit.error.
     */
    private static void invokeNewInstance(final CallingDialog cd) {
        try {
            Utils.checkPlatformSupport();
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // singleton is assigned only when this runnable runs, so init calls made
                    // before then still see null.
                    singleton = new StPowerUI(cd);
                }
            });
        } catch (PlatformNotSupportedException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) { //$NON-NLS-1$
                SFIToolkit.error(e.getMessage());
            }
        } catch (Exception e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) { //$NON-NLS-1$
                SFIToolkit.error(e.getMessage());
            }
        }
    }

    private static StPowerUI singleton = null;

    /**
     * Entry point that reads the CallingDialog constant name from args[0]; valueOf throws for a
     * missing or unknown name. The first call schedules construction, and later calls reuse the
     * window, collapse and re-expand the matching branch, select it, then show the frame. It
     * returns 0 whenever it completes.
     */
    public static int init(String[] args) {
        CallingDialog cd = CallingDialog.valueOf(args[0]);

        if (singleton == null) {
            invokeNewInstance(cd);
        } else {
            singleton.setView(cd, false /* initializing */);
            singleton.stFrame.showFrame();
        }

        return (0);
    }

    /**
     * Disposes the frame but leaves singleton set. A later init therefore goes through setView and
     * showFrame on this same instance rather than building a new one.
     */
    public static int close(String[] args) {
        if (singleton != null)
            singleton.stFrame.dispose();

        return (0);
    }

    /**
     * Collapses every row, then expands the branch for cd: the population-parameter grouping for
     * StPower or the confidence-interval grouping for StCIWidth. Any other CallingDialog leaves
     * everything collapsed. Only the non-initializing path selects here; the constructor selects
     * separately after hiding the root.
     */
    private void setView(CallingDialog cd, boolean initializing) {
        int CIIndex = 3;

        int StPowerIndex = 0;

        // getRowCount is re-read on each pass and shrinks as rows collapse. Once a node collapses
        // its descendants disappear, so the next index reaches the following visible row.
        for (int i = 0; i < tree.getRowCount(); ++i) {
            if (tree.isExpanded(i))
                tree.collapseRow(i);
        }

        if (initializing) {
            // Expanding the visible root brings the five groupings back as rows 1 to 5, which puts
            // the confidence-interval grouping at row 4 until the root is hidden.
            tree.expandRow(0);

            // the root row is still visible here, so the rows shift down by one
            CIIndex = CIIndex + 1;
            StPowerIndex = StPowerIndex + 1;
        }

        if (CallingDialog.StCIWidth.equals(cd))
            tree.expandRow(CIIndex);
        else if (CallingDialog.StPower.equals(cd))
            tree.expandRow(StPowerIndex);

        if (!initializing)
            setSelection(cd);
    }

    /**
     * Uses unshifted indexes because it runs only after the root is hidden. Row 0 is the first
     * grouping and row 3 the fourth, which holds because setView left the groupings before it
     * collapsed.
     */
    private void setSelection(CallingDialog cd) {
        final int CIIndex = 3;
        final int StPowerIndex = 0;

        if (CallingDialog.StCIWidth.equals(cd))
            tree.setSelectionRow(CIIndex);
        else if (CallingDialog.StPower.equals(cd))
            tree.setSelectionRow(StPowerIndex);
    }

    /**
     * Stand-alone launch path with the same argument handling as init. It always schedules a new
     * instance without checking singleton.
     */
    public static void main(String[] args) {
        CallingDialog cd = CallingDialog.valueOf(args[0]);
        invokeNewInstance(cd);
    }

    /**
     * Wraps pnode as the user object of a new node, appends it as the last child of parent and
     * returns it so callers can nest further nodes. Append order is both the display order and the
     * traversal order that sets button order.
     */
    private static DefaultMutableTreeNode addTreeNode(DefaultMutableTreeNode parent, PTreeNode pnode) {
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(pnode);
        parent.add(n);

        return n;
    }
}
