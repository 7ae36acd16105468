/*
 * Sends the script text field's contents to the script view as a SET_SCRIPT_TEXT event each time
 * the field loses focus, changed or not.
 */
package com.garvotra.view;

import com.garvotra.hmvc.AppEvent;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class TextFocusListener extends FocusAdapter {
  private final ViewScript viewScript;

  TextFocusListener(ViewScript viewScript) {
    this.viewScript = viewScript;
  }

  public void focusLost(FocusEvent focusEvent) {
    AppEvent ape = new AppEvent("SET_SCRIPT_TEXT");
    ape.setData("SCRIPTTEXT", viewScript.txtScriptText.getText());
    viewScript.handleAppEvent(ape);
  }
}
