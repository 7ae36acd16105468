package com.garvotra.model;

import com.garvotra.business.BRegularExpression;

import org.apache.log4j.Logger;

/**
 * A named regular expression from the regular expression library (table regularexpression).
 * Instances are cached by {@link RegularExpressionManager} and offered in the token editor.
 */
public class RegularExpression
{

  /** The log. */
  public static Logger log = Logger.getLogger(RegularExpression.class);

  /** Primary key; -1 until the regular expression is saved for the first time. */
  private int regularExpressionID = -1;
  private String name = "";
  private String expression = "";
  private String description = "";

  /**
   * Instantiates a new, blank regular expression that has not been saved yet.
   */
  public RegularExpression()
  {
    super();
  }

  /**
   * Instantiates a regular expression read from the database.
   *
   * @param regularExpressionID the primary key
   * @param name the name
   * @param expression the expression
   * @param description the description
   */
  public RegularExpression(int regularExpressionID, String name, String expression, String description)
  {
    this.regularExpressionID = regularExpressionID;
    this.name = name;
    this.expression = expression;
    this.description = description;
  }

  public int getID()
  {
    return regularExpressionID;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getExpression()
  {
    return expression;
  }

  public void setExpression(String expression)
  {
    this.expression = expression;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Inserts (id -1) or updates the row, and keeps the id the database gives back.
   */
  public void save()
  {
    regularExpressionID = BRegularExpression.setRegularExpression(regularExpressionID, name, expression, description);
  }

  /**
   * Deletes the row, if the regular expression has ever been saved.
   */
  public void delete()
  {
    if (regularExpressionID >= 0)
    {
      BRegularExpression.deleteRegularExpression(regularExpressionID);
    }
  }

  /**
   * The name is what combo boxes show.
   */
  public String toString()
  {
    return name;
  }
}
