/*
 * Offers schema-building calls for the XML data manager; buildSchemas returns null, and both
 * parseSchemasFromDb overloads throw UnsupportedOperationException, so no call yields a Schemas
 * object.
 */
package com.garvotra.datamanager.xml;

import com.garvotra.datamanager.Schemas;

import java.util.List;

public class XmlSchemaBuilder {

    // No schemas are built from XML yet
    public Schemas buildSchemas(){
        // Callers must check for null before using the result.
        return null;
    }

    public Schemas parseSchemasFromDb (){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Schemas parseSchemasFromDb (List<String> tables){
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
