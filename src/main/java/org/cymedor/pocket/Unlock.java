/*
 * Form showing a message above one text field of at most 64 characters, with OK and Exit commands;
 * callers compare incoming commands with getOKCommand and getExitCommand, then read the entry with
 * getToken and can wipe it with clearToken.
 */
package org.cymedor.pocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class Unlock extends Form {

  private Command _ok = new Command("OK", Command.OK, 1);
  private Command _exit = new Command("Exit", Command.CANCEL, 2);

  private TextField _token = new TextField(null, null, 64, TextField.ANY);

  public Unlock(String msg) {
    super("Pocket - Unlock");
    append(msg);
    append(_token);
    addCommand(_ok);
    addCommand(_exit);
  }

  public Command getOKCommand() {
    return _ok;
  }

  public Command getExitCommand() {
    return _exit;
  }

  public String getToken() {
    return _token.getString();
  }

  public void clearToken() {
    _token.setString("");
  }

}
