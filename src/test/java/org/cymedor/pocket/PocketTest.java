/*
 * Runs Pocket headless with in-memory record storage and saves two records under "secret". It
 * checks that a wrong passphrase gives an alert and then the passphrase screen with an empty
 * field, and that the right one shows the names sorted.
 */
package org.cymedor.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.cymedor.pocket.record.PocketRecord;
import org.cymedor.pocket.record.PocketStore;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class PocketTest {

  private static Displayable waitFor(Display display, Class type) throws Exception {
    // Polls every 50 ms up to 200 times, about ten seconds, until the display shows an instance of
    // the given type.
    for (int i = 0; i < 200 && !type.isInstance(display.getCurrent()); i++) {
      Thread.sleep(50);
    }
    assertTrue(type.isInstance(display.getCurrent()));
    return display.getCurrent();
  }

  @Test
  public void passphraseUnlocksTheRecordList() throws Exception {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "org.cymedor.pocket.Pocket"});
    // Waits up to the same ten seconds for the emulator to report the running MIDlet.
    for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
      Thread.sleep(50);
    }
    Pocket pocket = (Pocket)MIDletBridge.getCurrentMIDlet();
    DisplayAccess access = MIDletBridge.getMIDletAccess(pocket).getDisplayAccess();
    Display display = Display.getDisplay(pocket);
    Unlock unlock = (Unlock)waitFor(display, Unlock.class);
    // Item 1 of the unlock screen is cast to TextField, so this depends on the order of that
    // screen's items.
    TextField field = (TextField)unlock.get(1);

    // Uses the name Pocket uses for its own store, so the MIDlet reads these records when it is
    // unlocked.
    PocketStore store = new PocketStore("pocket");
    store.open();
    store.setPassphrase("secret");
    store.saveRecord(new PocketRecord("mail", "me", "pw1", ""));
    store.saveRecord(new PocketRecord("bank", "123", "pw2", ""));

    field.setString("guess");
    // Calls the MIDlet's listener as a pressed OK command would.
    access.commandAction(unlock.getOKCommand(), unlock);
    Alert alert = (Alert)waitFor(display, Alert.class);
    assertEquals("Invalid passphrase", alert.getString());
    access.commandAction(Alert.DISMISS_COMMAND, alert);
    waitFor(display, Unlock.class);
    assertEquals("", field.getString());

    field.setString("secret");
    access.commandAction(unlock.getOKCommand(), unlock);
    List list = (List)waitFor(display, List.class);
    assertEquals(2, list.size());
    // Records were saved as mail and then bank, but bank is listed first, so the list follows name
    // order and not save order.
    assertEquals("bank", list.getString(0));
    assertEquals("mail", list.getString(1));
    assertEquals("", field.getString());
  }

}
