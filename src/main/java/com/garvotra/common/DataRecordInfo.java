/*
 * Stores, for each named variable, a start and end position, a sub flag, optional adjusted start
 * and end values, and a display color, along with a DATARECORD string and two flags. addVariable
 * fills the start, end and sub maps. setColors then assigns a color to each variable present at
 * the time it runs, so it has to be called after the variables are added.
 */
package com.garvotra.common;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DataRecordInfo
{
  public static Logger log = Logger.getLogger(DataRecordInfo.class);
  
  /**
   * The keys of startMap define the variable set that contains, getNumVars, getVariables and
   * setColors read.
   */
  private Map<String, Integer> startMap;
  private Map<String, Integer> endMap;
  private Map<String, Integer> adjustedEnd;
  private Map<String, Integer> adjustedStart;
  private Map<String, Color> colorMap;
  private Map<String, Boolean> subMap;
  private String dataRecord;
  private boolean dataRecordStripped;
  private boolean dataRecordConverted;
  
  public DataRecordInfo()
  {
    startMap = new HashMap<String, Integer>();
    endMap = new HashMap<String, Integer>();
    colorMap = new HashMap<String, Color>();
    adjustedEnd = new HashMap<String, Integer>();
    adjustedStart = new HashMap<String, Integer>();
    subMap = new HashMap<String, Boolean>();
    dataRecord = null;
    dataRecordStripped = false;
    dataRecordConverted = false;
  }
  
  public int getStart(String var)
  {
    // For a variable never added, get returns null and the unboxing throws NullPointerException.
    // The same happens in getEnd and isSub.
    return startMap.get(var).intValue();
  }
  public int getEnd(String var)
  {
    return endMap.get(var).intValue();
  }
  /**
   * Returns the previous adjusted value for var, or null if none was set.
   */
  public Integer setAdjustedStart(String var, Integer offset)
  {
    return adjustedStart.put(var, offset);
  }
  public Integer getAdjustedStart(String var)
  {
    return adjustedStart.get(var);
  }
  public Integer setAdjustedEnd(String var, Integer offset)
  {
    return adjustedEnd.put(var, offset);
  }
  public Integer getAdjustedEnd(String var)
  {
    return adjustedEnd.get(var);
  }
  public boolean contains(String var)
  {
    return startMap.containsKey(var);
  }
  
  public int getNumVars()
  {
    return startMap.size();
  }
  
  public boolean isSub(String var)
  {
    return subMap.get(var).booleanValue();
  }
  
  public Set<String> getVariables()
  {
    return startMap.keySet();
  }
  
  public Color getColor(String var)
  {
    return colorMap.get(var);
  }
  
  public void addVariable(String var, int start, int end, boolean sub)
  {
    startMap.put(var, start);
    endMap.put(var, end);
    subMap.put(var,  sub);
  }
  
  public void setDATARECORD(String dataRecord, boolean stripped, boolean converted)
  {
    this.dataRecord = dataRecord;
    this.dataRecordStripped = stripped;
    this.dataRecordConverted = converted;
  }
  
  public void setColors()
  {
    float sat = 0.4f;
    float bright = 0.9f;
    float initialHue = 0.17f;
    int i = 1;
    int numVars = getNumVars();
    //count DATARECORD even if it hasn't been added yet
    if (startMap.keySet().contains("DATARECORD") == false)
    {
      // DATARECORD is counted in the divisor even when absent. Because i counts only the other
      // variables, it tops out at numVars minus 1, so every hue offset stays below 1 and never
      // wraps back onto the hue of DATARECORD.
      numVars = numVars + 1;
    }
    for (String var : startMap.keySet())
    {
      //DATARECORD gets the initial hue; every other var offsets it by its index divided by the number of vars
      if (var.equals("DATARECORD"))
      {
        Color c = new Color(Color.HSBtoRGB(initialHue, sat, bright));
        colorMap.put(var,  c);
      }
      else
      {
        // With three variables and no DATARECORD, numVars is 4, giving hues of 0.42, 0.67 and
        // 0.92. HashMap iteration order is unspecified, so which variable receives which hue is
        // not fixed.
        float hueVal = (float)(i)/numVars;
        hueVal = hueVal + initialHue;
        Color c = new Color(Color.HSBtoRGB(hueVal, sat, bright));
        colorMap.put(var, c);
        i++;
      }
    }
  }

  public String getDATARECORD()
  {
    return this.dataRecord;
  }

  public boolean isDATARECORDStripped()
  {
    return this.dataRecordStripped;
  }

  public boolean isDATARECORDConverted()
  {
    return dataRecordConverted;
  }

}
