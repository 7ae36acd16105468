/*
 * Deletes the script instances selected in the owning view when the Delete key is pressed, showing
 * a busy cursor on the view's main panel during the deletion.
 */
package com.garvotra.view;

import com.garvotra.util.General;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DeleteKeyListener extends KeyAdapter {
  private final ViewScriptInstances viewScriptInstances;

  DeleteKeyListener(ViewScriptInstances viewScriptInstances) {
    this.viewScriptInstances = viewScriptInstances;
  }

  public void keyPressed(KeyEvent keyEvent) {
    // 127 is the Delete key code.
    if (keyEvent.getKeyCode() == 127) {
      General.showBusyCursor(viewScriptInstances.pnlMain);
      viewScriptInstances.deleteCurrentlySelectedScriptInstances();
      General.showDefaultCursor(viewScriptInstances.pnlMain);
    }
  }
}
