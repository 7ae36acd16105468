/*
 * Checks the script name field each time it loses focus; a valid, unused name is sent to the
 * script view as a SET_SCRIPT_NAME event.
 */
package com.garvotra.view;

import com.garvotra.hmvc.AppEvent;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.General;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JOptionPane;

class NameFocusListener extends FocusAdapter {
  private final ViewScript viewScript;

  NameFocusListener(ViewScript viewScript) {
    this.viewScript = viewScript;
  }

  public void focusLost(FocusEvent focusEvent) {
    // Names with forbidden characters are rejected first, and the field reverts to the current
    // script's name.
    if (! General.objectNameIsValid(viewScript.txtName.getText())) {
      JOptionPane.showMessageDialog(General.getFrame(viewScript.spMain), "Sorry, the name cannot contain the following characters: : / \\.", "Invalid Name", JOptionPane.ERROR_MESSAGE);
      viewScript.txtName.setText(viewScript.getCurrentScript().getName());
      return;
    }
    // The current script's own name is accepted even though the manager finds a script under it;
    // any other existing name is a duplicate.
    if ((! viewScript.txtName.getText().equals(viewScript.getCurrentScript().getName())) &&
         ScriptManager.getScript(viewScript.txtName.getText()) != null) {
      JOptionPane.showMessageDialog(General.getFrame(viewScript.spMain), "Sorry, a script with that name already exists.", "Duplicate Name", JOptionPane.ERROR_MESSAGE);
      viewScript.txtName.setText(viewScript.getCurrentScript().getName());
      return;
    }
    AppEvent ape = new AppEvent("SET_SCRIPT_NAME");
    ape.setData("NAME", viewScript.txtName.getText());
    viewScript.handleAppEvent(ape);
  }
}
