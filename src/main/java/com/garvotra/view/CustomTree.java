/*
 * Shows the scraping project tree as a single-selection, editable, draggable JTree. Its renderer
 * picks an icon from each node's type and, while the drag flag is set, keeps non-folder rows from
 * looking selected. The editor reuses that renderer to place the text field after the icon.
 * Callers find nodes through a row scan over visible rows only. refresh rebuilds the model while
 * keeping the user's expanded folders open.
 */
package com.garvotra.view;

import com.garvotra.common.Folderable;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.model.Folder;
import com.garvotra.model.MainTreeModel;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.Script;
import com.garvotra.util.Media;

import java.awt.Component;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

public class CustomTree extends JTree implements DragGestureListener {

    /* Logger */
    public static Logger log = Logger.getLogger(com.garvotra.view.CustomTree.class);

    /**
     * Changed only through setDragging. The renderer reads it each time a row is painted, so a
     * change shows on the next repaint.
     */
    private boolean isDragging = false;

    /**
     * parent is registered on the editor, so it receives the editor's stop and cancel events when
     * a node is renamed.
     */
    public CustomTree(TreeModel treeModel, CellEditorListener parent) {
        super(treeModel);

        setRootVisible(true);
        setShowsRootHandles(true);
        setEditable(true);

        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        putClientProperty("JTree.lineStyle", "Angled");
        setDragEnabled(true);
        // A row height of 0 makes JTree size each row from the renderer's preferred height, which
        // is what lets the 2-pixel top and bottom border from the renderer widen rows.
        setRowHeight(0);

        NewTreeCellRenderer fancyTreeCellRenderer = new NewTreeCellRenderer();
        setCellRenderer(fancyTreeCellRenderer);
        NewTreeCellEditor treeCellEditor = new NewTreeCellEditor(this, fancyTreeCellRenderer);
        treeCellEditor.addCellEditorListener(parent);
        setCellEditor(treeCellEditor);
    }

    /* "DRAG N" DROP STUFF */
    public boolean isDragging() {
        return isDragging;
    }

    public void setDragging(boolean isDragging) {
        this.isDragging = isDragging;
    }

    private class NewTreeCellRenderer extends DefaultTreeCellRenderer {

        public NewTreeCellRenderer() {
            super();
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // While dragging, only Folder nodes and the root row keep their selected and focus
            // look.
            if (isDragging() && !(value instanceof Folder) && row != 0) { // row 0 is the root
                sel = false;
                hasFocus = false;
            }

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof com.garvotra.httpeek.HTTPSession) {
                this.setIcon(Media.iconProxySessionSmall);
            } else if (value instanceof com.garvotra.scraper.ScrapingSession) {
                this.setIcon(Media.iconScrapingSessionSmall);
            } else if (value instanceof com.garvotra.scraper.ScrapeableFile) {
                // A file that will be invoked manually gets the plain icon; otherwise it gets the
                // sequenced variant.
                if (((ScrapeableFile) value).getWillBeInvokedManually()) {
                    this.setIcon(Media.iconScrapeableFileSmall);
                } else {
                    this.setIcon(Media.iconScrapeableFileSmallSequenced);
                }
            } else if (value instanceof com.garvotra.scraper.Script) {
                this.setIcon(Media.iconScriptSmall);
            } else {
                this.setIcon(Media.iconFolder);
            }

            // The root row always reads "Root Folder", whatever its node's text would be.
            if (row == 0) {
                this.setText("Root Folder");
            }

            Border paddingBorder = BorderFactory.createEmptyBorder(2, 0, 2, 0);
            setBorder(paddingBorder);

            return this;
        }
    }

    private class NewTreeCellEditor extends DefaultTreeCellEditor {

        public NewTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
            super(tree, renderer);
        }

        /**
         * Renders the node with focus forced on, so the icon matches the node's type. The edit
         * field then starts after it. For example, a 4-pixel gap and a 16-pixel icon give an
         * offset of 20.
         */
        protected void determineOffset(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            if (renderer != null) {
                renderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
                editingIcon = renderer.getIcon();
                if (editingIcon != null) {
                    offset = renderer.getIconTextGap() + editingIcon.getIconWidth();
                } else {
                    offset = renderer.getIconTextGap();
                }
            } else {
                editingIcon = null;
                offset = 0;
            }
        }

        /**
         * Selection changes bypass DefaultTreeCellEditor's own selection handling.
         */
        public void valueChanged(TreeSelectionEvent event) {
        // Do nothing.
        }

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            Component c = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);

            return c;
        }
    }

    /**
     * Scans only rows currently shown, so a node inside a collapsed folder returns null. o must
     * not be null, since equals is called on it.
     */
    public TreePath getTreePathForObject(Object o) {
        TreePath tp = null;

        for (int r = 0; r < getRowCount(); r++) {
            TreePath path = getPathForRow(r);
            if (o.equals(path.getLastPathComponent())) {
                tp = path;
                break;
            }
        }

        return tp;
    }

    /**
     * Returns -1 when the node is not in a visible row.
     */
    public int getRowForObject(Object o) {
        TreePath tp = getTreePathForObject(o);

        if (tp == null) {
            return -1;
        }

        return getRowForPath(tp);
    }

    /**
     * The model must be a MainTreeModel, because the reload and structure-change calls cast it.
     */
    public void refresh(Object origObject) {

        // LinkedHashSet keeps the top-to-bottom row order the restore loop relies on and drops
        // duplicates. A plain HashSet would lose that order.
        HashSet expandedObjects = new LinkedHashSet();

        // First, keep track of all visible expansions
        for (int i = 0; i < getRowCount(); i++) {
            TreePath path = getPathForRow(i);
            if (isExpanded(path)) {
                expandedObjects.add(path.getLastPathComponent());
            }
        }

        ((MainTreeModel) getModel()).reload();
        ((MainTreeModel) getModel()).fireTreeStructureChanged(getPathForRow(0));

        // The reload above collapses the tree. Restore the expansions in row order, so each
        // folder is visible (its parent already expanded) when its row is looked up.
        for (Iterator iter = expandedObjects.iterator(); iter.hasNext();) {
            Object object = iter.next();
            // Nodes are matched by equals, so expansions carry over only when the reloaded model
            // hands back equal objects.
            int expRow = getRowForObject(object);
            expandRow(expRow);
        }

        // Then open the folder holding origObject, now that its parent folders are expanded.
        if (origObject instanceof com.garvotra.common.Folderable) {
            com.garvotra.model.Folder f = ((com.garvotra.common.Folderable) origObject).getFolder();
            if (f != null) {
                expandRow(getRowForObject(f));
            }
        }

        // A scrapeable file also has its scraping session expanded, so the file itself is shown.
        if (origObject instanceof com.garvotra.scraper.ScrapeableFile) {
            expandRow(getRowForObject(((ScrapeableFile) origObject).getScrapingSession()));
        }
    }

    public void dragGestureRecognized(DragGestureEvent dge) {
    }
}
