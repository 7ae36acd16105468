package com.garvotra.model;

import com.garvotra.business.BRegularExpression;
import com.garvotra.util.DataMain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * The Class RegularExpressionManager.
 */
public class RegularExpressionManager
{
  
  /** The log. */
  public static Category log = Category.getInstance(RegularExpressionManager.class.getName());
  /**
   * Shared cache where null means not yet loaded.
   */
  private static ArrayList regularExpressions = null;  
  
  /** Whether the cache was read completely. */
  private static boolean regularExpressionsLoaded = false;
  
  /**
   * Load regular expressions.
   */
  private static void loadRegularExpressions()
  {
    if (RegularExpressionManager.regularExpressionsLoaded)
    {
      return;
    }
    
    // The list is assigned before the query. A failed read leaves the cache marked as not loaded,
    // so it is read again on the next call.
    RegularExpressionManager.regularExpressions = new ArrayList();
    
    ResultSet rs = BRegularExpression.getAllRegularExpressions();
    try
    {
      while (rs != null && rs.next())
      {
          RegularExpressionManager.regularExpressions.add(new RegularExpression(rs.getInt("regularexpressionid"), 
                                                                                rs.getString("name"),
                                                                                rs.getString("expression"),
                                                                                rs.getString("description")));
      }
      // A null result set means the query failed (DataMain.executeSelect logs it).
      RegularExpressionManager.regularExpressionsLoaded = (rs != null);
    }
    catch (SQLException se)
    {
      RegularExpressionManager.log.error(se.getMessage());
    }     
    finally
    {
      // The result set is closed whether or not reading failed.
      DataMain.closeResultSet(rs);
    }
  }
  
  /**
   * Gets the regular expressions.
   * 
   * @return the regular expressions
   */
  public static ArrayList getRegularExpressions()
  {
    loadRegularExpressions();
    return RegularExpressionManager.regularExpressions;
  }
  
  /**
   * Gets the regular expression by expression.
   * 
   * @param regularExpression the regular expression
   * 
   * @return the regular expression by expression
   */
  public static RegularExpression getRegularExpressionByExpression(String regularExpression)
  {
    // Null input gives null; otherwise the first entry whose expression is exactly equal is
    // returned.
    if (regularExpression == null)
    {
      return null;
    }
    
    RegularExpression tmpRegularExpression = null;
    Iterator iterator = RegularExpressionManager.getRegularExpressions().iterator();
    while (iterator.hasNext())
    {
      tmpRegularExpression = ((RegularExpression)iterator.next());
      
      if (tmpRegularExpression.getExpression().equals(regularExpression))
      {
        return tmpRegularExpression;
      }
    }
    
    return null;
  }

}
