/*
 * Keeps PocketRecords in a named RMS record store, each encrypted with AES-128 in CBC mode with
 * padding under a passphrase-derived key. saveRecord serializes through PocketOutputStream,
 * prepends four random bytes and a SHA-1 digest, encrypts, and adds or overwrites the entry.
 * getRecord decrypts, checks the digest and rebuilds the record through PocketInputStream.
 * setPassphrase must come before reading or saving, and open before saveRecord, count or listener.
 * The cipher and digest are fields reused by every call, so calls on one instance must not
 * overlap.
 */
package org.cymedor.pocket.record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.java.security.SecureRandom;

public class PocketStore {

  /**
   * Key length in bits, giving a 16-byte AES key.
   */
  private static int KEY_SIZE = 128;

  private static String UNKNOWN_ERROR = "Error opening record store";
  private static String FULL_ERROR = "Full error opening record store";
  private static String NOTFND_ERROR = "Record store not found";
  private static String PASS_ERROR = "Passphrase not set on open";
  private static String ENCRYPT_ERROR = "Error during encryption";
  private static String WRITE_ERROR = "Error writing record";
  private static String DECRYPT_ERROR = "Invalid passphrase";

  private String _name = null;
  private boolean _open = false;

  private RecordStore _store = null;

  // Crypt settings
  private CipherParameters _passphrase = null;
  /**
   * Re-initialised by encrypt and decrypt in the needed direction before each use.
   */
  private BufferedBlockCipher _cipher = null;

  private SHA1Digest _digest = null;
  private int _digestSize;
  private byte[] _digestResult;

  private SecureRandom _random;

  public PocketStore(String recordName) {
    _name = recordName;
    _cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
    _digest = new SHA1Digest();
    _digestSize = _digest.getDigestSize();
    _digestResult = new byte[_digestSize];
  }

  public void listener(RecordListener listener) {
    _store.addRecordListener(listener);
  }

  /**
   * PBKDF2 with no salt and 32 iterations makes the key depend only on the passphrase, so earlier
   * records stay readable. A wrong passphrase is only detected when a record is decrypted.
   */
  public void setPassphrase(String passphrase) {
    PBEParametersGenerator gen = new PKCS5S2ParametersGenerator();
    gen.init(PBEParametersGenerator.PKCS5PasswordToBytes(passphrase.toCharArray()), null, 32);
    _passphrase = gen.generateDerivedParameters(KEY_SIZE);
  }

  /**
   * Opens without creating, so a missing store comes back as PocketStoreException; the method
   * returns true or throws, never false.
   */
  public static boolean exists(String name) throws PocketStoreException {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, false);
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      throw new PocketStoreException(e.getMessage());
    }
    return true;
  }

  /**
   * Creates the store if absent. RMS errors without a message get one of the fixed texts, so the
   * thrown exception always carries a message.
   */
  public void open() throws PocketStoreException {
    if (!_open) {
      try {
        _store = RecordStore.openRecordStore(_name, true);
      } catch (RecordStoreFullException e) {
        String msg = e.getMessage();
        if (msg == null) msg = FULL_ERROR;
        throw new PocketStoreException(msg);
      } catch (RecordStoreNotFoundException e) {
        throw new PocketStoreException(NOTFND_ERROR);
      } catch (RecordStoreException e) {
        String msg = e.getMessage();
        if (msg == null) msg = UNKNOWN_ERROR;
        throw new PocketStoreException(msg);
      }
    }
    _open = true;
  }

  public void close() throws PocketStoreException {
    if (_open) {
      try {
        // A store that RMS already considers closed is ignored, so _open is still cleared.
        _store.closeRecordStore();
      } catch (RecordStoreNotOpenException e) {
      } catch (RecordStoreException e) {
        String msg = e.getMessage();
        if (msg == null) msg = UNKNOWN_ERROR;
        throw new PocketStoreException(msg);
      }
    }
    _open = false;
  }

  /**
   * -1 means RMS reports the store as not open; getRecords then returns null.
   */
  public int count() {
    int count = -1;
    try {
      count = _store.getNumRecords();
    } catch (RecordStoreNotOpenException e) {
    }
    return count;
  }

  public void removeRecord(int rid) throws PocketStoreException {
    // Skips the -1 of a never-saved record.
    if (rid < 0) return;
    if (!_open) open();
    try {
      _store.deleteRecord(rid);
    } catch (RecordStoreException e) {
      throw new PocketStoreException(e.getMessage());
    }
  }

  public PocketRecord getRecord(int rid) throws PocketStoreException {
    if (_passphrase == null) {
      throw new PocketStoreException(PASS_ERROR);
    }
    PocketRecord rec = null;
    if (rid < 0) return rec;
    if (!_open) open();
    byte[] bytes = null;
    try {
      bytes = decrypt(_store.getRecord(rid));
    } catch (RecordStoreException e) {
      throw new PocketStoreException(e.getMessage());
    }
    PocketInputStream is = new PocketInputStream(
        new DataInputStream(new ByteArrayInputStream(bytes)));
    try {
      rec = (PocketRecord)is.readObject();
    } catch (IOException e) {
      // Unparsable plaintext after a passing digest is reported with the invalid-passphrase text,
      // though as a plain PocketStoreException.
      throw new PocketStoreException(DECRYPT_ERROR);
    }
    // The RMS ID is not serialized, so it is restored here for later saves and deletes.
    rec.setRID(rid);
    if (rec.isBlank()) rec.setName("*blank*");
    return rec;
  }

  /**
   * Returns the records sorted by name, or null instead of an empty Vector. One record failing to
   * decrypt aborts the whole listing.
   */
  public Vector getRecords() throws PocketStoreException {
    if (!_open) open();
    int count = count();
    if (count < 1) return null;
    Vector v = new Vector(count);
    try {
      RecordEnumeration recEnum = _store.enumerateRecords(null, null, false);
      while (recEnum.hasNextElement()) {
        insertSortedElement(v, getRecord(recEnum.nextRecordId()));
      }
      return v;
    } catch (RecordStoreException e) {
      e.printStackTrace();
      throw new PocketStoreException(e.getMessage());
    }
  }

  /**
   * Keeps v ascending by case-sensitive name, so 'Zed' precedes 'apple'. A record goes before the
   * first name that is equal or greater: 'Mail' inserted into [Bank, Mail] lands at index 1, ahead
   * of the old 'Mail'.
   */
  private void insertSortedElement(Vector v, PocketRecord rec) {
      int size = v.size();
      PocketRecord next = null;
      if (size == 0) {
        v.addElement(rec);
        return;
      }
      for (int i=0; i < size; i++) {
        next = (PocketRecord)v.elementAt(i);
        if (next.compareTo(rec) >= 0) {
          v.insertElementAt(rec, i);
          return;
        }
      }
      v.addElement(rec);
  }

  /**
   * Needs an open store and a passphrase. RID -1 appends a new entry; any other RID overwrites
   * that entry.
   */
  public void saveRecord(PocketRecord rec) throws PocketStoreException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PocketOutputStream os = new PocketOutputStream(new DataOutputStream(baos));
      try {
        os.writeObject(rec);
      } catch (IOException e) {
        e.printStackTrace();
        throw new PocketStoreException(WRITE_ERROR);
      }
      byte[] bytes = baos.toByteArray();
      bytes = encrypt(bytes);
      if (rec.getRID() < 0) {
        _store.addRecord(bytes, 0, bytes.length);
      } else {
        _store.setRecord(rec.getRID(), bytes, 0, bytes.length);
      }
    } catch (RecordStoreException e) {
      throw new PocketStoreException(e.getMessage());
    }
  }

  /**
   * Plaintext is 4 random bytes, then the 20-byte SHA-1 of those bytes plus the data, then the
   * data. The random prefix makes identical records encrypt differently.
   */
  private byte[] encrypt(byte[] bytes) throws PocketStoreException {
    _cipher.init(true, _passphrase);
    // 50 data bytes give 74 plaintext bytes, padded to 80 for the 16-byte AES block.
    byte[] out = new byte[_cipher.getOutputSize(4 + _digestSize + bytes.length)];
    if (_random == null) _random = new SecureRandom();
    byte[] rand = new byte[4];
    for (int i=0; i<4; i++) {
      rand[i] = (byte)(_random.nextInt() & 0xFF);
    }
    int offs = _cipher.processBytes(rand, 0, 4, out, 0);
    // decrypt must hash the same prefix and data in the same order for the check to pass.
    _digest.reset();
    _digest.update(rand, 0, 4);
    _digest.update(bytes, 0, bytes.length);
    _digest.doFinal(_digestResult, 0);
    offs += _cipher.processBytes(_digestResult, 0, _digestSize, out, offs);
    offs += _cipher.processBytes(bytes, 0, bytes.length, out, offs);
    try {
      offs += _cipher.doFinal(out, offs);
    } catch (InvalidCipherTextException e) {
      e.printStackTrace();
      throw new PocketStoreException(ENCRYPT_ERROR);
    }
    return out;
  }

  private byte[] decrypt(byte[] bytes) throws PocketStoreException {
    _cipher.init(false, _passphrase);
    // getOutputSize is only an upper bound; offs is the real length after unpadding, so an 80-byte
    // entry yields offs 74 and 50 data bytes.
    byte[] out = new byte[_cipher.getOutputSize(bytes.length)];
    int offs = _cipher.processBytes(bytes, 0, bytes.length, out, 0);
    try {
      offs += _cipher.doFinal(out, offs);
    } catch (InvalidCipherTextException e) {
      // Bad padding is the usual result of a wrong key, hence the passphrase error.
      throw new InvalidPassphraseException(DECRYPT_ERROR);
    }
    int overhead = 4 + _digestSize;
    int len = offs - overhead;
    byte[] rand = new byte[4];
    System.arraycopy(out, 0, rand, 0, 4);
    byte[] digest = new byte[_digestSize];
    System.arraycopy(out, 4, digest, 0, _digestSize);
    byte[] ret = new byte[len];
    System.arraycopy(out, overhead, ret, 0, len);

    // Confirm integrity of data w/ random prefix bytes + digest and detect invalid passphrase
    _digest.reset();
    _digest.update(rand, 0, 4);
    _digest.update(ret, 0, ret.length);
    _digest.doFinal(_digestResult, 0);
    if (!compareDigest(digest, _digestResult))
      throw new InvalidPassphraseException(DECRYPT_ERROR);

    return ret;
  }

  /**
   * Stops at the first differing byte; arrays of different lengths never match.
   */
  public boolean compareDigest(byte[] b1, byte[] b2) {
    if (b1.length != b2.length) return false;
    for (int i=0;i<b1.length;i++) {
      if (b1[i] != b2[i]) return false;
    }
    return true;
  }

  public String getName() {
    return _name;
  }

}
