/*
 * Provides static data access for mappings and the mapping sets that group them, building SQL text
 * and running it through DataMain. The two set methods work as upserts: an id of -1 inserts a row
 * and returns the id DataMain.executeInsert reports, and any other id updates that row and returns
 * the same id. A mapping refers to its set through mapping_setid, so the id returned by
 * setMappingSet is what setMapping, getMappingsForMappingSet and
 * getExtractorPatternTokensForMappingSetID take. Each query returns the ResultSet straight from
 * DataMain.
 */
package com.garvotra.data;

import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class DMapping {


    public static Logger log =
            Logger.getLogger(DMapping.class);


    public DMapping() {
        super();
    }


   

    public static int
        setMapping(
            int mappingID,
            int mappingSetID,
            String toValue,
            String fromValue,
            int mappingType,
            boolean isCaseSensitive,
            int pSequence) {


        // -1 marks a row not yet stored; for example, setMapping(-1, 4, ...) inserts a mapping in
        // set 4 and returns its new id, while setMapping(12, 4, ...) rewrites row 12 and returns
        // 12.
        if (mappingID == -1) {

            // Strings pass through General.prepareStringForDatabase and the flag through
            // General.booleanToInt before being spliced into the statement, while the numeric
            // values are inlined as they are.
            String statementText = "INSERT INTO mapping ( mapping_setid, to_value, from_value, mapping_type, is_case_sensitive, sequence)"
                    + " VALUES ( " + mappingSetID + ", " + General.prepareStringForDatabase(toValue) + ", " + General.prepareStringForDatabase(fromValue) + ", " + mappingType + ", " + General.booleanToInt(isCaseSensitive) + ", "+ pSequence + ")";
            int insertID = DataMain.executeInsert(statementText);            
            return insertID;
        }
                
        // Every column is overwritten, so callers must pass the full current values, not just the
        // changed ones.
        String statementText = "UPDATE mapping SET "
                + "mapping_setid = " + mappingSetID + ", "
                + "from_value = " + General.prepareStringForDatabase(fromValue) + ", "
                + "to_value = " + General.prepareStringForDatabase(toValue) + ", "
                + "mapping_type = " + mappingType + ", "
                + "is_case_sensitive = " + General.booleanToInt(isCaseSensitive) + ", "
                + "sequence = " + pSequence  + " "
                + "WHERE mappingid = " + mappingID;

        DataMain.executeUpdate(statementText);
        // The given id is returned whether or not a row matched it.
        return mappingID;
    }


    public static ResultSet
        getMappingsForMappingSet(int mappingSetID) {
                
        // Rows come back ordered by the sequence column, which is the pSequence value that
        // setMapping stores.
        String statementText = "SELECT * FROM mapping WHERE mapping_setid = " + mappingSetID + " ORDER BY sequence";
        ResultSet rs = DataMain.executeSelect(statementText);                
        return rs;
    }
    
    
    public static void
        deleteMapping(
            int mappingID) {
                
        // Only the single mapping row is removed, and its set is left as it is.
        String statementText = "DELETE FROM mapping WHERE mappingid = " + mappingID;
        DataMain.executeDelete(statementText);                
    }




    public static int
        setMappingSet(
            int pMappingSetID,
            String pName) {


        // Same -1 rule as setMapping: -1 inserts, and any other id updates the name of that set
        // and is returned unchanged.
        if (pMappingSetID == -1) {

            String statementText = "INSERT INTO mapping_set ( name)"
                    + " VALUES ( " + General.prepareStringForDatabase(pName)
                    + ")";
            int insertID = DataMain.executeInsert(statementText);            
            return insertID;
        }
                
        String statementText = "UPDATE mapping_set SET " 
            + "name = " + General.prepareStringForDatabase(pName) + " "
            + "WHERE mapping_setid = " + pMappingSetID;

        DataMain.executeUpdate(statementText);
        return pMappingSetID;
    }






    public static ResultSet
        getMappingSet(int pMappingSetID) {
                
        String statementText = "SELECT * FROM mapping_set WHERE mapping_setid = " + pMappingSetID;
        ResultSet rs = DataMain.executeSelect(statementText);                
        return rs;
    }

    public static ResultSet
        getMappingSets() {
                
        // No filter and no ORDER BY, so row order is whatever the database returns.
        String statementText = "SELECT * FROM mapping_set";
        ResultSet rs = DataMain.executeSelect(statementText);                
        return rs;
    }



    public static void
        deleteMappingSet(
            int pMappingSetID) {
                
        // Only the mapping_set row is deleted by this statement; the mapping rows that carry this
        // set id are not touched here.
        String statementText = "DELETE FROM mapping_set WHERE mapping_setid = " + pMappingSetID;
        DataMain.executeDelete(statementText);                
    }



    /**
     * Get the extractor pattern tokens that use the given mapping set
     *
     * @param mappingSetID primary key of the mapping set
     * @return ResultSet of the extractor pattern tokens using the mapping set
     */
    public static ResultSet
        getExtractorPatternTokensForMappingSetID(int mappingSetID) {

        // Unlike the other queries, the id is passed as a bound parameter to
        // DataMain.executePreparedSelect rather than concatenated into the text.
        return DataMain.executePreparedSelect("SELECT * FROM extractorpatterntoken WHERE mapping_setid = ?", mappingSetID);
    }

}
