/*
 * Stand-in for JGoodies UIF-lite's SimpleInternalFrame (com.jgoodies.uif_lite.panel), which no
 * Maven Central coordinate serves. Its only user, view/RegularExpressionsEditor, declares a field
 * of this type (headerGeneralSettings, named in the ALE layout) and never assigns it. It is a
 * panel with a title bar (title label and an optional tool bar) above its content.
 */
package com.jgoodies.uif_lite.panel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class SimpleInternalFrame extends JPanel
{
    private final JLabel titleLabel;

    /**
     * A frame with a title and no tool bar or content.
     */
    public SimpleInternalFrame(String title)
    {
        this(title, null, null);
    }

    /**
     * A frame with a title, an optional tool bar at the right of the title bar and optional content.
     */
    public SimpleInternalFrame(String title, JToolBar bar, JComponent content)
    {
        super(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());

        titleLabel = new JLabel(title);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));

        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBackground(UIManager.getColor("InternalFrame.activeTitleBackground"));
        titleBar.add(titleLabel, BorderLayout.CENTER);
        if (bar != null) {
            bar.setFloatable(false);
            bar.setOpaque(false);
            titleBar.add(bar, BorderLayout.EAST);
        }
        add(titleBar, BorderLayout.NORTH);

        if (content != null) {
            add(content, BorderLayout.CENTER);
        }
    }
}
