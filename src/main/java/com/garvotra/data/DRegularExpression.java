/*
 * Provides static data access for stored regular expressions, each row holding a name, an
 * expression and a description, with SQL built as text and run through DataMain.
 * setRegularExpression inserts a row when given -1 and otherwise updates the row with that id.
 * Listing returns all rows sorted by name, and deletion removes one row by its id.
 */
package com.garvotra.data;

import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.sql.ResultSet;

import org.apache.log4j.Category;

public class DRegularExpression {

    public static Category log = Category.getInstance(DRegularExpression.class.getName());
    
    
    
    
    public DRegularExpression() {
        super();
    }
    
    
    
    
    
    public static int
            setRegularExpression(
                int regularExpressionID,
                String name,
                String expression,
                String description
                ) {

        // -1 marks a new row: the insert returns the id from DataMain.executeInsert, while an
        // update returns the id passed in, even if no row matched it.
        if (regularExpressionID == -1) {

            // Each text value goes through General.prepareStringForDatabase before being spliced
            // into the statement.
            String statementText = "INSERT INTO regularexpression ( name, expression, description)"
                    + " VALUES ( " + General.prepareStringForDatabase(name) + ", " + General.prepareStringForDatabase(expression) + ", " + General.prepareStringForDatabase(description) 
                    + ")";
            int insertID = DataMain.executeInsert(statementText);            
            return insertID;
        }
                
        // All three text columns are rewritten, so callers must supply every current value, not
        // only the changed ones.
        String statementText = "UPDATE regularexpression SET "
            + "name = " + General.prepareStringForDatabase(name) + ", "
            + "expression = " + General.prepareStringForDatabase(expression) + ", "
            + "description = " + General.prepareStringForDatabase(description) + " "
            + "WHERE regularexpressionid = " + regularExpressionID;

        DataMain.executeUpdate(statementText);
        return regularExpressionID;
    }
    
    
    
    
    
    
    
   
        
    
    public static ResultSet
        getAllRegularExpressions() {
                
        String statementText = "SELECT * FROM regularexpression ORDER BY name";
        ResultSet rs = DataMain.executeSelect(statementText);                
        return rs;
    }
        
        
    
    public static void
        deleteRegularExpression(
            int pRegularExpressionID) {
                
        // The id is inlined into the statement; an id that matches no row deletes nothing.
        String statementText = "DELETE FROM regularexpression WHERE regularexpressionid = " + pRegularExpressionID;
        DataMain.executeDelete(statementText);                
    }
}
