/*
 * Each test gets a fresh in-memory record store manager and a "pocket" store opened with
 * passphrase "secret". The tests check name order, blank-name display, updates in place by RID,
 * passphrase errors, removal, exists, listener calls and stream round trips.
 */
package org.cymedor.pocket.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class PocketStoreTest {

  private PocketStore _store;

  @Before
  public void setUp() throws Exception {
    // A new MemoryRecordStoreManager is installed for every test, so records from one test do not
    // carry over into the counts of another.
    Common emu = new Common(null);
    MemoryRecordStoreManager m = new MemoryRecordStoreManager();
    m.init(emu);
    emu.setRecordStoreManager(m);
    MIDletBridge.setMicroEmulator(emu);
    _store = new PocketStore("pocket");
    _store.open();
    _store.setPassphrase("secret");
  }

  private static String text(PocketRecord r) {
    // Joins the four fields with "|" so that one assertEquals checks a whole record; an empty
    // comment leaves a trailing "|".
    return r.getName() + "|" + r.getID() + "|" + r.getAuthToken() + "|" + r.getComment();
  }

  @Test
  public void savedRecordsListSortedAndUpdateInPlace() throws Exception {
    _store.saveRecord(new PocketRecord("mail", "me", "pw1", "work"));
    _store.saveRecord(new PocketRecord("bank", "123", "pw2", ""));
    // A name of a single space comes back as "*blank*" and is listed first.
    _store.saveRecord(new PocketRecord(" ", "x", "y", "z"));
    Vector v = _store.getRecords();
    assertEquals(3, v.size());
    assertEquals("*blank*|x|y|z", text((PocketRecord)v.elementAt(0)));
    assertEquals("bank|123|pw2|", text((PocketRecord)v.elementAt(1)));
    PocketRecord mail = (PocketRecord)v.elementAt(2);
    assertEquals("mail|me|pw1|work", text(mail));

    mail.setAuthToken("pw3");
    // The record came from getRecords and keeps its RID, so saving it replaces the stored entry
    // rather than adding a fourth, as count confirms.
    _store.saveRecord(mail);
    assertEquals("mail|me|pw3|work", text(_store.getRecord(mail.getRID())));
    assertEquals(3, _store.count());
  }

  @Test
  public void wrongOrMissingPassphraseFails() throws Exception {
    _store.saveRecord(new PocketRecord("mail", "me", "pw1", "work"));
    PocketStore other = new PocketStore("pocket");
    try {
      // This store was never opened and has no passphrase, so the read fails with "Passphrase not
      // set on open".
      other.getRecord(1);
      fail();
    } catch (PocketStoreException e) {
      assertEquals("Passphrase not set on open", e.getMessage());
    }
    // With the wrong passphrase, getRecords throws InvalidPassphraseException carrying the message
    // that Pocket shows in its alert.
    other.setPassphrase("guess");
    try {
      other.getRecords();
      fail();
    } catch (InvalidPassphraseException e) {
      assertEquals("Invalid passphrase", e.getMessage());
    }
  }

  @Test
  public void removedRecordIsGone() throws Exception {
    _store.saveRecord(new PocketRecord("mail", "me", "pw1", "work"));
    _store.saveRecord(new PocketRecord("bank", "123", "pw2", ""));
    // Element 0 in name order is "bank", so removing its RID leaves only "mail".
    _store.removeRecord(((PocketRecord)_store.getRecords().elementAt(0)).getRID());
    Vector v = _store.getRecords();
    assertEquals(1, v.size());
    assertEquals("mail", ((PocketRecord)v.elementAt(0)).getName());
    assertEquals(1, _store.count());
  }

  @Test
  public void existsOnlyForAStoreThatWasMade() throws Exception {
    // True for the store that setUp opened, but for a name never created it throws
    // PocketStoreException rather than returning false.
    assertTrue(PocketStore.exists("pocket"));
    try {
      PocketStore.exists("never");
      fail();
    } catch (PocketStoreException e) {
    }
  }

  @Test
  public void listenerIsToldOfASavedRecord() throws Exception {
    // A one-element array lets the anonymous listener write back the id it receives.
    final int[] added = {0};
    _store.listener(new RecordListener() {
      public void recordAdded(RecordStore rs, int id) { added[0] = id; }
      public void recordChanged(RecordStore rs, int id) {}
      public void recordDeleted(RecordStore rs, int id) {}
    });
    _store.saveRecord(new PocketRecord("mail", "me", "pw1", "work"));
    // The first record saved to a fresh store gets record id 1.
    assertEquals(1, added[0]);
  }

  @Test
  public void streamsGiveTheRecordBack() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ObjectOutputStream(out).writeObject(new PocketRecord("mail", "me", "pw1", "work"));
    Object o = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
    assertEquals("mail|me|pw1|work", text((PocketRecord)o));

    // The PocketOutputStream and PocketInputStream pair must give the record back just as the
    // Object streams above do.
    out = new ByteArrayOutputStream();
    new PocketOutputStream(out).writeObject(new PocketRecord("bank", "1", "pw2", ""));
    o = new PocketInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
    assertEquals("bank|1|pw2|", text((PocketRecord)o));
  }

}
