package com.garvotra.view;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Makes a long menu scrollable. While the menu is open it shows a fixed number of its items
 * between an "up" and a "down" item; resting the mouse on one of those scrolls the items. When the
 * menu closes, its items are put back unchanged, so the owner can keep adding and removing them.
 */
public class MenuScroller {

    /** Milliseconds between scroll steps while an arrow item is armed. */
    private static final int SCROLL_INTERVAL = 125;

    private final JPopupMenu popupMenu;
    private final int visibleItems;
    private final JMenuItem mniUp = new JMenuItem("\u25B2");
    private final JMenuItem mniDown = new JMenuItem("\u25BC");

    /** The menu's own components while it is open. */
    private List items = null;
    private int firstVisible = 0;

    /**
     * Makes the menu scrollable.
     *
     * @param menu The menu.
     * @param visibleItems How many items are shown at once.
     * @return The scroller.
     */
    public static MenuScroller setScrollerFor(JMenu menu, int visibleItems) {
        return new MenuScroller(menu.getPopupMenu(), visibleItems);
    }

    private MenuScroller(JPopupMenu popupMenu, int visibleItems) {
        this.popupMenu = popupMenu;
        this.visibleItems = Math.max(visibleItems, 1);

        mniUp.setHorizontalAlignment(JMenuItem.CENTER);
        mniDown.setHorizontalAlignment(JMenuItem.CENTER);
        installScrolling(mniUp, -1);
        installScrolling(mniDown, 1);

        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                open();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                close();
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                close();
            }
        });
    }

    /**
     * Scrolls by one item in the given direction for as long as the item is armed.
     */
    private void installScrolling(final JMenuItem arrow, final int direction) {
        final Timer timer = new Timer(SCROLL_INTERVAL, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scroll(direction);
            }
        });
        arrow.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (arrow.isArmed() && !timer.isRunning()) {
                    timer.start();
                } else if (!arrow.isArmed() && timer.isRunning()) {
                    timer.stop();
                }
            }
        });
    }

    private void open() {
        if (items != null) {
            return;
        }
        Component[] components = popupMenu.getComponents();
        if (components.length <= visibleItems) {
            return;
        }
        items = new ArrayList();
        for (int i = 0; i < components.length; i++) {
            items.add(components[i]);
        }
        firstVisible = 0;
        refresh();
    }

    private void close() {
        if (items == null) {
            return;
        }
        popupMenu.removeAll();
        for (int i = 0; i < items.size(); i++) {
            popupMenu.add((Component) items.get(i));
        }
        items = null;
    }

    private void scroll(int direction) {
        if (items == null) {
            return;
        }
        int newFirst = Math.max(0, Math.min(items.size() - visibleItems, firstVisible + direction));
        if (newFirst != firstVisible) {
            firstVisible = newFirst;
            refresh();
        }
    }

    private void refresh() {
        popupMenu.removeAll();
        popupMenu.add(mniUp);
        for (int i = firstVisible; i < firstVisible + visibleItems && i < items.size(); i++) {
            popupMenu.add((Component) items.get(i));
        }
        popupMenu.add(mniDown);
        mniUp.setEnabled(firstVisible > 0);
        mniDown.setEnabled(firstVisible + visibleItems < items.size());
        popupMenu.revalidate();
        popupMenu.repaint();
    }
}
