/*
 * Names PocketRecord through determineClass, for reading bytes from PocketOutputStream, which
 * writes no class name.
 */
package org.cymedor.pocket.record;

import java.io.InputStream;

public class PocketInputStream extends ObjectInputStream {

  public PocketInputStream(InputStream in) {
    super(in);
  }

  protected String determineClass() {
    return "org.cymedor.pocket.record.PocketRecord";
  }

}
