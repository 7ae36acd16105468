/*
 * Stand-in for the ALE layout engine (jfd.ale.ALE), which no Maven Central coordinate serves.
 * Written from its callers, which all call ALE.brew(Settings.getALEFilePath(), panelName, mapper,
 * container) and only log a failure. It lays out the named panel with a GridBagLayout from a
 * plain-text layout file (resource/conf/{gui,main,config}.ale):
 *
 *   # comment
 *   [PanelName]
 *   row fieldName fieldName:opt,opt _ ...
 *
 * A section holds the rows of one panel; each "row" line is one grid row, and each cell names a
 * field of the mapper (looked up on the mapper's class and then its superclasses) whose component
 * is added to the container. "_" is an empty cell; with options it places an invisible filler
 * (for example "_:wy=1" to push the rows above it to the top). A "flow" line instead of "row"
 * puts its components side by side, left to right, in one cell spanning the whole row (for
 * button bars); its cells take no options. Options:
 *   span=N|rem   gridwidth (rem: the rest of the row)   rows=N     gridheight
 *   fill=none|h|v|both   wx=D wy=D   anchor=w|e|c|n|s|nw|ne|sw|se   pad=N (insets, default 3)
 *   ipadx=N ipady=N
 * Cells that span several rows are skipped over in the rows below. Null components are left out.
 * Files are parsed once and cached until they change on disk.
 */
package jfd.ale;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ALE
{
    /** Default space around every cell, in pixels. */
    private static final int DEFAULT_PAD = 3;

    /** Parsed layout files by path. */
    private static final Map<String, LayoutFile> cache = new HashMap<String, LayoutFile>();

    private ALE()
    {
    }

    /**
     * Lays out the panel named panelName from the layout file at aleFilePath into container,
     * taking each component from the mapper's field of the name the layout gives.
     *
     * @throws Exception if the file or the section cannot be found or read, a cell is malformed,
     *                   or a named field does not exist on the mapper
     */
    public static void brew(String aleFilePath, String panelName, FieldToComponentMapper mapper, Container container) throws Exception
    {
        List<List<Cell>> rows = getLayoutFile(aleFilePath).sections.get(panelName);
        if (rows == null) {
            throw new Exception("No layout named '" + panelName + "' in " + aleFilePath);
        }

        container.setLayout(new GridBagLayout());

        // Grid positions taken by cells that span rows from above.
        Set<Long> occupied = new HashSet<Long>();

        for (int y = 0; y < rows.size(); y++) {
            int x = 0;
            for (Cell cell : rows.get(y)) {
                while (occupied.contains(key(x, y))) {
                    x++;
                }

                GridBagConstraints gbc = cell.constraints(x, y);
                int width = (gbc.gridwidth == GridBagConstraints.REMAINDER) ? 1 : gbc.gridwidth;
                for (int dy = 0; dy < gbc.gridheight; dy++) {
                    for (int dx = 0; dx < width; dx++) {
                        occupied.add(key(x + dx, y + dy));
                    }
                }
                x += width;

                Component component;
                if (cell.flowFieldNames != null) {
                    JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, DEFAULT_PAD, 0));
                    flowPanel.setOpaque(false);
                    for (String name : cell.flowFieldNames) {
                        if (!name.equals("_")) {
                            Component c = getComponent(mapper, name, panelName);
                            if (c != null) {
                                flowPanel.add(c);
                            }
                        }
                    }
                    component = flowPanel;
                }
                else if (cell.fieldName == null) {
                    if (!cell.hasOptions) {
                        continue;
                    }
                    component = Box.createGlue();
                }
                else {
                    component = getComponent(mapper, cell.fieldName, panelName);
                }

                if (component != null) {
                    container.add(component, gbc);
                }
            }
        }

        if (container instanceof JComponent) {
            ((JComponent) container).revalidate();
            container.repaint();
        }
    }

    /**
     * Returns the component the mapper holds in the named field.
     */
    private static Component getComponent(FieldToComponentMapper mapper, String fieldName, String panelName) throws Exception
    {
        Field field = findField(mapper.getClass(), fieldName);
        if (field == null) {
            throw new Exception("Layout '" + panelName + "' names field '" + fieldName
                    + "', which " + mapper.getClass().getName() + " does not have");
        }
        try {
            field.setAccessible(true);
        }
        catch (RuntimeException e) {
            // The mapper reads its own fields, so access from here is not needed.
        }
        return mapper.mapToComponent(field);
    }

    private static long key(int x, int y)
    {
        return (((long) y) << 32) | (x & 0xffffffffL);
    }

    private static Field findField(Class<?> c, String name)
    {
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            }
            catch (NoSuchFieldException e) {
                // Try the superclass.
            }
        }
        return null;
    }

    /**
     * Returns the parsed file, reading it again if it changed since it was last read.
     */
    private static synchronized LayoutFile getLayoutFile(String path) throws Exception
    {
        File file = new File(path);
        if (!file.isFile()) {
            throw new Exception("Layout file not found: " + path);
        }

        LayoutFile layoutFile = cache.get(path);
        if ((layoutFile == null) || (layoutFile.lastModified != file.lastModified()) || (layoutFile.length != file.length())) {
            layoutFile = parse(file);
            cache.put(path, layoutFile);
        }
        return layoutFile;
    }

    private static LayoutFile parse(File file) throws Exception
    {
        LayoutFile layoutFile = new LayoutFile();
        layoutFile.lastModified = file.lastModified();
        layoutFile.length = file.length();

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            List<List<Cell>> current = null;
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if ((line.length() == 0) || line.startsWith("#")) {
                    continue;
                }

                String where = file.getPath() + ":" + lineNumber;
                if (line.startsWith("[")) {
                    if (!line.endsWith("]")) {
                        throw new Exception(where + ": section name not closed with ']'");
                    }
                    current = new ArrayList<List<Cell>>();
                    layoutFile.sections.put(line.substring(1, line.length() - 1).trim(), current);
                }
                else {
                    String[] words = line.split("\\s+");
                    boolean flow = words[0].equals("flow");
                    if (!flow && !words[0].equals("row")) {
                        throw new Exception(where + ": expected 'row', 'flow', a section or a comment");
                    }
                    if (current == null) {
                        throw new Exception(where + ": row outside any section");
                    }
                    List<Cell> row = new ArrayList<Cell>();
                    if (flow) {
                        // One cell holding the row's components.
                        Cell cell = new Cell();
                        cell.gridwidth = GridBagConstraints.REMAINDER;
                        cell.fill = GridBagConstraints.HORIZONTAL;
                        cell.flowFieldNames = new ArrayList<String>();
                        for (int i = 1; i < words.length; i++) {
                            if (words[i].indexOf(':') != -1) {
                                throw new Exception(where + ": cells of a flow line take no options");
                            }
                            cell.flowFieldNames.add(words[i]);
                        }
                        row.add(cell);
                    }
                    else {
                        for (int i = 1; i < words.length; i++) {
                            row.add(Cell.parse(words[i], where));
                        }
                    }
                    current.add(row);
                }
            }
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException e) {
                // Nothing more to read.
            }
        }

        return layoutFile;
    }

    private static class LayoutFile
    {
        long lastModified;
        long length;
        final Map<String, List<List<Cell>>> sections = new HashMap<String, List<List<Cell>>>();
    }

    /**
     * One cell of a row: a field name (null for an empty cell) and its grid constraints.
     */
    private static class Cell
    {
        String fieldName;
        /** The field names of a flow line, or null. */
        List<String> flowFieldNames;
        boolean hasOptions;
        int gridwidth = 1;
        int gridheight = 1;
        int fill = GridBagConstraints.NONE;
        int anchor = GridBagConstraints.WEST;
        double weightx;
        double weighty;
        int pad = DEFAULT_PAD;
        int ipadx;
        int ipady;

        GridBagConstraints constraints(int x, int y)
        {
            return new GridBagConstraints(x, y, gridwidth, gridheight, weightx, weighty, anchor, fill,
                    new Insets(pad, pad, pad, pad), ipadx, ipady);
        }

        static Cell parse(String text, String where) throws Exception
        {
            Cell cell = new Cell();
            String name = text;
            String options = null;
            int colon = text.indexOf(':');
            if (colon != -1) {
                name = text.substring(0, colon);
                options = text.substring(colon + 1);
            }
            cell.fieldName = name.equals("_") ? null : name;
            if (name.length() == 0) {
                throw new Exception(where + ": cell '" + text + "' has no field name");
            }

            if ((options != null) && (options.length() > 0)) {
                cell.hasOptions = true;
                for (String option : options.split(",")) {
                    int eq = option.indexOf('=');
                    if (eq == -1) {
                        throw new Exception(where + ": option '" + option + "' is not name=value");
                    }
                    String key = option.substring(0, eq).trim();
                    String value = option.substring(eq + 1).trim();
                    try {
                        if (key.equals("span")) {
                            cell.gridwidth = value.equals("rem") ? GridBagConstraints.REMAINDER : Integer.parseInt(value);
                        }
                        else if (key.equals("rows")) {
                            cell.gridheight = Integer.parseInt(value);
                        }
                        else if (key.equals("fill")) {
                            cell.fill = parseFill(value);
                        }
                        else if (key.equals("wx")) {
                            cell.weightx = Double.parseDouble(value);
                        }
                        else if (key.equals("wy")) {
                            cell.weighty = Double.parseDouble(value);
                        }
                        else if (key.equals("anchor")) {
                            cell.anchor = parseAnchor(value);
                        }
                        else if (key.equals("pad")) {
                            cell.pad = Integer.parseInt(value);
                        }
                        else if (key.equals("ipadx")) {
                            cell.ipadx = Integer.parseInt(value);
                        }
                        else if (key.equals("ipady")) {
                            cell.ipady = Integer.parseInt(value);
                        }
                        else {
                            throw new Exception(where + ": unknown option '" + key + "'");
                        }
                    }
                    catch (IllegalArgumentException e) {
                        throw new Exception(where + ": bad value in option '" + option + "'");
                    }
                }
            }
            if ((cell.gridwidth < 1 && cell.gridwidth != GridBagConstraints.REMAINDER) || (cell.gridheight < 1)) {
                throw new Exception(where + ": span and rows must be at least 1 in '" + text + "'");
            }
            return cell;
        }

        static int parseFill(String value)
        {
            if (value.equals("none")) return GridBagConstraints.NONE;
            if (value.equals("h")) return GridBagConstraints.HORIZONTAL;
            if (value.equals("v")) return GridBagConstraints.VERTICAL;
            if (value.equals("both")) return GridBagConstraints.BOTH;
            throw new IllegalArgumentException(value);
        }

        static int parseAnchor(String value)
        {
            if (value.equals("w")) return GridBagConstraints.WEST;
            if (value.equals("e")) return GridBagConstraints.EAST;
            if (value.equals("c")) return GridBagConstraints.CENTER;
            if (value.equals("n")) return GridBagConstraints.NORTH;
            if (value.equals("s")) return GridBagConstraints.SOUTH;
            if (value.equals("nw")) return GridBagConstraints.NORTHWEST;
            if (value.equals("ne")) return GridBagConstraints.NORTHEAST;
            if (value.equals("sw")) return GridBagConstraints.SOUTHWEST;
            if (value.equals("se")) return GridBagConstraints.SOUTHEAST;
            throw new IllegalArgumentException(value);
        }
    }
}
