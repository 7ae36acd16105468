/*
 * Shows the script instances popup menu at the pointer when a popup trigger lands on a table row,
 * storing that row in the view's lastClickedRow.
 */
package com.garvotra.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseListener extends MouseAdapter {
  private final ViewScriptInstances viewScriptInstances;

  PopupMouseListener(ViewScriptInstances viewScriptInstances) {
    this.viewScriptInstances = viewScriptInstances;
  }

  public void mousePressed(MouseEvent e) {
    // Platforms raise the popup trigger on press or on release, so both go through one check.
    mouseReleased(e);
  }

  public void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      viewScriptInstances.lastClickedRow = viewScriptInstances.tblScriptInstances.rowAtPoint(e.getPoint());
      // Clicks outside any row give -1, so no menu appears.
      if (viewScriptInstances.lastClickedRow == -1)
        return;
      viewScriptInstances.scriptInstancesPopup.show(e.getComponent(), e.getX(), e.getY());
    }
  }
}
