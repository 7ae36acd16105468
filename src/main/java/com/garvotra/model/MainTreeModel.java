package com.garvotra.model;

import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPSessionManager;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Model of the main tree. The root is a sorted set holding the top-level folders and every proxy
 * session, scraping session and script that is not in a folder. A folder's children are its
 * sub-folders and objects; a scraping session's children are its scrapeable files, sorted by name.
 * Scripts, proxy sessions and scrapeable files are leaves.
 */
public class MainTreeModel implements TreeModel {

    /* Logger */
    public static Logger log = Logger.getLogger(MainTreeModel.class);

    /** The root node. The same set is refilled on each reload, so paths holding it stay valid. */
    private TreeSet root = new TreeSet();

    private EventListenerList listenerList = new EventListenerList();

    public MainTreeModel() {
        reload();
    }

    /**
     * Rebuilds the root set from the folder, proxy session, scraping session and script managers.
     */
    public void reload() {
        root.clear();

        for (Iterator iter = FolderManager.getFoldersIterator(); iter.hasNext();) {
            Folder folder = (Folder) iter.next();
            Folder parent = folder.getParentFolder();
            if (parent == null || parent.equals(Folder.getRootFolder())) {
                root.add(folder);
            }
        }

        for (Iterator iter = HTTPSessionManager.getHTTPSessionsIterator(); iter.hasNext();) {
            HTTPSession httpSession = (HTTPSession) iter.next();
            if (httpSession.getFolder() == null) {
                root.add(httpSession);
            }
        }

        // Loaded on first use, like the other managers' objects; ControllerMain empties the set
        // after its start-up hot swap.
        ScrapingSessionManager.getInstance().loadScrapingSessions(null);
        for (Iterator iter = ScrapingSessionManager.getInstance().getScrapingSessionsIterator(); iter.hasNext();) {
            ScrapingSession scrapingSession = (ScrapingSession) iter.next();
            if (scrapingSession.getFolder() == null) {
                root.add(scrapingSession);
            }
        }

        for (Iterator iter = ScriptManager.getScripts().iterator(); iter.hasNext();) {
            Script script = (Script) iter.next();
            if (script.getFolder() == null) {
                root.add(script);
            }
        }
    }

    /**
     * The children of a node, in display order.
     */
    private List getChildren(Object parent) {
        List children = new ArrayList();
        if (parent == root) {
            children.addAll(root);
        } else if (parent instanceof Folder) {
            for (Iterator iter = ((Folder) parent).getChildrenIterator(); iter.hasNext();) {
                children.add(iter.next());
            }
        } else if (parent instanceof ScrapingSession) {
            TreeSet scrapeableFiles = new TreeSet();
            for (Iterator iter = ((ScrapingSession) parent).getScrapeableFilesIterator(); iter.hasNext();) {
                scrapeableFiles.add(iter.next());
            }
            children.addAll(scrapeableFiles);
        }
        return children;
    }

    // ===================================== TreeModel ================================================================

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        List children = getChildren(parent);
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }

    public int getChildCount(Object parent) {
        return getChildren(parent).size();
    }

    public boolean isLeaf(Object node) {
        return (node instanceof Script) || (node instanceof HTTPSession) || (node instanceof ScrapeableFile);
    }

    /**
     * Called when a node has been renamed in place: the new name is set on the node.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        Object node = path.getLastPathComponent();
        String name = newValue == null ? null : newValue.toString();

        if (node instanceof Folder) {
            ((Folder) node).setName(name);
        } else if (node instanceof ScrapingSession) {
            ((ScrapingSession) node).setName(name);
        } else if (node instanceof ScrapeableFile) {
            ((ScrapeableFile) node).setName(name);
        } else if (node instanceof Script) {
            ((Script) node).setName(name);
        } else if (node instanceof HTTPSession) {
            ((HTTPSession) node).setName(name);
        }

        fireTreeNodeChanged(node, path);
    }

    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        return getChildren(parent).indexOf(child);
    }

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    // ===================================== Events ===================================================================

    /**
     * Tells the listeners that the structure below the given path has changed.
     */
    public void fireTreeStructureChanged(TreePath path) {
        if (path == null) {
            path = new TreePath(root);
        }
        TreeModelEvent e = new TreeModelEvent(this, path);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                ((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
            }
        }
    }

    /**
     * Tells the listeners that a node (for example its name) has changed.
     * @param node The changed node.
     * @param selectionPath The path of the node, normally the tree's selection path. If it does not
     * end in the node, the root is reported as changed.
     */
    public void fireTreeNodeChanged(Object node, TreePath selectionPath) {
        TreeModelEvent e;
        if (selectionPath != null && selectionPath.getParentPath() != null && selectionPath.getLastPathComponent().equals(node)) {
            TreePath parentPath = selectionPath.getParentPath();
            int index = getIndexOfChild(parentPath.getLastPathComponent(), node);
            if (index < 0) {
                e = new TreeModelEvent(this, parentPath);
            } else {
                e = new TreeModelEvent(this, parentPath, new int[] { index }, new Object[] { node });
            }
        } else {
            e = new TreeModelEvent(this, new TreePath(root));
        }

        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                ((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
            }
        }
    }
}
