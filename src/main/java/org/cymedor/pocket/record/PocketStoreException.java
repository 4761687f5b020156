/*
 * Checked exception through which PocketStore reports storage, crypto and serialization failures.
 */
package org.cymedor.pocket.record;

public class PocketStoreException extends Exception {

  public PocketStoreException(String msg) {
    super(msg);
  }

}
