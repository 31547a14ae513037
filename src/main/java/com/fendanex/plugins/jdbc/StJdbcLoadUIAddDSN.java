/*
 * Modal dialog that collects a data source name, a driver jar, a driver class, a URL, a username
 * and a password, checks them, and turns them into a "jdbc add" command. The constructor lays out
 * the widgets, wires the listeners and then resets, so the four connection fields start disabled
 * until a jar is picked with the browse button. When the action panel asks for a command,
 * getCommand validates each field in turn, loads the jar and driver class, and opens a test
 * connection before returning the command text. An empty result makes the listener abort instead.
 */
package com.fendanex.plugins.jdbc;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.CommandEvent;
import com.fendanex.plugins.ui.CommandListener;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.JStdTextField;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StDialog;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.ui.StFileChooser;
import com.fendanex.ui.StFileChooserListener;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class StJdbcLoadUIAddDSN extends StDialog {

	/**
	 * Only main assigns this; the constructor never reads it.
	 */
	private static StJdbcLoadUIAddDSN dialog = null;

	/**
	 * Owner frame, used as the parent of the file chooser and of every error message box.
	 */
	Frame dlg = null; 
	private final JPanel contentPanel = new JPanel();

	private JTextField edDSN;
	private JTextField edFilename;
	private JButton btnBrowse;
	private JTextField edClassName;
	private JTextField edUrl;
	private JTextField edUserName;
	private JPasswordField pfPassword;

	private ActionPanel m_actionPanel = null;
	/**
	 * Holds only the file name of the last chosen jar, without its directory; getCommand writes it
	 * into jar() while loading the full path from edFilename. Static, so it outlives a single
	 * dialog, and onReset leaves it alone.
	 */
	private static String m_jarName ="";
	
	/**
	 * Starts true, becomes false only when getCommand yields an empty command, and is set true
	 * again by onCancel.
	 */
	private boolean cancelFlag = true; 

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			dialog = new StJdbcLoadUIAddDSN(null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public StJdbcLoadUIAddDSN(Frame owner) {
		super(owner,true);
		dlg = owner;

		//set the resizing
		this.setResizable(true);
		this.setTitle("jdbc add - Store connection settings as a data source name");

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Ten columns and eleven rows: rows 0 to 7 pair a label row with its field row, separated
		// by 2 pixels within a pair and 5 between pairs, row 9 absorbs extra height, and row 10
		// holds the action panel spanning all ten columns.
		contentPanel.setLayout(
				new MigLayout("insets 10", 
						"[][][fill][fill][grow,fill][fill][fill][fill][grow][]", 
				"[]2[]5[]2[]5[]2[]5[]2[]5[]2[grow]2[]"));

			buildMiGConnectPanel(contentPanel);
			
			//action panel
			m_actionPanel = new ActionPanel(this, ActionPanel.BTN_OK, ActionPanel.BTN_CANCEL, ActionPanel.BTN_RESET);
			contentPanel.add(m_actionPanel, "cell 0 10 10 1,growx");

		//setup the action listeners
		try {
			handleListeners();
		} catch (Exception e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}
		
		// Must follow buildMiGConnectPanel because it touches every field; it disables class, URL,
		// user and password so they stay locked until a jar is chosen.
		onReset();
		this.pack();
	}

	/**
	 * Builds the widgets for the data source name and its connection settings
	 * 
	 * @param connectPanel base panel for layout
	 */
	private void buildMiGConnectPanel(JPanel connectPanel) {

		JLabel lblDSN = new JLabel( Resource.getUIEX("JDBC_LBL_NAME") );
		connectPanel.add(lblDSN, "cell 0 0 5 1");

		edDSN = new JStdTextField();
		edDSN.setEditable(true);
		connectPanel.add(edDSN, "cell 0 1 5 1,growx");

		JLabel lblFilename = new JLabel( Resource.getUIEX("JDBC_LOAD_ADD_LBL_JAR_FILE_STORED") );
		connectPanel.add(lblFilename, "cell 0 2 9 1");

		edFilename = new JStdTextField();
		// Not editable, so the browse button is the only way to fill it.
		edFilename.setEditable(false);
		connectPanel.add(edFilename, "cell 0 3 9 1,growx");

		// Load Icon
		btnBrowse = new JButton();
		connectPanel.add(btnBrowse, "cell 9 3");
		btnBrowse.setToolTipText( Resource.getUIEX("BTN_OPEN") );
		IconLoader.makeIconicButton(btnBrowse, "/com/fendanex/plugins/ui/icons/open.ico");
		btnBrowse.setContentAreaFilled(false);


		JLabel lblClassName = new JLabel( Resource.getUIEX("JDBC_LOAD_ADD_LBL_DRIVER_CLASS_NAME") );
		connectPanel.add(lblClassName, "cell 0 4 5 1,growx");

		//URL
		JLabel lblURL = new JLabel( Resource.getUIEX("LBL_URL_COLON") );
		connectPanel.add(lblURL, "cell 5 4 5 1");

		edClassName = new JStdTextField();
		edClassName.setEnabled(false);
		connectPanel.add(edClassName, "cell 0 5 5 1,growx");

		edUrl = new JStdTextField();
		edUrl.setEnabled(false);
		connectPanel.add(edUrl, "cell 5 5 5 1,growx");

		//Username
		JLabel lblUserName = new JLabel(Resource.getUIEX("JDBC_ADD_LBL_USERNAME"));
		connectPanel.add(lblUserName, "cell 0 6 5 1");

		//Password
		JLabel lblPassword = new JLabel( Resource.getUIEX("JDBC_ADD_LBL_PASSWORD") );
		connectPanel.add(lblPassword, "cell 5 6 5 1");

		edUserName = new JStdTextField();
		edUserName.setEnabled(false);
		connectPanel.add(edUserName, "cell 0 7 5 1,growx");

		pfPassword = new JPasswordField(30);
		pfPassword.setEnabled(false);
		connectPanel.add(pfPassword, "cell 5 7 5 1,growx");

	}

	/**
	 * Sets up the listeners to the various widgets on this dialog
	 * @throws Exception unhandled back ground error
	 */
	private void handleListeners() throws Exception
	{
		//button to select the driver jar file
		btnBrowse.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				StFileChooser sfc = new StFileChooser(dlg);
				sfc.addFilter("Jar files (*.jar)", "*.jar");
				sfc.addFilter( Resource.getUIEX("FILE_TYPE_ALL_FILES") + " (*.*)", "*.*");
				sfc.setListener(new StFileChooserListener() {

					@Override
					public void filesSelected() {
						// Only when a file was actually chosen: picking a new jar stores its full
						// path, wipes any class, URL, user and password already typed, and unlocks
						// those fields.
						if (sfc.hasFiles()) {

							//full path
							edFilename.setText(sfc.getSelectedFile().getAbsolutePath());

							edClassName.setText("");
							edClassName.setEnabled(true);
							edUrl.setText("");
							edUrl.setEnabled(true);
							edUserName.setText("");
							edUserName.setEnabled(true);
							pfPassword.setText("");
							pfPassword.setEnabled(true);
							
							m_jarName =  sfc.getSelectedFile().getName();
						}

					}
				});
				sfc.showOpenDialog();
			}
		});

		//action for cancel
		try {
			// The action panel throws NullButtonException when it has no such button; the error
			// goes to errorDebug and is shown through error only when errorDebug returns false.
			m_actionPanel.getCancelButton().addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					onCancel();
				}
			}); 
		} catch (NullButtonException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}

		//action for reset
		try {
			m_actionPanel.getResetButton().addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					onReset();
				}
			});
		} catch (NullButtonException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}

		//Listen for command requests
		m_actionPanel.addCommandListener(new CommandListener() {
			@Override
			public void onCommand(CommandEvent e) {
				// Starting empty means an exception thrown by getCommand ends in the abort branch,
				// the same as a failed validation.
				String cmd = "";
				try {
					cmd = getCommand(e);
				} catch (Exception e1) {
					if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e1) + "\n")) {
						SFIToolkit.error(e1.getMessage());
					}
				}

				//there was an error
				if (cmd.isEmpty()) {
					//validation will flag error
					cancelFlag = false;
					// Abort tells the action panel not to run anything; e.command is set only when
					// a command was built.
					e.bAbort = true;
				} 
				else {
					//give the command back
					e.command = cmd;
				}
			}
		});

	}

	/**
	 * Clears visible widgets to default state
	 */
	public void onReset() {
		//reset the edit widgets
		edDSN.setText("");
		
		edFilename.setText("");
		
		edClassName.setText("");
		edClassName.setEnabled(false);
		
		edUrl.setText("");
		edUrl.setEnabled(false);
		
		edUserName.setText("");
		edUserName.setEnabled(false);
		
		pfPassword.setText("");
		pfPassword.setEnabled(false);
	}

	/**
	 * Validates the user interface and produces a command string for Stata;
	 * shows an error and returns an empty string when validation fails
	 * @param ce command event
	 * @return derived from interface
	 * @throws Exception unhandled background error
	 */
	public String getCommand(CommandEvent ce) throws Exception {

		String stataCmd = "jdbc add ";

		//DSN
		String dsn =  edDSN.getText().trim();
		if (dsn.isEmpty()) {
			String msg = "\"Data Source Name:\"";
			msg += " must be filled in.";
			JOptionPane.showMessageDialog(dlg, msg,
					"Stata", Utils.JOptionErrorType());
			return "";
		}
		if (!SFIToolkit.isValidName(dsn)) {
			String msg = "\"Invalid DSN name:\"";
			msg += " Name must be a valid Stata name.";
			JOptionPane.showMessageDialog(dlg, msg,
					"Stata", Utils.JOptionErrorType());
			return "";
		}
		stataCmd += dsn + ",";

		
		//jarFilename
		String jar =  edFilename.getText().trim();
		if (jar.isEmpty()) {
			String msg = "\"JDBC driver jar file:\"";
			msg += " must be filled in.";
			JOptionPane.showMessageDialog(dlg, msg,
					"Stata", Utils.JOptionErrorType());
			return "";
		}
		
		//try load it
		int rc = 0;
		String[] jarArg = {jar};
		// The full path from edFilename is loaded; any nonzero return code counts as failure.
		rc = StJdbc.addDriver(jarArg);
		if (rc != 0) {
			String msg = "JDBC driver jar file ";
			msg += "could not be loaded";		
			JOptionPane.showMessageDialog(dlg, msg,
					"Stata", Utils.JOptionErrorType());
			return "";
		}

		// Only the bare file name kept in m_jarName goes into the command. It is always set here,
		// because a non-empty edFilename can only come from the browse listener, which sets both
		// together.
		stataCmd += " jar(\"" + m_jarName + "\") ";
		
		//driver class name
		String className = edClassName.getText().trim();
		if (className.isEmpty()) {
			String msg = "\"JDBC driver class name:\"";
			msg += " must be filled in.";
			JOptionPane.showMessageDialog(dlg, msg,
					"Stata", Utils.JOptionErrorType());
			return "";
		}		
		
		stataCmd += " driverclass(" + quoted(className) + ")";
		
		//connection string
		String url = edUrl.getText().trim();
		if (url.isEmpty()) {
			String msg = "\"URL:\"";
			msg += " must be filled in.";
			JOptionPane.showMessageDialog(dlg, msg,
					"Stata", Utils.JOptionErrorType());
			return "";
		}
		stataCmd += " url(" + quoted(url) + ")";
		
		//Username
		String user = edUserName.getText().trim();
		if (user.isEmpty()) {
			String msg = "\"Username:\"";
			msg += " must be filled in.";
			JOptionPane.showMessageDialog(dlg, msg,
					"Stata", Utils.JOptionErrorType());
			return "";
		}
		
		// Unlike the other fields, the password is neither trimmed nor required, so it may be
		// empty.
		String pass = new String(pfPassword.getPassword());

		//try to load
		Connection conn = null;
        Properties connectionProps = new Properties();
		try {

			// The driver class must load before DriverManager can use it; a missing class ends
			// validation with a hint about the path.
			Class.forName(className);

		} catch (ClassNotFoundException e) {
			String msg = "Driver class not found:" + className;
			msg += "  Please check the jar file is along your adopath";		
			JOptionPane.showMessageDialog(dlg, msg,
					"Stata", Utils.JOptionErrorType());
			return "";
		}

		//try connection
		try {
			connectionProps.put("user", user);
			connectionProps.put("password", pass);    

			// The test connection is opened with the user and password properties and closed
			// straight away. Only SQLException is handled here; other exceptions reach the command
			// listener, which logs them and aborts.
			conn = DriverManager.getConnection(url, connectionProps);

			conn.close();

		} catch (SQLException e) {
			String msg = "Could not connect to DSN: ";
			msg += "Please check your URL, username, or password setting.";		
			JOptionPane.showMessageDialog(dlg, msg,
					"Stata", Utils.JOptionErrorType());
			return "";
		} finally {
			if (conn != null) {
				conn.close();	
			}
		}
		
		// User and password are appended only after the test connection succeeded.
		stataCmd += " user(" + quoted(user) + ")";
		stataCmd += " password(" + quoted(pass) + ")";

		//we are good
		return stataCmd;
	}

	// a value that holds a double quote goes in compound quotes
	private static String quoted(String value) {
		// Example: a"b becomes `"a"b"', while abc becomes "abc".
		if (value.contains("\""))
			return "`\"" + value + "\"'";
		return "\"" + value + "\"";
	}

	//=============================================================================================
	// dialog buttons

	@Override
	public void onCancel() {
		// The flag is set before the base class handles the cancel, so isCanceled already reports
		// true by then.
		cancelFlag = true;
		super.onCancel();
	}

	/**
	 * Reads cancelFlag, which is true from construction and after cancel, and false after a failed
	 * command request.
	 */
	public boolean isCanceled() {
		return cancelFlag;
	}	

}
