/*
 * Holds one MySQL JDBC connection with a shared Statement and a PreparedStatement that each
 * parameterized call replaces. Connection settings come from MessageResources.properties, with
 * keys built from location and the database name. Every query method calls init first, so a
 * missing or closed connection is reopened before use. Callers get the ResultSet and must call
 * close to release the statements and the connection.
 */
package quaromex;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DBStuff {
	Connection conn = null;
	Statement stmt = null;
	PreparedStatement pstmt = null;
	/**
	 * Suffix for the property keys read in init; it stays "US" unless a constructor sets it.
	 */
	String location = "US";
	 private static final Logger logger = Logger.getLogger( DBStuff.class );
	 private String db = null;
	public DBStuff() throws Exception{
		init();
	}
	public DBStuff(String loc) throws Exception{
		location = loc;
		init();
	}
	public DBStuff(String loc,String dbname) throws Exception{
		location = loc;
		db = dbname;
		init();
	}
	public String getDb() {
		return db;
	}
	public void setDb(String db) {
		this.db = db;
	}
	 /**
	  * Uses an already opened connection instead of opening one; later calls to init keep it while
	  * it is open.
	  */
	 public DBStuff(Connection conn) throws Exception{
		 if (conn != null) {
			 logger.debug("Passed hibernate conn");
			 this.conn = conn;
		     stmt = conn.createStatement();
		 } else {
			 logger.error("Null connection passed");
		 }
	 }
	 public void getConn(String host,String db,String dbuser,String dbpasswd) throws Exception{
		 
			String connStr = "jdbc:mysql://" + host +  "/" + db + "?autoReconnect=true";
			logger.info("connStr: " + connStr);
			Class.forName("org.gjt.mm.mysql.Driver");
			conn = DriverManager.getConnection(connStr,dbuser ,dbpasswd);
	    	 
	}
	
	 // Reads connection settings for the current location and database and opens the connection if needed
	 public void init() throws Exception{
		
		  Properties props = new Properties();
		  InputStream in = this.getClass().getResourceAsStream("/MessageResources.properties");
		  props.load(in);
		  in.close();
		  // With location "US" and db "sales", the keys read are Hostname_US, DBUser_sales_US and
		  // DBPassword_sales_US. Database_US is read only when no database name was given.
		  String host     = props.getProperty("Hostname_" + location);
		  if (db == null) {
			  db = props.getProperty("Database_" + location);
		  }
		  String dbuser   = props.getProperty("DBUser_" + db + "_" + location);
		  String dbpasswd = props.getProperty("DBPassword_" + db + "_" + location);
		  // Reconnects only when the connection is missing or closed, with a new Statement on the
		  // new connection.
		  if (conn == null || conn.isClosed()) {
			  getConn(host,db,dbuser,dbpasswd);
			  stmt = conn.createStatement();
		  }
	 }
	

    public ResultSet getFromDB(String sql) throws Exception {
    	init();
    	return stmt.executeQuery(sql);
    }
    public ResultSet getFromDB(String sql,Object[] objs) throws Exception {
    	init();
    	pstmt = conn.prepareStatement(sql);
    	// JDBC parameters are 1-based, so objs[0] fills the first ? placeholder.
    	for (int i = 0 ; i < objs.length;++i) {
    		pstmt.setObject(i + 1, objs[i]);
    	}
    	pstmt.execute();
    	return pstmt.getResultSet();
    }
    
    public int update(String sql,Object[] objs) throws Exception {
    	init();
    	// Auto-commit is forced on, so each update is committed as soon as it runs.
    	conn.setAutoCommit(true);
    	pstmt = conn.prepareStatement(sql);
    	for (int i = 0 ; i < objs.length;++i) {
    		pstmt.setObject(i + 1, objs[i]);
    		logger.debug("objs: " + objs[i]);
    	}
    	return pstmt.executeUpdate();
    }
    
    public ResultSet execSP(String sql,Object[] objs) throws Exception {
    	init();
    	// prepareCall returns a CallableStatement, so sql takes the JDBC call escape form, for
    	// example {call proc(?, ?)}.
    	pstmt = conn.prepareCall(sql);
    	for (int i = 0 ; i < objs.length;++i) {
    		pstmt.setObject(i + 1, objs[i]);
    		logger.debug("objs: " + objs[i]);
    	}
    	return pstmt.executeQuery();
    }

  	   /**
  	    * Closes both statements before the connection. Any exception is printed and swallowed, so
  	    * close never throws.
  	    */
  	   public void close() {
		  try{
			 if (stmt != null) {
			      stmt.close();
		     }
			 if (pstmt != null) {
				  pstmt.close();
			  }
			  if (conn != null) {
			       conn.close();
			  }  
		   }catch (Exception e) {
		      e.printStackTrace();
		   }
	 }

}
