/*
 * Shows a Swing dialog for entering the FRED API key, with a field prefilled from the given key, a
 * checkbox for saving it permanently and a clickable link to the FRED API key page. OK validates
 * the trimmed key, queues a Stata "set fredkey" command, opens FredMainUI and disposes the dialog,
 * while Cancel and Escape only dispose it. init reuses one dialog through the static singleton. It
 * creates a new one on the event-dispatch thread only when none exists or the last was disposed,
 * and otherwise brings the existing frame forward.
 */
package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.PlatformNotSupportedException;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class FredApiKeyUI {
    public StFrame stFrame = null;
    
    private JTextField tfKey;
    private JCheckBox ckPerm;
    
    private static final String URL = "https://research.stlouisfed.org/docs/api/api_key.html";
    
    /**
     * A non-empty apikey is shown for editing next to a red invalid-key message; an empty one
     * gives a blank field and no message.
     */
    public FredApiKeyUI(String apikey) {
        stFrame = new StFrame();
        
        // One column at least 400 pixels wide and six rows; the small gaps pair the label with the
        // field and the note with the link.
        stFrame.getContentPane().setLayout(new MigLayout("insets 10 10 10 10",
                "[400:]",
                "[]2[]10[][]2[]10[]"
                ));
        
        JPanel plKey = new JPanel();
        
        plKey.setLayout(new FlowLayout(FlowLayout.LEADING,0,0));

        JLabel lblKey = new JLabel(Resource.getUIEX("FRED_API_LBL_KEY"));
        plKey.add(lblKey);
        
        tfKey = new JTextField(apikey);
        tfKey.setColumns(10);
        
        if(!apikey.equals("")) {
            tfKey.setText(apikey);
            
            JLabel lblError = new JLabel("  "+Resource.getUIEX("FRED_MAIN_FRED_KEY_INVALID"));
            lblError.setForeground(Color.RED);
            plKey.add(lblError);
        }
        
        stFrame.getContentPane().add(plKey, "cell 0 0");
        stFrame.getContentPane().add(tfKey, "cell 0 1, growx");
        
        ckPerm = new JCheckBox(Resource.getUIEX("FRED_API_CHK_KEY"));
        // Saving permanently is the preselected choice.
        ckPerm.setSelected(true);
        stFrame.getContentPane().add(ckPerm, "cell 0 2");
        
        JLabel lblNote = new JLabel(Resource.getUIEX("FRED_API_LBL_NOTE"));
        stFrame.getContentPane().add(lblNote, "cell 0 3");
        
        // The anchor only styles the text; a JLabel does not follow links, so clicks are handled
        // by the mouse listener below.
        JLabel lblNote2 = new JLabel("<html><a href=\\\"\\\" style=\\\"text-decoration:none;\\\">"+URL
            +"</a></html>");
        lblNote2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblNote2.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                // Windows uses Desktop.browse, macOS the open command, and other systems a shell
                // command.
                if (Platform.isWindows()) {
                    Desktop dt = Desktop.getDesktop();
                    try {
                        URI uri = new URI(URL);
                        dt.browse( uri );
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                } else if(Platform.isMac()) {
                    Runtime runtime = Runtime.getRuntime();
                    try {
                        runtime.exec("open "+URL);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }else {
                    Runtime rt = Runtime.getRuntime();
                    String[] browsers = {"firefox", "mozilla", "epiphany", "konqueror", "netscape", "opera", "links", "lynx"};            
                    StringBuffer cmd = new StringBuffer();
                    // Try each browser in turn until one starts
                    for (int i=0; i<browsers.length; i++) {
                        // Builds one sh command of the form firefox "page" || mozilla "page" ||
                        // ..., so the shell starts each browser only when the previous command
                        // failed.
                        cmd.append( (i==0  ? "" : " || " ) + browsers[i] +" \"" + URL + "\" ");
                    }
                    try {
                        rt.exec( new String[] { "sh", "-c", cmd.toString() });
                    } catch(IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            
            @Override
            public void mousePressed(MouseEvent e) {
                // On macOS a mouse press also runs open, separately from the click handler above.
                if(Platform.isMac()) {
                    Runtime runtime = Runtime.getRuntime();
                    try {
                        runtime.exec("open "+URL);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
            
        });
        stFrame.getContentPane().add(lblNote2, "cell 0 4");
        
        // getOkButton and getCancelButton can throw NullButtonException, which is caught below.
        ActionPanel actionPanel = new ActionPanel(stFrame, ActionPanel.BTN_OK, ActionPanel.BTN_CANCEL);
        stFrame.getContentPane().add(actionPanel, "cell 0 5, growx");
        try {
            
            actionPanel.getOkButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // Trimming first means surrounding spaces are neither rejected nor saved.
                    String apikey = tfKey.getText().trim();
                    // Each failed check shows an error and returns with the dialog still open for
                    // correction.
                    if(apikey.length()==0) {
                        JOptionPane.showMessageDialog(stFrame, Resource.getUIEX("FRED_API_KEY_EMPTY"), "Stata", Utils.JOptionErrorType());
                        return;
                    }
                    if(!StrUtil.checkApiKey(apikey)) {
                        JOptionPane.showMessageDialog(stFrame, Resource.getUIEX("FRED_API_KEY_INVALID"), "Stata", Utils.JOptionErrorType());
                        return;
                    }
                    
                    // For key K with the box ticked the queued command is "quietly set fredkey K,
                    // permanently"; unticked, the option is left off.
                    String cmd = "quietly set fredkey "+apikey;
                    if(ckPerm.isSelected()) {
                        cmd += ", permanently";
                    }
                    UITools.queue(cmd, false);
                    
                    // The command is queued before FredMainUI is created and this dialog disposed.
                    new FredMainUI();
                    stFrame.dispose();
                }
            });
            
            actionPanel.getCancelButton().addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onCancel();
                }
            });
        } catch (NullButtonException e) {
            // The stack trace goes to errorDebug, and only when that returns false is the message
            // printed; the dialog is still shown, without the missing handler.
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e))) {
                SFIToolkit.errorln(e.getMessage());
            }
        }
        
        setupDefaultActions(stFrame);
        
        stFrame.setTitle(Resource.getUIEX("FRED_API_TITLE"));
        stFrame.setResizable(false);
        // Packing before centering lets centerOnParent work with the final frame size.
        stFrame.pack();
        UITools.centerOnParent(stFrame);
        stFrame.setVisible(true);
    }
    
    private void setupDefaultActions(JFrame f) {
        ActionListener actionListenerCancel = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                onCancel();
            }
        };
        
        final JRootPane rootPane = stFrame.getRootPane();
        
        // Escape closes the dialog
        final KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever component has focus.
        rootPane.registerKeyboardAction(actionListenerCancel, cancel, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private void onCancel() {
        stFrame.dispose();
    }
    
    private static void invokeNewInstance(final String apikey) {
        try{
            // Checked before scheduling, so on an unsupported platform no dialog is created and
            // the error is printed instead.
            Utils.checkPlatformSupport();
            
            // Schedule a job for the event-dispatching thread:
            // creating and showing this application's GUI.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    // The singleton is assigned on the event-dispatch thread after the constructor
                    // returns, so init sees it only once this job has run.
                    singleton = new FredApiKeyUI(apikey);
                }
            });
        }catch(PlatformNotSupportedException e){
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n")){
                SFIToolkit.error(e.getMessage());
            }
        }catch(Exception e){
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n")){
                SFIToolkit.error(e.getMessage());
            }
        }
    }
    
    /**
     * Allow only one instance to be open at a time.
     * Should be called through <code>init()</code> method.
     */
    private static FredApiKeyUI singleton = null;

    /**
     * Opens the dialog, or brings the existing one to the front.
     */
    public static int init(String apikey){
        // A disposed frame is not displayable, so after the dialog closes the next init builds a
        // new one with the new key.
        if(singleton == null || !singleton.stFrame.isDisplayable()){
            invokeNewInstance(apikey);
        }else{
            // Bring up an existing dialog. Otherwise the user won't know where she is.
            singleton.stFrame.showFrame();
        }

        // Always 0; failures are reported through SFIToolkit rather than through the return value.
        return 0;
    }
    
    /**
     * @param args: the API key as the first argument
     */
    public static void main(String[] args){
        // Takes the key from args[0] and calls invokeNewInstance directly, bypassing the singleton
        // check in init.
        invokeNewInstance(args[0]);
    }

}
