/*
 * Static entry points that take a String[] argument list and return an integer status code. They
 * load a JDBC driver jar onto the classpath, forward database commands to StJdbcCmd, or start the
 * load GUI. onClassLoaderCleanup separately stops the MySQL driver's cleanup thread through
 * reflection.
 */
package com.fendanex.plugins.jdbc;

import com.fendanex.Javacall;
import com.fendanex.sfi.SFIToolkit;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>
 * This is the entry point of the StJdbc plugin.
 */
public class StJdbc {


   /**
    * onClassLoaderCleanup<br>
    *
    * Shuts down the MySQL driver's abandoned connection cleanup thread, if that driver is loaded.
    */
   public static void onClassLoaderCleanup(ClassLoader cl){
      // The class is looked up through the given loader and its static checkedShutdown is invoked
      // by reflection, so the driver is not needed at compile time. The null parameter-type array
      // is treated as empty, selecting the no-argument method.
      try {
         String classSpec = "com.mysql.cj.jdbc.AbandonedConnectionCleanupThread";
         String methodSpec = "checkedShutdown";
         Class<?> cls = cl.loadClass(classSpec);
         Class<?>[] paramTypes = null;
         Object[] params = null;
         Method m = cls.getMethod(methodSpec, paramTypes);
         m.invoke(null, params);
         try {
            Thread.sleep(100); // give the cleanup thread time to stop
         } catch (InterruptedException e) {
         }
      }
      catch (ClassNotFoundException e) {
         // MySQL driver not loaded, nothing to clean up
      } catch (NoSuchMethodException e) {
         System.err.println("No such method when cleaning up mysql");
      } catch (SecurityException|IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
         e.printStackTrace();
      }
   }

   public static int addDriver(String[] args) {
      // args[0] is the jar path; an empty array throws ArrayIndexOutOfBoundsException instead of
      // returning an error code.
      String jarfile = args[0];
      try {
         Javacall.addToClasspath(StJdbc.class, jarfile);
      } catch (IOException e) {
         String errmsg = "file not found; " +
               "{bf:" + jarfile + "} not found along Stata's ado-path";
         SFIToolkit.error("{p}" + errmsg + "{p_end}" + "\n");
         SFIToolkit.error("{p 4 4 2}" + e.getMessage() + " {p_end}" + "\n");
         SFIToolkit.errorDebug(e);
         // On failure it prints the message and the exception text, passes the exception to
         // errorDebug, and returns 603; a return of 0 means the jar was added.
         return(603);
      }
      return(0);
   }

   public static int setConnectString(String[] args) throws Exception {
      int rc = 0;
      // Passes StJdbcCmd's code through unchanged; the other command methods below follow the same
      // pattern.
      rc = StJdbcCmd.setConnectString(args);
      return rc;
   }

   public static int importResultSet(String[] args) throws Exception {
      int rc = 0;
      rc = StJdbcCmd.importResultSet(args);
      return rc;
   }

   public static int exportResultSet(String[] args){
      int rc = 0;
      rc = StJdbcCmd.exportResultSet(args);
      return rc;
   }

   public static int executeSQLQuery(String[] args){
      int rc = 0;
      rc = StJdbcCmd.executeSQLQuery(args);
      return rc;
   }

   public static int showDatabases(String[] args){
      int rc = 0;
      rc = StJdbcCmd.showDatabases(args);
      return rc;
   }

   public static int showTables(String[] args){
      int rc = 0;
      rc = StJdbcCmd.showTables(args);
      return rc;
   }

   public static int describeTable(String[] args){
      int rc = 0;
      rc = StJdbcCmd.describeTable(args);
      return rc;
   }

   public static int startLoadGUI(String[] args){
      int rc = 0;
      // The status is 0 whatever init does, unless it throws.
      StJdbcLoadUI.init(args);
      return rc;
   }

}
