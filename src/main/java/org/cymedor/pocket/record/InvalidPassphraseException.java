/*
 * Raised by decryption when the padding or the digest check fails.
 */
package org.cymedor.pocket.record;

public class InvalidPassphraseException extends PocketStoreException {

  public InvalidPassphraseException(String msg) {
    super(msg);
  }

}
