/*
 * Starts on the passphrase screen, and its OK command hands the typed passphrase to the record
 * store, loads every record and shows their names in an implicit list. If the load fails, an error
 * alert appears and then the passphrase screen comes back. Both screens share one exit command,
 * which closes the store and ends the MIDlet.
 */
package org.cymedor.pocket;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.cymedor.pocket.record.PocketRecord;
import org.cymedor.pocket.record.PocketStore;
import org.cymedor.pocket.record.PocketStoreException;

public class Pocket extends MIDlet implements CommandListener {

  private static String STORE_NAME = "pocket";
  private static String UNLOCK_MSG = "Enter passphrase";
  private static String ERROR_TITLE = "Error";

  private Unlock _unlock = new Unlock(UNLOCK_MSG);
  private List _list = new List("Pocket", List.IMPLICIT);
  private PocketStore _store = new PocketStore(STORE_NAME);

  public Pocket() {
    _unlock.setCommandListener(this);
    // The list takes the very same exit command object as the unlock screen, so the identity check
    // in commandAction handles exit from either screen.
    _list.addCommand(_unlock.getExitCommand());
    _list.setCommandListener(this);
  }

  protected void startApp() {
    Display.getDisplay(this).setCurrent(_unlock);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    try {
      // A failure on close is swallowed so that shutdown still reaches notifyDestroyed.
      _store.close();
    } catch (PocketStoreException e) {
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c == _unlock.getOKCommand()) {
      unlock();
    } else if (c == _unlock.getExitCommand()) {
      destroyApp(true);
      notifyDestroyed();
    }
  }

  private void unlock() {
    _store.setPassphrase(_unlock.getToken());
    // The token is cleared as soon as the store has it, before loading can fail, so the field is
    // empty whether the list or the error alert comes next.
    _unlock.clearToken();
    try {
      Vector records = _store.getRecords();
      // Names from an earlier unlock are dropped first, so unlocking again does not add each
      // record twice.
      _list.deleteAll();
      // A null Vector from the store gives an empty list.
      for (int i = 0; (records != null) && (i < records.size()); i++) {
        _list.append(((PocketRecord)records.elementAt(i)).getName(), null);
      }
      Display.getDisplay(this).setCurrent(_list);
    } catch (PocketStoreException e) {
      Alert alert = new Alert(ERROR_TITLE, e.getMessage(), null, AlertType.ERROR);
      // Passing _unlock makes the display go back to the passphrase screen once the alert is
      // dismissed.
      Display.getDisplay(this).setCurrent(alert, _unlock);
    }
  }

}
