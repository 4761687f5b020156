/*
 * Writes only the object's own fields, leaving out the class-name header the parent writes first.
 */
package org.cymedor.pocket.record;

import java.io.IOException;
import java.io.OutputStream;

public class PocketOutputStream extends ObjectOutputStream {

  public PocketOutputStream(OutputStream out) {
    super(out);
  }

  public void writeObject(Streamable obj) throws IOException {
    obj.writeObject(_os);
  }

}
