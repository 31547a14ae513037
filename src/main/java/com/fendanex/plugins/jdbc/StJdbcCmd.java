/*
 * Connects Stata to a database over JDBC: public static entry points take string arguments from
 * Stata and open a connection from the driver, URL and properties that setConnectString stored.
 * From there they load a query's result set into the dataset, insert the parsed observations into
 * a table, run SQL and print its result set as boxed rows, or list catalogs, tables and columns.
 * The entry points share static state: driver, URL, connection properties, the current connection
 * m_conn, the result set type and the strL Blob/Clob tables. setConnectString must therefore run
 * before any call that connects. Each entry point reports errors through issueStataError and
 * returns 0 or a Stata return code.
 */
package com.fendanex.plugins.jdbc;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.DateTime;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.StrLConnector;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Holds only static members. Every public method except setConnectString opens a fresh connection
 * from the stored settings and closes it before returning.
 */
public class StJdbcCmd {

	// JDBC return error codes
	private static final int m_jdbc_connect_error 			= 681; 
	private static final int m_jdbc_statement_error 		= 682; 
	private static final int m_jdbc_load_error		 		= 683; 
	private static final int m_jdbc_exec_error 				= 685; 
	private static final int m_jdbc_write_error 			= 687; 
	private static final int m_jdbc_close_connect_error 	= 691; 
	private static final int m_jdbc_close_statement_error 	= 692; 
	private static final int m_jdbc_close_resultset_error 	= 693; 
	private static final int m_jdbc_add_nanos_error 		= 699; 

	// Initialize class variables
	private static String m_driver = "";
	private static String m_url = "";
	/**
	 * Accumulates across calls to setConnectString. user and password are overwritten on every
	 * call, but keys added by addConnProps are never removed, so a property from an earlier call
	 * stays in effect for later connections.
	 */
	private static Properties m_connectionProps = new Properties();
	/**
	 * The connection opened by importResultSet, exportResultSet, executeSQLQuery and
	 * showDatabases. The export helpers use it directly to commit, roll back and create Blob/Clob
	 * objects, so it must be set before they run.
	 */
	private static Connection m_conn = null;
	/**
	 * Read by createStatement. The value 1 gives a scroll-insensitive, updatable statement; any
	 * other value gives a forward-only, read-only one. It is set only by importResultSet's
	 * optional fifth argument, and because it is static it persists into later calls.
	 */
	private static int m_rs_type = 0; 
	
	// Initialize Stata class variables
	private static final long m_max_str_length = Data.getMaxStrLength();
	/**
	 * Upper bound on a blob or clob length that readStrlValue will copy into a strL. A longer
	 * value stops the load with return code 912.
	 */
	private static final long m_max_strL_length = 2000000000;
	/**
	 * Fetch size treated as the default: when rows equals this value, createStatement leaves the
	 * driver's fetch size alone.
	 */
	private static final int m_default_fetch_size = 10;
	
	// Variables for connecting to a BLOB/CLOB
	private static boolean m_hasStrl = false; 
	/**
	 * Maps a dataset variable index to whether any selected observation of that strL variable
	 * holds binary data. The flag decides whether writeStrlValue sends a Blob or a Clob. The table
	 * is static and never cleared, so entries from earlier exports remain.
	 */
	private static Hashtable<Integer,Boolean> m_blobClob = new Hashtable<Integer,Boolean>(); 
	/**
	 * Per-variable Clob and Blob objects that addPrepareValues creates from the connection.
	 * writeStrlValue truncates and rewrites the same object for every row, and addPrepareValues
	 * frees them at the end.
	 */
	private static Hashtable<Integer, Clob> m_Clobs = new Hashtable<Integer, Clob>(); 
	private static Hashtable<Integer, Blob> m_Blobs = new Hashtable<Integer, Blob>(); 
	
	/**
	 * Prints the caller's message and then the exception's message as Stata paragraphs on the
	 * error stream, and passes the exception to errorDebug for the debug trace.
	 */
	private static void issueStataError(String errmsg, Exception e){
		
		SFIToolkit.error("{p}" + errmsg + "{p_end}\n");

		SFIToolkit.error("{p 4 4 2}" + e.getMessage() + " {p_end}\n");

		SFIToolkit.errorDebug(e);
	}
	
	/**
	 * 	@param args string driver, string url, optional connection properties
	 * 	@return 0 if successful, otherwise a Stata error code
	 */ 	
	public static int setConnectString(String[] args) throws Exception {
		
		int rc = 0;

		// Two args give driver and URL. A third holds extra properties in the form
		// name:value;name:value and is parsed by addConnProps.
		if ((args.length != 2 & args.length != 3)) {
			SFIToolkit.error("Incorrect number of args...\n\tExpected <driver> <url>  | <prop_hash>\n");
			return ( 198 ) ;  
		}
		
		m_driver = args[0];
		m_url = args[1] ;
		
		// User name and password are read from Stata locals, not from args. A missing local
		// becomes an empty string, so both keys are always present in the properties.
		String username = Macro.getLocal("j_jdbc_username"); 
		String password = Macro.getLocal("j_jdbc_password"); 
		
		//	Ensure connection properties have a username/password if none was given
		if (username == null) username = ""; 
		if (password == null) password = ""; 
		
		m_connectionProps.put("user", username); 
		m_connectionProps.put("password", password); 
		
		if (args.length == 3) {
			
			rc = addConnProps(args[2]); 
			if (rc != 0) {
				return rc; 
			}
		}

		return ( 0 ) ;
	}
	
	/**
	 * Splits the string on ';' into pairs and each pair on ':', storing the first two parts as
	 * property name and value. For example "ssl:true;timeout:30" adds ssl=true and timeout=30. A
	 * pair without a colon makes cproperty[1] throw; this is caught and returns 198, and pairs
	 * before it are already stored. Any text after a second colon in a pair is dropped.
	 */
	private static int addConnProps(String conn_props) throws Exception{

		try {
			String [] keyvalues = conn_props.split(";"); 
			for (String keyvalue : keyvalues) {
				
				String [] cproperty = keyvalue.split(":"); 
				String name = cproperty[0];
				String prop = cproperty[1]; 
				m_connectionProps.put(name, prop);
				
			}			
		}
		catch (Exception e) {
			String errmsg = "invalid connection property key value pair"; 
			issueStataError(errmsg, e);
			return ( 198 ) ;					
		}
		return ( 0 ) ;			
		
	}
	
    
	/**
	 * 	Connect to a URL using JDBC.
	 * 
	 */
	private static Connection getConnection () {
			
		Connection conn = null; 
		
		try{

			// Loading the driver class by name lets drivers that register themselves in a static
			// initialiser become visible to DriverManager. The connection then uses the URL and
			// the accumulated properties.
			Class.forName(m_driver);
			
			conn = DriverManager.getConnection(
					m_url, 
					m_connectionProps);
							
		} catch (ClassNotFoundException ex_class) {
			
			String errmsg = "connection failed; JDBC driver class {bf:" + m_driver + "} not found" ; 
			issueStataError(errmsg, ex_class);

		} catch (SQLException ex_sql) {
			
			String errmsg = "connection failed" ; 
			issueStataError(errmsg, ex_sql);

		} catch (Exception e) {
			
			String errmsg = "could not connect" ;
			issueStataError(errmsg, e);

		} 
		
	    // Null on any failure, with the message already printed. Callers test for null and return
	    // m_jdbc_connect_error.
	    return conn;
	}   

	/**
	 * 	Close the given connection if it exists. 
	 * 
	 */
	private static int closeConnection (Connection conn) {
			
				
		// A null connection counts as success, so finally blocks can call this without checking.
		if (conn != null) {
			
			try {
					conn.close();
					
				} catch (SQLException e) {
					
					String errmsg = "could not close connection" ;
					issueStataError(errmsg, e);

					return ( m_jdbc_close_connect_error );
				} 	
				
		} 
		
		return ( 0 );
	}
	
	/**
	 * Create a statement on the Connection object
	 * 
	 */
	private static Statement createStatement(
										Connection conn,
										int rows) {

		Statement stmt = null; 
		
		try {
			
			// With m_rs_type 1 the result set can scroll, which lets importResultSet count rows up
			// front with last() and getRow().
			if( m_rs_type == 1) {
				stmt = conn.createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE, 
						ResultSet.CONCUR_UPDATABLE);
				// rows of 0, 1 or the default 10 leave the driver's fetch size unchanged. Any
				// other positive value becomes the fetch size; for example, rows 500 asks the
				// driver to fetch 500 rows at a time.
				if (rows != m_default_fetch_size && rows > 1)
						
						stmt.setFetchSize(rows); 
			}
			else {				
				stmt = conn.createStatement(
						ResultSet.TYPE_FORWARD_ONLY, 
						ResultSet.CONCUR_READ_ONLY);
				
				if (rows != m_default_fetch_size && rows > 1)
						
						stmt.setFetchSize(rows); 

				else if ( m_driver.contains("mysql") ) 
						
						stmt.setFetchSize(Integer.MIN_VALUE); 
			}
			
			
		} catch (SQLException ex_sql) {
			
			String errmsg = "SQL statement failed" ; 
			issueStataError(errmsg, ex_sql);

		} catch (Exception e) {

			String errmsg = "Stata SQL error" ; 
			issueStataError(errmsg, e);
		}
		
		// Null if creation failed, with the error already reported. Callers return
		// m_jdbc_statement_error.
		return stmt;
		
	}
	
	
	/**
	 * Close a statement
	 * 
	 */
	private static int closeStatement(Statement stmt) {
		
		// A null statement counts as success, as in closeConnection.
		if (stmt != null) {
			
			try {
					stmt.close();
					
				} catch (SQLException e) {

					String errmsg = "could not close statement" ;
					issueStataError(errmsg, e);

					return ( m_jdbc_close_statement_error  ) ;
				} 	
				
		}	
		
		return ( 0 );		
	}

	/**
	 * Close a ResultSet
	 * 
	 */
	private static int closeResultSet(ResultSet rs) {
		
		// A null result set counts as success. executeSQLQuery and importResultSet can reach their
		// finally blocks without ever having one.
		if (rs != null) {
			
			try {
					rs.close();
					
				} catch (SQLException e) {

					String errmsg = "could not close result set" ;
					issueStataError(errmsg, e);

					return ( m_jdbc_close_resultset_error  ) ;
				} 	
				
		}	

		return ( 0 );		
	}
	
	/**
	 * 
	 * Execute a set of batch SQL statements 
	 * 
	 */	
	private static long issueBatchStatements(Statement stmt, String sqls) throws Exception {

		int rowsAffected = 0; 		
		
		try {
			
			boolean hasResultSet = false; 

			// The text is split on every ';' and the pieces run one by one on the same Statement,
			// with each piece echoed to the debug output first.
			String sqlsSplit[] = sqls.split(";"); 
			
			for (String sql : sqlsSplit) {

				SFIToolkit.errorDebug(sql); 
				
				// execute returns true when the piece produced a result set. That set stays open
				// on stmt for the caller to fetch with getResultSet.
				hasResultSet = stmt.execute(sql);

				if ( !hasResultSet ) {
					
					rowsAffected = stmt.getUpdateCount();
					
					// getUpdateCount is -1 when the piece gave neither a result set nor an update
					// count. The loop then stops, so any later pieces are not run.
					if ( rowsAffected < 0 ) 
						
						break; 

					SFIToolkit.displayln("{p}{text}({bf:" + rowsAffected + "} rows affected){p_end}"); 
					
				}
								
			}
		} catch (SQLException ex_sql) {

			String errmsg = "SQL statements failed" ; 
			issueStataError(errmsg, ex_sql);
			
			rowsAffected = -2; 
			
		} catch (Exception e) {

			String errmsg = "Batch SQL statements failed" ; 
			issueStataError(errmsg, e);

			rowsAffected = -3; 
			
		}
		
		// Returns the last update count seen (0 or more), -1 when the loop stopped on a missing
		// count, -2 on SQLException and -3 on other errors. A piece that returns a result set does
		// not change the value. For example, "DELETE FROM t;SELECT * FROM t" that deletes 5 rows
		// returns 5, while "SELECT * FROM t" alone returns 0.
		return rowsAffected;

	} 
	
	/**
	 * Replaces three escape tokens in the SQL text, in this order: \BS becomes a double quote, \LQ
	 * a backquote and \RQ a single quote. For example SELECT \BSname\BS becomes SELECT "name".
	 */
	private static String filterSQL(String sql) throws Exception
	{
		String filtered = sql.replace("\\BS", "\""); 
		filtered = filtered.replace("\\LQ", "`");
		filtered = filtered.replace("\\RQ", "'");
		
		return filtered; 
	}
	
	/**
	 * Takes a resultset and loads the values into a Stata dataset
	 * 
	 * Step 1: Collect meta data from the resultset creating the variables off of the meta data
	 * Step 2: Add an observation and insert a value into the variable
	 * Step 3: Repeat Step 2 until end of file or break
	 * Step 4: Close the connection, statement, and resultset
	 * 
	 *	@param args <rows> <allstring> <exec> <filter> | <resultType>
	 * 	@return 0 if successful, otherwise a Stata error code
	 */ 
	public static int importResultSet(String[] args){

		int rc = 0; 
		int stata_rc = 0; 

		long rowsAffected = 0;
		
		Statement stmt = null;
		ResultSet rs = null;
		
		// Four or five args in the order rows, allstring, exec, filter and optional result type.
		// The result type must be stored in m_rs_type before createStatement reads it below.
		if (!(args.length == 4 | args.length == 5 )) {
			SFIToolkit.error("Incorrect number of args...\n\tExpected <string sqlstmt> <long rows> <boolean allstring> <boolean batch> <boolean filter>  | <int resultType>\n");
			return ( 198 ) ;  
		}
		
		if (args.length == 5)
			m_rs_type = Integer.parseInt(args[4]); 
				
		// parseInt throws NumberFormatException on a non-numeric rows argument; this happens
		// before any connection is opened.
		int rows = Integer.parseInt(args[0]);

		if (rows < 0) {

			SFIToolkit.error("{p}invalid syntax; option {bf:rows()} must contain nonnegative integer{p_end}\n");
			return ( 198 ) ;

		} 

		// The connection is kept in m_conn so the finally block can close it after the statement
		// and result set.
		m_conn = getConnection() ;
		if (m_conn == null )
			return ( m_jdbc_connect_error ) ;
		
		stmt = createStatement(
				m_conn,
				rows
				);
		if (stmt == null)
			return ( m_jdbc_statement_error ) ;
		
		boolean filter = Boolean.parseBoolean(args[3]); 
		boolean exec = Boolean.parseBoolean(args[2]); 
		
		try {

			
			// The SQL text comes from the Stata local j_jdbc_sql_stmt, not from args. This line is
			// inside the try, so a missing local still lets the finally block close stmt and the
			// connection.
			String sql = Macro.getLocal("j_jdbc_sql_stmt"); 
			if (sql == null)
				return ( m_jdbc_statement_error ) ;
			

			if (filter) {

				sql = filterSQL(sql);
				
			}

			// Depending on exec, the function either executes a query or a batch of statements
			if (exec) {
				
				rs = stmt.executeQuery(sql);
			
			} else {

				// A positive final update count means there is nothing to load, so the command
				// ends with 0. A count of 0 means the last piece may have left a result set, which
				// is fetched. A count of -1, -2 or -3 returns m_jdbc_statement_error.
				rowsAffected = issueBatchStatements(stmt, sql); 
				
				if ( rowsAffected > 0 ) 
					
					return ( stata_rc ); 
				
				else if ( rowsAffected > -1 ) {
					
					rs = stmt.getResultSet(); 
					
				} else {
					
					return ( m_jdbc_statement_error );
				}
					
				
			}

			ResultSetMetaData rsmd = rs.getMetaData();

			int rsType = rs.getType(); 
			boolean hasLast; 
			
			// totalRows stays 1 for forward-only results, which tells loadObservations to grow the
			// dataset one observation per fetched row. A scrollable result with rows is measured
			// by moving to the last row and reading its number, then rewound with beforeFirst so
			// loading starts at the first row. An empty scrollable result also leaves 1.
			int totalRows = 1; 
			
			if ( rsType != ResultSet.TYPE_FORWARD_ONLY) {
				
				hasLast = rs.last(); 
				if (hasLast) {
					
					totalRows = rs.getRow(); 
					rs.beforeFirst(); 
				}
				else {
					
					totalRows = 1; 
				}
			}
				
			
			boolean allstring = Boolean.parseBoolean(args[1]); 
			// Variables for every column are created before any row is read. Later code uses the
			// column number i as the variable index when storing values.
			rc = createVariables(rs, rsmd, allstring); 
			if (rc != 0) {
				
				SFIToolkit.error("{p}failed to load resultset column{p_end}"); 
				return ( m_jdbc_load_error );
			}
			
			stata_rc = loadObservations(rs, rsmd, totalRows, allstring);
            
		} catch (SQLException ex_sql) {
			
			String errmsg = "failed to load resultset" ;
			issueStataError(errmsg, ex_sql);

			stata_rc = m_jdbc_load_error;

		} catch (Exception e) {
			
			String errmsg = "failed to load dataset" ;
			issueStataError(errmsg, e);

			stata_rc = m_jdbc_load_error;

		} finally {

			// Resources are closed in reverse order of opening. If one close fails, the later
			// closes are skipped and its code replaces stata_rc.
			rc = closeResultSet(rs); 
			if (rc == 0) {
				
				rc = closeStatement(stmt); 
				if (rc == 0)
					
					rc = closeConnection(m_conn); 
			}
			if (rc != 0)

				stata_rc = rc; 
			
		}
		
		// Requests a garbage collection through the toolkit before returning the result code.
		SFIToolkit.callGC();
		
		return stata_rc; 
		
	}    
	
	/**
	 * 	Create the Stata variables from the ResultSetMetaData. 
	 *		
	 *	@param ResultSet stores the results from a query 
	 *	@param ResultSetMetaData contains information about the columns in the ResultSet object
	 * 	@return 0 if successful, otherwise a Stata error code
	 */ 
    private static int createVariables(
					    				ResultSet rs, 
					    				ResultSetMetaData rsmd,
					    				boolean allstring) throws Exception {

    	int rc = 0; 
    	
        // One variable per result set column, named by createVariableName. In the allstring branch
        // no labels are set.
        for (int i = 1; i <= rsmd.getColumnCount(); i++){

        	// Collect the column name
        	String varname = createVariableName(rsmd.getColumnName(i)); 

        	String varlabel = rsmd.getColumnLabel(i);        	
        	
        	// Get the column numeric data type
        	int type = rsmd.getColumnType(i);
        	
 	        if (allstring) { 

	        	
            	// Numeric columns get a fixed string width; others use the column precision
	        	int precision; 
	        	
	            switch (type) {
	            	case Types.ROWID: 
					case Types.BIT: 
					case Types.TINYINT: 
					case Types.BIGINT: 
					case Types.NUMERIC:
					case Types.DECIMAL: 
					case Types.INTEGER: 
					case Types.SMALLINT:
					case Types.FLOAT:
					case Types.REAL: 
					case Types.DOUBLE: 
					case Types.BOOLEAN: 		
						precision = 30; 
						break; 
	            	default: 

	            		precision = rsmd.getPrecision(i); 
	            		
	            		break; 
	            }
	            
        		// Precision above the Stata string limit, or 0 or less, gives a strL. For example,
        		// a text column of precision 50 gives a str50, and precision 0 gives a strL.
        		if (precision > m_max_str_length | precision <= 0) {
        			
        			rc = Data.addVarStrL(varname);
        			
        		} else {
            		
					rc = Data.addVarStr(varname, precision);	            		
            	}
	            
	        } else {
	        
	            switch (type) {
	
	            // ------------------------------------------------------------------
				// Alphanumeric data types
	            // ------------------------------------------------------------------
	            
					case Types.CHAR: 
					case Types.VARCHAR: 
					case Types.LONGVARCHAR: 
					case Types.NCHAR: 
					case Types.NVARCHAR: 
					case Types.LONGNVARCHAR: 

						// Text columns become strN with the column precision as width, or strL
						// when the precision is out of range. For example, VARCHAR(80) gives
						// str80.
						int precision = rsmd.getPrecision(i); 
						
						// Need to check if > than max Stata string type
			        		
		        		if (precision > m_max_str_length | precision <= 0) {
		        			
		        			rc = Data.addVarStrL(varname);
		        			
		        		} else {
			        		
							rc = Data.addVarStr(varname, precision);	            		
		            	}
						
			        	// Labels and formats are set on variable index i, the column number, so
			        	// they land on the right variable only while variable i was created for
			        	// column i.
			        	Data.setVarLabel(i, varlabel); 	 

				        break; 
				        
			    	case Types.BIT: 
	            	case Types.TINYINT: 
	            	case Types.BOOLEAN: 
	            		
	            		// BIT, TINYINT and BOOLEAN become byte variables; processRow fills them
	            		// through getByte.
	            		rc = Data.addVarByte(varname);
	            		
			        	Data.setVarLabel(i, varlabel); 	 
			        	
				        break; 
				        
	            	case Types.TIME: 
	            			
	            		rc = Data.addVarDouble(varname);

			        	Data.setVarLabel(i, varlabel); 	 
			            
			        	// TIME values are stored by processRow as %tc milliseconds. This format
			        	// shows only hours, minutes and seconds.
			        	Data.setVarFormat(i, "%tchH:MM:SS"); 
				        
				        break; 
				        
			    	case Types.DATE:

						rc = Data.addVarDouble(varname);
				        	
			        	Data.setVarLabel(i, varlabel); 	 
		
			        	// DATE values become %td day counts computed in processRow.
			        	Data.setVarFormat(i, "%td"); 
								        	
			        	break; 
			            	
	            	case Types.TIMESTAMP: 

            			// TIMESTAMP values are %tc millisecond counts. These need a double,
            			// because a float's 24-bit mantissa cannot hold such counts exactly.
            			rc = Data.addVarDouble(varname);
			        	
			        	Data.setVarLabel(i, varlabel); 	 
			        	
			            Data.setVarFormat(i, "%tc");       	
				        
	            		break;

					case Types.ROWID: 
					case Types.BIGINT: 
			        	        		
						// ROWID and BIGINT become strings as wide as the column precision, and
						// processRow writes their decimal text. A string keeps every digit of a
						// 64-bit value, which a double cannot do beyond 2^53.
						int length = rsmd.getPrecision(i); 
						rc = Data.addVarStr(varname, length);
			        	
			        	Data.setVarLabel(i, varlabel);
						
						break; 
						
					case Types.INTEGER: 
						
						// INTEGER columns become long variables, filled from getLong in
						// processRow.
						rc = Data.addVarLong(varname);
			        	
			        	Data.setVarLabel(i, varlabel); 	 
			        	
						break;
						
					case Types.SMALLINT: 
						
						// SMALLINT columns become int variables, filled from getInt in processRow.
						rc = Data.addVarInt(varname);
			        	
			        	Data.setVarLabel(i, varlabel); 	 

			        	break; 
			        	
					case Types.BINARY: 
					case Types.VARBINARY: 
					case Types.LONGVARBINARY: 
					case Types.BLOB: 
					
						// Binary columns always become strL, filled by readStrlValue in binary
						// mode.
						rc = Data.addVarStrL(varname);
			        	
			        	Data.setVarLabel(i, varlabel); 	 

			        	break; 		

					case Types.FLOAT: 
					case Types.REAL: 

						// FLOAT and REAL columns become float variables, filled from getFloat in
						// processRow.
						rc = Data.addVarFloat(varname);
			        	
			        	Data.setVarLabel(i, varlabel); 	 
			        		
			        	// Determine the format
			        	
			            precision = rsmd.getPrecision(i); 
			            int scale = rsmd.getScale(i); 
			            int displaySize = rsmd.getColumnDisplaySize(i); 

			        	String fmt; 
			            
			        	if (scale == 0) {
			        		
			        		fmt = "%" + Integer.toString(displaySize) + ".0g";
			        		
			        	}
			        	else {
			        		
			        		int left = displaySize - scale; 
			        		
			        		fmt = "%" +  Integer.toString(left) + Integer.toString(scale) + "f";
			        		
			        	}
			        	
			        	break; 
	            		
				
					case Types.DECIMAL: 
					case Types.DOUBLE: 
					case Types.NUMERIC: 

			        	
			            rc = Data.addVarDouble(varname);
			        	
			        	Data.setVarLabel(i, varlabel); 	 
			        		
			        	// Determine the format
			        	
			            precision = rsmd.getPrecision(i); 
			            scale = rsmd.getScale(i); 
			            displaySize = rsmd.getColumnDisplaySize(i); 

			        	
			        	// The display format comes from the column metadata. Scale 0 gives %W.0g
			        	// with W the display size; otherwise the display size minus the scale
			        	// becomes the width before the point. For example, display size 12 and
			        	// scale 2 give %10.2f.
			        	if (scale == 0) {
			        		
			        		fmt = "%" + Integer.toString(displaySize) + ".0g";
			        		
			        	}
			        	else {
			        		
			        		int left = displaySize - scale; 
			        		
			        		fmt = "%" +  Integer.toString(left) + "." + Integer.toString(scale) + "f";
			        		
			        	}
			        	
			        	Data.setVarFormat(i, fmt); 
			        		
			        	break; 
			        
					case Types.CLOB: 
					case Types.NCLOB:   
	
			        	// CLOB and NCLOB become strL, filled through a character stream by
			        	// readStrlValue.
			        	rc = Data.addVarStrL(varname);
			        	
			        	Data.setVarLabel(i, varlabel);     	
	            		
						break; 
						
					case Types.TIME_WITH_TIMEZONE: 
					case Types.TIMESTAMP_WITH_TIMEZONE: 
					
						// Zoned times and timestamps are kept as text as wide as the column
						// precision, filled from getString in processRow.
						int lengthZoned = rsmd.getPrecision(i);
						rc = Data.addVarStr(varname, lengthZoned);
			        	
			        	Data.setVarLabel(i, varlabel);  
						        	
			        	break; 
			        	
	            	// ------------------------------------------------------------------
					// Unsupported data types
		            // ------------------------------------------------------------------

	            		case Types.ARRAY: 
	            		case Types.DATALINK: 
	            		case Types.DISTINCT: 
	            		case Types.JAVA_OBJECT:
	            		case Types.NULL: 
	            		case Types.OTHER: 
	            		case Types.REF: 
	            		case Types.STRUCT: 
	            		case Types.SQLXML:
	            		case Types.REF_CURSOR:
	        	        	// Unsupported types still get a strL, so every column keeps a variable
	        	        	// at its own index. processRow skips these columns and stores nothing
	        	        	// in them.
	        	        	SFIToolkit.display("{p}invalid column type; "); 
	        	        	SFIToolkit.display("{bf:" + rsmd.getColumnName(i) + "}"); 
	        	        	SFIToolkit.display(" is of data type not supported by Stata");

	        	        	SFIToolkit.display("{p_end}\n");

	        	        	rc = Data.addVarStrL(varname);

	        	        	break; 
						
						default:

				        	// Unknown types get a strL, and processRow stores their getString text
				        	// in it.
				        	SFIToolkit.display("{p}SQL data type unknown; "); 
				        	SFIToolkit.display("{bf:" + rsmd.getColumnName(i) + "}"); 
				        	SFIToolkit.display(" is of SQL data type not supported by Stata."
				        							+ " Stata will try and store the values as string");

	        	        	SFIToolkit.display("{p_end}\n");

	        	        	rc = Data.addVarStrL(varname);
						
		        	        break; 
	            }

		        // The first failure to add a variable in this branch ends the loop and returns its
		        // code.
		        if (rc != 0) {
		        	
		        	return ( rc );
		        }
 	        	
        	}
          
        }
        
        return rc; 
        
    }
    
    /**
	 * 	Correct the column name for Stata. 
	 * 	If the column name is not a valid variable name or the variable already exists,
	 * 	the first unused name of the form _v# is used instead.
	 * 		
	 *	@param colName the column name to creates a variable name for 
	 * 	@return the variable name
	 */     
    private static String createVariableName(String colName)
    {
    	
    	// 1. Make sure the variable does not exists
    	if (SFIToolkit.isValidVariableName(colName) && Data.getVarIndex(colName) < 1)
    		return colName; 

    	// Tries _v1, _v2 and so on up to _v120000, and returns the first name that no variable
    	// uses. If all of them are taken, _v120000 is returned.
    	String vname = "_v"; 
    	
    	for (int i=1; i <= 120000; i++) {
    		
    		vname = "_v" + Integer.toString(i); 
    		if ( Data.getVarIndex(vname) < 1)
    			break;
    		
    	}
    	
    	return vname;
    	
    }    
    
	/**
	 * 	Loads data into the Stata dataset
	 * 		
	 *	@param ResultSet stores the results from a query 
	 *	@param ResultSetMetaData contains information about the columns in the ResultSet object
	 * 	@return 0 if successful, otherwise a Stata error code
	 */    
	private static int loadObservations(
			ResultSet rs, 
			ResultSetMetaData rsmd, 
			long totalRows,
			boolean allstring) throws Exception {

		int rc = 0; 
		// obs is the next observation to fill. After the loop it is one past the last filled
		// observation, hence the decrement before reporting.
		long obs = 1; 

	        if (allstring) { 

	        	// In allstring mode the dataset grows by one observation per fetched row, through
	        	// setObsTotal, before the row is stored.
	        	while (rs.next()){ 		 
	        		 
	        		// Adds successive observations 
	        		 
	        		if ((rc = Data.setObsTotal(obs)) != 0) { 
	        			
	        			// error exit 
						SFIToolkit.error("{p}error adding an observation; observation {bf:" + obs + "} could not be added{p_end}\n");
						break; 
	        		} 

	        		rc = processStringRow(rs, rsmd, obs); 
	        		
	        		if (rc != 0) 
	        			break; 
					
					obs++;
					
					// A pending break from Stata ends the load with rc 1. That skips the summary
					// and the N and k globals, but the observations already stored remain.
					if ( SFIToolkit.pollstd() > 0) {
						
						// User break
						rc = 1;  
						break;
					}
	        	
	        	}
	        	
	        }
	        else {
								
				// A known row count above 1, which only a scrollable result gives, is allocated at
				// once. Otherwise the dataset grows row by row, so a one-row or empty result takes
				// the second branch.
				if (totalRows > 1) { 

					rc = Data.setObsTotal(totalRows); 
					if (rc != 0) { 
					    SFIToolkit.error("error adding an observation(s)\n"); 
					    return ( m_jdbc_load_error ); 
					}						

					obs = 1;

					while(rs.next()) { 
					    
					    rc = processRow(rs, rsmd, obs); 
					    if (rc != 0) 

							break; 

    					obs++;
    					
						if ( SFIToolkit.pollstd() > 0) {
							
							// User break
							rc = 1;  
							break;
						}

					}

				}
				else {
					
					while(rs.next()) {
				        
				    	if ((rc = Data.setObsTotal(obs)) != 0) {
					    
					    	SFIToolkit.error("{p}error adding an observation; observation {bf:" + obs + "} could not be added{p_end}\n");
							break;
				    	}
				    
						rc = processRow(rs, rsmd, obs); 
						if (rc != 0) 
			        		break; 

						obs++;
						
						if ( SFIToolkit.pollstd() > 0) {
							
							// User break
							rc = 1;  
							break;
						}
	
					}
								
				}
	        } 
				
		// On success the globals N and k get the observation and column counts. For example, 3
		// fetched rows leave obs at 4, so N is 3.
		if (rc == 0) {
        	
        	obs--;
			SFIToolkit.displayln("{p}{text}({bf:" + String.valueOf(obs) + "} observations loaded){p_end}"); 
			rc = Macro.setGlobal("N", Long.toString(obs), 3);
			if (rc == 0) 
				
				rc = Macro.setGlobal("k", Integer.toString(rsmd.getColumnCount()), 3);
		}
		
		return (rc);

	}	

	private static int processStringRow(
			ResultSet rs, 
			ResultSetMetaData rsmd, 
			long obs) throws Exception {
		
		// Called with allstring; ie, all columns are stored as strings

		int rc = 0; 

		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        	
        	// Every value goes through getString. A column whose precision exceeds the string
        	// limit is instead read as a character stream into a strL by readStrlValue.
        	int precision = rsmd.getPrecision(i); 
        	
			if (precision <= m_max_str_length) {
				
				String sVal = rs.getString(i); 
				
				// A SQL NULL is stored as an empty string in allstring mode.
				if (sVal == null || rs.wasNull()) { 
					
					// A NULL value was read from the database, store an empty string
					
					sVal = "" ; 

				}
				
				rc = Data.storeStrfFast(i, obs, sVal); 
			} 
        	else {
        		rc = readStrlValue(rs, i, obs, false); 
        	}
	        if (rc != 0) 
	    		return ( rc );
		}    

		return ( rc );
		
	}
	
	private static int processRow(
			ResultSet rs, 
			ResultSetMetaData rsmd, 
			long obs) throws Exception {
		
		int rc = 0; 
		
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        	
        	// Get the column numeric data type
        	int type = rsmd.getColumnType(i);
			
            // Reads each column with the getter for its SQL type and stores it into variable i.
            // Null values become Stata missing in numeric variables and empty strings in string
            // variables.
            switch (type) {
            	
				case Types.ARRAY: 
				case Types.DATALINK: 
				case Types.DISTINCT: 
				case Types.JAVA_OBJECT: 
				case Types.NULL: 
				case Types.OTHER: 
				case Types.REF: 
				case Types.STRUCT: 
				case Types.SQLXML: 
				case Types.REF_CURSOR: 
					// No value is stored for these types; the loop moves on to the next column.
					continue; 

				// ------------------------------------------------------------------
				// Alphanumeric data types
                // ------------------------------------------------------------------
                
	    		case Types.ROWID: 
	    		case Types.BIGINT: 

	    			// getLong returns 0 for a SQL NULL and Long.toString never returns null, so
	    			// the NULL is detected by wasNull. For example, NULL is stored as "" rather
	    			// than "0".
	    			long lVal = rs.getLong(i); 

					String sVal = Long.toString(lVal); 
					
					if (sVal == null || rs.wasNull()) {
						
						// A NULL value was read from the database, store an empty string
						
						sVal = ""; 
					}
					
					rc = Data.storeStrfFast(i, obs, sVal); 
	    			
	    			break;

        		case Types.VARCHAR: 
        		case Types.CHAR: 
				case Types.LONGVARCHAR: 
				case Types.NCHAR: 
				case Types.NVARCHAR: 
				case Types.LONGNVARCHAR: 		

					int precision = rsmd.getPrecision(i); 

					// Uses the same precision test as createVariables, so a column made a strL
					// there is read here as a character stream.
					if (precision > m_max_str_length | precision <= 0) {

            			rc = readStrlValue(rs, i, obs, false); 
						
					}
					else {

						sVal = rs.getString(i); 
						if (sVal == null || rs.wasNull()) {
							
							// A NULL value was read from the database, store an empty string
							
							sVal = ""; 
						}
						
						rc = Data.storeStrfFast(i, obs, sVal); 
                	}
            		

                    break; 
            	// ------------------------------------------------------------------
				// Binary data types
                // ------------------------------------------------------------------
            		case Types.BINARY: 
                    case Types.BLOB: 
            		case Types.VARBINARY: 
            		case Types.LONGVARBINARY: 

            			// Binary columns are streamed byte by byte into the strL.
            			rc = readStrlValue(rs, i, obs, true); 
            			
            			break;

            	// ------------------------------------------------------------------
				// Numeric data types
                // ------------------------------------------------------------------
                
				case Types.BIT:
				case Types.BOOLEAN:
            		
            		// BIT and BOOLEAN go through getByte; wasNull separates a SQL NULL from a
            		// stored 0.
            		byte bVal = rs.getByte(i); 

					if (rs.wasNull()) {
						
						// A NULL value was read from the database, add it to the cell
						
						rc = Data.storeNumFast(i, obs, Missing.getValue()); 
					} else {
						
						rc = Data.storeNumFast(i, obs, bVal); 
                	}
            		
					break; 
	
					case Types.INTEGER: 
	                    
		                lVal = rs.getLong(i); 

	            		if (rs.wasNull()) {
	                        
	                        // A NULL value was read from the database, add it to the cell
	                        
	                        rc = Data.storeNumFast(i, obs, Missing.getValue()); 
	                    } else {
	                        
	                        rc = Data.storeNum(i, obs, lVal); 
	                    }
	                    
	                    break; 
	                    
	                case Types.SMALLINT: 
	                    
		                int iVal = rs.getInt(i); 

	            		if (rs.wasNull()) {
	                        
	                        // A NULL value was read from the database, add it to the cell
	                        
	                        rc = Data.storeNumFast(i, obs, Missing.getValue()); 
	                    } else {
	                        
	                        rc = Data.storeNum(i, obs, iVal); 
	                    }
	                    
	                    break; 
	                    
					case Types.FLOAT: 
					case Types.REAL: 
						
		                float fVal = rs.getFloat(i); 

	            		if (rs.wasNull()) {
	                        
	                        // A NULL value was read from the database, add it to the cell
	                        
	                        rc = Data.storeNumFast(i, obs, Missing.getValue()); 
	                    } else {
	                        
	                        rc = Data.storeNum(i, obs, fVal); 
	                    }
	 
	                    break; 
	                    
					case Types.TINYINT: 

		                bVal = rs.getByte(i); 

	            		if (rs.wasNull()) {
	                        // A NULL value was read from the database, add it to the cell
	                        
	                        rc = Data.storeNumFast(i, obs, Missing.getValue()); 
	                    } else {
	                        
	                        rc = Data.storeNum(i, obs, bVal); 
	                    }
	 
	                    break; 
	                    
					case Types.DECIMAL: 
					case Types.DOUBLE: 
					case Types.NUMERIC: 
                        
		                // DECIMAL and NUMERIC pass through getDouble, so digits beyond double
		                // precision, about 15 to 17 significant digits, are rounded away.
		                double dVal = rs.getDouble(i); 

	            		if (rs.wasNull()) {
	                        
	                        // A NULL value was read from the database, add it to the cell
	                        
	                        rc = Data.storeNumFast(i, obs, Missing.getValue()); 
	                    } else {
	                        
	                        rc = Data.storeNumFast(i, obs, dVal); 
	                    }
	                        
	                    break; 
	                    
					
            	// ------------------------------------------------------------------
				// Date time data types
                // ------------------------------------------------------------------
	                
                case Types.TIME: 
                case Types.TIMESTAMP: 
                	
	                Timestamp dtVal = rs.getTimestamp(i); 

            		if (rs.wasNull()) {
                        
                        // A NULL value was read from the database, add it to the cell
                        
                        rc = Data.storeNumFast(i, obs, Missing.getValue()); 
                    } else {

	                    // The Timestamp becomes a LocalDateTime with its wall-clock fields in the
	                    // JVM's default zone, and DateTime.getSIF turns it into a %tc value.
	                    LocalDateTime ldt = dtVal.toLocalDateTime();
	                    
	                	dVal = DateTime.getSIF(ldt, "%tc"); 
	                	
	                	rc = Data.storeNumFast(i, obs, dVal); 

                    }
 
                    break; 
                	
	                
                case Types.DATE: 
                	
	                Date dateVal = rs.getDate(i); 

            		if (rs.wasNull()) {
                        
                        // A NULL value was read from the database, add it to the cell
                        
                        rc = Data.storeNumFast(i, obs, Missing.getValue()); 
                    } else {
                        
                        // Stata uses % format: td
	                	
            			// Extract as milliseconds from epoch
        	            long lTime = dateVal.getTime();
        	            
        	            // The date's epoch milliseconds are moved into a Timestamp, whose initial
        	            // value of 1 is overwritten by setTime. The resulting LocalDateTime is
        	            // converted by getSIF to a %td day count.
        	            Timestamp tsdVal = new Timestamp(1);
        	            tsdVal.setTime(lTime);
        	            
        	            LocalDateTime ldt = tsdVal.toLocalDateTime();

	                	String fmt = "%td"; 
        				dVal = DateTime.getSIF(ldt, fmt);

	                	rc = Data.storeNumFast(i, obs, dVal); 

                    }
 
                    break; 

            	// ------------------------------------------------------------------
				// Character large object data type
                // ------------------------------------------------------------------
	                
					case Types.CLOB: 
					case Types.NCLOB:   
                            
	        			// CLOB and NCLOB are always read through readStrlValue in character mode.
	        			rc = readStrlValue(rs, i, obs, false); 
					
					break; 		

            	// ------------------------------------------------------------------
				// Date time with time zone data types, stored as strings
                // ------------------------------------------------------------------

					case Types.TIME_WITH_TIMEZONE: 
					case Types.TIMESTAMP_WITH_TIMEZONE: 

						sVal = rs.getString(i); 

						if (sVal == null || rs.wasNull()) {
							
							sVal = ""; 
						}

						// Zoned values keep the driver's text form; a NULL becomes an empty
						// string.
						rc = Data.storeStr(i, obs, sVal); 

						break; 

            	// ------------------------------------------------------------------
				// Unsupported data types
	            // ------------------------------------------------------------------
					default:
						
						// Store the value as a string; this will push the limitation to the user
						sVal = rs.getString(i); 

						if (sVal == null || rs.wasNull()) {
							
							// A NULL value was read from the database, store an empty string
							
							sVal = ""; 
						}

						rc = Data.storeStr(i, obs, sVal); 
						
						if (rc != 0) {
							SFIToolkit.error("could not store unknown data type as string\n"); 
						}
						
						break; 
            }
            
			if (rc != 0)
        		return ( rc );
						
        }
		
		return rc; 

	}		
	
	/**
	 * Copies one large cell into a strL. Binary columns stream bytes through a StrLConnector.
	 * Character columns are read completely into a String and stored with storeStr. Both read in
	 * chunks of 1024 units, and a user break stops the read with rc 1.
	 */
	private static int readStrlValue(
			ResultSet rs, 
			int vIdx, 
			long obs,
			boolean isBinary) throws Exception {

		int rc = 0; 
		int readSize = 1024; 
			
		StrLConnector dsc = null; 
		if (isBinary) {
			
			InputStream input = null;
			Blob myBlob = null; 

			try {
				
		        // The connector for variable vIdx and observation obs is opened before the blob is
		        // read and is closed in the finally block.
		        dsc = new StrLConnector(vIdx, obs);
		        	        
				myBlob = rs.getBlob(vIdx); 
				
				// A NULL blob leaves the cell untouched and returns 0.
				if (rs.wasNull()) 
					
					return rc; 
				
		        long length = myBlob.length(); 
				if ( length > m_max_strL_length) {
					SFIToolkit.error("{p}blob too large; {bf:" + Long.toString(length) + "} too large for a {bf:Strl}{p_end}\n");
					return ( 912 );
				}
					

				// get BINARY stream	                	
				input = rs.getBinaryStream(vIdx); 

				// Make sure the blob is not empty
				if (length != 0 & input != null) {

		            // The strL is allocated for the full length before the chunks are written into
		            // it.
		            rc = Data.allocateStrL(dsc,length,true);
		            if (rc != 0) {
		                return(rc);
		            }
		            
					byte[] buffer = new byte[readSize];
					int bytesRead;
					
					while ((bytesRead = input.read(buffer)) > 0) {
						
			            //
			            // read next chunk of binary/
			            //
			            rc = Data.writeBytes(dsc, Arrays.copyOf(buffer, bytesRead));
			            if (rc != 0) {
			                return(rc);
			            }
			            
						if ( SFIToolkit.pollstd() > 0) {
							
							// User break
							rc = 1;  
							break;
						}

					}
					
				}

			} catch (SQLException ex_sql) {
				
				String errmsg = "failed to read blob from resultset" ;
				issueStataError(errmsg, ex_sql);

				rc = m_jdbc_load_error;

			} catch (Exception e) {

				String errmsg = "failed to read blob from resultset" ;
				issueStataError(errmsg, e);

				rc = m_jdbc_load_error;

			} finally {

				if (input != null) 
					
					input.close();

				if (myBlob != null)					
				
					myBlob.free();
				
				if (dsc != null)
					
					dsc.close(); 

			}

		} else {
			

			Clob myClob = null; 
			Reader reader = null; 
			
			try {

				// Make sure the clob exists

				myClob = rs.getClob(vIdx); 

				// A null clob, a SQL NULL and, further down, a length of 0 each store an empty
				// string and return 0.
				if (myClob == null) {
					
					Data.storeStr(vIdx, obs, "");
					return(0); 

				}
			
				if (rs.wasNull()) {
					
					Data.storeStr(vIdx, obs, "");
					return(0); 
				}
				
		        long length = myClob.length(); 
				if ( length > m_max_strL_length) {
					SFIToolkit.error("{p}clob too large; {bf:" + Long.toString(length) + "} too large for a {bf:Strl}{p_end}\n");
					return ( 912 );
				}
					

				if (length <= 0) {
					
					Data.storeStr(vIdx, obs, "");
					return(0); 

				}

				// Read the CLOB using a character stream

				reader = myClob.getCharacterStream(); 

				char [] cbuffer = new char[readSize];
				String s; 
				String finalString = ""; 
				int charsRead; 
				// Chunks are appended to one String, so a cell of n characters builds about n/1024
				// intermediate strings. The finished text is stored with a single storeStr call.
				while ((charsRead = reader.read(cbuffer)) > 0) {

					s = new String(cbuffer, 0, charsRead);
		        	finalString = finalString + s; 
					
					if ( SFIToolkit.pollstd() > 0) {
						
						// User break
						rc = 1;  
						break;
					}

				}

		        rc = Data.storeStr(vIdx, obs, finalString); 
				if (rc != 0)
					
					return ( rc ); 
					
			} catch (SQLException ex_sql) {
				
				String errmsg = "failed to read clob from resultset" ;
				issueStataError(errmsg, ex_sql);

				rc = m_jdbc_load_error;

			} catch (Exception e) {

				String errmsg = "failed to insert clob into dataset" ;
				issueStataError(errmsg, e);

				rc = m_jdbc_load_error;

			} finally {

				if (reader != null) {
					
					reader.close();
				}
				
				if (myClob != null) {

					myClob.free();
				}
				
				if (dsc != null)
					
					dsc.close(); 

			}			

		}   
		
		if (dsc != null)
			
			dsc.close(); 
		return(rc); 
	}	


	/**
	 * 	Export data from the Stata dataset to a database table. 
	 * 	The data in the Stata dataset are loaded either one row at a time
	 * 	or as batch (rows > 1).
	 * 
	 * 	Step 1: Using the overwrite option will issue DELETE FROM SQL on the table
	 *  Step 2: Create the prepare statement using insert into SQL with the variable names as column names
	 * 	Step 3: Write the successive records one at a time or in batches
	 * 	Step 4: Close the statement and connection 
	 * 	
	 *	@param args <table name> <rows> <boolean overwrite>
	 * 	@return 0 if successful, otherwise a Stata error code
	 */ 
	public static int exportResultSet(String[] args){

		int rc = 0; 
		int stata_rc = 0;
		
		Statement dstmt = null;
		PreparedStatement pstmt = null;

		boolean overwrite = false;
		
		if (args.length != 3) {
			SFIToolkit.error("Incorrect number of args...\n\tExpected  <string table> <long rows> <boolean overwrite>\n");
			return ( 198 ) ;  
		}

		int rows = Integer.parseInt(args[1]);

		if (rows < 0) {

			SFIToolkit.error("{p}invalid syntax; option {bf:rows()} must contain nonnegative integer{p_end}\n");
			return ( 198 ) ;

		} 
		
		// Check VARLIST
		int parsedVariables =  Data.getParsedVarCount();
		long obsStart = Data.getObsParsedIn1();
		
		// Validate the varlist
		if (parsedVariables <= 0) {
			SFIToolkit.errorln("varlist required");
			return 100;
		}
		
		if (obsStart == 0) {
			SFIToolkit.errorln("varlist required");
			return 100;
		}
		
		overwrite = Boolean.parseBoolean(args[2]); 

		m_conn = getConnection() ;
		if (m_conn == null )
			return ( m_jdbc_connect_error ) ;
		
		try {

			String table = args[0]; 
			// With overwrite, every row of the table is deleted first through
			// issueBatchStatements, committed under the connection's auto-commit. A failure there
			// (-2 or -3) stops the export before any insert.
			if (overwrite) {
				
				String sql = "DELETE FROM " + table; 
				
				dstmt = createStatement(
						m_conn,
						m_default_fetch_size
						);

				long rowsAffected = issueBatchStatements(dstmt, sql);
				
				rc = closeStatement(dstmt);
				if (rowsAffected < -1) {
		            return ( m_jdbc_exec_error );
				}
				
			}
			
			// m_hasStrl is reset here because createPrepareStatement only ever sets it to true.
			// variableCase 0 keeps column names in their Stata case.
			m_hasStrl = false; 
			int variableCase = 0; 
			
			String prepare = createPrepareStatement(table, variableCase);

			if (prepare == null) 
				
				return ( m_jdbc_write_error );
			
			pstmt = m_conn.prepareStatement(prepare); 
			
			// rows above 1 selects batch inserts of that many observations per commit. strL
			// variables are refused in that mode, because their Blob/Clob objects are created only
			// by addPrepareValues.
			if (rows > 1) {

				if (m_hasStrl) {
					SFIToolkit.errorln("{p}invalid syntax;  Cannot insert {bf:Strl} variables when option {bf:rows()} is specified.{p_end}\n");
					return ( m_jdbc_write_error ); 
				}
									
				/*
				 *  Batch processing
				 */
				stata_rc = addBatchPrepareValues(rows, pstmt); 
				
			} else {
				
				/*
				 *  Single row processing
				 */
				stata_rc = addPrepareValues(pstmt); 
			}
		
		} catch (SQLException ex_sql) {
			
			String errmsg = "failed to write resultset" ;
			issueStataError(errmsg, ex_sql);

			stata_rc = m_jdbc_write_error;

		} catch (Exception e) {

			String errmsg = "failed to write resultset" ;
			issueStataError(errmsg, e);

			stata_rc = m_jdbc_write_error;

		} finally {

			// Only the prepared statement and the connection are closed here; the delete statement
			// was closed right after use.
			rc = closeStatement(pstmt); 
			if (rc == 0)
				
				rc = closeConnection(m_conn); 
			if (rc != 0)

				stata_rc = rc; 

		}
		
		SFIToolkit.callGC();
		return stata_rc; 
		
	}    
	
	/**
	 * Builds INSERT INTO table (v1,v2,...) VALUES(?,?,...) from the parsed variables in parse
	 * order. For example, variables id and name give INSERT INTO t (id,name) VALUES(?,?). For each
	 * strL variable it also records in m_blobClob whether a selected observation holds binary
	 * data.
	 */
	private static String createPrepareStatement(
			String table,
			int variableCase) throws Exception {

		String prepare = ""; 

		String prepareCols = ""; 
		String prepareVals = ""; 
		
		long obsStart = Data.getObsParsedIn1();
		long obsEnd = Data.getObsParsedIn2();

		boolean isBinary = false; 
		
		int parsedVariables = Data.getParsedVarCount();
		
		int vIdx = 0;
		
		prepareCols = "(";
		prepareVals = "VALUES("; 
		
		for (int v=1;v<=parsedVariables; v++) {

			// Map the index v to the index vIdx within the full dataset
			vIdx = Data.mapParsedVarIndex(v);
			
			prepareCols = prepareCols +  Data.getVarName(vIdx) + ","; 
			prepareVals = prepareVals + "?,"; 
			
			// Type 101 is the case that addRowToPrepare handles as a strL.
			if (Data.getType(vIdx) == 101){
				
				m_hasStrl = true; 
				
				// Check if a binary value exists in any of the cells
				for (long obs = obsStart; obs <= obsEnd; obs++) {
					
					// Observations that fail the parsed if condition are skipped. The scan stops
					// at the first binary cell.
					if (!Data.isParsedIfTrue(obs)) 
						continue;

					
					try {
						
						StrLConnector dsc = new StrLConnector(vIdx, obs); 
						isBinary = dsc.isBinary(); 
						if (isBinary) { 
							
							dsc.close();				
							break; 
						}
						else {
							
							dsc.close();
							continue; 

						}
						
					} catch (Exception e) {

				    	SFIToolkit.error(e.getMessage() + "\n");
						// An error opening a connector returns null, which exportResultSet turns
						// into m_jdbc_write_error.
						return null; 
					
					}
					
				}

				if (isBinary) {
					m_blobClob.put(vIdx, true); 
				}
				else {
					m_blobClob.put(vIdx, false); 
				}
				
			}
			
		}
		
		// strip the last comma
		prepareCols = prepareCols.substring(0, prepareCols.length()-1);
		prepareCols = prepareCols + ") ";

		prepareVals = prepareVals.substring(0, prepareVals.length()-1);
		prepareVals = prepareVals + ")"; 
		
		// variableCase 1 would uppercase the column list; exportResultSet passes 0.
		if (variableCase == 1) {
			
			prepareCols = prepareCols.toUpperCase(); 
			
		}

		prepare = "INSERT INTO " + table + " " + prepareCols + prepareVals;
		
		return prepare; 

	}
	
	/** 
	 * Single row at a time processing
	 * 
	 * @param PreparedStatement pstmt
	 * @return integer: 0 on success, 1 if break is issued, non-zero on failure
	 * @throws Exception
	 */
	private static int addPrepareValues(PreparedStatement pstmt) throws Exception {

		int rc = 0; 
		int rows = 0;

		long count = 0; 

		int parsedVariables = Data.getParsedVarCount();
		
		long obsStart = Data.getObsParsedIn1();
		long obsEnd = Data.getObsParsedIn2();

		Set <Integer> keys; 
		
		try {
		
			// Create a Blob or Clob for each strL variable
			if (m_hasStrl) {
				
				keys = m_blobClob.keySet();
				
				for(Integer key: keys){
					
					boolean isBinary = m_blobClob.get(key); 

					if (isBinary) {

						Blob myBlob = m_conn.createBlob(); 
						m_Blobs.put(key, myBlob); 
											
					}
					else {
						
						Clob myClob = m_conn.createClob(); 
						m_Clobs.put(key, myClob); 
						
					}

				}

			}
			
			// disable auto commit mode
			m_conn.setAutoCommit(false);
			
			for (long obs = obsStart; obs <= obsEnd; obs++) {
				
				if (Data.isParsedIfTrue(obs)) {
		
					rc = addRowToPrepare(pstmt, obs, parsedVariables) ;
					if (rc != 0) 
			    		break; 

					// insert the data over the connection

					rows = pstmt.executeUpdate(); 
					// count sums the update counts returned by the driver, so it reports rows
					// inserted rather than observations visited.
					count = count + rows; 
					
					m_conn.commit();

					if ( SFIToolkit.pollstd() > 0) {
						
						// User break
						rc = 1;  
						break;
					}

				}

			}
			
			// re-enable auto commit mode
			m_conn.setAutoCommit(true);
			
			// Like the import path, a user break or failure skips the summary and the N and k
			// globals.
			if (rc == 0) {
	        	
				SFIToolkit.displayln("{p}{text}({bf:" + String.valueOf(count) + "} rows inserted){p_end}"); 
				rc = Macro.setGlobal("N", Long.toString(count), 3);
				if (rc == 0) 
					
					rc = Macro.setGlobal("k", Integer.toString(parsedVariables), 3);
			}

			return ( rc );
			
		} catch (SQLException ex_sql) {
			
			String errmsg = "failed to create resultset" ;
			issueStataError(errmsg, ex_sql);

			rc = m_jdbc_write_error;

			// discard the recent work
			m_conn.rollback(); 

			return ( rc );

		} catch (Exception e) {

			String errmsg = "failed to create resultset" ;
			issueStataError(errmsg, e);

			rc = m_jdbc_write_error;

			// discard the recent work
			m_conn.rollback(); 			

			return ( rc );

		} finally {

			if (m_hasStrl) {
				
				keys = m_blobClob.keySet();
				
				for(Integer key: keys){
					
					boolean isBinary = m_blobClob.get(key); 

					if (isBinary) {

						Blob myBlob = m_Blobs.get(key);
						myBlob.free();
											
					}
					else {

						Clob myClob = m_Clobs.get(key);
						myClob.free();
						
					}

				}
				
			}
	
		}

	}
		
	/** 
	 * Multiple rows processing
	 * 
	 * @param PreparedStatement pstmt
	 * @return integer: 0 on success, 1 if break is issued, non-zero on failure
	 * @throws Exception
	 */
	private static int addBatchPrepareValues(
			long rows,		
			PreparedStatement pstmt) throws Exception {

		int rc = 0; 

		int parsedVariables = Data.getParsedVarCount();
		long obsStart = Data.getObsParsedIn1();
		long obsEnd = Data.getObsParsedIn2();
		
		try {
		
			long count = 0; 
			long totalObs = 0; 
			long batches = 0; 
			long startBatch = obsStart; 
			// Observations are split into full batches of rows observations starting at obsStart,
			// then a final partial batch from startBatch to obsEnd. With obsStart 1, obsEnd 25 and
			// rows 10: totalObs is 24 and batches is 2 (observations 1-10 and 11-20), and the tail
			// covers 21-25.
			long endBatch = obsStart + rows - 1; 
			
			totalObs = obsEnd - obsStart;
			batches = (long) Math.floor(totalObs / rows); 
		
			// disable auto commit mode
			m_conn.setAutoCommit(false);
			
			// get data from Stata
			for (long b = 1; b <= batches; b++) {
				
				for (long obs = startBatch; obs <= endBatch; obs++) {
					
					// Unselected observations are skipped, so a batch may hold fewer than rows
					// inserts.
					if (!Data.isParsedIfTrue(obs)) 
						continue;

					rc = addRowToPrepare(pstmt, obs, parsedVariables) ;
					if (rc != 0)
			    		break; 

					if ( SFIToolkit.pollstd() > 0) {
						
						// User break
						rc = 1;  
						break;
					}
					
					// insert the record into the batch 
					pstmt.addBatch();
					count++; 
					
				}
				
				// A user break or a row error leaves the batch in progress unexecuted, while
				// earlier batches stay committed.
				if (rc != 0)
					break; 

				startBatch = endBatch + 1; 
				endBatch = endBatch + rows; 

				// execute the batch statements
				pstmt.executeBatch(); 
				
				// commit the batch command
				m_conn.commit();

			}
			
			if (rc == 0) {

				// The tail runs only if no batch was interrupted. It is executed and committed the
				// same way as a full batch.
				for (long obs = startBatch; obs <= obsEnd; obs++) {
					
					if (!Data.isParsedIfTrue(obs)) {
						continue;
					}
					
					rc = addRowToPrepare(pstmt, obs, parsedVariables) ;
					if (rc != 0) 
			    		break; 

					if ( SFIToolkit.pollstd() > 0) {
						
						// User break
						rc = 1;  
						break;
					}
					
					// insert the record into the batch 
					pstmt.addBatch();

					count++; 
				}

				// execute the batch statements
				pstmt.executeBatch(); 
				
				// commit the batch command
				m_conn.commit();

			}
		
			// re-enable auto commit mode
			m_conn.setAutoCommit(true);
			
			if (rc == 0) {
	        	
				SFIToolkit.displayln("{p}{text}({bf:" + String.valueOf(count) + "} rows inserted){p_end}"); 
				rc = Macro.setGlobal("N", Long.toString(count), 3);
				if (rc == 0) 
					
					rc = Macro.setGlobal("k", Integer.toString(parsedVariables), 3);
			}

		} catch (SQLException ex_sql) {
			
			String errmsg = "failed to create prepared statement" ;
			issueStataError(errmsg, ex_sql);

			rc = m_jdbc_write_error;
			
			// discard the recent batch work
			m_conn.rollback(); 

		} catch (Exception e) {

			String errmsg = "failed to create prepared statement" ;
			issueStataError(errmsg, e);

			rc = m_jdbc_write_error;
			
			// discard the recent batch work
			m_conn.rollback(); 

		}	

		return ( rc );
		
	}

	

	/**
	 * Binds parameter c of the insert for observation obs from parsed variable c, choosing the
	 * setter by the variable's storage type. Missing numbers and empty strings are sent as SQL
	 * NULL, and the first nonzero code ends the row.
	 */
	private static int addRowToPrepare(PreparedStatement pstmt, long obs, int colCount) throws Exception {
		
		int rc = 0; 
		int type = 0; 
		double dVal = 0.0; 
		boolean isMiss = false; 
		int vIdx = 0;
		
		try {
		
			for (int c = 1;c <= colCount; c++) {

				// Map the index c to the index vIdx within the full dataset
				vIdx = Data.mapParsedVarIndex(c);

				type = Data.getType(vIdx); 
				
	            switch (type) {
	            
					// ------------------------------------------------------------------
					// Small integer types
	                // ------------------------------------------------------------------
	                
					case 1: 	            			
					// The small integer types are bound through setShort; the cast truncates
					// toward zero.
					case 2: 	                
		                dVal = Data.getNum(vIdx, obs); 

		                isMiss = Missing.isMissing(dVal);

						if (isMiss) {
							
							pstmt.setNull(c, Types.SMALLINT);
						}
						else {
							
							pstmt.setShort(c, (short) dVal); 
						}
	
	                    break; 
	                    
					// ------------------------------------------------------------------
					// Integer
	                // ------------------------------------------------------------------
	                
					case 3: 	

		                dVal = Data.getNum(vIdx, obs); 

		                isMiss = Missing.isMissing(dVal);
						
						if (isMiss) {
							
							pstmt.setNull(c, Types.INTEGER);
						}
						else {
							
							pstmt.setInt(c, (int) dVal); 
						}
	                            
	                    break; 

	                    
					// ------------------------------------------------------------------
					// Float and date/time
	                // ------------------------------------------------------------------
	                
					case 4: // FLOAT
	                    
		                dVal = Data.getNum(vIdx, obs); 
	            		String stFormat = Data.getVarFormat(vIdx); 
	                	
	                	// A float or double whose display format has t or d as its second
	                	// character, such as %tc, %td or %d, is sent as a date or timestamp by
	                	// writeDateTimeValue. For example, %9.0g goes through setFloat.
	                	if (stFormat.substring(1, 2).equals("t")
	                			|| stFormat.substring(1, 2).equals("d"))
	                	{
		                	rc = writeDateTimeValue(pstmt, vIdx, c, obs, dVal, stFormat); 
	                		
	                	} else {

			                isMiss = Missing.isMissing(dVal);
							
							if (isMiss) {
								
								pstmt.setNull(c, Types.FLOAT);
							}
							else {
								
								pstmt.setFloat(c, (float) dVal); 
							}
		                        								
	                	}
	                	
	                    break; 
	                    
					// ------------------------------------------------------------------
					// Double and date/time
	                // ------------------------------------------------------------------

	                case 5: // DOUBLE: Eight byte real

		                dVal = Data.getNum(vIdx, obs); 
		                
	            		stFormat = Data.getVarFormat(vIdx); 
	                	
	                	if (stFormat.substring(1, 2).equals("t")
	                			|| stFormat.substring(1, 2).equals("d"))
	                	{
		                	rc = writeDateTimeValue(pstmt, vIdx, c, obs, dVal, stFormat); 
	                		
	                	} else {
			                isMiss = Missing.isMissing(dVal);
							
							if (isMiss) {
								
								pstmt.setNull(c, Types.DOUBLE);
							}
							else {
								
								pstmt.setDouble(c, dVal); 
							}								
	                	}
	                	
	                	break;
						
					// ------------------------------------------------------------------
					// String
	                // ------------------------------------------------------------------
	                
					case 100: 
						
						String sVal = Data.getStr(vIdx, obs);
						
						// An empty Stata string becomes SQL NULL, so an empty string and a NULL
						// look the same in the table.
						if ("".equals(sVal)) {
							
							pstmt.setNull(c, Types.VARCHAR);
						}
						else {
							
							pstmt.setString(c, sVal); 
						}  
						
						break; 
					// ------------------------------------------------------------------
					// strL
	                // ------------------------------------------------------------------
	                
					case 101: // strLs 
	                	
	                	// strL cells are written through the per-variable Blob or Clob in
	                	// writeStrlValue.
	                	rc = writeStrlValue(pstmt, vIdx, c, obs); 
						
						break; 
						
					default: 
						// Any other type code returns 198 and stops the row.
						rc = 198;
						break;
	            }			

				if (rc != 0) 
					
					return ( rc ); 
				
			}

		} catch (SQLException ex_sql) {
			
			String errmsg = "failed to create prepared statement" ;
			issueStataError(errmsg, ex_sql);

			rc = m_jdbc_write_error;
			return ( rc );

		} catch (Exception e) {

			String errmsg = "failed to data from dataset" ;
			issueStataError(errmsg, e);

			rc = m_jdbc_write_error;
			
			return ( rc );

		} 

		return ( rc );
		
	}
	
	private static int writeDateTimeValue(
			PreparedStatement pstmt,
			int vIdx,
			int col,
			long obs,
			double dVal, 
			String stFormat) throws Exception {

		int rc = 0; 

        boolean isMiss = Missing.isMissing(dVal);

    	boolean isDate = false; 
        // A d as second character, or td after the %, marks a date. Any other format reaching
        // here, such as %tc, is sent as a timestamp.
        if (stFormat.substring(1, 2).contentEquals("d")) 
    		isDate = true; 
        else if (stFormat.substring(1, 3).contentEquals("td"))
    		isDate = true; 
    	
		if (isDate) {
			
			if (isMiss) 
				
				pstmt.setNull(col, Types.DATE);
			else {
				
				// Convert the Stata date (days since 01jan1960) to a java.sql.Date
				pstmt.setDate(col, java.sql.Date.valueOf(java.time.LocalDate.of(1960, 1, 1).plusDays((long) dVal))); 
			}
			
		}
		else {
			
			if (isMiss) {
				
				pstmt.setNull(col, Types.TIMESTAMP);
			}
			else {
				
				// Convert the Stata datetime (milliseconds since 01jan1960, local time) to a java.sql.Timestamp
				pstmt.setTimestamp(col, Timestamp.valueOf(LocalDateTime.of(1960, 1, 1, 0, 0).plus((long) dVal, java.time.temporal.ChronoUnit.MILLIS))); 	
				
				
			}
			
		}
		
		return ( rc); 
		
	}
	
	/**
	 * Writes one strL cell through the per-variable Blob or Clob created by addPrepareValues. A
	 * Blob is used when m_blobClob marks the variable binary, otherwise a Clob.
	 */
	private static int writeStrlValue(
			PreparedStatement pstmt,
			int vIdx,
			int col,
			long obs) throws Exception {
		
		int rc = 0; 
		boolean isBinary = false; 
		boolean cellBinary = false; 

		long strLSize = 0; 
						
        byte[] bytes = new byte[1024];
        
    	StrLConnector dsc = null;

    	isBinary = m_blobClob.get(vIdx); 
    	
		if (isBinary) {

			dsc = new StrLConnector(vIdx, obs);
			strLSize = dsc.getSize();
				
			Blob myBlob = m_Blobs.get(vIdx); 
			OutputStream blobWriter = null; 

			try {
				
				cellBinary = dsc.isBinary(); 
				
				// Check if there is a value to set for binary
				if ((strLSize != 0) && (strLSize != 1 || cellBinary)) {
					
					// truncate(0) clears the previous row's content before the object is rewritten
					// from position 1.
					myBlob.truncate(0);
					
					blobWriter = myBlob.setBinaryStream(1); 	
					
					int sz = -1; 
					// readBytes fills the 1024-byte buffer with the next chunk and returns -1 at
					// the end of the cell.
					while ( (sz = Data.readBytes(dsc, bytes)) > -1 ) { 
						
						blobWriter.write(bytes,0,sz);
						
					}
					
					blobWriter.close(); 
					if (!cellBinary)
						myBlob.truncate(strLSize-1);
					
					pstmt.setBlob(col, myBlob); 
					
				}
				else {
					
					// No value to write; insert NULL
					pstmt.setNull(col, Types.BLOB);
				}
							
			} catch (SQLException ex_sql) {
				
				String errmsg = "failed to create prepared statement" ;
				issueStataError(errmsg, ex_sql);

				rc = m_jdbc_write_error;

			} catch (Exception e) {

				String errmsg = "failed to read data from dataset" ;
				issueStataError(errmsg, e);

				rc = m_jdbc_write_error;

				return ( rc );

			} finally {

				if (blobWriter != null)
					blobWriter.close();

				if (dsc != null)
					dsc.close(); 
				
			}

		}    	
		else {
			
			Clob myClob = null; 
			Writer clobWriter = null; 
			String converted = null; 
			
			try {
				
				dsc = new StrLConnector(vIdx, obs);
				strLSize = dsc.getSize();
	        
				myClob = m_Clobs.get(vIdx);
				// The character stream is opened before the size check, so a zero-size cell still
				// has a writer that the finally block closes.
				clobWriter = myClob.setCharacterStream(1);
				
				if (strLSize == 0) {
					
					// No value to write; insert NULL
					pstmt.setNull(col, Types.CLOB);
					
				}
				else {

					myClob.truncate(0);
					
					int sz = -1; 
					java.io.ByteArrayOutputStream cellBytes = new java.io.ByteArrayOutputStream();
					while ( (sz = Data.readBytes(dsc, bytes)) > 0 ) { 
						
						cellBytes.write(bytes, 0, sz);
						
					}
					
					// decode the whole cell at once, so that no character is split between chunks
					converted = new String(cellBytes.toByteArray(), Charset.forName("UTF-8"));
					clobWriter.write(converted);
					
					clobWriter.close();
					
					pstmt.setClob(col, myClob); 
				}
					
					
			} catch (SQLException ex_sql) {
				
				String errmsg = "failed to write data to resultset" ;
				issueStataError(errmsg, ex_sql);

				rc = m_jdbc_write_error;

			} catch (Exception e) {

				String errmsg = "failed to read data from dataset" ;
				issueStataError(errmsg, e);

				rc = m_jdbc_write_error;

				return ( rc );

			} finally {

				if (clobWriter != null)
					clobWriter.close();

				if (dsc != null)
					dsc.close(); 
				
			}	
    		
		}	
		
		return ( rc);
		
	}

	/**
	 * Runs the SQL from the local j_jdbc_sql_stmt. It then sets global N to the last positive
	 * update count, or prints the final result set row by row through showResultSet.
	 */
	public static int executeSQLQuery(String[] args){

		int rc = 0; 
		int stata_rc = 0;
		
		Statement stmt = null;
		ResultSet rs = null;
		long rowsAffected = 0;
		
		if (args.length != 2) {
			SFIToolkit.error("Incorrect number of args...\n\tExpected <long rows> <boolean filter>\n");
			return ( 198 ) ;  
		}

		int rows = Integer.parseInt(args[0]);

		if (rows < 0) {

			SFIToolkit.error("{p}invalid syntax; option {bf:rows()} must contain nonnegative integer{p_end}\n");
			return ( 198 ) ;

		} 
		
		m_conn = getConnection() ;
		if (m_conn == null )
			return ( m_jdbc_connect_error ) ;
		
		stmt = createStatement(
				m_conn,
				rows
				);
		if (stmt == null)
			return ( m_jdbc_statement_error ) ;
		
		try {
			
			boolean filter = Boolean.parseBoolean(args[1]); 

			String sql = Macro.getLocal("j_jdbc_sql_stmt"); 
			if (sql == null)
				return ( m_jdbc_statement_error ) ;
			
			// Strips one leading and one trailing double quote. For example, "SELECT 1" becomes
			// SELECT 1.
			sql = sql.replaceAll("^\"|\"$", "");

			if (filter) {

				sql = filterSQL(sql);
				
			}

			rowsAffected = issueBatchStatements(stmt, sql); 
			
			if ( rowsAffected > 0 ) {
			
				stata_rc = Macro.setGlobal("N", Long.toString(rowsAffected), 3);
			
			}
			else {
				
				// -2 or -3 means a statement failed. For 0 or -1 the last result set, if any, is
				// printed; a null one prints nothing and returns 0.
				if ( rowsAffected < -1) {
		            stata_rc = m_jdbc_exec_error;
				}
				else {
					
					rs = stmt.getResultSet(); 
					if (rs != null) {

						stata_rc = showResultSet(rs); 
						
						
					}

				}
			}
				            
		} catch (Exception e) {

			// Errors here set m_jdbc_exec_error without printing a message.
			stata_rc = m_jdbc_exec_error;

		} finally {

			rc = closeResultSet(rs); 
			if (rc == 0) {
				
				rc = closeStatement(stmt); 
				if (rc == 0)
					
					rc = closeConnection(m_conn); 
			}
			if (rc != 0)

				stata_rc = rc; 
			
		}
		
		SFIToolkit.callGC();
		return stata_rc; 
		
	}     

	private static int showResultSet(ResultSet rs) throws Exception{
		
		// rc starts at 1, so an empty result set returns 1 and sets no N global.
		int rc = 1; 
		long row = 1; 

		int colNameLengthMax = 0; 
		
		// The width comes from the global linesize and defaults to 78 when that global is empty.
		String sLineSize = Macro.getGlobalSafe("linesize", 5);
		
		if ("".equals(sLineSize))
			
			sLineSize = "78"; 
		
		int lineSize = Integer.parseInt(sLineSize);

		ResultSetMetaData rsmd = rs.getMetaData(); 

		// The longest column name sets the width of the name side of every row's box.
		for (int c = 1; c <= rsmd.getColumnCount(); c++) { 
			
			int colNameLength = rsmd.getColumnName(c).length(); 
					
			if (colNameLength > colNameLengthMax)

				colNameLengthMax = colNameLength; 
		}
		
		SFIToolkit.displayln("\n"); 

        while (rs.next()){ 		 
        		 
			rc = displayRow(rs, rsmd, row, colNameLengthMax, lineSize); 

			if (rc != 0) 
        		break; 

			row++;

			if ( SFIToolkit.pollstd() > 0) {
				
				// User break
				rc = 1;  
				break;
			}
	
		}
		
		if (rc == 0) {
        	
        	row--;
			rc = Macro.setGlobal("N", Long.toString(row), 3);
		}

		return ( rc); 
	}

	/**
	 * Prints one record as a two-column box: a row number heading, a top border, one line per
	 * column and a bottom border. Each line pads the name to colMax and the value to fill the
	 * line. With lineSize 78 and colMax 10, the value side of the border is 58 wide.
	 */
	private static int displayRow(ResultSet rs, ResultSetMetaData rsmd, long row, int colMax, int lineSize ) throws Exception {
		
		int rc = 0; 
		
		int valTopBotPad = lineSize - colMax - 10; 

		int valPad = 0;
		int colPad = 0;
		
		int leftIndent = 2; 
		
		String output = ""; 
		
		String sValPad = "0"; 
		String sColPad = "0"; 

		// The name side of the border is colMax plus 3, which covers the two spaces around the
		// name and one more.
		String sColTopBotPad = String.valueOf(colMax + 3); 
		String sValTopBotPad = String.valueOf(valTopBotPad); 

		String sLI = Integer.toString(leftIndent); 
		
		output = "{space " + sLI + "}" + String.format("%,d", row) + "." ;
		SFIToolkit.displayln(output);

		output = "{space " + sLI + "}{c TLC}{hline "; 
		output = output + sColTopBotPad + "}{c TT}{hline "; 
		output = output + sValTopBotPad + "}{c TRC}";
		
		SFIToolkit.displayln(output);

		for (int c = 1; c <= rsmd.getColumnCount(); c++) {

			// Get the column name and column length
			String colName = rsmd.getColumnName(c); 
			
			// Names over 28 characters keep their first 29 characters plus an ellipsis, with no
			// padding.
			if (colName.length() > 28) {
				
				// Truncate the long column name, add the elipses, pad becomes 0
				colName = colName.substring(0, 29) + "...";
				sColPad = "0"; 
				
			}
			else {

				colPad = colMax - colName.length();
				sColPad = Integer.toString(colPad);
			}
			
			// Collect the value
			String sVal = rs.getString(c); 
			if (sVal == null || rs.wasNull() ) {
				sVal = ""; 
			}
			
			// A value longer than lineSize minus colMax is cut to lineSize-colMax-15 characters
			// plus an ellipsis. For example, with lineSize 78 and colMax 10, values over 68
			// characters keep their first 53.
			if (sVal.length() > (lineSize - colMax)) {
        			    		
				// Truncate the value to fit the line and add the elipses
    			sVal = rs.getString(c).substring(0, lineSize - colMax - leftIndent - 10 - 3) + "..."; 
				
			}
			
			// Padding fills the value side to the border. For example, a 20-character value with
			// lineSize 78 and colMax 10 gets 78-20-10-2-10 = 36 spaces; negative results become 0.
			valPad = lineSize - sVal.length() - colMax - leftIndent - 10 ;
			
			if ( valPad < 0 )
				valPad = 0; 
			
			sValPad = Integer.toString(valPad);

			output = "{space " + sLI + "}{c |}{text} "; 
			output = output + colName + " {space "; 
			output = output + sColPad + "} {c |}{result} "; 
				
			output = output + sVal + " {space " + sValPad + "}"; 
			output = output + "{c |}";
			
			SFIToolkit.displayln(output);
			
			if ( SFIToolkit.pollstd() > 0) {
				
				// User break
				rc = 1;  
				break;
			}

		}    

		output = "{space " + sLI + "}{c BLC}{hline "; 
		output = output + sColTopBotPad + "}{c BT}{hline "; 
		output = output + sValTopBotPad + "}{c BRC}";
		SFIToolkit.displayln(output);

		SFIToolkit.displayln("");
				
		return ( rc ); 
		
	}
	
	public static int showDatabases(String[] args){

		int rc = 0; 
		int stata_rc = 0;
		
		ResultSet rs = null;
		
		m_conn = getConnection() ;
		if (m_conn == null )
			return ( m_jdbc_connect_error ) ;
		
		try {
			
			DatabaseMetaData metaData = m_conn.getMetaData();
			// Lists catalog names from the connection metadata, one per line between rules, and
			// stores their count in global k.
			rs = metaData.getCatalogs(); 
			
			SFIToolkit.displayln("\n{text}Databases"); 
			SFIToolkit.displayln("{text}{hline}");
			
			String databaseName = ""; 
			int k = 0; 
			
			while (rs.next()) { 

				databaseName = rs.getString(1);				
				SFIToolkit.displayln("{result}" + databaseName); 
				k = k + 1; 
				
			}
			
			SFIToolkit.displayln("{text}{hline}");
			
			rc = Macro.setGlobal("k", Integer.toString(k), 3); 

		    rc = stata_rc;
		    
        } catch (Exception e) {

            stata_rc = m_jdbc_exec_error;

        } finally {

			// The connection is closed only when the result set closed without error.
			rc = closeResultSet(rs); 
			if (rc == 0) {
				
				rc = closeConnection(m_conn); 
				if (rc != 0)

					stata_rc = rc; 
			}
        } 		
		
	    SFIToolkit.callGC();
	    return stata_rc;
	    
		
	}     
	
	public static int showTables(String[] args) {

		int rc = 0; 
		int stata_rc = 0;
		
		Connection conn = null; 
		
		if (args.length != 2) {
			SFIToolkit.error("Incorrect number of args...\n\tExpected <string tablename> <int table_type>\n");
			return ( 198 ) ;  
		}

		// A negative table type returns 198. Type 1 also lists views and aliases, and any other
		// value lists tables only.
		int tableType = Integer.parseInt(args[1]); 
		if ( tableType < 0) {
			SFIToolkit.error("{p}invalid syntax; table_type must be 1,2,3,4,or 5{p_end}\n");
			return ( 198 ) ;
		}				

		// Uses a local connection rather than m_conn, so an earlier command's connection is not
		// touched.
		conn = getConnection() ;
		if (conn == null )
			return ( m_jdbc_connect_error ) ;
		
		try {
			
			String tableName = args[0]; 
			stata_rc = displayDatabaseMetaData(conn, tableName, tableType);
							
        } catch (Exception e) {

            stata_rc = m_jdbc_exec_error;

        } finally {

			rc = closeConnection(conn); 
			if (rc != 0)

				stata_rc = rc; 
        } 
			
		SFIToolkit.callGC();
		return stata_rc;

	
	}

	private static int displayDatabaseMetaData(Connection conn, String tableName, int tableTypes) throws Exception {
		
		int rc = 0; 
		int stata_rc = 0;
		
		ResultSet rs = null;
		
		try {
			
			String catalogName = conn.getCatalog(); 
			// An empty name becomes the pattern %, matching every table in the current catalog.
			// The schema pattern % matches all schemas.
			if (tableName.isEmpty())
				tableName = "%";
			
			DatabaseMetaData dbmd = conn.getMetaData();
		    
		    if (tableTypes == 1) {
		    	
		        String[] sTableTypes = {"TABLE","VIEW", "ALIAS" };
				rs = dbmd.getTables(catalogName, "%", tableName, sTableTypes); 
		    }
		    else {
		    	
		        String[] sTableTypes = {"TABLE" };			
				rs = dbmd.getTables(catalogName, "%", tableName, sTableTypes); 
		    }
			
			int k = 0; 
			String table; 
			String schema; 

			while(rs.next()){
				
				// The header is printed only before the first row, so an empty result prints only
				// the no-tables message.
				if (k == 0) {
					SFIToolkit.displayln("\n{text}Database: {result}" + conn.getCatalog()); 
					SFIToolkit.displayln("{text}{hline}");
					SFIToolkit.displayln("{text}Tables"); 
					SFIToolkit.displayln("{text}{hline}");
				}
			
			    table = rs.getString("TABLE_NAME"); 
			    // Column 2 of getTables is the schema. With table type 1, a non-empty schema is
			    // prefixed as schema.table.
			    schema = rs.getString(2); 
			    
			    if (schema != null & tableTypes == 1)
			    	if (!schema.isEmpty())
			    		table = schema + "." + table; 
			    
				SFIToolkit.displayln(table); 
				
				if ( SFIToolkit.pollstd() > 0) {
					
					// User break
					rc = 1;  
					break;
				}

				k = k + 1; 
				
			}
			
			if (rc == 0) {

				if (k > 0)
					SFIToolkit.displayln("{text}{hline}");
				else 
					SFIToolkit.displayln("\n{p}{text}No tables found.{p_end}"); 
				
				
				rc = Macro.setGlobal("k", Integer.toString(k), 3); 

			}  
			
			rc = stata_rc;
		    
        } catch (SQLException ex_sql) {

    		String errmsg = "failed to execute SQL" ;
			issueStataError(errmsg, ex_sql);

            stata_rc = m_jdbc_exec_error;

        } catch (Exception e) {

    		String errmsg = "failed to display resultset" ;
			issueStataError(errmsg, e);

            stata_rc = m_jdbc_exec_error;

        } finally {

	        if (rs != null) {
	        	
	        	rc = closeResultSet(rs);
	        	
		        if (rc != 0)
		        	stata_rc = rc; 
	        }
        } 

        return stata_rc;
		
	}

	public static int describeTable(String[] args) {

		int stata_rc = 0;
		
		Connection conn = null; 
		
		if (args.length != 1) {
			SFIToolkit.error("Incorrect number of args...\n\tExpected <string tableNamet>\n");
			return ( 198 ) ;  
		}
		
		String tableName = args[0]; 
		
		// An empty table name returns 198 before any connection is opened.
		if (tableName.isEmpty()) {
			SFIToolkit.error("{p}invalid syntax; table name required{p_end}\n");
			return ( 198 ) ;			
		}

		conn = getConnection() ;
		if (conn == null )
			return ( m_jdbc_connect_error ) ;
		
		try {
			
			stata_rc = displayTableMetaData(conn, tableName);
								
        } catch (Exception e) {

            stata_rc = m_jdbc_exec_error;

        } finally {

			int rc = closeConnection(conn); 
			if (rc != 0)
				
				stata_rc = rc; 
        } 
	
		SFIToolkit.callGC();
		
		return stata_rc;
	
	}

	private static int displayTableMetaData(Connection conn, String tableName) throws Exception {
		
		int rc = 0; 
		int stata_rc = 0; 
		
		ResultSet rs = null;
		
		try {
			
			String catalogName = conn.getCatalog(); 
			
			DatabaseMetaData dbm = conn.getMetaData();
			// The table name is passed as a JDBC pattern, so % and _ in it act as wildcards and
			// can match columns of several tables.
			rs = dbm.getColumns(catalogName,"%", tableName,"%"); 
		
			int k = 0; 
			String columnName; 
			String columnType; 
			
			while (rs.next()) {
				
				if (k == 0) {
					
					SFIToolkit.displayln("\n{text}Table: {result}" + tableName); 
					SFIToolkit.displayln("{text}{hline}");
					SFIToolkit.displayln("{text}Column name{space 32}Column type");
					SFIToolkit.displayln("{text}{hline}"); 
					
					
				}
				
				columnName = rs.getString("COLUMN_NAME"); 
			    columnType = rs.getString("TYPE_NAME"); 
		    
			    // The type name starts at display column 44, lining up under the header's "Column
			    // type".
			    SFIToolkit.displayln("{result}" + columnName + "{col 44}{text}" + columnType); 

				if ( SFIToolkit.pollstd() > 0) {
					
					// User break
					rc = 1;  
					break;
				}

			    k = k + 1; 
			    
		    }
			
			if (rc == 0) {

				if (k > 0)
				
					SFIToolkit.displayln("{text}{hline}");
				else 
					SFIToolkit.displayln("{p}{bf:" + tableName + "}: table not found{p_end}"); 
				
				// Global k receives the number of columns listed; on a user break it is left
				// unset.
				rc = Macro.setGlobal("k", Integer.toString(k), 3); 
			}  

			stata_rc = rc;
		    
        } catch (SQLException ex_sql) {

            String errmsg = "failed to execute SQL" ;
			issueStataError(errmsg, ex_sql);

            stata_rc = m_jdbc_exec_error;

        } catch (Exception e) {

            String errmsg = "failed to execute SQL" ;
			issueStataError(errmsg, e);

            stata_rc = m_jdbc_exec_error;

        } finally {

	        if (rs != null) {
	        	
	        	rc = closeResultSet(rs);
	        	
		        if (rc != 0)
		        	stata_rc = rc; 
	        }
        } 
		
        return stata_rc;		
	}
	
}
