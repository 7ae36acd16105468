/*
 * Factory methods that create a SqlDataManager backed by a DBCP BasicDataSource connection pool.
 * Each method first builds a JDBC URL from the host or path, the database name and an optional
 * query string, then passes it to initDataSource with the matching driver class, the credentials
 * and a pool cap. The cap is 100 connections, or 1 for the single SQLite file. A host string that
 * already starts with "jdbc" is used unchanged.
 */
package com.garvotra.datamanager;

import com.garvotra.datamanager.sql.SqlDataManager;
import com.garvotra.scraper.ScrapingSession;

import org.apache.commons.dbcp.BasicDataSource;

public class DataManagerFactory{
    /**
     * Type names that getSqlConnectionPath compares against to choose the URL form; each is
     * followed by its driver class.
     */
    public static final String MYSQL = "MySql";
    public static final String MYSQLDRIVER = "com.mysql.jdbc.Driver";
    public static final String MSSQL = "MsSql";
    public static final String MSSQLDRIVER = "net.sourceforge.jtds.jdbc.Driver";
    public static final String ORACLE = "Oracle";
    public static final String ORACLEDRIVER = "oracle.jdbc.driver.OracleDriver";
    public static final String SQLITE = "SqLite";
    public static final String SQLITEDRIVER = "org.sqlite.JDBC";
    public static final String POSTGRESQL = "PostgreSql";
    public static final String POSTGRESQLDRIVER = "org.postgresql.Driver";
    /**
     * Query strings for the URL; the MySQL factory falls back to the UTF-8 one when it receives
     * null.
     */
    public static final String UTF8ENCODING = "useUnicode=true&characterEncoding=utf-8";
    public static final String LATIN1ENCODING = "useUnicode=true&characterEncoding=latin1";
 
    public static final String USERNAME = "databaseUsername";
    public static final String PASSWORD = "databasePassword";
    public static final String DATABASE = "databaseName";
    public static final String DRIVER = "databaseDriver";
    public static final String PATH = "databasePath";
    public static final String ENCODING = "databaseEncoding";


    private static String getSqlConnectionPath(String type, String hostpath, String database, String queryString ){
        if(hostpath.startsWith("jdbc")){
            return hostpath;
        }
        String url = "";
        if (queryString == null || queryString.trim().equals("")){
            queryString = "";
        }else{
            queryString = "?" + queryString;
        }
        if(type.equals(MSSQL)){
            url = "jdbc:jtds:sqlserver://" + hostpath + "/" + database + queryString;
        }else if (type.equals(MYSQL)){
            url = "jdbc:mysql://" + hostpath + "/" + database + queryString;
        }else if (type.equals(ORACLE)){
            url = "jdbc:oracle:thin:@" + hostpath + ":" + database;
        }else if (type.equals(SQLITE)){
            url = "jdbc:sqlite:" + hostpath;
        }else if (type.equals(POSTGRESQL)){
            url = "jdbc:postgresql://" + hostpath + "/" + database + queryString;
        }
        return url;
    }

    /**
     * max becomes the pool's maximum number of active connections.
     */
    private static BasicDataSource initDataSource(String driver, String username, String password, String url, int max){
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(driver);
        ds.setUsername(username);
        ds.setPassword(password);
        ds.setUrl(url);
        ds.setMaxActive(max);
        return ds;
    }

    public static SqlDataManager getMsSqlDataManager(ScrapingSession session, String path, String database, String username, String password, String queryString){
        String jdbcPath = getSqlConnectionPath(MSSQL, path, database, queryString);
        BasicDataSource ds = initDataSource(MSSQLDRIVER, username, password, jdbcPath, 100);
        return new SqlDataManager(ds, session);
    }

    /**
     * Only null gets the UTF-8 default; an empty string stays empty and produces a URL without a
     * query string.
     */
    public static SqlDataManager getMySqlDataManager(ScrapingSession session, String path, String database, String username, String password, String queryString){
        if (queryString == null){
            queryString = UTF8ENCODING;
        }
        String jdbcPath = getSqlConnectionPath(MYSQL, path, database, queryString);
        BasicDataSource ds = initDataSource(MYSQLDRIVER, username, password, jdbcPath, 100);
        return new SqlDataManager(ds, session);
    }

    public static SqlDataManager getOracleDataManager(ScrapingSession session, String path, String database, String username, String password, String queryString){
        String jdbcPath = getSqlConnectionPath(ORACLE, path, database, queryString);
        BasicDataSource ds = initDataSource(ORACLEDRIVER, username, password, jdbcPath, 100);
        return new SqlDataManager(ds, session);
    }

    public static SqlDataManager getPostgreSqlDataManager(ScrapingSession session, String path, String database, String username, String password, String queryString){
        String jdbcPath = getSqlConnectionPath(POSTGRESQL, path, database, queryString);
        BasicDataSource ds = initDataSource(POSTGRESQLDRIVER, username, password, jdbcPath, 100);
        return new SqlDataManager(ds, session);
    }

    /**
     * A single pooled connection to the file; the URL carries no database name and no query
     * string.
     */
    public static SqlDataManager getSqliteDataManager(ScrapingSession session, String file, String username, String password){
        String jdbcPath = getSqlConnectionPath(SQLITE, file, null, null);
        BasicDataSource ds = initDataSource(SQLITEDRIVER, username, password, jdbcPath, 1);
        return new SqlDataManager(ds, session);
    }

    
}
