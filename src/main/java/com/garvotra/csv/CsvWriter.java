/*
 * Appends rows to a CSV file through opencsv, opening the file in append mode so that later runs
 * add to the same file. Each constructor first calls init, which picks the final path (optionally
 * timestamped), records whether the file is new and opens the FileWriter. The CSVWriter is then
 * built on that writer with the given separator, quote, escape and line-end settings. Lists, Maps
 * and DataSet records are turned into String arrays and pass through write(String[]), while
 * writeAll(List) hands String arrays to opencsv directly. Map rows need mappingLabels, which
 * setHeader or a setMapValues method must supply first.
 */
package com.garvotra.csv;

import au.com.bytecode.opencsv.CSVWriter;

import com.garvotra.common.DataSet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CsvWriter {
    private static Logger log = Logger.getLogger(CsvWriter.class);

    private String[] headerRow;
    /**
     * Keys looked up, in order, to build each column for write(Map); stays null until a setter
     * runs.
     */
    private String[] mappingLabels;
    /**
     * True only when the file did not exist at construction; cleared once the header has been
     * written.
     */
    private boolean needToWriteHeader = false;

    private String csvPath;

    private CSVWriter csvWriter;
    private FileWriter fileWriter;

    public CsvWriter(String filePath) throws IOException {
        init(filePath, false);
        this.csvWriter = new CSVWriter(fileWriter);
    }

    public CsvWriter(String filePath, char separator) throws IOException {
        init(filePath, false);
        this.csvWriter = new CSVWriter(fileWriter, separator);
    }

    public CsvWriter(String filePath, boolean addTimeStamp) throws IOException {
        init(filePath, addTimeStamp);
        this.csvWriter = new CSVWriter(fileWriter);
    }

    public CsvWriter(String filePath, char separator, boolean addTimeStamp) throws IOException {
        init(filePath, addTimeStamp);
        this.csvWriter = new CSVWriter(fileWriter, separator);
    }

    public CsvWriter(String filePath, char separator, char quotechar) throws IOException {
        init(filePath, false);
        this.csvWriter = new CSVWriter(fileWriter, separator, quotechar);
    }

    public CsvWriter(String filePath, char separator, char quotechar, char escapechar) throws IOException {
        init(filePath, false);
        this.csvWriter = new CSVWriter(fileWriter, separator, quotechar, escapechar);
    }

    public CsvWriter(String filePath, char separator, char quotechar, String lineEnd) throws IOException {
        init(filePath, false);
        this.csvWriter = new CSVWriter(fileWriter, separator, quotechar, lineEnd);
    }

    public CsvWriter(String filePath, char separator, char quotechar, char escapechar, String lineEnd) throws IOException {
        init(filePath, false);
        this.csvWriter = new CSVWriter(fileWriter, separator, quotechar, escapechar, lineEnd);
    }

    /**
     * Must run before the CSVWriter is built, because it creates the fileWriter that the CSVWriter
     * wraps.
     */
    private void init(String filePath, boolean addTimeStamp) throws IOException {
        if (addTimeStamp) {
            String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH'H'mm'M'ss'S'").format(new Date().getTime());
            int extIndex = filePath.lastIndexOf(".");
            // Without an extension (no "." in the file name) the stamp goes at the end.
            if (extIndex <= filePath.lastIndexOf(File.separatorChar) || extIndex <= filePath.lastIndexOf('/'))
                extIndex = filePath.length();
            filePath = filePath.substring(0, extIndex)+stamp+filePath.substring(extIndex, filePath.length());
        }
        csvPath = filePath;
        File file = new File(csvPath);
        // determine if header row needs to be written
        needToWriteHeader = !file.exists();
        // The existence check must happen before this, since FileWriter creates the file; the
        // append flag keeps existing rows and adds new ones after them.
        this.fileWriter = new FileWriter(filePath, true);
    }

    /**
     * Will write header row if the file was just created (i.e. did not exist before this obj was instantiated)
     *
     * @param header
     */
    public void setHeader(String[] header) {
        headerRow = header;
        // Header "First Name" becomes the map key "FIRST_NAME", so map rows must use the
        // uppercased, underscored form.
        setMapValuesAndUppercaseUnderscore(header);
        // On an existing file the header is not written again; only the labels are set.
        if (needToWriteHeader) {
            write(headerRow);
            needToWriteHeader = false;
        }
    }

    public void setMapValues(String[] mapVals) {
        this.mappingLabels = mapVals;
    }

    public void setMapValuesAndUppercaseUnderscore(String[] mapVals) {
        this.mappingLabels = new String[mapVals.length];
        for (int i=0; i<mapVals.length; i++) {
            this.mappingLabels[i] = mapVals[i].toUpperCase().replaceAll(" ", "_");
        }
    }
    public void setMapValuesAndLowercaseUnderscore(String[] mapVals) {
        this.mappingLabels = new String[mapVals.length];
        for (int i=0; i<mapVals.length; i++) {
            this.mappingLabels[i] = mapVals[i].toLowerCase().replaceAll(" ", "_");
        }
    }
    public void setMapValuesAndUnderscore(String[] mapVals) {
        this.mappingLabels = new String[mapVals.length];
        for (int i=0; i<mapVals.length; i++) {
            this.mappingLabels[i] = mapVals[i].replaceAll(" ", "_");
        }
    }

    @SuppressWarnings("unchecked")
    public void writeAll(List lines) {
        // The row type is chosen from the first element alone; an empty list writes nothing, and a
        // first element of any other type skips the whole list silently.
        if (lines.size() > 0) {
            if (lines.get(0) instanceof String[]) {
                csvWriter.writeAll(lines);
            } else if (lines.get(0) instanceof List) {
                for (Object line : lines) {
                    write((List)line);
                }
            } else if (lines.get(0) instanceof Map) {
                for (Object line : lines) {
                    write((Map)line);
                }
            }
        }
    }

    public void writeAll(DataSet set) {
        for (int i=0; i<set.getNumDataRecords(); i++) {
            write(set.getDataRecord(i));
        }
    }

    @SuppressWarnings("unchecked")
    public void write(List nextLine) {
        // Every element must be a String, or toArray into a String[] throws ArrayStoreException.
        write((String[])nextLine.toArray(new String[0]));
    }

    public void write(Map nextLine) {
        if (mappingLabels == null) {
            log.warn("Trying to write map to CSV when no mappingLabes set. Skipping this line.");
            return;
        }
        // Labels [ID, NAME] with map {ID=7, X=1} give ["7", null]: missing keys and null values
        // become null cells, and keys not among the labels are ignored.
        String[] line = new String[this.mappingLabels.length];
        for (int i=0; i<this.mappingLabels.length; i++) {
            Object val = nextLine.get(this.mappingLabels[i]);
            line[i] = val == null ? null : val.toString();
        }
        write(line);
    }

    public void write(String[] nextLine) {
        this.csvWriter.writeNext(nextLine);
    }

    public void flush() throws IOException {
        this.csvWriter.flush();
    }

    /**
     * Closing the opencsv writer also closes the wrapped FileWriter.
     */
    public void close() throws IOException {
        this.csvWriter.close();
    }

    public void writeAll(ResultSet rs, boolean includeColumnNames) throws SQLException, IOException {
        // Independent of needToWriteHeader: opencsv writes the column names whenever
        // includeColumnNames is true, even into an existing file.
        this.csvWriter.writeAll(rs, includeColumnNames);
    }

    public String getCsvPath() {
        return csvPath;
    }

    public String[] getHeaderRow() {
        return headerRow;
    }

    public String[] getMappingLabels() {
        return mappingLabels;
    }
}
